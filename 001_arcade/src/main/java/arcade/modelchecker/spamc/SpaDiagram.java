package arcade.modelchecker.spamc;

import arcade.core.MessageService;
import arcade.exceptions.ParserException;
import arcade.util.model.AbstractDiagram;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * {@link SpaDiagram} class is inherited from {@link AbstractDiagram} which is
 * a class for representing the diagrams (Specification automata).
 */

@XStreamAlias("spaDiagram")
public class SpaDiagram extends AbstractDiagram<AbstractSpaNode, SpaConnection> implements PropertyChangeListener {

	/**
	 * Defines a general method for comparing two {@link AbstractSpaNode}s.
	 * Areas come first, then hierarchical nodes, then plain nodes. Areas and
	 * hierarchical nodes are ordered among themselves by hash code, plain
	 * nodes by id.
	 */
	public static class NodeCompatator implements Comparator<AbstractSpaNode> {
		/**
		 * Compares the two nodes. Areas < hierarchical nodes < plain nodes.
		 * 
		 */
		@Override
		public int compare(final AbstractSpaNode o1, final AbstractSpaNode o2) {
			if (o1 instanceof SpaArea) {
				if (o2 instanceof SpaArea) {
					return o1.hashCode() - o2.hashCode();
				}

				return -1;

			} else if (o2 instanceof SpaArea) {
				return 1;
			}
			if (o1 instanceof SpaHierarchicalNode) {
				if (o2 instanceof SpaHierarchicalNode) {
					return o1.hashCode() - o2.hashCode();
				}

				return -1;

			} else if (o2 instanceof SpaHierarchicalNode) {
				return 1;
			}

			return o1.getId() - o2.getId();
		}
	}

	public static class TransitionCollection {
		public static class PriorityEntry {
			public List<SpaConnection> formulas = new ArrayList<>();
			public final int priority;

			public PriorityEntry(final int priority, final SpaConnection formula) {
				this.priority = priority;
				formulas.add(formula);
			}
		}

		/**
		 * Entries are ordered by priority alone, and entries with the same priority compare as
		 * equal. The set therefore holds at most one entry per priority and iterates from lowest
		 * to highest. The TreeSet would ignore a second PriorityEntry with a priority already
		 * present, which is why addFormulaWithPriority looks for an existing entry first.
		 */
		public Set<PriorityEntry> outgoingTransitions = new TreeSet<>((a, b) -> a.priority - b.priority);

		public void addFormula(final SpaConnection formula) {
			// Formulas added without a priority all share the Integer.MAX_VALUE entry, which sorts
			// after every other priority.
			addFormulaWithPriority(Integer.MAX_VALUE, formula);
		}

		/**
		 * Formulas with the same priority are grouped in one entry in insertion order. A new
		 * priority creates a new entry.
		 */
		public void addFormulaWithPriority(final int priority, final SpaConnection formula) {
			Optional<PriorityEntry> existing = outgoingTransitions.stream().filter(e -> priority == e.priority)
					.findAny();
			if (!existing.isPresent()) {
				outgoingTransitions.add(new PriorityEntry(priority, formula));
			} else {
				PriorityEntry entry = existing.get();
				entry.formulas.add(formula);
			}
		}

		public boolean isEmpty() {
			return outgoingTransitions.isEmpty();
		}
	}

	/**
	 * Creates the XStream to serialize/deserialize the diagrams (aka
	 * {@link SpaDiagram}s) to/from XML documents. The structure of the XML
	 * document is determined by the annotations in {@link SpaDiagram},
	 * {@link AbstractSpaNode} and {@link SpaConnection}.
	 *
	 * @return instance of XStream for {@link SpaDiagram}s
	 */
	public static XStream createSpaDiagramXStream() {
		final XStream xstream = new XStream(new DomDriver());
		xstream.setMode(1004);
		// Classes named in the XML are resolved with the class loader of SpaDiagram.
		xstream.setClassLoader(SpaDiagram.class.getClassLoader());

		// All types are denied first. Only null, primitives, String, collections, maps and types
		// in packages under arcade are then allowed during deserialization.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { String.class });
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypesByWildcard(new String[] { "arcade.**" });

		xstream.processAnnotations(SpaDiagram.class);
		xstream.processAnnotations(AbstractSpaNode.class);
		xstream.processAnnotations(SpaConnection.class);

		return xstream;
	}

	private List<Integer> activeStates = null;

	/**
	 * The index of each automaton
	 */
	private transient Map<Map.Entry<List<Integer>, List<Integer>>, Integer> automataIndices;

	/**
	 * Maps the copies of the nodes created during flattening to their
	 * original nodes in this diagram.
	 */
	private transient Map<SpaNode, AbstractSpaNode> copyToOriginalNodeMap = new HashMap<>();

	private transient NodeCompatator nodeSort = new NodeCompatator();

	/**
	 * Maps the copied transitions to their original transitions.
	 */
	private transient Map<SpaConnection, SpaConnection> copyToOriginalTransitionMap = new HashMap<>();

	private boolean hasEqualPriorities = true;

	/**
	 * The hierarchical transitions in this automaton.
	 */
	private List<SpaHierarchicalConnection> hierarchicalTansitions;

	/**
	 * For each automaton index, maps the state number in that automaton to
	 * the index of the state in the merged model.
	 */
	private Map<Integer, Map<Integer, Integer>> inverseTranslationMaps;

	/**
	 * The nodes after flattening and inflation, computed on first use.
	 */
	private transient List<SpaNode> inflatedNodes = null;

	private transient Map<SpaConnection, Integer> priorities = new HashMap<>();

	private transient List<SpaArea> spaAreas;

	/**
	 * The unused ids of {@link SpaNode} in this automaton, which have not yet
	 * been assigned.
	 */
	private transient PriorityQueue<Integer> unusedIds = new PriorityQueue<>(Collections.singleton(0));

	/**
	 * Adds an area to this SPA diagram. If it is already in {@link #spaAreas},
	 * then it won't be added again.
	 *
	 * @param area
	 *            The area to be added.
	 */
	public void addArea(final SpaArea area) {
		if (!spaAreas.contains(area)) {
			spaAreas.add(area);
		}
	}

