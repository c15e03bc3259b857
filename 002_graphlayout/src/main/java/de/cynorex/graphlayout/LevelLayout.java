package de.cynorex.graphlayout;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.eclipse.swt.graphics.Point;

import de.cynorex.graphlayout.LayoutData.Direction;

/**
 * Level layout for directed graphs: nodes are assigned to levels, edges that
 * span more than one level are split by virtual nodes, crossings are reduced
 * level by level and the nodes are then placed horizontally and vertically.
 * 
 * If more than one start node is given, the part of the graph reachable from
 * each start node is laid out separately, side by side.
 */
public class LevelLayout {
	/**
	 * Minimum distance between the graph's top border and the top of its
	 * highest node.
	 */
	private static final int DISTANCE_TO_UPPER_BORDER = 10;

	/**
	 * Minimum distance between the graph's left border and the left side of
	 * its left most node.
	 */
	private static final int DISTANCE_TO_LEFT_BORDER = 10;

	/**
	 * Minimum horizontal distance between neighbouring nodes.
	 */
	private static final int MIN_DISTANCE_X = 30;

	/**
	 * Minimum vertical distance between neighbouring levels.
	 */
	private static final int MIN_DISTANCE_Y = 40;

	/**
	 * Maximum gradient for all edges. Used to calculate a minimum distance
	 * between assigned levels, so that edges may not exceed a given gradient.
	 */
	private static final double MAX_GRADIENT = 0.35;

	/** The graph to be layed out. */
	private Graph graph;

	/** The nodes the level assignment starts from. */
	private List<Node> startNodes;

	/**
	 * Represents the levels of the graph. The first list is level 0, which
	 * holds the start node. Nodes are ordered from left to right within a
	 * level list.
	 */
	private List<List<Node>> levelNodes;

	/**
	 * Virtual nodes created for edges that span more than one level.
	 */
	private List<Node> virtualNodes;

	/**
	 * Stores edges with length 1, which may be the edges of the original graph
	 * or generated edges from a long edge that was split into multiple parts.
	 */
	private List<Edge> shortenedEdges;

	/**
	 * The minimal distances between two given levels
	 */
	private int[] minLevelDistances;

	/** Stores all left equivalence classes. */
	private List<List<Node>> leftClasses;

	/** Stores all right equivalence classes. */
	private List<List<Node>> rightClasses;

	/**
	 * Horizontal offset added to all nodes; used to place graph components
	 * next to each other.
	 */
	private int offset;


	/**
	 * True if edges to a higher level are supposed to exit their source below.
	 */
	private boolean edgesExitBelow;

	/**
	 * The X-coordinate of the first bendpoint of every edge that has one. When
	 * edges exit below their source, this determines the side every edge exits
	 * towards.
	 */
	private Map<Edge, Integer> firstBendpointsX;

	/**
	 * An object of an implementation of this interface is used to compute the
	 * minimum distance between two nodes. This allows manipulation of the
	 * resulting level layout, be aware of the fact, that decreasing the minimum
	 * distance even to a value smaller than MIN_DISTANCE_X might lead to
	 * unspecified behaviour.
	 */
	private MinimumDistanceCalculator minimumDistanceCalculator;

	/**
	 * Returns the minimum distance between the centres of first (left) and second (right) on the
	 * same level.
	 */
	public interface MinimumDistanceCalculator {
		public int getDistance(Node first, Node second);
	}

	/**
	 * Creates a level layout using the default minimum distances.
	 * 
	 * @param graph
	 *            The graph to be layed out.
	 * @param startNodes
	 *            The nodes the level assignment starts from.
	 */
	public LevelLayout(Graph graph, List<Node> startNodes) {
		this(graph, startNodes, new MinimumDistanceCalculator() {
			@Override
			public int getDistance(Node first, Node second) {
				// Virtual nodes have width 0, so only half the width of a real node counts. Widths
				// 60 and 80 give 70 + 30 = 100.
				if (first instanceof VirtualNode && second instanceof VirtualNode) {
					return MIN_DISTANCE_X;
				} else if (first instanceof VirtualNode) {
					return second.getWidth() / 2 + MIN_DISTANCE_X;
				} else if (second instanceof VirtualNode) {
					return first.getWidth() / 2 + MIN_DISTANCE_X;
				} else {
					return (first.getWidth() + second.getWidth()) / 2 + MIN_DISTANCE_X;
				}
			}
		}, false);
	}

	/**
	 * Creates a level layout using the default minimum distances, optionally
	 * making edges exit below their source.
	 * 
	 * @param graph
	 *            The graph to be layed out.
	 * @param startNodes
	 *            The nodes the level assignment starts from.
	 * @param makeEdgesExitBelow
	 *            Whether the algorithm is supposed to make edges exit below
	 *            their source.
	 */
	public LevelLayout(Graph graph, List<Node> startNodes, boolean makeEdgesExitBelow) {
		this(graph, startNodes, new MinimumDistanceCalculator() {
			@Override
			public int getDistance(Node first, Node second) {
				if (first instanceof VirtualNode && second instanceof VirtualNode) {
					return MIN_DISTANCE_X;
				} else if (first instanceof VirtualNode) {
					return second.getWidth() / 2 + MIN_DISTANCE_X;
				} else if (second instanceof VirtualNode) {
					return first.getWidth() / 2 + MIN_DISTANCE_X;
				} else {
					return (first.getWidth() + second.getWidth()) / 2 + MIN_DISTANCE_X;
				}
			}
		}, makeEdgesExitBelow);
	}

	/**
	 * Creates a level layout whose minimum distances are computed by the given
	 * MinimumDistanceCalculator. Be aware of the fact, that decreasing the
	 * minimum distance even to a value smaller than MIN_DISTANCE_X might lead
	 * to unspecified behaviour.
	 * 
	 * @param graph
	 *            The graph to be layed out.
	 * @param startNodes
	 *            The nodes the level assignment starts from.
	 */
	public LevelLayout(Graph graph, List<Node> startNodes, MinimumDistanceCalculator minimumDistanceCalculator, boolean makeEdgesExitBelow) {
		this.graph = graph;
		this.startNodes = startNodes;
		this.edgesExitBelow = makeEdgesExitBelow;
		this.minimumDistanceCalculator = minimumDistanceCalculator;
		this.offset = 0;
		this.firstBendpointsX = new HashMap<Edge, Integer>();
	}

	/**
	 * Only used by LevelLayout to apply the layout for each GraphComponent.
	 */
	private LevelLayout(Graph graph, List<Node> startNodes, MinimumDistanceCalculator minimumDistanceCalculator,
			boolean makeEdgesExitBelow, int offset) {
		this.graph = graph;
		this.startNodes = startNodes;
		this.minimumDistanceCalculator = minimumDistanceCalculator;
		this.edgesExitBelow = makeEdgesExitBelow;
		this.offset = offset;
		this.firstBendpointsX = new HashMap<Edge, Integer>();
	}
	
	public void apply() {
		//Reset all layout dependent information
		for (Node n : graph.getNodes()) {
			n.setLayoutData(new LayoutData());
		}

		// Apply level layout
		if (startNodes.size() <= 1) {

			createKLevelGraph();

			// Apply X-coordinates for all vertices
			placeVirtual();
			// adjustDistances changes spacings that placeOriginal reads, so it must run between
			// placeVirtual and placeOriginal.
			if (this.edgesExitBelow) {
				adjustDistances();
			}
			placeOriginal();

			placeLevels();

			placeVisible();
			addBendpointsFromVirtualNodes();
			adjustOriginals();
			if (this.edgesExitBelow) {
				makeEdgesExitBelow();
			}

			// Re-adjust X- and Y-positions for all vertices so they are no
			// longer at their centre but at their top left corner
			for (Node n : graph.getNodes()) {
				n.setLocation(n.getX() - n.getWidth() / 2, n.getY() - n.getHeight() / 2);
			}
		} else {
			applyForEachComponent();
		}
		graph.postLayout();
	}

	void applyForEachComponent() {
		int i = 0;
		int currentOffset = 0;
		makeUnnecessaryStartNodesIgnorable();
		for (Node startNode : startNodes) {
			// Component numbers follow start node order, so component j is laid out from
			// startNodes.get(j).
			assignComponent(startNode, startNode, i, new ArrayList<Integer>());
			i++;
		}
		for (int j = 0; j < i; j++) {
			GraphComponent component = new GraphComponent();
			for (Node n : graph.getNodes()) {
				if (n.getLayoutData().getComponentNo() == j) {
					component.addNode(n);
				}
			}
			for (Edge e : graph.getEdges()) {
				if (e.getSource().getLayoutData().getComponentNo() == j) {
					component.addEdge(e);
				}
			}
			List<Node> l = new ArrayList<Node>();
			l.add(startNodes.get(j));
			LevelLayout lLayout = new LevelLayout(component, l, minimumDistanceCalculator, edgesExitBelow, currentOffset);
			lLayout.apply();
			component.recomputeWidth();
			// The width is the rightmost edge including the current offset, so the next component
			// starts 30 to the right of it.
			currentOffset = component.getWidth() + MIN_DISTANCE_X;
		}
	}

	private void makeUnnecessaryStartNodesIgnorable() {
		for (Node startNode : startNodes) {
			makeUnnecessaryStartNodesIgnorable(startNode, startNode);
		}
		List<Node> sNodes = new ArrayList<Node>();
		for (Node n : startNodes) {
			if (!n.getLayoutData().isIgnorableStartNode()) {
				sNodes.add(n);
			}
		}
		startNodes = sNodes;
	}

	private void makeUnnecessaryStartNodesIgnorable(Node startNode, Node currentNode) {
		// This check comes before the visited check, so a start node reached again is still marked
		// even when it has already been visited.
		if (startNodes.contains(currentNode) && startNode != currentNode) {
			currentNode.getLayoutData().setIgnorableStartNode(true);
		}
		if (!currentNode.getLayoutData().isDepthFirstSearchVisited()) {
			currentNode.getLayoutData().setDepthFirstSearchVisited(true);
			for (Edge currentEdge : currentNode.getOutgoingEdges()) {
				Node nextNode = currentEdge.getTarget();
				makeUnnecessaryStartNodesIgnorable(startNode, nextNode);
			}
		}
	}

