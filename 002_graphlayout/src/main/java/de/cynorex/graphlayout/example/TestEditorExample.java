package de.cynorex.graphlayout.example;

import de.cynorex.graphlayout.test.TestEditor;

import java.util.List;

import org.eclipse.draw2d.Bendpoint;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * Does the workbench's part for TestEditor and no more: creates the editor, opens it up to
 * initializeGraphicalViewer (which lays the test graph out and sets it as the viewer's contents) and
 * prints where the layout put each node figure and each connection's bendpoints.
 */
public class TestEditorExample {

	/**
	 * TestEditor as the workbench opens it. The subclass only makes the viewer reachable.
	 */
	static class OpenedTestEditor extends TestEditor {
		GraphicalViewer open() {
			// The workbench hands in its SWT parent here; the viewer stand-in has no control.
			createPartControl(null);
			return getGraphicalViewer();
		}
	}

	public static void main(String[] args) {
		GraphicalViewer viewer = new OpenedTestEditor().open();
		System.out.println();
		System.out.print(describe(viewer));
	}

	/**
	 * One line per node figure (label, bounds), each followed by its outgoing connections and their
	 * bendpoints.
	 */
	public static String describe(GraphicalViewer viewer) {
		StringBuilder out = new StringBuilder();
		for (EditPart child : viewer.getContents().getChildren()) {
			AbstractGraphicalEditPart node = (AbstractGraphicalEditPart) child;
			out.append(label(node)).append(" at ").append(bounds(node.getFigure().getBounds())).append('\n');
			for (AbstractConnectionEditPart connection : node.getSourceConnections()) {
				out.append("    -> ").append(label((AbstractGraphicalEditPart) connection.getTarget()));
				List<?> bendpoints = (List<?>) ((PolylineConnection) connection.getFigure()).getRoutingConstraint();
				if (!bendpoints.isEmpty()) {
					out.append(" via");
					for (Object b : bendpoints) {
						out.append(" (").append(((Bendpoint) b).getLocation().x).append(", ")
								.append(((Bendpoint) b).getLocation().y).append(")");
					}
				}
				out.append('\n');
			}
		}
		return out.toString();
	}

	private static String label(AbstractGraphicalEditPart node) {
		for (IFigure f : node.getFigure().getChildren()) {
			if (f instanceof Label) {
				return ((Label) f).getText();
			}
		}
		return String.valueOf(node.getModel());
	}

	private static String bounds(Rectangle r) {
		return "x=" + r.x + " y=" + r.y + " w=" + r.width + " h=" + r.height;
	}
}
