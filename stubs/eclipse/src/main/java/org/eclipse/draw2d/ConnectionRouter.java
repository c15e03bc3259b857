// A plain stand-in for draw2d's ConnectionRouter (a marker type here: nothing routes), because draw2d is not served in a version that has what de.cynorex.graphlayout.test.TestEditor calls; only what it and the example call is here.
package org.eclipse.draw2d;

public interface ConnectionRouter {
}
