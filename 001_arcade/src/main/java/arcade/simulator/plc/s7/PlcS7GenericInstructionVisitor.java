/*
 * Executes S7 instruction-list instructions over an abstract value domain, one instruction per
 * visit call, by updating a status word, four accumulators and the program's variables. Each visit
 * method reads operands and status bits as abstract values, combines them with AbstractOperation,
 * writes the results back as BOOL status bits or accumulator contents, and sets nextPC for the
 * caller. When a jump, block-end or jump-list condition is neither definitely true nor definitely
 * false, it stores a splitter from refine and sets nextPC to -1 instead of choosing a target. The
 * same -1 also marks a block end or a call that returned a splitter. reset must run before the
 * first visit, because only reset creates the nesting stack that the bracketed bit-logic
 * operations push to and pop from.
 */
package arcade.simulator.plc.s7;

import arcade.parser.plc.s7.AbsoluteOperandWalker;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.splitter.PlcSplitter;
import arcade.simulator.plc.splitter.Predicate;
import arcade.simulator.plc.splitter.RefineReason;

import java.util.Stack;
import java.util.Vector;

public class PlcS7GenericInstructionVisitor implements PlcS7InstructionVisitor{
	/**
	 * Domain from the hardware model; every constant and every status-bit value here is built
	 * through it.
	 */
	private AbstractValue abstractionDomain;
	/**
	 * Last refinement produced by a conditional branch or a call; it is only meaningful when
	 * nextPC was set to -1 in the same step.
	 */
	PlcSplitter splitter;
	/**
	 * Index of the next instruction. Most visits add one to it, jumps replace it with a label
	 * offset, and -1 is used for a pending split or a block end.
	 */
	private int nextPC;

	/* Status word */
	private PlcS7StatusWord stw;

	/* Accumulators */
	private PlcS7Accumulator[] accu;

	/* Nesting stack */
	private Stack<PlcS7NestingStackElement> nestingStack;
	
	/**
	 * Counts jump-list refinements of a non-single ACCU1 value; it is raised on each such split
	 * and set back to 0 when the range check itself is refined.
	 */
	int jl_split_count = 0;
	
	/**
	 * Block whose members are searched when an operand names a bit slice of an absolutely
	 * addressed variable.
	 */
	PlcS7ProgramOrganizationUnit.FunctionBlockS7 fb;

	/**
	 * Creates a fresh status word and four fresh accumulators but no nesting stack, so reset is
	 * still needed before bracketed bit logic.
	 */
	public PlcS7GenericInstructionVisitor(PlcGenericHardware plc,
			PlcS7ProgramOrganizationUnit.FunctionBlockS7 fb) {
		abstractionDomain = plc.getAbstractionDomain();
		this.fb = fb;
		this.stw = new PlcS7StatusWord(abstractionDomain);
		// accu[0] plays the role of ACCU1, accu[1] of ACCU2, and so on; the array size 4 is
		// assumed by every stack-shifting instruction below.
		accu = new PlcS7Accumulator[4];
		for(int i=0; i<4; i++)
			accu[i] = new PlcS7Accumulator(abstractionDomain);
	}
	
	/**
	 * Discards its argument, so the debug calls throughout produce no output, although their
	 * string arguments are still built.
	 */
	public void printDebugString(String s) {
	}
	
	/**
	 * Returns the visitor to a start state: new status word, new accumulators and an empty nesting
	 * stack.
	 */
	public void	reset()
	{
		stw = new PlcS7StatusWord(abstractionDomain);
		for(int i=0; i<4; i++)
			accu[i] = new PlcS7Accumulator(abstractionDomain);

		nestingStack = new Stack<>();
		printDebugString("-----------------------------------------------------------------");
	}
	
	/**
	 * True only when the status word and all four accumulators pass their own checks; the visit
	 * methods assert this on entry.
	 */
	public boolean checkIntegrity()
	{
		if(! stw.checkIntegrity())
			return false;
		for(int i=0; i<4; i++)
			if(! accu[i].checkIntegrity())
				return false;
		return true;
	}

	public PlcSplitter getSplitter() {
		return splitter;
	}
	public void setSplitter(PlcSplitter splitter) {
		this.splitter = splitter;
	}
	public int getNextPC() {
		return nextPC;
	}
	public void setNextPC(int nextPC) {
		this.nextPC = nextPC;
	}
	
	/**
	 * one, zero and makeStatusBit wrap a value as a BOOL operand so that it can be stored in a
	 * status word bit.
	 */
	private PlcOperand one()
	{
		return new PlcOperand.AbstractValueOp(abstractionDomain.fromLong(1),
				PlcElementaryType.BOOL);
	}
	private PlcOperand zero()
	{
		return new PlcOperand.AbstractValueOp(abstractionDomain.fromLong(0),
				PlcElementaryType.BOOL);
	}
	private PlcOperand makeStatusBit(AbstractValue av)
	{
		return new PlcOperand.AbstractValueOp(av,
				PlcElementaryType.BOOL);
	}
	
	/**
	 * Combines a chained result with a first-check result: it yields (rlo AND fc) OR (op AND NOT
	 * fc). With fc 0 (start of a chain) it returns op alone. For example rlo 0, op 1, fc 0 gives
	 * 1; with fc 1 the same inputs give 0.
	 */
	private AbstractValue firstCheck(AbstractValue rlo, AbstractValue op, AbstractValue fc)
	{
		printDebugString("first_check: " + rlo + " " + op + " " + fc);
		printDebugString("first_check: " + rlo.debugtoString() + " " + op.debugtoString() + " " + fc.debugtoString());
		  
		  AbstractValue fc_c = AbstractOperation.LNOT(fc);
		  rlo= AbstractOperation.AND(rlo, fc);
		  op= AbstractOperation.AND(op, fc_c);  
		  return AbstractOperation.OR(rlo, op);
	}

	/* First get the address string and then get the AbstractValue using it! */
	private AbstractValue getOperandAV(PlcOperand op){
		// Non-variable operands and variables not named with the absolute-operand marker are read
		// directly; only marked names with underscore-separated parts are treated as a bit slice
		// of another member.
		if(!(op instanceof PlcOperand.Var))
			return op.asAbstractValue(abstractionDomain);
		PlcOperand.Var var_ref = (PlcOperand.Var)op;
		/* Was this referenced by the absolute address? */
		if(var_ref.getVar().getIdentifierName().charAt(0)
				!= AbsoluteOperandWalker.getAbsoluteOperandMarker())
			return op.asAbstractValue(abstractionDomain);
		// The marker character is stripped. Of the underscore parts, part 0 names the base member,
		// part 2 the bit offset and part 3 the width.
		String name = var_ref.getVar().getIdentifierName().substring(1, var_ref.getVar().getIdentifierName().length());
		if(name.split("_").length <= 1)
			return op.asAbstractValue(abstractionDomain);
		// Offset and width come from the name text, so a part that is not a decimal number makes
		// parseInt throw NumberFormatException.
		int offset = Integer.parseInt(name.split("_")[2]);
		int dest_size = Integer.parseInt(name.split("_")[3]);
		PlcVariable new_var = fb.getMemberByName(AbsoluteOperandWalker.getAbsoluteOperandMarker() + name.split("_")[0]);
		AbstractValue av = new_var.makeRValue().asAbstractValue(abstractionDomain);
		// Keeping offset+width low bits and then dividing by 2^offset isolates the slice. For
		// example, offset 3, width 1 and base value 13 (binary 1101): restricting to 4 bits keeps
		// 13, and 13/8 gives 1, which is bit 3.
		av = av.restrict(false, offset + dest_size);
		// The shift is an int, so offsets of 31 and above do not produce a usable divisor.
		int div = 1 << offset;
		av = av.binary_operation(AbstractOperation.OP2.DIV, abstractionDomain.fromLong(div));
		return av;
	}
	/**
	 * Follows the same name tests as getOperandAV, but maps the slice width to an elementary type.
	 * Widths 1, 8, 16 and 32 give BOOL, BYTE, WORD and DWORD; any other width gives UNKNOWN.
	 */
	private PlcElementaryType getType(PlcOperand op){
		if(!(op instanceof PlcOperand.Var))
			return op.getElementaryType();
		PlcOperand.Var var_ref = (PlcOperand.Var)op;
		/* Was this referenced by the absolute address? */
		if(var_ref.getVar().getIdentifierName().charAt(0)
				!= AbsoluteOperandWalker.getAbsoluteOperandMarker())
			return op.getElementaryType();
		String name = var_ref.getVar().getIdentifierName().substring(1, var_ref.getVar().getIdentifierName().length());
		if(name.split("_").length <= 1)
			return op.getElementaryType();
		int dest_size = Integer.parseInt(name.split("_")[3]);
		switch(dest_size) {
		case 1:
			return PlcElementaryType.BOOL;
		case 8:
			return PlcElementaryType.BYTE;
		case 16:
			return PlcElementaryType.WORD;
		case 32:
			return PlcElementaryType.DWORD;
		default:
			return PlcElementaryType.UNKNOWN;
		}
	}

