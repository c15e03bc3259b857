/*
 * Array of Z3 expressions whose indices line up with the concrete state's slots. copy creates a
 * new array that shares the expression objects.
 */
package arcade.simulator.plc.analyses.concolic_testing.states;

import com.microsoft.z3.Expr;

import java.util.Arrays;

public class SymbolicState {
	public Expr[] expressions;
	
	public SymbolicState(int n) {
		this.expressions = new Expr[n];
	}
	
	public SymbolicState copy() {
		SymbolicState ss = new SymbolicState(this.expressions.length);
		ss.expressions = Arrays.copyOf(this.expressions, this.expressions.length);
		return ss;
	}
	
	@Override
	public String toString() {
		return Arrays.toString(this.expressions);
	}
	
}
