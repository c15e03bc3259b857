// A plain stand-in for GEF's LayerConstants, because GEF classic is not served in a version that has what de.cynorex.graphlayout.test.TestEditor calls; only what it and the example call is here.
package org.eclipse.gef;

public interface LayerConstants {
	/** Key of the layer that holds connection figures. */
	String CONNECTION_LAYER = "Connection Layer";
}
