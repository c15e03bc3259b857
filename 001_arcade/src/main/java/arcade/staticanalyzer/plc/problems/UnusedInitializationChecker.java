package arcade.staticanalyzer.plc.problems;

import arcade.core.Problem;
import arcade.simulator.plc.PlcIdentifier;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.staticanalyzer.datastructures.LvaLatticeElementSymbolic;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.plc.PlcProgramWrapper;
import arcade.staticanalyzer.plc.StaticAnalysisProblem;

import java.util.List;

/**
 * Warns about local variables that are explicitly initialized in their declaration but whose
 * address is not live at the entry of main, so the initial value is never read.
 */
public class UnusedInitializationChecker {

    public UnusedInitializationChecker(PlcStaticAnalyzedProgram program) {
        this.program = program;
        this.ppw = (PlcProgramWrapper) program.program;
    }

    private final PlcStaticAnalyzedProgram program;
    private final PlcProgramWrapper ppw;

    public void check(List<Problem> problems) {
        // The LVA result only returns the liveness of registers.

        LvaLatticeElementSymbolic lvaResult = program.vertexResult.getLvaResult(program.getGraph().getMain().getEntry());

        // Only variables of ppw.main are examined.
        ppw.main.forEach((v) -> {
            /*
             * Criteria for warning:
             * - It is a local variable
             * - It was initialized with a specific value in declaration
             * - Address of variable is not alive at entry of the POU
             *
             */

            // UNDONE probably also temporary variables are wrong, but not for us to decide.
            if (v.getStorageType() != StorageClass.LOCAL) {
                // Only variables of LOCAL storage class can be flagged.
                return;
            }
            // attribute 16: explicitly initialized in declaration
            if (!v.testAttribute(PlcIdentifier.ATTR_EXPLICIT_INITIALIZATION)) {
                return;
            }

            // Liveness is tracked per register, so the variable's address is looked up rather than
            // the variable itself.
            if (lvaResult.containsRegister(v.getAddress())) {
                return;
            }
            // Only variables, which are not alive at poi are flagged
            problems.add(new UnusedInitialization(v));
        });
    }

    public class UnusedInitialization extends StaticAnalysisProblem.Message {

        public UnusedInitialization(PlcVariable v) {
            super("Variable " + v.getIdentifierName() + " has been initialized explicitly, however the initial value is never used.", v.getSourcePosition());
        }

        @Override
        public String getProblemIdentifier() {
            return "unused-initialization";
        }

    }

}
