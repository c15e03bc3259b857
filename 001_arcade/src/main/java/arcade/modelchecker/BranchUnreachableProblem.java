/*
 * Warning-level simulator problem at a conditional branch instruction. It reports either that one
 * outcome of the condition is never reached when it should be, or that it can be reached when it
 * should not. The message is built from the problem type and the evaluated value.
 */
package arcade.modelchecker;

import arcade.core.Problem;
import arcade.core.ProblemSeverity;
import arcade.core.ProblemType;
import arcade.simulator.plc.analyses.concolic_testing.BranchUnlessValue;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.util.SourcePosition;

public class BranchUnreachableProblem implements Problem {

  public enum BranchProblemType {
    SHOULD_REACHABLE, SHOULD_NOT_REACHABLE;
  }

  final String shouldPrefix = "Branch condition is never evaluated to";
  final String shouldNotPrefix = "Branch condition can be evaluated to";
  final String shouldNotPostfix = " but should not. Obtain Witness by Model Checking: ";

  private BranchProblemType type;

  private PlcIRInstruction.BranchUnless instruction;

  private BranchUnlessValue impEvaluation;

  public BranchUnreachableProblem(PlcIRInstruction.BranchUnless instr, BranchUnlessValue impEval,
      BranchProblemType type) {
    this.instruction = instr;
    this.impEvaluation = impEval;
    this.type = type;
  }

  @Override
  public SourcePosition getSourcePosition() {
    return instruction.getSourcePosition();
  }

  @Override
  public String getMessage() {
    // Any impEvaluation other than BTRUE prints false, e.g. SHOULD_NOT_REACHABLE with BTRUE gives
    // "Branch condition can be evaluated to true but should not. Obtain Witness by Model Checking:
    // ".
    if (type.equals(BranchProblemType.SHOULD_REACHABLE)) {
      return new StringBuilder(shouldPrefix)
          .append(impEvaluation == BranchUnlessValue.BTRUE ? " true" : " false").toString();
    } else {
      return new StringBuilder(shouldNotPrefix)
          .append(impEvaluation == BranchUnlessValue.BTRUE ? " true" : " false")
          .append(shouldNotPostfix).toString();
    }
  }

  @Override
  public ProblemSeverity getSeverity() {
    return ProblemSeverity.WARNING;
  }

  @Override
  public ProblemType getType() {
    return ProblemType.SIMULATOR;
  }
}