	/**
	 * Executes one bit-logic instruction. It first derives the operand bit, either from
	 * CC0/CC1/OV/OS/BR for a status-bit check or from the operand variable, and then updates RLO,
	 * OR, STA and FC the way each operation requires. It always advances nextPC by one.
	 */
	@Override
	public void		visit(PlcS7Instruction.BitLogicInstruction instr)
	{
		assert stw.checkIntegrity();
		assert ((instr.getOperand()==null) || (instr.getOperand() instanceof PlcOperand.Var));
		
		PlcS7Operation operation = instr.getOperation();
		// All status bits are read up front, so every later step sees the values from before this
		// instruction even after stw fields are replaced.
		AbstractValue br_av = stw.br.asAbstractValue(abstractionDomain);
		AbstractValue cc1_av =  stw.cc1.asAbstractValue(abstractionDomain);
		AbstractValue cc0_av =  stw.cc0.asAbstractValue(abstractionDomain);
		AbstractValue ov_av =  stw.ov.asAbstractValue(abstractionDomain);
		AbstractValue os_av =  stw.os.asAbstractValue(abstractionDomain);
		AbstractValue or_av =  stw.or.asAbstractValue(abstractionDomain);
		AbstractValue rlo_av = stw.rlo.asAbstractValue(abstractionDomain);
		AbstractValue fc_av = stw.fc.asAbstractValue(abstractionDomain);
		AbstractValue current = null; 

		PlcOperand.Var operand = null;
		AbstractValue operand_av;

		// Handle operand
		// Handle Jump Status Bits

		if(instr instanceof PlcS7Instruction.BitLogicInstruction.StatusBitCheck)
		{
			// A status-bit check has no variable operand; its "bit" is computed from the condition
			// codes, so operand stays null and store-based operations cannot use it.
			PlcS7Instruction.BitLogicInstruction.StatusBitCheck sbc_instr = (PlcS7Instruction.BitLogicInstruction.StatusBitCheck)instr;
			switch(sbc_instr.getStatusBitCheck()){
			// CC1 CC0 = 00 means zero, so the check is NOT(CC0 OR CC1). For example, with CC0 0
			// and CC1 1 it gives 0.
			case EQ_ZERO:
				current = AbstractOperation.OR(cc0_av, cc1_av);
				operand_av = AbstractOperation.LNOT(current);
				break;
			case NEQ_ZERO:
				operand_av = AbstractOperation.XOR(cc0_av, cc1_av);
				break;
			// Greater than zero is CC1 1 with CC0 0, and less than zero is CC0 1 with CC1 0; UO
			// needs both bits set.
			case GT_ZERO:
				current = AbstractOperation.LNOT(cc0_av);
				operand_av = AbstractOperation.AND(current, cc1_av);
				break;
			case LT_ZERO:
				current = AbstractOperation.LNOT(cc1_av);
				operand_av = AbstractOperation.AND(current, cc0_av);
				break;
			case GE_ZERO:
				operand_av = AbstractOperation.LNOT(cc0_av);
				break;
			case LE_ZERO:		
				operand_av = AbstractOperation.LNOT(cc1_av);
				break;
			case OV:
				operand_av = ov_av;
				break;
			case OS:
				operand_av = os_av;			
				break;
			case UO:
				operand_av = AbstractOperation.AND(cc0_av, cc1_av);
				break;
			case BR:
				operand_av = br_av;	
				break;
			default:
				operand_av = null;
				assert false;
				break;
			}
		} else if (instr.getOperand()!=null)
		{
			operand = (PlcOperand.Var) instr.getOperand();
			operand_av = getOperandAV(instr.getOperand());
		}
		else
		{
			operand_av = null;
		}
		
		printDebugString("exec_BLI: "+instr.getInstructionOffset()+":"+instr.getOperation()+" | "+stw+" | "+accu[0]+" | "+accu[1]);
		if (operand != null)
			printDebugString(operand+"=");
		printDebugString(stw.rlo.asAbstractValue(abstractionDomain).debugtoString());

		// In the cases below, OR, STA, FC and RLO are replaced by new BOOL operands, not modified
		// in place.
		switch(operation)
		{

		/* Logic with And in which High is interpreted as True. */
		case	A :
			// The OR bit carries a pending OR branch: if it is 1, the AND result stays 1
			// regardless of the operand. firstCheck then lets the operand alone start the chain
			// when FC is 0.
			assert operand_av != null;
			  //RLO = OR or (RLO and Bit)
			  //STA = Bit; FC = 1;
			current = AbstractOperation.AND(rlo_av, operand_av);
			current = AbstractOperation.OR(or_av, current);

			current=firstCheck(current, operand_av, fc_av);			
			stw.sta = makeStatusBit(operand_av);
			stw.rlo = makeStatusBit(current);
			stw.fc = one();
			break;
		case	AN:
			assert operand_av != null;
			  //RLO = OR or (RLO and not Bit)
			  //STA = Bit; FC = 1;

			current = AbstractOperation.LNOT(operand_av);
			current = AbstractOperation.AND(rlo_av, current);
			current = AbstractOperation.OR(or_av, current);			
			// For negated operations, the first-check value is the inverted operand, so a chain
			// that starts with AN yields NOT Bit.
			current = firstCheck(current, AbstractOperation.LNOT(operand_av), fc_av);
			
			stw.sta = makeStatusBit(operand_av);
			stw.rlo = makeStatusBit(current);
			stw.fc = one();
			break;
		case	O:
			
			/* Without operand the RLO is saved in OR and FC */
			if(operand_av==null){
				// O without an operand closes an AND group. The current RLO is kept in OR, and it
				// also goes into FC, so the next operand is combined with the chain and does not
				// start a new one.
				stw.or = makeStatusBit(rlo_av);
				stw.sta = one();
				stw.fc = makeStatusBit(rlo_av);
				break;
			}
			  //RLO = RLO or Bit
			  //OR = 0; STA = Bit; FC=1;
			current = AbstractOperation.OR(rlo_av, operand_av);
			// O, X and their negations clear OR, because an explicit OR/XOR consumes any pending
			// branch.
			current = firstCheck(current, operand_av, fc_av);			
			stw.or = zero();
			stw.sta = makeStatusBit(operand_av);
			stw.rlo = makeStatusBit(current);
			stw.fc = one();
			break;
		case	ON:
			assert operand_av != null;
			  //RLO = RLO or not Bit
			  //OR = 0; STA = Bit; FC=1;
			current = AbstractOperation.LNOT(operand_av);
			current = AbstractOperation.OR(rlo_av, current);				
			current = firstCheck(current, AbstractOperation.LNOT(operand_av), fc_av);
			
			stw.or = zero();
			stw.sta = makeStatusBit(operand_av);
			stw.rlo = makeStatusBit(current);
			stw.fc = one();
			break;
		case	X:
			assert operand_av != null;
			  //RLO = RLO xor Bit
			  //OR = 0; STA = Bit; FC=1;
			current = AbstractOperation.XOR(rlo_av, operand_av);
			current = firstCheck(current, operand_av, fc_av);			
			stw.or = zero();
			stw.sta = makeStatusBit(operand_av);
			stw.rlo = makeStatusBit(current);
			stw.fc = one();
			break;
		case	XN:
			assert operand_av != null;
			  //RLO = RLO xor not Bit
			  //OR = 0; STA = Bit; FC=1; 
			current = AbstractOperation.LNOT(operand_av);
			current = AbstractOperation.XOR(rlo_av, current);				
			current = firstCheck(current, AbstractOperation.LNOT(operand_av), fc_av);
			
			stw.or = zero();
			stw.sta = makeStatusBit(operand_av);
			stw.rlo = makeStatusBit(current);
			stw.fc = one();
			break;
		case A_NO:
		case	AN_NO:
		case	O_NO:
		case ON_NO:
		case	X_NO:
		case XN_NO:
			//Save the status word for later logic,
			//then start fresh with a first check
			nestingStack.push(new PlcS7NestingStackElement(stw, operation));
			// After the push, a bracket starts as a fresh chain: FC 0 makes the first inner
			// operand become the RLO through firstCheck. An NC without a matching push pops an
			// empty Stack and throws EmptyStackException.
			stw.or = zero();
			stw.sta = one();
			stw.fc = zero();

			break;
		case	NC:
			/* Destroys old VKE */
			PlcS7NestingStackElement nse = nestingStack.pop();
			// The saved OR, RLO and FC are the outer chain state from the opening bracket. The
			// current rlo_av is the result inside the brackets.
			AbstractValue nesting_stack_or_av = nse.getOR().asAbstractValue(abstractionDomain);
			AbstractValue nesting_stack_rlo_av = nse.getRLO().asAbstractValue(abstractionDomain);
			AbstractValue nesting_stack_fc_av = nse.getFC().asAbstractValue(abstractionDomain);

			// The operation saved at the opening bracket decides how the inner result joins the
			// outer RLO. The saved FC decides whether the outer chain had started; if it had not,
			// firstCheck returns the inner result, inverted for the N variants.
			switch(nse.getOperation()) {
			case A_NO:
				current = AbstractOperation.AND(rlo_av, nesting_stack_rlo_av);			
				current = AbstractOperation.OR(nesting_stack_or_av, current);
				
				// Example for A_NO: outer RLO 1, saved OR 0, inner RLO 0 and saved FC 1 give (0
				// AND 1) OR 0 = 0.
				current = firstCheck(current, rlo_av, nesting_stack_fc_av);
				break;
			case	AN_NO:
					current = AbstractOperation.LNOT(rlo_av);
					current = AbstractOperation.AND(current, nesting_stack_rlo_av);
					current = AbstractOperation.OR(nesting_stack_or_av, current);			
					current = firstCheck(current, rlo_av.unary_operation(AbstractOperation.OP1.LNOT),
							nesting_stack_fc_av);
				break;
			case	O_NO:				
				// RLO = RLO or Bit(SNE)
			current = AbstractOperation.OR(rlo_av, nesting_stack_rlo_av);
				current = firstCheck(current, rlo_av, nesting_stack_fc_av);
				break;
			case ON_NO:
				current = AbstractOperation.LNOT(rlo_av);
				current = AbstractOperation.OR(current, nesting_stack_rlo_av);
				current = firstCheck(current, rlo_av.unary_operation(AbstractOperation.OP1.LNOT),
						nesting_stack_fc_av);
				break;
			case	X_NO:				
				// Bit(res) = RLO xor Bit(SNE)
				current = AbstractOperation.XOR(rlo_av, nesting_stack_rlo_av);
				current = firstCheck(current, rlo_av, nesting_stack_fc_av);
				break;
			case XN_NO:
				current = AbstractOperation.LNOT(rlo_av);
				current = AbstractOperation.XOR(current, nesting_stack_rlo_av);
				current = firstCheck(current, rlo_av.unary_operation(AbstractOperation.OP1.LNOT),
						nesting_stack_fc_av);
				break;
			default:
				assert false;
				break;
			}

			// The saved OR is restored, so a pending OR branch from before the bracket still
			// applies to later operations.
			stw.rlo = makeStatusBit(current);
			stw.or = makeStatusBit(nesting_stack_or_av);
			stw.sta = one();
			stw.fc = one();
			break;
		case	ASSIGN:
			if(operand == null || operand_av == null)
				throw new AssertionError();
			  //assign RLO to Bit; OR = 0; STA = Bit, FC=0;
			operand.storeOperand(rlo_av);
			
			// ASSIGN writes the RLO but leaves the RLO itself unchanged. FC 0 makes the next logic
			// instruction start a new chain.
			stw.or = zero();
			stw.sta = makeStatusBit(operand_av);
			stw.fc = zero();
			break;
		case	R:
			/* Reset/Set works similar to assign. */
			if(operand == null || operand_av == null)
				throw new AssertionError();
			  //reset Bit: Bit = Bit and not RLO
			  //or = 0; sta = Bit; fc = 0; 
			current = AbstractOperation.LNOT(operand_av);
			// NOT(NOT Bit OR RLO) equals Bit AND NOT RLO. For example, Bit 1 and RLO 1 give NOT(0
			// OR 1) = 0, so the bit is reset; with RLO 0 the bit stays as it was.
			current = AbstractOperation.OR(current, rlo_av);
			
			current = AbstractOperation.LNOT(current);
			operand.storeOperand(current);
			stw.or = zero();
			stw.sta = makeStatusBit(operand_av);
			stw.fc = zero();

			break;
		case	S:						
			/* Reset/Set works similar to assign. */
			if(operand == null || operand_av == null)
				throw new AssertionError();
			  //set Bit: bit = Bit or RLO
			  //or = 0; sta = Bit; fc = 0; 
			current = AbstractOperation.OR(rlo_av, operand_av);
			
			// Set keeps the bit at 1 once set and writes 1 whenever the RLO is 1.
			operand.storeOperand(current);
			stw.or = zero();
			stw.sta = makeStatusBit(operand_av);
			stw.fc = zero();
			break;
		case	NOT:
			//RLO = not RLO; STA = 1; other bits unchanged
			current = AbstractOperation.LNOT(rlo_av);
			// NOT changes only STA and RLO; OR and FC keep their values, so the chain continues.
			stw.sta = one();
			stw.rlo = makeStatusBit(current);
			break;
		case	SET:
			//RLO = 1; OR=0; STA=VKE=1; FC=0
			stw.or = zero();
			stw.sta = one();
			stw.rlo = one();
			stw.fc = zero();
			break;
		case	CLR:
			//RLO = 0; OR=0; STA=VKE=0; FC=0
			stw.or = zero();
			stw.sta = zero();
			stw.rlo = zero();
			stw.fc = zero();

			break;
		case	SAVE:
			//BR = RLO
			stw.br = makeStatusBit(rlo_av);
			break;
		case 	FN:

			if(operand == null || operand_av == null)
				throw new AssertionError();
			//bit = RLO; RLO = not RLO and old Bit;
			//or = 0, sta = old Bit, fc = 1
			operand.storeOperand(rlo_av);
			// operand_av was read before the store, so it stands for the previous edge-memory bit.
			// RLO becomes 1 only on a falling edge: old bit 1 and current RLO 0 give NOT 0 AND 1 =
			// 1.
			current = AbstractOperation.LNOT(rlo_av);
			current = AbstractOperation.AND(current, operand_av);
			
			stw.or = zero();
			stw.sta = makeStatusBit(operand_av);
			stw.rlo = makeStatusBit(current);
			stw.fc = one();
			break;	
		case	FP:
			
			if(operand == null || operand_av == null)
				throw new AssertionError();
			  //bit = RLO; RLO = RLO and not old Bit 
			  //or = 0, sta = old Bit, fc = 1
			operand.storeOperand(rlo_av);
			// Rising edge: old bit 0 and RLO 1 give NOT 0 AND 1 = 1. The edge memory has already
			// been overwritten with the current RLO.
			current = AbstractOperation.LNOT(operand_av);
			current = AbstractOperation.AND(current, rlo_av);
			
			stw.or = zero();
			stw.sta = makeStatusBit(operand_av);
			stw.rlo = makeStatusBit(current);	
			  stw.fc = one();
			break;
		default:
			assert false;
		}
		if(operand!=null) printDebugString(operand+"="+operand.asAbstractValue(abstractionDomain));
		printDebugString("exec_BLI_done: "+stw+" | "+accu[0]+" | "+accu[1]+"\n");
		// Bit logic never jumps, so execution always continues with the following instruction.
		setNextPC(getNextPC() + 1);
	}

