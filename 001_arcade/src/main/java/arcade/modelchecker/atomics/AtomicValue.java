/*
 * Constant true or false atomic: the three-valued evaluation, abstract value, PLC operand, text
 * and Z3 form all come from the one stored flag, with true as 1 and false as 0 in the numeric
 * forms.
 */
package arcade.modelchecker.atomics;

import arcade.core.Ternary;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.abstractiondomain.AbstractValue;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;

/** Atomic with a constant value of 1 or 0 (true or false).
 */
public class AtomicValue extends Atomic {
    private final boolean value;

    public AtomicValue(int formulaElementID, boolean value) {
        super(formulaElementID);
        this.value = value;
    }

    @Override
    public final Ternary getEvaluation() { return value ? Ternary.TRUE : Ternary.FALSE; }

    @Override
    public AbstractValue getAbstractValue(AbstractValue domain) {
        // fromLong is called on the given domain with 1 for true or 0 for false.
        return domain.fromLong(value ? 1 : 0);
    }

    @Override
    public PlcOperand toOperand() {
        return new PlcOperand.Int(value ? 1 : 0);
    }

    @Override
    public String toString() {
        return Boolean.toString(value);
    }

    @Override
    public BoolExpr encodeInZ3(Context context) {
        // Encoded as a Z3 boolean literal, not as the integer 1 or 0 used by the numeric forms
        // above.
        return context.mkBool(value);
    }
}
