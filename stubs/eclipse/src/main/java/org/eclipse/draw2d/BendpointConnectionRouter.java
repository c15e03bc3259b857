// A plain stand-in for draw2d's BendpointConnectionRouter, because draw2d is not served in a version that has what de.cynorex.graphlayout.test.TestEditor calls; only what it and the example call is here.
package org.eclipse.draw2d;

/**
 * Routes a connection through the bendpoints of its routing constraint. Here the connection only
 * keeps that constraint.
 */
public class BendpointConnectionRouter implements ConnectionRouter {
}
