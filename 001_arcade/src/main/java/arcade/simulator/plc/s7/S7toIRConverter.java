/*
 * Translates a sequence of S7 statement-list instructions into a list of IR instructions by
 * visiting each S7 instruction in address order and appending IR assignments, branches, calls and
 * returns. The four accumulators and the status bits are modelled as IR variables, while the RLO
 * is mostly carried as a symbolic expression in rloAccumulator and is written to a variable only
 * where an analysis asks for it. Analyses built over the same program decide which addresses are
 * unreachable, which bit instructions start a new logic chain, what type each accumulator holds,
 * which status bits are live and where the RLO must be stored or reloaded. Jumps are emitted with
 * S7 addresses and rewritten to IR indices after the whole program has been visited.
 */
package arcade.simulator.plc.s7;

import arcade.errors.NotImplementedError;
import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperand.Expression1;
import arcade.simulator.plc.PlcOperand.Expression2;
import arcade.simulator.plc.PlcOperand.Int;
import arcade.simulator.plc.PlcOperand.IntCast;
import arcade.simulator.plc.PlcOperand.Label;
import arcade.simulator.plc.PlcOperand.VarRef;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.PlcVariable.AbstractValueVariable;
import arcade.simulator.plc.PlcVariable.GenericIRFunctionBlock;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.IntValue;
import arcade.simulator.plc.generic.PlcILGenericInstructionVisitor;
import arcade.simulator.plc.s7.PlcS7Instruction.AccumulatorInstruction;
import arcade.simulator.plc.s7.PlcS7Instruction.CounterInstruction;
import arcade.simulator.plc.s7.PlcS7Instruction.IntegerMathInstruction;
import arcade.simulator.plc.s7.PlcS7Instruction.LoadAndTransferInstruction;
import arcade.simulator.plc.s7.PlcS7Instruction.LogicControlInstruction;
import arcade.simulator.plc.s7.PlcS7Instruction.LogicControlInstruction.JumpList;
import arcade.simulator.plc.s7.PlcS7Instruction.ProgramControlInstruction;
import arcade.simulator.plc.s7.PlcS7Instruction.WordLogicInstruction;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.st.PlcIRInstruction.Assign;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;

/**
 * One converter handles one program: convert builds the IR once and caches it, and
 * getNewTemporaryVariables and addLocalVars then report the variables the generated IR needs
 * declared.
 */
public class S7toIRConverter extends PlcS7CompactInstructionVisitor {

    /**
     * The S7 instructions indexed by address; an instruction's address is its position here, which
     * is what labelMap values and the jump targets refer to.
     */
    private Vector<PlcS7Instruction> program;
    /**
     * Maps label names to S7 addresses; every jump takes its target from here and keeps that S7
     * address until fixJumps translates it.
     */
    private Map<String, Integer> labelMap;

    //The list that gets filled by the visiting methods.
    protected final Vector<PlcIRInstruction> instructions;

    //The accumulators
    private AbstractValueVariable accu0;
    private AbstractValueVariable accu1;
    private AbstractValueVariable accu2;
    private AbstractValueVariable accu3;
    /**
     * Operand wrappers created once per accumulator and reused by every generated expression; the
     * word logic visit relies on this when it compares an operand with accu1Ref by identity.
     */
    private VarRef accu0Ref;
    private VarRef accu1Ref;
    private VarRef accu2Ref;
    private VarRef accu3Ref;

    //The rlo accumulator, it's possible that this is an expression instead of a variable or constant.
    protected PlcOperand rloAccumulator;

    //Required for handling of jumps and calls
    private Set<Integer> jumpsToFix;
    /**
     * Entry n is the IR index where the code for S7 instruction n starts; convert adds one entry
     * per address, unreachable ones included, and fixJumps reads it.
     */
    private Vector<Integer> s7InstructionInIRInstructionIntegers;
    /**
     * Index the next appended IR instruction will get; addJump records it and the CC skip label is
     * computed from it, so it must match the list position.
     */
    private int currentIRInstructionIndex;
    //The address of the instruction being visited at the moment.
    protected int currentAddress;

    /**
     * IR indices of block-end placeholders, a Return or a BranchUnless with a dummy label, which
     * fixJumps retargets to the final Return.
     */
    private Set<Integer> jumpsToReturnFix;

    //Variables related to nesting
    private NestingStack nestingStack;
    /**
     * Pending left side of an OR of AND groups, built by operand-less O instructions; VOID_ACC
     * means nothing is pending, and handleOr folds it into rloAccumulator.
     */
    protected PlcOperand orExpression;

    /**
     * Blocks called by CALL, CC or UC, handed out by addLocalVars; the set is created in convert,
     * so it is null until the first conversion.
     */
    private Set<PlcVariable> functionBlocksToAdd;

    /**
     * Suffix for the next ___TEMP name, giving each temporary of a conversion a distinct name.
     */
    private int temporaryVariableCounter;
    /**
     * Every TEMP variable the generated code uses: the accumulators, CC0, CC1, OV, STA, each
     * issued temporary and each nesting stack variable.
     */
    protected final Set<PlcVariable> newTemporaryVariables;

    /**
     * Variable for explicit RLO stores and loads, used only where explicitRloSaveAnalysis asks for
     * it; it is LOCAL and reported by addLocalVars.
     */
    private AbstractValueVariable rloBit;

    //Status bits that always exist
    private AbstractValueVariable staBit;
    private AbstractValueVariable cc0Bit;
    private AbstractValueVariable cc1Bit;
    private AbstractValueVariable ovBit;
    private AbstractValueVariable osBit; //local

    /**
     * Written by SAVE, JCB and JNB and read by JBI and JNBI; like OS and RLO it is LOCAL and
     * reported through addLocalVars, not as a temporary.
     */
    private AbstractValueVariable brBit;

    /**
     * Shared references to the status bit variables, used by every generated read and write of
     * these bits.
     */
    private VarRef rloRef;
    private VarRef staRef;
    private VarRef cc0Ref;
    private VarRef cc1Ref;
    private VarRef ovRef;
    private VarRef osRef;
    private VarRef brRef;

    //The static analysis runs for this converter
    private final PlcS7FCandORBitStaticAnalysis fcOrAnalysis;
    /**
     * Tells per address whether STA, CC0, CC1, OV and OS are live, so flag assignments nothing
     * reads are not emitted.
     */
    private final PlcS7StatusBitLivenessAnalysis sbAnalysis;
    /**
     * Shared by the three analyses that follow.
     */
    private final PlcS7BasicBlockBuilder basicBlockBuilder;
    /**
     * Tells where the symbolic RLO must be stored into or read back from the RLO variable.
     */
    private final PlcS7ExplicitRLOSaveAnalysis explicitRloSaveAnalysis;

    /**
     * Only prepares state and converts nothing; the analyses are built in dependency order, since
     * both bit analyses take the block builder and the RLO save analysis also takes fcOrAnalysis.
     */
    public S7toIRConverter(Vector<PlcS7Instruction> program, Map<String, Integer> labelMap) {
        this.program = program;
        this.labelMap = labelMap;

        this.instructions = new Vector<>();
        this.newTemporaryVariables = new HashSet<>();
        nestingStack = new NestingStack();

        this.basicBlockBuilder = new PlcS7BasicBlockBuilder(program, labelMap);
        this.fcOrAnalysis = new PlcS7FCandORBitStaticAnalysis(program, labelMap, basicBlockBuilder);
        this.sbAnalysis = new PlcS7StatusBitLivenessAnalysis(program, labelMap, basicBlockBuilder);
        this.explicitRloSaveAnalysis = new PlcS7ExplicitRLOSaveAnalysis(program, fcOrAnalysis, basicBlockBuilder);

        //Create all the accumulators, i.e. ACCU0 to ACCU3.
        accu0 = new AbstractValueVariable("ACCU0", PlcType.fromElementaryType(PlcElementaryType.DINT), StorageClass.TEMP,
                                          new IntValue(0L), PlcSourcePosition.internalSourcePosition);
        accu1 = new AbstractValueVariable("ACCU1", PlcType.fromElementaryType(PlcElementaryType.DINT), StorageClass.TEMP,
                                          new IntValue(0L), PlcSourcePosition.internalSourcePosition);
        accu2 = new AbstractValueVariable("ACCU2", PlcType.fromElementaryType(PlcElementaryType.DINT), StorageClass.TEMP,
                                          new IntValue(0L), PlcSourcePosition.internalSourcePosition);
        accu3 = new AbstractValueVariable("ACCU3", PlcType.fromElementaryType(PlcElementaryType.DINT), StorageClass.TEMP,
                                          new IntValue(0L), PlcSourcePosition.internalSourcePosition);
        accu0Ref = new VarRef(accu0);
        accu1Ref = new VarRef(accu1);
        accu2Ref = new VarRef(accu2);
        accu3Ref = new VarRef(accu3);

        // Both start as VOID_ACC: no RLO expression yet and no pending OR.
        rloAccumulator = PlcILGenericInstructionVisitor.VOID_ACC;
        orExpression = PlcILGenericInstructionVisitor.VOID_ACC;

        //Create all status bits
        staBit = new AbstractValueVariable("STA", PlcType.fromElementaryType(PlcElementaryType.BOOL), StorageClass.TEMP, new IntValue(0L),
                                           PlcSourcePosition.internalSourcePosition);
        cc0Bit = new AbstractValueVariable("CC0", PlcType.fromElementaryType(PlcElementaryType.BOOL), StorageClass.TEMP, new IntValue(0L),
                                           PlcSourcePosition.internalSourcePosition);
        cc1Bit = new AbstractValueVariable("CC1", PlcType.fromElementaryType(PlcElementaryType.BOOL), StorageClass.TEMP, new IntValue(0L),
                                           PlcSourcePosition.internalSourcePosition);
        ovBit = new AbstractValueVariable("OV", PlcType.fromElementaryType(PlcElementaryType.BOOL), StorageClass.TEMP, new IntValue(0L),
                                          PlcSourcePosition.internalSourcePosition);
        // OS, BR and RLO use LOCAL storage while the other flags and the accumulators are TEMP;
        // the LOCAL ones are left out of newTemporaryVariables below and declared through
        // addLocalVars instead.
        osBit = new AbstractValueVariable("OS", PlcType.fromElementaryType(PlcElementaryType.BOOL), StorageClass.LOCAL, new IntValue(0L),
                                          PlcSourcePosition.internalSourcePosition);
        brBit = new AbstractValueVariable("BR", PlcType.fromElementaryType(PlcElementaryType.BOOL), StorageClass.LOCAL, new IntValue(0L),
                                          PlcSourcePosition.internalSourcePosition);
        rloBit = new AbstractValueVariable("RLO", PlcType.fromElementaryType(PlcElementaryType.BOOL), StorageClass.LOCAL, new IntValue(0L),
                                           PlcSourcePosition.internalSourcePosition);

        this.staRef = new VarRef(staBit);
        this.cc0Ref = new VarRef(cc0Bit);
        this.cc1Ref = new VarRef(cc1Bit);
        this.ovRef = new VarRef(ovBit);
        this.osRef = new VarRef(osBit);
        this.brRef = new VarRef(brBit);
        this.rloRef = new VarRef(rloBit);

        //Register bits and accumulators as temporaries.
        newTemporaryVariables.add(accu0);
        newTemporaryVariables.add(accu1);
        newTemporaryVariables.add(accu2);
        newTemporaryVariables.add(accu3);
        newTemporaryVariables.add(ovBit);
        newTemporaryVariables.add(cc0Bit);
        newTemporaryVariables.add(cc1Bit);
        newTemporaryVariables.add(staBit);
    }

    @Override
    protected void init() {
        // Turns on the inherited unimplementedThrowAssertionError flag for this visitor.
        unimplementedThrowAssertionError = true;
    }

