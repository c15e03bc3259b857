/*
 * Reports integer or bit-typed targets that may receive a value outside their type's range. The
 * targets are the left-hand sides of assignments and the input parameters of calls. Both paths
 * project the value through the abstraction state, skip bottom values and types that are not
 * integral, and convert the value with enforceType. They then compare its minimum and maximum
 * against the type's lower and upper bounds. Bounds equal to the interval domain's own extremes
 * are excluded from the comparison, so a value that is merely unbounded on one side is not
 * reported.
 */
package arcade.staticanalyzer.plc.problems;

import arcade.core.Problem;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcUnknownType;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.abstractiondomain.Interval;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.plc.StaticAnalysisProblem;
import arcade.staticanalyzer.plc.abstractDomain.AbstractionState;
import arcade.util.SourcePosition;

import java.util.List;

public class OverflowAssignChecker extends LocalPropertyChecker {
	/**
	 * Collapses a one-point range, so (5, 5) prints as "5" and (3, 7) prints as "3..7".
	 */
	protected static String prettyPrintRange(final long min, final long max) {
		if (min == max) {
			return "" + min;
		} else {
			return min + ".." + max;
		}
	}
	
	public static class OverflowAssign extends StaticAnalysisProblem.Message {
		
		public OverflowAssign(final PlcType.IntegralType lhs, final SourcePosition pos,
				final long min, final long max) {
			super("Assignment might lose precision: left hand side is of type "
					+ lhs.getIdentifierName() + "(" + lhs.lowerBound() + ".." + lhs.upperBound()
					+ "), right hand side evaluates to " + prettyPrintRange(min, max),
					pos);
		}

		@Override
		public String getProblemIdentifier() {
			return "overflow-assign";
		}
	}
	
	public static class OverflowInput extends StaticAnalysisProblem.Message {
		
		public OverflowInput(final PlcType.IntegralType parameterType, final String parameterName,
				final SourcePosition pos, final long min, final long max) {
			super("Passing this value might lose precision: parameter " + parameterName + " has type "
					+ parameterType.getIdentifierName() + "(" + parameterType.lowerBound() 
					+ ".." + parameterType.upperBound() + "), expression evaluates to "
					+ prettyPrintRange(min, max), pos);
		}

		@Override
		public String getProblemIdentifier() {
			return "overflow-parameter";
		}
	}
	
	@Override
	protected void checkInstruction(final AbstractionState state, final SAEdge e, final List<Problem> problems,
			final PlcIRInstruction.Call instruction) {
				// The callback receives each parameter's storage class, its declaration and the
				// argument operand; only scalar INPUT parameters are checked.
				instruction.eachParameter((storageClass, parameter, parameterValue) -> {
					if (storageClass == StorageClass.INPUT && parameter.getType().getElementaryType().isAnyScalar()) {
						AbstractValue value = state.projectToAbstractValue(parameterValue);
						
						// A bottom value has no range to compare, so the parameter is skipped.
						if (value.isBottomElement()) return;

						if (!parameter.getType().getElementaryType().isAnyBitOrInt()) return;
						// The cast relies on every bit or integer parameter type being a
						// PlcType.IntegralType.
						PlcType.IntegralType type = (PlcType.IntegralType)parameter.getType();
						
						if (type.getElementaryType().isAnyReal()) return;

						// The value is converted to the target's numeric kind before its bounds
						// are read.
						value = enforceType(value, type);
						
						long typeMin = type.lowerBound();
						long typeMax = type.upperBound();
						
						// Only MIN is tested for being a single integer; MAX is then read on that
						// basis.
						if (!value.isBottomElement() && value.unary_operation(AbstractOperation.OP1.MIN).isSingleInteger()) {
							long valueMin = value.unary_operation(AbstractOperation.OP1.MIN).toLong();
							long valueMax = value.unary_operation(AbstractOperation.OP1.MAX).toLong();
					
							// Example: with type bounds 0..255 and a value of 10..300, valueMax
							// 300 is above 255 and below Interval.getMaxValue(), so OverflowInput
							// reports "10..300".
							if ((valueMin < typeMin && valueMin > Interval.getMinValue()) 
									|| (valueMax > typeMax && valueMax < Interval.getMaxValue())) {
								problems.add(new OverflowInput(type, parameter.getIdentifierName(), parameterValue.getSourcePosition(), valueMin, valueMax));
							}
						}
					}
				});
	}

	@Override
	protected void checkInstruction(final AbstractionState r, final SAEdge e, final List<Problem> problems,
			final PlcIRInstruction.Assign instruction) {
		if (instruction.getLhs().getType().getElementaryType().isAnyScalar()) {
			AbstractValue rhs = r.projectToAbstractValue(instruction.getRhs());
 
			if (rhs.isBottomElement()) return;

			if (!instruction.getLhs().getType().getElementaryType().isAnyBitOrInt()) return;
			PlcType.IntegralType type = (PlcType.IntegralType)instruction.getLhs().getType();
			
			if (type.getElementaryType().isAnyReal()) return;

			rhs = enforceType(rhs, type);
			// Unlike the call path, this returns early when the converted value is bottom or has
			// no single-integer minimum.
			if (rhs.isBottomElement() || !rhs.unary_operation(AbstractOperation.OP1.MIN).isSingleInteger()) return;
			
			long typeMin = type.lowerBound();
			long typeMax = type.upperBound();
			
			long valueMin = rhs.unary_operation(AbstractOperation.OP1.MIN).toLong();
			long valueMax = rhs.unary_operation(AbstractOperation.OP1.MAX).toLong();
	
			// The same rule as the parameter check applies: a bound that sits at the domain's
			// extreme is not treated as an overflow.
			if ((valueMin < typeMin && valueMin > Interval.getMinValue()) 
					|| (valueMax > typeMax && valueMax < Interval.getMaxValue())) {
				problems.add(new OverflowAssign(type, instruction.getSourcePosition(), valueMin, valueMax));
			}
		}
	}
	
	/**
	 * An UNKNOWN type is first narrowed with selectBestType. Integer targets then apply
	 * REAL_TO_INT and real targets apply INT_TO_REAL, while other types return the value
	 * unchanged.
	 */
	private AbstractValue enforceType(AbstractValue v, final PlcType toType) {
		PlcType t = toType;
		if (t.getElementaryType() == PlcElementaryType.UNKNOWN) {
			final PlcUnknownType unknownType = (PlcUnknownType)t;
			t = unknownType.selectBestType();
		}
		
		PlcElementaryType elementaryType = t.getElementaryType();
		if (elementaryType.isAnyInt()) {
			v = v.unary_operation(AbstractOperation.OP1.REAL_TO_INT);
		} 
		
		if (elementaryType.isAnyReal()) {
			v = v.unary_operation(AbstractOperation.OP1.INT_TO_REAL);
		} 
		
		return v;
	};

	@Override
	public String getPropertyName() {
		// Label for this checker's property.
		return "Overflowing Assignment";
	}
}
