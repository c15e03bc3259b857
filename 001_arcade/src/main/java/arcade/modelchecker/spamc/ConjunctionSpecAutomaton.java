/*
 * Presents several SpecAutomaton instances as one Formula whose states are numbered in a combined
 * range. translationList holds one map per inner automaton, in the same order as specAutomata,
 * from combined state number to that automaton's own state number. getOriginalActiveStates and
 * translatedActiveStates convert active-state BitSets between the two numberings. Initialization,
 * address resolution and identifier gathering are passed to every inner automaton, while the
 * single-tree Formula methods throw.
 */
package arcade.modelchecker.spamc;

import arcade.errors.NotImplementedError;
import arcade.errors.ShouldNotBeReachableError;
import arcade.exceptions.ExpressionResolverException;
import arcade.exceptions.ParserException;
import arcade.modelchecker.Formula;
import arcade.modelchecker.atomics.Atomic;
import arcade.parser.ctl.parsetree.FormulaTreeNode;
import arcade.simulator.Hardware;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConjunctionSpecAutomaton extends Formula {

	private List<SpecAutomaton> specAutomata;
	private List<Map<Integer, Integer>> translationList;
	private int numberOfStates;
	private final Set<Integer> unreachableStates;

	public ConjunctionSpecAutomaton(List<SpecAutomaton> specAutomata, List<Map<Integer, Integer>> transList, int numberOfStates, Set<Integer> originallyUnreachableStates) {
	    // Only checked when assertions are enabled; otherwise a null set is stored and returned as
	    // is.
	    assert originallyUnreachableStates != null;
		this.specAutomata = specAutomata;
		this.translationList = transList;
		this.numberOfStates = numberOfStates;
		this.unreachableStates = originallyUnreachableStates;
	}

	/**
	 * Each inner automaton is copied, but an automaton whose copy throws ParserException is
	 * skipped after printing the trace, leaving the list shorter. The translation maps and
	 * unreachable set are shared with the source, not copied.
	 */
	public ConjunctionSpecAutomaton(ConjunctionSpecAutomaton copy) {
		specAutomata = new ArrayList<>();
		for (SpecAutomaton automaton : copy.specAutomata) {
			try {
				specAutomata.add(new SpecAutomaton(automaton));
			} catch (ParserException e) {
				e.printStackTrace();
			}
		}
		translationList = copy.translationList;
		numberOfStates = copy.numberOfStates;
		unreachableStates = copy.unreachableStates;
	}

	public Set<Integer> getOriginallyUnreachableStates() {
		return unreachableStates;
	}

	/**
	 * Concatenates each automaton's atomics in list order; with groups of 2 and 3 the result has
	 * length 5 and the second group fills indices 2 to 4.
	 */
	public Atomic[] getAllAtomics() {
		Atomic[][] atomicsPerAutomaton = new Atomic[specAutomata.size()][];
		int i = 0;

		for (SpecAutomaton automaton : specAutomata) {
			atomicsPerAutomaton[i] = automaton.getAllAtomics();
			i++;
		}

		int size = 0;
		for (Atomic[] group : atomicsPerAutomaton) {
			size += group.length;
		}

		Atomic[] result = new Atomic[size];
		int current_outer_index = 0;
		for (Atomic[] group : atomicsPerAutomaton) {
			for (int j = 0; j < group.length; j++) {
				result[current_outer_index + j] = group[j];
			}
			current_outer_index += group.length;
		}
		return result;
	}

	public int getNumberOfAllFormulaElements() {
		int numberOfAllFormulaElements = 0;

		for (SpecAutomaton automaton : specAutomata) {
			numberOfAllFormulaElements += automaton.getNumberOfAllFormulaElements();
		}

		return numberOfAllFormulaElements;
	}

	/**
	 * Taken from the first inner automaton only; an empty list makes get(0) throw.
	 */
	public boolean isUniversal() {
		return specAutomata.get(0).isUniversal();
	}

	public void initialize(Hardware hardware) throws ParserException, ExpressionResolverException {
		// Running offset: each automaton starts numbering its formula elements after all earlier
		// ones, so with counts 4 and 3 the offsets are 0 and 4, matching the order getAllAtomics
		// concatenates.
		int counter = 0;

		for (SpecAutomaton automaton : specAutomata) {
			automaton.initialize(hardware, counter);
			counter += automaton.getNumberOfAllFormulaElements();
		}
	}

	@Override
	public void resolveAddrAndCreateTree(Hardware hardware) throws ParserException, ExpressionResolverException {
		for (SpecAutomaton automaton : specAutomata) {
			automaton.resolveAddrAndCreateTree(hardware);
		}
	}

	@Override
	public FormulaTreeNode getTree() {
		throw new NotImplementedError("SpecAutomaton does not support all Formula methods");
	}

	@Override
	public void gatherIdentifierNames(List<String> names) {
		for (SpecAutomaton automaton : specAutomata) {
			automaton.gatherIdentifierNames(names);
		}
	}

	@Override
	public Atomic[] getAtomics() {
		throw new NotImplementedError("SpecAutomaton does not support all Formula methods");
	}

	@Override
	public int getNumberOfFormulaElements() {
		throw new NotImplementedError("SpecAutomaton does not support all Formula methods");
	}

	public List<SpecAutomaton> getInnerAutomata() {
		return specAutomata;
	}

	/**
	 * Reverse lookup: scans the automaton's map for an entry whose inner state equals the argument
	 * and returns its combined state. indexOf gives -1 for an automaton not in the list, and then
	 * get throws.
	 */
	public int getTranslatedStates(SpecAutomaton spa, int state) {
		for (Map.Entry<Integer, Integer> e : translationList.get(specAutomata.indexOf(spa)).entrySet()) {
			if (e.getValue() == state) {
				return e.getKey();
			}
		}
		throw new ShouldNotBeReachableError("No translated state found!");
	}

	public int getNumberOfStates() {
		return numberOfStates;
	}

	/**
	 * activeStates[i] holds inner-automaton states of automaton i; every set bit is mapped back to
	 * its combined number and all results are OR-ed. For example, bit 1 in automaton 0 with map
	 * {7=1} sets combined state 7.
	 */
	public BitSet getOriginalActiveStates(BitSet[] activeStates) {
		BitSet allActiveStates = new BitSet(numberOfStates);

		for (int i = 0; i < translationList.size(); i++) {
			Map<Integer, Integer> translation = translationList.get(i);
			for(int j = activeStates[i].nextSetBit(0); j >= 0; j = activeStates[i].nextSetBit(j+1)) {
				allActiveStates.set(getTranslatedState(translation, j));
			}
		}

		return allActiveStates;
	}

	public BitSet[] translatedActiveStates(BitSet allActiveStates) {
		// Works on a copy so that clearing bits below leaves the caller's BitSet unchanged.
		BitSet copy = new BitSet(allActiveStates.size());
		for (int j = allActiveStates.nextSetBit(0); j >= 0; j = allActiveStates.nextSetBit(j + 1)) {
			copy.set(j);
		}

		BitSet translatedActiveStates[] = new BitSet[specAutomata.size()];
		for (int i = 0; i < translationList.size(); i++) {
			translatedActiveStates[i] = new BitSet(specAutomata.get(i).getNumberOfStates());
			Map<Integer, Integer> translation = translationList.get(i);

			// A combined state is assigned only to the first automaton whose map contains it,
			// because its bit is cleared from the copy once used; later automata never see it.
			for (int j = copy.nextSetBit(0); j >= 0; j = copy.nextSetBit(j + 1)) {
				if (translation.containsKey(j)) {
					translatedActiveStates[i].set(translation.get(j));
					copy.clear(j);
				}
			}
		}

		return translatedActiveStates;
	}

	public String getDiagramPath() {
		return specAutomata.get(0).getDiagramPath();
	}

	/**
	 * Same linear reverse lookup as getTranslatedStates, but given the map directly; it throws
	 * when no entry has the requested inner state.
	 */
	private int getTranslatedState(Map<Integer, Integer> translation, int state) {
		for (Map.Entry<Integer, Integer> e : translation.entrySet()) {
			if (e.getValue() == state) {
				return e.getKey();
			}
		}
		throw new ShouldNotBeReachableError("No translated state found!");
	}
}