    /**
     * Converts the S7 program to IR. The result of the first conversion is reused on later calls.
     */
    public Vector<PlcIRInstruction> convert() {
        //When we have already converted, just reuse the old result.
        if (!instructions.isEmpty()) {
            return instructions;
        }

        // Jump bookkeeping is created here and released at the end; a finished conversion always
        // holds at least the final Return, so this setup runs at most once per converter.
        jumpsToFix = new HashSet<>();
        jumpsToReturnFix = new HashSet<>();
        s7InstructionInIRInstructionIntegers = new Vector<>();
        currentIRInstructionIndex = 0;
        functionBlocksToAdd = new HashSet<>();

        // Temporary names restart at ___TEMP0.
        temporaryVariableCounter = 0;

        currentAddress = 0;
        // currentAddress doubles as the S7 index every analysis is queried with during the visit
        // of that instruction.
        while (currentAddress < program.size()) {
            //mapping between PLC instruction index and IR instruction index
            s7InstructionInIRInstructionIntegers.add(currentIRInstructionIndex);

            // An unreachable instruction still got its mapping entry above but emits nothing, so a
            // jump to it lands on the code of the next emitting instruction or on the final
            // Return.
            if (fcOrAnalysis.isNotReachable(currentAddress)) {
                //no code generation needed here
            } else {
                //Get the next instruction and visit it
                PlcS7Instruction instr = program.get(currentAddress);

                // Per instruction: an explicit RLO load if required, then the store that logic
                // control instructions need before they branch, then the visit, then the store
                // other instructions need after building their new RLO.
                addRloReadIfNecessary();

                addRloStoreIfNecessary(true);

                //This causes a call (visit) on the correct subclass of S7 instructions.
                instr.accept(this);

                addRloStoreIfNecessary(false);
            }

            currentAddress++;
        }

        //Add a return, that every jump to the end of the program can target.
        instructions.add(new PlcIRInstruction.Return( PlcSourcePosition.internalSourcePosition));

        //Add jump targets, map the real instruction number to that in the IR instruction list.
        fixJumps();

        //Allows for garbage collection
        jumpsToFix = null;
        jumpsToReturnFix = null;
        s7InstructionInIRInstructionIntegers = null;

        return instructions;
    }

    /**
     * Where the analysis requires an explicit load, later reads of the RLO use the RLO variable
     * instead of whatever expression rloAccumulator held; no IR is emitted here.
     */
    private void addRloReadIfNecessary() {
        if (!explicitRloSaveAnalysis.needsExplicitRloLoad(currentAddress)) {
            return;
        }

        //Read the RLO from the rlo variable instead of the current expression
        rloAccumulator = rloRef;
    }

    /**
     * Called twice per instruction, before and after its visit; the two guards let exactly one
     * call write at a store address: logic control instructions store before, all others after.
     * Example: a JC at a store address writes RLO ahead of its BranchUnless, so the value is set
     * on both the taken and the fall-through path, while an A writes after its new expression is
     * built.
     */
    private void addRloStoreIfNecessary(boolean beforeInstructionExecution) {
        if (!explicitRloSaveAnalysis.needsExplicitRloStore(currentAddress)) {
            return;
        }

        //Logic control instructions store the RLO before their execution, all other instructions after it.
        if (!beforeInstructionExecution && program.get(currentAddress) instanceof LogicControlInstruction) {
            return;
        }

        if (beforeInstructionExecution && !(program.get(currentAddress) instanceof LogicControlInstruction)) {
            return;
        }

        //The rlo left shall here be exactly in the rloAccumulator
        handleOr(currentAddress);

        // rloAccumulator keeps its expression here; only an explicit load switches later readers
        // to the variable.
        PlcIRInstruction writeRlo = new Assign(rloRef, rloAccumulator);
        addInstruction(writeRlo);
    }

    /**
    * Updates all the jump addresses so they work inside the own program right.
    *
    * This replaces the S7 jump targets by the IR instruction indices, it adds no IR instructions.
    */
    private void fixJumps() {
        // Each recorded Jump or BranchUnless carries the S7 address set from labelMap as its
        // target, and the mapping from convert turns it into an IR index. Example: if three S7
        // instructions emit 1, 2 and 1 IR instructions, the mapping is [0, 1, 3], a jump to S7
        // address 2 gets a label with target 3, and the final Return sits at index 4.
        for (int addressToFix : jumpsToFix) {
            PlcIRInstruction instruction = instructions.get(addressToFix);

            if (instruction instanceof PlcIRInstruction.Jump) {
                PlcIRInstruction.Jump jumpInstruction = (PlcIRInstruction.Jump)instruction;
                int s7TargetAddress = jumpInstruction.getTarget();
                //Map from S7 address to the IR instruction index
                int realTarget = s7InstructionInIRInstructionIntegers.get(s7TargetAddress);
                Label label = new Label("Target", realTarget);

                instructions.set(addressToFix, new PlcIRInstruction.Jump(label));
            } else if (instruction instanceof PlcIRInstruction.BranchUnless) {
                PlcIRInstruction.BranchUnless branchInstruction = (PlcIRInstruction.BranchUnless)instruction;
                int s7TargetAddress = branchInstruction.getTarget();
                //Map from S7 address to the IR instruction index
                int realTarget = s7InstructionInIRInstructionIntegers.get(s7TargetAddress);
                Label label = new Label("Target", realTarget);

                instructions.set(addressToFix, new PlcIRInstruction.BranchUnless(branchInstruction.getCondition(), label));
            } else {
                // Only addJump fills jumpsToFix and it asserts a Jump or BranchUnless, so any
                // other kind at a recorded index is reported as an internal error.
                throw new AssertionError("No jump. Address " + addressToFix + " contains a " + instruction + " instruction.");
            }
        }

        // instructions.size() - 1 is the Return appended at the end of convert. A conditional end
        // keeps its condition and gets the new label; an unconditional placeholder, a Return from
        // BE or BEU, becomes a plain jump to that final Return.
        for (int addressToFix : jumpsToReturnFix) {
            PlcIRInstruction instruction = instructions.get(addressToFix);

            if (instruction instanceof PlcIRInstruction.BranchUnless) {
                PlcIRInstruction.BranchUnless instr = (PlcIRInstruction.BranchUnless)instruction;
                PlcIRInstruction conditionalJumpToReturn = new PlcIRInstruction.BranchUnless(instr.getCondition(), new Label("TO_RETURN", instructions.size() - 1));
                instructions.set(addressToFix, conditionalJumpToReturn);
            } else {
                PlcIRInstruction jumpToReturn = new PlcIRInstruction.Jump(new Label("TO_RETURN", instructions.size() - 1));
                instructions.set(addressToFix, jumpToReturn);
            }
        }
    }

    /**
     * The index is recorded before addInstruction increments it, so it points at this jump;
     * fixJumps later replaces the instruction at that index.
     */
    protected void addJump(PlcIRInstruction i) {
        //If we are a jump, this is of class branchunless
        assert (i instanceof PlcIRInstruction.BranchUnless || i instanceof PlcIRInstruction.Jump);
        jumpsToFix.add(currentIRInstructionIndex);
        addInstruction(i);
    }

    /**
     * All IR emitted by the visits goes through here, keeping currentIRInstructionIndex equal to
     * instructions.size() during the conversion loop; appending directly would shift every
     * recorded jump index and the CC skip target.
     */
    protected void addInstruction(PlcIRInstruction i) {
        instructions.add(i);
        currentIRInstructionIndex++;
    }

