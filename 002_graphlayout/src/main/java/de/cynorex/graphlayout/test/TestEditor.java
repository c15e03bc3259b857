/*
 * Runs a hand-built directed graph through LevelLayout and shows the result in a GEF editor that
 * opens itself when the workbench starts. TestGraph creates TestNode and TestEdge objects, and
 * each edge registers itself with both of its endpoints. initializeGraphicalViewer prints the
 * graph, applies the layout with the first node as the only listed root, and then sets the graph
 * as the viewer contents. The edit part factory maps the graph, its nodes and its edges to edit
 * parts. Their figures copy the model's position, size, label and bendpoints once, at creation, so
 * the layout has to run before setContents.
 */
package de.cynorex.graphlayout.test;

import de.cynorex.graphlayout.Edge;
import de.cynorex.graphlayout.Graph;
import de.cynorex.graphlayout.LayoutConstraint;
import de.cynorex.graphlayout.LayoutData;
import de.cynorex.graphlayout.LevelLayout;
import de.cynorex.graphlayout.Node;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.Bendpoint;
import org.eclipse.draw2d.BendpointConnectionRouter;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.ui.parts.GraphicalEditor;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.part.NullEditorInput;

/**
 * Also an IStartup, so the workbench calls earlyStartup on it, which opens an editor by this
 * class's id.
 */
