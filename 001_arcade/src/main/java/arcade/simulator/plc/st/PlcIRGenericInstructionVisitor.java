/*
 * Interprets one PLC IR instruction per visit call: it reads and writes operands through the
 * abstraction domain and then sets nextPC, which the caller reads afterwards. Sequential
 * instructions set nextPC to the current index plus one, jumps and taken branches set it to their
 * target, and Return sets Integer.MAX_VALUE. When a value is ambiguous, as with a MAYBE condition,
 * a non-single array index or a call returning a splitter, the visit stores a PlcSplitter and sets
 * nextPC to -1 so the caller can split the state before continuing. Most visits add one to nextPC,
 * so setNextPC must hold the current instruction's index before each visit.
 */
package arcade.simulator.plc.st;

import arcade.exceptions.SimulatorException;
import arcade.simulator.Simulator;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.splitter.PlcSplitter;
import arcade.simulator.plc.splitter.Predicate;
import arcade.simulator.plc.splitter.RefineReason;

import java.util.Vector;

public class PlcIRGenericInstructionVisitor implements PlcIRInstructionVisitor {


    /**
     * Domain used to turn operands into abstract values and to build constants and top elements.
     */
    protected AbstractValue abstractionDomain;
    private int nextPC;
    /**
     * Only assigned by visits that also set nextPC to -1; no visit here resets it to null, so it
     * is meaningful only right after a -1.
     */
    PlcSplitter splitter;
    static final boolean debug = false;
    private Simulator simulator;

    /**
     * Only the abstraction domain is taken from the hardware; the simulator and splitter stay null
     * until their setters are called, and Call, CallIndirect and CallSummary pass the simulator
     * on.
     */
    public PlcIRGenericInstructionVisitor(PlcGenericHardware plc) {
        abstractionDomain = plc.getAbstractionDomain();
    }

    /**
     * Get the index of the next pc that will be executed.
     *
     * @return the next pc
     */
    public int getNextPC() {
        return nextPC;
    }

    public void setSimulator(Simulator simulator) {
        this.simulator = simulator;
    }

    /**
     * Set the index of the next pc that will be executed.
     * nextPC can be set in ways outside of visit and must be set in visit.
     *
     * @param nextPC the next pc
     */
    public void setNextPC(int nextPC) {
        this.nextPC = nextPC;
    }

    public PlcSplitter getSplitter() {
        return splitter;
    }

    /**
     * Set the splitter for the abstraction Domain;
     * must be set if the abstractionDomain is refined.
     *
     * @param splitter the splitter
     */
    public void setSplitter(PlcSplitter splitter) {
        this.splitter = splitter;
    }

    @Override
    public void visit(PlcIRInstruction.Assign instr) {
        // The right side is made an rvalue before storing, so the left side receives a value
        // rather than an operand that refers to another variable.
        instr.getLhs().storeOperand(instr.getRhs().makeRValue());
        setNextPC(getNextPC() + 1);
    }

    @Override
    public void visit(PlcIRInstruction.Assume instr) {
        setNextPC(getNextPC() + 1);
    }

    @Override
    public void visit(PlcIRInstruction.Alias instr) {
        // Binds the pointer of P to the right side's variable itself instead of copying its value.
        instr.getP().getRef().set(instr.getRhs().getVar());
        setNextPC(getNextPC() + 1);
    }