    /**
     * Translates bit logic instructions, which change the RLO, the STA bit and, for SAVE, the BR bit.
     */
    @Override
    public void visit(PlcS7Instruction.BitLogicInstruction instruction) {
        //Handle the special instruction case of or with an empty parameters.
        if (instruction.getOperation() == PlcS7Operation.O && instruction.getOperand() == null) {
            // An operand-less O separates AND groups: the finished group's RLO is appended to
            // orExpression, and at the start of a chain it contributes nothing. Example: A a, A b,
            // O, then A c reported as a load leaves orExpression a AND b and rloAccumulator c,
            // which handleOr later joins to (a AND b) OR c.
            if (fcOrAnalysis.isLoad(currentAddress)) {
                return;
            }
            if (orExpression == PlcILGenericInstructionVisitor.VOID_ACC) {
                orExpression = rloAccumulator;
            } else {
                orExpression = new PlcOperand.Expression2(orExpression, AbstractOperation.OP2.OR, rloAccumulator);
            }
            return;
        }

        // Bracket openers save the RLO, the pending OR and the combining operation on the nesting
        // stack and emit nothing else; NC closes the innermost bracket.
        switch (instruction.operation) {
        //Nesting instructions push to or pop from the nesting stack
        case A_NO:
            nestingStack.createStackEntry(rloAccumulator, orExpression, null, AbstractOperation.OP2.AND, false, fcOrAnalysis.isLoad(currentAddress));
            return;
        case AN_NO:
            nestingStack.createStackEntry(rloAccumulator, orExpression, null, AbstractOperation.OP2.AND, true, fcOrAnalysis.isLoad(currentAddress));
            return;
        case O_NO:
            nestingStack.createStackEntry(rloAccumulator, orExpression, null, AbstractOperation.OP2.OR, false, fcOrAnalysis.isLoad(currentAddress));
            return;
        case ON_NO:
            nestingStack.createStackEntry(rloAccumulator, orExpression, null, AbstractOperation.OP2.OR, true, fcOrAnalysis.isLoad(currentAddress));
            return;
        case X_NO:
            nestingStack.createStackEntry(rloAccumulator, orExpression, null, AbstractOperation.OP2.XOR, false, fcOrAnalysis.isLoad(currentAddress));
            return;
        case XN_NO:
            nestingStack.createStackEntry(rloAccumulator, orExpression, null, AbstractOperation.OP2.XOR, true, fcOrAnalysis.isLoad(currentAddress));
            return;
        case NC:
            // The OR inside the bracket must be folded first, because popStackEntry replaces
            // orExpression with the one saved when the bracket opened.
            handleOr(currentAddress);
            nestingStack.popStackEntry();
            return;
        default:
            //handled below
        }


        //If the current instruction is a load, it should not retrieve values from the expression, but rather from the operand.
        if (fcOrAnalysis.isLoad(currentAddress) &&
            instruction.getOperation() != PlcS7Operation.NOT &&
            instruction.getOperation() != PlcS7Operation.SET &&
            instruction.getOperation() != PlcS7Operation.CLR &&
            instruction.getOperation() != PlcS7Operation.FN &&
            instruction.getOperation() != PlcS7Operation.FP &&
            instruction.getOperation() != PlcS7Operation.SAVE &&
            instruction.getOperation() != PlcS7Operation.ASSIGN &&
            instruction.getOperation() != PlcS7Operation.S &&
            instruction.getOperation() != PlcS7Operation.R) {
            // A load starts a new chain: the RLO becomes the operand itself, negated for AN, ON
            // and XN, and no IR is emitted. NOT, SET, CLR, the edge instructions, SAVE, the
            // assignment, S and R are excluded because they act on the existing RLO or write
            // memory. Example: AN x as a load gives LNOT x.
            rloAccumulator = instruction.getOperand();

            if (instruction.getOperation() == PlcS7Operation.AN || instruction.getOperation() ==  PlcS7Operation.ON || instruction.getOperation() == PlcS7Operation.XN) {
                rloAccumulator = new PlcOperand.Expression1(AbstractOperation.OP1.LNOT, rloAccumulator);
            }

            return;
        }

        //This lambda adds the assignment of the given value to the STA bit, if it is live.
        Consumer<PlcOperand> staBitSetter = (value) -> {
            // Emitted only when STA is live at this address; the lambda reads currentAddress at
            // call time, which stays the same within one visit.
            if (sbAnalysis.isSTALive(currentAddress)) {
                PlcIRInstruction assignSta = new PlcIRInstruction.Assign(staRef, value);
                addInstruction(assignSta);
            }
        };

        //Instructions using the nesting stack never arrive here
        if (fcOrAnalysis.isInstructionExecution(currentAddress)) {
            // Non-load A, AN, O, ON, X and XN combine the operand into the RLO expression; O, ON,
            // X and XN fold a pending OR first so the operand joins the whole preceding result.
            // Example: RLO r with pending p and then O x gives (p OR r) OR x. STA receives the
            // operand itself, also for the negated forms.
            switch (instruction.getOperation()) {
            case A:
                rloAccumulator = createGenericTwoOperandInstruction(rloAccumulator, false, AbstractOperation.OP2.AND, instruction.getOperand(), false);
                staBitSetter.accept(instruction.operand);
                return;
            case AN:
                rloAccumulator = createGenericTwoOperandInstruction(rloAccumulator, false, AbstractOperation.OP2.AND, instruction.getOperand(), true);
                staBitSetter.accept(instruction.operand);
                return;
            case O:
                //OR is done through the helper variable!
                handleOr(currentAddress);
                rloAccumulator = createGenericTwoOperandInstruction(rloAccumulator, false, AbstractOperation.OP2.OR, instruction.getOperand(), false);
                staBitSetter.accept(instruction.operand);
                return;
            case ON:
                //OR is done through the helper variable!
                handleOr(currentAddress);
                rloAccumulator = createGenericTwoOperandInstruction(rloAccumulator, false, AbstractOperation.OP2.OR, instruction.getOperand(), true);
                staBitSetter.accept(instruction.operand);
                return;
            case X:
                //OR is done through the helper variable!
                handleOr(currentAddress);
                rloAccumulator = createGenericTwoOperandInstruction(rloAccumulator, false, AbstractOperation.OP2.XOR, instruction.getOperand(), false);
                staBitSetter.accept(instruction.operand);
                return;
            case XN:
                //OR is done through the helper variable!
                handleOr(currentAddress);
                rloAccumulator = createGenericTwoOperandInstruction(rloAccumulator, false, AbstractOperation.OP2.XOR, instruction.getOperand(), true);
                staBitSetter.accept(instruction.operand);
                return;
            default:
                //go on
            }
        }

        // These operations work on the complete RLO, so each folds a pending OR first, except NOT,
        // which rejects a pending OR.
        switch (instruction.getOperation()) {
        case ASSIGN:
        {
            // The RLO is frozen in a fresh BOOL temporary and rloAccumulator switches to it, so
            // later reads get the value from before this write even if the expression reads the
            // operand being assigned. The operand must be a VarRef; any other operand fails the
            // cast.
            handleOr(currentAddress);

            PlcVariable temp = getNewTemporaryVariable(PlcType.fromElementaryType(PlcElementaryType.BOOL));
            VarRef tempOperand = new VarRef(temp);
            Assign assignTemp = new Assign(tempOperand, rloAccumulator);
            addInstruction(assignTemp);

            rloAccumulator = tempOperand;

            //write the RLO to the operand
            Assign assignValue = new Assign((VarRef)instruction.getOperand(), rloAccumulator);
            addInstruction(assignValue);

            //generate status bits if necessary
            staBitSetter.accept(rloAccumulator);
            return;
        }
        case R:
        {
            handleOr(currentAddress);

            // As with the assignment, the RLO is frozen first so writing the operand cannot change
            // it.
            AbstractValueVariable temp = getNewTemporaryVariable(PlcType.fromElementaryType(PlcElementaryType.BOOL));
            VarRef tempOperand = new VarRef(temp);
            PlcIRInstruction assignTemp = new Assign(tempOperand, rloAccumulator);
            addInstruction(assignTemp);

            rloAccumulator = tempOperand;

            // R computes operand AND NOT RLO, clearing the operand when the RLO is 1. Example:
            // operand 1 with RLO 1 gives 1 AND 0 = 0; with RLO 0 it gives 1 AND 1 = 1.
            PlcOperand rhsOfAssignment = createGenericTwoOperandInstruction(instruction.getOperand(), false, AbstractOperation.OP2.AND, rloAccumulator, true);

            //reset the operand if the RLO is true
            PlcIRInstruction assignValue = new Assign((VarRef)instruction.getOperand(), rhsOfAssignment);
            addInstruction(assignValue);

            //generate status bits if necessary
            staBitSetter.accept(rloAccumulator);
            return;
        }
        case S:
        {
            handleOr(currentAddress);

            AbstractValueVariable temp = getNewTemporaryVariable(PlcType.fromElementaryType(PlcElementaryType.BOOL));
            VarRef tempOperand = new VarRef(temp);
            PlcIRInstruction assignTemp = new Assign(tempOperand, rloAccumulator);
            addInstruction(assignTemp);

            rloAccumulator = tempOperand;

            //set the operand if the RLO is true
            PlcOperand rhsOfAssignment = createGenericTwoOperandInstruction(instruction.getOperand(), false, AbstractOperation.OP2.OR, rloAccumulator, false);
            // Operand OR RLO: operand 0 with RLO 1 gives 1, and with RLO 0 the operand keeps its
            // value.
            PlcIRInstruction assignValue = new Assign((VarRef)instruction.getOperand(), rhsOfAssignment);
            addInstruction(assignValue);

            //generate status bits if necessary
            staBitSetter.accept(rloAccumulator);
            return;
        }
        case NOT:
        {
            // NOT only wraps the expression in LNOT and emits IR only for a live STA.
            if (orExpression != PlcILGenericInstructionVisitor.VOID_ACC) {
                throw new NotImplementedError("Using NOT during an conjunctive normal formula is not supported.");
            }
            rloAccumulator =  new Expression1(AbstractOperation.OP1.LNOT, rloAccumulator);

            staBitSetter.accept(instruction.operand);
            return;
        }
        case SET:
        {
            handleOr(currentAddress);

            // SET and CLR replace the RLO with a BOOL constant, dropping the previous expression
            // along with any OR folded into it.
            rloAccumulator = new Int(1L, PlcType.fromElementaryType(PlcElementaryType.BOOL));

            staBitSetter.accept(new Int(1L, PlcType.fromElementaryType(PlcElementaryType.BOOL)));
            return;
        }
        case CLR:
        {
            handleOr(currentAddress);

            rloAccumulator = new Int(0L, PlcType.fromElementaryType(PlcElementaryType.BOOL));

            staBitSetter.accept(new Int(0L, PlcType.fromElementaryType(PlcElementaryType.BOOL)));
            return;
        }
        case SAVE:
        {
            handleOr(currentAddress);
            // SAVE copies the complete RLO into BR and leaves rloAccumulator unchanged, so BR
            // holds the value of this point while the RLO expression may keep growing.
            PlcIRInstruction save = new Assign(brRef, rloAccumulator);
            addInstruction(save);
            return;
        }
        case FN:
        {
            // FN detects a falling edge with the operand as edge memory: the edge is NOT RLO AND
            // memory, and the memory then takes the RLO. Example: memory 1 and RLO 0 give edge 1
            // and memory 0, so a second pass with RLO 0 gives edge 0. The edge becomes the new RLO
            // through its own temporary.
            handleOr(currentAddress);

            staBitSetter.accept(instruction.operand);

            //Keep the current RLO
            AbstractValueVariable temp = getNewTemporaryVariable(PlcType.fromElementaryType(PlcElementaryType.BOOL));
            VarRef tempRef = new VarRef(temp);
            Assign assignTemp = new Assign(tempRef, rloAccumulator);
            addInstruction(assignTemp);

            PlcOperand modifiedRlo = new Expression1(AbstractOperation.OP1.LNOT, tempRef);

            PlcOperand checkEdge = new Expression2(modifiedRlo, AbstractOperation.OP2.AND, instruction.getOperand());

            // The edge is stored before the memory is overwritten; swapping the two assignments
            // would compare against the new memory value.
            VarRef edgeRef = new VarRef(getNewTemporaryVariable(PlcType.fromElementaryType(PlcElementaryType.BOOL)));
            addInstruction(new Assign(edgeRef, checkEdge));
            rloAccumulator = edgeRef;

            VarRef lhs = (VarRef)instruction.getOperand();
            PlcIRInstruction fn = new Assign(lhs, tempRef);
            addInstruction(fn);

            return;
        }
        case FP:
        {
            // FP detects a rising edge: RLO AND NOT memory, then the memory takes the RLO.
            // Example: RLO 1 and memory 0 give edge 1 and memory 1, so a repeated RLO 1 gives edge
            // 0.
            handleOr(currentAddress);

            staBitSetter.accept(instruction.operand);

            //Keep the current RLO
            AbstractValueVariable temp = getNewTemporaryVariable(PlcType.fromElementaryType(PlcElementaryType.BOOL));
            VarRef tempRef = new VarRef(temp);
            Assign assignTemp = new Assign(tempRef, rloAccumulator);
            addInstruction(assignTemp);

            //Invert the edge memory bit
            PlcOperand modifiedOperand = new Expression1(AbstractOperation.OP1.LNOT, instruction.getOperand());
            PlcOperand checkEdge = new Expression2(tempRef, AbstractOperation.OP2.AND, modifiedOperand);
            VarRef edgeRef = new VarRef(getNewTemporaryVariable(PlcType.fromElementaryType(PlcElementaryType.BOOL)));
            addInstruction(new Assign(edgeRef, checkEdge));
            rloAccumulator = edgeRef;

            VarRef lhs = (VarRef)instruction.getOperand();
            PlcIRInstruction fp = new Assign(lhs, tempRef);
            addInstruction(fp);

            return;
        }
        default:
            throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
        }
    }

    /**
     * Merges a pending OR into rloAccumulator and clears it. At an address that executes an
     * instruction the current RLO is ORed onto the pending expression; otherwise the pending
     * expression alone becomes the RLO. Example: pending a AND b and RLO c at an executing address
     * give (a AND b) OR c. A second call finds VOID_ACC and does nothing.
     */
    private void handleOr(int address) {
        //Nothing to merge if no OR expression is pending.
        if (orExpression == PlcILGenericInstructionVisitor.VOID_ACC) {
            return;
        }

        if (fcOrAnalysis.isInstructionExecution(address)) {
            orExpression = new PlcOperand.Expression2(orExpression, AbstractOperation.OP2.OR, rloAccumulator);
        }
        rloAccumulator = orExpression;
        orExpression = PlcILGenericInstructionVisitor.VOID_ACC;
    }

