// A plain stand-in for GEF's AbstractConnectionEditPart, because GEF classic is not served in a version that has what de.cynorex.graphlayout.test.TestEditor calls; only what it and the example call is here.
package org.eclipse.gef.editparts;

import org.eclipse.gef.EditPart;

public abstract class AbstractConnectionEditPart extends AbstractGraphicalEditPart {
	private EditPart target;

	/** Not kept: nothing here reads the source part back. */
	public void setSource(EditPart source) {
	}

	public EditPart getTarget() {
		return target;
	}

	public void setTarget(EditPart target) {
		this.target = target;
	}
}
