// A plain stand-in for draw2d's ConnectionLayer, because draw2d is not served in a version that has what de.cynorex.graphlayout.test.TestEditor calls; only what it and the example call is here.
package org.eclipse.draw2d;

/**
 * The layer that connection figures are added to.
 */
public class ConnectionLayer extends FreeformLayer {
	public void setAntialias(int antialias) {
	}
}