	/**
	 * Compares ACCU2 with ACCU1 as INT or DINT and writes only the RLO; no other status bits
	 * change, and both accumulators keep their values.
	 */
	@Override
	public void		visit(PlcS7Instruction.ComparisonInstruction instr)
	{
		assert checkIntegrity();
		printDebugString("exec_CompI: "+instr.getInstructionOffset()+":"+instr.getOperation()+" | "+stw+" | "+accu[0]+" | "+accu[1]);
		
	    AbstractValue accu1_av = null;
	    AbstractValue accu2_av = null;
		switch(instr.getOperation()) {
		case EQ_I:
		case NEQ_I:
	    case GT_I:
		case LT_I:
		case GE_I:
		case LE_I:
			accu1_av = accu[0].get(PlcElementaryType.INT);
			accu2_av = accu[1].get(PlcElementaryType.INT);
			break;
		case EQ_D:
		case NEQ_D:
	    case GT_D:
		case LT_D:
		case GE_D:
		case LE_D:
			accu1_av = accu[0].get(PlcElementaryType.DINT);
			accu2_av = accu[1].get(PlcElementaryType.DINT);
			break;
		default:
			assert false;
			return;
		}
		assert accu1_av != null;
		assert accu2_av != null;
		
		printDebugString(accu1_av.debugtoString());
		printDebugString(accu2_av.debugtoString());

		// Comparisons read as "ACCU2 op ACCU1". For example, ACCU1 3 and ACCU2 5 make GT true (5 >
		// 3), and LT is computed as NOT(5 >= 3), which is false.
		switch(instr.getOperation()) {
	    case EQ_I:
		case EQ_D:
			accu1_av = AbstractOperation.EQUALS(accu1_av, accu2_av);
			break;
	    case NEQ_I:
		case NEQ_D:
			accu1_av = accu1_av.binary_operation(AbstractOperation.OP2.EQ, accu2_av);
			accu1_av = accu1_av.unary_operation(AbstractOperation.OP1.LNOT);
			break;
		case GT_I:
		case GT_D:
			/* Attention: Order of Accu2 and Accu1 is reversed*/
			accu1_av = accu2_av.binary_operation(AbstractOperation.OP2.GT, accu1_av);
			break;
		// Only GT, GE and EQ are used from the domain; LT and LE are the negations of GE and GT
		// with the same operand order.
		case LT_I:
		case LT_D:
			/* Attention: Order of Accu2 and Accu1 is reversed*/
			accu1_av = accu2_av.binary_operation(AbstractOperation.OP2.GE, accu1_av);
			accu1_av = accu1_av.unary_operation(AbstractOperation.OP1.LNOT);
			break;
		case GE_I:
		case GE_D:
			/* Attention: Order of Accu2 and Accu1 is reversed*/
			accu1_av = accu2_av.binary_operation(AbstractOperation.OP2.GE, accu1_av);
			break;
		case LE_I:
		case LE_D:
			/* Attention: Order of Accu2 and Accu1 is reversed*/
			accu1_av = accu2_av.binary_operation(AbstractOperation.OP2.GT, accu1_av);
			accu1_av = accu1_av.unary_operation(AbstractOperation.OP1.LNOT);
			break;
		default:
			assert false;
		}
		
		// A result that is neither clearly true nor clearly false stays in the RLO as is; only a
		// later conditional jump refines it.
		stw.rlo = new PlcOperand.AbstractValueOp(accu1_av, PlcElementaryType.BOOL);

		printDebugString("exec_CompI_done: "+stw+" | "+accu[0]+" | "+accu[1]+"\n");

		setNextPC(getNextPC() + 1);
	}
	
