package arcade.simulator.plc.s7;

import arcade.simulator.plc.PlcElementaryType;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;

/**
 * Forward dataflow analysis over the instruction list. For each address it records the state on
 * entry: the FC bit status, the OR bit status and the type class in each of the four accumulators.
 * The whole analysis runs in the constructor, so the query methods are valid as soon as the object
 * exists.
 */
public class PlcS7FCandORBitStaticAnalysis extends PlcS7CompactInstructionVisitor {

    /***********************************************************************************************
     * Internal storage
     **********************************************************************************************/

    private final Vector<PlcS7Instruction> program;
    protected final Map<String, Integer> labelMap;
    private final PlcS7BasicBlockBuilder basicBlockBuilder;

    /***********************************************************************************************
     * These fields are the results of the analysis!
     **********************************************************************************************/

    //this stores the FC bit status at the beginning of every instruction
    private final FC_BIT_STATUS fcStatus[];

    //this is the current FC bit status
    private FC_BIT_STATUS currentFCState;

    //this stores the OR bit status at the beginning of every instruction
    private final OR_BIT_STATUS orStatus[];

    //this is the current OR bit status
    private OR_BIT_STATUS currentORState;

    // this stores the type held by each of the four accumulators at the beginning of every instruction
    private final PlcElementaryType accumulatorStatus[][];

    // this is the current accumulator state
    private PlcElementaryType currentAccumulatorState[];

    /***********************************************************************************************
     * Internal structures for fcStatus and orStatus
     **********************************************************************************************/
    private enum FC_BIT_STATUS {
        /**
         * UNKNOWN means no path has reached the address yet and is the identity for unify. BOTH
         * means the paths disagree. Each slot can only move UNKNOWN to LOAD or INSTRUCTION to
         * BOTH, which bounds how often the worklist revisits an address.
         */
        BOTH, LOAD, INSTRUCTION, UNKNOWN
    }
    private enum OR_BIT_STATUS {
        BOTH, ZERO, UNKNOWN
    }

    /***********************************************************************************************
     * Unify Methods, there should be one for every lattice
     **********************************************************************************************/

    private FC_BIT_STATUS unify(FC_BIT_STATUS a, FC_BIT_STATUS b) {
        // Example: unify(UNKNOWN, LOAD) gives LOAD, unify(LOAD, LOAD) gives LOAD, and unify(LOAD,
        // INSTRUCTION) gives BOTH.
        if(a == FC_BIT_STATUS.UNKNOWN) return b;
        if(b == FC_BIT_STATUS.UNKNOWN) return a;
        if(a == b) return a;
        return FC_BIT_STATUS.BOTH;
    }

    private OR_BIT_STATUS unify(OR_BIT_STATUS a, OR_BIT_STATUS b) {
        if(a == OR_BIT_STATUS.UNKNOWN) return b;
        if(b == OR_BIT_STATUS.UNKNOWN) return a;
        if(a == b) return a;
        return OR_BIT_STATUS.BOTH;
    }

    /**
     * Join for the accumulator type classes, with VOID as the empty value. Example: BYTE with INT
     * gives INT. Any other differing pair, such as BYTE with DINT or INT with DINT, gives DINT. A
     * slot can therefore climb at most VOID, BYTE, INT, DINT.
     */
    private PlcElementaryType unify(PlcElementaryType a, PlcElementaryType b) {
        if(a == PlcElementaryType.VOID) return b;
        if(b == PlcElementaryType.VOID) return a;
        if(a == b) return a;
        if((a == PlcElementaryType.INT && b == PlcElementaryType.BYTE) ||
                (a == PlcElementaryType.BYTE && b == PlcElementaryType.INT)) return PlcElementaryType.INT;
        else return PlcElementaryType.DINT;
    }

    /**
     * Collapses an operand type into one of the width classes BYTE, INT or DINT that unify works
     * on. Any type not listed here throws AssertionError, so a load of such an operand aborts the
     * analysis.
     */
    private PlcElementaryType getInternalType(PlcElementaryType a) {
        switch(a) {
            case BOOL:
            case SINT:
            case USINT:
            case BYTE:
                return PlcElementaryType.BYTE;
            case WORD:
            case INT:
            case UINT: return PlcElementaryType.INT;
            case DINT:
            case UDINT:
            case REAL:
            case DWORD: return PlcElementaryType.DINT;
            case VOID: return PlcElementaryType.VOID;
            default:
                throw new AssertionError("Invalid Type: " + a);
        }
    }