	/**
	 * Adds the connection and listens to changes of its priority.
	 */
	@Override
	public void addConnection(final SpaConnection e) {
		super.addConnection(e);
		e.addPropertyChangeListener("priority", this);
		// The priority must be recorded before updateEqualPriorities runs, because that check
		// reads priorities for every connection in transitions.
		priorities.put(e, e.getPriority());
		updateEqualPriorities();
	}

	/**
	 * Adds a node to this diagram. The id(s) of the added
	 * {@link AbstractSpaNode} are assigned and the nodes are sorted again.
	 */
	@Override
	public void addNode(final AbstractSpaNode v) {
		// Ids are assigned after the node is added. The list is sorted after every addition to
		// keep areas before hierarchical nodes before plain nodes.
		super.addNode(v);
		assignIds(v);

		if (v instanceof SpaHierarchicalNode) {
			((SpaHierarchicalNode) v).setDiagram(this);
		}
		states.sort(nodeSort);
	}

	/**
	 * Adds a node to this diagram without assigning ids or sorting the nodes.
	 */
	public void addNodeWithoutPriority(final AbstractSpaNode v) {
		// Nodes added here get no id, no diagram link and no re-sort.
		super.addNode(v);
	}

	/**
	 * Creates and adds a connection from the given source node to the given
	 * target node and returns the connection instance. For
	 * {@link SpaHierarchicalNode}s, the connection is a
	 * {@link SpaHierarchicalConnection}.
	 */
	@Override
	public SpaConnection createAndAddConnection(final AbstractSpaNode source, final AbstractSpaNode target) {
		if (hierarchicalTansitions == null) {
			hierarchicalTansitions = new ArrayList<>();

		}

		SpaConnection connection;
		boolean exists = true;

		// Edges touching a hierarchical node are folded into one SpaHierarchicalConnection per
		// source and target pair. A repeated edge increments its count and returns the existing
		// connection without adding it again.
		if (source instanceof SpaHierarchicalNode || target instanceof SpaHierarchicalNode) {
			connection = changeHierarchicalConnection(source, target);
			if (connection == null) {
				exists = false;
				connection = new SpaHierarchicalConnection(source, target);

				((SpaHierarchicalConnection) connection).addConnection();

				hierarchicalTansitions.add((SpaHierarchicalConnection) connection);
			}
		} else {
			// Between plain nodes every call adds a new connection, since multiple connections
			// between the same nodes are allowed.
			exists = false;
			connection = new SpaConnection(source, target);
		}

		if (!exists) {
			addConnection(connection);
		}

		return connection;
	}

	/**
	 * Creates and adds a connection from the given source node to the given
	 * target node and returns the connection instance. The last parameter
	 * decides whether a global transition is created.
	 */
	@Override
	public SpaConnection createAndAddConnection(final AbstractSpaNode source, final AbstractSpaNode target,
			final boolean global) {
		// Returns null for edges touching an area and for global edges whose source is not a
		// SpaNode, so callers must handle null.
		if (source instanceof SpaArea || target instanceof SpaArea) { // forbiden
																		// edges
																		// for
																		// areas
			return null;
		} else {
			if (global == false) { // without 'G' just like previously
				return createAndAddConnection(source, target);
			} else { // transition with 'G'
				if (source instanceof SpaNode) { // for now only SPA nodes :(
					SpaConnection connection = new SpaGlobalConnection(source, target);
					addConnection(connection);
					return connection;
				} else {
					return null; // currently ignored
				}
			}
		}
	}

	/**
	 * Creates the areas from the nodes. The areas are kept in
	 * {@link #spaAreas}.
	 */
	public void createAreas() {
		if (spaAreas == null) {
			spaAreas = new ArrayList<>();
		}
		// add the area nodes to temporary areas
		for (final AbstractSpaNode node : getNodes()) {
			if (node instanceof SpaArea) {
				addArea((SpaArea) node);
			}
		}
	}

