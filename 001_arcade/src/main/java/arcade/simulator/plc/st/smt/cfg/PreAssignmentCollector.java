/*
 * Turns each input parameter of a call into an assignment from the caller's operand to the
 * callee's variable, appended to the Call's preAssignments. A parameter whose storage class is
 * both input and output also lands in the post-assignment list.
 */
package arcade.simulator.plc.st.smt.cfg;

import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.util.TernaryConsumer;

/** Collects pre-assignments of function block parameters */
class PreAssignmentCollector implements TernaryConsumer<StorageClass, PlcVariable, PlcOperand> {
    final CfgInstruction.Call call;

    PreAssignmentCollector(CfgInstruction.Call call) {
        this.call = call;
    }

    @Override
    public void accept(StorageClass storageClass, PlcVariable variable, PlcOperand operand) {
        if (storageClass.isInput()) {
            PlcIRInstruction.Assign asgn = new PlcIRInstruction.Assign(new PlcOperand.VarRef(variable), operand);
            call.preAssignments.add(asgn);
        }
    }
}
