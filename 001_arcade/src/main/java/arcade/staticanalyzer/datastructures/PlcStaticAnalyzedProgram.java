/*
 * Bundles a program, its analysis parameters and its graph builder with the containers for edge,
 * vertex, function and slicing results. The edge, vertex and function containers are sized from
 * the graph the builder returns. After the graph changes, updateResults must be called to
 * reallocate them. That call discards their earlier contents but keeps slicingResult and saResult.
 */
package arcade.staticanalyzer.datastructures;

import arcade.simulator.Program;
import arcade.staticanalyzer.StaticAnalyzerParameters;
import arcade.staticanalyzer.graph.PlcGraphBuilder;
import arcade.staticanalyzer.graph.SAGraph;
import arcade.util.AbstractModelObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds a PLC program together with its graph builder and the results of the static analyses
 * performed on the graph.
 */
public class PlcStaticAnalyzedProgram extends AbstractModelObject {

	private static Logger logger = Logger.getLogger("arcade.staticanalyzer");

	private final PlcGraphBuilder graphBuilder;

	public final StaticAnalyzerParameters parameters;
	public final Program<?, ?> program;

	public StaticAnalysisResult saResult;

	public EdgeResult edgeResult;
	public FunctionResult functionResult;
	public VertexResult vertexResult;
	public SlicingResult slicingResult;


	public PlcStaticAnalyzedProgram(Program<?, ?> program, PlcGraphBuilder graphBuilder, StaticAnalyzerParameters parameters,
			StaticAnalysisResult saResult) {
		this.program = program;
		this.parameters = parameters;
		this.graphBuilder = graphBuilder;
		this.saResult = saResult;
		// getGraph calls build each time, so the graph is requested three times here. Construction
		// throws if that graph has no edges (EdgeResult) or no vertices (VertexResult).
		this.edgeResult = new EdgeResult(getGraph());
		this.vertexResult = new VertexResult(getGraph());
		this.functionResult = new FunctionResult(getGraph());
		this.slicingResult = new SlicingResult();
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("return after cfg was built\n");
		}
	}

	public PlcGraphBuilder getGraphBuilder() {
		return graphBuilder;
	}

	public SAGraph getGraph() {
		return graphBuilder.build();
	}

	public void updateResults() {
		this.edgeResult = new EdgeResult(getGraph());
		this.vertexResult = new VertexResult(getGraph());
		this.functionResult = new FunctionResult(getGraph());
	}
}