    @Override
    public void visit(PlcIRInstruction.ArrayIndex instr) {
        AbstractValue index = instr.getIndex().asAbstractValue(abstractionDomain);
        // An index that covers several integers, e.g. the range 0..3, cannot pick one member, so
        // it is refined with the single-value predicate and execution stops here with -1.
        if (!index.isSingleInteger()) {
            setSplitter(index.refine(Predicate.singleValue, new RefineReason.ArrayAccess(instr.getArr().getVar(), instr.getIndex())));
            setNextPC(-1);
        } else {
            PlcVariable var = instr.getArr().getVar();
            assert var instanceof PlcVariable.ArrayVariable;
            PlcVariable.ArrayVariable arr = (PlcVariable.ArrayVariable) var;
            // Only one index is put in the vector, so isValidIndex and indexToLinearOffset are
            // called with a single index.
            Vector<Long> indices = new Vector<>();
            indices.add(index.toLong());
            // An out-of-bounds index throws, with the index printed in its operand type and the
            // array type's name.
            if (!arr.isValidIndex(indices)) {
                throw new SimulatorException(new StringBuilder("Array index ").
                        append(index.prettyPrintValue(instr.getIndex().getType())).
                        append(" out of bounds of ").
                        append(arr.getType().getIdentifierName()).toString(), instr.getSourcePosition());
            }

            int offset = arr.indexToLinearOffset(indices);
            instr.getP().getRef().set(arr.getMemberByIndex(offset));
            setNextPC(getNextPC() + 1);
        }
    }

    @Override
    public void visit(PlcIRInstruction.Member instr) {
        PlcVariable var = instr.getStruct().getVar();
        assert var instanceof PlcVariable.StructuredVariable;
        PlcVariable.StructuredVariable struct = (PlcVariable.StructuredVariable) var;
        instr.getP().getRef().set(struct.getMemberByIndex(instr.getMemberIndex()));
        setNextPC(getNextPC() + 1);
    }

    @Override
    public void visit(PlcIRInstruction.Jump instr) {
        setNextPC(instr.getTarget());
    }

    @Override
    public void visit(PlcIRInstruction.Call instr) {
        // The cast assumes the callee operand always resolves to a function block variable.
        PlcVariable.FunctionBlock var = (PlcVariable.FunctionBlock) instr.getCallee().getVar();

        // Do not generate intermediate states for function blocks declared in other sources.
        if (!var.getType().getSourcePosition().getSourceDescriptor().equals(instr.getSourcePosition().getSourceDescriptor())) {
            var.generateIntermediateStates = false;
        }
        // Arcade.Assert is evaluated here instead of being called: its condition is the parameter
        // at the position of the member named "Condition".
        if (var.getType().getFullyQualifiedName().equals("Arcade.Assert")) {
            int conditionIndex = var.getMemberIndexByName("Condition");
            PlcOperand conditionOp = instr.params.get(conditionIndex);
            AbstractValue evaluatedCondition = conditionOp.makeRValue().asAbstractValue(abstractionDomain);
            // NIL and FALSE abort the simulation, MAYBE requests a split with -1, TRUE moves on;
            // each case returns, so the block is never called normally.
            switch (evaluatedCondition.toTernary()) {
                case NIL:
                    throw new SimulatorException("NIL in Arcade.Assert");
                case FALSE:
                    throw new SimulatorException(new StringBuilder("Assertion failed: ").append(conditionOp).toString(),
                            instr.getSourcePosition());
                case MAYBE:
                    setSplitter(evaluatedCondition.refine(Predicate.singleValue,
                            new RefineReason.ConditionalControlFlow()));
                    setNextPC(-1);
                    return;
                case TRUE:
                default:
                    setNextPC(getNextPC() + 1);
                    return;
            }
        }

        // A non-null splitter means the callee itself needed a refinement, so the caller must
        // split before re-running this call.
        PlcSplitter newSplitter = var.call(instr.getParams(), simulator);
        if (newSplitter != null) {
            setSplitter(newSplitter);
            setNextPC(-1);
        } else {
            setNextPC(getNextPC() + 1);
        }
    }

    @Override
    public void visit(PlcIRInstruction.CallIndirect instr) {
        PlcVariable.FunctionBlock var = (PlcVariable.FunctionBlock) instr.getCallee().getVar();
        PlcSplitter newSplitter = var.call(instr.getParams(), simulator);
        if (newSplitter != null) {
            setSplitter(newSplitter);
            setNextPC(-1);
        } else {
            setNextPC(getNextPC() + 1);
        }
    }

