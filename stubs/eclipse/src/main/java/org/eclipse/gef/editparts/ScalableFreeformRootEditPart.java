// A plain stand-in for GEF's ScalableFreeformRootEditPart, because GEF classic is not served in a version that has what de.cynorex.graphlayout.test.TestEditor calls; only what it and the example call is here.
package org.eclipse.gef.editparts;

import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.LayerConstants;

/**
 * The root part that holds the viewer's layers; here only the connection layer.
 */
public class ScalableFreeformRootEditPart {
	private final ConnectionLayer connectionLayer = new ConnectionLayer();

	public IFigure getLayer(Object key) {
		return LayerConstants.CONNECTION_LAYER.equals(key) ? connectionLayer : null;
	}
}