    /**
     * Each jump goes through addJump, directly or via genericConditionalJump, with its label
     * offset set from labelMap so fixJumps can retarget it. Conditions come from the symbolic RLO
     * or from the status bit variables, which hold what the last instruction writing them stored.
     */
    @Override
    public void visit(LogicControlInstruction instruction) {
        switch (instruction.getOperation()) {
        case JU:
        {
            // setOffset stores the label's S7 address, which fixJumps reads back as the target.
            instruction.getOperand().setOffset(labelMap.get(instruction.getOperand().getName()));

            //An unconditional jump
            PlcIRInstruction jump = new PlcIRInstruction.Jump(instruction.getOperand());
            addJump(jump);
            return;
        }
        case JL:
        {
            //Only the low byte of ACCU0 selects the jump target.
            PlcOperand val = null;

            // The assertion requires a known type for ACCU0; a BYTE is compared as it is, any
            // other type is cast to BYTE.
            assert fcOrAnalysis.getType(currentAddress, 0) != PlcElementaryType.VOID;

            if ((fcOrAnalysis.getType(currentAddress, 0)) == PlcElementaryType.BYTE) {
                 val = accu0Ref;
            } else {
                 val = new IntCast(accu0Ref, PlcType.fromElementaryType(PlcElementaryType.BYTE));
            }

            JumpList jLInstr = (JumpList)instruction;

            //One conditional jump for each label in the list.
            for (int i = 0; i < jLInstr.label_list.size(); i++) {
                // Label i is taken when the selector equals i; the branches run in order and the
                // first match jumps. Example: with three labels, selector 1 takes the second
                // branch and selector 5 matches none and reaches the default jump below.
                PlcOperand condition = new PlcOperand.Expression2(val, AbstractOperation.OP2.EQ, new Int(i));
                genericConditionalJump(condition, false, jLInstr.label_list.get(i));
            }

            //Jump to default.
            instruction.getOperand().setOffset(labelMap.get(instruction.getOperand().getName()));
            PlcIRInstruction jump = new PlcIRInstruction.Jump(instruction.getOperand());
            addJump(jump);

            return;
        }

        // JC branches when the RLO is 1, JCN when it is 0; the negation is handled in
        // genericConditionalJump.
        case JC:
            genericConditionalJump(rloAccumulator, false, instruction.getOperand());
            return;
        case JCN:
            genericConditionalJump(rloAccumulator, true, instruction.getOperand());
            return;

        case JCB:
        {
            //Update BR for subsequent BR jump and do jump
            PlcIRInstruction brAssign = new Assign(this.brRef, this.rloAccumulator);
            addInstruction(brAssign);
            genericConditionalJump(rloAccumulator, false, instruction.getOperand());
            return;
        }
        case JNB:
        {
            // BR receives the RLO before the branch, so it is updated on both paths.
            PlcIRInstruction brAssign = new Assign(this.brRef, this.rloAccumulator);
            addInstruction(brAssign);
            genericConditionalJump(rloAccumulator, true, instruction.getOperand());
            return;
        }
        // These branch on the stored BR, OV and OS variables, not on the RLO.
        case JBI:
            genericConditionalJump(this.brRef, false, instruction.getOperand());
            return;
        case JNBI:
            genericConditionalJump(this.brRef, true, instruction.getOperand());
            return;
        case JO:
            genericConditionalJump(ovRef, false, instruction.getOperand());
            return;
        case JOS:
            genericConditionalJump(osRef, false, instruction.getOperand());
            return;

        // Zero is CC0 = 0 and CC1 = 0, which the comparison, math and word logic flag code all
        // write for an equal or zero result.
        case JZ:
        {
            PlcOperand notCC0 = new Expression1(AbstractOperation.OP1.LNOT, cc0Ref);
            PlcOperand notCC1 = new Expression1(AbstractOperation.OP1.LNOT, cc1Ref);
            PlcOperand condition = new PlcOperand.Expression2(notCC0, AbstractOperation.OP2.AND, notCC1);
            genericConditionalJump(condition, false, instruction.getOperand());
            return;
        }

        // Non-zero is either flag set. Example: a comparison of ACCU1 5 with ACCU0 3 sets CC1, so
        // JN and JP jump and JZ does not.
        case JN:
        {
            PlcOperand condition = new PlcOperand.Expression2(cc0Ref, AbstractOperation.OP2.OR, cc1Ref);
            genericConditionalJump(condition, false, instruction.getOperand());
            return;
        }
        // Positive as the math flags write it: CC1 set, CC0 clear.
        case JP:
        {
            PlcOperand notCC0 = new Expression1(AbstractOperation.OP1.LNOT, cc0Ref);
            PlcOperand condition = new PlcOperand.Expression2(notCC0, AbstractOperation.OP2.AND, cc1Ref);
            genericConditionalJump(condition, false, instruction.getOperand());
            return;
        }
        // Negative: CC0 set from the sign bit, CC1 clear.
        case JM:
        {
            PlcOperand notCC1 = new Expression1(AbstractOperation.OP1.LNOT, cc1Ref);
            PlcOperand condition = new PlcOperand.Expression2(cc0Ref, AbstractOperation.OP2.AND, notCC1);
            genericConditionalJump(condition, false, instruction.getOperand());
            return;
        }

        // JPZ jumps unless CC0 is set, JMZ below unless CC1 is set.
        case JPZ:
        {
            PlcOperand condition = new Expression1(AbstractOperation.OP1.LNOT, cc0Ref);
            genericConditionalJump(condition, false, instruction.getOperand());
            return;
        }
        case JMZ:
        {
            PlcOperand condition = new Expression1(AbstractOperation.OP1.LNOT, cc1Ref);
            genericConditionalJump(condition, false, instruction.getOperand());
            return;
        }
        // Both flags set, which divisionFlags produces for a zero divisor.
        case JUO:
        {
            PlcOperand condition = new PlcOperand.Expression2(cc0Ref, AbstractOperation.OP2.AND, cc1Ref);
            genericConditionalJump(condition, false, instruction.getOperand());
            return;
        }
        // Decrements the low word of ACCU0 as a UINT and jumps while the result is not zero; with
        // a DINT in ACCU0 the high word is kept by masking, otherwise the result is cast back to
        // ACCU0's type.
        case LOOP:
        {
            //Subtraction by one
            PlcOperand castedAccu0 = new IntCast(accu0Ref, PlcType.fromElementaryType(PlcElementaryType.UINT));
            PlcOperand sub = new Expression2(castedAccu0, AbstractOperation.OP2.SUB, new PlcOperand.Int(1L));
            VarRef tempAccu0L = new VarRef(getNewTemporaryVariable(PlcType.fromElementaryType(PlcElementaryType.UINT)));
            PlcIRInstruction subtraction = new Assign(tempAccu0L, sub);
            addInstruction(subtraction);

            //Write back result without changing the high bytes
            if ((fcOrAnalysis.getType(currentAddress, 0)) == PlcElementaryType.DINT) {
                // Example: for ACCU0 0x00030005, if the cast yields 5, the temporary is 4 and
                // ACCU0 becomes 0x00030004.
                PlcOperand maskedSub = new Expression2(tempAccu0L, AbstractOperation.OP2.AND, new Int(0xFFFFL));
                PlcOperand maskedHighBytes = new Expression2(accu0Ref, AbstractOperation.OP2.AND, new Int(0xFFFF0000L));

                PlcOperand fullExpression = new Expression2(maskedHighBytes, AbstractOperation.OP2.OR, maskedSub);

                PlcIRInstruction restoreAccu = new Assign(accu0Ref, fullExpression);
                addInstruction(restoreAccu);
            } else {
                PlcOperand castedResult = new IntCast(tempAccu0L, PlcType.fromElementaryType(fcOrAnalysis.getType(currentAddress, 0)));
                PlcIRInstruction restoreAccu = new Assign(accu0Ref, castedResult);
                addInstruction(restoreAccu);
            }
            

            //Jump unless the counter reached zero.

            PlcOperand condition = new Expression2(castedAccu0, AbstractOperation.OP2.EQ, new Int(0L));
            // castedAccu0 is evaluated when the branch runs, after ACCU0 was written above, so it
            // sees the decremented value, and the negated condition branches while it is not zero.
            // Example: a counter of 1 becomes 0 and falls through, a counter of 3 becomes 2 and
            // jumps.
            genericConditionalJump(condition, true, instruction.getOperand());
            return;
        }
        default: {
            throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
        }
        }
    }

    /**
     * Emits a BranchUnless that jumps when the condition holds, or when it fails if
     * negateCondition is set: BranchUnless branches on a false operand, so the plain case wraps
     * the condition in LNOT. It also folds a pending OR into rloAccumulator, sets the label's S7
     * offset and records the branch for fixJumps.
     */
    private void genericConditionalJump(PlcOperand condition, boolean negateCondition, Label target) {
        target.setOffset(labelMap.get(target.getName()));

        handleOr(currentAddress);

        PlcOperand op = condition;
        if (!negateCondition) {
            op = new PlcOperand.Expression1(AbstractOperation.OP1.LNOT, op);
        }

        PlcIRInstruction branch = new PlcIRInstruction.BranchUnless(op, target);
        addJump(branch);
    }

    /**
     * Same branch shape as genericConditionalJump, but the label already holds an IR index, so it
     * is neither recorded for fixJumps, which would read it as an S7 address, nor preceded by an
     * OR fold.
     */
    private void internalJump(PlcOperand condition, boolean negateCondition, Label target) {
        PlcOperand op = condition;
        if (!negateCondition) {
            op = new PlcOperand.Expression1(AbstractOperation.OP1.LNOT, op);
        }

        PlcIRInstruction branch = new PlcIRInstruction.BranchUnless(op, target);
        addInstruction(branch);
    }

    /**
     * ACCU1 is the left and ACCU0 the right operand; the comparison replaces the RLO as an
     * expression, and only the flags become IR. Less-than and less-or-equal are negations of
     * greater-or-equal and greater-than, not-equal a negated equality. Example: LT_I with ACCU1 2
     * and ACCU0 5 gives NOT(2 >= 5), which is true.
     */
    @Override
    public void visit(PlcS7Instruction.ComparisonInstruction instruction) {
        PlcOperand left = null, right = null;
        PlcOperand result = null;

        switch (instruction.getOperation()) {
        case EQ_I:
        case NEQ_I:
        case GT_I:
        case LT_I:
        case GE_I:
        case LE_I:
        {
            //A DINT in an accumulator is compared by its INT part.
            if ((fcOrAnalysis.getType(currentAddress, 0)) == PlcElementaryType.DINT) {
                right = new IntCast(accu0Ref, PlcType.fromElementaryType(PlcElementaryType.INT));
            } else {
                right = accu0Ref;
            }
            if (fcOrAnalysis.getType(currentAddress, 1) == PlcElementaryType.DINT) {
                left = new IntCast(accu1Ref, PlcType.fromElementaryType(PlcElementaryType.INT));
            } else {
                left = accu1Ref;
            }
            // Flags are emitted before the RLO changes, and only for live bits.
            comparisonFlags(16);
            break;
        }
        case EQ_D:
        case NEQ_D:
        case GT_D:
        case LT_D:
        case GE_D:
        case LE_D:
        {
            right = accu0Ref;
            left = accu1Ref;
            comparisonFlags(32);
            break;
        }
        // Any other operation trips the assertion when assertions are on and otherwise leaves the
        // RLO untouched.
        default:
            assert false;
            return;
        }

        switch (instruction.getOperation()) {
        case EQ_I:
        case EQ_D:
            result = new PlcOperand.Expression2(left, AbstractOperation.OP2.EQ, right);
            rloAccumulator = result;
            break;

        case NEQ_I:
        case NEQ_D:
            result = new PlcOperand.Expression2(left, AbstractOperation.OP2.EQ, right);
            result = new Expression1(AbstractOperation.OP1.LNOT, result);
            rloAccumulator = result;
            break;

        case GT_I:
        case GT_D:
            result = new PlcOperand.Expression2(left, AbstractOperation.OP2.GT, right);
            rloAccumulator = result;
            break;

        case LT_I:
        case LT_D:
            result = new PlcOperand.Expression2(left, AbstractOperation.OP2.GE, right);
            result = new Expression1(AbstractOperation.OP1.LNOT, result);
            rloAccumulator = result;
            break;

        case GE_I:
        case GE_D:
            result = new PlcOperand.Expression2(left, AbstractOperation.OP2.GE, right);
            rloAccumulator = result;
            break;

        case LE_I:
        case LE_D:
            result = new PlcOperand.Expression2(left, AbstractOperation.OP2.GT, right);
            result = new Expression1(AbstractOperation.OP1.LNOT, result);
            rloAccumulator = result;
            break;

        default:
            throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
        }
    }

    /**
     * Writes OV = 0 and the condition codes for ACCU1 against ACCU0, each only if live: CC1 is
     * ACCU1 > ACCU0 and CC0 is ACCU0 > ACCU1, so equal values clear both. Example: ACCU1 5 and
     * ACCU0 3 give CC1 1, CC0 0; ACCU1 3 and ACCU0 5 give CC1 0, CC0 1. With 16 bits the same INT
     * casts as in the comparison apply.
     */
    private void comparisonFlags(int numberOfBits) {
        if (this.sbAnalysis.isOVLive(currentAddress)) {
            PlcOperand zero = new Int(0L, PlcType.fromElementaryType(PlcElementaryType.BOOL));
            PlcIRInstruction ov = new Assign(ovRef, zero);
            addInstruction(ov);
        }

        PlcOperand left = null, right = null;

        if (this.sbAnalysis.isCC0Live(currentAddress) || this.sbAnalysis.isCC1Live(currentAddress)) {
            if (numberOfBits == 16) {
                //If it's a DINT representation, only its INT part is compared.
                if ((fcOrAnalysis.getType(currentAddress, 0)) == PlcElementaryType.DINT) {
                    right = new IntCast(accu0Ref, PlcType.fromElementaryType(PlcElementaryType.INT));
                } else {
                    right = accu0Ref;
                }
                if (fcOrAnalysis.getType(currentAddress, 1) == PlcElementaryType.DINT) {
                    left = new IntCast(accu1Ref, PlcType.fromElementaryType(PlcElementaryType.INT));
                } else {
                    left = accu1Ref;
                }
            } else {
                right = accu0Ref;
                left = accu1Ref;
            }

            // CC1 must be built before the swap below reverses left and right.
            if (this.sbAnalysis.isCC1Live(currentAddress)) {
                PlcOperand result = new PlcOperand.Expression2(left, AbstractOperation.OP2.GT, right);
                PlcIRInstruction cc1 = new PlcIRInstruction.Assign(cc1Ref, result);
                addInstruction(cc1);
            }

            if (this.sbAnalysis.isCC0Live(currentAddress)) {
                //Swapping left and right gives the less-than comparison.
                PlcOperand temp = left;
                left = right;
                right = temp;

                PlcOperand result = new PlcOperand.Expression2(left, AbstractOperation.OP2.GT, right);
                PlcIRInstruction cc0 = new PlcIRInstruction.Assign(cc0Ref, result);
                addInstruction(cc0);
            }
        }
    }

