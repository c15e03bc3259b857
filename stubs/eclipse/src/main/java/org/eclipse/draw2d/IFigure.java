// A plain stand-in for draw2d's IFigure, because draw2d is not served in a version that has what de.cynorex.graphlayout.test.TestEditor calls; only what it and the example call is here.
package org.eclipse.draw2d;

import java.util.List;

import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A figure that keeps its bounds and its children. Nothing is painted.
 */
public interface IFigure {
	void add(IFigure figure);

	void add(IFigure figure, Object constraint);

	List<IFigure> getChildren();

	Rectangle getBounds();

	void setBounds(Rectangle rect);
}
