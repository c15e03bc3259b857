// A plain stand-in for draw2d's PolylineConnection, because draw2d is not served in a version that has what de.cynorex.graphlayout.test.TestEditor calls; only what it and the example call is here.
package org.eclipse.draw2d;

/**
 * A connection figure. It keeps its routing constraint (for a BendpointConnectionRouter,
 * the list of Bendpoints) and draws nothing.
 */
public class PolylineConnection extends Figure {
	private Object routingConstraint;

	public void setConnectionRouter(ConnectionRouter router) {
	}

	public void setRoutingConstraint(Object constraint) {
		this.routingConstraint = constraint;
	}

	public Object getRoutingConstraint() {
		return routingConstraint;
	}

	public void setTargetDecoration(PolygonDecoration decoration) {
	}
}
