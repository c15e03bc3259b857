/*
 * Holds per-function results in three parallel arrays indexed by function subgraph id:
 * live-variable results, reaching-definitions results and function summaries. The arrays are sized
 * once from the graph given at construction. Each setter and getter indexes them with the
 * function's id, and a slot that was never set reads as null.
 */
package arcade.staticanalyzer.datastructures;

import arcade.staticanalyzer.graph.SAFunctionSubgraph;
import arcade.staticanalyzer.graph.SAGraph;
import arcade.staticanalyzer.plc.PlcRdaBuilder;

/** Class to store the analysis results for function subgraphs */
public class FunctionResult {

	private LvaLatticeElementSymbolic[] liveVariableMap;
	private RdaLatticeElement[] reachingDefinitionsMap;
	private PlcRdaBuilder.FunctionSummary[] functionSummaries;

	public FunctionResult(SAGraph graph) {
		// Starting at 0 keeps the length at least 1, so a graph with no functions yields one-slot
		// arrays; ids 0 to 2 give length 3.
		int max = 0;
		for (SAFunctionSubgraph f : graph.getFunctions()) {
			max = Math.max(max, f.getId());
		}
		max++;
		this.liveVariableMap = new LvaLatticeElementSymbolic[max];
		this.reachingDefinitionsMap = new RdaLatticeElement[max];
		this.functionSummaries = new PlcRdaBuilder.FunctionSummary[max];
	}

	public void setLvaResult(SAFunctionSubgraph f, LvaLatticeElementSymbolic lvaElement) {
		liveVariableMap[f.getId()] = lvaElement;
	}

	public LvaLatticeElementSymbolic getLvaResult(SAFunctionSubgraph f) {
		return liveVariableMap[f.getId()];
	}

	public void setRdaResult(SAFunctionSubgraph f, RdaLatticeElement rda) {
		reachingDefinitionsMap[f.getId()] = rda;
	}

	public RdaLatticeElement getRdaResult(SAFunctionSubgraph f) {
		return reachingDefinitionsMap[f.getId()];
	}

	public PlcRdaBuilder.FunctionSummary getFunctionSummary(SAFunctionSubgraph f) {
		return this.functionSummaries[f.getId()];
	}

	public void setFunctionSummary(SAFunctionSubgraph f, PlcRdaBuilder.FunctionSummary summary) {
		this.functionSummaries[f.getId()] = summary;
	}
}
