/*
 * Checks every division inside assignment right-hand sides, branch conditions and call arguments,
 * and reports whether the divisor's abstract value at that edge may contain zero. The three
 * instruction hooks inherited from LocalPropertyChecker all hand their operands to checkOperand,
 * which walks the operand tree with a visitor. For each DIV node it projects the right operand
 * through the abstraction state and tests whether zero is a subset of that value. It then adds
 * either a DivisionByZero warning that carries the divisor's range or a SafeDivision note to the
 * shared problem list.
 */
package arcade.staticanalyzer.plc.problems;

import arcade.core.Problem;
import arcade.core.ProblemSeverity;
import arcade.core.Ternary;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.abstractiondomain.FloatInterval;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.plc.StaticAnalysisProblem;
import arcade.staticanalyzer.plc.abstractDomain.AbstractionState;
import arcade.staticanalyzer.plc.core.PlcCompactOperandVisitor;
import arcade.util.SourcePosition;

import java.util.List;
import java.util.Vector;

public class DivisionByZeroChecker extends LocalPropertyChecker {
	public class DivisionByZero extends StaticAnalysisProblem.Message {

		public DivisionByZero(final SourcePosition pos, final long min, final long max) {
			super("Possible division by zero since divisor evaluates to [" + min + ", " + max + "]", pos);
		}
		
		public DivisionByZero(final SourcePosition pos, final FloatInterval interval) {
			super("Possible division by zero since divisor evaluates to " + interval.toString(), pos);
		}
				
		@Override
		public String getProblemIdentifier() {
			return "div-by-zero";
		}
	}
	
	public class SafeDivision extends StaticAnalysisProblem.Message {

		public SafeDivision(final SourcePosition pos) {
			super("SAFE: Divisor cannot be 0", pos);
		}
		
		@Override
		public ProblemSeverity getSeverity() {
			return ProblemSeverity.SAFE;
		}
		
		@Override
		public String getProblemIdentifier() {
			return "div-by-zero";
		}
	}
	

	@Override
	protected void checkInstruction(final AbstractionState r, final SAEdge e, final List<Problem> problems, 
			final PlcIRInstruction.Assign instruction) {
		checkOperand(r, problems, instruction.getRhs());
	}

	@Override
	protected void checkInstruction(final AbstractionState r, final SAEdge e, final List<Problem> problems, 
			final PlcIRInstruction.BranchUnless instruction) {
		checkOperand(r, problems, instruction.getCondition());
	}

	@Override
	protected void checkInstruction(final AbstractionState r, final SAEdge e, final List<Problem> problems, 
			final PlcIRInstruction.Call instruction) {
		final Vector<PlcOperand> params = instruction.getParams();
		
		for (int i = 0; i < params.size(); i++) {
			final PlcOperand operand = params.get(i);
			// Null entries in the parameter vector are skipped, because checkOperand would call
			// accept on them.
			if (operand != null) {
				checkOperand(r, problems, operand);
			}
		}
	}

	/**
	 * The visitor descends through unary expressions, integer casts and both sides of binary
	 * expressions, so nested divisions such as a / (b / c) are each checked once.
	 */
	private void checkOperand(final AbstractionState r, final List<Problem> problems, final PlcOperand operand) {
		operand.accept(new PlcCompactOperandVisitor() {
			@Override
			public void visit(PlcOperand.Expression1 operand) {
				operand.getOperand().accept(this);
			}

			@Override
			public void visit(PlcOperand.Expression2 operand) {
				if (operand.getOperator() == AbstractOperation.OP2.DIV) {
					// The divisor is projected once here and reused by both the integer branch and
					// the real branch below.
					AbstractValue rhsValue = r.projectToAbstractValue(operand.getRightOperand()); 
					if (operand.getRightOperand().getElementaryType().isAnyInt()) {
						// couldBeTrue also accepts an undecided result, so a divisor whose value
						// cannot be shown to exclude zero is reported as a possible division by
						// zero.
						Ternary zeroTest = r.projectToAbstractValue(new PlcOperand.Int(0L)).binary_operation(AbstractOperation.OP2.SUBSETEQ, rhsValue).toTernary();
						
						AbstractValue min = rhsValue.unary_operation(AbstractOperation.OP1.MIN);
						AbstractValue max = rhsValue.unary_operation(AbstractOperation.OP1.MAX);

						// An integer division is reported only when the divisor's bounds reduce to
						// single integers. For example, a divisor projected to [-2, 3] gives a
						// warning that contains "[-2, 3]", while [1, 5] gives SafeDivision;
						// otherwise nothing is added.
						if (min.isSingleInteger() && max.isSingleInteger()) {
							if (zeroTest.couldBeTrue()) {
								problems.add(new DivisionByZero(operand.getSourcePosition(), min.toLong(), max.toLong()));
							} else {
								problems.add(new SafeDivision(operand.getSourcePosition()));
							}
						}
					}

					// Real divisors have no single-value requirement, so every real division gets
					// one of the two messages.
					if (operand.getRightOperand().getElementaryType().isAnyReal()) {
						Ternary zeroTest = r.projectToAbstractValue(new PlcOperand.Real(0.0)).binary_operation(AbstractOperation.OP2.SUBSETEQ, rhsValue).toTernary();

						FloatInterval interval = rhsValue.toFloatInterval();
						
						if (zeroTest.couldBeTrue()) {
							problems.add(new DivisionByZero(operand.getSourcePosition(), interval));
						} else {
							problems.add(new SafeDivision(operand.getSourcePosition()));
						}
					}
				}
				// Recursion runs after the check, so outer divisions are reported before the
				// divisions nested inside them.
				operand.getLeftOperand().accept(this);
				operand.getRightOperand().accept(this);
			}
			
			@Override
			public void visit(PlcOperand.IntCast operand) {
				operand.getOperand().accept(this);
			}
		});
	}

	@Override
	public String getPropertyName() {
		return "Divide By Zero";
	}
}
