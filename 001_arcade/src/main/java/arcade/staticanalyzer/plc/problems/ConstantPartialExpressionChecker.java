/*
 * Reports boolean subexpressions of a branch condition that the abstract state shows to be always
 * TRUE or always FALSE. For each BranchUnless reached on its true-branch edge, an anonymous
 * visitor walks the condition bottom-up and keeps two stacks in step. resultStack holds the
 * TRUE/FALSE/MAYBE value of each finished subexpression, and constantBooleanExpressions holds the
 * constant subexpressions still to be reported. When a parent operator turns out constant, its
 * operands' own entries are replaced by a single entry for the parent. Unless the single-TRUE case
 * at the end applies, each remaining entry becomes one ExpressionAlways problem, which a
 * ConditionAlways at the same position entails.
 */
package arcade.staticanalyzer.plc.problems;

import arcade.core.Problem;
import arcade.core.Ternary;
import arcade.errors.ShouldNotBeReachableError;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.plc.StaticAnalysisProblem;
import arcade.staticanalyzer.plc.abstractDomain.AbstractionState;
import arcade.staticanalyzer.plc.core.PlcCompactOperandVisitor;
import arcade.staticanalyzer.plc.core.PlcPointerInExpressionChecker;
import arcade.util.Pair;
import arcade.util.SourcePosition;
import arcade.util.VariablesPair;

import java.util.List;
import java.util.Locale;
import java.util.Stack;

import static arcade.core.Ternary.FALSE;
import static arcade.core.Ternary.MAYBE;
import static arcade.core.Ternary.TRUE;

