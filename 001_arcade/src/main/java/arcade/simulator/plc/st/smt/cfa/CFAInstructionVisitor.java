/*
 * A visitor interface with one visit overload per CFAInstruction subclass, seven in all. Each
 * accept calls visitor.visit(this), and Java picks the overload from the static type of this.
 * CompactCFAInstructionVisitor gives every overload an empty body, so a subclass can override only
 * the cases it needs.
 */
package arcade.simulator.plc.st.smt.cfa;

public interface CFAInstructionVisitor {

    public void visit(CFAInstruction.Assign instr);

    public void visit(CFAInstruction.AssignTop instr);

    public void visit(CFAInstruction.Assume instr);

    public void visit(CFAInstruction.Call instr);

    public void visit(CFAInstruction.Skip instr);

    public void visit(CFAInstruction.Sequence instr);

    public void visit(CFAInstruction.Choice instr);

    public static class CompactCFAInstructionVisitor implements CFAInstructionVisitor {

        @Override
        public void visit(CFAInstruction.Assign instr) {}

        @Override
        public void visit(CFAInstruction.AssignTop instr) {}

        @Override
        public void visit(CFAInstruction.Assume instr) {}

        @Override
        public void visit(CFAInstruction.Call instr) {}

        @Override
        public void visit(CFAInstruction.Skip instr) {}

        @Override
        public void visit(CFAInstruction.Sequence instr) {}

        @Override
        public void visit(CFAInstruction.Choice instr) {}
    }
}
