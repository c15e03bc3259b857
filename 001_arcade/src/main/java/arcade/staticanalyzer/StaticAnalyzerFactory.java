/*
 * Creates the analysis objects for a PLC program, each bound to the statically analyzed program it
 * is given. Dominator and postdominator trees use one class and differ only in the boolean flag.
 * createStaticAnalyzedProgram builds a graph builder from the same hardware program and passes it
 * on together with the parameters and the result object.
 */
package arcade.staticanalyzer;

import arcade.simulator.Program;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.datastructures.StaticAnalysisResult;
import arcade.staticanalyzer.graph.PlcGraphBuilder;
import arcade.staticanalyzer.plc.PlcActionListBuilder;
import arcade.staticanalyzer.plc.PlcDominatorTree;
import arcade.staticanalyzer.plc.PlcLvaBuilder;
import arcade.staticanalyzer.plc.PlcRdaBuilder;

public class StaticAnalyzerFactory {

  public PlcDominatorTree createDominatorTree(PlcStaticAnalyzedProgram program) {
    return new PlcDominatorTree(program, false);
  }

  public PlcDominatorTree createPostDominatorTree(PlcStaticAnalyzedProgram program) {
    return new PlcDominatorTree(program, true);
  }

  public PlcActionListBuilder createActionListBuilder(PlcStaticAnalyzedProgram program) {
    return new PlcActionListBuilder(program);
  }

  public PlcLvaBuilder createLVABuilder(PlcStaticAnalyzedProgram program) {
    return new PlcLvaBuilder(program);
  }

  public PlcRdaBuilder createRDABuilder(PlcStaticAnalyzedProgram program) {
    return new PlcRdaBuilder(program);
  }

  public PlcStaticAnalyzedProgram createStaticAnalyzedProgram(Program<?, ?> hardwareProgram,
          StaticAnalyzerParameters parameters,
          StaticAnalysisResult saResult) {
    // The graph builder and the analyzed program receive the same hardware program, so the graph
    // describes exactly the code being analyzed.
    return new PlcStaticAnalyzedProgram(hardwareProgram, new PlcGraphBuilder(hardwareProgram),
            parameters, saResult);
  }


}