	/**
	 * Applies integer arithmetic to ACCU1 and ACCU2. The operand-free forms pop the accumulator
	 * stack and derive CC0, CC1, OV and OS from the result; the ADD with an operand only adds to
	 * ACCU1 and leaves the stack and status bits alone.
	 */
	@Override
	public void		visit(PlcS7Instruction.IntegerMathInstruction instr){
		assert checkIntegrity();
		
		  AbstractValue accu0_av = accu[0].get(instr.getType());
		  AbstractValue accu1_av = accu[1].get(instr.getType());
		  AbstractValue operand_av = null;
		  AbstractValue os_av = stw.os.asAbstractValue(abstractionDomain);
		 
			// accu0_av and accu1_av are read with the instruction's own type before any stack
			// movement.
			switch (instr.getOperation()) {
			case ADD_I:
			case ADD_D:
			      //operation applies to accu 1 and accu 2; result is in accu 1; 
			      //RLO is unchanged, flags may have changed.
				accu0_av = accu0_av.binary_operation(AbstractOperation.OP2.ADD, accu1_av);
				// After the result is stored in ACCU1, slots 2 and 3 shift down by one. accu[3]
				// stays in place, and a copy goes into accu[2], so the two slots do not share one
				// accumulator object.
				accu[0].set(accu0_av, instr.getType());
				accu[1] = accu[2];
				accu[2] = accu[3].copy();
				stw.cc0 = makeStatusBit(abstractionDomain.fromLong(0));
				stw.cc1 = makeStatusBit(abstractionDomain.fromLong(0));
				stw.ov = makeStatusBit(abstractionDomain.fromLong(0));
				// CC0 and CC1 come from the value cut to the instruction width and sign, while OV
				// compares the uncut result with the cut one. For example, INT 30000 + 10000 =
				// 40000 does not fit 16 signed bits, so OV becomes 1, and OS latches it together
				// with the previous OS.
				AbstractValue restricted_accu0_av = 
					accu0_av.restrict(instr.getType().isSigned(), instr.getType().getBitSize());
				stw.cc0 = makeStatusBit(AbstractOperation.LESS_THAN(restricted_accu0_av, abstractionDomain.fromLong(0)));
				stw.cc1 = makeStatusBit(AbstractOperation.GREATER_THAN(restricted_accu0_av, abstractionDomain.fromLong(0)));
				stw.ov = makeStatusBit(AbstractOperation.LNOT(AbstractOperation.EQUALS(accu0_av, restricted_accu0_av)));
				stw.os = makeStatusBit(AbstractOperation.OR(os_av, stw.ov.asAbstractValue(abstractionDomain)));	
				break;

			case SUB_I:
			case SUB_D:
				// Subtraction is ACCU2 minus ACCU1. For example, ACCU2 10 and ACCU1 3 leave 7 in
				// ACCU1.
				accu0_av = accu1_av.binary_operation(AbstractOperation.OP2.SUB, accu0_av);
				accu[0].set(accu0_av, instr.getType());
				accu[1] = accu[2];
				accu[2] = accu[3].copy();
				stw.cc0 = makeStatusBit(abstractionDomain.fromLong(0));
				stw.cc1 = makeStatusBit(abstractionDomain.fromLong(0));
				stw.ov = makeStatusBit(abstractionDomain.fromLong(0));
				restricted_accu0_av = 
					accu0_av.restrict(instr.getType().isSigned(), instr.getType().getBitSize());
				stw.cc0 = makeStatusBit(AbstractOperation.LESS_THAN(restricted_accu0_av, abstractionDomain.fromLong(0)));
				stw.cc1 = makeStatusBit(AbstractOperation.GREATER_THAN(restricted_accu0_av, abstractionDomain.fromLong(0)));
				stw.ov = makeStatusBit(AbstractOperation.LNOT(AbstractOperation.EQUALS(accu0_av, restricted_accu0_av)));
				stw.os = makeStatusBit(AbstractOperation.OR(os_av, stw.ov.asAbstractValue(abstractionDomain)));	
				break;
			case MUL_I:
				/* The product is always stored as a DINT in ACCU 1 */
			case MUL_D:
				// MUL_I falls through to MUL_D, so the product is stored as DINT, while the flag
				// restriction below uses the instruction's type.
				accu0_av = accu0_av.binary_operation(AbstractOperation.OP2.MUL, accu1_av);
				accu[0].set(accu0_av, PlcElementaryType.DINT);
				accu[1] = accu[2];
				accu[2] = accu[3].copy();
				stw.cc0 = makeStatusBit(abstractionDomain.fromLong(0));
				stw.cc1 = makeStatusBit(abstractionDomain.fromLong(0));
				stw.ov = makeStatusBit(abstractionDomain.fromLong(0));
				restricted_accu0_av = 
					accu0_av.restrict(instr.getType().isSigned(), instr.getType().getBitSize());
				stw.cc0 = makeStatusBit(AbstractOperation.LESS_THAN(restricted_accu0_av, abstractionDomain.fromLong(0)));
				stw.cc1 = makeStatusBit(AbstractOperation.GREATER_THAN(restricted_accu0_av, abstractionDomain.fromLong(0)));
				stw.ov = makeStatusBit(AbstractOperation.LNOT(AbstractOperation.EQUALS(accu0_av, restricted_accu0_av)));
				stw.os = makeStatusBit(AbstractOperation.OR(os_av, stw.ov.asAbstractValue(abstractionDomain)));	
				break;
			case DIV_I:
			case DIV_D:
			case MOD:
				assert(false);
				break;
			case ADD:
				assert instr.getOperand() != null;
				operand_av = getOperandAV(instr.getOperand());
				assert instr.getOperand().getElementaryType() == instr.getType();
				// The operand's type must match the instruction type; the sum is written back to
				// ACCU1 only.
				accu0_av = accu0_av.binary_operation(AbstractOperation.OP2.ADD, operand_av);
				accu[0].set(accu0_av, instr.getType());
				break;
			default:
				assert false;
			}
			setNextPC(getNextPC() + 1);
	}
	