	/**
	 * Creates the specification automata defined in this diagram and combines
	 * them into a {@link ConjunctionSpecAutomaton}.
	 *
	 * @return the conjunction of the specification automata which are defined
	 *         in the diagram
	 * @throws ParserException
	 */
	public ConjunctionSpecAutomaton createSpa(final String diagramPath) throws ParserException {
		final int size = calculateSize();
		// add all propositions
		final String[] invariants = new String[size];
		final TransitionCollection[][] transitions = new TransitionCollection[size][size];
		final List<Integer> initialStates = new ArrayList<>();
		final List<Integer> acceptingStates = new ArrayList<>();
		final List<Integer> alarmStates = new ArrayList<>();

		final Map<AbstractSpaNode, Integer> stateIndices = new HashMap<>();
		final List<SpaNode> nodes = getInflatedNodes();

		// Every index below size is read from the inflated nodes, so calculateSize must not exceed
		// their number.
		for (int i = 0; i < size; i++) {
			final AbstractSpaNode state = nodes.get(i);
			invariants[i] = state.getFormula();
			stateIndices.put(state, i);
			if (state.isIsAccepting()) {
				acceptingStates.add(i);
			}
			if (state instanceof SpaNode) {
				if (((SpaNode) state).isIsAlarmState()) {
					alarmStates.add(i);
				}
				if (((SpaNode) state).isIsInitialState()) {
					initialStates.add(i);
				}
			}
		}

		// add all transitions
		for (int i = 0; i < nodes.size(); i++) {
			final AbstractSpaNode state = nodes.get(i);
			final List<SpaConnection> sourceTransitions = state.getSourceConnections();
			for (int j = 0; j < sourceTransitions.size(); j++) {
				final SpaConnection conn = sourceTransitions.get(j);
				final Integer target = stateIndices.get(sourceTransitions.get(j).getTarget());
				if (transitions[i][target] == null) {
					transitions[i][target] = new TransitionCollection();
				}
				// All edges between the same two states share one collection, grouped by priority.
				transitions[i][target].addFormulaWithPriority(conn.getPriority(), conn);
			}
		}

		// compute for each initial state the reachable nodes
		final Map<Integer, List<Integer>> reachableFrom = new HashMap<>();
		for (final Integer n : initialStates) {
			reachableFrom.put(n, getReachableStates(n, transitions));
		}
		// for all automata we have to merge them, i.e. the initial
		// states that can reach at least one state of an automaton
		// are merged into the sets of the respective automaton
		final Map<List<Integer>, List<Integer>> automatas = mergeAutomata(reachableFrom);

		// ensure that all automatons contain at least one final state
		// Iterate over all possible value sets of the automatas map.
		if (!acceptingStates.isEmpty()) {
			// This check only runs when the diagram has accepting states at all. In that case
			// every merged automaton must contain at least one of them, otherwise creation stops
			// with an IllegalArgumentException.
			for (final List<Integer> set : automatas.values()) {
				// The set does not contain any accepting state, and thus we
				// have to break the execution.
				if (!intersectionNotEmpty(acceptingStates, set)) {
					MessageService.println(MessageService.MessageStyle.RED,
							"You have several automata, however not all have final" + " states. This must"
									+ " not happen!");

					throw new IllegalArgumentException("You have several automata, however not all have final"
							+ " states. This must" + " not happen!");
				}
			}
		}
		int max = -1;
		for (final List<Integer> set : automatas.values()) {
			for (final Integer i : set) {
				if (max < i) {
					max = i;
				}
			}
		}
		// A warning is printed when the largest reached index is below the last node index, e.g. 5
		// nodes with largest reached index 3. The full set of unreached states is computed
		// separately below.
		final boolean hasUnreachableStates = max < (nodes.size() - 1);
		if (hasUnreachableStates) {
			MessageService.println(MessageService.MessageStyle.ORANGE,
					"Some nodes are not reachable. This should not affect the behavior. However,"
							+ " you should try not to use automatas with unreachable states.");
		}

		final List<SpecAutomaton> conreteAutomatas = new ArrayList<>();
		final List<Map<Integer, Integer>> translations = new ArrayList<>();

		for (final Map.Entry<List<Integer>, List<Integer>> concreteAutomaton : automatas.entrySet()) {
			// Create the translation Map for this Automaton.
			final Map<Integer, Integer> translationMap = new TreeMap<>();
			int currentState = 0;

			// Local numbers follow the order of the automaton's state list, which is the order in
			// which the states were reached, not their numeric order. For example, states [4, 1,
			// 7] map 4 to 0, 1 to 1 and 7 to 2.
			for (final Integer i : concreteAutomaton.getValue()) {
				translationMap.put(i, currentState);
				currentState = currentState + 1;
			}

			final List<Integer> currentAutomatonInitialStates = new ArrayList<>();
			// intersection keeps the order of its first argument. Initial states are thus listed
			// in automaton order, while alarm and accepting states below follow their global
			// order.
			for (final Integer i : intersection(concreteAutomaton.getValue(), initialStates)) {
				currentAutomatonInitialStates.add(translationMap.get(i));
			}

			final List<Integer> currentAutomatonWarningStates = new ArrayList<>();
			for (final Integer i : intersection(alarmStates, concreteAutomaton.getValue())) {
				currentAutomatonWarningStates.add(translationMap.get(i));
			}

			final List<Integer> currentAutomatonAcceptingStates = new ArrayList<>();
			for (final Integer i : intersection(acceptingStates, concreteAutomaton.getValue())) {
				currentAutomatonAcceptingStates.add(translationMap.get(i));
			}

			// Create the Transition matrix of the current automaton.
			final TransitionCollection[][] currentAutomatonTransitions = new TransitionCollection[currentState][currentState];
			for (final Integer i : concreteAutomaton.getValue()) {
				for (final Integer j : concreteAutomaton.getValue()) {
					// Only transitions between states of this automaton are taken over. The
					// TransitionCollection objects are shared with the full matrix, not
					// duplicated.
					currentAutomatonTransitions[translationMap.get(i)][translationMap.get(j)] = transitions[i][j];
				}
			}

			// Create the node invariants of the current automaton
			final String[] currentAutomatonInvariants = new String[currentState];
			for (final Integer i : concreteAutomaton.getValue()) {
				currentAutomatonInvariants[translationMap.get(i)] = invariants[i];
			}

			final SpecAutomaton spa = new SpecAutomaton(currentAutomatonInvariants, currentAutomatonTransitions,
					currentAutomatonInitialStates, currentAutomatonAcceptingStates, currentAutomatonWarningStates,
					automataIndices.get(concreteAutomaton));
			spa.setDiagramPath(diagramPath);
			conreteAutomatas.add(spa);
			// the translation is to store the state in the new automaton mapped
			// to its original index in the diagram
			translations.add(translationMap);
		}

		// A state counts as unreachable when no initial state reaches it. A diagram without
		// initial states marks every state unreachable.
		final Set<Integer> unreachableStates = new HashSet<>();
		// add all states that are not reached to the list
		for (int i = 0; i < nodes.size(); i++) {
			boolean isUnreachable = true;

			for (final List<Integer> reachable : reachableFrom.values()) {
				if (reachable.contains(i)) {
					isUnreachable = false;
					break;
				}
			}

			if (isUnreachable) {
				unreachableStates.add(i);
			}
		}

		return new ConjunctionSpecAutomaton(conreteAutomatas, translations, nodes.size(), unreachableStates);
	}

	/**
	 * Adds the conditions of the areas to all the states lying inside them
	 * and returns the states.
	 *
	 * @param nodes
	 *            The new states inflated or new states
	 * @return List<SpaNode> Conditions enforced nodes
	 */
	public List<SpaNode> enforceAreaConditionOnStates(final List<SpaNode> nodes) {
		for (final SpaArea area : getAreas()) {
			final String formula = new StringBuilder("(").append(area.getFormula()).append(")").toString();

			for (final SpaNode node : nodes) {
				final int x = area.getX();
				final int y = area.getY();
				final int height = area.getHeight();
				final int width = area.getWidth();

				// Only the node's x and y position is tested, with all area edges inclusive: an
				// area at x 10 with width 20 contains nodes with x from 10 to 30. A node inside
				// several areas gets one conjunct per area, and calling this again on the same
				// nodes appends the conditions again.
				if (x <= node.getX() && node.getX() <= x + width && y <= node.getY()
						&& node.getY() <= y + height) {

					node.setFormula(node.getFormula() + " & " + formula);
				}
			}
		}
		return nodes;
	}

