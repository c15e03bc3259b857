// A plain stand-in for GEF's EditPart, because GEF classic is not served in a version that has what de.cynorex.graphlayout.test.TestEditor calls; only what it and the example call is here.
package org.eclipse.gef;

import java.util.List;

/**
 * The controller for one model object. Real GEF reaches the viewer through the parent chain up to a
 * root part; here the viewer is handed to each part directly.
 */
public interface EditPart {
	void setModel(Object model);

	Object getModel();

	List<EditPart> getChildren();

	void setViewer(GraphicalViewer viewer);

	/** Creates the child parts for the model children and the parts for the model connections. */
	void refresh();
}