	/**
	 * Evaluates a jump condition as a ternary. A definite false continues with the next
	 * instruction, a definite true jumps to the operand's label offset, and an unknown value
	 * stores a refinement splitter and sets nextPC to -1. The jump list is handled separately and
	 * returns early.
	 */
	@Override
	public void		visit(PlcS7Instruction.LogicControlInstruction instr) {
		assert checkIntegrity();
		printDebugString("exec_LCI: "+instr.getInstructionOffset()+":"+instr.getOperation()+" | "+stw+" | "+accu[0]+" | "+accu[1]);

		AbstractValue rlo_av = stw.rlo.asAbstractValue(abstractionDomain);  
		AbstractValue br_av = stw.br.asAbstractValue(abstractionDomain);
		AbstractValue ov_av = stw.ov.asAbstractValue(abstractionDomain);
		AbstractValue os_av = stw.os.asAbstractValue(abstractionDomain);
		AbstractValue cc0_av = stw.cc0.asAbstractValue(abstractionDomain);
		AbstractValue cc1_av = stw.cc1.asAbstractValue(abstractionDomain);

		// ACCU1 is read as WORD by default; the jump list rereads it as BYTE, and LOOP uses this
		// WORD value as its counter.
		AbstractValue accu0_av = accu[0].get(PlcElementaryType.WORD);

		AbstractValue current = null;
		AbstractValue condition = null;
		switch(instr.getOperation()) {
		case	JU:
			condition = abstractionDomain.fromLong(1);
			break;
		case	JL:
			// Only the low byte selects the jump-list entry.
			accu0_av = accu[0].get(PlcElementaryType.BYTE);

			PlcS7Instruction.LogicControlInstruction.JumpList jl_instr = (PlcS7Instruction.LogicControlInstruction.JumpList) instr;
			int jl_size = jl_instr.getLabelList().size();
			/* At most 255 entries in one list */
			assert jl_size <= 255;
			// The index is in range only when it is below the number of labels. For example, with
			// 3 labels, ACCU1 5 jumps to the default label in the operand and ACCU1 1 jumps to
			// entry 1.
			AbstractValue continue_av = AbstractOperation.LESS_THAN(accu0_av, abstractionDomain.fromLong(jl_size));
			switch(continue_av.toTernary()){
			case NIL:
				assert false;
				break;
			case FALSE:
				printDebugString("jumping to default label. accu0_av >= jl_size=" + jl_size);
				setNextPC(instr.getOperand().getOffset());					
				break;
			case TRUE:
				// A single known index selects its label directly. A range of possible indexes is
				// split into single values, so each branch later continues with one concrete
				// target.
				if(accu0_av.isSingleInteger()){
					int target = (int)accu0_av.toLong();
					setNextPC((jl_instr.getLabelList().
							get(target).getOffset()));
				}else{
				    printDebugString("in line "+instr.getInstructionOffset()+": refining "+accu0_av.debugtoString()+
					" split_count: "+jl_split_count);
				    setSplitter(accu0_av.refine(Predicate.singleValue, new RefineReason.ConditionalControlFlow()));
				    setNextPC(-1);
					jl_split_count++;
				}
				break;
			case MAYBE:
				printDebugString("in line "+instr.getInstructionOffset()+": refining "+continue_av.debugtoString());
				// If it is not known whether the index is in range, the range check is refined
				// first; the per-index split then happens in the resulting branches.
				setSplitter(continue_av.refine(Predicate.singleValue, new RefineReason.ConditionalControlFlow()));
			    setNextPC(-1);
				jl_split_count = 0;
				break;
			}		
			// Returning here skips the common condition evaluation and the nextPC increment,
			// because every case above already set nextPC.
			return;
		// The condition is taken from rlo_av, which was read before the status bits are reset
		// here. Every conditional RLO jump leaves RLO 1 and FC 0, so the next logic instruction
		// starts a new chain.
		case	JC:
			condition = rlo_av;
			stw.or = zero();
			stw.sta = one();
			stw.rlo = one();
			stw.fc = zero();
			break;
		case	JCN:
			condition = AbstractOperation.LNOT(rlo_av);
			stw.or = zero();
			stw.sta = one();
			stw.rlo = one();
			stw.fc = zero();
			break;
		// JCB and JNB also copy the tested RLO into BR before it is replaced.
		case	JCB:
			condition = rlo_av;
			stw.br = makeStatusBit(rlo_av);
			stw.or = zero();
			stw.sta = one();
			stw.rlo = one();
			stw.fc = zero();
			break;
		case	JNB:
			condition = AbstractOperation.LNOT(rlo_av);
			stw.br = makeStatusBit(rlo_av);
			stw.or = zero();
			stw.sta = one();
			stw.rlo = one();
			stw.fc = zero();
			break;
		case	JBI:
			condition = br_av;
			stw.or = zero();
			stw.sta = one();
			stw.fc = zero();
			break;
		case	JNBI:
			condition = AbstractOperation.LNOT(br_av);
			stw.or = zero();
			stw.sta = one();
			stw.fc = zero();
			break;
		case	JO:
			condition =  ov_av;
			break;
		case	JOS:
			condition =  os_av;
			// JOS reads OS and then clears it, so a second JOS jumps only if a new overflow
			// occurred.
			stw.os = zero();
			break;
		// The condition-code jumps use the same CC1 CC0 encodings as the bit-logic status checks:
		// zero is 00, positive is CC1 alone, negative is CC0 alone, and unordered is both bits
		// set.
		case	JZ:
			current = AbstractOperation.OR(cc0_av, cc1_av);
			condition =  AbstractOperation.LNOT(current);
			break;
		case	JN:
			condition = AbstractOperation.XOR(cc0_av,cc1_av);
			break;
		case	JP:
			current = AbstractOperation.LNOT(cc0_av);
			condition = AbstractOperation.AND(cc1_av, current);
			break;
		case	JM:
			current = AbstractOperation.LNOT(cc1_av);
			condition = AbstractOperation.AND(cc0_av, current);
			break;
		case	JPZ:
			condition = AbstractOperation.LNOT(cc0_av);
			break;
		case	JMZ:
			condition = AbstractOperation.LNOT(cc1_av);
			break;
		case	JUO:
			condition = AbstractOperation.AND(cc0_av, cc1_av);
			break;
		case	LOOP:
			/* Decrement the loop counter in ACCU 1 and jump while it is greater than 0 */
			current =  AbstractOperation.SUB(accu0_av, abstractionDomain.fromLong(1));
			// The decremented counter is written back before it is tested. For example, ACCU1 1
			// becomes 0 and the loop falls through; ACCU1 3 becomes 2 and the loop jumps back.
			accu[0].set(current, PlcElementaryType.WORD);
			condition = AbstractOperation.GREATER_THAN(current, abstractionDomain.fromLong(0));
			break;
		default:
			assert false;
			return;
		}
		assert condition!=null;

		// NIL is not an expected condition; it asserts and returns without touching nextPC.
		switch(condition.toTernary()){
		case NIL:
			assert false;
			return;
		case FALSE:
			setNextPC(getNextPC() + 1);
			break;
		case TRUE:
			setNextPC(instr.getOperand().getOffset());
			break;
		// For a pending split, nextPC -1 tells the caller that this instruction did not choose a
		// target; the splitter field holds the refinement.
		case MAYBE:	
			printDebugString("in line "+instr.getInstructionOffset()+": refining "+condition.debugtoString());
		    setSplitter(condition.refine(Predicate.singleValue, new RefineReason.ConditionalControlFlow()));
			setNextPC(-1);
		}
		
		printDebugString(instr.getOperand()+"");
		printDebugString("exec_LCI_done: "+stw+" | "+accu[0]+" | "+accu[1]+"\n");
	}
	