	void assignComponent(Node startNode, Node node, int componentNo, List<Integer> replace) {
		node.getLayoutData().setComponentNo(componentNo);
		for (Edge e : node.getOutgoingEdges()) {
			Node nextNode = e.getTarget();
			// Nodes with -1 have no component yet. Reaching a node of another component re-walks
			// from the start node under that component's number, taking over every number
			// collected in replace.
			if (nextNode.getLayoutData().getComponentNo() == -1
					|| replace.contains(nextNode.getLayoutData().getComponentNo())) {
				assignComponent(startNode, nextNode, componentNo, replace);
			} else {
				if (nextNode.getLayoutData().getComponentNo() != componentNo) {
					replace.add(componentNo);
					assignComponent(startNode, startNode, nextNode.getLayoutData().getComponentNo(),
							replace);
					return;
				}
			}
		}
	}

	/**
	 * The layout function may cause some vertices to be placed outside the
	 * graph's visible area (coordinates less than zero). This method moves all
	 * vertices right/down to avoid that.
	 */
	private void placeVisible() {
		int moveRight = 0;
		int moveDown = 0;

		for (List<Node> level : levelNodes) {
			for (Node n : level) {
				// If the border of a vertex is to the left or above the
				// minimum border distance, move all vertices right and down
				// far enough to keep that distance
				if (n.getX() - n.getWidth() / 2 < DISTANCE_TO_LEFT_BORDER) {
					// A node centred at x = 5 with width 20 has its left edge at -5, which gives
					// moveRight = 10 - 5 + 10 = 15.
					moveRight = Math.max(moveRight, DISTANCE_TO_LEFT_BORDER - n.getX() + n.getWidth() / 2);
				}

				if (n.getY() - n.getHeight() / 2 < DISTANCE_TO_UPPER_BORDER) {
					moveDown = Math.max(moveDown, DISTANCE_TO_UPPER_BORDER - n.getY() + n.getHeight() / 2);
				}
			}
		}

		// Move all vertices right and down for specified amounts
		for (List<Node> level : levelNodes) {
			for (Node n : level) {
				// The component offset is added only here, after the border shift.
				n.setLocation(n.getX() + moveRight + offset, n.getY() + moveDown);
			}
		}
	}

	private void adjustDistances() {
		// computeMinDistances leaves minLevelDistances unset for a single level, so that case must
		// return before it is used.
		if (levelNodes.size() <= 1) {
			return;
		}
		int[] additionalOffsetPerLevel = new int[this.levelNodes.size() - 1];
		for (Node n : graph.getNodes()) {
			int lowerNeighbours = 0;
			for (Edge e : n.getOutgoingEdges()) {
				Node target = e.getTarget();
				// Each edge to a higher level widens the spacing next to its source by 5, making
				// room for the loop built by makeEdgesExitBelow.
				if (target.getLayoutData().getLevel() < n.getLayoutData().getLevel()) {
					if (getLeftSibling(n) != null) {
						getLeftSibling(n).getLayoutData().setMinDistanceToRightSibling(getLeftSibling(n).getLayoutData().getMinDistanceToRightSibling() + 5);
						n.getLayoutData().setMinDistanceToRightSibling(n.getLayoutData().getMinDistanceToRightSibling() + 5);
					} else {
						n.getLayoutData().setMinDistanceToRightSibling(n.getLayoutData().getMinDistanceToRightSibling() + 5);
					}
					lowerNeighbours++;
				}
				// Widens the gap below the source's level so the loop drawn under the node fits.
				// The last level has no gap below it.
				if (n.getLayoutData().getLevel() < this.levelNodes.size() - 1) {
					int offset = 3*lowerNeighbours;
					additionalOffsetPerLevel[n.getLayoutData().getLevel()] = Math.max(additionalOffsetPerLevel[n.getLayoutData().getLevel()], offset);
				}
			}
		}
		for (int i = 0; i < additionalOffsetPerLevel.length; i++) {
			this.minLevelDistances[i] += additionalOffsetPerLevel[i];
		}
	}

	private void makeEdgesExitBelow() {
		for (Node n : graph.getNodes()) {
			int leftOffset = -5;
			int rightOffset = -5;
			int innerLeftOffset = 0;
			int innerRightOffset = 0;
			List<Edge> leftEdges = new ArrayList<Edge>();
			List<Edge> rightEdges = new ArrayList<Edge>();
			// Edges are split by the side they leave towards, judged by the first bendpoint or,
			// without one, by the target.
			for (Edge e : n.getOutgoingEdges()) {
				if (firstBendpointsX.get(e) == null) {
					if (e.getTarget().getX() <= n.getX()) {
						leftEdges.add(e);
					} else {
						rightEdges.add(e);
					}
				} else if (firstBendpointsX.get(e) <= n.getX()) {
					leftEdges.add(e);
				} else {
					rightEdges.add(e);
				}
			}

			// Left edges are ordered from the leftmost and right edges from the rightmost. The
			// outer edges are routed first, take the largest offset and loop lowest, so the loops
			// nest instead of crossing.
			Collections.sort(leftEdges, new Comparator<Edge>() {
				@Override
				public int compare(Edge o1, Edge o2) {
					int firstEdgeReferingX;
					int secondEdgeReferingX;
					if (firstBendpointsX.get(o1) == null) {
						firstEdgeReferingX = o1.getTarget().getX();
					} else {
						firstEdgeReferingX = firstBendpointsX.get(o1);
					}
					if (firstBendpointsX.get(o2) == null) {
						secondEdgeReferingX = o2.getTarget().getX();
					} else {
						secondEdgeReferingX = firstBendpointsX.get(o2);
					}
					if (firstEdgeReferingX < secondEdgeReferingX) {
						return -1;
					} else if (firstEdgeReferingX == secondEdgeReferingX) {
						return 0;
					} else {
						return 1;
					}
				}
			});

			Collections.sort(rightEdges, new Comparator<Edge>() {
				@Override
				public int compare(Edge o1, Edge o2) {
					int firstEdgeReferingX;
					int secondEdgeReferingX;
					if (firstBendpointsX.get(o1) == null) {
						firstEdgeReferingX = o1.getTarget().getX();
					} else {
						firstEdgeReferingX = firstBendpointsX.get(o1);
					}
					if (firstBendpointsX.get(o2) == null) {
						secondEdgeReferingX = o2.getTarget().getX();
					} else {
						secondEdgeReferingX = firstBendpointsX.get(o2);
					}
					if (firstEdgeReferingX > secondEdgeReferingX) {
						return -1;
					} else if (firstEdgeReferingX == secondEdgeReferingX) {
						return 0;
					} else {
						return 1;
					}
				}
			});

			List<Edge> orderedEdges = new ArrayList<Edge>();
			orderedEdges.addAll(leftEdges);
			orderedEdges.addAll(rightEdges);

			// Each upward edge widens its side by 5. Starting from -5, two upward edges on the
			// right give rightOffset = 5: the first gets offset 5 and inner offset 0, the second
			// offset 0 and inner offset 5.
			for (Edge e : n.getOutgoingEdges()) {
				Node target = e.getTarget();
				if (target.getLayoutData().getLevel() < n.getLayoutData().getLevel()) {
					if (firstBendpointsX.get(e) != null) {
						if (firstBendpointsX.get(e) > n.getX()) {
							rightOffset += 5;
						} else {
							leftOffset += 5;
						}
					} else {
						if (target.getX() > n.getX()) {
							rightOffset += 5;
						} else {
							leftOffset += 5;
						}
					}
				}
			}

			for (Edge e : orderedEdges) {
				Node target = e.getTarget();
				if (target.getLayoutData().getLevel() < n.getLayoutData().getLevel()) {
					int direction;
					int offset;
					int innerOffset;
					if (firstBendpointsX.get(e) == null) {
						direction = (target.getX() > n.getX()) ? 1 : -1;
						offset = (target.getX() > n.getX()) ? rightOffset : (-1) * leftOffset;
						innerOffset = (target.getX() > n.getX()) ? innerRightOffset : (-1) * innerLeftOffset;

					} else {
						direction = (firstBendpointsX.get(e) > n.getX()) ? 1 : -1;
						offset = (firstBendpointsX.get(e) > n.getX()) ? rightOffset : (-1) * leftOffset;
						innerOffset = (firstBendpointsX.get(e) > n.getX()) ? innerRightOffset
								: (-1) * innerLeftOffset;

					}

					// Keeps the exit point under the node. For a width of 20 and an inner offset
					// of -15, this gives -10.
					if (Math.abs(innerOffset) > n.getWidth() / 2) {
						innerOffset = (innerOffset / Math.abs(innerOffset)) * n.getWidth() / 2;
					}
					// The three points go under the source, out past its side, and up to its top.
					// They are inserted at the front, ahead of bendpoints from virtual nodes. The
					// drop below the node grows by two thirds of the offset.
					e.insertBendpoint(0, n.getX() + innerOffset + 5*direction, n.getY() + n.getHeight() / 2
							+ 5 + Math.abs(offset) * 2 / 3);
					e.insertBendpoint(1, n.getX() + direction * (n.getWidth() / 2 + 5) + offset, n.getY() + n.getHeight() / 2
							+ 5 + Math.abs(offset) * 2 / 3);
					e.insertBendpoint(2, n.getX() + direction * (n.getWidth() / 2 + 5) + offset, n.getY() - n.getHeight() / 2);

					if (firstBendpointsX.get(e) == null) {
						// Edges without a bendpoint get their exit x stored, so that the side test
						// below has a value.
						firstBendpointsX.put(e, n.getX() + innerOffset + 5 * direction);
					}
					if (firstBendpointsX.get(e) > n.getX()) {
						innerRightOffset += 5;
						rightOffset -= 5;
					} else {
						innerLeftOffset += 5;
						leftOffset -= 5;
					}
				}
			}
		}
	}