    /**
     * Results go to ACCU0; the flag code runs before that assignment, so flags are computed from
     * the old accumulators. The 16 bit forms cast DINT accumulators to the instruction's type, and
     * the add and subtract forms then keep ACCU0's high word.
     */
    @Override
    public void visit(IntegerMathInstruction instruction) {
    	PlcOperand left = null;
    	PlcOperand right = null;

        switch (instruction.getOperation()) {

        case ADD_I: {
            //If it's higher than 16 bits, need to type cast to 16 bits.
            if ((fcOrAnalysis.getType(currentAddress, 1)) == PlcElementaryType.DINT) {
                right = new IntCast(accu1Ref, PlcType.fromElementaryType(instruction.getType()));
            } else {
                right = accu1Ref;
            }
            if ((fcOrAnalysis.getType(currentAddress, 0)) == PlcElementaryType.DINT) {
                left = new IntCast(accu0Ref, PlcType.fromElementaryType(instruction.getType()));

                // Flags use the 16 bit sum itself, before masking.
                PlcOperand addExpression = new PlcOperand.Expression2(left, AbstractOperation.OP2.ADD, right);
                genericMathFlags(addExpression, 16, false);

                //Change accu0Ref, keep the high half of it
                PlcOperand maskedAdd = new PlcOperand.Expression2(addExpression, AbstractOperation.OP2.AND, new PlcOperand.Int(0xFFFFL));
                PlcOperand maskedHighBytes = new PlcOperand.Expression2(accu0Ref, AbstractOperation.OP2.AND, new PlcOperand.Int(0xFFFF0000L));

                // Example: a 16 bit sum of 0x0007 with ACCU0's high word 0x0012 writes 0x00120007.
                PlcOperand fullExpression = new PlcOperand.Expression2(maskedHighBytes, AbstractOperation.OP2.OR, maskedAdd);

                PlcIRInstruction addition = new PlcIRInstruction.Assign(accu0Ref, fullExpression);
                addInstruction(addition);
            } else {
                // Without a DINT in ACCU0 the sum is written whole, without masking.
                left = accu0Ref;

                PlcOperand expression = new PlcOperand.Expression2(left, AbstractOperation.OP2.ADD, right);
                genericMathFlags(expression, 16, false);

                PlcIRInstruction addition = new PlcIRInstruction.Assign(accu0Ref, expression);
                addInstruction(addition);
            }
            return;
        }

        // The 32 bit forms use the accumulators directly, without casts or masks, and check
        // overflow against the 32 bit limits.
        case ADD_D: {
            left = accu0Ref;
            right = accu1Ref;

            PlcOperand expression = new PlcOperand.Expression2(left, AbstractOperation.OP2.ADD, right);
            genericMathFlags(expression, 32, false);

            PlcIRInstruction addition = new PlcIRInstruction.Assign(accu0Ref, expression);
            addInstruction(addition);

            return;
        }

        // Subtraction is ACCU1 minus ACCU0. Example: ACCU1 10 and ACCU0 3 give 7.
        case SUB_I: {
            if ((fcOrAnalysis.getType(currentAddress, 1)) == PlcElementaryType.DINT) {
                left = new IntCast(accu1Ref, PlcType.fromElementaryType(instruction.getType()));
            } else {
                left = accu1Ref;
            }
            if ((fcOrAnalysis.getType(currentAddress, 0)) == PlcElementaryType.DINT) {
                right = new IntCast(accu0Ref, PlcType.fromElementaryType(instruction.getType()));

                PlcOperand subExpression = new PlcOperand.Expression2(left, AbstractOperation.OP2.SUB, right);
                genericMathFlags(subExpression, 16, false);

                //Change accu0Ref, keep the high half of it
                PlcOperand maskedSub = new PlcOperand.Expression2(subExpression, AbstractOperation.OP2.AND, new PlcOperand.Int(0xFFFFL));
                PlcOperand maskedHighBytes = new PlcOperand.Expression2(accu0Ref, AbstractOperation.OP2.AND, new PlcOperand.Int(0xFFFF0000L));

                PlcOperand fullExpression = new PlcOperand.Expression2(maskedHighBytes, AbstractOperation.OP2.OR, maskedSub);

                PlcIRInstruction sub = new PlcIRInstruction.Assign(accu0Ref, fullExpression);
                addInstruction(sub);
            } else {
                right = accu0Ref;

                PlcOperand subExpression = new PlcOperand.Expression2(left, AbstractOperation.OP2.SUB, right);
                genericMathFlags(subExpression, 16, false);

                PlcIRInstruction sub = new PlcIRInstruction.Assign(accu0Ref, subExpression);
                addInstruction(sub);
            }
            return;
        }

        case SUB_D: {
            left = accu1Ref;
            right = accu0Ref;

            PlcOperand subExpression = new PlcOperand.Expression2(left, AbstractOperation.OP2.SUB, right);
            genericMathFlags(subExpression, 32, false);

            PlcIRInstruction sub = new PlcIRInstruction.Assign(accu0Ref, subExpression);
            addInstruction(sub);

            return;
        }

        case MUL_I: {
            //If it's higher than 16 bits, need to type cast to 16 bits.
            if ((fcOrAnalysis.getType(currentAddress, 0)) == PlcElementaryType.DINT) {
                right = new IntCast(accu0Ref, PlcType.fromElementaryType(instruction.getType()));
            } else {
                right = accu0Ref;
            }
            if ((fcOrAnalysis.getType(currentAddress, 1)) == PlcElementaryType.DINT) {
                left = new IntCast(accu1Ref, PlcType.fromElementaryType(instruction.getType()));
            } else {
                left = accu1Ref;
            }

            PlcOperand mulExpression = new PlcOperand.Expression2(left, AbstractOperation.OP2.MUL, right);
            // isMultiplication moves the sign test to bit 31 of the product, while overflow is
            // still checked against the 16 bit range.
            genericMathFlags(mulExpression, 16, true);

            //No masking, the product fills the whole accumulator
            PlcIRInstruction mul = new PlcIRInstruction.Assign(accu0Ref, mulExpression);
            addInstruction(mul);
            return;
        }

        case MUL_D: {
            right = accu0Ref;
            left = accu1Ref;

            PlcOperand mulExpression = new PlcOperand.Expression2(left, AbstractOperation.OP2.MUL, right);
            genericMathFlags(mulExpression, 32, true);

            PlcIRInstruction mul = new PlcIRInstruction.Assign(accu0Ref, mulExpression);
            addInstruction(mul);
            return;
        }

        // Quotient and remainder use the same cast operands; the flags see only the quotient and
        // the divisor.
        case DIV_I: {
            if ((fcOrAnalysis.getType(currentAddress, 1)) == PlcElementaryType.DINT) {
                left = new IntCast(accu1Ref, PlcType.fromElementaryType(instruction.getType()));
            } else {
                left = accu1Ref;
            }
            if ((fcOrAnalysis.getType(currentAddress, 0)) == PlcElementaryType.DINT) {
                right = new IntCast(accu0Ref, PlcType.fromElementaryType(instruction.getType()));
            } else {
                right = accu0Ref;
            }

            PlcOperand divExpression = new PlcOperand.Expression2(left, AbstractOperation.OP2.DIV, right);
            PlcOperand modExpression = new PlcOperand.Expression2(left, AbstractOperation.OP2.MOD, right);
            divisionFlags(divExpression, right, 16);

            //The quotient goes to the low word, the remainder to the high word.
            PlcOperand maskedQuotient = new PlcOperand.Expression2(divExpression, AbstractOperation.OP2.AND, new PlcOperand.Int(0xFFFFL));
            // Multiplying the remainder by 0x10000 moves it to the high word. Example: 7 / 2 gives
            // quotient 3 and remainder 1, so ACCU0 becomes 0x00010003.
            PlcOperand maskedRemainder = new PlcOperand.Expression2(modExpression, AbstractOperation.OP2.MUL, new PlcOperand.Int(0x10000L));
            maskedRemainder = new PlcOperand.Expression2(maskedRemainder, AbstractOperation.OP2.AND, new PlcOperand.Int(0xffff0000L));
            PlcOperand fullDivExpression = new PlcOperand.Expression2(maskedRemainder, AbstractOperation.OP2.OR, maskedQuotient);

            PlcIRInstruction div = new PlcIRInstruction.Assign(accu0Ref, fullDivExpression);
            addInstruction(div);
            return;
        }

        // The 32 bit division keeps only the quotient; the remainder comes from MOD.
        case DIV_D: {
            left = accu1Ref;
            right = accu0Ref;

            PlcOperand divExpression = new PlcOperand.Expression2(left, AbstractOperation.OP2.DIV, right);
            divisionFlags(divExpression, right, 32);
            PlcIRInstruction div = new PlcIRInstruction.Assign(accu0Ref, divExpression);
            addInstruction(div);
            return;
        }

        // Adding a constant changes ACCU0 alone and sets no flags. Operands of at most 16 bits are
        // added to ACCU0 cast to the operand's type and ORed onto ACCU0's high word; wider
        // operands are added to the full accumulator.
        case ADD: {
            PlcOperand addend = instruction.getOperand();
            if (addend.getType().getBitSize() <= 16) {
                PlcOperand lowerAccu0 = new IntCast(accu0Ref, addend.getType());

                PlcOperand addition = new PlcOperand.Expression2(lowerAccu0, AbstractOperation.OP2.ADD, addend);

                //Take the high word from the accu and or that with the sum with the lower word.
                PlcOperand highAccu0 = new PlcOperand.Expression2(accu0Ref, AbstractOperation.OP2.AND, new PlcOperand.Int(0xFFFF0000L));
                PlcOperand result = new PlcOperand.Expression2(highAccu0, AbstractOperation.OP2.OR, addition);

                PlcIRInstruction addInstruction = new PlcIRInstruction.Assign(accu0Ref, result);
                addInstruction(addInstruction);
            } else {
                PlcOperand result = new PlcOperand.Expression2(accu0Ref, AbstractOperation.OP2.ADD, addend);
                PlcIRInstruction addInstruction = new PlcIRInstruction.Assign(accu0Ref, result);
                addInstruction(addInstruction);
            }

            return;
        }

        // ACCU1 modulo ACCU0, with the 32 bit flag range and the zero divisor check.
        case MOD: {
            left = accu1Ref;
            right = accu0Ref;

            PlcOperand modExpression = new PlcOperand.Expression2(left, AbstractOperation.OP2.MOD, right);
            divisionFlags(modExpression, right, 32);
            PlcIRInstruction div = new PlcIRInstruction.Assign(accu0Ref, modExpression);
            addInstruction(div);
            return;
        }

        default: {
            throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
        }
        }
    }