    @Override
    public void visit(PlcIRInstruction.CallSummary instr) {
        PlcSTProgramOrganizationUnit.FunctionBlockST block = (PlcSTProgramOrganizationUnit.FunctionBlockST) instr.getCallee().getVar();

        // Only when a rebuild is needed is the block's body run; otherwise the value of the
        // modular abstraction variable is assigned to the block as a summary of its effect.
        if (instr.isCausingRebuild()) {
            PlcSplitter newSplitter = block.call(instr.getParams(), simulator);
            if (newSplitter != null) {
                setSplitter(newSplitter);
                setNextPC(-1);
            } else {
                setNextPC(getNextPC() + 1);
            }
        } else {
            block.assignValue(instr.modularAbstractionVariable.makeRValue());
            setNextPC(getNextPC() + 1);
        }
    }

    /**
     * Computes the next pc for a branch taken unless its condition holds: TRUE falls through to
     * the next index and FALSE jumps to the target, each first setting its coverage variable to 1
     * when one is present; MAYBE records a refinement and returns -1.
     */
    private int doJumpNotConditional(PlcIRInstruction.BranchUnless instr, AbstractValue condition) {
        switch (condition.toTernary()) {
            case NIL:
                throw new SimulatorException("should not be reachable: NIL value");
            case TRUE:
                if (instr.variableForBranchTrueCoverage != null) {
                    instr.variableForBranchTrueCoverage.storeOperand(abstractionDomain.fromLong(1L));
                }
                return getNextPC() + 1;
            case MAYBE:
                setSplitter(condition.refine(Predicate.singleValue,
                        new RefineReason.ConditionalControlFlow()));
                return -1;
            case FALSE:
                if (instr.variableForBranchFalseCoverage != null) {
                    instr.variableForBranchFalseCoverage.storeOperand(abstractionDomain.fromLong(1L));
                }
                return instr.getTarget();
            default:
                throw new AssertionError();
        }
    }

    @Override
    public void visit(PlcIRInstruction.BranchUnless instr) {
        AbstractValue condAv = instr.getCondition().asAbstractValue(abstractionDomain);
        setNextPC(doJumpNotConditional(instr, condAv));
    }

    @Override
    public void visit(PlcIRInstruction.BranchUnlessOrBooleanAbstraction instr) {
        // Shares the logic of BranchUnless through doJumpNotConditional.
        AbstractValue condAv = instr.getCondition().asAbstractValue(abstractionDomain);
        setNextPC(doJumpNotConditional(instr, condAv));
    }

    @Override
    public void visit(PlcIRInstruction.Return instr) {
        // generate next pc
        setNextPC(Integer.MAX_VALUE);
    }

    @Override
    public void visit(PlcIRInstruction.AssignTop instr) {
        // The cast assumes the left side is a variable reference, whose variable decides which top
        // element is stored.
        instr.getLhs().storeOperand(abstractionDomain.getTopElement(((PlcOperand.VarRef) instr.getLhs()).getVar()));
        setNextPC(getNextPC() + 1);
    }


    @Override
    public void visit(PlcIRInstruction.TransferFunction transferFunction) {
        // Widening hints change no value and only advance the pc.
        if (!transferFunction.isWideningHint()) {
            PlcOperand.LValue lhs = transferFunction.getLhs();
            AbstractValue av = transferFunction.getParam().makeRValue().asAbstractValue(abstractionDomain);
            // The transfer function gets the target, the domain and the parameter's abstract
            // value; its result is stored using the left side's type.
            av = transferFunction.getFunction().call(lhs, abstractionDomain, av);
            transferFunction.getLhs().storeOperand(new PlcOperand.AbstractValueOp(av, lhs.getType()));
        }
        // generate next pc
        setNextPC(getNextPC() + 1);
    }


}