	private void addBendpointsFromVirtualNodes() {
		for (Node n : graph.getNodes()) {
			for (Edge e : n.getOutgoingEdges()) {
				if (isLongEdge(n, e.getTarget())) {
					VirtualNode virtualNode = null;
					for (Edge ne : n.getLayoutData().getOutgoingEdges()) {
						// Every layout-data outgoing edge of a real node is created by
						// generateVirtualNodes and leads to a virtual node, so this cast holds.
						if (((VirtualNode) ne.getTarget()).getLongEdgeDestination() == e.getTarget()) {
							virtualNode = (VirtualNode) ne.getTarget();
							break;
						}
					}
					int leftBorder = 0;
					int rightBorder = Integer.MAX_VALUE;
					// The bendpoint x must lie within the gaps left by the siblings of every
					// virtual node on this long edge. The result is the band [leftBorder,
					// rightBorder].
					for (Node set : getSet(virtualNode)) {
						Node leftSibling = getLeftSibling(set);
						Node rightSibling = getRightSibling(set);
						if (leftSibling != null) {
							leftBorder = Math.max(leftBorder, leftSibling.getX()
									+ minimumDistanceCalculator.getDistance(leftSibling, set));
						}
						if (rightSibling != null) {
							rightBorder = Math.min(rightBorder, rightSibling.getX()
									- minimumDistanceCalculator.getDistance(set, rightSibling));
						}
					}
					int optimalBendpoint = getSet(virtualNode).get(0).getX();

					int longEdgeOriginX = virtualNode.getLongEdgeOrigin().getX();
					int longEdgeDestinationX = virtualNode.getLongEdgeDestination().getX();

					if (longEdgeDestinationX < optimalBendpoint && longEdgeOriginX < optimalBendpoint) {
						optimalBendpoint = leftBorder;
					}
					if (longEdgeDestinationX > optimalBendpoint && longEdgeOriginX > optimalBendpoint) {
						optimalBendpoint = rightBorder;
					}
					// A bendpoint equal to the origin's or destination's x makes that end segment
					// vertical. The destination is checked last, so it wins when both fit in the
					// band.
					if (longEdgeOriginX < rightBorder && longEdgeOriginX > leftBorder) {
						optimalBendpoint = longEdgeOriginX;
					}
					if (longEdgeDestinationX < rightBorder && longEdgeDestinationX > leftBorder) {
						optimalBendpoint = longEdgeDestinationX;
					}

					// getSet starts at the virtual node next to the origin and follows the chain
					// towards the destination, so bendpoints are added in edge order. All of them
					// share one x, so the edge runs straight down through its virtual levels.
					for (Node set : getSet(virtualNode)) {
						e.addBendpoint(optimalBendpoint, set.getY());
					}
					// Recorded so that makeEdgesExitBelow knows which side this edge leaves
					// towards. This must therefore run before makeEdgesExitBelow.
					firstBendpointsX.put(e, optimalBendpoint);
				}
			}
		}
	}

	private void adjustOriginals() {
		for (Node origin : graph.getNodes()) {
			int leftmostRelative = Integer.MAX_VALUE;
			int rightmostRelative = Integer.MIN_VALUE;

			for (Edge e : origin.getIncomingEdges()) {
				Node parent = e.getSource();
				leftmostRelative = Math.min(leftmostRelative, parent.getX());
				rightmostRelative = Math.max(rightmostRelative, parent.getX());
			}


			for (Edge e : origin.getOutgoingEdges()) {
				Node child = e.getTarget();
				leftmostRelative = Math.min(leftmostRelative, child.getX());
				rightmostRelative = Math.max(rightmostRelative, child.getX());
			}


			// A node whose neighbours all lie to its right moves right towards the nearest one,
			// but not past the minimum distance to its right sibling. A node without neighbours is
			// never moved, since MAX_VALUE and MIN_VALUE fail both tests.
			if (leftmostRelative > origin.getX() && rightmostRelative > origin.getX() && leftmostRelative > origin.getX() && rightmostRelative > origin.getX()) {
				Node rightSibling = getRightSibling(origin);
				int newX = leftmostRelative;
				if (rightSibling != null) {
					newX = Math.min(leftmostRelative, rightSibling.getX() - getMinDistance(origin, rightSibling));
				}
				origin.setLocation(newX, origin.getY());
			}

			if (leftmostRelative < origin.getX() && rightmostRelative < origin.getX() && leftmostRelative < origin.getX() && rightmostRelative < origin.getX()) {
				Node leftSibling = getLeftSibling(origin);
				int newX = rightmostRelative;
				if (leftSibling != null) {
					newX = Math.max(rightmostRelative, leftSibling.getX() + getMinDistance(leftSibling, origin));
				}
				origin.setLocation(newX, origin.getY());
			}
		}
	}

	private void placeVirtual() {

		computePosLeft();
		computePosRight();

		for (List<Node> level : levelNodes) {
			for (Node n : level) {
				// The final x is the mean of the left and right placements. An xLeft of 0 and an
				// xRight of -40 give -20.
				int xAvg = (n.getLayoutData().getXLeft() + n.getLayoutData().getXRight()) / 2;
				n.setLocation(xAvg, n.getY());
			}
		}
	}

	private void computePosLeft() {
		computeLeftClasses();
		for (List<Node> leftClass : leftClasses) {
			for (Node n : leftClass) {
				placeLeft(n);
			}
			adjustLeftClass(leftClass);
		}

	}

	private void computePosRight() {
		computeRightClasses();
		for (List<Node> rightClass : rightClasses) {
			for (Node n : rightClass) {
				placeRight(n);
			}
			adjustRightClass(rightClass);
		}
	}

	private void computeLeftClasses() {
		leftClasses = new ArrayList<List<Node>>();
		int numberOfCurrentClass = 0;
		int numberOfHighestClass = -1;

		// iterate over all levels
		for (int i = 0; i < levelNodes.size(); i++) {
			// new class if the level's left most node has no class yet
			if (levelNodes.get(i).get(0).getLayoutData().getLeftClass() == -1) {
				numberOfHighestClass++;
				ArrayList<Node> leftClass = new ArrayList<Node>();
				leftClasses.add(leftClass);
				numberOfCurrentClass = numberOfHighestClass;
			}

			for (Node n : levelNodes.get(i)) {
				if (n.getLayoutData().getLeftClass() != -1) {
					// keep fixed left class number
					numberOfCurrentClass = n.getLayoutData().getLeftClass();
				} else {
					// The whole chain gets its class at once, so a long edge never spans two
					// classes.
					List<Node> set = getSet(n);
					for (Node m : set) {
						m.getLayoutData().setLeftClass(numberOfCurrentClass);
						leftClasses.get(numberOfCurrentClass).add(m);
					}
				}
			}
		}
	}

	private void computeRightClasses() {
		rightClasses = new ArrayList<List<Node>>();
		int numberOfCurrentClass = 0;
		int numberOfHighestClass = -1;

		for (int i = 0; i < levelNodes.size(); i++) {
			if (levelNodes.get(i).get(levelNodes.get(i).size() - 1).getLayoutData().getRightClass() == -1) {
				// new class if the level's right most node has no class yet
				numberOfHighestClass++;
				ArrayList<Node> rightClass = new ArrayList<Node>();
				rightClasses.add(rightClass);
				numberOfCurrentClass = numberOfHighestClass;
			}
			for (int j = levelNodes.get(i).size() - 1; j >= 0; j--) {
				Node n = levelNodes.get(i).get(j);
				if (n.getLayoutData().getRightClass() == -1) {
					List<Node> set = getSet(n);
					for (Node m : set) {
						m.getLayoutData().setRightClass(numberOfCurrentClass);
						rightClasses.get(numberOfCurrentClass).add(m);
					}
				} else {
					// keep fixed right class number
					numberOfCurrentClass = n.getLayoutData().getRightClass();
				}
			}
		}
	}

	/**
	 * For a virtual node, returns itself plus all virtual nodes on its long edge, reached by
	 * layout-data edges. A real node is returned alone. Each virtual node has exactly one
	 * layout-data edge in and one out.
	 */
	private List<Node> getSet(Node n) {
		List<Node> nodes = new ArrayList<Node>();
		Node targetNode = null;
		Node sourceNode = null;
		nodes.add(n);
		if (n instanceof VirtualNode) {
			targetNode = ((VirtualNode) n).getAllOutgoingEdges().get(0).getTarget();
			sourceNode = ((VirtualNode) n).getAllIncomingEdges().get(0).getSource();
			
		}
		while (targetNode instanceof VirtualNode) {
			nodes.add(targetNode);
			targetNode = ((VirtualNode) targetNode).getAllOutgoingEdges().get(0).getTarget();

		}
		while (sourceNode instanceof VirtualNode) {
			nodes.add(sourceNode);
			sourceNode = ((VirtualNode) sourceNode).getAllIncomingEdges().get(0).getSource();
		}
		return nodes;
	}

	private void placeLeft(Node n) {
		// Left placement: each node is pushed right just far enough to clear its placed left
		// sibling in the same left class.
		int pos = -1;
		List<Node> set = getSet(n);
		for (Node m : set) {
			int indexOfSetNode = -1;
			indexOfSetNode = levelNodes.get(m.getLayoutData().getLevel()).indexOf(m);
			if (indexOfSetNode > 0) {
				Node l = getLeftSibling(m);
				if (l.getLayoutData().getLeftClass() == m.getLayoutData().getLeftClass()) {
					if (l.getLayoutData().getXLeft() == -1) {
						placeLeft(l);
					}
					pos = Math.max(pos, l.getLayoutData().getXLeft() + getMinDistance(l, m));
				}
			}
		}
		if (pos == -1) {
			pos = 0;
		}
		// All nodes of one long-edge chain share the same xLeft, which keeps the chain vertical.
		if (set.get(0).getLayoutData().getXLeft() == -1) {
			for (Node m : set) {
				m.getLayoutData().setXLeft(pos);
			}
		}
	}

	private void placeRight(Node n) {
		int pos = Integer.MAX_VALUE;
		List<Node> set = getSet(n);
		for (Node m : set) {
			int indexOfSetNode = -1;

			indexOfSetNode = levelNodes.get(m.getLayoutData().getLevel()).indexOf(m);
			if (indexOfSetNode < levelNodes.get(m.getLayoutData().getLevel()).size() - 1) {
				Node r = getRightSibling(m);
				if (r.getLayoutData().getRightClass() == m.getLayoutData().getRightClass()) {
					if (r.getLayoutData().getXRight() == -1) {
						placeRight(r);
					}
					pos = Math.min(pos, r.getLayoutData().getXRight() - getMinDistance(m, r));
				}
			}
		}
		if (pos == Integer.MAX_VALUE) {
			pos = 0;
		}

		for (Node m : set) {
			if (m.getLayoutData().getXRight() == -1) {
				m.getLayoutData().setXRight(pos);
			}
		}
	}

