// A plain stand-in for draw2d's PolygonDecoration (the arrow head), because draw2d is not served in a version that has what de.cynorex.graphlayout.test.TestEditor calls; only what it and the example call is here.
package org.eclipse.draw2d;

public class PolygonDecoration extends Figure {
}