    /**
     * Block ends, calls and the master control relay operations, which raise NotImplementedError.
     */
    @Override
    public void visit(ProgramControlInstruction instruction) {
        switch (instruction.getOperation()) {
        // The Return is a placeholder at a recorded index; fixJumps replaces it with a jump to the
        // single Return at the end of the list.
        case BE: case BEU:
        {
            //Program end
            jumpsToReturnFix.add(currentIRInstructionIndex);
            addInstruction(new PlcIRInstruction.Return(PlcSourcePosition.internalSourcePosition));
            return;
        }
        case BEC:
        {
            //Conditional program end
            handleOr(currentAddress);

            // BranchUnless on NOT RLO jumps when the RLO is 1, ending the block; with RLO 0
            // execution continues.
            PlcOperand condition = rloAccumulator;
            condition = new PlcOperand.Expression1(AbstractOperation.OP1.LNOT, condition);

            //The target label is replaced by the return in fixJumps.
            PlcIRInstruction branch = new PlcIRInstruction.BranchUnless(condition, new Label("DUMMY"));
            jumpsToReturnFix.add(currentIRInstructionIndex);
            addInstruction(branch);
            return;
        }
        case CALL:
        {
            // Parameters are placed by the callee's member index, the vector growing as needed, so
            // unassigned indices stay null. Example: only a parameter at member index 2 gives
            // [null, null, value]. The assertions require a VarRef to a GenericIRFunctionBlock and
            // a known member name.
            assert (instruction.getOperand() instanceof VarRef);
            VarRef var = (VarRef)instruction.getOperand();
            assert (var.getVar() instanceof GenericIRFunctionBlock);
            GenericIRFunctionBlock target_fb = (GenericIRFunctionBlock)var.getVar();
            // Recorded so addLocalVars declares the callee.
            functionBlocksToAdd.add(target_fb);

            Vector<PlcOperand> params = new Vector<>();
            for (String s : instruction.map.keySet()) {
                int i = target_fb.getMemberIndexByName(s);
                assert (i >= 0);
                if (i >= params.size()) {
                    params.setSize(i + 1);
                }
                params.set(i, (instruction.map.get(s)));
            }

            PlcIRInstruction instr = new PlcIRInstruction.Call(var, params, PlcSourcePosition.internalSourcePosition);
            addInstruction(instr);            
            return;
        }
        case CC:
        {
            assert (instruction.getOperand() instanceof VarRef);
            VarRef var = (VarRef)instruction.getOperand();

            // The branch takes the current index and the call the next one, so index + 2 is the
            // instruction after the call and an RLO of 0 skips it. The call passes no parameters.
            internalJump(rloAccumulator, true, new Label("Skip_Call", currentIRInstructionIndex + 2));

            assert (var.getVar() instanceof GenericIRFunctionBlock);

            Vector<PlcOperand> params = new Vector<>();
            functionBlocksToAdd.add(var.getVar());

            PlcIRInstruction cc = new PlcIRInstruction.Call(var, params, PlcSourcePosition.internalSourcePosition);
            addInstruction(cc);

            return;
        }
        
        // UC calls without condition and, like CC, with an empty parameter vector.
        case UC:
        {
            assert (instruction.getOperand() instanceof VarRef);
            VarRef var = (VarRef)instruction.getOperand();
            assert (var.getVar() instanceof GenericIRFunctionBlock);
            
            Vector<PlcOperand> params = new Vector<>();
            functionBlocksToAdd.add(var.getVar());
            
            PlcIRInstruction instr = new PlcIRInstruction.Call(var, params, PlcSourcePosition.internalSourcePosition);
            
            addInstruction(instr);            
            return;
        }
        case MCRO:
        case MCRC:
        case MCRA:
        case MCRD:
            throw new NotImplementedError("Operation " + instruction.getOperation() + " is not implemented yet.");
        default:
            throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
        }
    }

    /**
     * Counter updates use no branches: each condition becomes 0 or 1 and acts as multiplier or
     * mask. The edge memory fields on the instruction hold the RLO from the previous execution,
     * and each update writes the counter before storing the new RLO in its edge memory.
     */
    @Override
    public void visit(CounterInstruction instruction) {
        switch (instruction.getOperation()) {
        case R: {
            // RLO times 0xFFFF is a mask of low ones when the RLO is 1 and zero otherwise; its
            // complement clears the counter's low word only for RLO 1. Example: RLO 0 makes the
            // complement all ones and the counter stays unchanged.
            PlcOperand mask = new PlcOperand.Expression2(rloAccumulator, AbstractOperation.OP2.MUL,
                    new PlcOperand.Int(0xFFFFL, PlcType.fromElementaryType(PlcElementaryType.DWORD)));
            mask = new PlcOperand.Expression1(AbstractOperation.OP1.BNOT, mask);

            //Getting the set counter
            VarRef counter = (VarRef)instruction.getOperand();
            //Reset
            PlcOperand res = new PlcOperand.Expression2(counter, AbstractOperation.OP2.AND, mask);

            PlcIRInstruction r = new PlcIRInstruction.Assign(counter, res);
            addInstruction(r);
            break;
        }

        case S: {
            //The counter is set on a rising edge of the RLO.
            PlcOperand negEdf = new PlcOperand.Expression1(AbstractOperation.OP1.LNOT, instruction.counter_edf_set);
            // The condition is 1 only when the RLO is 1 and the edge memory is 0.
            PlcOperand condition = new PlcOperand.Expression2(negEdf, AbstractOperation.OP2.AND, rloAccumulator);

            PlcOperand mask = new PlcOperand.Expression2(condition, AbstractOperation.OP2.MUL,
                    new PlcOperand.Int(0xFFFFL, PlcType.fromElementaryType(PlcElementaryType.WORD)));

            //Negated Mask
            PlcOperand negMask = new PlcOperand.Expression1(AbstractOperation.OP1.BNOT, mask);

            //Casting ACCU0 into a WORD so that we can mask ACCU0
            PlcOperand accu1 = new IntCast(accu0Ref, PlcType.fromElementaryType(PlcElementaryType.WORD));
            PlcOperand maskedAccu1 = new PlcOperand.Expression2(accu1, AbstractOperation.OP2.AND, mask);

            //Mask the old Counter
            VarRef counter = (VarRef)instruction.getOperand();
            PlcOperand maskedCounter = new PlcOperand.Expression2(counter, AbstractOperation.OP2.AND, negMask);

            //Writing the new counter
            PlcOperand resCounter = new PlcOperand.Expression2(maskedAccu1, AbstractOperation.OP2.OR, maskedCounter);

            // Example: on a rising edge the mask is 0xFFFF and the counter takes ACCU0's word;
            // without an edge the mask is 0 and the counter keeps its value.
            PlcIRInstruction s = new PlcIRInstruction.Assign(counter, resCounter);
            addInstruction(s);

            // The edge memory is written after the counter; written first, the edge test would
            // read the new value and always give 0.
            PlcIRInstruction newEdf = new PlcIRInstruction.Assign(instruction.counter_edf_set, rloAccumulator);
            addInstruction(newEdf);

            break;
        }

        // Clearing all three edge memories makes the next set, count up or count down with RLO 1
        // count as a rising edge.
        case FR:
            //The edge memory bits are reset, the counter is not.
            PlcIRInstruction fr = new PlcIRInstruction.Assign(instruction.counter_edf_set, new PlcOperand.Int(0L, PlcType.fromElementaryType(PlcElementaryType.BOOL)));
            addInstruction(fr);
            fr = new PlcIRInstruction.Assign(instruction.counter_edf_cu, new PlcOperand.Int(0L, PlcType.fromElementaryType(PlcElementaryType.BOOL)));
            addInstruction(fr);
            fr = new PlcIRInstruction.Assign(instruction.counter_edf_cd, new PlcOperand.Int(0L, PlcType.fromElementaryType(PlcElementaryType.BOOL)));
            addInstruction(fr);
            break;
        case LC:
            throw new NotImplementedError("Operation " + instruction.getOperation() + " is not implemented yet.");

        // The increment is edge times (999 > counter), so it is 1 only on a rising edge below 999.
        // Example: counter 5, edge memory 0 and RLO 1 give 6; counter 999 stays 999.
        case CU: {
            VarRef counter = (VarRef)instruction.getOperand();
            //If the counter is at 999, do not increase it.
            PlcOperand condition = new PlcOperand.Expression2(new Int(999L), AbstractOperation.OP2.GT, counter);
            PlcOperand negEdf = new PlcOperand.Expression1(AbstractOperation.OP1.LNOT, instruction.counter_edf_cu);

            //rising edge of the RLO
            PlcOperand inc = new PlcOperand.Expression2(negEdf, AbstractOperation.OP2.AND, rloAccumulator);
            //The multiplication avoids a count over 999.
            inc = new PlcOperand.Expression2(inc, AbstractOperation.OP2.MUL, condition);
            //the new expression for the counter
            PlcOperand resCounter = new PlcOperand.Expression2(counter, AbstractOperation.OP2.ADD, inc);

            PlcIRInstruction cu = new PlcIRInstruction.Assign(counter, resCounter);
            addInstruction(cu);

            PlcIRInstruction newEdf = new PlcIRInstruction.Assign(instruction.counter_edf_cu, rloAccumulator);
            addInstruction(newEdf);

            break;
        }
        // Mirror of CU: the decrement is edge times (counter > 0). Example: counter 0 on a rising
        // edge stays 0, counter 4 becomes 3.
        case CD: {
            VarRef counter = (VarRef)instruction.getOperand();
            //If the counter is at 0, do not decrease it.
            PlcOperand condition = new PlcOperand.Expression2(counter, AbstractOperation.OP2.GT, new Int(0L));
            PlcOperand negEdf = new PlcOperand.Expression1(AbstractOperation.OP1.LNOT, instruction.counter_edf_cd);

            //rising edge of the RLO
            PlcOperand dec = new PlcOperand.Expression2(negEdf, AbstractOperation.OP2.AND, rloAccumulator);
            //The multiplication avoids a count below 0.
            dec = new PlcOperand.Expression2(dec, AbstractOperation.OP2.MUL, condition);
            //the new expression for the counter
            PlcOperand resCounter = new PlcOperand.Expression2(counter, AbstractOperation.OP2.SUB, dec);

            PlcIRInstruction cd = new PlcIRInstruction.Assign(counter, resCounter);
            addInstruction(cd);
            PlcIRInstruction newEdf = new PlcIRInstruction.Assign(instruction.counter_edf_cd, rloAccumulator);
            addInstruction(newEdf);

            break;
        }
        default: {
            throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
        }
        }
    }

    /**
     * Moves between the accumulator variables and byte-wide increments; BLD and the NOP forms emit
     * nothing, and the address register adds raise NotImplementedError.
     */
    @Override
    public void visit(AccumulatorInstruction instruction) {
        switch (instruction.getOperation()) {
        case TAK:
        {
            //Swap ACCU0 and ACCU1 through a temporary.
            AbstractValueVariable temp = getNewTemporaryVariable(PlcType.fromElementaryType(PlcElementaryType.DINT));
            VarRef tempRef = new VarRef(temp);
            // The temporary keeps the old ACCU0, which the second assignment overwrites.
            PlcIRInstruction tak = new PlcIRInstruction.Assign(tempRef, accu0Ref);
            addInstruction(tak);
            tak = new PlcIRInstruction.Assign(accu0Ref, accu1Ref);
            addInstruction(tak);
            tak = new PlcIRInstruction.Assign(accu1Ref, tempRef);
            addInstruction(tak);
            break;
        }
        case PUSH:
        {
            // PUSH copies ACCU0 into ACCU1 and POP does the reverse; ACCU2 and ACCU3 are
            // untouched.
            PlcIRInstruction push = new PlcIRInstruction.Assign(accu1Ref, accu0Ref);
            addInstruction(push);
            break;
        }
        case POP:
        {
            PlcIRInstruction pop = new PlcIRInstruction.Assign(accu0Ref, accu1Ref);
            addInstruction(pop);
            break;
        }
        case ENT:
        {
            // ACCU3 is written before ACCU2, otherwise the old ACCU2 would be lost. Example: 1, 2,
            // 3, 4 in ACCU0 to ACCU3 become 1, 2, 2, 3.
            PlcIRInstruction ent = new PlcIRInstruction.Assign(accu3Ref, accu2Ref);
            addInstruction(ent);
            ent = new PlcIRInstruction.Assign(accu2Ref, accu1Ref);
            addInstruction(ent);
            break;
        }
        case LEAVE:
        {
            // ACCU1 takes ACCU2 before ACCU2 takes ACCU3. Example: 1, 2, 3, 4 become 1, 3, 4, 4.
            PlcIRInstruction leave = new PlcIRInstruction.Assign(accu1Ref, accu2Ref);
            addInstruction(leave);
            leave = new PlcIRInstruction.Assign(accu2Ref, accu3Ref);
            addInstruction(leave);
            break;
        }
        case BLD:
            //Just ignore that instruction
            break;
        case NOP_0:
            //Just ignore that instruction
            break;
        case NOP_1:
            //Just ignore that instruction
            break;
        case ADD_AR1:
        case ADD_AR2:
            throw new NotImplementedError("Operation " + instruction.getOperation() + " is not implemented yet.");
        case INC:
        {
            //Only the low byte of ACCU0 is incremented.
            PlcOperand operand = instruction.getOperand();

            // The low byte comes from a cast to BYTE, and the sum is ORed onto ACCU0 with its low
            // byte cleared. Example: if the cast yields 0x05 and the operand is 2, ACCU0
            // 0x12345605 becomes 0x12345607.
            PlcOperand lowerAccu0 = new IntCast(accu0Ref, PlcType.fromElementaryType(PlcElementaryType.BYTE));

            PlcOperand inc = new PlcOperand.Expression2(lowerAccu0, AbstractOperation.OP2.ADD, operand);

            //Take the upper bytes from the accu and or them with the sum in the lowest byte.
            PlcOperand highAccu0 = new PlcOperand.Expression2(accu0Ref, AbstractOperation.OP2.AND, new PlcOperand.Int(0xFFFFFF00L));
            PlcOperand result = new PlcOperand.Expression2(highAccu0, AbstractOperation.OP2.OR, inc);

            PlcIRInstruction incInstruction = new PlcIRInstruction.Assign(accu0Ref, result);
            addInstruction(incInstruction);

            break;
        }
        // Same as INC with subtraction: ACCU0 0x12345605 and operand 2 give 0x12345603 if the cast
        // yields 0x05.
        case DEC: {
            PlcOperand operand = instruction.getOperand();

            PlcOperand lowerAccu0 = new IntCast(accu0Ref, PlcType.fromElementaryType(PlcElementaryType.BYTE));

            PlcOperand dec = new PlcOperand.Expression2(lowerAccu0, AbstractOperation.OP2.SUB, operand);

            //Take the upper bytes from the accu and or them with the difference in the lowest byte.
            PlcOperand highAccu0 = new PlcOperand.Expression2(accu0Ref, AbstractOperation.OP2.AND, new PlcOperand.Int(0xFFFFFF00L));
            PlcOperand result = new PlcOperand.Expression2(highAccu0, AbstractOperation.OP2.OR, dec);

            PlcIRInstruction decInstruction = new PlcIRInstruction.Assign(accu0Ref, result);
            addInstruction(decInstruction);

            break;
        }
        default:
            throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
        }
    }