	private void adjustLeftClass(List<Node> leftClass) {
		int moveDistance = Integer.MAX_VALUE;

		for (Node n : leftClass) {
			int nodePosition = levelNodes.get(n.getLayoutData().getLevel()).indexOf(n);
			if (nodePosition < levelNodes.get(n.getLayoutData().getLevel()).size() - 1) {
				Node rightSibling = getRightSibling(n);
				// The class is moved right to close up against the nearest node of another class.
				if (rightSibling.getLayoutData().getLeftClass() != leftClasses.indexOf(leftClass)) {
					moveDistance = Math.min(moveDistance, rightSibling.getLayoutData().getXLeft()
							- n.getLayoutData().getXLeft() - getMinDistance(n, rightSibling));
				}
			}
		}

		// Without a right neighbour class, the class moves by the median offset to its neighbours
		// in earlier classes. For -6, -2, 4 and 8 it moves by (-2 + 4) / 2 = 1. A class without
		// such neighbours stays put.
		if (moveDistance == Integer.MAX_VALUE) {
			// no right neighbor class
			PriorityQueue<Integer> distances = new PriorityQueue<Integer>();
			for (Node n : leftClass) {
				List<Edge> allEdges = getAllEdges(n);
				for (Edge e : allEdges) {
					Node neighbour;
					if (e.getSource() == n) {
						neighbour = e.getTarget();
					} else {
						neighbour = e.getSource();
					}

					if (!isLongEdge(n, neighbour)
							&& neighbour.getLayoutData().getLeftClass() < leftClasses.indexOf(leftClass)) {
						distances.add(new Integer(neighbour.getLayoutData().getXLeft() - n.getLayoutData().getXLeft()));
					}
				}
			}
			if (distances.size() == 0) {
				moveDistance = 0;
			} else if (distances.size() % 2 == 0) {
				// even: mean of the two middle values
				int skip = (distances.size() / 2) - 1;
				for (int i = 0; i < skip; i++) {
					distances.poll();
				}
				moveDistance = (distances.poll() + distances.poll()) / 2;
			} else {
				// is odd
				int skip = distances.size() / 2;
				for (int i = 0; i < skip; i++) {
					distances.poll();
				}
				moveDistance = distances.poll();
			}
		}

		for (Node n : leftClass) {
			n.getLayoutData().setXLeft(n.getLayoutData().getXLeft() + moveDistance);
		}
	}

	private void adjustRightClass(List<Node> rightClass) {
		int moveDistance = Integer.MAX_VALUE;

		for (Node n : rightClass) {
			int nodePosition = levelNodes.get(n.getLayoutData().getLevel()).indexOf(n);
			if (nodePosition > 0) {
				Node leftSibling = getLeftSibling(n);
				if (leftSibling.getLayoutData().getRightClass() != rightClasses.indexOf(rightClass)) {
					moveDistance = Math.min(moveDistance, n.getLayoutData().getXRight()
							- leftSibling.getLayoutData().getXRight() - getMinDistance(leftSibling, n));
				}
			}
		}

		if (moveDistance == Integer.MAX_VALUE) {
			// no left neighbor class
			PriorityQueue<Integer> distances = new PriorityQueue<Integer>();
			for (Node n : rightClass) {
				List<Edge> allEdges = getAllEdges(n);
				for (Edge e : allEdges) {
					Node neighbour;
					if (e.getSource() == n) {
						neighbour = e.getTarget();
					} else {
						neighbour = e.getSource();
					}
					if (!isLongEdge(n, neighbour) && neighbour.getLayoutData().getRightClass() < rightClasses.indexOf(rightClass)) {
						// negated, as the move distance is subtracted below
						distances.add(new Integer(-1 * (neighbour.getLayoutData().getXRight() - n.getLayoutData().getXRight())));
					}
				}
			}
			if (distances.size() == 0) {
				moveDistance = 0;
			} else if (distances.size() % 2 == 0) {
				// even: mean of the two middle values
				int skip = (distances.size() / 2) - 1;
				for (int i = 0; i < skip; i++) {
					distances.poll();
				}
				moveDistance = (distances.poll() + distances.poll()) / 2;
			} else {
				// is odd
				int skip = distances.size() / 2;
				for (int i = 0; i < skip; i++) {
					distances.poll();
				}
				moveDistance = distances.poll();
			}
		}

		for (Node n : rightClass) {
			n.getLayoutData().setXRight(n.getLayoutData().getXRight() - moveDistance);
		}
	}

	private void placeOriginal() {
		// A virtual node counts as placed when the next virtual node to its right sits exactly at
		// the minimum distance.
		for (Node bLeft : this.virtualNodes) {
			List<Node> level = levelNodes.get(bLeft.getLayoutData().getLevel());
			for (int i = level.indexOf(bLeft) + 1; i < level.size(); i++) {
				if (level.get(i) instanceof VirtualNode) {
					Node bRight = level.get(i);
					if (bRight.getX() - bLeft.getX() == getMinDistance(bLeft, bRight)) {
						bLeft.getLayoutData().setPlaced(true);
					} else {
						bLeft.getLayoutData().setPlaced(false);
					}
					break;
				}
			}
		}
		for (LayoutData.Direction direction : new LayoutData.Direction[] { Direction.DOWNWARDS, Direction.UPWARDS }) {
			List<List<Node>> directedLevelNodes;
			if (direction == Direction.DOWNWARDS) {
				directedLevelNodes = this.levelNodes;
			} else {
				directedLevelNodes = new ArrayList<List<Node>>();
				for (int i = this.levelNodes.size() - 1; i >= 0; i--) {
					directedLevelNodes.add(this.levelNodes.get(i));
				}
			}
			for (List<Node> level : directedLevelNodes) {

				VirtualNode bLeft = null;
				VirtualNode bRight;
				List<Node> sequence;
				// find first virtual node in level
				sequence = new ArrayList<Node>();
				for (Node n : level) {
					if (n instanceof VirtualNode) {
						bLeft = (VirtualNode) n;
						break;
					}
					sequence.add(n);
				}
				placeSequence(null, bLeft, direction, sequence);
				// The gaps just produced become the new minimum distances, so later steps cannot
				// squeeze these nodes together.
				for (int i = 0; i < sequence.size() - 1; i++) {
					int distanceToRightSibling = sequence.get(i + 1).getX() - sequence.get(i).getX();
					sequence.get(i).getLayoutData().setMinDistanceToRightSibling(distanceToRightSibling);
				}
				if (bLeft != null && sequence.size() > 0) {
					bLeft.setDistanceToNextSequenceEnd(sequence.get(sequence.size() - 1).getX() - bLeft.getX());
				}

				while (bLeft != null) {
					bRight = null; // end of level is the right most node
					// find the sequence following bLeft and bRight
					sequence = new ArrayList<Node>();
					int nextIndex = level.indexOf(bLeft) + 1;
					while (nextIndex < level.size() && !(level.get(nextIndex) instanceof VirtualNode)) {
						sequence.add(level.get(nextIndex));
						nextIndex++;
					}
					if (nextIndex < level.size()) {
						bRight = (VirtualNode) level.get(nextIndex);
					}
					if (bRight == null) {
						placeSequence(bLeft, null, direction, sequence);
						for (int i = 0; i < sequence.size() - 1; i++) {
							int distanceToRightSibling = sequence.get(i + 1).getX() - sequence.get(i).getX();
							sequence.get(i).getLayoutData().setMinDistanceToRightSibling(distanceToRightSibling);
						}
						if (sequence.size() > 0) {
							bLeft.getLayoutData().setMinDistanceToRightSibling(sequence.get(0).getX() - bLeft.getX());
						}
					} else {
						// A sequence between two virtual nodes is placed only in the sweep whose
						// direction adjustDirections gave its left border.
						if (bLeft.getLayoutData().getDirection() == direction) {
							placeSequence(bLeft, bRight, direction, sequence);
							bLeft.getLayoutData().setPlaced(true);
						}
					}
					bLeft = bRight;
				}

				adjustDirections(this.levelNodes.indexOf(level), direction);
			}
		}
	}

	private VirtualNode getNeighbour(VirtualNode n, int level) {
		VirtualNode neighbour = null;
		if (n == null) {
			return null;
		}
		// check incoming edges source-level
		for (Edge e : n.getLayoutData().getIncomingEdges()) {
			if (e.getSource().getLayoutData().getLevel() == level && e.getSource() instanceof VirtualNode) {
				neighbour = (VirtualNode) e.getSource();
				break;
			}
		}
		// check outgoing edges target-level
		if (neighbour == null) {
			for (Edge e : n.getLayoutData().getOutgoingEdges()) {
				if (e.getTarget().getLayoutData().getLevel() == level && e.getTarget() instanceof VirtualNode) {
					neighbour = (VirtualNode) e.getTarget();
					break;
				}
			}
		}
		return neighbour;
	}