    /***********************************************************************************************
     * Constructor
     **********************************************************************************************/

    public PlcS7FCandORBitStaticAnalysis(Vector<PlcS7Instruction> program, Map<String, Integer> labelMap, PlcS7BasicBlockBuilder basicBlockBuilder) {
        this.program = program;
        this.labelMap = labelMap;
        this.basicBlockBuilder = basicBlockBuilder;
        // An empty program fails on the next line, because address 0 must exist as the entry
        // point.
        this.fcStatus = new FC_BIT_STATUS[program.size()];
        // Only the entry address starts as reached: FC is LOAD and OR is ZERO. Every other address
        // stays UNKNOWN until some path propagates into it.
        this.fcStatus[0] = FC_BIT_STATUS.LOAD;
        for(int i=1; i<fcStatus.length; i++)
            this.fcStatus[i] = FC_BIT_STATUS.UNKNOWN;

        this.orStatus = new OR_BIT_STATUS[program.size()];
        this.orStatus[0] = OR_BIT_STATUS.ZERO;
        for(int i=1; i<fcStatus.length; i++)
            this.orStatus[i] = OR_BIT_STATUS.UNKNOWN;

        // Accumulators start as VOID everywhere, including at the entry address.
        this.accumulatorStatus = new PlcElementaryType[program.size()][4];
        this.currentAccumulatorState = new PlcElementaryType[4];
        for(int i=0; i<accumulatorStatus.length; i++) {
            for (int j = 0; j < accumulatorStatus[i].length; j++) {
                this.accumulatorStatus[i][j] = PlcElementaryType.VOID;
            }
        }

        perform();
    }

    /***********************************************************************************************
     * Query Methods and Internal Analysis Method (Iterative algorithm)
     **********************************************************************************************/

    public boolean isLoad(final int address) {
        if(this.fcStatus[address] == FC_BIT_STATUS.LOAD) return true;
        else return false;
    }

    public boolean isInstructionExecution(final int address) {
        if(this.fcStatus[address] == FC_BIT_STATUS.INSTRUCTION) return true;
        else return false;
    }

    /**
     * This returns true if the instruction is NOT REACHABLE by any path!
     */
    public boolean isNotReachable(final int address) {
        // This works because the entry address is seeded with LOAD and no visitor ever sets
        // UNKNOWN. Any address reached by propagation therefore leaves UNKNOWN.
        if(this.fcStatus[address] == FC_BIT_STATUS.UNKNOWN) return true;
        else return false;
    }

    /**
     * This is used to find out if, at the given instruction, the OR bit is 0.
     */
    public boolean isConstantZero(final int address) {
        // BOTH counts as not zero. The result is true only when every reaching path leaves the OR
        // bit at zero.
        if(this.orStatus[address] == OR_BIT_STATUS.ZERO) return true;
        else return false;
    }

    public PlcElementaryType getType(final int address, final int accumulator) {
        // The assert runs only when assertions are enabled. Without them, an index outside 0..3
        // throws ArrayIndexOutOfBoundsException instead.
        assert accumulator >= 0 && accumulator < 4;
        return this.accumulatorStatus[address][accumulator];
    }

