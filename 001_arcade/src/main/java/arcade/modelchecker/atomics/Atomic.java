package arcade.modelchecker.atomics;

import arcade.core.Ternary;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.util.SMTRepresentable;

import com.microsoft.z3.BoolExpr;

/**
 * Basic expression which isn't composed of other atomic expressions.
 *
 */
public abstract class Atomic implements SMTRepresentable<BoolExpr> {

	/**
	 * Identifies the formula element this atomic belongs to and is fixed at construction.
	 */
	public final int formulaElementID;
	
	public Atomic(int formulaElementID) {
		this.formulaElementID = formulaElementID;
	}
	
	/**
	 * Determines the value of the expression
	 * @return Evaluation TRUE or FALSE
	 */
	public abstract Ternary getEvaluation();
	
	/**
	 * No-op by default; only subclasses that override it do anything.
	 */
	public void determineHardwareDependencies(int atomicID) {
		
	}
	
	/**
	 * The base version always throws AssertionError. It may only be called on subclasses that
	 * override it.
	 */
	public AbstractValue getAbstractValue(AbstractValue value)
	{
		throw new AssertionError();
	}

	/**
	 * The base version always throws AssertionError with the concrete class name.
	 */
	public PlcOperand toOperand() {
		throw new AssertionError(this.getClass().toString());
	}
	
}
