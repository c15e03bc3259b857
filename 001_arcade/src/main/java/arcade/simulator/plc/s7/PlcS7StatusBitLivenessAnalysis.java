package arcade.simulator.plc.s7;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;

/**
 * Looks for any path of non-overwritten status bit to a potential sink. 
 * A sink in this case is the block output.
 * 
 */		
public class PlcS7StatusBitLivenessAnalysis extends PlcS7CompactInstructionVisitor{

	
	/**
	 * Program to analyze as a vector of instructions.
	 * Each Instruction has an address for labels and for position in this list.
	 */
	protected final Vector<PlcS7Instruction> program;

	/**
	 * Maps from jump label to the position in the program list, where this label is situated.
	 */
	protected final Map<String, Integer> labelMap;
  
  /**
   * Start and end addresses of all the basic blocks of the program.
   */
  private final PlcS7BasicBlockBuilder basicBlockBuilder;

	
	/**
	 * Stores the liveness state of each instruction.
	 */
	private final byte[] livenessState;
	
	/**
   * Stores the liveness state during the analysis of one instruction.
   */
	private byte currentState;
	
	// Bit masks of the status bits within a liveness state.
	private static final byte BR_BIT = 0b00000001;
	private static final byte CC1_BIT = 0b00000010;
	private static final byte CC0_BIT = 0b00000100;
	private static final byte OV_BIT = 0b00001000;
	private static final byte OS_BIT = 0b00010000;
	private static final byte OR_BIT = 0b00100000;
	private static final byte STA_BIT = 0b01000000;
	/**
	 * 0b10000000 is 128, which does not fit in a byte, so the cast stores -128; only the bit
	 * pattern matters for the masks.
	 */
	private static final byte FC_BIT = (byte) 0b10000000;
	
	public PlcS7StatusBitLivenessAnalysis (
	    Vector<PlcS7Instruction> program, 
	    Map<String, Integer> labelMap,
	    PlcS7BasicBlockBuilder basicBlockBuilder){
	  
	  this.program = program;
    this.labelMap = labelMap;
    this.basicBlockBuilder = basicBlockBuilder;
    
    // One entry per instruction, indexed by its position in the program, so every address handed
    // to the isXxxLive methods must lie in 0..program.size()-1.
    livenessState = new byte[program.size()];
    
    // The whole analysis runs in the constructor, so the program and the basic block builder must
    // already be complete when this object is created.
    perform();
	}

  /**
   * @see PlcS7CompactInstructionVisitor#init()
   * 
   * Unimplemented instructions do not throw an AssertionError.
   */
  @Override
  protected void init() {
    // With this false, instruction kinds that have no visit override here are skipped instead of
    // aborting the analysis.
    unimplementedThrowAssertionError = false;
  }
  
  private void perform(){
    // Reset all instruction marks back to 0.
    for (int i = 0; i < livenessState.length; i++) {
      livenessState[i] = 0;
    }
    
    // Iteration queue for the worklist algorithm.
    Queue<Integer> worklist = new ArrayDeque<Integer>();
    
    // Initially every instruction is added to the worklist.
    for (int i = 0; i < program.size(); i++) {
      // Every instruction is queued once so that each transfer runs at least once, even where the
      // stored state is still 0 and would never trigger a re-queue.
      worklist.add(i);
    }

    // Process worklist.
    while (!worklist.isEmpty()){
      int currentAddress = worklist.poll();
      PlcS7Instruction instr = program.get(currentAddress);
      
      // The stored state is the union of what the successors need (live after this instruction);
      // the visit turns it into the state live before it.
      currentState = livenessState[currentAddress];
      instr.accept(this);
      
      // Propagate the liveness information to all predecessors.
      for (int pred : basicBlockBuilder.getPredecessorsForAddress(currentAddress)){
        byte oldState = livenessState[pred];
        // if no changes are needed for the liveness information
        if ((oldState | currentState) == oldState){
          continue;
        }
        // The OR promotes to int, so the cast back to byte is needed.
        livenessState[pred] = (byte) (oldState | currentState);
        // This avoids duplicate queue entries; contains is a linear scan of the queue.
        if (!worklist.contains(pred)){
          worklist.add(pred);
        }
      }
    }
  }
		
