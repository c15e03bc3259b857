/*
 * For each array-index instruction, the checker takes the index operand's abstract value in the
 * current state and compares its minimum and maximum against the array type's range. It records
 * the outcome as one of three messages, all with the identifier "arr-out-of-bounds". An
 * unknown-range warning is used when the index is bottom or the range is a dummy. An out-of-bounds
 * warning is used when either extreme fails the range check, and a SAFE message is used otherwise.
 * Each call that gets past the cast to an array type adds exactly one message.
 */
package arcade.staticanalyzer.plc.problems;

import arcade.core.Problem;
import arcade.core.ProblemSeverity;
import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcTypeArray;
import arcade.simulator.plc.PlcUnknownType;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.plc.StaticAnalysisProblem;
import arcade.staticanalyzer.plc.abstractDomain.AbstractionState;
import arcade.util.SourcePosition;

import java.util.List;
import java.util.Vector;

public class ArrayIndexOutOfBoundsChecker extends LocalPropertyChecker {
	@Override
	protected void checkInstruction(AbstractionState r, SAEdge e, List<Problem> problems, PlcIRInstruction.ArrayIndex instr) {

		PlcOperand.Var array = instr.getArr();
		PlcOperand index = instr.getIndex();

		// get the abstract value of the index in the current state
		AbstractValue abstractIndex = r.projectToAbstractValue(index);
		PlcType type = array.getType();

		// When the variable's elementary type is unknown, its declared type is treated as a
		// PlcUnknownType, and the best candidate type is chosen before the cast to an array type
		// below.
		if ((array.getElementaryType() == PlcElementaryType.UNKNOWN)) {
			PlcUnknownType uT = (PlcUnknownType) type;
			type = uT.selectBestType();
		}

		assert(type instanceof PlcTypeArray);
		PlcTypeArray arrayType = (PlcTypeArray) type;

		// check for bottom case
		if (abstractIndex.isBottomElement()) {
			// A bottom index offers no bounds to compare.
			problems.add(new UnknownArrayRange(arrayType, instr.getSourcePosition()));
			return;
		}

		// Arrays with a dummy range have no bounds to compare either, so the access may be out of
		// bounds.
		if (arrayType.containsDummyRange()) {
			problems.add(new UnknownArrayRange(arrayType, instr.getSourcePosition()));
			return;
		}
		
		// Only the first index position is filled, so the range check sees a one-element index
		// vector. The same vector is reused for the maximum.
		Vector<Long> indices = new Vector<Long>();
		indices.add(abstractIndex.unary_operation(AbstractOperation.OP1.MIN).toLong());
		  
		long min = indices.get(0);
		// check the right range
		boolean oob = false;
		// Either extreme failing marks the access as out of bounds. For example, an index in [0,
		// 10] checked against valid indices 1..10 fails on the minimum 0, and the message reports
		// [0, 10].
		if (!arrayType.isValidIndex(indices)) {
			oob = true;
		}
		
		// Overwriting element 0 keeps the vector at one element for the second range check.
		indices.set(0, abstractIndex.unary_operation(AbstractOperation.OP1.MAX).toLong());
		long max = indices.get(0);
		if (!arrayType.isValidIndex(indices)) {
			oob = true;
		}
		
		PlcSourcePosition pos = instr.getSourcePosition();

		// In-bounds results are added to the problem list too, with SAFE severity, so every
		// analysed access produces a message.
		if (oob) {
			problems.add(new ArrayIndexOutOfBounds(arrayType, min, max, pos));
		} else {
			problems.add(new ArrayIndexSafe(arrayType, min, max, pos));
		}
	}

	@Override
	public String getPropertyName() {
		return "Array Index Out Of Bounds";
	}

	/**
	 * Warning
	 */
	public class ArrayIndexOutOfBounds extends StaticAnalysisProblem.Message {

		public ArrayIndexOutOfBounds(PlcTypeArray type, long indexMin, long indexMax, SourcePosition pos) {
			super("This expression evaluates to [" + indexMin + ", " + indexMax + "] which is out bounds of "
					+ type.getAnonymousIdentifierName(), pos);
		}

		@Override
		public String getProblemIdentifier() {
			return "arr-out-of-bounds";
		}
	}

	public class ArrayIndexSafe extends StaticAnalysisProblem.Message {

		public ArrayIndexSafe(PlcTypeArray type, long indexMin, long indexMax, SourcePosition pos) {
			super("SAFE: This expression evaluates to [" + indexMin + ", " + indexMax + "] which is in bounds of "
					+ type.getAnonymousIdentifierName(), pos);
		}

		@Override
		public ProblemSeverity getSeverity() {
			return ProblemSeverity.SAFE;
		}

		@Override
		public String getProblemIdentifier() {
			return "arr-out-of-bounds";
		}
	}

	/**
	 * Warning
	 */
	public class UnknownArrayRange extends StaticAnalysisProblem.Message {

		/**
		 * Used for both bottom indices and dummy ranges, because neither case gives numbers to
		 * report.
		 */
		public UnknownArrayRange(PlcTypeArray type, SourcePosition pos) {
			super("Unknown array range for type " + type.getAnonymousIdentifierName()
					+ ". The expression may access the array out of bounds.", pos);
		}

		@Override
		public String getProblemIdentifier() {
			return "arr-out-of-bounds";
		}
	}

}
