/*
 * Rewrites an operand so that each local symbol belonging to the given function block's type
 * becomes a reference to that instance's same-named member; any other symbol or a bare type aborts
 * the mapping and yields null.
 */
package arcade.parser.plc.st;

import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperandMap;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.ProgramOrganizationUnit;

public class Resolve {
	/**
	 * Thrown inside the mapping callbacks only to unwind out of map, and caught below.
	 */
	private static class ResolveError extends RuntimeException {
		private static final long serialVersionUID = 320523334386426309L;
		public ResolveError() {
		}
	}
	
	public static PlcOperand resolveSymbolicExpression(PlcVariable.FunctionBlock fb, PlcOperand expression) {
		try {
			return expression.map(new PlcOperandMap() {
				@Override
				public PlcOperand apply(PlcOperand.LocalSymbol localSymbol) {
					ProgramOrganizationUnit.POUMember symbol = localSymbol.getSymbol();
					// Parent and block type are compared by identity, not by name.
					if (symbol.getParent() == fb.getType()) {
						return new PlcOperand.VarRef(fb.getMemberByName(symbol.getName()), localSymbol.getSourcePosition());
					}
					else throw new ResolveError();
				}
				@Override
				public PlcOperand apply(PlcOperand.JustType justType) {
					throw new ResolveError();
				}
			});
		}
		catch (Exception e) {
			// Symbols that cannot be resolved against the function block yield null
			return null;
		}
	}
	
}