	private void adjustDirections(int level, Direction direction) {
		VirtualNode leftNode = null;
		// get virtual nodes from neighbouring level
		int neighbouringLevel = level;
		switch (direction) {
		case UPWARDS:
			neighbouringLevel--;
			break;
		case DOWNWARDS:
			neighbouringLevel++;
			break;
		default:
			System.out.println("adjustDirections: direction neither DOWNWARDS nor UPWARDS");
		}
		// The first or last level has no neighbouring level in this direction.
		if (neighbouringLevel == this.levelNodes.size()) {
			return;
		} else if (neighbouringLevel == -1) {
			return;
		}
		List<VirtualNode> allVPlus = new ArrayList<VirtualNode>();
		for (Node n : this.levelNodes.get(neighbouringLevel)) {
			if (n instanceof VirtualNode) {
				allVPlus.add((VirtualNode) n);
			}
		}
		Node leftNeighbour = getNeighbour(leftNode, level);
		for (VirtualNode v : allVPlus) {
			Node rightNeighbour = getNeighbour(v, level);
			if (rightNeighbour == null) {
				continue;
			}
			if (leftNode != null) {
				boolean placed = leftNeighbour.getLayoutData().isPlaced();
				// The direction is taken over only if every virtual node between the two
				// neighbours on this level is already placed.
				for (int i = this.levelNodes.get(level).indexOf(leftNeighbour) + 1; i < this.levelNodes.get(level).indexOf(rightNeighbour); i++) {
					Node n = this.levelNodes.get(level).get(i);
					placed = placed && ((!(n instanceof VirtualNode)) || n.getLayoutData().isPlaced());
				}
				if (placed) {
					leftNode.getLayoutData().setDirection(direction);
					for (int i = this.levelNodes.get(neighbouringLevel).indexOf(leftNode); i < this.levelNodes
							.get(neighbouringLevel).indexOf(v); i++) {
						Node n = this.levelNodes.get(neighbouringLevel).get(i);
						if (n instanceof VirtualNode) {
							n.getLayoutData().setDirection(direction);
						}
					}
				}
			}
			leftNode = v;
			leftNeighbour = rightNeighbour;
		}
	}

	private void placeSequence(VirtualNode leftNode, VirtualNode rightNode, Direction direction, List<Node> sequence) {
		if (sequence.size() == 1) {
			placeSingle(leftNode, rightNode, direction, sequence.get(0));
		}
		if (sequence.size() > 1) {
			// The halves are placed independently, then combined. subList views keep both halves
			// inside the same sequence.
			placeSequence(leftNode, rightNode, direction, sequence.subList(0, sequence.size() / 2));
			placeSequence(leftNode, rightNode, direction, sequence.subList(sequence.size() / 2, sequence.size()));
			combineSequences(leftNode, rightNode, direction, sequence);

		}
	}

	private void placeSingle(VirtualNode leftNode, VirtualNode rightNode, Direction direction, Node toPlace) {
		List<Node> neighbours = new ArrayList<Node>();
		List<Edge> allEdges = getAllEdges(toPlace);
		int directionAsInt;

		if (direction == Direction.DOWNWARDS) {
			directionAsInt = 1;
		} else {
			directionAsInt = -1;
		}

		for (Edge e : allEdges) {
			Node neighbour;
			if (e.getSource() == toPlace) {
				neighbour = e.getTarget();
			} else {
				neighbour = e.getSource();
			}
			// Only neighbours one level back in the sweep direction count, as those are already
			// fixed. A node without such neighbours keeps its x.
			if (!isLongEdge(toPlace, neighbour)
					&& (toPlace.getLayoutData().getLevel() + directionAsInt == neighbour.getLayoutData().getLevel())) {
				neighbours.add(neighbour);
			}
		}
		if (neighbours.size() > 0) {
			Collections.sort(neighbours, new Comparator<Node>() {
				@Override
				public int compare(Node o1, Node o2) {
					if (o1.getX() < o2.getX()) {
						return -1;
					} else if (o1.getX() == o2.getX()) {
						return 0;
					} else {
						return 1;
					}
				}
			});

			// Median neighbour x. For 10, 40, 70 and 100 this is (70 + 40) / 2 = 55.
			int newX = neighbours.get(neighbours.size() / 2).getX();

			if (neighbours.size() % 2 == 0) {
				newX += neighbours.get(neighbours.size() / 2 - 1).getX();
				newX = newX / 2;
			}
			// The result is clamped between the bordering virtual nodes.
			if (leftNode != null) {
				newX = Math.max(newX, leftNode.getX() + getMinDistance(leftNode, toPlace));
			}
			if (rightNode != null) {
				newX = Math.min(newX, rightNode.getX() - getMinDistance(toPlace, rightNode));
			}
			toPlace.setLocation(newX, toPlace.getY());
		}
	}

	private void combineSequences(VirtualNode leftNode, VirtualNode rightNode, Direction direction,
			List<Node> sequence) {
		PriorityQueue<PairOfInt> rLeft = new PriorityQueue<PairOfInt>(11, new Comparator<PairOfInt>() {
			@Override
			public int compare(PairOfInt o1, PairOfInt o2) {
				if (o1.getSecond() < o2.getSecond()) {
					return -1;
				} else if (o1.getSecond() == o2.getSecond()) {
					return 0;
				} else {
					return 1;
				}
			}
		});
		PriorityQueue<PairOfInt> rRight = new PriorityQueue<PairOfInt>(11, new Comparator<PairOfInt>() {
			@Override
			public int compare(PairOfInt o1, PairOfInt o2) {
				if (o1.getSecond() > o2.getSecond()) {
					return -1;
				} else if (o1.getSecond() == o2.getSecond()) {
					return 0;
				} else {
					return 1;
				}
			}
		});

		collectLeftChanges(rLeft, direction, sequence.subList(0, sequence.size() / 2), leftNode);
		collectRightChanges(rRight, direction, sequence.subList(sequence.size() / 2, sequence.size()), rightNode);

		int rL = 0;
		int rR = 0;
		PairOfInt pair;

		// The seam is the last node of the left half and the first of the right half. For a
		// sequence of 5 this gives pos = 1, with halves [0,1] and [2,3,4]. The sequence is
		// contiguous within its level, so getRightSibling returns sequence.get(pos + 1).
		int pos = sequence.size() / 2 - 1;
		Node node = sequence.get(pos);

		Node rightSibling = getRightSibling(node);

		// Pull the two halves apart at their seam until the gap is at least the minimum distance.
		// rL and rR count how much each side resists moving, and the side with the smaller count
		// moves next. A polled entry adds its first value to that side's count and moves the seam
		// node to its second value. The node is never moved past the point of touching the minimum
		// distance.
		while (rightSibling.getX() - node.getX() < getMinDistance(node, rightSibling)) {
			if (rL < rR) {
				// With no entries left, this side still moves, by a third of the minimum distance
				// per round, so the loop makes progress.
				if (rLeft.size() == 0) {
					// initial adjustment for odd sized sequence
					if (sequence.size() % 2 == 1) {
						node.setLocation(rightSibling.getX() - getMinDistance(node, rightSibling), node.getY());
					}
					node.setLocation(Math.max(node.getX() - getMinDistance(node, rightSibling) / 3,
							rightSibling.getX() - getMinDistance(node, rightSibling)), node.getY());
					rL++;
				} else {
					pair = rLeft.poll();
					rL += pair.getFirst();
					node.setLocation(
							Math.max(pair.getSecond(), rightSibling.getX() - getMinDistance(node, rightSibling)),
							node.getY());
				}
			} else {
				if (rRight.size() == 0) {
					rightSibling.setLocation(Math.min(rightSibling.getX() + getMinDistance(node, rightSibling) / 3,
							node.getX() + getMinDistance(node, rightSibling)), rightSibling.getY());
					rR++;
				} else {
					pair = rRight.poll();
					rR += pair.getFirst();
					rightSibling.setLocation(
							Math.min(pair.getSecond(), node.getX() + getMinDistance(node, rightSibling)),
							node.getY());
				}
			}
		}
		// Only the seam pair was moved, so the other nodes are pushed outward to keep their
		// spacing. Math.min and Math.max mean a node only moves away from the seam, never towards
		// it.
		for (int i = pos - 1; i >= 0; i--) {
			Node currentNode = sequence.get(i);
			currentNode.setLocation(Math.min(currentNode.getX(), node.getX() - getMinDistance(currentNode, node)), currentNode.getY());
		}
		for (int i = pos + 2; i < sequence.size(); i++) {
			Node currentNode = sequence.get(i);
			currentNode.setLocation(Math.max(currentNode.getX(), rightSibling.getX() + getMinDistance(rightSibling, currentNode)), currentNode.getY());
		}
	}

	private void collectLeftChanges(PriorityQueue<PairOfInt> rLeft, Direction direction, List<Node> sequence,
			Node leftNode) {
		int c;
		Node neighbour;
		for (Node n : sequence) {
			c = 0;
			List<Node> neighbours = new ArrayList<Node>();
			for (Edge e : n.getIncomingEdges()) {
				neighbours.add(e.getSource());
			}
			for (Edge e : n.getLayoutData().getIncomingEdges()) {
				neighbours.add(e.getSource());
			}
			for (Edge e : n.getOutgoingEdges()) {
				neighbours.add(e.getTarget());
			}
			for (Edge e : n.getLayoutData().getOutgoingEdges()) {
				neighbours.add(e.getTarget());
			}

			for (Node m : neighbours) {
				if (isLongEdge(n, m)) {
					continue;
				}
				neighbour = m;
				if (neighbour.getX() >= n.getX()) {
					c++;
				} else {
					c--;
					// A neighbour on the far side adds an entry of weight 2 at the position where
					// the last node of the half would line up with it.
					rLeft.add(new PairOfInt(2, neighbour.getX() + getMinDistance(n, sequence.get(sequence.size() - 1))));
				}
			}
			// c is the number of neighbours at or to the right of n minus those to its left. The
			// position is where the half's last node sits when n reaches its own minimum distance.
			rLeft.add(new PairOfInt(c, n.getX() + getMinDistance(n, sequence.get(sequence.size() - 1))));
		}

		// the left border node must not be passed
		if (leftNode != null) {
			// The left border node gets the largest weight, so the seam can be pushed up to it
			// only when nothing else remains.
			rLeft.add(new PairOfInt(Integer.MAX_VALUE, leftNode.getX()
					+ getMinDistance(leftNode, sequence.get(sequence.size() - 1))));
		}
	}

	private void collectRightChanges(PriorityQueue<PairOfInt> rRight, Direction direction, List<Node> sequence,
			Node rightNode) {
		int c;
		Node neighbour;
		for (Node n : sequence) {
			c = 0;
			List<Node> neighbours = new ArrayList<Node>();
			for (Edge e : n.getIncomingEdges()) {
				neighbours.add(e.getSource());
			}
			for (Edge e : n.getLayoutData().getIncomingEdges()) {
				neighbours.add(e.getSource());
			}
			for (Edge e : n.getOutgoingEdges()) {
				neighbours.add(e.getTarget());
			}
			for (Edge e : n.getLayoutData().getOutgoingEdges()) {
				neighbours.add(e.getTarget());
			}
			for (Node m : neighbours) {
				if (isLongEdge(n, m)) {
					continue;
				}
				neighbour = m;
				if (neighbour.getX() <= n.getX()) {
					c++;
				} else {
					c--;
					// Mirror of collectLeftChanges: here the neighbours to the right count against
					// moving.
					rRight.add(new PairOfInt(2, neighbour.getX() - getMinDistance(sequence.get(0), n)));
				}
			}
			rRight.add(new PairOfInt(c, n.getX() - getMinDistance(sequence.get(0), n)));
		}
		if (rightNode != null) {
			rRight.add(new PairOfInt(Integer.MAX_VALUE, rightNode.getX() - getMinDistance(sequence.get(0), rightNode)));
		}
	}