    private void perform() {
        final Queue<Integer> worklist = new ArrayDeque<>();

        // we start with the first instruction
        worklist.add(0);

        // we iterate until we reach a fixed point
        while(!worklist.isEmpty()) {
            int currentAddress = worklist.poll();

            // here we get the instruction to work on
            PlcS7Instruction instr = this.program.get(currentAddress);

            // here we move over to the stored states of the instruction
            currentFCState = this.fcStatus[currentAddress];
            // The stored entry state is copied into the scratch fields, so the visitor changes
            // only the outgoing state. Copying element by element keeps the reused
            // currentAccumulatorState array from aliasing a stored row.
            currentORState = this.orStatus[currentAddress];
            currentAccumulatorState[0] = this.accumulatorStatus[currentAddress][0];
            currentAccumulatorState[1] = this.accumulatorStatus[currentAddress][1];
            currentAccumulatorState[2] = this.accumulatorStatus[currentAddress][2];
            currentAccumulatorState[3] = this.accumulatorStatus[currentAddress][3];

            // here the current instruction is visited and may modify the current states
            // the modification is for the instructions after the actual instruction!
            instr.accept(this);

            // here we examine all the successors
            Set<Integer> successors = this.basicBlockBuilder.getSuccessorsForAddress(currentAddress);
            // The same outgoing state is joined into every successor, so both targets of a
            // conditional jump receive identical values. Stored states only ever move up through
            // unify, which lets the loop terminate.
            for(int succ : successors) {
                // in the following we perform a unify / join operation between the old values and new values of the states
                // this will allow a simple (dis)equality check to only update values that really change
                FC_BIT_STATUS nextFCState = unify(currentFCState, fcStatus[succ]);
                OR_BIT_STATUS nextORState = unify(currentORState, orStatus[succ]);

                PlcElementaryType nextAccu0 = unify(currentAccumulatorState[0], accumulatorStatus[succ][0]);
                PlcElementaryType nextAccu1 = unify(currentAccumulatorState[1], accumulatorStatus[succ][1]);
                PlcElementaryType nextAccu2 = unify(currentAccumulatorState[2], accumulatorStatus[succ][2]);
                PlcElementaryType nextAccu3 = unify(currentAccumulatorState[3], accumulatorStatus[succ][3]);

                // here we are check if any of the values need to be updated and thus we need to add the successor to the worklist
                if(nextFCState != fcStatus[succ] ||
                   nextORState != orStatus[succ] ||
                   nextAccu0 != accumulatorStatus[succ][0] ||
                   nextAccu1 != accumulatorStatus[succ][1] ||
                   nextAccu2 != accumulatorStatus[succ][2] ||
                   nextAccu3 != accumulatorStatus[succ][3]) {

                    // here the actual update of the values takes place
                    fcStatus[succ] = nextFCState;
                    orStatus[succ] = nextORState;

                    accumulatorStatus[succ][0] = nextAccu0;
                    accumulatorStatus[succ][1] = nextAccu1;
                    accumulatorStatus[succ][2] = nextAccu2;
                    accumulatorStatus[succ][3] = nextAccu3;

                    // and here we add the successor to the worklist, avoid adding the item twice
                    if(!worklist.contains(succ)) {
                        worklist.add(succ);
                    }

                }
            }
        }
    }

    /***********************************************************************************************
     * Implementation of abstract Methods
     **********************************************************************************************/

    @Override
    protected void init() {
        this.unimplementedThrowAssertionError = false;
    }

    @Override
    public void visit(PlcS7Instruction.BitLogicInstruction instruction) {
        switch(instruction.getOperation()) {
            // OR extended WITHOUT operands SHOULD have the meaning of (SAVE + CLR + O)
            case O:
                // O without an operand sets FC to LOAD here. The break inside the if is required;
                // without it that case would fall into the INSTRUCTION group below. O with an
                // operand does fall through on purpose.
                if(instruction.getOperand() == null) {
                    this.currentFCState = FC_BIT_STATUS.LOAD;
                    break;
                }
            case X:
            case XN:
            case ON:
            case A:
            case AN:
            case NC:
            case FN:
            case FP:
                this.currentFCState = FC_BIT_STATUS.INSTRUCTION;
                break;
            case A_NO:
            case AN_NO:
            case O_NO:
            case ON_NO:
            case X_NO:
            case XN_NO:
            case SET:
            case CLR:
            case ASSIGN:
            case R:
            case S:
                this.currentFCState = FC_BIT_STATUS.LOAD;
                break;
            case NOT:
            case SAVE:
                break;
            default:
                throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
        }
        // This is a separate switch because the OR grouping differs from the FC one. A and AN keep
        // the incoming OR state, and NOT and SAVE change neither bit.
        switch(instruction.getOperation()) {
            // OR extended WITHOUT operands SHOULD have the meaning of (SAVE + CLR + O), i.e. CLR is only important here!
            case O:
                if(instruction.getOperand() == null) {
                    // This is BOTH, not ZERO, so isConstantZero is never true right after an
                    // operand-less O.
                    this.currentORState = OR_BIT_STATUS.BOTH;
                    break;
                }
            case X:
            case XN:
            case ON:
            case A_NO:
            case AN_NO:
            case NC:
            case ASSIGN:
            case R:
            case S:
            case SET:
            case CLR:
            case FN:
            case FP:
            case O_NO:
            case ON_NO:
            case X_NO:
            case XN_NO:
                this.currentORState = OR_BIT_STATUS.ZERO;
                break;
            case A:
            case AN:
            case NOT:
            case SAVE:
                break;
            default:
                throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
        }
    }