    /**
     * Combines ACCU0 with the instruction's operand, or with ACCU1 when there is none, and writes
     * ACCU0. Word forms cast DINT accumulators to WORD and keep ACCU0's high word; double word
     * forms use full values.
     */
    @Override
    public void visit(WordLogicInstruction instruction) {
        PlcOperand op1 = accu0Ref;
        PlcOperand op2 = null;
        if (instruction.operand != null) {
            op2 = instruction.getOperand();
        } else {
            op2 = accu1Ref;
        }

        PlcIRInstruction instr = null;

        if (instruction.getOperation() == PlcS7Operation.AW ||
            instruction.getOperation() == PlcS7Operation.OW ||
            instruction.getOperation() == PlcS7Operation.XOW) {
            if ((fcOrAnalysis.getType(currentAddress, 0)) == PlcElementaryType.DINT) {
                op1 = new PlcOperand.IntCast(op1, PlcType.fromElementaryType(PlcElementaryType.WORD));
            }
            // op2 is compared by identity with the shared accu1Ref, so only ACCU1 is cast, never
            // an explicit operand.
            if (op2 == accu1Ref && (fcOrAnalysis.getType(currentAddress, 1)) == PlcElementaryType.DINT) {
                op2 = new PlcOperand.IntCast(op2, PlcType.fromElementaryType(PlcElementaryType.WORD));
            }
        }

        switch (instruction.getOperation()) {
        case AW: {
            PlcOperand result = new PlcOperand.Expression2(op1, AbstractOperation.OP2.AND, op2);

            generateWordBitInstructionFlags(result);

            // Example: an AND result of 0x00F0 with ACCU0 0xABCD1234 writes 0xABCD00F0.
            PlcOperand highAccu0 = new PlcOperand.Expression2(accu0Ref, AbstractOperation.OP2.AND, new PlcOperand.Int(0xFFFF0000L));
            PlcOperand finalResult = new PlcOperand.Expression2(highAccu0, AbstractOperation.OP2.OR, result);

            instr = new PlcIRInstruction.Assign(accu0Ref, finalResult);
            break;
        }
        case OW: {
            PlcOperand result = new PlcOperand.Expression2(op1, AbstractOperation.OP2.OR, op2);

            generateWordBitInstructionFlags(result);

            PlcOperand highAccu0 = new PlcOperand.Expression2(accu0Ref, AbstractOperation.OP2.AND, new PlcOperand.Int(0xFFFF0000L));
            PlcOperand finalResult = new PlcOperand.Expression2(highAccu0, AbstractOperation.OP2.OR, result);

            instr = new PlcIRInstruction.Assign(accu0Ref, finalResult);
            break;
        }
        case XOW: {
            PlcOperand result = new PlcOperand.Expression2(op1, AbstractOperation.OP2.XOR, op2);

            generateWordBitInstructionFlags(result);

            PlcOperand highAccu0 = new PlcOperand.Expression2(accu0Ref, AbstractOperation.OP2.AND, new PlcOperand.Int(0xFFFF0000L));
            PlcOperand finalResult = new PlcOperand.Expression2(highAccu0, AbstractOperation.OP2.OR, result);

            instr = new PlcIRInstruction.Assign(accu0Ref, finalResult);
            break;
        }
        case AD: {
            PlcOperand result = new PlcOperand.Expression2(op1, AbstractOperation.OP2.AND, op2);

            generateWordBitInstructionFlags(result);

            instr = new PlcIRInstruction.Assign(accu0Ref, result);
            break;
        }
        case OD: {
            PlcOperand result = new PlcOperand.Expression2(op1, AbstractOperation.OP2.OR, op2);

            generateWordBitInstructionFlags(result);

            instr = new PlcIRInstruction.Assign(accu0Ref, result);
            break;
        }
        case XOD: {
            PlcOperand result = new PlcOperand.Expression2(op1, AbstractOperation.OP2.XOR, op2);

            generateWordBitInstructionFlags(result);

            instr = new PlcIRInstruction.Assign(accu0Ref, result);
            break;
        }
        default: {
            throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
        }
        }

        // Flag assignments are already in the list, so the result comes last and the flags read
        // ACCU0 from before it.
        addInstruction(instr);
    }

    /**
     * Word logic flags: CC0 and OV are cleared and CC1 records a non-zero result, each only if
     * live. Example: a result of 0 leaves CC0 and CC1 clear, which JZ reads as zero.
     */
    private void generateWordBitInstructionFlags(PlcOperand result) {
        //Setting CC0 to 0, if live.
        if (this.sbAnalysis.isCC0Live(currentAddress)) {
            PlcIRInstruction cc0 = new PlcIRInstruction.Assign(cc0Ref, new PlcOperand.Int(0L));
            addInstruction(cc0);
        }

        //Setting OV to 0, if live.
        if (this.sbAnalysis.isOVLive(currentAddress)) {
            PlcIRInstruction ov = new PlcIRInstruction.Assign(ovRef, new PlcOperand.Int(0L));
            addInstruction(ov);
        }

        //Setting CC1 if the result is not zero, if live.
        if (this.sbAnalysis.isCC1Live(currentAddress)) {
            PlcOperand condition = new Expression2(result, AbstractOperation.OP2.EQ, new Int(0L));
            condition = new Expression1(AbstractOperation.OP1.LNOT, condition);
            PlcIRInstruction cc1 = new PlcIRInstruction.Assign(cc1Ref, condition);
            addInstruction(cc1);
        }
    }

    /**
     * L pushes the old ACCU0 into ACCU1 before loading, T copies ACCU0 into a variable.
     */
    @Override
    public void visit(LoadAndTransferInstruction instruction) {
        switch (instruction.getOperation()) {
        case L:
        {
            PlcOperand rhs = instruction.getOperand();

            //Shift on load
            PlcIRInstruction shiftAccumulator = new Assign(accu1Ref, accu0Ref);
            addInstruction(shiftAccumulator);

            //Load
            PlcIRInstruction loadValue = new Assign(accu0Ref, rhs);
            // The shift must come first; loading first would lose the old ACCU0.
            addInstruction(loadValue);
            return;
        }
        case T:
        {
            //The accumulator is casted to the datatype of the target.
            VarRef lhs = (VarRef)instruction.getOperand();

            PlcOperand rhs = null;

            //Targets with less than 32 bits get a cast, others take the accumulator as it is
            if (lhs.getType().getBitSize() < 32) {
                // Example: a 16 bit target receives ACCU0 cast to its type, a 32 bit target
                // receives ACCU0 unchanged. The operand must be a VarRef; any other operand fails
                // the cast.
                rhs = new IntCast(accu0Ref, lhs.getType());
            } else {
                rhs = accu0Ref;
            }

            PlcIRInstruction transfer = new Assign(lhs, rhs);
            addInstruction(transfer);
            return;
        }
        default:
            throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
        }
    }

    /**
     * Builds left op right, wrapping either side in logical NOT on request; it only builds an
     * expression and emits nothing. Example: (x, false, AND, y, true) gives x AND NOT y, the form
     * R uses.
     */
    private PlcOperand createGenericTwoOperandInstruction(PlcOperand left, boolean negateLeft, AbstractOperation.OP2 operand,
                                                        PlcOperand right, boolean negateRight) {
        PlcOperand leftExpr = left;
        PlcOperand rightExpr = right;

        if (negateLeft) {
            leftExpr = new Expression1(AbstractOperation.OP1.LNOT, leftExpr);
        }

        if (negateRight) {
            rightExpr = new Expression1(AbstractOperation.OP1.LNOT, rightExpr);
        }

        return new PlcOperand.Expression2(leftExpr, operand, rightExpr);
    }

    //Issues new temporaries and adds them to the local variables to declare.
    private AbstractValueVariable getNewTemporaryVariable(PlcType type) {
        // Names run ___TEMP0, ___TEMP1 and so on; each call returns a new variable starting at 0,
        // so temporaries are not shared between instructions.
        AbstractValueVariable t = new AbstractValueVariable("___TEMP" + temporaryVariableCounter, type, StorageClass.TEMP,
                                                            new IntValue(0L), PlcSourcePosition.internalSourcePosition);
        temporaryVariableCounter++;
        newTemporaryVariables.add(t);
        return t;
    }

    /**
     * Creates and registers a BOOL TEMP variable under the caller's name without adding a counter,
     * so distinct names are the caller's job, which NestingStack meets with its own counter.
     */
    protected AbstractValueVariable getBooleanTemporaryVariableWithName(String name) {
        AbstractValueVariable t = new AbstractValueVariable(name, PlcType.fromElementaryType(PlcElementaryType.BOOL), StorageClass.TEMP,
                                                            new IntValue(0L), PlcSourcePosition.internalSourcePosition);
        newTemporaryVariables.add(t);
        return t;
    }

    /**
     * Returns the set itself, not a copy; it is complete once convert has run.
     */
    public Set<PlcVariable> getNewTemporaryVariables() {
        return newTemporaryVariables;
    }