	/**
	 * Combines ACCU1 with either the operand or ACCU2 bit by bit, stores the result in ACCU1 with
	 * the instruction type, and sets the condition codes from it; ACCU2 is not popped.
	 */
	@Override
	public void		visit(PlcS7Instruction.WordLogicInstruction instr)
	{
		assert checkIntegrity();

		PlcElementaryType instructionType = instr.getType();

		AbstractValue av1 = accu[0].get(instructionType);
		AbstractValue av2 = null;

		// With an operand, ACCU2 is not read; the operand's type must equal the instruction type.
		if(instr.getOperand() != null){
			assert instr.getOperand().getElementaryType() == instructionType;
			av2 = getOperandAV(instr.getOperand());
		}else
			av2 = accu[1].get(instructionType);

		assert av1 != null;
		assert av2 != null;
		switch(instr.getOperation()){
		case AW:
		case AD:
			av1 = AbstractOperation.AND(av1, av2);
			break;
		case OW:
		case OD:
			av1 = AbstractOperation.OR(av1, av2);
			break;
		case XOW:
		case XOD:
			av1 = AbstractOperation.XOR(av1, av2);
			break;
		default:				//INVI/INVD, SLW, SRW, SLD, SRD, RLD and RRD are not supported.
			assert false;		
		}	
		// The result overwrites only ACCU1; the other accumulators and the RLO are unchanged.
		accu[0].set(av1, instructionType);

		/* CC0/CC1 is still not a meaningful interpretation */
		// cc1 is set if the result is not 0.
		stw.cc0 = zero();
		// CC0 and OV are cleared, and CC1 is the negation of "result equals zero". For example, 12
		// AND 10 = 8 gives CC1 1, while 12 AND 3 = 0 gives CC1 0.
		stw.ov = zero();
		av1 = av1.binary_operation(abstractionDomain.fromLong(0), AbstractOperation.OP2.EQ);
		av1 = av1.unary_operation(AbstractOperation.OP1.LNOT);
		stw.cc1 = new PlcOperand.AbstractValueOp(av1, PlcElementaryType.BOOL);

		setNextPC(getNextPC() + 1);
	}
	
