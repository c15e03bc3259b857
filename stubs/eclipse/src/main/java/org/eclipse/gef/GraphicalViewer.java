// A plain stand-in for GEF's GraphicalViewer, because GEF classic is not served in a version that has what de.cynorex.graphlayout.test.TestEditor calls; only what it and the example call is here.
package org.eclipse.gef;

import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;

public interface GraphicalViewer {
	void setEditPartFactory(EditPartFactory factory);

	EditPartFactory getEditPartFactory();

	/**
	 * Makes the part for the contents through the factory and builds the part tree below it: child
	 * parts, their connection parts, and all their figures.
	 */
	void setContents(Object contents);

	EditPart getContents();

	/** Model object to its edit part, as filled by setContents. */
	Map<Object, EditPart> getEditPartRegistry();

	/** The root part, which holds the layers; without one (real GEF's default root) there are none. */
	void setRootEditPart(ScalableFreeformRootEditPart root);

	/** The layer for a key of LayerConstants, found through the root part; null without one. */
	IFigure getLayer(Object key);
}
