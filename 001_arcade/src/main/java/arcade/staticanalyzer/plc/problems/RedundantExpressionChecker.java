/*
 * Reports two kinds of needless binary expressions in the operands an instruction reads. One kind
 * has textually identical operands. The other has one operand fixed at a value that settles the
 * result: 0 for AND, all ones for OR. For each assignment, branch or call, checkOperand walks the
 * operand tree with an anonymous visitor. The visitor uses the abstraction state passed in to ask
 * whether an operand is a single known integer. Each finding is appended to the shared problems
 * list.
 */
package arcade.staticanalyzer.plc.problems;

import arcade.core.Problem;
import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.plc.StaticAnalysisProblem;
import arcade.staticanalyzer.plc.abstractDomain.AbstractionState;
import arcade.staticanalyzer.plc.core.PlcCompactOperandVisitor;
import arcade.util.SourcePosition;

import java.util.List;
import java.util.Vector;

public class RedundantExpressionChecker extends LocalPropertyChecker {

    public class RedundantExpression extends StaticAnalysisProblem.Message {

        public RedundantExpression(SourcePosition pos) {
            super("Expression is redundant (both operands are equal)", pos);
        }

        public String getProblemIdentifier() {
            return "expression-redundant";
        }
    }

    public class AnnihilatedExpression extends StaticAnalysisProblem.Message {

        /**
         * The message shows the constant operand's value, printed using the type of the other
         * operand.
         */
        public AnnihilatedExpression(SourcePosition pos, AbstractValue av, PlcType type) {
            super("Expression is annihilated (other operand is always " + av.prettyPrintValue(type) + ")", pos);
        }

        public String getProblemIdentifier() {
            return "expression-annihilated";
        }

    }

    @Override
    protected void checkInstruction(AbstractionState r, SAEdge e,
            List<Problem> problems, PlcIRInstruction.Assign instruction) {
        // Only the right-hand side is read here, so the target of the assignment is never checked.
        checkOperand(r, problems, instruction.getRhs());
    }

    @Override
    protected void checkInstruction(AbstractionState r, SAEdge e,
            List<Problem> problems, PlcIRInstruction.BranchUnless instruction) {
        checkOperand(r, problems, instruction.getCondition());
    }

    @Override
    protected void checkInstruction(AbstractionState r, SAEdge e,
            List<Problem> problems, PlcIRInstruction.Call instruction) {
        Vector<PlcOperand> params = instruction.getParams();
        for (int i = 0; i < params.size(); i++) {
            PlcOperand operand = params.get(i);
            // A call can have null entries for parameters that are not passed, so those are
            // skipped.
            if (operand != null) {
                checkOperand(r, problems, operand);
            }
        }
    }

    /**
     * The visitor recurses into nested expressions. Every binary expression inside the operand is
     * checked against the same state r.
     */
    private void checkOperand(AbstractionState r, List<Problem> problems, PlcOperand operand) {
        operand.accept(new PlcCompactOperandVisitor() {
            @Override
            public void visit(PlcOperand.Expression1 operand) {
                operand.getOperand().accept(this);
            }

            private void doCheckEqual(PlcOperand left, PlcOperand right, PlcSourcePosition pos) {
                // Equality is decided by comparing the printed form of both operands. Two operands
                // that print the same, such as "a" and "a", count as equal even if they are
                // different objects.
                if (left.toString().equals(right.toString())) {
                    problems.add(new RedundantExpression(pos));
                }
            }

            private boolean doCheckAnnihilationRightConstant(PlcOperand left, AbstractValue right, int value) {
                PlcType leftType = left.getType();
                // Only bit and integer types are considered, so a REAL or STRING operand never
                // produces an annihilation report.
                if (!leftType.getElementaryType().isAnyBitOrInt()) {
                    return false;
                }
                // The target value is cast to the operand's width and signedness before comparing.
                // For example, -1 restricted to an unsigned 8-bit type becomes 255, which matches
                // a constant 255 in a BYTE OR. For AND, the value 0 stays 0 at every width.
                AbstractValue av = right.fromLong(value);
                av = av.restrict(leftType.getElementaryType().isSigned(), leftType.getBitSize());
                if (right.toLong() == av.toLong()) {
                    // The report sits at the position of the non-constant operand, not the whole
                    // expression.
                    problems.add(new AnnihilatedExpression(left.getSourcePosition(), right, left.getType()));
                    return true;
                }
                return false;
            }

            /**
             * Tests whether one of the operands is constantly the given value
             * (0 for AND, all 1 bits for OR).
             */
            private boolean doCheckAnnihilation(PlcOperand left, PlcOperand right, int value) {
                // The right operand is tried as the constant first. The left operand is only
                // examined if that attempt does not report.
                AbstractValue av = r.projectToAbstractValue(right);
                if (av.isSingleInteger()) {
                    // check left operand against condition
                    if (doCheckAnnihilationRightConstant(left, av, value)) {
                        return true;
                    }
                }

                av = r.projectToAbstractValue(left);
                if (av.isSingleInteger()) {
                    return doCheckAnnihilationRightConstant(right, av, value);
                }
                
                // Couldnt find evidence
                return false;
            }

            @Override
            public void visit(PlcOperand.Expression2 operand) {
                PlcOperand left = operand.getLeftOperand();
                PlcOperand right = operand.getRightOperand();
                // For these operators, equal operands give a fixed result. For example, a - a and
                // a XOR a are 0, a = a and a >= a are true, and a > a is false. Operators not
                // listed are only descended into.
                switch (operand.getOperator()) {
                    case SUB:
                    case XOR:
                    case EQ:
                    case GT:
                    case GE:
                    case FEQ:
                    case FGT:
                    case FGE:
                        doCheckEqual(left, right, operand.getSourcePosition());
                        break;
                    case AND:
                        // 0 & a == 0; a & a == a
                        if (doCheckAnnihilation(left, right, 0)) {
                            // An annihilated AND or OR returns early. Neither the equal-operand
                            // check nor the recursion into its operands runs in that case.
                            return;
                        }
                        doCheckEqual(left, right, operand.getSourcePosition());
                        break;
                    case OR:
                        // true | a == 1; a | a == a
                        if (doCheckAnnihilation(left, right, -1)) {
                            return;
                        }
                        doCheckEqual(left, right, operand.getSourcePosition());
                        break;
                }
                // The children are visited after the current node, so nested expressions such as
                // (a - a) + b are also checked.
                left.accept(this);
                right.accept(this);
            }

           @Override
            public void visit(PlcOperand.IntCast intCast) {
                // Casts are looked through, so the cast's operand is checked as if the cast were
                // absent.
                intCast.getOperand().accept(this);
            }
        } );
    }

    @Override
    public String getPropertyName() {
        return "Redundant Expression";
    }

}