	/**
	 * Handles block calls and block ends. A call delegates to the target block and may return a
	 * splitter, which is stored and signalled with nextPC -1. Block-end instructions set nextPC to
	 * -1, and BEC does this only when the RLO is true.
	 */
	@Override
	public void		visit(PlcS7Instruction.ProgramControlInstruction instr)
	{
		assert checkIntegrity();
		printDebugString("exec_PCI: "+instr.getInstructionOffset()+":"+instr.getOperation()+" | "+stw+" | "+accu[0]+" | "+accu[1]);
		PlcS7Operation operation = instr.getOperation();

		AbstractValue condition;	
		switch(operation)
		{					  
		case CALL:{
			assert instr.getOperand() instanceof PlcOperand.Var;

			PlcOperand.Var var = (PlcOperand.Var) instr.getOperand();
			PlcVariable.FunctionBlock target_fb = (PlcVariable.FunctionBlock) var.getVar();

			Vector<PlcOperand> parameter_list = new Vector<PlcOperand>();

			/* Map the given parameters to the member indices of the target FB */
				PlcSplitter newSplitter;
			    // Builds a parameter vector indexed by the target block's member index. setSize
			    // fills gaps with null. For example, one parameter mapped to index 3 yields size 4
			    // with nulls at 0 to 2.
			    for(String s: instr.map.keySet()){
				int i = target_fb.getMemberIndexByName(s);
				assert i>=0;
				if(i>=parameter_list.size()) parameter_list.setSize(i+1);
				parameter_list.set(i, instr.map.get(s));
				}
				newSplitter = target_fb.call(parameter_list, null);
				
			// A non-null splitter means the callee could not finish without splitting, so this
			// instruction defers its successor. Otherwise execution resumes after the call
			// instruction's own offset, not at nextPC plus one.
			if(newSplitter != null){
					setSplitter(newSplitter);
					setNextPC(-1);		
			}else
					setNextPC(instr.getInstructionOffset() + 1);
			break;
		}
		case UC:
			assert instr.getOperand() instanceof PlcOperand.Var;
				PlcOperand.Var var = (PlcOperand.Var) instr.getOperand();
				assert var.getVar() instanceof PlcS7ProgramOrganizationUnit.FunctionBlockS7; 
				
				PlcS7ProgramOrganizationUnit.FunctionBlockS7 target_fb = (PlcS7ProgramOrganizationUnit.FunctionBlockS7) var.getVar();
			
			//(no parameters)
				PlcSplitter newSplitter = target_fb.call(null, null);	
				// UC passes no parameter vector at all; the same splitter rule as CALL decides the
				// successor.
				if(newSplitter != null){
					setSplitter(newSplitter);
					setNextPC(-1);		
				}else
					setNextPC(instr.getInstructionOffset() + 1);
			break;
		// A true RLO ends the block, a false RLO continues, and an unknown RLO is split, so that
		// each branch later sees a definite value.
		case	BEC:
			condition = stw.rlo.asAbstractValue(abstractionDomain);
			switch(condition.toTernary()){
			case NIL:
				assert false;
				break;
			case TRUE:
				setNextPC(-1);		
				break;
			case FALSE: 
				setNextPC(getNextPC() + 1);
				break;
			case MAYBE:
				printDebugString("in line "+instr.getInstructionOffset()+": refining "+condition.debugtoString());
				setSplitter(condition.refine(Predicate.singleValue, new RefineReason.ConditionalControlFlow()));
			    setNextPC(-1);
				break;
			}
			break;
		// Unconditional block ends always set nextPC to -1, with no splitter.
		case	BEU:
		case	BE:
			setNextPC(-1);
			break;
		default:
			assert false;
		}
		printDebugString(instr.getOperand()+"");
		printDebugString("exec_PCI_done: "+stw+" | "+accu[0]+" | "+accu[1]+"\n");
	}

	/**
	 * Executes counter operations. The counter value and three edge-memory bits come from the
	 * instruction, and the counter and edge flags are written back through their operands.
	 * Afterwards OR and FC are cleared, so the next logic instruction starts a new chain.
	 */
	@Override
	public void		visit(PlcS7Instruction.CounterInstruction instr){
		assert stw.checkIntegrity();
		assert accu[0].checkIntegrity();
		assert accu[1].checkIntegrity();

		printDebugString("exec_CNTI: "+instr.getInstructionOffset()+":"+instr.getOperation()+" | "+stw+" | "+accu[0]+" | "+accu[1]);
		
		AbstractValue rlo_av = stw.rlo.asAbstractValue(abstractionDomain);
		// The edge memories hold the RLO from the previous execution of S, CU and CD, and they are
		// used to detect rising edges.
		AbstractValue counter_av = instr.getCounter().asAbstractValue(abstractionDomain);
		AbstractValue edf_set_av = instr.getCounterEdfSet().asAbstractValue(abstractionDomain);
		AbstractValue edf_cu_av = instr.getCounterEdfCU().asAbstractValue(abstractionDomain);
		AbstractValue edf_cd_av = instr.getCounterEdfCD().asAbstractValue(abstractionDomain);
		AbstractValue accu1l_av = accu[0].get(PlcElementaryType.WORD);

		switch(instr.getOperation())
		{
			case R:
			case LC:

				// Multiplying the 0/1 RLO by 65535 gives either 0 or 65535, a 16-bit mask for the
				// bitwise steps.
				rlo_av = rlo_av.binary_operation(AbstractOperation.OP2.MUL, abstractionDomain.fromLong(65535));

				AbstractValue counter_av_complement = counter_av.unary_operation(AbstractOperation.OP1.BNOT);
				rlo_av= AbstractOperation.BNOT(rlo_av);

				counter_av_complement= counter_av_complement.binary_operation(AbstractOperation.OP2.OR, rlo_av);
				// counter AND (NOT counter OR NOT mask). With RLO 1 the counter's low 16 bits come
				// out 0, because counter AND NOT counter is 0 there; with RLO 0 the NOT mask keeps
				// every bit of the counter. R and LC both go through this clearing step.
				counter_av= counter_av.binary_operation(AbstractOperation.OP2.AND, counter_av_complement);
				assert instr.getOperand() instanceof PlcOperand.Var;
				
				((PlcOperand.Var)instr.getCounter()).storeOperand(counter_av);

				break;
			case S:

				// The new RLO is stored as the edge memory, while edf_set_av still holds the value
				// read before the store; their combination is 1 only on a 0-to-1 change.
				instr.getCounterEdfSet().storeOperand(rlo_av);
				
				edf_set_av = edf_set_av.unary_operation(AbstractOperation.OP1.LNOT);
				rlo_av = rlo_av.binary_operation(AbstractOperation.OP2.AND, edf_set_av);
				printDebugString("positive edge: "+rlo_av);
				rlo_av = rlo_av.binary_operation(AbstractOperation.OP2.MUL, abstractionDomain.fromLong(65535));
				printDebugString("extended rlo: "+rlo_av);
				rlo_av = AbstractOperation.BNOT(rlo_av);

				counter_av_complement = counter_av.unary_operation(AbstractOperation.OP1.BNOT);
				counter_av_complement= counter_av_complement.binary_operation(AbstractOperation.OP2.OR, rlo_av);
				// On a rising edge the counter is first cleared, using the same masking as for
				// reset.
				counter_av= counter_av.binary_operation(AbstractOperation.OP2.AND, counter_av_complement);
				
				// The double inversion returns the edge mask itself, 0 or 65535, for loading
				// ACCU1.
				rlo_av = AbstractOperation.BNOT(rlo_av);
				printDebugString("rlo_av: "+rlo_av);

				printDebugString("accu1l_av: "+accu1l_av+" "+Long.toBinaryString(accu1l_av.toLong()));
				AbstractValue accu1l_av_complement= accu1l_av.unary_operation(AbstractOperation.OP1.BNOT);
				printDebugString("accu1l_av_complement: "+accu1l_av_complement+" "+Long.toBinaryString(accu1l_av_complement.toLong()));
				
				accu1l_av_complement = accu1l_av_complement.binary_operation(AbstractOperation.OP2.OR, rlo_av);
				
				printDebugString("accu1l_av_complement: "+accu1l_av_complement+" "+Long.toBinaryString(accu1l_av_complement.toLong()));
				
				// ACCU1 AND (NOT ACCU1 OR mask) keeps ACCU1 when the mask is set and gives 0 when
				// it is not.
				accu1l_av= accu1l_av.binary_operation(AbstractOperation.OP2.AND, accu1l_av_complement);
				printDebugString("accu1l_av after possible clear: "+accu1l_av);
				// The counter becomes the loaded ACCU1 value on an edge, because the cleared
				// counter is ORed with it; without an edge it is its old value ORed with 0.
				counter_av= counter_av.binary_operation(AbstractOperation.OP2.OR, accu1l_av);
				assert instr.getOperand() instanceof PlcOperand.Var;
				((PlcOperand.Var)instr.getCounter()).storeOperand(counter_av);
				break;
			// FR only clears the three edge memories, so the next S, CU or CD with RLO 1 counts as
			// a new edge.
			case FR:

				instr.getCounterEdfSet().storeOperand(zero().makeRValue());
				instr.getCounterEdfCU().storeOperand(zero().makeRValue());
				instr.getCounterEdfCD().storeOperand(zero().makeRValue());
				
				break;
			case CU:

				instr.getCounterEdfCU().storeOperand(rlo_av);
				
				edf_cu_av = edf_cu_av.unary_operation(AbstractOperation.OP1.LNOT);
				rlo_av = rlo_av.binary_operation(AbstractOperation.OP2.AND, edf_cu_av);
				printDebugString("positive edge: "+rlo_av);
				// The counter increases by the edge bit and is restricted to 8 unsigned bits. For
				// example, 5 with a rising edge becomes 6, and 5 without an edge stays 5.
				counter_av = counter_av.binary_operation(AbstractOperation.OP2.ADD, rlo_av).restrict(false, 8);
				assert instr.getOperand() instanceof PlcOperand.Var;
				((PlcOperand.Var)instr.getCounter()).storeOperand(counter_av);
				
				break;

			case CD:

				// gt0 is read before the decrement, so a counter at 0 is not lowered.
				AbstractValue gt0 = counter_av.binary_operation(AbstractOperation.OP2.GT  , counter_av.fromLong(0));

				instr.getCounterEdfCD().storeOperand(rlo_av);
				
				edf_cd_av = edf_cd_av.unary_operation(AbstractOperation.OP1.LNOT);
				rlo_av = rlo_av.binary_operation(AbstractOperation.OP2.AND, edf_cd_av);
				printDebugString("positive edge: "+rlo_av);

				// gt0 times the edge is 1 only when both are 1. For example, counter 0 with an
				// edge subtracts 0, and counter 4 with an edge becomes 3.
				AbstractValue m = gt0.binary_operation(AbstractOperation.OP2.MUL, rlo_av);
				counter_av = counter_av.binary_operation(AbstractOperation.OP2.SUB, m).restrict(false, 8);
				assert instr.getOperand() instanceof PlcOperand.Var;
				((PlcOperand.Var)instr.getCounter()).storeOperand(counter_av);
				
				break;
			}

		printDebugString(instr.getOperand()+"");
		printDebugString("exec_CNTI_done: "+stw+" | "+accu[0]+" | "+accu[1]+"\n");

		// The status bits are cleared after the debug output, so that output shows OR and FC from
		// before the clear.
		stw.or = zero();
		stw.fc = zero();

		setNextPC(getNextPC() + 1);
	}

