// A plain stand-in for draw2d's BorderLayout, because draw2d is not served in a version that has what de.cynorex.graphlayout.test.TestEditor calls; only what it and the example call is here.
package org.eclipse.draw2d;

public class BorderLayout implements LayoutManager {
	/** Constraint for the child that fills the centre. */
	public static final Integer CENTER = Integer.valueOf(2);
}