	private static class PairOfInt {
		public int first;
		public int second;

		public PairOfInt(int first, int second) {
			this.first = first;
			this.second = second;
		}

		public int getFirst() {
			return first;
		}

		public int getSecond() {
			return second;
		}

		@Override
		public String toString() {
			return first + " " + second;
		}
	}

	private void placeLevels() {
		int y = 0;
		for (List<Node> level : levelNodes) {
			if (levelNodes.indexOf(level) == 0) {
				for (Node n : levelNodes.get(0)) {
					n.setLocation(n.getX(), y);
				}
				continue;
			}
			int distance = minLevelDistances[levelNodes.indexOf(level) - 1];

			for (Node n : levelNodes.get(levelNodes.indexOf(level) - 1)) {
				List<Edge> allEdges = getAllEdges(n);
				for (Edge e : allEdges) {
					Node neighbour;
					if (e.getSource() == n) {
						neighbour = e.getTarget();
					} else {
						neighbour = e.getSource();
					}

					if (!isLongEdge(n, neighbour) 
							&& neighbour.getLayoutData().getLevel() == n.getLayoutData().getLevel() + 1) {
						// Caps the slope of an edge. A horizontal run of 400 needs a vertical gap
						// of at least 0.35 * 400 = 140.
						distance = (int) Math.max(distance, MAX_GRADIENT * Math.abs(neighbour.getX() - n.getX()));
					}
				}
			}
			y += distance;
			for (Node k : levelNodes.get(levelNodes.indexOf(level))) {
				k.setLocation(k.getX(), y);
			}
		}
	}

	private boolean isLongEdge(Node source, Node target) {
		if (Math.abs(source.getLayoutData().getLevel() - target.getLayoutData().getLevel()) > 1) {
			return true;
		} else {
			return false;
		}
	}

	private List<Edge> getAllEdges(Node n) {
		List<Edge> allEdges = new ArrayList<Edge>();
		allEdges.addAll(n.getOutgoingEdges());
		allEdges.addAll(n.getLayoutData().getOutgoingEdges());
		allEdges.addAll(n.getIncomingEdges());
		allEdges.addAll(n.getLayoutData().getIncomingEdges());
		return allEdges;
	}

	/**
	 * Creates virtual nodes for edges that span more than one level, one on
	 * every level in between, connected by virtual edges that keep the
	 * direction of the original edge. List shortenedEdges is newly created, so
	 * it consists of only virtual edges or original edges with length 1.
	 * List virtualNodes is newly created, so it only consists of nodes that were
	 * created as part of virtual edges.
	 */
	private void generateVirtualNodes() {

		virtualNodes = new ArrayList<Node>();
		shortenedEdges = new ArrayList<Edge>();
		for (Edge e : graph.getEdges()) {
			Node origin = e.getSource();
			Node destination = e.getTarget();

			Node source = e.getSource();
			Node target = e.getTarget();
			boolean isBackwardsEdge = false;
			// edge spans more than one level, in either direction
			if (Math.abs(source.getLayoutData().getLevel() - target.getLayoutData().getLevel()) > 1) {
				if (target.getLayoutData().getLevel() < source.getLayoutData().getLevel()) {
					target = e.getSource();
					source = e.getTarget();
					isBackwardsEdge = true;
				}

				Node last = source;
				// One virtual node per level strictly between the ends. A level-1 to level-4 edge
				// gets nodes on levels 2 and 3.
				for (int i = source.getLayoutData().getLevel() + 1; i < target.getLayoutData().getLevel(); i++) {
					VirtualNode v = new VirtualNode();
					v.setLongEdgeOrigin(origin);
					v.setLongEdgeDestination(destination);
					v.getLayoutData().setLevel(i);
					this.virtualNodes.add(v);
					levelNodes.get(i).add(v);
					// Virtual edges keep the direction of the original edge even though the chain
					// is built from the lower level upwards.
					if (isBackwardsEdge) {
						shortenedEdges.add(new VirtualEdge(v, last));
					} else {
						shortenedEdges.add(new VirtualEdge(last, v));
					}
					last = v;
				}
				if (isBackwardsEdge) {
					shortenedEdges.add(new VirtualEdge(target, last));
				} else {
					shortenedEdges.add(new VirtualEdge(last, target));
				}
			} else {
				shortenedEdges.add(e);
			}
		}
	}

	private class VirtualEdge implements Edge {
		Node source;
		Node target;
		List<Point> bendpoints;

		public VirtualEdge(Node source, Node target) {
			this.source = source;
			this.target = target;
			// The edge registers only in the layout data of its ends, so the nodes' own edge lists
			// stay unchanged. New layout data discards these edges.
			source.getLayoutData().getOutgoingEdges().add(this);
			target.getLayoutData().getIncomingEdges().add(this);
			this.bendpoints = new ArrayList<Point>();
		}

		@Override
		public Node getSource() {
			return source;
		}

		@Override
		public Node getTarget() {
			return target;
		}

		@Override
		public void clearBendpoints() {
			bendpoints.clear();
		}

		@Override
		public void addBendpoint(int x, int y) {
			bendpoints.add(new Point(x, y));
		}

		@Override
		public String toString() {
			return "Virtual Edge from level " + source.getLayoutData().getLevel() + " to level "
					+ target.getLayoutData().getLevel() + "\n";
		}

		@Override
		public void insertBendpoint(int index, int x, int y) {
			bendpoints.add(index, new Point(x, y));
		}
	}



	private void computeMinDistances() {
		for (List<Node> level : levelNodes) {
			for (Node n : level) {
				int pos = level.indexOf(n);
				if (pos < level.size() - 1) {
					n.getLayoutData()
							.setMinDistanceToRightSibling(minimumDistanceCalculator.getDistance(n, getRightSibling(n)));
				} else {
					// The last node of a level has no right sibling and gets -1. getMinDistance
					// never adds this value.
					n.getLayoutData().setMinDistanceToRightSibling(-1);
				}
			}
		}

		if (levelNodes.size() <= 1) {
			return;
		}
		this.minLevelDistances = new int[this.levelNodes.size() - 1];

		for (List<Node> level : levelNodes) {
			if (levelNodes.indexOf(level) != levelNodes.size() - 1) {
				int maxHeightPrevLvl = 0;
				int maxHeightSuccLvl = 0;

				for (Node n : level) {
					if (n.getHeight() > maxHeightPrevLvl) {
						maxHeightPrevLvl = n.getHeight();
					}
				}
				for (Node n : levelNodes.get(levelNodes.indexOf(level) + 1)) {
					if (n.getHeight() > maxHeightSuccLvl) {
						maxHeightSuccLvl = n.getHeight();
					}
				}

				// Minimum vertical distance between the centres of this level
				// and the next one
				minLevelDistances[levelNodes.indexOf(level)] = (maxHeightPrevLvl + maxHeightSuccLvl) / 2 + MIN_DISTANCE_Y;
			}
		}
	}

	/**
	 * Computes the minimal distance between two nodes on the same level. Returns
	 * the minimum X-distance between the specified left and right nodes.
	 * 
	 * @param left
	 *            The left node
	 * @param right
	 *            The right node
	 * @return Minimal distance between left and right nodes
	 */
	private int getMinDistance(Node left, Node right) {

		List<Node> level = levelNodes.get(left.getLayoutData().getLevel());
		int distance = 0;
		// Sums the spacings of every pair between left and right. Spacings of 40 and 35 give 75
		// for nodes two apart. If right does not lie to the right of left, the result is 0.
		for (int i = level.indexOf(left); i < level.indexOf(right); i++) {
			distance += level.get(i).getLayoutData().getMinDistanceToRightSibling();
		}
		return distance;
	}

	private Node getLeftSibling(Node n) {
		int level = n.getLayoutData().getLevel();
		int pos = levelNodes.get(level).indexOf(n);
		if (pos > 0) {
			return levelNodes.get(level).get(pos - 1);
		}
		return null;
	}

	private Node getRightSibling(Node n) {
		int level = n.getLayoutData().getLevel();
		int pos = levelNodes.get(level).indexOf(n);
		if (pos < levelNodes.get(level).size() - 1) {
			return levelNodes.get(level).get(pos + 1);
		}
		return null;
	}

	private void setLocationsToDefault() {
		for (Node n : graph.getNodes()) {
			n.setLayoutData(new LayoutData());
			n.setLocation(100, 100);
		}
	}

	private void createKLevelGraph() {
		setLocationsToDefault();
		for (Edge e : graph.getEdges()) {
			e.clearBendpoints();
		}

		for (Node n : graph.getNodes()) {
			// All sources become start nodes. This adds to the list passed by the caller.
			if (n.getIncomingEdges().size() == 0 && !startNodes.contains(n)) {
				startNodes.add(n);
			}
		}

        assignLevels();
        

		levelNodes = new ArrayList<List<Node>>();
		
        // If some nodes got no level, add the unassigned node with the fewest
        // incoming edges to the start nodes and start over
        List<Node> notAssigned = new ArrayList<Node>();
        for (Node n : graph.getNodes()) {
            if (n.getLayoutData().getLevel() < 0) {
                notAssigned.add(n);
            }
        }
        if (notAssigned.size() > 0) {
        	int previousSize = startNodes.size();
        	int i = 1;
        	// Nodes with zero incoming edges are already start nodes, so the search begins at 1
        	// and stops once one node has been added. Any unassigned node then has at least one
        	// incoming edge, so the loop ends.
        	while (startNodes.size() == previousSize) {
        		for (Node n : notAssigned) {
        			if (n.getIncomingEdges().size() == i && !startNodes.contains(n)) {
        				startNodes.add(n);
        				break;
        			}
        		}
        		i++;
        	}
        	createKLevelGraph();
        } else {
        	// Rebuild the levels from each node's final level so that every node appears once. The
        	// catch grows the list until the node's level index exists.
        	for (Node n : graph.getNodes()) {
				try {
					levelNodes.get(n.getLayoutData().getLevel());
				} catch (IndexOutOfBoundsException e) {
					while (n.getLayoutData().getLevel() >= levelNodes.size()) {
						levelNodes.add(new ArrayList<Node>());
					}
				}
				levelNodes.get(n.getLayoutData().getLevel()).add(n);
			}
			// Virtual nodes must exist before crossing reduction so they are ordered too. Minimum
			// distances are computed afterwards because they depend on the final order.
			this.generateVirtualNodes();

			applyCrossingReduction();
			computeMinDistances();
        }
	}