	/**
	 * Flatten all transitions of the original nodes and add them to the given
	 * nodes. Edges whose guard is always false ("& (0)") are ignored.
	 * 
	 * @param nodes
	 *            the nodes after inflation
	 */
	public void flattenTransitions(final List<SpaNode> nodes) {
		copyToOriginalTransitionMap.clear();

		for (final AbstractSpaNode asp : getNodes()) {
			final List<SpaConnection> sourceConnections = asp.getSourceConnections();

			if (asp instanceof SpaHierarchicalNode) {
				final List<String> codes = ((SpaHierarchicalNode) asp).getChildrenDiagCodes();
				final int id = ((SpaHierarchicalNode) asp).hashCode();

				// A hierarchical node without child diag codes stands for a single state with its
				// own diag code. This matches calculateSize, which counts such a node as one
				// state.
				if (codes.isEmpty()) {
					codes.add(asp.getDiagCode());
				}
				for (final String code : codes) {
					// From SpaNode in codes,
					for (final SpaNode node : nodes) {
						// A copy belongs to an original node when its diag code matches and its
						// parenthc equals the original's hashCode. The same rule selects the
						// copies of the target below.
						if (node.getDiagCode().equals(code) && id == node.parenthc) {

							for (final SpaConnection conn : sourceConnections) {
								if (conn.getTarget().isHierarchical()) {
									final int targetid = conn.getTarget().hashCode();
									final List<String> targetcodes = ((SpaHierarchicalNode) conn.getTarget())
											.getChildrenDiagCodes();
									if (targetcodes.isEmpty()) {
										targetcodes.add(((SpaHierarchicalNode) conn.getTarget()).getDiagCode());
									}
									for (final String targetcode : targetcodes) {
										for (final SpaNode target : nodes) {

											if (target.getDiagCode().equals(targetcode)
													&& target.parenthc == targetid) {
												// Only keep the new edge if
												// its guard is not always
												// false.
												final SpaConnection childconn = createSpaConnectionFor(node, target,
														conn);
												// This is a substring test on the built formula.
												// createSpaConnectionFor appends the child guard as
												// " & (guard)", so a guard of 0 yields e.g. "TT &
												// (0)" and the edge is dropped. The same text
												// anywhere else in the formula drops the edge as
												// well.
												if (!childconn.getFormula().contains("& (0)")) {
													node.addSourceConnection(childconn);
													// register the edge at
													// the target state.
													target.addTargetConnection(childconn);
												}
											}
										}
									}
								} else {
									final String targetcode = conn.getTarget().getDiagCode();
									final int targetid = conn.getTarget().hashCode();
									// not a hierarchical target node
									for (final SpaNode target : nodes) {
										if (target.getDiagCode().equals(targetcode) && target.parenthc == targetid) {
											final SpaConnection childconn = createSpaConnectionFor(node, target, conn);
											if (!childconn.getFormula().contains("& (0)")) {
												node.addSourceConnection(childconn);
												// register the edge at the
												// target state
												target.addTargetConnection(childconn);
											}
										}
									}
								}
							}
						}
					}
				}
			} else if (asp instanceof SpaNode) {
				final int id = asp.hashCode();
				final String code = asp.getDiagCode();

				for (final SpaNode node : nodes) {
					if (node.getDiagCode().equals(code) && id == node.parenthc) {
						for (final SpaConnection conn : sourceConnections) {
							// A global transition is first kept as a self-edge on each copy of its
							// source, mapped to the original connection. inflateGlobalTransitions
							// later replaces it by edges from every node.
							if (conn instanceof SpaGlobalConnection) {
								// Here we should add the self-edge for global transition.
								final SpaGlobalConnection gconn = new SpaGlobalConnection(node, node);
								copyToOriginalTransitionMap.put(gconn, conn);
								gconn.setPriority(conn.getPriority());
								gconn.setFormula(conn.getFormula());
								// The self-edge is both incoming and outgoing.
								node.addTargetConnection(gconn);
								node.addSourceConnection(gconn);
							} else {
								if (conn.getTarget().isHierarchical()) {
									final int targetid = conn.getTarget().hashCode();
									final List<String> targetcodes = ((SpaHierarchicalNode) conn.getTarget())
											.getChildrenDiagCodes();
									if (targetcodes.isEmpty()) {
										targetcodes.add(((SpaHierarchicalNode) conn.getTarget()).getDiagCode());
									}
									// add transitions from node to all
									// children of the target node
									for (final String targetcode : targetcodes) {
										for (final SpaNode target : nodes) {
											if (target.getDiagCode().equals(targetcode)
													&& target.parenthc == targetid) {
												final SpaConnection childconn = createSpaConnectionFor(node, target,
														conn);
												if (!childconn.getFormula().contains("& (0)")) {
													node.addSourceConnection(childconn);
													// register the edge at
													// the target state
													target.addTargetConnection(childconn);
												}
											}
										}
									}
								} else {
									// not a hierarchical target node
									final String targetcode = conn.getTarget().getDiagCode();
									final int targetid = conn.getTarget().hashCode();
									for (final SpaNode target : nodes) {
										if (target.getDiagCode().equals(targetcode) && target.parenthc == targetid) {
											final SpaConnection childconn = createSpaConnectionFor(node, target, conn);
											if (!childconn.getFormula().contains("& (0)")) {
												node.addSourceConnection(childconn);
												// register the edge at the
												// target state
												target.addTargetConnection(childconn);
											}
										}
									}
								}

							}

						}
					}
				}
			}
		}
	}

	public List<Integer> getActiveStates() {
		return activeStates;
	}

	public List<SpaNode> getAllNodesAfterFlattening() {
		// Cleared first so the map only holds the nodes of this flattening.
		copyToOriginalNodeMap.clear();

		final List<SpaNode> allNodes = new ArrayList<>();

		// Nodes are visited in getNodes order, which addNode and readResolve keep sorted by
		// NodeCompatator. The position of each node in the returned list is the state index used
		// by createSpa and setActiveStates.
		for (final AbstractSpaNode node : getNodes()) {
			if (node instanceof SpaHierarchicalNode) {
				// Children of a hierarchical node are added as returned, while plain nodes are
				// copied. Both are mapped to their original so that changes on the copies can be
				// passed back.
				final List<SpaNode> children = (((SpaHierarchicalNode) node).getChildren());

				children.forEach(c -> copyToOriginalNodeMap.put(c, node));

				allNodes.addAll(children);
			} else if (node instanceof SpaNode) {
				final SpaNode copy = ((SpaNode) node).copy();
				copyToOriginalNodeMap.put(copy, node);
				allNodes.add(copy);
			}
		}
		// flatten all transitions
		flattenTransitions(allNodes);

		// delete all hierarchical transitions
		deleteHierarchicalTransitions(allNodes);

		return allNodes;
	}