    //Sets CC0, CC1, OV and OS after an arithmetic instruction, if they are live.
    private void genericMathFlags(PlcOperand expression, int numberOfBits, boolean isMultiplication) {
        // The result is stored once in a DINT temporary so every flag reads the same value.
        // numberOfBits sets the bounds: for 16, msb is 0x8000, the highest positive value 32767
        // and the lowest negative value -32768; for 32 they are 2147483647 and -2147483648.
        // Nothing is emitted when no flag is live.
        if (this.sbAnalysis.isCC0Live(currentAddress) ||
            this.sbAnalysis.isCC1Live(currentAddress) ||
            this.sbAnalysis.isOVLive(currentAddress) ||
            this.sbAnalysis.isOSLive(currentAddress)) {
            VarRef temporaryResult = new VarRef(getNewTemporaryVariable(PlcType.fromElementaryType(PlcElementaryType.DINT)));

            PlcIRInstruction tempInstr = new Assign(temporaryResult, expression);
            addInstruction(tempInstr);

            long msb = (1L << (numberOfBits - 1));
            long highestPositiveValue = msb - 1L;
            long lowestNegativeValue = ~(msb - 1L);

            //The sign of a product is taken from the 32 bit result
            if (isMultiplication) {
                // For a product only the sign test moves to bit 31; the overflow bounds stay those
                // of numberOfBits. Example: 300 * 200 = 60000 exceeds 32767, so OV is set, while
                // bit 31 is clear, giving CC0 0 and CC1 1.
                msb = (1L << (32 - 1L));
            }

            if (this.sbAnalysis.isCC0Live(currentAddress)) {
                //CC0 is set when the sign bit of the result is set
                PlcOperand maskedResult = new Expression2(temporaryResult, AbstractOperation.OP2.AND, new Int(msb));
                PlcOperand cc0Expression = new Expression2(maskedResult, AbstractOperation.OP2.EQ, new Int(0L));
                cc0Expression = new Expression1(AbstractOperation.OP1.LNOT, cc0Expression);

                PlcIRInstruction cc0Instr = new Assign(cc0Ref, cc0Expression);
                addInstruction(cc0Instr);
            }
            if (this.sbAnalysis.isCC1Live(currentAddress)) {
                //CC1 is set when the sign bit is clear and the result is not zero
                PlcOperand maskedResult = new Expression2(temporaryResult, AbstractOperation.OP2.AND, new Int(msb));
                PlcOperand cc1Expression1 = new Expression2(maskedResult, AbstractOperation.OP2.EQ, new Int(0L));

                PlcOperand cc1Expression2 = new Expression2(temporaryResult, AbstractOperation.OP2.EQ, new Int(0L));
                cc1Expression2 = new Expression1(AbstractOperation.OP1.LNOT, cc1Expression2);

                PlcOperand cc1ExpressionFinal = new Expression2(cc1Expression1, AbstractOperation.OP2.AND, cc1Expression2);

                PlcIRInstruction cc1Instr = new Assign(cc1Ref, cc1ExpressionFinal);
                addInstruction(cc1Instr);
            }

            if (this.sbAnalysis.isOSLive(currentAddress) || this.sbAnalysis.isOVLive(currentAddress)) {
                // OV is set when the result lies outside the signed range. Example for 16 bits:
                // 40000 sets it, -100 does not.
                PlcOperand leftExpression = new Expression2(temporaryResult, AbstractOperation.OP2.GT, new Int(highestPositiveValue));
                PlcOperand rightExpression = new Expression2(new Int(lowestNegativeValue), AbstractOperation.OP2.GT, temporaryResult);

                PlcOperand fullExpression = new Expression2(leftExpression, AbstractOperation.OP2.OR, rightExpression);

                PlcIRInstruction ovInstr = new Assign(ovRef, fullExpression);
                addInstruction(ovInstr);

                if (this.sbAnalysis.isOSLive(currentAddress)) {
                    // OS reads the OV variable just written, which is why OV is assigned whenever
                    // OS is live even if OV itself is not; OS then accumulates every overflow.
                    PlcOperand osExpression = new Expression2(osRef, AbstractOperation.OP2.OR, ovRef);
                    PlcIRInstruction osInstr = new Assign(osRef, osExpression);
                    addInstruction(osInstr);
                }
            }
        }
    }

    //Sets CC0, CC1, OV and OS after a division, if they are live.
    private void divisionFlags(PlcOperand result, PlcOperand divisior, int numberOfBits) {
        // Same scheme as genericMathFlags for a quotient or remainder, with a zero divisor ORed
        // into CC0, CC1 and OV, so division by zero sets all three, the case JUO tests. The
        // divisor is read when the flag assignments run, which is before ACCU0 is overwritten.
        if (this.sbAnalysis.isCC0Live(currentAddress) ||
            this.sbAnalysis.isCC1Live(currentAddress) ||
            this.sbAnalysis.isOVLive(currentAddress) ||
            this.sbAnalysis.isOSLive(currentAddress)) {
            VarRef temporaryResult = new VarRef(getNewTemporaryVariable(PlcType.fromElementaryType(PlcElementaryType.DINT)));

            PlcIRInstruction tempInstr = new Assign(temporaryResult, result);
            addInstruction(tempInstr);

            long msb = (1L << (numberOfBits - 1));
            long highestPositiveValue = msb - 1;
            long lowestNegativeValue = ~(msb - 1L);

            //Division by zero sets CC0, CC1 and OV.
            PlcOperand divisionByZero = new Expression2(divisior, AbstractOperation.OP2.EQ, new Int(0L));

            if (this.sbAnalysis.isCC0Live(currentAddress)) {
                //CC0 is set when the sign bit of the result is set
                PlcOperand maskedResult = new Expression2(temporaryResult, AbstractOperation.OP2.AND, new Int(msb));
                PlcOperand cc0Expression = new Expression2(maskedResult, AbstractOperation.OP2.EQ, new Int(0L));
                cc0Expression = new Expression1(AbstractOperation.OP1.LNOT, cc0Expression);
                cc0Expression = new Expression2(cc0Expression, AbstractOperation.OP2.OR, divisionByZero);

                PlcIRInstruction cc0Instr = new Assign(cc0Ref, cc0Expression);
                addInstruction(cc0Instr);
            }
            if (this.sbAnalysis.isCC1Live(currentAddress)) {
                //CC1 is set when the sign bit is clear and the result is not zero
                PlcOperand maskedResult = new Expression2(temporaryResult, AbstractOperation.OP2.AND, new Int(msb));
                PlcOperand cc1Expression1 = new Expression2(maskedResult, AbstractOperation.OP2.EQ, new Int(0L));

                PlcOperand cc1Expression2 = new Expression2(temporaryResult, AbstractOperation.OP2.EQ, new Int(0L));
                cc1Expression2 = new Expression1(AbstractOperation.OP1.LNOT, cc1Expression2);

                PlcOperand cc1ExpressionFinal = new Expression2(cc1Expression1, AbstractOperation.OP2.AND, cc1Expression2);
                cc1ExpressionFinal = new Expression2(cc1ExpressionFinal, AbstractOperation.OP2.OR, divisionByZero);

                PlcIRInstruction cc1Instr = new Assign(cc1Ref, cc1ExpressionFinal);
                addInstruction(cc1Instr);
            }

            if (this.sbAnalysis.isOSLive(currentAddress) || this.sbAnalysis.isOVLive(currentAddress)) {
                PlcOperand leftExpression = new Expression2(temporaryResult, AbstractOperation.OP2.GT, new Int(highestPositiveValue));
                PlcOperand rightExpression = new Expression2(new Int(lowestNegativeValue), AbstractOperation.OP2.GT, temporaryResult);

                PlcOperand fullExpression = new Expression2(leftExpression, AbstractOperation.OP2.OR, rightExpression);
                // Example: a divisor of 0 sets OV whatever the temporary holds.
                fullExpression = new Expression2(fullExpression, AbstractOperation.OP2.OR, divisionByZero);

                PlcIRInstruction ovInstr = new Assign(ovRef, fullExpression);
                addInstruction(ovInstr);

                if (this.sbAnalysis.isOSLive(currentAddress)) {
                    PlcOperand osExpression = new Expression2(osRef, AbstractOperation.OP2.OR, ovRef);
                    PlcIRInstruction osInstr = new Assign(osRef, osExpression);
                    addInstruction(osInstr);
                }
            }
        }
    }

    /**
     * BR, OS and RLO are the LOCAL variables left out of newTemporaryVariables.
     * functionBlocksToAdd is created in convert, so this must run after convert.
     */
    public void addLocalVars(Vector<PlcVariable> members) {
        //The local status bits and the called function blocks are added to the members.
        members.addElement(brBit);
        members.addElement(osBit);
        members.addElement(rloBit);
        
        for (PlcVariable v : functionBlocksToAdd) {
            members.addElement(v);
        }
    }

    /**
     * Array stack of open brackets that changes the enclosing converter's rloAccumulator and
     * orExpression. Example: with RLO a, A( saves a into __STACK_RLO0, the bracket computes b OR
     * c, and ) yields __STACK_RLO0 AND (b OR c); if A( is a load, ) yields b OR c alone.
     */
    public class NestingStack {
        /**
         * Number of open brackets, and the slot of the next push.
         */
        private int currentIndex = 0;
        private NestingElement[] stack;

        /**
         * Only grows, so every saved variable name is unique within this converter even after
         * pops.
         */
        private int nestingVariableCounter = 0;

        public NestingStack() {
            //The nesting depth is limited to 7.
            this.stack = new NestingElement[7];
        }

        /**
         * Depth beyond seven is caught only by the assertion; without assertions the array store
         * throws. When isLoad is true nothing is saved and the pop takes the bracket result alone.
         * Otherwise the RLO is copied into a named temporary, because the expression may read
         * variables that code inside the bracket assigns.
         */
        public void createStackEntry(PlcOperand rlo, PlcOperand orExpressionParameter, PlcOperand br, AbstractOperation.OP2 op, boolean negateInput, boolean isLoad) {
            assert currentIndex < 7;

            //The RLO is only saved if the nested expression is combined with it.
            PlcOperand.VarRef stackRloRef = null;
            if (!isLoad) {

                AbstractValueVariable stackRlo = getBooleanTemporaryVariableWithName("__STACK_RLO" + nestingVariableCounter);
                stackRloRef = new VarRef(stackRlo);
                PlcIRInstruction saveRlo = new PlcIRInstruction.Assign(stackRloRef, rlo);
                addInstruction(saveRlo);
            }

            PlcOperand.VarRef stackBrRef = null;
            if (br != null) {
                AbstractValueVariable stackBr = getBooleanTemporaryVariableWithName("__STACK_BR" + nestingVariableCounter);
                stackBrRef = new VarRef(stackBr);
                PlcIRInstruction saveBr = new PlcIRInstruction.Assign(stackBrRef, br);
                addInstruction(saveBr);
            }

            stack[currentIndex] = new NestingElement(stackRloRef, orExpressionParameter, stackBrRef, op, negateInput, isLoad);
            // The bracket starts without a pending OR; the outer one lives in the element and
            // returns on pop.
            orExpression = PlcILGenericInstructionVisitor.VOID_ACC;

            currentIndex++;
            nestingVariableCounter++;
        }

        /**
         * Negation applies to the bracket's result before combining, so AN( gives saved AND NOT
         * result. The saved OR is restored as pending, not folded, so an O before the bracket
         * still joins the combined value later through handleOr.
         */
        public void popStackEntry() {
            assert currentIndex > 0;

            currentIndex--;
            NestingElement e = stack[currentIndex];

            PlcOperand right = rloAccumulator;

            //Negate the input if necessary
            if (e.isInputNegated()) {
                right = new Expression1(AbstractOperation.OP1.LNOT, right);
            }

            orExpression = e.getOrExpression();
            if (e.isLoad()) {
                rloAccumulator = right;
            } else {
                assert (e.hasRlo());
                rloAccumulator = new PlcOperand.Expression2(e.getRlo(), e.getOperand(), right);
            }
        }

        /**
         * One open bracket: the saved RLO reference, null for a load, the pending OR, an optional
         * saved BR, the combining operation and the two flags.
         */
        public class NestingElement {
            private PlcOperand rlo;
            private PlcOperand orExpressionElement;
            private PlcOperand br;
            private AbstractOperation.OP2 op;
            private boolean negateInput;
            private boolean isLoad;

            public NestingElement(PlcOperand rlo, PlcOperand orExpression, PlcOperand br, AbstractOperation.OP2 op, boolean negateInput, boolean isLoad) {
                this.rlo = rlo;
                this.orExpressionElement = orExpression;
                this.br = br;
                this.op = op;
                this.negateInput = negateInput;
                this.isLoad = isLoad;
            }

            /**
             * True only when createStackEntry received a non-null br.
             */
            public boolean hasBr() {
                if (br != null) {
                    return true;
                }
                return false;
            }

            /**
             * False exactly for entries opened as a load; popStackEntry asserts it before
             * combining.
             */
            public boolean hasRlo() {
                if (rlo != null) {
                    return true;
                }
                return false;
            }

            public PlcOperand getRlo() {
                return rlo;
            }

            public PlcOperand getOrExpression() {
                return this.orExpressionElement;
            }

            public PlcOperand getBr() {
                return br;
            }

            /**
             * Returns the operation given when the bracket opened; the bit logic visit passes AND,
             * OR or XOR.
             */
            public AbstractOperation.OP2 getOperand() {
                return op;
            }

            public boolean isInputNegated() {
                return negateInput;
            }

            public boolean isLoad() {
                return isLoad;
            }

        }
    }
}
