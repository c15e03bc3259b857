/*
 * Turns each output parameter of a call into an assignment that copies the callee's variable into
 * the caller's operand after the call. The operand is cast to LValue, so an operand that cannot be
 * assigned throws ClassCastException. Parameters that are not outputs are skipped.
 */
package arcade.simulator.plc.st.smt.cfg;

import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.util.TernaryConsumer;

/** Collects post-assignments of function block output parameters */
class PostAssignmentCollector implements TernaryConsumer<StorageClass, PlcVariable, PlcOperand> {
    final CfgInstruction.Call call;

    PostAssignmentCollector(CfgInstruction.Call call) {
        this.call = call;
    }

    @Override
    public void accept(StorageClass storageClass, PlcVariable variable, PlcOperand operand) {
        if (storageClass.isOutput()) {
            PlcIRInstruction.Assign asgn = new PlcIRInstruction.Assign((PlcOperand.LValue) operand, new PlcOperand.VarRef(variable));
            call.postAssignments.add(asgn);
        }
    }
}
