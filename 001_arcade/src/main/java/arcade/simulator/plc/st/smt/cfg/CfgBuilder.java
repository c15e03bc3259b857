/*
 * Turns the IR instructions of a function block into CfgInstruction nodes keyed by absolute
 * program counter and collects them in one Cfg. Subclasses create and fill `cfg` in their
 * constructors, so getCfg returns a usable result only after construction has finished. Each
 * protected build method adds one node, and every node that falls through names absPc+1 as its
 * successor. The translatedBlocks map is handed to every Call node, which reuses a callee's Cfg
 * from it or translates the callee through CfgFactory, which then stores the result in the same
 * map.
 */
package arcade.simulator.plc.st.smt.cfg;

import arcade.errors.NotImplementedError;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable.FunctionBlock;
import arcade.simulator.plc.PlcVariable.UnknownValue;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.st.PlcIRInstruction.Assign;
import arcade.simulator.plc.st.PlcIRInstruction.AssignTop;
import arcade.simulator.plc.st.PlcIRInstruction.BranchUnless;
import arcade.simulator.plc.st.PlcIRInstruction.Call;
import arcade.simulator.plc.st.PlcIRInstruction.Jump;
import arcade.simulator.plc.st.PlcIRInstruction.Return;
import arcade.simulator.plc.st.PlcSTProgramOrganizationUnit.FunctionBlockST;

import java.util.Map;

/**
 * Builds a CFG from the instructions of a function block. Invoked function blocks that are not yet
 * in {@code translatedBlocks} are translated on demand when a call is encountered.
 */
public class CfgBuilder {
    /**
     * Shared with CfgFactory and with every Call node built here, so a callee already present is
     * reused instead of being translated again.
     */
    protected final Map<FunctionBlock, Cfg> translatedBlocks;
    /**
     * Left null by the base constructor; each subclass constructor assigns it before building any
     * node.
     */
    protected Cfg cfg;

    public CfgBuilder(Map<FunctionBlock, Cfg> translatedBlocks) {
        this.translatedBlocks = translatedBlocks;
    }

    public Cfg getCfg() {
        return cfg;
    }

    protected void buildAssign(Assign instr, int absPc) {
        var cfgInstr = new CfgInstruction.Assign(absPc, instr.getLhs(), instr.getRhs(), absPc+1);
        cfg.addCfgInstruction(cfgInstr);
    }

    protected void buildAssignTop(AssignTop instr, int absPc) {
        var cfgInstr = new CfgInstruction.AssignTop(absPc, instr.getLhs(), absPc+1);
        cfg.addCfgInstruction(cfgInstr);
    }

    protected void buildBranchUnless(BranchUnless instr, int absPc) {
        // A BranchUnless falls through to absPc+1 when its condition holds and jumps to its target
        // otherwise, so the fall-through pc goes into the true slot.
        var cfgInstr = new CfgInstruction.Branch(absPc, instr.getCondition(), absPc+1, instr.getTarget());
        cfg.addCfgInstruction(cfgInstr);
    }

    protected void buildSkip(Jump instr, int absPc) {
        var cfgInstr = new CfgInstruction.Skip(absPc, instr.getTarget());
        cfg.addCfgInstruction(cfgInstr);
    }

    protected void buildReturn(int absPc) {
        var cfgInstr = new CfgInstruction.Return(absPc);
        cfg.addCfgInstruction(cfgInstr);
    }

    protected void buildCall(Call instr, int absPc) {
        // Building the node may translate the callee recursively before this node is added.
        var cfgInstr = new CfgInstruction.Call(absPc, instr, translatedBlocks, absPc+1);
        cfg.addCfgInstruction(cfgInstr);
    }

    public static class ST2CfgBuilder extends CfgBuilder {
        public ST2CfgBuilder(FunctionBlockST fb, Map<FunctionBlock, Cfg> translatedBlocks) {
            super(translatedBlocks);

            this.cfg = new Cfg(fb.getIdentifierName());
            this.cfg.setEntry(fb.getEntryOffset());

            // The relative index plus the entry offset gives the absolute pc: with entry offset
            // 10, the fourth instruction (relPc 3) lands at pc 13.
            for (int relPc = 0; relPc < fb.getInstructions().size(); relPc++) {
                int absPc = relPc + fb.getEntryOffset();

                buildInstruction(fb.instructions.get(relPc), absPc);
            }

            // Handle temporary variables: each one is reset in front of the current entry
            fb.forEach(var -> {
                if (var.getStorageType() == StorageClass.TEMP) {
                    // The temporary is assigned the result of its own makeRValue().
                    PlcIRInstruction.Assign asgn = new PlcIRInstruction.Assign(new PlcOperand.VarRef(var), var.makeRValue());
                    // Each temporary is prepended one pc before the current entry, and its
                    // successor is the old entry because buildAssign uses absPc+1. With entry 10
                    // and two temporaries, the chain is 8 → 9 → 10 and the entry ends at 8.
                    int newCfaEntry = cfg.getEntry() - 1;
                    buildAssign(asgn, newCfaEntry);
                    cfg.setEntry(newCfaEntry);
                }
            });
        }

        private void buildInstruction(PlcIRInstruction instr, int absPc) {
            // The cases are chosen by runtime type. Any instruction kind not listed here,
            // including AssignTop, throws NotImplementedError.
            if (instr instanceof Assign) {
                buildAssign((Assign) instr, absPc);
            } else if (instr instanceof BranchUnless) {
                buildBranchUnless((BranchUnless) instr, absPc);
            } else if (instr instanceof Jump) {
                buildSkip((Jump) instr, absPc);
            } else if (instr instanceof Call) {
                buildCall((Call) instr, absPc);
            } else if (instr instanceof Return) {
                buildReturn(absPc);
            } else {
                throw new NotImplementedError("Cannot translate " + instr + " to CFA representation yet");
            }
        }
    }

    /**
     * Builds the two-node Cfg of an unknown value: an AssignTop at the entry offset, followed by a
     * Return at the next pc.
     */
    public static class UnknownValue2CfgBuilder extends CfgBuilder {
        public UnknownValue2CfgBuilder(UnknownValue fb, Map<FunctionBlock, Cfg> translatedBlocks) {
            super(translatedBlocks);

            this.cfg = new Cfg(fb.getIdentifierName());
            this.cfg.setEntry(fb.getEntryOffset());

            var instr0 = fb.instructions.get(0);
            // These asserts run only when assertions are enabled. Without them, a wrong first
            // instruction fails at the cast below instead.
            assert instr0 instanceof PlcIRInstruction.AssignTop;
            buildAssignTop((PlcIRInstruction.AssignTop) instr0, fb.getEntryOffset());
            var instr1 = fb.instructions.get(1);
            assert instr1 instanceof Return;
            buildReturn(fb.getEntryOffset()+1);
            assert fb.tempVars.isEmpty();
        }

    }
}
