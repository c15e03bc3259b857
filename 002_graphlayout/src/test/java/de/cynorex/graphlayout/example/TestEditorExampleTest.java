package de.cynorex.graphlayout.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.junit.jupiter.api.Test;

/**
 * Opens TestEditor as the example does and checks that its test graph was laid out.
 */
class TestEditorExampleTest {

	@Test
	void testGraphIsLaidOut() {
		GraphicalViewer viewer = new TestEditorExample.OpenedTestEditor().open();
		List<EditPart> nodes = viewer.getContents().getChildren();
		assertEquals(11, nodes.size());
		Set<String> positions = new HashSet<>();
		int withBendpoints = 0;
		for (EditPart part : nodes) {
			AbstractGraphicalEditPart node = (AbstractGraphicalEditPart) part;
			Rectangle r = node.getFigure().getBounds();
			positions.add(r.x + "," + r.y);
			for (AbstractConnectionEditPart c : node.getSourceConnections()) {
				if (!((List<?>) ((PolylineConnection) c.getFigure()).getRoutingConstraint()).isEmpty()) {
					withBendpoints++;
				}
			}
		}
		// All nodes started at the same point; the layout moves each to its own place.
		assertEquals(11, positions.size());
		// The 26 upward edges (5->4 seven times, 5->3 .. 5->0, 10->9 fifteen times) get bendpoints.
		assertEquals(26, withBendpoints);
	}
}