	private void applyCrossingReduction() {
		// Five rounds of sweeps. The upward sweep orders level i - 1 by the targets' positions in
		// level i; the downward sweep orders level i + 1 by the sources in level i.
		for (int iteration = 0; iteration < 5; iteration++) {
			for (int i = levelNodes.size() - 1; i > 0; i--) {
				ArrayList<Node> permutation = constrainedCrossingReduction(levelNodes.get(i-1),
            			levelNodes.get(i), graph.getEdges(), graph.getConstraints(), true);
				levelNodes.set(i -1, permutation);
			}
			for (int i = 0; i + 1 < levelNodes.size(); i++) {
				ArrayList<Node> permutation = constrainedCrossingReduction(levelNodes.get(i+1),
		        		levelNodes.get(i), graph.getEdges(), graph.getConstraints(), false);
				levelNodes.set(i + 1, permutation);
			}
		}
	}
	
	/**
	 * 
	 * Finds a violated horizontal constraint in the specified set of nodes. Returns
	 * a violated constraint if there is one, otherwise returns null.
	 * 
	 * The aim of this method is to be used to ensure constraints are met while crossing
	 * reduction. 
	 * 
	 * @param nodes 
	 * 			a set of nodes where the problem arose; this set of nodes is from a single level of
	 * 			the graph if used in the constrained crossing reduction algorithm
	 * @param constraints
	 * 			a list of constraints whose sources and targets are members of the nodes field
	 * @return
	 * 			a horizontal constraint which is violated
	 */
	private LayoutConstraint findViolatedConstraint(Set<Node> nodes, List<? extends LayoutConstraint> constraints) {
		// Set of active vertices.
		Set<Node> activeVertices = new HashSet<Node>();
		// Mapping from vertices to flows of constraints.
		Map<Node, List<LayoutConstraint>> incomingConstraints = new HashMap<Node, List<LayoutConstraint>>();
		
		// Number of constraints leading to each vertex.
		Map<Node, Integer> numIncomingConstraints = new HashMap<Node, Integer>();
		for (Node n : nodes) {
			numIncomingConstraints.put(n, 0);
		}
		for (LayoutConstraint c : constraints) {
			if (nodes.contains(c.getSource()) && nodes.contains(c.getTarget())) {
				numIncomingConstraints.put(c.getTarget(), numIncomingConstraints.get(c.getTarget()) + 1);
			}
		}

		// Initialize active vertices and empty constraint flows.
		for (Node n : nodes) {
			incomingConstraints.put(n, new ArrayList<LayoutConstraint>());
			if (numIncomingConstraints.get(n) == 0) {
				activeVertices.add(n);
			}
		}

		// Process active vertices until the set is empty.
		while (!activeVertices.isEmpty()) {
			// Topological walk over the constraint graph. A vertex becomes active only once all
			// its incoming constraints have reached it. It carries every constraint on a path to
			// it, so an indirect ordering is checked too.
			Iterator<Node> it = activeVertices.iterator();
			
			while (it.hasNext()) {
				Node n = it.next();
				
				// Remove n from active vertices.
				it.remove();
			
				// Check constraints in flow to n, if any of them is violated, return
				// that violated constraint. 
				for (LayoutConstraint c : incomingConstraints.get(n)) {
					// A constraint is violated when its source would sort to the right of its
					// target.
					if (c.getSource().getLayoutData().getBarycenterValue() >
						c.getTarget().getLayoutData().getBarycenterValue()) {
						return c;
					}
				}
				
				// Propagate the flow of the constraints by copying constraints in flow to neighbors
				// and adding constraints outgoing from n.
				for (LayoutConstraint c : constraints) {
					if (c.getSource() == n) {
						// Clone flow to neighbor of n and add outgoing edge of n.
						List<LayoutConstraint> incoming = new ArrayList<LayoutConstraint>();
						incoming.add(c);
						incoming.addAll(incomingConstraints.get(c.getTarget()));
						incomingConstraints.put(c.getTarget(), incoming);
						
						// If we have reached all incoming edges, neighbor is now active.
						if (incoming.size() == numIncomingConstraints.get(c.getTarget())) {
							activeVertices.add(c.getTarget());
						}
					}
				}
			}
		}
		
		// No violated constraints found.
		return null;
	}
	
	/**
	 * Reorders the nodes of one level by the barycentre of their neighbours on
	 * the adjacent level, so that edge crossings are reduced while the layout
	 * constraints on that level are kept. Vertices of violated constraints are
	 * merged into one vertex until no constraint is violated.
	 * 
	 * @param secondLevelNodes
	 *            the nodes of the level to reorder
	 * @param firstLevelNodes
	 *            the nodes of the adjacent level, in their current order
	 * @param edges
	 *            the edges of the graph
	 * @param constraints
	 *            the layout constraints, or null
	 * @param reverse
	 *            true to use outgoing edges, false to use incoming edges
	 * @return the new order of the reordered level
	 */
	private ArrayList<Node> constrainedCrossingReduction(List<Node> secondLevelNodes, 
			List<Node> firstLevelNodes, List<? extends Edge> edges, List<? extends LayoutConstraint> constraints, boolean reverse) {
		Map<Node, ArrayList<Node>> neighbours = new HashMap<Node, ArrayList<Node>>();
		
		Set<Node> constrainedVertices = new HashSet<Node>();
		List<Node> unconstrainedVertices = new ArrayList<Node>();
		
		List<Node> targetNodes = new ArrayList<Node>(secondLevelNodes);
		List<LayoutConstraint> layoutConstraints = null;

		// Constrained and unconstrained vertices
		List<Node> allVertices = new ArrayList<Node>();
		
		if (constraints != null) {
			layoutConstraints = new ArrayList<LayoutConstraint>(constraints);
		}
		
		// Compute barycentre.
		Iterator<Node> it = targetNodes.iterator();
		while (it.hasNext()) {
			Node n = it.next();
			double barycenter = 0;
			int num = 0;

			// Maintain a neighbours list.
			neighbours.put(n, new ArrayList<Node>());
			
			// Initialize the vertex list state.
			n.getLayoutData().setCrossingReductionVertexList(new ArrayList<Node>());
			n.getLayoutData().getCrossingReductionVertexList().add(n);
			List<Edge> neighbouringEdges = new ArrayList<Edge>();
			if (reverse) {
				neighbouringEdges.addAll(n.getOutgoingEdges());
				neighbouringEdges.addAll(n.getLayoutData().getOutgoingEdges());
			} else {
				neighbouringEdges.addAll(n.getIncomingEdges());
				neighbouringEdges.addAll(n.getLayoutData().getIncomingEdges());
			}
					
			for (Edge e : neighbouringEdges) {
				// Only edges spanning exactly one level count. Long original edges take part
				// through their virtual edges instead.
				if (Math.abs(e.getSource().getLayoutData().getLevel() - e.getTarget().getLayoutData().getLevel()) == 1) {
					Node neighbour;
					if (reverse) {
						neighbour = e.getTarget();
					} else {
						neighbour = e.getSource();
					}
					neighbours.get(n).add(neighbour);
					// The barycentre is the mean index of the neighbours in the adjacent level.
					// Neighbours at indices 1 and 4 give 2.5.
					barycenter += firstLevelNodes.indexOf(neighbour);
					num++;
				}
			}
			
			// Barycentre assignment.
			if (num > 0) {
				n.getLayoutData().setBarycenterValue(barycenter / num);
				
			} else {
				// Without neighbours on the adjacent level, a node keeps its current index as
				// barycentre if it has no edges in the other direction either
				if (reverse) {
					if (n.getIncomingEdges().size() + n.getLayoutData().getIncomingEdges().size() == 0) {
						System.out.println("kept: " + n + " | " + "reverse: " + reverse);
						n.getLayoutData().setBarycenterValue(secondLevelNodes.indexOf(n));
					}
				} else {
					if (n.getOutgoingEdges().size() + n.getLayoutData().getOutgoingEdges().size() == 0) {
						System.out.println("kept: " + n + " | " + "reverse: " + reverse);
						n.getLayoutData().setBarycenterValue(secondLevelNodes.indexOf(n));
					}
				}
			}
		}
		
		// Collect the constrained vertices of the current level and count their incoming constraints.
		int currentLevel = targetNodes.get(0).getLayoutData().getLevel();
		if (layoutConstraints != null) {
			for (LayoutConstraint c : layoutConstraints) {
				if (c.getSource().getLayoutData().getLevel() == currentLevel && c.getTarget().getLayoutData().getLevel() == currentLevel) {
					constrainedVertices.add(c.getSource());
					constrainedVertices.add(c.getTarget());

					c.getTarget().getLayoutData().incrementNumIncomingConstraints();
				}
			}
	
			// Vertices without constraints can be added immediately as these don't have any
			// dependencies at all.
			unconstrainedVertices.addAll(targetNodes);
			unconstrainedVertices.removeAll(constrainedVertices);
	
			// Merge the vertices of violated constraints until no constraint is violated.
			LayoutConstraint c;
			while ((c = findViolatedConstraint(constrainedVertices, layoutConstraints)) != null) {
				// Merge vertices.
				Node n = new VirtualNode();
							
				// Use combined barycentre.
				double b1 = c.getSource().getLayoutData().getBarycenterValue();
				double b2 = c.getTarget().getLayoutData().getBarycenterValue();
				int deg1 = neighbours.get(c.getSource()).size();
				int deg2 = neighbours.get(c.getTarget()).size();
				// Merged barycentre, weighted by degree. With b1 = 1, deg1 = 2, b2 = 3 and deg2 =
				// 1 it is 5 / 3 ≈ 1.67.
				n.getLayoutData().setBarycenterValue((b1 * deg1 + b2 * deg2) / (deg1 + deg2));
	
				// Append contained vertices.
				ArrayList<Node> vertexList = new ArrayList<Node>();
				// The source's vertices come first, so the merged block keeps the constrained
				// order.
				vertexList.addAll(c.getSource().getLayoutData().getCrossingReductionVertexList());
				vertexList.addAll(c.getTarget().getLayoutData().getCrossingReductionVertexList());
				n.getLayoutData().setCrossingReductionVertexList(vertexList);
				
				// Merge dependency graph.
				Node first = c.getSource();
				Node second = c.getTarget(); 
				boolean hasIncidentConstraint = false;
				
				// Redirect constraints of the merged vertices to the new vertex.
				Iterator<? extends LayoutConstraint> itcon = layoutConstraints.iterator(); 
				
				while (itcon.hasNext()) {
					LayoutConstraint con = itcon.next();
					
					if (con.getSource() == first || con.getSource() == second) {
						con.setSource(n);
						hasIncidentConstraint = true;
					}
					if (con.getTarget() == first || con.getTarget() == second) {
						con.setTarget(n);
						hasIncidentConstraint = true;
					}
					
					// Constraint between the merged vertices is now a self-loop.
					if (con.getSource() == n && con.getTarget() == n) {
						itcon.remove();
						hasIncidentConstraint = true;
					}
				}

				constrainedVertices.remove(first);
				constrainedVertices.remove(second);
				if (hasIncidentConstraint) {
					constrainedVertices.add(n);
				} else {
					// Remove vertex from processing as it's of no interest.
					unconstrainedVertices.add(n);
				}
			}
			allVertices.addAll(constrainedVertices);
			allVertices.addAll(unconstrainedVertices);
		} else {
			allVertices.addAll(targetNodes);
		}
		
		// Sorting.
		Collections.sort(allVertices, new Comparator<Node>() {

			@Override
			public int compare(Node n1, Node n2) {
				if (n1.getLayoutData().getBarycenterValue() < n2.getLayoutData().getBarycenterValue()) {
					return -1;
				} else if (n2.getLayoutData().getBarycenterValue() < n1.getLayoutData().getBarycenterValue()) {
					return 1;
				} else {
					return 0;
				}
			}
		});
		
		// Generate order based on lists of associated vertices.
		ArrayList<Node> permutation = new ArrayList<Node>();
		for (Node n : allVertices) {
			// Merged vertices are expanded back into their members here.
			permutation.addAll(n.getLayoutData().getCrossingReductionVertexList());
		}
		
		return permutation;
	}

