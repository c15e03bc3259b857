/*
 * Builds small graphs from minimal Node, Edge and Graph implementations, runs LevelLayout on them
 * and checks the positions it writes back. LevelLayout receives the graph plus a list of start
 * nodes and reports results through each node's LayoutData level and setLocation. Edge
 * construction alone wires adjacency, while the graph's node and edge lists are filled separately
 * by each test.
 */
package de.cynorex.graphlayout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Lays out a -> b -> c plus a -> d -> c and checks the levels and that nodes on one level do not
 * overlap.
 */
class LevelLayoutTest {

	/**
	 * Every node defaults to 60 by 20, so the overlap checks compare boxes with real width.
	 */
	static class N implements Node {
		int x, y, width = 60, height = 20;
		LayoutData layoutData = new LayoutData();
		List<E> in = new ArrayList<>();
		List<E> out = new ArrayList<>();

		public int getX() { return x; }
		public int getY() { return y; }
		public int getWidth() { return width; }
		public int getHeight() { return height; }
		public LayoutData getLayoutData() { return layoutData; }
		public void setLocation(int x, int y) { this.x = x; this.y = y; }
		public void setSize(int width, int height) { this.width = width; this.height = height; }
		public void setLayoutData(LayoutData layoutData) { this.layoutData = layoutData; }
		public List<E> getOutgoingEdges() { return out; }
		public List<E> getIncomingEdges() { return in; }
	}

	static class E implements Edge {
		N source, target;
		List<int[]> bendpoints = new ArrayList<>();

		/**
		 * Registering in source.out and target.in here keeps both nodes' edge lists consistent
		 * with g.edges without extra setup.
		 */
		E(N source, N target) {
			this.source = source;
			this.target = target;
			source.out.add(this);
			target.in.add(this);
		}

		public Node getSource() { return source; }
		public Node getTarget() { return target; }
		public void clearBendpoints() { bendpoints.clear(); }
		public void addBendpoint(int x, int y) { bendpoints.add(new int[] { x, y }); }
		/**
		 * Inserting at an index shifts later bendpoints right, as ArrayList.add(index, element)
		 * does.
		 */
		public void insertBendpoint(int index, int x, int y) { bendpoints.add(index, new int[] { x, y }); }
	}

	static class G implements Graph {
		List<N> nodes = new ArrayList<>();
		List<E> edges = new ArrayList<>();

		public List<N> getNodes() { return nodes; }
		public List<E> getEdges() { return edges; }
		/**
		 * A fresh empty list on each call means no layout constraints apply.
		 */
		public List<LayoutConstraint> getConstraints() { return new ArrayList<>(); }
		public void postLayout() { }
	}

	@Test
	void chainGetsIncreasingLevelsAndSiblingsDoNotOverlap() {
		G g = new G();
		N a = new N(), b = new N(), c = new N(), d = new N();
		g.nodes.addAll(List.of(a, b, c, d));
		g.edges.add(new E(a, b));
		g.edges.add(new E(b, c));
		g.edges.add(new E(a, d));
		g.edges.add(new E(d, c));

		// Only a is a start node, so b and d land on level 1 and c on level 2, reached in two
		// steps along either path.
		new LevelLayout(g, new ArrayList<Node>(List.of(a))).apply();

		assertEquals(0, a.getLayoutData().getLevel());
		assertEquals(1, b.getLayoutData().getLevel());
		assertEquals(1, d.getLayoutData().getLevel());
		assertEquals(2, c.getLayoutData().getLevel());
		assertTrue(a.y < b.y && b.y < c.y);
		assertEquals(b.y, d.y);
		// b and d share level 1: their boxes must be apart horizontally.
		assertFalse(b.x < d.x + d.width && d.x < b.x + b.width, "b at " + b.x + ", d at " + d.x);
	}

	@Test
	void nodeWithoutEdgesIsPlacedOnTheFirstLevel() {
		G g = new G();
		N a = new N(), b = new N(), c = new N();
		g.nodes.addAll(List.of(a, b, c));
		g.edges.add(new E(a, b));

		new LevelLayout(g, new ArrayList<Node>(List.of(a))).apply();

		// c has no edges: it is a start node too and shares level 0 with a.
		assertEquals(a.y, c.y);
		// Two spans overlap only if each starts before the other ends; with width 60, a at x=0 and
		// c at x=60 pass, since 60 < 60 is false.
		assertFalse(a.x < c.x + c.width && c.x < a.x + a.width, "a at " + a.x + ", c at " + c.x);
	}
}
