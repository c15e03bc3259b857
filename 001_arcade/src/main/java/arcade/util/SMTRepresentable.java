package arcade.util;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;

/**
 * Declares a type to be SMT encodable.
 * 
 *
 * @param <ExprType> Defines to which Z3 type this class can be decoded, e.g. {@link BoolExpr}
 */
public interface SMTRepresentable<ExprType extends Expr> {

	/**
	 * Encodes this object using Z3.
	 * 
	 * @param ctx Z3 context used for this encoding.
	 * @return this object as Z3 term.
	 */
	public ExprType encodeInZ3( Context ctx );

}
