/*
 * Flags assignments whose right-hand side is already known to equal the target. It queries the
 * abstraction state for both sides of each assignment and reports when both are the same single
 * integer value.
 */
package arcade.staticanalyzer.plc.problems;

import arcade.core.Problem;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.plc.StaticAnalysisProblem;
import arcade.staticanalyzer.plc.abstractDomain.AbstractionState;
import arcade.util.SourcePosition;

import java.util.List;

public class RedundantWriteChecker extends LocalPropertyChecker {

    public class RedundantWrite extends StaticAnalysisProblem.Message {

        public RedundantWrite(SourcePosition pos, String value) {
            super("Redudant write; left hand side already is " + value, pos);
        }

        @Override
        public String getProblemIdentifier() {
            return "assign-redundant";
        }
    }

    @Override
    protected void checkInstruction(AbstractionState r, SAEdge e,
            List<Problem> problems, PlcIRInstruction.Assign instruction) {
        // Both sides must be scalar, so assignments of arrays or structures are never compared.
        if (!instruction.getLhs().getType().getElementaryType().isAnyScalar() || !instruction.getRhs().getType().getElementaryType().isAnyScalar()) {
            return;
        }
        AbstractValue lhs = r.projectToAbstractValue(instruction.getLhs());
        AbstractValue rhs = r.projectToAbstractValue(instruction.getRhs());
        // Both sides must be exactly one integer. For example, if x is known to be 5 and the right
        // side evaluates to 5, the write is reported. Ranges such as 0..5 are not reported.
        if (lhs.isSingleInteger() && rhs.isSingleInteger() && lhs.toLong() == rhs.toLong()) {
            problems.add(new RedundantWrite(instruction.getSourcePosition(), lhs.prettyPrintValue(instruction.getLhs().getType())));
        }
    }

    @Override
    public String getPropertyName() {
        return "Redundant Write";
    }

}