	// BIT LOGIC INSTRUCTIONS
	@Override
  public void visit(PlcS7Instruction.BitLogicInstruction instruction) {
	  // Bit layout is FC STA OR OS OV CC0 CC1 BR from high to low. Each case first clears the bits
	  // the instruction overwrites, then sets the bits it reads, so a bit that is both read and
	  // written ends up live.
	  switch (instruction.getOperation()) {
	    // Read a status bit without overwriting it.
	    case A:
     	case AN:
      	// 101xxxxx
      	currentState &= 0b00011111;
      	currentState |= 0b10100000;
      	break;
      case O:
     	case ON:
     	case X:
     	case XN:
      	// 100xxxxx
      	currentState &= 0b00011111;
      	currentState |= 0b10000000;
      	break;
      // read status bit and negate it
      case A_NO:
      case AN_NO:
      case O_NO:
      case ON_NO:
      case X_NO:
      case XN_NO:
      	// 101xxxx1
      	currentState &= 0b00011111;
      	// Same as A/AN, but BR is read as well.
      	currentState |= 0b10100001;
      	break;
      case NC:
      	// 000xxxx0
      	currentState &= 0b00011110;
      	break;
      // Output operations can only kill the mark.
      case ASSIGN:
     	case R:
     	case S:
     	case SET:
     	case CLR:
      	// 000xxxxx
      	currentState &= 0b00011111;
      	break;
      // NOT kills STA and reads OR.
      case NOT:
   			// FC is left unchanged here, unlike the other bit logic cases.
   			currentState &= ~STA_BIT;
   			currentState |= OR_BIT;
   			break;
   		// Only save the status register.
   		case SAVE:
   	   	// xxxxxxx0
   	   	currentState &= 0b11111110;
   	   	break;
   	 	// FN and FP function on the edge of a bit.
   		case FN:
     	case FP:
      	// 000xxxxx
      	currentState &= 0b00011111;
      	break;
		  default:
	      throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
	  }
	  // A status bit check also reads condition bits. These are ORed in after the first switch, so
	  // the mask there cannot clear them; A with EQ_ZERO gives 0b10100110.
	  if (instruction instanceof PlcS7Instruction.BitLogicInstruction.StatusBitCheck){
	    PlcS7Instruction.BitLogicInstruction.StatusBitCheck sbc = (PlcS7Instruction.BitLogicInstruction.StatusBitCheck) instruction;
	    
	    switch (sbc.getStatusBitCheck()) {
        case EQ_ZERO :
        case NEQ_ZERO :
        case GT_ZERO :
        case LT_ZERO :
        case UO :
          // xxxxx11x
          currentState |= 0b00000110;
          break;
        case GE_ZERO :
          currentState |= CC0_BIT;
          break;
        case LE_ZERO :
          currentState |= CC1_BIT;
          break;
        case OV :
          currentState |= OV_BIT;
          break;
        case OS :
          currentState |= OS_BIT;
          break;
        case BR:
          currentState |= BR_BIT;
          break;
        default:
          throw new AssertionError("A StatusBitCheck instruction without any specific operation is not possible.");
      }
	    
	  }
	  super.visit(instruction);
	}

  // LOGIC CONTROL INSTRUCTIONS
	@Override
  public void visit(PlcS7Instruction.LogicControlInstruction instruction) {
	  switch (instruction.getOperation()) {
      case JU :
      case JL :
      case LOOP :
        break;
      case JC :
      case JCN:
        // Kills FC, STA and OR.
        currentState &= 0b00011111;
        break;
      case JCB :
      case JNB :
        // Kills BR in addition to FC, STA and OR.
        currentState &= 0b00011110;
        break;
      case JBI:
      case JNBI :
        currentState &= 0b00011111;
        // Kills FC, STA and OR, and reads BR.
        currentState |= BR_BIT;
        break;
      case JO:
        currentState |= OV_BIT;
        break;
      case JOS:
        // Resets OS after reading it; the read wins, so OS is live and all other bits pass through.
        currentState &= ~OS_BIT;
        currentState |= OS_BIT;
        break;
      case JZ:
      case JN:
      case JP:
      case JM:
      case JPZ:
      case JMZ:
      case JUO:
        // These jumps read CC0 and CC1.
        currentState |= 0b00000110;
        break;
      default:
        throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
	  }
	}

  // COMPARISON INSTRUCTIONS
	@Override
  public void visit(PlcS7Instruction.ComparisonInstruction instruction) {
	  switch (instruction.getOperation()) {
     	case EQ_I:
     	case EQ_D :
     	case NEQ_I :
     	case NEQ_D :
     	case GT_I :
     	case GT_D :
     	case LT_I :
     	case LT_D :
     	case GE_I :
     	case GE_D :
     	case LE_I :
     	case LE_D :
      	// 000x000x
      	currentState &= 0b00010001;
      	break;
      case EQ_R :
     	case NEQ_R :
     	case GT_R :
     	case LT_R :
     	case GE_R :
     	case LE_R :
      	// 0000000x
      	currentState &= 0b00000001;
      	break;
      default:
        throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
	  }
	}

  // ACCUMULATOR INSTRUCTIONS
	@Override
  public void visit(PlcS7Instruction.AccumulatorInstruction instruction) {
	  switch (instruction.getOperation()) {
      case TAK :
      case PUSH :
      case POP :
      case ENT :
      case LEAVE :
      case INC :
      case DEC :
      case ADD_AR1 :
      case ADD_AR2 :
      case BLD :
      case NOP_0 :
      case NOP_1 :
        // Does not affect any relevant STA bits.
        break;
      default:
        throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
	  }
	}