public class ConstantPartialExpressionChecker extends LocalPropertyChecker {
    /**
     * Called per BranchUnless edge: state supplies the abstract values that each leaf and
     * comparison is judged by, and findings are appended to problems.
     */
    @Override
    protected void checkInstruction(AbstractionState state, SAEdge edge, List<Problem> problems, PlcIRInstruction.BranchUnless instruction) {
        // Invariant kept by every visit: when a subexpression evaluates to TRUE or FALSE, its own
        // entry is on top of this stack as the visit returns, which lets a parent pop or index its
        // operands' entries.
        final Stack<VariablesPair<PlcOperand, Ternary>> constantBooleanExpressions = new Stack<>();

        // The false-branch edge of the same instruction returns here, so the condition is only
        // examined on the true-branch edge.
        if (!((SAEdge.BranchInstructionWrapper) edge.getInstructionWrapper()).isTrueBranch()) {
            return;
        }

        PlcOperand condition = instruction.getCondition();

        // Conditions containing a reference address or a null pointer are skipped entirely and
        // produce no problems.
        PlcPointerInExpressionChecker pc = new PlcPointerInExpressionChecker();
        condition.accept(pc);
        if (pc.containsRefAddr() || pc.containsNullPtr()) {
            return;
        }
        condition.accept(new PlcCompactOperandVisitor() {
            // Each visit pushes exactly one value; binary operators pop their two operands'
            // values, the right one first.
            private Stack<Ternary> resultStack = new Stack<>();

            // Leaf case: the operand's abstract value decides, and an entry is recorded only when
            // that value is TRUE or FALSE.
            private void simpleEvaluation(PlcOperand operand) {
                Ternary result = state.projectToAbstractValue(operand).toTernary();
                resultStack.push(result);
                if (result == TRUE) {
                    constantBooleanExpressions.push(new VariablesPair<>(operand,result));
                } else if (result == FALSE) {
                    constantBooleanExpressions.push(new VariablesPair<>(operand,result));
                }
            }

            @Override
            public void visit(PlcOperand.Int operand) {
                // An integer literal needs no lookup: 0 is FALSE and any other value, e.g. 5, is
                // TRUE, and either way it is recorded as constant.
                if (operand.getValue() == 0) {
                    resultStack.push(FALSE);
                    constantBooleanExpressions.push(new VariablesPair<PlcOperand, Ternary>(operand,FALSE));
                } else {
                    resultStack.push(TRUE);
                    constantBooleanExpressions.push(new VariablesPair<PlcOperand, Ternary>(operand,TRUE));
                }
            }

            @Override
            public void visit(PlcOperand.IntCast operand) {
                simpleEvaluation(operand);
            }

            @Override
            public void visit(PlcOperand.VarRef operand) {
                simpleEvaluation(operand);
            }

            @Override
            public void visit(PlcOperand.Reference operand) {
                simpleEvaluation(operand);
            }

            @Override
            public void visit(PlcOperand.Expression1 operand) {
                switch (operand.getOperator()) {
                    // For NOT with a constant operand, the operand's entry (on top, by the
                    // invariant) is swapped for one on the whole NOT with the flipped value, e.g.
                    // NOT FALSE gives a TRUE entry; a MAYBE operand stays MAYBE.
                    case LNOT:
                        operand.getOperand().accept(this);
                        switch (resultStack.pop()) {
                            case FALSE:
                                constantBooleanExpressions.pop();
                                constantBooleanExpressions.push(new VariablesPair<PlcOperand, Ternary>(operand,TRUE));
                                resultStack.push(TRUE);
                                return;
                            case TRUE:
                                constantBooleanExpressions.pop();
                                constantBooleanExpressions.push(new VariablesPair<PlcOperand, Ternary>(operand,FALSE));
                                resultStack.push(FALSE);
                                return;
                            default:
                                resultStack.push(MAYBE);
                                return;
                        }
                    default:
                        // Any other unary operator is treated as impossible inside a boolean
                        // condition.
                        throw new ShouldNotBeReachableError();
                }
            }

            @Override
            public void visit(PlcOperand.Expression2 operand) {
                switch (operand.getOperator()) {
                    case AND:
                        operand.getLeftOperand().accept(this);
                        // leftEnd is the stack size just after the left operand, so a constant
                        // left operand's entry stays at index leftEnd - 1 even after the right
                        // operand pushes entries above it.
                        int leftEnd = constantBooleanExpressions.size();
                        operand.getRightOperand().accept(this);
                        Ternary rightResult = resultStack.pop();
                        Ternary leftResult = resultStack.pop();
                        int countTrue = 0;
                        int countFalse = 0;
                        // A FALSE operand's entry is dropped at once because the whole AND will
                        // then be FALSE and get its own entry; TRUE entries are kept for now,
                        // since beside a MAYBE partner they are still reported.
                        if (rightResult == TRUE) {
                            countTrue++;
                        } else if (rightResult == FALSE) {
                            countFalse++;
                            constantBooleanExpressions.pop();
                        }
                        if (leftResult == TRUE) {
                            countTrue++;
                        } else if (leftResult == FALSE) {
                            countFalse++;
                            constantBooleanExpressions.remove(leftEnd - 1);
                        }
                        // TRUE AND TRUE: both operand entries, the right one on top and the left
                        // one at leftEnd - 1, are replaced by one TRUE entry for the whole AND.
                        if (countTrue == 2) {
                            constantBooleanExpressions.pop();
                            constantBooleanExpressions.remove(leftEnd - 1);
                            resultStack.push(TRUE);
                            constantBooleanExpressions.push(new VariablesPair<PlcOperand, Ternary>(operand, TRUE));
                            return;
                        } else if (countFalse > 0) {
                            if (countTrue > 0) {
                                constantBooleanExpressions.remove(leftResult == TRUE ? leftEnd - 1 : constantBooleanExpressions.size() - 1);
                            }
                            resultStack.push(FALSE);
                            constantBooleanExpressions.push(new VariablesPair<PlcOperand, Ternary>(operand, FALSE));
                            return;
                        }
                        // MAYBE: e.g. x AND TRUE with x unknown leaves the TRUE literal's entry on
                        // the stack to be reported.
                        resultStack.push(MAYBE);
                        return;
                    case OR:
                        operand.getLeftOperand().accept(this);
                        leftEnd = constantBooleanExpressions.size();
                        operand.getRightOperand().accept(this);
                        rightResult = resultStack.pop();
                        leftResult = resultStack.pop();
                        countTrue = 0;
                        countFalse = 0;
                        // OR mirrors AND with the values swapped: a TRUE operand decides the
                        // result, so its entry goes at once, while FALSE entries are kept unless
                        // both sides are FALSE.
                        if (rightResult == TRUE) {
                            countTrue++;
                            constantBooleanExpressions.pop();
                        } else if (rightResult == FALSE) {
                            countFalse++;
                        }
                        if (leftResult == TRUE) {
                            countTrue++;
                            constantBooleanExpressions.remove(leftEnd - 1);
                        } else if (leftResult == FALSE) {
                            countFalse++;
                        }
                        if (countFalse == 2) {
                            constantBooleanExpressions.pop();
                            constantBooleanExpressions.remove(leftEnd - 1);
                            resultStack.push(FALSE);
                            constantBooleanExpressions.push(new VariablesPair<PlcOperand, Ternary>(operand, FALSE));
                            return;
                        } else if (countTrue > 0) {
                            if (countFalse > 0) {
                                constantBooleanExpressions.remove(leftResult == FALSE ? leftEnd - 1 : constantBooleanExpressions.size() - 1);
                            }
                            resultStack.push(TRUE);
                            constantBooleanExpressions.push(new VariablesPair<PlcOperand, Ternary>(operand, TRUE));
                            return;
                        }
                        // MAYBE: e.g. x OR FALSE with x unknown keeps the FALSE operand's entry
                        // for reporting.
                        resultStack.push(MAYBE);
                        return;
                    case XOR:
                        operand.getLeftOperand().accept(this);
                        leftEnd = constantBooleanExpressions.size();
                        operand.getRightOperand().accept(this);
                        rightResult = resultStack.pop();
                        leftResult = resultStack.pop();
                        // XOR is constant only when both sides are constant; differing values give
                        // TRUE and equal values give FALSE, and in both cases the two operand
                        // entries are replaced by one for the whole XOR.
                        if ((rightResult == FALSE && leftResult == TRUE) || (rightResult == TRUE && leftResult == FALSE)) {
                            constantBooleanExpressions.pop();
                            constantBooleanExpressions.remove(leftEnd - 1);
                            resultStack.push(TRUE);
                            constantBooleanExpressions.push(new VariablesPair<PlcOperand, Ternary>(operand, TRUE));
                            return;
                        } else if ((rightResult == TRUE && leftResult == TRUE) || (rightResult == FALSE && leftResult == FALSE)) {
                            constantBooleanExpressions.pop();
                            constantBooleanExpressions.remove(leftEnd - 1);
                            resultStack.push(FALSE);
                            constantBooleanExpressions.push(new VariablesPair<PlcOperand, Ternary>(operand, FALSE));
                            return;
                        } else {
                            // With one side unknown the XOR is MAYBE, and the constant side's own
                            // entry is dropped, so unlike with AND and OR it is not reported.
                            if (leftResult==TRUE) {
                                constantBooleanExpressions.remove(leftEnd - 1);
                            }
                            if (rightResult==TRUE) {
                                constantBooleanExpressions.pop();
                            }
                            if (leftResult==FALSE) {
                                constantBooleanExpressions.remove(leftEnd - 1);
                            }
                            if (rightResult==FALSE) {
                                constantBooleanExpressions.pop();
                            }
                            resultStack.push(MAYBE);
                            return;
                        }
                    // Comparisons are evaluated as a whole by the abstract state; their operands
                    // are not visited, so no entries come from inside them.
                    case EQ:
                    case GT:
                    case GE:
                    case FEQ:
                    case FGT:
                    case FGE:
                        splitDependingOnCondition(operand, state);
                        return;
                    default:
                        // Operators that do not yield a boolean cannot form a condition here and
                        // raise an error.
                        throw new ShouldNotBeReachableError("Operation " + operand.getOperator() + " is not boolean.");
                }
            }

            // Records an entry only for TRUE or FALSE, but always pushes the result so resultStack
            // keeps one value per subexpression.
            private void splitDependingOnCondition(PlcOperand condition, AbstractionState state) {
                AbstractValue conditionAsSymbolicExpression = state.projectToAbstractValue(condition);
                switch (conditionAsSymbolicExpression.toTernary()) {
                    case FALSE:
                        constantBooleanExpressions.push(new VariablesPair<PlcOperand, Ternary>(condition,FALSE));
                        break;
                    case TRUE:
                        constantBooleanExpressions.push(new VariablesPair<PlcOperand, Ternary>(condition,TRUE));
                        break;
                }
                resultStack.push(conditionAsSymbolicExpression.toTernary());
            }
        });

        // When islastUnlessOfElselessCase holds and the single recorded entry is TRUE, nothing is
        // reported for this condition.
        if ((instruction.islastUnlessOfElselessCase() && constantBooleanExpressions.size()==1) && (constantBooleanExpressions.peek().right()== TRUE)) {
            return;
        }

        // Entries are reported from the bottom of the stack to the top; the Ternary name is
        // upper-cased with an English locale so the message text does not depend on the default
        // locale.
        for (Pair<PlcOperand, Ternary> p : constantBooleanExpressions) {
            problems.add(new ExpressionAlways(p.left().toString(), p.right().toString().toUpperCase(Locale.ENGLISH), p.left().getSourcePosition()));
        }
    }


    public class ExpressionAlways extends StaticAnalysisProblem.Message {
        public ExpressionAlways(String left, String right, SourcePosition pos) {
            super("Partial expression "+left+" is always evaluated to " + right, pos);
        }

        @Override
        public String getProblemIdentifier() {
            return "partial-expression-constant";
        }

        /**
         * A ConditionAlways from the full-expression checker at the same source position entails
         * this finding; any other problem falls back to the inherited rule.
         */
        @Override
        public boolean isEntailedBy(Problem p) {
            if (!(p instanceof ConstantFullExpressionChecker.ConditionAlways)) {
                return super.isEntailedBy(p);
            } else {
                if (!p.getSourcePosition().equals(getSourcePosition())) {
                    return false;
                } else {
                    return true;
                }
            }
        }
    }


    @Override
    public String getPropertyName() {
        return "Constant Partial Boolean Expressions";
    }
}
