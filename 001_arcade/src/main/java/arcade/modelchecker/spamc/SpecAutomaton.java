/*
 * Builds a specification automaton from per-state invariant strings and a matrix of labelled
 * connections, turning each into parsed CTL propositions on SpecState/SpecTransition objects. The
 * constructors parse the invariants into states first and then derive all transitions, including
 * one generated self loop per state. Each transition's proposition and priority are recorded as it
 * is created. Before the automaton is used, initialize must run: it resolves every proposition
 * against the hardware and renumbers their subformulas into one shared ID range. Only after that
 * do getAllAtomics, getNewSubformulaID and getNumberOfAllFormulaElements return meaningful data.
 */
package arcade.modelchecker.spamc;

import arcade.errors.NotImplementedError;
import arcade.exceptions.ExpressionResolverException;
import arcade.exceptions.ParserException;
import arcade.modelchecker.Formula;
import arcade.modelchecker.atomics.Atomic;
import arcade.modelchecker.spamc.SpaDiagram.TransitionCollection;
import arcade.parser.ctl.CtlParser;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.parser.ctl.parsetree.CtlSubformula;
import arcade.parser.ctl.parsetree.FormulaTreeNode;
import arcade.simulator.Hardware;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SpecAutomaton extends Formula {
	private int automatonIndex;
	private int numberOfStates;
	private String[] invariants;
	private TransitionCollection[][] transitions;
	private List<SpecState> specStates;
	private List<SpecTransition> specTransitions;

	/**
	 * Lists of state indices. Accepting and alarm lists may be null, and the getters keep null as
	 * null.
	 */
	private List<Integer> initialStates;
	private List<Integer> acceptingStates;
	private List<Integer> alarmStates;

	private BitSet initialStatesBitSet;
	private BitSet acceptingStatesBitSet;
	private BitSet alarmStatesBitSet;

	/**
	 * Maps each transition proposition to the priority of the connection entry it came from.
	 * Generated self loops get Integer.MAX_VALUE.
	 */
	private Map<CtlFormula, Integer> priorities = new HashMap<>();

	private List<CtlFormula> allPropositions;
	private List<Atomic> allAtomics;
	private HashMap<CtlSubformula, Integer> newSubformulaIDs;

	private String diagramPath = null;

	/**
	 * Stays -1 until initialize has run.
	 */
	private int numberOfAllFormulaElements = -1;

	/**
	 * States must be built before transitions, because initAllTransitions looks states up by
	 * index. allPropositions is filled in specTransitions order, so index k of one list matches
	 * index k of the other.
	 */
	public SpecAutomaton(String[] invariants, TransitionCollection[][] transitions, List<Integer> initialStates, int automatonIndex)
			throws ParserException {
		this.invariants = invariants;
		this.transitions = transitions;
		this.initialStates = initialStates;
		this.automatonIndex = automatonIndex;
		acceptingStates = null;
		alarmStates = null;

		numberOfStates = invariants.length;
		priorities = new HashMap<>();
		this.specStates = new ArrayList<>();
		createSpecStates(invariants);
		specTransitions = new ArrayList<>();
		initAllTransitions();

		allPropositions = new ArrayList<>();
		for (SpecTransition transition : specTransitions) {
			allPropositions.add(transition.getProposition());
		}

		allAtomics = new ArrayList<>();
		// Both collections stay empty until initialize fills them.
		newSubformulaIDs = new HashMap<>();    // key: subformula, value: new subformulaID
	}

	public SpecAutomaton(String[] invariants, TransitionCollection[][] transitions, List<Integer> initialStates,
			List<Integer> acceptingStates, List<Integer> alarmStates, int automatonIndex) throws ParserException {
		this(invariants, transitions, initialStates, automatonIndex);
		// These lists are set after the delegated constructor has built the states, so the
		// SpecState accepting and alarm flags are set here.
		this.acceptingStates = acceptingStates;
		this.alarmStates = alarmStates;
		for (int i = 0; i < specStates.size(); i++) {
			if (acceptingStates != null)
				specStates.get(i).setAccepting(acceptingStates.contains(i));
			if (alarmStates != null)
				specStates.get(i).setAlarm(alarmStates.contains(i));
		}
	}

	/**
	 * Parses the other automaton's invariants and connections again. The TransitionCollection
	 * objects are shared, because getTransitions copies only the arrays.
	 */
	public SpecAutomaton(SpecAutomaton automaton) throws ParserException {
		this(automaton.getInvariants(), automaton.getTransitions(), automaton.getInitialStates(), automaton.getAcceptingStates(),
				automaton.getAlarmStates(), automaton.getAutomatonIndex());
	}

	/**
	 * Wraps the edge line of each transition in one Graphviz digraph.
	 */
	public String toDot() {
		StringBuilder sb = new StringBuilder();

		sb.append("digraph g {\n");
		for (SpecTransition t : specTransitions) {
			sb.append(t.toDot());
		}
		sb.append("}");

		return sb.toString();
	}

	/**
	 * acceptingStates and alarmStates are still null when this runs from the basic constructor. A
	 * parse failure is printed and then rethrown, which aborts construction.
	 */
	private void createSpecStates(String[] invariants) throws ParserException {
		CtlParser parser = new CtlParser();
		for (int i = 0; i < numberOfStates; i++) {
			try {
				SpecState state = new SpecState(i, parser.parseFormula(invariants[i]));
				state.getInvariant().setFormulaString(invariants[i]);
				specStates.add(state);
				if (initialStates != null)
					state.setInitial(initialStates.contains(i));
				if (acceptingStates != null)
					state.setAccepting(acceptingStates.contains(i));
				if (alarmStates != null)
					state.setAlarm(alarmStates.contains(i));
			} catch (ParserException e) {
				e.printStackTrace();
				System.out.println("");
				System.out.println("=====================================================");
				System.out.println("Exeption while parsing a state invariant in a spaNode");
				throw e;
			}
		}
	}

	/**
	 * For each state i, makes one transition per explicit self-loop connection. It also makes one
	 * transition per connection to each other state j, guarded by "(conn) & (invariant j)". Last,
	 * it adds a generated self loop that holds when i's invariant holds and no outgoing connection
	 * to another state fires.
	 */
	private void initAllTransitions() throws ParserException {
		CtlParser parser = new CtlParser();
		String loopFormula = "";
		SpecState source = null;
		SpecState target = null;
		CtlFormula proposition = null;
		for (int i = 0; i < numberOfStates; i++) {
			loopFormula = "(" + invariants[i] + ")";

			String loopFormulaSecondPart = "";
			// Explicit self-loop connections are not added to the negation list, so they never
			// block the generated self loop.
			if (transitions[i][i] != null) {
				for (TransitionCollection.PriorityEntry p : transitions[i][i].outgoingTransitions) {
					for (SpaConnection conn : p.formulas) {
						SpecState state = specStates.get(i);
						proposition = parser.parseFormula(conn.getFormula());
						proposition.setFormulaString(conn.getFormula());
						SpecTransition transition = new SpecTransition(state, state, proposition, automatonIndex);
						transition.setSourceIndex(i);
						transition.setTargetIndex(i);
						transition.setSourceConnection(conn);
						specTransitions.add(transition);

						priorities.put(proposition, p.priority);
					}
				}
			}

			for (int j = 0; j < numberOfStates; j++) {
				if (i != j && transitions[i][j] != null && !transitions[i][j].isEmpty()) {
					TransitionCollection fpk = transitions[i][j];
					for (TransitionCollection.PriorityEntry p : fpk.outgoingTransitions) {

						for (SpaConnection conn : p.formulas) {
							// Each connection to another state adds its negation plus a trailing "
							// & ", which is cut off below.
							loopFormulaSecondPart += "!(" + conn.getFormula() + ")" + " & ";

							String transitionFormula = "(" + conn.getFormula() + ")" + " & " + "(" + invariants[j] + ")";
							source = specStates.get(i);
							target = specStates.get(j);
							proposition = parser.parseFormula(transitionFormula);
							proposition.setFormulaString(transitionFormula);

							SpecTransition transition = new SpecTransition(source, target, proposition, automatonIndex);

							transition.setSourceIndex(i);
							transition.setTargetIndex(j);
							transition.setSourceConnection(conn);
							specTransitions.add(transition);

							priorities.put(proposition, p.priority);
						}
					}
				}
			}
			// Example: invariant "a" and connections "x" and "y" to other states give "!(x) & !(y)
			// & ". Dropping the last 3 characters yields "(a) & (!(x) & !(y))". With no such
			// connections the loop formula is just "(a)".
			if (loopFormulaSecondPart.length() != 0) {
				int endIndex = loopFormulaSecondPart.length() - 3;
				loopFormulaSecondPart = loopFormulaSecondPart.substring(0, endIndex);
				loopFormula += " & (" + loopFormulaSecondPart + ")";
			}

			source = specStates.get(i);
			target = specStates.get(i);
			proposition = parser.parseFormula(loopFormula);
			proposition.setFormulaString(loopFormula);
			// No source connection is set here, which is what makes isImplicitSelfLoop true for
			// this transition.
			SpecTransition transition = new SpecTransition(source, target, proposition, automatonIndex);
			transition.setSourceIndex(i);
			transition.setTargetIndex(i);
			specTransitions.add(transition);
			priorities.put(proposition, Integer.MAX_VALUE);
		}
	}

	/**
	 * Gives the subformulas of every proposition consecutive global IDs by adding a running offset
	 * to each local formulaElementID. Example: startIndex 10, then a formula with 4 elements gets
	 * 10..13 and the next formula starts at 14.
	 */
	public void initialize(Hardware hardware, int startIndex) throws ParserException, ExpressionResolverException {
		List<CtlFormula> allPropositions = this.getAllPropositions();
		int totalSubFormulaeCount = startIndex;
		CtlSubformula leftChild;
		CtlSubformula rightChild;
		int newID;

		try {
			// The Atomic's formulaElementID is overwritten through reflection with the global ID.
			// Each such atomic is also collected into allAtomics.
			Field currentID = Atomic.class.getField("formulaElementID");
			currentID.setAccessible(true);
			for (CtlFormula formula : allPropositions) {
				formula.resolveAddrAndCreateTree(hardware);
				newID = 0;
				for (int i = 0; i < formula.getNumberOfFormulaElements(); i++) {
					CtlSubformula subFormula = formula.getFormulaElements()[i];
					if (subFormula != null) {
						newID = subFormula.formulaElementID + totalSubFormulaeCount;
						newSubformulaIDs.put(subFormula, newID);
						if (subFormula.atomicID >= 0) {
							Atomic atomic = formula.getAtomics()[subFormula.atomicID];
							currentID.set(atomic, newID);
							allAtomics.add(atomic);
						}

						leftChild = subFormula.leftChild;
						if (leftChild != null) {
							// A child not stored at its own slot in the elements array would
							// otherwise get no mapping, so it is mapped here.
							if (formula.getFormulaElements()[leftChild.formulaElementID] != leftChild) {
								newID = leftChild.formulaElementID + totalSubFormulaeCount;
								newSubformulaIDs.put(leftChild, newID);
							}
						}

						rightChild = subFormula.rightChild;
						if (rightChild != null) {
							if (formula.getFormulaElements()[rightChild.formulaElementID] != rightChild) {
								newID = rightChild.formulaElementID + totalSubFormulaeCount;
								newSubformulaIDs.put(rightChild, newID);
							}
						}
					}
				}
				totalSubFormulaeCount += formula.getNumberOfFormulaElements();
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		numberOfAllFormulaElements = totalSubFormulaeCount - startIndex;
	}

	public String[] getInvariants() {
		return Arrays.copyOf(invariants, numberOfStates);
	}

	/**
	 * Copies both array levels, but the TransitionCollection objects themselves are shared.
	 */
	public TransitionCollection[][] getTransitions() {
		TransitionCollection[][] transitions = new TransitionCollection[numberOfStates][numberOfStates];
		for (int i = 0; i < numberOfStates; i++) {
			for (int j = 0; j < numberOfStates; j++) {
				transitions[i][j] = this.transitions[i][j];
			}
		}
		return transitions;
	}

	private BitSet convertToBitSet(List<Integer> array) {
		BitSet bitset = new BitSet(numberOfStates);
		for (Integer i : array) {
			bitset.set(i);
		}
		return bitset;
	}

	/**
	 * The bitset is built on first call and cached, and later calls return that same object. A
	 * null list yields a fresh empty bitset each time, which is not cached.
	 */
	public BitSet getInitialStatesBitSet() {

		if (initialStates != null)
		{
			if (initialStatesBitSet != null) {
				return initialStatesBitSet;
			}

			initialStatesBitSet = convertToBitSet(initialStates);
			return initialStatesBitSet;
		}
		else
			return new BitSet(numberOfStates);
	}

	public BitSet getAcceptingStatesBitSet() {
		if (acceptingStates != null)
		{
			if (acceptingStatesBitSet != null)
				return acceptingStatesBitSet;
			acceptingStatesBitSet = convertToBitSet(acceptingStates);
			return acceptingStatesBitSet;
		}
		else
			return new BitSet(numberOfStates);
	}

	public BitSet getAlarmStatesBitSet() {
		if (alarmStates != null)
		{
			if (alarmStatesBitSet != null)
				return alarmStatesBitSet;

			alarmStatesBitSet = convertToBitSet(alarmStates);
			return alarmStatesBitSet;
		}
		else
			return new BitSet(numberOfStates);
	}

	public List<Integer> getInitialStates() {
		if (initialStates != null)
			return new ArrayList<>(initialStates);
		else
			return null;
	}

	public List<Integer> getAcceptingStates() {
		if (acceptingStates != null)
			return new ArrayList<>(acceptingStates);
		else
			return null;
	}

	public List<Integer> getAlarmStates() {
		if (alarmStates != null)
			return new ArrayList<>(alarmStates);
		else
			return null;
	}

	/**
	 * Returns true when there are no accepting states, whether the list is null or empty.
	 */
	public boolean isUniversal() {
		if (acceptingStates != null && !acceptingStates.isEmpty())
			return false;
		else
			return true;
	}


	public Atomic[] getAllAtomics() {
		Atomic[] atomics = new Atomic[allAtomics.size()];
		return allAtomics.toArray(atomics);
	}

	/**
	 * Unboxing throws NullPointerException for a subformula that initialize did not map.
	 */
	public int getNewSubformulaID(CtlSubformula subFormula) {
		return newSubformulaIDs.get(subFormula);
	}

	public int getNumberOfAllFormulaElements() {
		return numberOfAllFormulaElements;
	}

	public int getNumberOfStates() {
		return numberOfStates;
	}

	public List<SpecTransition> getAllTransitions() {
		return specTransitions;
	}

	public List<CtlFormula> getAllPropositions() {
		return allPropositions;
	}

	/**
	 * Concatenates each listed state's live outgoing list. Order follows HashSet iteration.
	 */
	public List<SpecTransition> getOutgoingTransitions(HashSet<Integer> currentStates) {
		ArrayList<SpecTransition> outgoingTransitions = new ArrayList<>();
		for (Integer integer : currentStates) {
			int state = integer;
			outgoingTransitions.addAll(specStates.get(state).getOutgoingTransitions());
		}
		return outgoingTransitions;
	}

	/**
	 * Converts the set bits in 0..numberOfStates to indices and delegates to the HashSet overload.
	 */
	public List<SpecTransition> getOutgoingTransitions(BitSet currentStates) {
		HashSet<Integer> newSet = new HashSet<>();
		for (int i = 0; i <= this.getNumberOfStates(); i++) {
			if (currentStates.get(i))
				newSet.add(i);
		}
		return getOutgoingTransitions(newSet);
	}


	@Override
	public void resolveAddrAndCreateTree(Hardware hardware) throws ParserException, ExpressionResolverException {
		List<CtlFormula> allPropositions = this.getAllPropositions();
		for (CtlFormula formula : allPropositions) {
			formula.resolveAddrAndCreateTree(hardware);
		}
	}

	/***
	 * not supported
	 */
	@Override
	public FormulaTreeNode getTree() {
		throw new NotImplementedError("SpecAutomaton does not support all Formula methods");
	}

	@Override
	public void gatherIdentifierNames(List<String> names) {
		for (CtlFormula proposition : allPropositions) {
			proposition.gatherIdentifierNames(names);
		}
	}

	/***
	 * not supported
	 */
	@Override
	public Atomic[] getAtomics() {
		throw new NotImplementedError("SpecAutomaton does not support all Formula methods");
	}

	/***
	 * not supported
	 */
	@Override
	public int getNumberOfFormulaElements() {
		throw new NotImplementedError("SpecAutomaton does not support all Formula methods");
	}

	public int getAutomatonIndex() {
		return automatonIndex;
	}

	public String getDiagramPath() {
		return diagramPath;
	}
	public void setDiagramPath(String diagramPath) {
		this.diagramPath = diagramPath;
	}

	/**
	 * Replaces the whole map, including the priorities recorded during construction.
	 */
	public void setPriorities(Map<CtlFormula, Integer> priorities)
	{
		this.priorities = priorities;
	}
	/**
	 * Unknown propositions get Integer.MAX_VALUE, the same value given to generated self loops.
	 */
	public int getPriority(CtlFormula transition) {
		if (priorities.containsKey(transition)) {
			return priorities.get(transition);
		} else
			return Integer.MAX_VALUE;
	}

	public List<SpecState> getSpecStates() {
		return specStates;
	}
}
