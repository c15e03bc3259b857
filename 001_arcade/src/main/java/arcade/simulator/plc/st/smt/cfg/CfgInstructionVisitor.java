/*
 * Double dispatch over the six concrete node kinds: each node's accept calls the visit overload
 * for its own class.
 */
package arcade.simulator.plc.st.smt.cfg;

public interface CfgInstructionVisitor {
    void visit(CfgInstruction.Skip instruction);

    void visit(CfgInstruction.Assign instruction);

    void visit(CfgInstruction.AssignTop instruction);

    void visit(CfgInstruction.Branch instruction);

    void visit(CfgInstruction.Call instruction);

    void visit(CfgInstruction.Return instruction);
}