    @Override
    public void visit(PlcS7Instruction.ComparisonInstruction instruction) {
        // Every comparison sets FC to INSTRUCTION and resets OR to ZERO.
        switch(instruction.getOperation()) {
            case EQ_I:
            case EQ_D:
            case EQ_R:
            case NEQ_I:
            case NEQ_D:
            case NEQ_R:
            case GT_I:
            case GT_D:
            case GT_R:
            case LT_I:
            case LT_D:
            case LT_R:
            case GE_I:
            case GE_D:
            case GE_R:
            case LE_I:
            case LE_D:
            case LE_R:
                this.currentFCState = FC_BIT_STATUS.INSTRUCTION;
                this.currentORState = OR_BIT_STATUS.ZERO;
                break;
            default:
                throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
        }
    }

    @Override
    public void visit(PlcS7Instruction.CounterInstruction instruction) {
        switch(instruction.getOperation()) {
            case R:
            case S:
            case FR:
            case CU:
            case CD:
                this.currentORState = OR_BIT_STATUS.ZERO;
                this.currentFCState = FC_BIT_STATUS.LOAD;
                break;
            // These operations leave both bits untouched and load the 16-bit counter value, shifting
            // accumulator 0 into accumulator 1.
            case L:
            case LC:
                this.currentAccumulatorState[1] = this.currentAccumulatorState[0];
                this.currentAccumulatorState[0] = PlcElementaryType.INT;
                break;
            default:
                throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
        }
    }

    @Override
    public void visit(PlcS7Instruction.LogicControlInstruction instruction) {
        switch(instruction.getOperation()) {
            // These jumps leave the bit states as they came in.
            case JU:
            case JL:
            case JO:
            case JOS:
            case JZ:
            case JN:
            case JP:
            case JM:
            case JPZ:
            case JMZ:
            case JUO:
            case LOOP:
                break;
            // These conditional jumps reset FC to LOAD and OR to ZERO for every successor, whether
            // or not the jump is taken.
            case JC:
            case JCN:
            case JCB:
            case JNB:
            case JBI:
            case JNBI:
                this.currentORState = OR_BIT_STATUS.ZERO;
                this.currentFCState = FC_BIT_STATUS.LOAD;
                break;
            default:
                throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
        }
    }

    @Override
    public void visit(PlcS7Instruction.ProgramControlInstruction instruction) {
        switch(instruction.getOperation()) {
            case MCRA:
            case MCRD:
                // TODO: verify if this is true
            case BE:
            // MCRA and MCRD fall through to here, so all four leave the bit states unchanged.
            case BEU:
                break;
            case BEC:
            case CALL:
            case CC:
            case UC:
            case MCRO:
            case MCRC:
                this.currentFCState = FC_BIT_STATUS.LOAD;
                this.currentORState = OR_BIT_STATUS.ZERO;
                break;
            default:
                throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
        }
    }

    @Override
    public void visit(PlcS7Instruction.IntegerMathInstruction instruction) {
        // Both accumulators must have been loaded on every reaching path. This is checked only
        // when assertions are enabled.
        assert(this.currentAccumulatorState[0] != PlcElementaryType.VOID) && (this.currentAccumulatorState[1] != PlcElementaryType.VOID);
        switch(instruction.operation) {
            case ADD_I:
            case SUB_I:
            case MUL_I:
                // Only accumulator 0 changes. With INT: BYTE gives INT, INT gives INT and DINT
                // gives DINT.
                this.currentAccumulatorState[0] = unify(PlcElementaryType.INT, this.currentAccumulatorState[0]);
                break;
            case ADD_D:
            case SUB_D:
            case MUL_D:
            case DIV_I:
            case DIV_D:
            case ADD:
            case MOD:
                // These operations always make accumulator 0 DINT, whatever it held. Operations
                // not listed leave the types unchanged.
                this.currentAccumulatorState[0] = PlcElementaryType.DINT;
            default:
                break;
        }
    }

    @Override
    public void visit(PlcS7Instruction.LoadAndTransferInstruction instruction) {
        switch(instruction.operation) {
            case L:
                // Every L must carry an operand with a type. Otherwise getOperand() returns null
                // and the chained calls fail.
                PlcElementaryType op = instruction.getOperand().getType().getElementaryType();
                PlcElementaryType internalType = getInternalType(op);
                // This models the accumulator shift, and accumulators 2 and 3 stay unchanged.
                // Example: loading a WORD and then a BOOL leaves accumulator 0 as BYTE and
                // accumulator 1 as INT.
                this.currentAccumulatorState[1] = this.currentAccumulatorState[0];
                this.currentAccumulatorState[0] = internalType;
                break;
            // A transfer leaves every accumulator type unchanged.
            case T:
                break;
            default:
                throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
        }
    }
}