	/**
	 * Returns the areas in this automaton as a list.
	 *
	 * @return a list of the areas of this automaton
	 */
	public List<SpaArea> getAreas() {
		if (spaAreas == null) {
			createAreas();
		}
		return spaAreas;
	}

	/**
	 * Returns an array of size 4 giving the x and y position as well as the
	 * width and height of the smallest bounding box including every node in
	 * this diagram in O(n). They are defined as follows: int[0]=minX, int[1]=minY,
	 * int[2]=width, int[3]=height
	 *
	 * @return bounding box
	 */
	public int[] getBounds() {
		int minX = -1;
		int minY = -1;
		int maxX = -1;
		int maxY = -1;
		// For an empty diagram the result is {-1, -1, 0, 0}.
		final int result[] = { minX, minY, maxX - minX, maxY - minY };

		if (states.size() == 0) {
			return result;
		}

		minX = states.get(0).getX();
		minY = states.get(0).getY();
		maxX = states.get(0).getX() + states.get(0).getWidth();
		maxY = states.get(0).getY() + states.get(0).getHeight();

		// For example, a node at (10, 20) of size 30 x 40 and a node at (50, 5) of size 10 x 10
		// give {10, 5, 50, 55}.
		for (final AbstractSpaNode state : states) {

			if (state.getX() < minX) {
				minX = state.getX();
			}

			if (state.getY() < minY) {
				minY = state.getY();
			}

			if (state.getY() + state.getHeight() > maxY) {
				maxY = state.getY() + state.getHeight();
			}

			if (state.getX() + state.getWidth() > maxX) {
				maxX = state.getX() + state.getWidth();
			}
		}

		result[0] = minX;
		result[1] = minY;
		result[2] = maxX - minX;
		result[3] = maxY - minY;

		return result;
	}

	/**
	 * Gets the inverse translation maps of this diagram
	 *
	 * @return inverse translation maps of this diagram
	 */
	public Map<Integer, Map<Integer, Integer>> getInverseTranslationMaps() {
		return inverseTranslationMaps;
	}

	/**
	 * Returns the nodes of the inflated automaton, inflating it on first use.
	 */
	public List<SpaNode> getInflatedNodes() {
		inflateAutomaton();
		return inflatedNodes;
	}

	public SpaConnection getOriginalTransition(final SpaConnection copy) {
		return copyToOriginalTransitionMap.get(copy);
	}