  // INTEGER MATH INSTRUCTIONS
	@Override
  public void visit(PlcS7Instruction.IntegerMathInstruction instruction) {
	  switch (instruction.getOperation()) {
      case ADD_I :
      case ADD_D :
      case SUB_I :
      case SUB_D :
      case MUL_I :
      case MUL_D :
      case DIV_I :
      case DIV_D :
      case ADD :
      case MOD :
      	// xxx0000x
      	currentState &= 0b11100001;
      	break;
      default:
        throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
	  }
	}

  // COUNTER INSTRUCTIONS
	@Override
  public void visit(PlcS7Instruction.CounterInstruction instruction) {
    switch (instruction.getOperation()) {
      case R :
     	case S :
     	case FR :
     	case CU :
     	case CD :
      	// 0x0xxxxx
      	currentState &= 0b01011111;
      	break;
      case LC :
     	case L :
        // does not affect any status bits
        break;
      default:
        throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
	  }
	}

  // WORD LOGIC INSTRUCTIONS
	@Override
  public void visit(PlcS7Instruction.WordLogicInstruction instruction) {
	  switch (instruction.getOperation()) {
      case AW :
      case OW :
      case XOW :
      case AD :
      case OD :
      case XOD :
      	// xxxx000x
      	currentState &= 0b11110001;
      	break;
      default:
        throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
	  }
	}

  // PROGRAM CONTROL INSTRUCTIONS
	@Override
  public void visit(PlcS7Instruction.ProgramControlInstruction instruction) {
	  switch (instruction.getOperation()) {
      case BE :
      case BEC :
      case BEU :
      case CALL :
      case CC :
      case UC :
        // 0000xxxx
        currentState &= 0b00001111;
        break;
      case MCRO :
      case MCRC :
        // 000xxxxx
        currentState &= 0b00011111;
        break;
      case MCRA :
      case MCRD :
        // does not relate to any relevant STA bits
        break;
      default:
        throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
	  }
	}

  // LOAD AND TRANSFER INSTRUCTIONS
	@Override
  public void visit(PlcS7Instruction.LoadAndTransferInstruction instruction) {
		switch (instruction.getOperation()) {
     	case L :
     	case T :
      	/*
      	 * The influence of load and transfer instructions depend on the operand,
      	 * which is not tracked here.
      	 */
      	break;
      default:
        throw new AssertionError("Operation: " + instruction.getOperation() + " is not supported here.");
	  }
	}
	
	  /**
   * Looks whether a given address is marked with CC0.
   * @param address - of the instruction which needs to be checked for liveness.
   * @return true if CC0 is live and false otherwise.
   */
  public boolean isCC0Live(int address) {
    // This reports the state stored for the address, i.e. what is live after that instruction, not
    // before it.
    if ((livenessState[address] & CC0_BIT) != 0)
      return true;
    return false;
  }
  
  /**
   * Looks whether a given address is marked with CC1.
   * @param address - of the instruction which needs to be checked for liveness.
   * @return true if CC1 is live and false otherwise.
   */
  public boolean isCC1Live(int address) {
    if ((livenessState[address] & CC1_BIT) != 0)
      return true;
    return false;
  }
  
  /**
   * Looks whether a given address is marked with STA.
   * @param address - of the instruction which needs to be checked for liveness.
   * @return true if STA is live and false otherwise.
   */
  public boolean isSTALive(int address) {
    if ((livenessState[address] & STA_BIT) != 0)
      return true;
    return false;
  }
  
  /**
   * Looks whether a given address is marked with BR.
   * @param address - of the instruction which needs to be checked for liveness.
   * @return true if BR is live and false otherwise.
   */
  public boolean isBRLive(int address) {
    if ((livenessState[address] & BR_BIT) != 0)
      return true;
    return false;
  }
  
  /**
   * Looks whether a given address is marked with OR.
   * @param address - of the instruction which needs to be checked for liveness.
   * @return true if OR is live and false otherwise.
   */
  public boolean isORLive(int address) {
    if ((livenessState[address] & OR_BIT) != 0)
      return true;
    return false;
  }
  
  /**
   * Looks whether a given address is marked with OS.
   * @param address - of the instruction which needs to be checked for liveness.
   * @return true if OS is live and false otherwise.
   */
  public boolean isOSLive(int address) {
    if ((livenessState[address] & OS_BIT) != 0)
      return true;
    return false;
  }
  
  /**
   * Looks whether a given address is marked with OV.
   * @param address - of the instruction which needs to be checked for liveness.
   * @return true if OV is live and false otherwise.
   */
  public boolean isOVLive(int address) {
    if ((livenessState[address] & OV_BIT) != 0)
      return true;
    return false;
  }
  
  /**
   * Looks whether a given address is marked with FC.
   * @param address - of the instruction which needs to be checked for liveness.
   * @return true if FC is live and false otherwise.
   */
  public boolean isFCLive(int address) {
    if ((livenessState[address] & FC_BIT) != 0)
      return true;
    return false;
  }
}
