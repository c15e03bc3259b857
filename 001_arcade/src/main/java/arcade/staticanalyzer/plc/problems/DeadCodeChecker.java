/*
 * Reports code that the analysis cannot reach. The constructor takes the program's reachability
 * variable. checkEdge adds an Unreachable problem for each instruction-carrying edge whose
 * abstract state does not contain that variable, except for instructions that carry the internal
 * source position.
 */
package arcade.staticanalyzer.plc.problems;

import arcade.core.Problem;
import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.plc.PlcProgramWrapper;
import arcade.staticanalyzer.plc.StaticAnalysisProblem;
import arcade.staticanalyzer.plc.abstractDomain.AbstractionState;
import arcade.util.SourcePosition;

import java.util.List;

public class DeadCodeChecker extends LocalPropertyChecker {

    /**
     * An edge whose state contains this variable counts as reachable.
     */
    private final PlcVariable reachabilityVariable;
    public DeadCodeChecker(PlcStaticAnalyzedProgram program) {
        // The program must be a PlcProgramWrapper, otherwise this cast throws.
        reachabilityVariable = ((PlcProgramWrapper) program.program).getReachablityVar();
    }

    @Override
    public void checkEdge(AbstractionState r, SAEdge e, List<Problem> problems) {

        // Edges without an instruction have no source position to report and are ignored.
        if (!e.hasInstruction())
            return;
        if (r.containsVariable(reachabilityVariable))
            return;

        PlcIRInstruction instr = e.getInstruction();
        PlcSourcePosition pos = instr.getSourcePosition();

        // Compared by reference with the shared internal-position constant, so only that exact
        // object is skipped.
        if (pos == PlcSourcePosition.internalSourcePosition)
            return;

        problems.add(new Unreachable(pos));
    }

    public static class Unreachable extends StaticAnalysisProblem.Message {
        public Unreachable(SourcePosition pos) {
            super("Unreachable Code", pos);
        }
        @Override
        public String getProblemIdentifier() {
            return "unreachable";
        }

    }
    @Override
    public String getPropertyName() {
        return "Unreachable Code";
    }
}
