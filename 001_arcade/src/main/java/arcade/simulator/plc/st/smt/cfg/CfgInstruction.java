/*
 * Defines the node types of the control flow graph. Each node stores the pc it sits at and reports
 * its successor pcs through getDstPcs. It can be copied under a pc renaming with updatePc, and
 * accept dispatches to the visit overload for its concrete class. Skip, Assign, AssignTop and Call
 * have one successor, Branch has up to two, and Return has none.
 */
package arcade.simulator.plc.st.smt.cfg;

import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperand.IntCast;
import arcade.simulator.plc.PlcOperand.LValue;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.PlcVariable.FunctionBlock;
import arcade.simulator.plc.st.PlcIRInstruction;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class CfgInstruction {
    /**
     * Absolute pc of this node in its Cfg.
     */
    protected int srcPc;

    public CfgInstruction(int srcPc) {
        this.srcPc = srcPc;
    }

    public int getSrcPc() {
        return srcPc;
    }

    public abstract Set<Integer> getDstPcs();

    /**
     * Returns a new node with srcPc and every successor mapped through pcUpdates, and leaves the
     * receiver unchanged. The map must contain all of these pcs, because a missing key yields null
     * and unboxing it into an int throws NullPointerException.
     */
    public abstract CfgInstruction updatePc(Map<Integer, Integer> pcUpdates);

    public abstract void accept(CfgInstructionVisitor visitor);

    /**
     * Base for nodes with a single successor, which getDstPcs returns as a one-element set.
     */
    public static abstract class BasicCfgInstruction extends CfgInstruction {
        protected int dstPc;
        public BasicCfgInstruction(int srcPc, int dstPc) {
            super(srcPc);
            this.dstPc = dstPc;
        }
        public int getDstPc() { return dstPc; }

        @Override
        public Set<Integer> getDstPcs() {
            return Collections.singleton(dstPc);
        }

    }

    public static class Skip extends BasicCfgInstruction {
        public Skip(int srcPc, int dstPc) {
            super(srcPc, dstPc);
        }
        @Override public String toString() {
            return "goto " + dstPc;
        }

        @Override
        public CfgInstruction updatePc(Map<Integer, Integer> pcUpdates) {
            return new Skip(pcUpdates.get(srcPc), pcUpdates.get(dstPc));
        }

        @Override
        public void accept(CfgInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class Assign extends BasicCfgInstruction {
        private final LValue lhs;
        private final PlcOperand rhs;

        public Assign(int srcPc, LValue lhs, PlcOperand rhs, int dstPc) {
            super(srcPc, dstPc);
            this.lhs = lhs;
            // When the elementary types differ, the right side is wrapped in an IntCast to the
            // left side's type. getRhs may therefore return a wrapper rather than the operand that
            // was passed in.
            if (rhs.getElementaryType() == lhs.getElementaryType())
                this.rhs = rhs;
            else
                this.rhs = new IntCast(rhs, lhs.getType());
        }

        @Override public String toString() {
            return lhs + " := " + rhs;
        }

        public LValue getLhs() { return lhs; }

        public PlcOperand getRhs() { return rhs; }

        @Override
        public CfgInstruction updatePc(Map<Integer, Integer> pcUpdates) {
            // The stored rhs, which may already be an IntCast, goes through the constructor's type
            // check again.
            return new Assign(
                    pcUpdates.get(srcPc), lhs, rhs, pcUpdates.get(dstPc)
            );
        }

        @Override
        public void accept(CfgInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Assigns an unconstrained value to lhs and prints as "lhs := ?". It carries no right side.
     */
    public static class AssignTop extends BasicCfgInstruction {
        private final LValue lhs;

        public AssignTop(int srcPc, LValue lhs, int dstPc) {
            super(srcPc, dstPc);
            this.lhs = lhs;
        }

        @Override public String toString() {
            return lhs + " := ?";
        }

        public LValue getLhs() { return lhs; }

        @Override
        public CfgInstruction updatePc(Map<Integer, Integer> pcUpdates) {
            return new AssignTop(
                    pcUpdates.get(srcPc), lhs, pcUpdates.get(dstPc)
            );
        }

        @Override
        public void accept(CfgInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Two-way conditional: dstPcTrue is taken when the condition holds, and dstPcFalse otherwise.
     */
    public static class Branch extends CfgInstruction {
        private final PlcOperand condition;
        private int dstPcTrue, dstPcFalse;

        public Branch(int srcPc, PlcOperand condition, int dstPcTrue, int dstPcFalse) {
            super(srcPc);
            this.condition = condition;
            this.dstPcTrue = dstPcTrue;
            this.dstPcFalse = dstPcFalse;
        }

        public PlcOperand getCondition() { return condition; }
        public int getDstPcTrue() { return dstPcTrue; }
        public int getDstPcFalse() { return dstPcFalse; }

        @Override public String toString() {
            return "if (" + condition.toString() + ") goto " + dstPcTrue + " else " + dstPcFalse;
        }

        @Override
        public CfgInstruction updatePc(Map<Integer, Integer> pcUpdates) {
            return new Branch(
                    pcUpdates.get(srcPc), condition, pcUpdates.get(dstPcTrue), pcUpdates.get(dstPcFalse)
            );
        }

        @Override
        public void accept(CfgInstructionVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public Set<Integer> getDstPcs() {
            // When both targets are equal the set has one element, so callers cannot count on
            // getting two successors.
            return Stream.of(dstPcTrue, dstPcFalse).collect(Collectors.toSet());
        }
    }

    public static class Call extends BasicCfgInstruction {
        /**
         * Points to the callee's Cfg object itself, not a copy, so several Call nodes may refer to
         * the same callee.
         */
        private final Cfg callee;
        // Assignments before a call, to update the input variables of the FB call
        Vector<PlcIRInstruction.Assign> preAssignments;
        // Assignments after a call, to read back the output variables of the FB call
        Vector<PlcIRInstruction.Assign> postAssignments;

        public Call(int srcPc, Cfg callee, Vector<PlcIRInstruction.Assign> preAssignments, Vector<PlcIRInstruction.Assign> postAssignments, int dstPc) {
            super(srcPc, dstPc);
            this.callee = callee;
            this.preAssignments = preAssignments;
            this.postAssignments = postAssignments;
        }
        /**
         * Resolves the callee from translatedBlocks, translating it if it is missing. It then
         * walks the call's parameters twice, filling the input list first and the output list
         * second.
         */
        public Call(int srcPc, PlcIRInstruction.Call instr, Map<FunctionBlock, Cfg> translatedBlocks, int dstPc) {
            super(srcPc, dstPc);
            PlcVariable calleeVar = instr.getCallee().getVar();

            if (translatedBlocks.containsKey(calleeVar))
                this.callee = translatedBlocks.get(calleeVar);
            else {
                // Without assertions enabled, a callee that is not a FunctionBlock fails at the
                // cast below.
                assert calleeVar instanceof FunctionBlock;
                this.callee = CfgFactory.createCfg((FunctionBlock) calleeVar, translatedBlocks);
            }

            // Each list must exist before eachParameter runs, because the collector appends to
            // this Call's field while the constructor is still running.
            this.preAssignments = new Vector<>();
            instr.eachParameter(new PreAssignmentCollector(this));

            this.postAssignments = new Vector<>();
            instr.eachParameter(new PostAssignmentCollector(this));

        }

        public Cfg getCallee() { return callee; }

        @Override
        public String toString() {
            return "CALL " + callee.name + "{" + preAssignments + "}{" + postAssignments + "}";
        }

        @Override
        public CfgInstruction updatePc(Map<Integer, Integer> pcUpdates) {
            // The new node shares the same callee and the same two Vector objects, so a later
            // change to either list shows up in both nodes.
            return new Call(
                    pcUpdates.get(srcPc), callee, preAssignments, postAssignments, pcUpdates.get(dstPc)
            );
        }

        @Override
        public void accept(CfgInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Terminal node: getDstPcs is empty, so a traversal stops here.
     */
    public static class Return extends CfgInstruction {
        public Return(int srcPc) {
            super(srcPc);
        }
        @Override
        public String toString() {
            return "RETURN";
        }

        @Override
        public CfgInstruction updatePc(Map<Integer, Integer> pcUpdates) {
            return new Return(pcUpdates.get(srcPc));
        }

        @Override
        public void accept(CfgInstructionVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public Set<Integer> getDstPcs() {
            return Collections.emptySet();
        }
    }
}
