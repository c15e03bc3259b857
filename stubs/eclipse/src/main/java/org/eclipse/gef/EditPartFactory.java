// A plain stand-in for GEF's EditPartFactory, because GEF classic is not served in a version that has what de.cynorex.graphlayout.test.TestEditor calls; only what it and the example call is here.
package org.eclipse.gef;

public interface EditPartFactory {
	EditPart createEditPart(EditPart context, Object model);
}
