/*
 * Carries results shared across static analyses: an integer slicing replacement map, the variables
 * relevant for the formula, and live variable addresses. A shared empty instance is emptyResult.
 */
package arcade.staticanalyzer.datastructures;

import arcade.simulator.Program;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stores the result of a static analysis (except the dependency graph)
 */
public class StaticAnalysisResult {

	public static final StaticAnalysisResult emptyResult = new StaticAnalysisResult();

	private Map<Integer, Integer> slicingReplacementMap = new HashMap<Integer, Integer>();

	public Set<Integer> variablesRelevantForFormula = new HashSet<Integer>();

	/**
	 * Neither constructor sets this field, so it stays null until assigned.
	 */
	public Set<Integer> liveVariableAddresses;

	private StaticAnalysisResult() {
	}

	public StaticAnalysisResult(Program<?, ?> program) {
	}

	public Map<Integer, Integer> getSlicingReplacementMap() {
		return this.slicingReplacementMap;
	}
}