	/**
	 * Rearranges the accumulator slots or adjusts ACCU1's low byte; no status bit changes here.
	 */
	@Override
	public void		visit(PlcS7Instruction.AccumulatorInstruction instr)
	{
		assert checkIntegrity();

		printDebugString("exec_ACCI: "+instr.getInstructionOffset()+":"+instr.getOperation()+" | "+stw+" | "+accu[0]+" | "+accu[1]);
		// ACCU1 is read as BYTE only for INC and DEC; the other operations move whole accumulator
		// objects.
		AbstractValue accu0_av = accu[0].get(PlcElementaryType.BYTE);
		AbstractValue operand_av;
		if (instr.getOperand()!= null)
			operand_av = getOperandAV(instr.getOperand());
		else
			operand_av = null;

		PlcS7Accumulator tmp;
		switch(instr.getOperation())
		{
			// TAK swaps the two objects, so ACCU1 and ACCU2 exchange their full contents.
			case TAK:
				  tmp = accu[0];
				  accu[0] = accu[1];
				  accu[1] = tmp;
				break;
			case PUSH:
				accu[3] = accu[2];
				accu[2] = accu[1];
				// PUSH moves every slot up by one. accu[0] is copied into accu[1], so that later
				// writes to ACCU1 do not also change ACCU2.
				accu[1] = accu[0].copy();
				break;
			// POP leaves ACCU1 with ACCU2's object and fills slot 2 with a copy of slot 3, so that
			// slots 2 and 3 do not share one object.
			case POP:
				accu[0] = accu[1];
				accu[1] = accu[2];
				accu[2] = accu[3].copy();
				break;
			// ENT and LEAVE move only slots 1 to 3, so ACCU1 keeps its value.
			case ENT:
				accu[3] = accu[2];
				accu[2] = accu[1].copy();
				break;
			case LEAVE:
				accu[1] = accu[2];
				accu[2] = accu[3].copy();
				break;
			// INC and DEC write back only the low byte, as BYTE. For example, 5 with operand 3
			// gives 8 for INC and 2 for DEC.
			case INC:
				accu[0].set(AbstractOperation.ADD(accu0_av, operand_av), PlcElementaryType.BYTE);
				break;
			case DEC:
				accu[0].set(AbstractOperation.SUB(accu0_av, operand_av), PlcElementaryType.BYTE);
				break;
			case BLD:
			case NOP_0:
			case NOP_1:
				break;

			case ADD_AR1:
			case ADD_AR2:
				assert false;
				break;
			default:
				assert false;
		}

			printDebugString("exec_ACCI_done: "+stw+" | "+accu[0]+" | "+accu[1]+"\n");
		setNextPC(getNextPC() + 1);

	}

	/**
	 * Loads an operand into ACCU1 or transfers ACCU1 to a variable; status bits are untouched and
	 * nextPC always advances by one.
	 */
	@Override
	public void		visit(PlcS7Instruction.LoadAndTransferInstruction instruction)
	{
		printDebugString("exec: "+instruction+" | "+stw+" | "+accu[0]+" | "+accu[1]);
		
		switch(instruction.getOperation())
		{
		  case L:
			  // The old ACCU1 object becomes ACCU2, and ACCU3/ACCU4 keep their values. A fresh
			  // accumulator then takes the operand, typed by getType so that an absolute bit slice
			  // gets its width.
			  accu[1] = accu[0];
			  accu[0] = new PlcS7Accumulator(abstractionDomain);
			  PlcOperand op = instruction.getOperand();
			  accu[0].set(getOperandAV(op), getType(op));
			    
			  printDebugString("Accu1L = "+accu[0]);
			  printDebugString("Accu2L = "+accu[1]);
			  setNextPC(getNextPC() + 1);
			  break;
		  case T:
			  assert instruction.getOperand() instanceof PlcOperand.Var;
			  PlcOperand.Var var3 = (PlcOperand.Var)instruction.getOperand();
			  printDebugString("Accu1L = "+accu[0].accu_word);
			  // ACCU1 is read with the target variable's type before storing, so transferring to a
			  // BYTE variable writes only the low byte.
			  op = new PlcOperand.AbstractValueOp(accu[0].get(var3.getElementaryType()), var3.getElementaryType());
				
			  var3.storeOperand(op.makeRValue());
				
			  setNextPC(getNextPC() + 1);
			  break;
		  default: assert false;
		}
			
	printDebugString("exec_done: "+instruction+" | "+stw+" | "+accu[0]+" | "+accu[1]+"\n");
		
	}
}
