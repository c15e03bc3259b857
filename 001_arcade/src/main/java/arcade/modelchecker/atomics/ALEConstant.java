package arcade.modelchecker.atomics;

import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;

/**
 * Leaf expression. The same int is used for evaluation, printing and the Z3 encoding.
 */
public final class ALEConstant implements ArithmeticLogicExpression {

	private final int value;
		/**
		 * Creates a new instance, storing a constant.
		 * @param value Constant value
		 */
		public ALEConstant(int value) {
			this.value = value;
		}
		@Override
		public final int getValue() {
			return value;
		}
		
		@Override
		public String toString() {
			return Integer.toString(value);
		}
		@Override
		public IntExpr encodeInZ3(Context ctx) {
			// Encodes the constant as a Z3 integer literal.
			return ctx.mkInt(value);
		}
}