public class TestEditor extends GraphicalEditor implements IStartup {
	
	
	@Override 
	public void earlyStartup() {
		// earlyStartup runs off the UI thread, so the editor opening is posted to the display
		// thread with asyncExec. openEditor looks up the editor by the id string given below.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				try {		
					window.getActivePage().openEditor(new NullEditorInput(), 
					"de.cynorex.graphlayout.test.TestEditor");
				} catch (PartInitException e) {
					// A failure to open is only printed, and startup carries on.
					e.printStackTrace();
				}	
			}
		});
	}

	/**
	 * A mutable source/target pair. TestGraph keeps a list of these but adds none, so
	 * getConstraints returns an empty list.
	 */
	class DefaultLayoutConstraint implements LayoutConstraint {
		protected Node first;
		protected Node second;
		
		public DefaultLayoutConstraint(Node first, Node second) {
			this.first = first;
			this.second = second;
		}
		
		@Override
		public Node getSource() {
			return first;
		}
		
		@Override
		public Node getTarget() {
			return second;
		}
		
		@Override
		public void setSource(Node newNode) {
			first = newNode;
		}
		
		@Override
		public void setTarget(Node newNode) {
			second = newNode;
		}
	}
	
	/**
	 * A fixed test graph. Its getters return the live internal lists, so changes made through them
	 * change the graph.
	 */
	class TestGraph implements Graph {

		private List<TestNode> nodes = new ArrayList<>();
		private List<TestEdge> edges = new ArrayList<>();
		private List<DefaultLayoutConstraint> constraints = new ArrayList<>();

		public TestGraph() {
			// The trailing number on each line is the node's index, which the edge lines below
			// use. All nodes are 100 wide and 20 high except child4 and child5, which are 50 high.
			// Every node but root starts at (350, 220).
			nodes.add(new TestNode(350, 320, 100, 20, "root")); // 0
			nodes.add(new TestNode(350, 220, 100, 20, "child1")); // 1
			nodes.add(new TestNode(350, 220, 100, 20, "child2")); // 2
			nodes.add(new TestNode(350, 220, 100, 20, "child3")); // 3
			nodes.add(new TestNode(350, 220, 100, 50, "child4")); // 4
			nodes.add(new TestNode(350, 220, 100, 50, "child5")); // 5
			nodes.add(new TestNode(350, 220, 100, 20, "child6")); // 6
			nodes.add(new TestNode(350, 220, 100, 20, "child7")); // 7
			nodes.add(new TestNode(350, 220, 100, 20, "child8")); // 8
			nodes.add(new TestNode(350, 220, 100, 20, "child9")); // 9
			nodes.add(new TestNode(350, 220, 100, 20, "child10")); // 10
			// Two forward chains leave root: 0-1-2-3-4-5 and 0-6-7-8-9-10, with five edges each.
			edges.add(new TestEdge(nodes.get(0), nodes.get(1)));
			edges.add(new TestEdge(nodes.get(1), nodes.get(2)));
			edges.add(new TestEdge(nodes.get(2), nodes.get(3)));
			edges.add(new TestEdge(nodes.get(3), nodes.get(4)));
			edges.add(new TestEdge(nodes.get(4), nodes.get(5)));
			edges.add(new TestEdge(nodes.get(0), nodes.get(6)));
			edges.add(new TestEdge(nodes.get(6), nodes.get(7)));
			edges.add(new TestEdge(nodes.get(7), nodes.get(8)));
			edges.add(new TestEdge(nodes.get(8), nodes.get(9)));
			edges.add(new TestEdge(nodes.get(9), nodes.get(10)));
			// Back edges follow: child5 to child4 seven times, child5 once each to child3, child2,
			// child1 and root, then child10 to child9 fifteen times. That makes 36 edges in all,
			// with many parallel edges between the same pair of nodes.
			edges.add(new TestEdge(nodes.get(5), nodes.get(4)));
			edges.add(new TestEdge(nodes.get(5), nodes.get(4)));
			edges.add(new TestEdge(nodes.get(5), nodes.get(4)));
			edges.add(new TestEdge(nodes.get(5), nodes.get(4)));
			edges.add(new TestEdge(nodes.get(5), nodes.get(4)));
			edges.add(new TestEdge(nodes.get(5), nodes.get(4)));
			edges.add(new TestEdge(nodes.get(5), nodes.get(4)));
			edges.add(new TestEdge(nodes.get(5), nodes.get(3)));
			edges.add(new TestEdge(nodes.get(5), nodes.get(2)));
			edges.add(new TestEdge(nodes.get(5), nodes.get(1)));
			edges.add(new TestEdge(nodes.get(5), nodes.get(0)));
			edges.add(new TestEdge(nodes.get(10), nodes.get(9)));
			edges.add(new TestEdge(nodes.get(10), nodes.get(9)));
			edges.add(new TestEdge(nodes.get(10), nodes.get(9)));
			edges.add(new TestEdge(nodes.get(10), nodes.get(9)));
			edges.add(new TestEdge(nodes.get(10), nodes.get(9)));
			edges.add(new TestEdge(nodes.get(10), nodes.get(9)));
			edges.add(new TestEdge(nodes.get(10), nodes.get(9)));
			edges.add(new TestEdge(nodes.get(10), nodes.get(9)));
			edges.add(new TestEdge(nodes.get(10), nodes.get(9)));
			edges.add(new TestEdge(nodes.get(10), nodes.get(9)));
			edges.add(new TestEdge(nodes.get(10), nodes.get(9)));
			edges.add(new TestEdge(nodes.get(10), nodes.get(9)));
			edges.add(new TestEdge(nodes.get(10), nodes.get(9)));
			edges.add(new TestEdge(nodes.get(10), nodes.get(9)));
			edges.add(new TestEdge(nodes.get(10), nodes.get(9)));
		}

		@Override
		public List<TestNode> getNodes() {
			return nodes;
		}

		@Override
		public List<TestEdge> getEdges() {
			return edges;
		}

		@Override
		public List<DefaultLayoutConstraint> getConstraints() {
			return constraints;
		}
		
		/**
		 * Nothing is done after layout for this graph.
		 */
		@Override
		public void postLayout() {
			
		}
	}

	/**
	 * Edit part for the whole graph; its children are the TestNodes, in list order.
	 */
	class TestGraphEditPart extends AbstractGraphicalEditPart {

		@Override
		protected List<TestNode> getModelChildren() {
			return ((TestGraph) getModel()).getNodes();
		}

		protected IFigure createFigure() {
			Figure f = new FreeformLayer();
			f.setBorder(new MarginBorder(3));
			f.setLayoutManager(new FreeformLayout());
			// getLayer finds the layer through the root edit part, so this depends on the
			// ScalableFreeformRootEditPart set in configureGraphicalViewer. Antialiasing is then
			// turned on for the connections on that layer.
			ConnectionLayer connLayer = (ConnectionLayer) getLayer(LayerConstants.CONNECTION_LAYER);
			connLayer.setAntialias(SWT.ON);
			return f;
		}

		@Override
		protected void createEditPolicies() {
		}
	}

	class TestNode implements Node {
		private int x;
		private int y;
		private int width;
		private int height;
		private String text;

		/**
		 * These lists are filled by the TestEdge constructor and are separate from the edge lists
		 * held in LayoutData.
		 */
		private List<TestEdge> incomingEdges = new ArrayList<>();
		private List<TestEdge> outgoingEdges = new ArrayList<>();

		/**
		 * Each node gets its own LayoutData at construction, so the layout can read and write it
		 * without setup; setLayoutData replaces it.
		 */
		private LayoutData layoutData = new LayoutData();

		public TestNode(int x, int y, int width, int height, String text) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.text = text;
		}

		@Override
		public int getX() {
			return x;
		}

		@Override
		public int getY() {
			return y;
		}

		@Override
		public int getWidth() {
			return width;
		}

		@Override
		public int getHeight() {
			return height;
		}

		public String getText() {
			// The level is shown in the label: "root/0" once level 0 is set, and "root/-1" while
			// the level is still unset.
			return text + "/" + layoutData.getLevel();
		}

		@Override
		public void setLocation(int x, int y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public void setSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public List<TestEdge> getIncomingEdges() {
			return incomingEdges;
		}

		@Override
		public List<TestEdge> getOutgoingEdges() {
			return outgoingEdges;
		}

		@Override
		public LayoutData getLayoutData() {
			return layoutData;
		}

		@Override
		public void setLayoutData(LayoutData layoutData) {
			this.layoutData = layoutData;
		}

		/**
		 * Used by the console printouts in initializeGraphicalViewer; the trailing newline
		 * separates entries there.
		 */
		public String toString() {
			return "Node " + text + " at " + x + "\n";
		}
	}

	class TestNodeEditPart extends AbstractGraphicalEditPart {

		protected IFigure createFigure() {
			// The bounds come from the model only when the figure is created. Later setLocation or
			// setSize calls on the model do not move or resize this figure.
			TestNode model = (TestNode) getModel();

			RectangleFigure rectangle = new RectangleFigure();
			rectangle.setAntialias(SWT.ON);
			rectangle.setOpaque(true);
			rectangle.setLayoutManager(new BorderLayout());
			rectangle.setBounds(new Rectangle(model.getX(), model.getY(), model.getWidth(), model.getHeight()));

			Label label = new Label(model.getText());
			rectangle.add(label, BorderLayout.CENTER);

			return rectangle;
		}

		@Override
		protected List<?> getModelSourceConnections() {
			// GEF builds connection edit parts from these lists. Every TestEdge sits in its
			// source's outgoing list and its target's incoming list, so both ends resolve to the
			// same edge.
			return ((TestNode) getModel()).getOutgoingEdges();
		}

		@Override
		protected List<?> getModelTargetConnections() {
			return ((TestNode) getModel()).getIncomingEdges();
		}

		@Override
		protected void createEditPolicies() {
		}
	}

	/**
	 * Adapts a draw2d Point to the Bendpoint interface for the router. It holds the edge's own
	 * Point object, not a copy.
	 */
	class TestEdgeBendpoint implements Bendpoint {
		private Point p;

		public TestEdgeBendpoint(Point p) {
			this.p = p;
		}

		@Override
		public Point getLocation() {
			return p;
		}
	}

	class TestEdge implements Edge {
		TestNode source;
		TestNode target;
		List<Point> bendpoints;

		/**
		 * Registration with both endpoints happens here, so creating an edge is enough to wire it
		 * into the node lists. An edge from a node to itself would land in both lists of that
		 * node.
		 */
		public TestEdge(TestNode source, TestNode target) {
			this.source = source;
			this.target = target;
			source.getOutgoingEdges().add(this);
			target.getIncomingEdges().add(this);
			this.bendpoints = new ArrayList<>();
		}

		@Override
		public TestNode getSource() {
			return source;
		}

		@Override
		public TestNode getTarget() {
			return target;
		}

		// bendpoints
		@Override
		public void clearBendpoints() {
			bendpoints.clear();
		}

		@Override
		public void addBendpoint(int x, int y) {
			bendpoints.add(new Point(x, y));
		}

		@Override
		public void insertBendpoint(int index, int x, int y) {
			// Indices follow List.add(int, E): 0 inserts at the front, size() appends, and any
			// index outside that range throws IndexOutOfBoundsException.
			bendpoints.add(index, new Point(x, y));
		}

		/**
		 * Returns the live list that the edge part reads when it builds the figure.
		 */
		public List<Point> getBendpoints() {
			return bendpoints;
		}

		public String toString() {
			return getSource() + " -> " + getTarget();
		}
	}

	class TestEdgeEditPart extends AbstractConnectionEditPart {

		@Override
		protected void createEditPolicies() {
		}

		@Override
		protected IFigure createFigure() {
			PolylineConnection connection = new PolylineConnection();
			connection.setConnectionRouter(new BendpointConnectionRouter());

			List<Bendpoint> list = new ArrayList<>();
			// The bendpoint list is read once, here, so bendpoints added later never reach the
			// drawn polyline. An empty list gives a straight line between the anchors.
			for (Point p : ((TestEdge) getModel()).getBendpoints()) {
				list.add(new TestEdgeBendpoint(p));
			}
			connection.setRoutingConstraint(list);

			// The arrowhead is drawn at the target end, which shows the edge's direction.
			connection.setTargetDecoration(new PolygonDecoration());

			return connection;
		}
	}

	/**
	 * GraphicalEditor needs an edit domain before its viewer is created.
	 */
	public TestEditor() {
		setEditDomain(new DefaultEditDomain(this));
	}

	@Override
	protected void configureGraphicalViewer() {
		super.configureGraphicalViewer();
		// The root edit part is set before any contents, so the connection layer exists when
		// TestGraphEditPart asks for it.
		getGraphicalViewer().setRootEditPart(new ScalableFreeformRootEditPart());
		getGraphicalViewer().setEditPartFactory(new EditPartFactory() {

			@Override
			public EditPart createEditPart(EditPart context, Object modelElement) {
				EditPart obj;
				// Any other model type throws IllegalArgumentException, so each new model class
				// needs a branch here.
				if (modelElement instanceof TestGraph) {
					obj = new TestGraphEditPart();
				} else if (modelElement instanceof TestNode) {
					obj = new TestNodeEditPart();
				} else if (modelElement instanceof TestEdge) {
					obj = new TestEdgeEditPart();
				} else {
					throw new IllegalArgumentException();
				}
				obj.setModel(modelElement);
				return obj;
			}
		});
	}

	@Override
	protected void initializeGraphicalViewer() {
		TestGraph graph = new TestGraph();
		List<Node> nodes = new ArrayList<Node>();
		// Only root, at index 0, goes into the node list passed to LevelLayout.
		nodes.add(graph.getNodes().get(0));
		
		System.out.println("LevelLayout");
		
		for (Node state : nodes) {
			System.out.println("Root: " + state);
		}
		for (Node state : graph.getNodes()) {
			System.out.println("State: " + state);
		}
		for (Edge transition : graph.getEdges()) {
			System.out.println("Transition: " + transition.toString());
		}
		// The layout runs before setContents because the figures copy coordinates and bendpoints
		// only when they are created.
		LevelLayout layout = new LevelLayout(graph, nodes, true);
		layout.apply();
		getGraphicalViewer().setContents(graph);
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}
}
