/*
 * Info-level simulator problem marking a source area as unreachable; its message is always the
 * fixed text "Unreachable Code", and its position is the area given at construction.
 */
package arcade.modelchecker;

import arcade.core.Problem;
import arcade.core.ProblemSeverity;
import arcade.core.ProblemType;
import arcade.util.SourcePosition;

public class CodeUnreachableProblem implements Problem {

  private SourcePosition unreachableArea;

  public CodeUnreachableProblem(SourcePosition unreachableArea) {
    this.unreachableArea = unreachableArea;
  }

  @Override
  public SourcePosition getSourcePosition() {
    return unreachableArea;
  }

  @Override
  public String getMessage() {
    return "Unreachable Code";
  }

  @Override
  public ProblemSeverity getSeverity() {
    return ProblemSeverity.INFO;
  }

  @Override
  public ProblemType getType() {
    return ProblemType.SIMULATOR;
  }
}
