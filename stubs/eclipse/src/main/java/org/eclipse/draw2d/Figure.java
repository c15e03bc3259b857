// A plain stand-in for draw2d's Figure, because draw2d is not served in a version that has what de.cynorex.graphlayout.test.TestEditor calls; only what it and the example call is here.
package org.eclipse.draw2d;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Keeps its bounds and children. Border, layout manager and opacity only matter for painting,
 * which this stand-in does not do, so they are accepted and not kept.
 */
public class Figure implements IFigure {
	private Rectangle bounds = new Rectangle(0, 0, 0, 0);
	private final List<IFigure> children = new ArrayList<>();

	@Override
	public void add(IFigure figure) {
		add(figure, null);
	}

	@Override
	public void add(IFigure figure, Object constraint) {
		children.add(figure);
	}

	@Override
	public List<IFigure> getChildren() {
		return children;
	}

	@Override
	public Rectangle getBounds() {
		return bounds;
	}

	@Override
	public void setBounds(Rectangle rect) {
		bounds = new Rectangle(rect.x, rect.y, rect.width, rect.height);
	}

	public void setBorder(Border border) {
	}

	public void setLayoutManager(LayoutManager manager) {
	}

	public void setOpaque(boolean opaque) {
	}
}