	/**
	 * Returns true if the diagram has at least one accepting state.
	 */
	public boolean hasAcceptingStates() {
		for (final AbstractSpaNode state : getNodes()) {
			if (state.isIsAccepting()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true if this model has at least one alarm state.
	 */
	public boolean hasAlarmStates() {
		for (final AbstractSpaNode state : getNodes()) {
			if ((state instanceof SpaNode) && ((SpaNode) state).isIsAlarmState()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns {@code false} if {@code \delta(t)} for some transitions is not
	 * the same as the rest
	 *
	 * @return true if the {@code \delta(t)} for all transitions is the same
	 */
	public boolean hasEqualPriorities() {
		return hasEqualPriorities;
	}

	/**
	 * Returns true if this diagram has at least one initial state.
	 */
	public boolean hasInitialStates() {
		for (final AbstractSpaNode state : getNodes()) {
			if ((state instanceof SpaNode) && ((SpaNode) state).isIsInitialState()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Replaces each global self-edge by edges from every node to the node of
	 * the global transition.
	 * 
	 * @param nodes
	 *            the nodes after inflation
	 * @return the given nodes
	 */
	public List<SpaNode> inflateGlobalTransitions(final List<SpaNode> nodes) {
		for (final SpaNode node : nodes) {
			for (final SpaConnection conn : node.getSourceConnections()) {
				if (conn instanceof SpaGlobalConnection) {
					final SpaConnection original = copyToOriginalTransitionMap.get(conn);
					copyToOriginalTransitionMap.remove(conn);

					node.removeSourceConnection(conn);
					node.removeTargetConnection(conn);
					// One edge is added from each node, including node itself, so N inflated nodes
					// give N edges per global transition. All of them map to the same original
					// connection and carry its formula and priority.
					for (final SpaNode snode : nodes) {
						final SpaConnection sconn = new SpaConnection(snode, node);
						copyToOriginalTransitionMap.put(sconn, original);
						sconn.setFormula(conn.getFormula());
						sconn.setPriority(conn.getPriority());

						snode.addSourceConnection(sconn);
						node.addTargetConnection(sconn);
					}
				}
			}
		}
		return nodes;
	}

	/**
	 * Initiates the inverse translation map.
	 */
	public void initiateInverseTranslationMap() {
		final int size = getNodes().size();

		final TransitionCollection[][] transitions = new TransitionCollection[size][size];
		final List<Integer> initialStates = new ArrayList<>();
		final Map<AbstractSpaNode, Integer> stateIndices = new HashMap<>();

		// Indices here are positions in getNodes(), including areas, not positions in the inflated
		// list that createSpa uses.
		for (int i = 0; i < getNodes().size(); i++) {
			final AbstractSpaNode state = getNodes().get(i);
			stateIndices.put(state, i);
			if ((state instanceof SpaNode) && ((SpaNode) state).isIsInitialState()) {
				initialStates.add(i);
			}
		}

		for (int i = 0; i < getNodes().size(); i++) {
			final AbstractSpaNode state = getNodes().get(i);

			if (state instanceof SpaArea) {
				continue;
			} else {
				final List<SpaConnection> sourceTransitions = state.getSourceConnections();
				for (int j = 0; j < sourceTransitions.size(); j++) {
					final Integer target = stateIndices.get(sourceTransitions.get(j).getTarget());
					if (transitions[i][target] == null) {
						transitions[i][target] = new TransitionCollection();
					}
					// The connection priority is ignored here; only whether an edge exists matters
					// for reachability.
					transitions[i][target].addFormula(sourceTransitions.get(j));
				}
			}
		}

		// compute for each initial state the reachable nodes
		final Map<Integer, List<Integer>> reachableFrom = new HashMap<>();
		for (final Integer n : initialStates) {
			reachableFrom.put(n, getReachableStates(n, transitions));
		}

		// for all automata we have to merge them, i.e. the initial
		// states that can reach at least one state of an automaton
		// are added to the sets
		final Map<List<Integer>, List<Integer>> automatas = mergeAutomata(reachableFrom);

		inverseTranslationMaps = new HashMap<>();

		for (final Map.Entry<List<Integer>, List<Integer>> concreteAutomaton : automatas.entrySet()) {
			int currentState = 0;

			// We first initiate the inverseTranslation map for this automaton.
			getInverseTranslationMaps().put(automataIndices.get(concreteAutomaton), new HashMap<>());

			for (final Integer i : concreteAutomaton.getValue()) {
				// Each map goes from local state number back to node index, the reverse of the
				// translation built in createSpa.
				getInverseTranslationMaps().get(automataIndices.get(concreteAutomaton)).put(currentState, i);
				currentState = currentState + 1;

			}
		}
	}

	/**
	 * Calculates whether this is an HSPA (if there are areas or hierarchical
	 * nodes)
	 *
	 * @return false, iff there are neither areas nor hierarchical nodes in
	 *         this diagram
	 */
	public boolean isHSPA() {
		for (final AbstractSpaNode node : getNodes()) {
			if (node instanceof SpaArea) {
				return true;
			} else if (node instanceof SpaHierarchicalNode) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isMultipleConnectionsBetweenNodesAllowed() {
		return true;
	}

	/**
	 * Polls the id.
	 *
	 * @return the id of {@link SpaNode} in this automaton
	 */
	public int pollId() {
		// The pool must hold at least one id, since polling an empty queue yields null and the
		// unboxing throws. When the last free id is taken, id + 1 is pushed as the next fresh id.
		// For example, pool {0} returns 0 and leaves {1}; pool {2, 5} returns 2 and leaves {5}.
		final int id = unusedIds.poll();
		if (unusedIds.isEmpty()) {
			unusedIds.add(id + 1);
		}
		return id;
	}

	/**
	 * If the priority of this transition changed, we also update the global
	 * indicator hasEqualPriorities
	 *
	 * @param evt
	 *            The event
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// Only priority changes of connections update the table.
		if (!evt.getPropertyName().equals("priority")) {
			return;
		} else if (!(evt.getSource() instanceof SpaConnection)) {
			return;
		}

		final SpaConnection c = (SpaConnection) evt.getSource();

		priorities.remove(c);
		priorities.put(c, c.getPriority());
		updateEqualPriorities();
	}

	/**
	 * Removes an area of this SPA diagram if it contains
	 *
	 * @param area
	 *            the deleted area
	 */
	public void removeArea(final SpaArea area) {
		if (spaAreas != null) {
			spaAreas.remove(area);
		}
	}

	/**
	 * Removes the connection and stops listening to its priority.
	 */
	@Override
	public void removeConnection(final SpaConnection e) {
		if (e instanceof SpaHierarchicalConnection) {
			hierarchicalTansitions.remove(e);
		}
		super.removeConnection(e);
		e.removePropertyChangeListener(this);
		priorities.remove(e);
		updateEqualPriorities();
	}

	/**
	 * Remove a {@link AbstractSpaNode} from this diagram and returns its ids
	 * back to the pool. Areas are also removed from the list of areas.
	 */
	@Override
	public void removeNode(final AbstractSpaNode v) {
		// Areas are dropped from the area list and removed from the diagram. No ids are
		// returned for them.
		if (v instanceof SpaArea) {
			if (spaAreas.contains(v)) {
				spaAreas.remove(v);
			}
			super.removeNode(v);
			return;
		}

		// The node's ids go back to the pool before the node is removed.
		returnIds(v);
		super.removeNode(v);
	}

	/**
	 * Adds the given id to the pool
	 *
	 * @param id
	 *            id of {@link AbstractSpaNode} to be returned
	 */
	public void returnId(final int id) {
		unusedIds.add(id);
	}

	public void setActiveStates(final List<Integer> activeStates) {
		// A null list is ignored and keeps the previous active states.
		if (activeStates == null) {
			return;
		}

		final List<Integer> oldActiveStates = this.activeStates;
		this.activeStates = activeStates;

		// first clear old active states
		if (oldActiveStates != null) {
			// Old states are cleared before new ones are set. A state in both lists, or a
			// hierarchical node with one child in each, therefore ends up active. Indices refer to
			// positions in getInflatedNodes().
			for (int i = 0; i < oldActiveStates.size(); i++) {
				final int activeState = oldActiveStates.get(i);
				final SpaNode copy = getInflatedNodes().get(activeState);
				copy.setIsActive(false);
				// update the original node as well
				copyToOriginalNodeMap.get(copy).setIsActive(false);
			}
		}

		// set new active states to active
		for (int i = 0; i < activeStates.size(); i++) {
			final int activeState = activeStates.get(i);
			final SpaNode copy = getInflatedNodes().get(activeState);
			copy.setIsActive(true);
			// update the original node as well
			copyToOriginalNodeMap.get(copy).setIsActive(true);

		}

		firePropertyChange("activeStates");
	}

	/**
	 * Re-assigns the ids of the children of the given {@link SpaHierarchicalNode}
	 * n
	 */
	protected void reassignIds(final SpaHierarchicalNode n) {
		// The node's old ids go back to the pool before new ones are polled, so it may receive the
		// same ids again. One id is taken per child diag code.
		returnIds(n);
		n.clearIds();

		final List<String> children = n.getChildrenDiagCodes();
		children.forEach(c -> n.setId(c, pollId()));
	}

	/**
	 * For each {@link SpaNode} in the given nodes with a non-empty diagnosis
	 * code, appends "&DiagCode=0x" followed by the code to its formula.
	 * 
	 * @param nodes
	 *            The nodes after flatten and inflation
	 * @return nodes with diagram code
	 */
	private List<SpaNode> addDiagCodes(final List<SpaNode> nodes) {
		for (final SpaNode node : nodes) {
			final String diagcode = node.getDiagCode();
			if (!diagcode.equals("")) {

				// The code is appended without a space, e.g. formula "f" with code "1A" becomes
				// "f&DiagCode=0x1A". Nodes with an empty code are left unchanged.
				node.setFormula(node.getFormula() + "&DiagCode=0x" + diagcode);
			}
		}
		return nodes;
	}

	/**
	 * Polls and assigns the id to the given {@link AbstractSpaNode} v If the
	 * node is a normal SpaNode, then the id will be assigned. Elif it is a
	 * hierarchical node, then the ids will be assigned to all children of this
	 * node.
	 * 
	 * @param v
	 *            node to be assigned ids
	 */
	private void assignIds(final AbstractSpaNode v) {
		if (v instanceof SpaNode) {
			v.setId(pollId());
		} else if (v instanceof SpaHierarchicalNode) {
			reassignIds((SpaHierarchicalNode) v);
		}
	}

	/**
	 * Calculates the size of the inflated spa.
	 *
	 * @return The size of the inflated spa.
	 */
	private int calculateSize() {
		int size = 0;
		for (final AbstractSpaNode node : getNodes()) {
			// An area adds no state. A hierarchical node counts one state per child diag code, or
			// one if it has none. For example, two plain nodes and a hierarchical node with three
			// child codes give 5.
			if ((node instanceof SpaHierarchicalNode) && (((SpaHierarchicalNode) node).getChildrenDiagCodes() != null)) {
				if (((SpaHierarchicalNode) node).getChildrenDiagCodes().isEmpty()) {
					size++;
				} else {
					size = size + ((SpaHierarchicalNode) node).getChildrenDiagCodes().size();
				}

			} else if (node instanceof SpaNode) {
				size++;
			}
		}
		return size;
	}

	/**
	 * Looks for an existing hierarchical transition from the source to the
	 * target. If there is one, its connection count is increased and it is
	 * returned; otherwise null is returned.
	 * 
	 * @param source
	 * @param target
	 */
	private SpaHierarchicalConnection changeHierarchicalConnection(final AbstractSpaNode source,
			final AbstractSpaNode target) {
		if (hierarchicalTansitions != null) {
			for (final SpaHierarchicalConnection ht : hierarchicalTansitions) {
				if (ht.getSource().equals(source) && ht.getTarget().equals(target)) {
					ht.addConnection();
					return ht;
				}
			}
		}
		return null;
	}

	/**
	 * Returns true iff the priorities of all transitions are equal. For simple
	 * computations, we set the first transition to be the representative.
	 *
	 * @return true iff the priorities of all transitions are equal
	 */
	private boolean checkEqualPriorities() {
		if (transitions.isEmpty()) {
			return true;
		}

		boolean hasEqualPriorities = true;
		// Every connection in transitions must have an entry in priorities. A missing entry would
		// make the unboxing here or below throw a NullPointerException.
		final int arbitraryPriority = priorities.get(transitions.get(0));
		for (final SpaConnection c : transitions) {
			hasEqualPriorities &= arbitraryPriority == priorities.get(c);
		}

		return hasEqualPriorities;
	}

	/**
	 * Create the new {@link SpaConnection} from source to target. An empty
	 * formula becomes "TT". For hierarchical connections the guard between
	 * the children is added to the formula.
	 * 
	 * @param source
	 * @param target
	 * @param conn
	 * @return the new connection
	 */
	private SpaConnection createSpaConnectionFor(final SpaNode source, final SpaNode target,
			final SpaConnection conn) {
		final SpaConnection childconn = new SpaConnection(source, target);
		copyToOriginalTransitionMap.put(childconn, conn);
		childconn.setPriority(conn.getPriority());

		String childGuard = "";
		if (conn instanceof SpaHierarchicalConnection) {
			childGuard = ((SpaHierarchicalConnection) conn).getGuard(source.getDiagCode(), target.getDiagCode());
		}
		String connformula = conn.getFormula();

		// An empty formula becomes "TT". Other formulas are parenthesized so the appended guard
		// binds to the whole formula, e.g. formula "a | b" with guard "c" gives "(a | b) & (c)".
		if (connformula.equals("")) {
			connformula = "TT";
		} else {
			connformula = new StringBuilder("(").append(connformula).append(")").toString();
		}
		if (!childGuard.equals("")) {
			childconn.setFormula(new StringBuilder(connformula).append(" & (").append(childGuard).append(")")
					.toString());
		} else {
			childconn.setFormula(connformula);
		}
		return childconn;
	}

	/**
	 * Deletes all hierarchical connections from the given nodes.
	 * 
	 * @param nodes
	 *            the nodes after inflation
	 */
	private void deleteHierarchicalTransitions(final List<SpaNode> nodes) {
		for (final SpaNode node : nodes) {
			for (final SpaConnection conn : node.getSourceConnections()) {
				if (conn instanceof SpaHierarchicalConnection) {
					node.removeSourceConnection(conn);
				}
			}
			for (final SpaConnection conn : node.getTargetConnections()) {
				if (conn instanceof SpaHierarchicalConnection) {
					node.removeTargetConnection(conn);
				}
			}
		}
	}

	/**
	 * Returns all states reachable from the given startNode by a graph search
	 * on the transition matrix.
	 *
	 * @param startNode
	 *            to start form
	 * @param transitions
	 *            input transition matrix from which to take the next node
	 * @return the reachable states, including startNode
	 */
	private List<Integer> getReachableStates(final Integer startNode, final TransitionCollection[][] transitions) {
		final Stack<Integer> worklist = new Stack<>();
		worklist.push(startNode);
		final List<Integer> reachableNodes = new ArrayList<>();

		while (!worklist.isEmpty()) {
			// This is a depth-first search with an explicit stack. A state is pushed only if it
			// was neither reached nor queued, so each index appears once in the result, starting
			// with startNode. The result order fixes the local state numbering in createSpa.
			final Integer currentNode = worklist.pop();
			reachableNodes.add(currentNode);
			for (int target = 0; target < transitions[currentNode].length; target++) {
				if (transitions[currentNode][target] != null) { // if there is
																// a transition
					if (!reachableNodes.contains(target) && !worklist.contains(target)) { // and
																							// not
																							// seen
																							// before
						if (currentNode != target) { // and it is not the relation to itself
							worklist.add(target);
						}
					}
				}
			}
		}

		return reachableNodes;
	}

	private void inflateAutomaton() {
		// The inflated nodes are computed once and reused. Nothing in this class sets
		// inflatedNodes back to null, so later edits to the diagram do not reach getInflatedNodes.
		if (inflatedNodes != null) {
			return;
		}
		// The steps run in this order: flatten, then area conditions, then global transitions,
		// then diag codes. A node formula therefore ends like "f & (a)&DiagCode=0x" followed by
		// the code.
		inflatedNodes = getAllNodesAfterFlattening();

		createAreas();

		inflatedNodes = enforceAreaConditionOnStates(inflatedNodes);

		inflatedNodes = inflateGlobalTransitions(inflatedNodes);

		inflatedNodes = addDiagCodes(inflatedNodes);
	}

	/**
	 * This intersection method returns the intersection between the given sets.
	 *
	 * @param set1
	 * @param set2
	 * @return list intersection
	 */
	private List<Integer> intersection(final Collection<Integer> set1, final Collection<Integer> set2) {
		final List<Integer> result = new ArrayList<>();
		for (final Integer i : set1) {
			for (final Integer j : set2) {
				if (i.equals(j)) {
					result.add(i);
					break;
				}
			}
		}

		return result;
	}

	/**
	 * This intersection method returns if the intersection is not empty.
	 *
	 * @param set1
	 * @param set2
	 * @return true iff intersection is not empty
	 */
	private boolean intersectionNotEmpty(final Collection<Integer> set1, final Collection<Integer> set2) {
		for (final Integer i : set1) {
			for (final Integer j : set2) {
				if (i.equals(j)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Merges all automata whose reachable states intersect
	 *
	 * @param reachableFrom
	 * @return result
	 */
	private Map<List<Integer>, List<Integer>> mergeAutomata(final Map<Integer, List<Integer>> reachableFrom) {
		// calculate which starting nodeID can be merged since they have
		// intersect
		automataIndices = new HashMap<>();
		// automataIndices is replaced on every call, so indices from an earlier call no longer
		// apply.
		final Set<Integer> keySet = reachableFrom.keySet();
		final Set<List<Integer>> sameClasses = new HashSet<>();
		// Initial states are grouped when their reachable sets share a state. For example,
		// reach(0) = [0, 2], reach(3) = [3, 2] and reach(5) = [5] give the classes [0, 3] and [5].
		// The automata are then [0, 3] to [0, 2, 3] and [5] to [5].
		for (final Integer i : keySet) {
			for (final Integer j : keySet) {
				if (!i.equals(j) && intersectionNotEmpty(reachableFrom.get(i), reachableFrom.get(j))) {
					// check if there is an equivalence class already
					boolean newClassNeeded = true;
					for (final List<Integer> sameClass : sameClasses) {
						if (sameClass.contains(i)) {
							if (sameClass.contains(j)) {
								newClassNeeded = false;
							} else {
								newClassNeeded = false;
								sameClass.add(j);
							}
							break;
						} else if (sameClass.contains(j)) {
							sameClass.add(i);
							newClassNeeded = false;
							break;
						}
					}
					// if not create new eq class
					if (newClassNeeded) {
						final List<Integer> temp = new ArrayList<>();
						temp.add(i);
						temp.add(j);
						sameClasses.add(temp);
					}
				}
			}
		}

		// add singetons to the sameClasses list
		for (final Integer i : keySet) {
			// An initial state that shares nothing with another keeps a class of its own.
			boolean needSingleton = true;
			for (final List<Integer> s : sameClasses) {
				if (s.contains(i)) {
					needSingleton = false;
					break;
				}
			}
			if (needSingleton) {
				final List<Integer> temp = new ArrayList<>();
				temp.add(i);
				sameClasses.add(temp);
			}
		}

		// create hash map
		final HashMap<List<Integer>, List<Integer>> result = new HashMap<>();
		for (final List<Integer> initialStates : sameClasses) {
			final List<Integer> states = new ArrayList<>();
			for (final Integer state : initialStates) {
				for (final int reachableState : reachableFrom.get(state)) {
					if (states.contains(reachableState)) {
						continue;
					}
					states.add(reachableState);
				}
			}

			result.put(initialStates, states);
		}

		// Indices follow the iteration order of the result HashMap, not the order of the initial
		// states. They are keyed by the entries themselves, so a lookup needs equal key and value
		// lists.
		int automatonIndex = 0;
		for (final Map.Entry<List<Integer>, List<Integer>> concreteAutomaton : result.entrySet()) {
			automataIndices.put(concreteAutomaton, automatonIndex);

			automatonIndex++;
		}

		return result;
	}

	private Object readResolve() {
		// Transient fields are not restored from XML, so the priority table and listeners are
		// rebuilt here. This must happen before updateEqualPriorities at the end, which reads the
		// table.
		priorities = new HashMap<>();
		for (final SpaConnection c : transitions) {
			priorities.put(c, c.getPriority());
			c.addPropertyChangeListener("priority", this);
		}

		if (copyToOriginalNodeMap == null) {
			copyToOriginalNodeMap = new HashMap<>();
		}

		if (copyToOriginalTransitionMap == null) {
			copyToOriginalTransitionMap = new HashMap<>();
		}

		nodeSort = new NodeCompatator();

		// Ids are not kept across serialization. The pool restarts at 0, and every node gets fresh
		// ids in its stored order before the nodes are sorted.
		unusedIds = new PriorityQueue<>();
		unusedIds.add(0); // by default, start IDs at 0

		getNodes().stream().filter(v -> (v instanceof SpaHierarchicalNode))
				.forEach(v -> ((SpaHierarchicalNode) v).setDiagram(this));

		getNodes().forEach(this::assignIds);
		getNodes().sort(nodeSort);

		createAreas();
		updateEqualPriorities();

		return this;
	}

	/**
	 * Returns the id(s) of the given {@link AbstractSpaNode} v to the pool.
	 * For a hierarchical node, the ids of all its children are returned.
	 * 
	 * @param v
	 */
	private void returnIds(final AbstractSpaNode v) {
		if (v instanceof SpaHierarchicalNode) {
			((SpaHierarchicalNode) v).returnIds().forEach(this::returnId);
		} else if (v instanceof SpaNode) {
			returnId(v.getId());
		}
	}

	/**
	 * Sets {@link #hasEqualPriorities} according to
	 * {@link #checkEqualPriorities()} and if it has changed, lets the
	 * transitions know about it so they can update.
	 */
	private void updateEqualPriorities() {
		final boolean equalPriorities = checkEqualPriorities();
		// Connections are notified only when the flag flips, not on every priority change.
		if (hasEqualPriorities != equalPriorities) {
			hasEqualPriorities = equalPriorities;
			for (final SpaConnection c : transitions) {
				c.globalPrioritiesUpdated();
			}
		}
	}
}