	/**
	 * Assigns a level to every node reachable from the start nodes by a
	 * breadth-first traversal; a node is placed one level below each node it is
	 * reached from. Edges leading back into the current path are ignored.
	 */
    private void assignLevels() {
    
        Map<Edge, Boolean> ignorableEdges = new HashMap<Edge, Boolean>();
        for (Edge e : graph.getEdges()) {
            ignorableEdges.put(e, false);
        }
        for (Node startNode : startNodes) {
        	Deque<NodeWithPath> waitingNodes = new ArrayDeque<NodeWithPath>();
        	this.levelNodes = new ArrayList<List<Node>>();
            startNode.getLayoutData().setLevel(0);
            levelNodes.add(new ArrayList<Node>());
            levelNodes.get(0).add(startNode);
            waitingNodes.add(new NodeWithPath(startNode));
        	while (!waitingNodes.isEmpty()) {
        		assignLevelsSub(waitingNodes.removeFirst(), waitingNodes, this.levelNodes, ignorableEdges);
        	}
        }
    }

    private static void assignLevelsSub(NodeWithPath current, Deque<NodeWithPath> waitingNodes, List<List<Node>> levelNodes, Map<Edge, Boolean> ignorableEdges) {
    	Deque<Node> nextNodes = new ArrayDeque<Node>();
        Node target;
        int level = current.node.getLayoutData().getLevel();
        // Makes sure the list for the next level exists before targets are added to it.
        if (levelNodes.size() - 1 < level + 1) {
			levelNodes.add(new ArrayList<Node>());
		}

        // Longest-path leveling: a target is raised to one below current whenever current is at
        // the same level or lower. A raised target is queued again so its successors follow.
        for (Edge e : current.node.getOutgoingEdges()) {
            if (ignorableEdges.get(e) != null && ignorableEdges.get(e)) {
                continue;
            }
            target = e.getTarget();
            // Targets already on current's path are skipped, so cycles cannot raise levels
            // forever.
            if (current.node == target || current.path.contains(target)) {
                continue;
            }
            if (level >= target.getLayoutData().getLevel()) {
                target.getLayoutData().setLevel(level + 1);
                // A node is added again on every raise without being removed from its old level.
                // createKLevelGraph therefore rebuilds levelNodes from the final levels.
                levelNodes.get(level + 1).add(target);
                nextNodes.addFirst(target);
            }
            // An edge from the target back to current is marked ignorable, so the two nodes of a
            // two-cycle do not keep lifting each other.
            for (Edge i : target.getOutgoingEdges()) {
                if (i.getTarget() == current.node) {
                    ignorableEdges.remove(i);
                    ignorableEdges.put(i, true);
                }
            }
        }
    	current.path.addFirst(current.node);
    	for (Iterator<Node> it = nextNodes.iterator(); it.hasNext();) {
    		// Each child gets its own copy of the path, so siblings do not see each other's
    		// branches.
    		waitingNodes.addLast(new NodeWithPath(it.next(), current.path.clone()));
    	}
    }
    
	private class GraphComponent implements Graph {
		List<Node> nodes;
		List<Edge> edges;
		List<LayoutConstraint> constraints;
		int width;

		GraphComponent() {
			nodes = new ArrayList<Node>();
			edges = new ArrayList<Edge>();
			constraints = new ArrayList<LayoutConstraint>();
		}

		@Override
		public List<Node> getNodes() {
			return nodes;
		}

		@Override
		public List<Edge> getEdges() {
			return edges;
		}

		public int getWidth() {
			return width;
		}

		@Override
		public List<LayoutConstraint> getConstraints() {
			return constraints;
		}

		@Override
		public void postLayout() {
		}

		void recomputeWidth() {
			for (Node n : nodes) {
				// Called after apply, when x is the left edge, so x + width is the right edge. A
				// node at 300 with width 80 gives 380.
				width = Math.max(width, n.getX() + n.getWidth());
			}
		}

		void addNode(Node n) {
			nodes.add(n);
		}

		void addEdge(Edge e) {
			edges.add(e);
		}
	}
	
	private static class NodeWithPath {
		public Node node;
		public ArrayDeque<Node> path;
		
		public NodeWithPath(Node node) {
			this.node = node;
			this.path = new ArrayDeque<Node>();
		}
		
		public NodeWithPath(Node node, ArrayDeque<Node> path) {
			this.node = node;
			this.path = path;
		}
	}
	
	private class VirtualNode implements Node {
		private int x = 0;
		private int y = 0;
		private int width = 0;
		private int height = 0;

		private ArrayList<Edge> outgoingEdges = new ArrayList<Edge>();
		private ArrayList<Edge> incomingEdges = new ArrayList<Edge>();

		private LayoutData layoutData = new LayoutData();

		private Node longEdgeOrigin;
		private Node longEdgeDestination;

		private int distanceToNextSequenceEnd = Integer.MAX_VALUE;

		/**
		 * @return x position of the centre of the node
		 */
		public int getX() {
			return x;
		}

		/**
		 * @return y position of the centre of the node
		 */
		public int getY() {
			return y;
		}

		/**
		 * @return width
		 */
		public int getWidth() {
			return width;
		}

		/**
		 * @return height
		 */
		public int getHeight() {
			return height;
		}

		public int getDistanceToNextSequenceEnd() {
			return distanceToNextSequenceEnd;
		}

		/**
		 * Sets position of the centre of this node
		 * 
		 * @param x
		 * @param y
		 */
		public void setLocation(int x, int y) {
			this.x = x;
			this.y = y;
		}

		/**
		 * Sets width and height
		 * 
		 * @param width
		 * @param height
		 */
		public void setSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		/**
		 * @return list of outgoing Edges
		 */
		public List<? extends Edge> getOutgoingEdges() {
			return outgoingEdges;
		}

		/**
		 * @return list of incoming Edges
		 */
		public List<? extends Edge> getIncomingEdges() {
			return incomingEdges;
		}

		public List<Edge> getAllOutgoingEdges() {
			List<Edge> outgoing = new ArrayList<Edge>(outgoingEdges);
			outgoing.addAll(getLayoutData().getOutgoingEdges());
			return outgoing;
		}

		public List<Edge> getAllIncomingEdges() {
			List<Edge> incoming = new ArrayList<Edge>(incomingEdges);
			incoming.addAll(getLayoutData().getIncomingEdges());
			return incoming;
		}

		/**
		 * @return Layout Data
		 */
		public LayoutData getLayoutData() {
			return layoutData;
		}

		public Node getLongEdgeOrigin() {
			return longEdgeOrigin;
		}

		public Node getLongEdgeDestination() {
			return longEdgeDestination;
		}

		/**
		 * Sets Layout Data
		 * 
		 * @param layoutData
		 * @see LayoutData
		 */
		public void setLayoutData(LayoutData layoutData) {
			this.layoutData = layoutData;
		}

		public void setLongEdgeOrigin(Node longEdgeOrigin) {
			this.longEdgeOrigin = longEdgeOrigin;
		}

		public void setLongEdgeDestination(Node longEdgeDestination) {
			this.longEdgeDestination = longEdgeDestination;
		}

		public void setDistanceToNextSequenceEnd(int distance) {
			this.distanceToNextSequenceEnd = distance;
		}

		@Override
		public String toString() {
			return "VN/" + this.getLayoutData().getLevel() + " leftClass: " + this.getLayoutData().getLeftClass();
		}
	}

}
