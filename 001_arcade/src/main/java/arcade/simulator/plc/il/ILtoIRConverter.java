package arcade.simulator.plc.il;

import arcade.parser.plc.ParserError;
import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.IntValue;
import arcade.simulator.plc.generic.PlcILGenericInstructionVisitor;
import arcade.simulator.plc.st.PlcIRInstruction;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

/**
 * This class converts an array of IL instructions into a Vector of IR
 * instructions
 */
public class ILtoIRConverter extends PlcCompactILInstructionVisitor {
	
	/**
	 * Pending bracket operations, innermost on top. It is empty when every opened bracket has been
	 * closed.
	 */
	private Stack<NestedOperation>							stack;
	/**
	 * The expression currently in the IL accumulator. It starts as VOID_ACC and is only ever
	 * replaced, never evaluated here.
	 */
	private PlcOperand 										currentAccumulator;
	private Vector<PlcIRInstruction> 						instructions;
	
	/**
	 * IR indexes of jumps whose labels still hold IL instruction indexes.
	 */
	private Set<Integer>									jumpsToFix;
	/**
	 * IR indexes of return jumps, all of which are pointed at the final Return.
	 */
	private Set<Integer>									returnJumpsToFix;
	
	/**
	 * Element k is the IR index reached by IL instruction k, used to map IL jump targets to IR
	 * targets.
	 */
	private Vector<Integer>									iLInstructionInSTInstructionIntegers;
	private int											currentIRInstructionIndex;
	
	private PlcILInstruction[]								program;
    
    private PlcILTemporaryVariableChecker					tvc;
    private int												temporaryVariableCounter; 
	/**
	 * This is null until convert runs.
	 */
	private Set<PlcVariable>								newTemporaryVariables;
	
	PlcILProgramOrganizationUnit.FunctionBlockIL fb;
	
	/**
	 * Instantiates a new IL to IR converter.
	 * 
	 * @param programLine the IL instructions to convert
	 */
	public ILtoIRConverter(PlcILInstruction[] programLine){
		this.stack = new Stack<NestedOperation>();
		this.currentAccumulator = PlcILGenericInstructionVisitor.VOID_ACC;
		this.instructions = new Vector<PlcIRInstruction>();
		
		this.program = programLine;
	}
	
	@Override
	protected void init() {
		this.unimplementedThrowAssertionError = true;
	}
	
	 /**
     * Gets the temporary variables created during the conversion
     *
     * @return the new temporary variables
     */
    public Set<PlcVariable> getNewTemporaryVariables() { return newTemporaryVariables; }
	
	/**
	 * Converts an IL program to an IR one.
	 *
	 * @return the vector IR instruction representing the IL program
	 */
	public Vector<PlcIRInstruction> convert(){
		//initialize the conversion state
		jumpsToFix = new HashSet<Integer>();
		// This state is re-created on every call. The instruction vector, accumulator and bracket
		// stack are set only in the constructor.
		iLInstructionInSTInstructionIntegers = new Vector<Integer>();
		currentIRInstructionIndex = 0;
		returnJumpsToFix = new HashSet<Integer>();
		
		newTemporaryVariables = new HashSet<PlcVariable>();
		temporaryVariableCounter = 0;
		tvc = new PlcILTemporaryVariableChecker(program);
		
		//convert instructions, remembering the IR index of each IL instruction
		for(PlcILInstruction instr : program){	
			// The index is recorded before the visit, so entry k is the IR index of the first IR
			// instruction emitted for IL instruction k. If k emits nothing (a load, an operator or
			// EMPTY), a jump to k lands on the next IR instruction emitted.
			iLInstructionInSTInstructionIntegers.add(currentIRInstructionIndex);
			instr.accept(this);
			
		}	
		
		// Final return, targeted by the return jumps
		instructions.add(new PlcIRInstruction.Return(PlcSourcePosition.internalSourcePosition));
		
		//We have to fix jump with the right label
		fixJumps();
		
		//Return a vector of instruction
		return instructions;
	}

	/**
	 * Rewrites every recorded Jump or BranchUnless with its resolved target. Each index is fixed
	 * on its own, so the HashSet's iteration order does not matter.
	 */
	private void fixJumps() {
		// Jump targets are IL instruction indexes: map them to IR instruction addresses, which
		// count from the block's entry offset
		for(int index : jumpsToFix){
			PlcIRInstruction i = instructions.get(index);
			if (i instanceof PlcIRInstruction.Jump){
				PlcIRInstruction.Jump jI = (PlcIRInstruction.Jump) i;
				int target = jI.getTarget();
				// The label offset is an IL instruction index and must lie within the program;
				// elementAt throws for any index outside 0..program.length-1.
				int realTarget = fb.getEntryOffset() + iLInstructionInSTInstructionIntegers.elementAt(target);
				// The rebuilt label has an empty name and only the resolved IR index. The original
				// source position is copied over.
				PlcIRInstruction instr = new PlcIRInstruction.Jump(new PlcOperand.Label("", realTarget), PlcSourcePosition.internalSourcePosition);
                instr.setPosition(jI.getSourcePosition());
				instructions.set(index, instr);
			}
			else {
			if(i instanceof PlcIRInstruction.BranchUnless){
				PlcIRInstruction.BranchUnless jI = (PlcIRInstruction.BranchUnless) i;
				int target = jI.getTarget();
				int realTarget = fb.getEntryOffset() + iLInstructionInSTInstructionIntegers.elementAt(target);
				PlcIRInstruction instr = new PlcIRInstruction.BranchUnless(jI.getCondition(), new PlcOperand.Label("", realTarget));
                instr.setPosition(jI.getSourcePosition());
				instructions.set(index, instr);
			} else {
				assert(false);
			}
			}

		}
		// Return jumps target the final return instruction
		for(int index : returnJumpsToFix){
			PlcIRInstruction i = instructions.get(index);
			if (i instanceof PlcIRInstruction.Jump){
				PlcIRInstruction.Jump jI = (PlcIRInstruction.Jump) i;
				// fixJumps only replaces elements, so size()-1 is still the final Return appended
				// by convert.
				int realTarget = fb.getEntryOffset() + instructions.size()-1;
				PlcIRInstruction instr = new PlcIRInstruction.Jump(new PlcOperand.Label("",realTarget), PlcSourcePosition.internalSourcePosition);
                instr.setPosition(jI.getSourcePosition());
				instructions.set(index, instr);
			}
			else {
				if(i instanceof PlcIRInstruction.BranchUnless){
					PlcIRInstruction.BranchUnless jI = (PlcIRInstruction.BranchUnless) i;
					int realTarget = fb.getEntryOffset() + instructions.size()-1;
					PlcIRInstruction instr = new PlcIRInstruction.BranchUnless(jI.getCondition(), new PlcOperand.Label("", realTarget));
					instr.setPosition(jI.getSourcePosition());
                    instructions.set(index, instr);
				} else {
					assert(false);
				}
			}

		}
	}
	
	private PlcOperand getAccumulator(){
		return currentAccumulator;
	}
	
	private void setAccumulator(PlcOperand acc){
		currentAccumulator = acc;
	}
	
	/**
	 * The source descriptor always comes from pos1. The span starts at whichever position begins
	 * on an earlier line and ends at the other one's end. For example, pos1 at lines 5..5 and pos2
	 * at lines 3..3 give 3 to 5. On equal lines, the start is taken from pos2 and the end from
	 * pos1.
	 */
	private PlcSourcePosition mergePositions(PlcSourcePosition pos1, PlcSourcePosition pos2){
		if(pos1.getLine() < pos2.getLine()){
			return new PlcSourcePosition(pos1.getSourceDescriptor(),pos1.getLine(),pos1.getColumn(),pos2.getEndLine(), pos2.getEndColumn());
		} else {
			return new PlcSourcePosition(pos1.getSourceDescriptor(),pos2.getLine(),pos2.getColumn(),pos1.getEndLine(), pos1.getEndColumn());
		}
	}
	
	/**
	 * When nested, the operator, the negation of the second operand and the current accumulator
	 * are pushed. The bracket's first operand becomes the accumulator until the closing bracket
	 * combines them. isNegated1 is applied only in the non-nested case.
	 */
	private void addBinaryExpression(boolean isNested, boolean isNegated1, boolean isNegated2, PlcOperand op1, PlcOperand op2, AbstractOperation.OP2 operation, PlcSourcePosition pos){
		PlcOperand assignment;
		if(isNested){
			//We are entering in nested bracket: remember the pending operation
			//and the current accumulator until the bracket is closed
			NestedOperation nested = new NestedOperation(operation,isNegated2,getAccumulator());
			stack.add(nested);
			// This sets the position on the operand object itself, because it becomes the
			// accumulator.
			op2.setSourcePosition(pos);
			setAccumulator(op2);
		} else {
			if (isNegated1) {
				PlcOperand negated = op1.LNOT();
				negated.setSourcePosition(mergePositions(op1.getSourcePosition(), pos));
				op1 = negated;
			}
			if (isNegated2) {
				PlcOperand negated = op2.LNOT();
				negated.setSourcePosition(mergePositions(op2.getSourcePosition(), pos));
				op2 = negated;
			}
			assignment = new PlcOperand.Expression2(op1,operation,op2);
			assignment.setSourcePosition(mergePositions(op1.getSourcePosition(), pos));
			setAccumulator(assignment);
		}
	}
	
	/**
	 * Negates the comparison just added: the accumulator, or when nested the bracket's combined
	 * result at its closing.
	 */
	private void negateResult(boolean isNested){
		if(isNested){
			stack.peek().isResultNegated = true;
		} else {
			setAccumulator(getAccumulator().LNOT());
		}
	}
	
	private void addInstruction(PlcIRInstruction instr){
		instructions.add(instr);
		currentIRInstructionIndex++;
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for FBCALL
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.Call)
	 */
	@Override
	public void visit(PlcILInstruction.Call instruction) {
		PlcOperand.Var callee = new PlcOperand.VarRef(instruction.getFBCallee(), new PlcSourcePosition.NotAssigned());
		// The call is emitted with unassigned positions and leaves the accumulator unchanged.
		PlcIRInstruction instr = new PlcIRInstruction.Call(callee , instruction.getOperands(),new PlcSourcePosition.NotAssigned()); 
		addInstruction(instr);
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for FCALL
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.FunctionCall)
	 */
	@Override
	public void visit(PlcILInstruction.FunctionCall instruction) {
		System.out.println("FUNCTION CALL, FUNCTION END, FUNCTION BLOCK END");
		assert(false);
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for NESTING
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.Nesting)
	 */
	@Override
	public void visit(PlcILInstruction.Nesting instruction) {
		System.out.println("CLOSING NESTING");
		if(stack.isEmpty()){
			throw new ParserError.SyntaxError("Nesting closed before being opened.",new PlcSourcePosition.NotAssigned());
		}
		// The innermost open bracket is on top. The bracket's result is the accumulator, negated
		// if the opening instruction asked for it, and it becomes the right operand.
		NestedOperation nestedOp = stack.pop();
		PlcOperand secondOp;
		if(nestedOp.isNegated()){
			secondOp = getAccumulator().LNOT();
		}else{
			secondOp = getAccumulator();
		}
		PlcOperand assignment = new PlcOperand.Expression2(nestedOp.getPreviousAccumulator(), nestedOp.getOperation(), secondOp);
		// The span runs from the accumulator saved at the opening bracket to the closing
		// instruction.
		assignment.setSourcePosition(mergePositions(instruction.getDetails2().getSourcePosition(), nestedOp.getPreviousAccumulator().getSourcePosition()));
		setAccumulator(assignment);
		if(nestedOp.isResultNegated){
			negateResult(false);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for EMPTY
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.Empty)
	 */
	@Override
	public void visit(PlcILInstruction.Empty instruction) {
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for JCN
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.JumpConditionalNegative)
	 */
	@Override
	public void visit(PlcILInstruction.JumpConditionalNegative instruction) {
		// The branch is taken when the accumulator is false.
		PlcIRInstruction instr = new PlcIRInstruction.BranchUnless(getAccumulator(), new PlcOperand.Label(instruction.getLabel(), instruction.getOperand().getOffset()));
		// The index is taken before addInstruction increments it. Every add goes through
		// addInstruction until the final return, so the counter equals instructions.size() and
		// this is the slot the branch will occupy.
		jumpsToFix.add(currentIRInstructionIndex);
		addInstruction(instr);
		// The instruction is already in the vector, but it is the same object, so setting its
		// position now still applies.
		instr.setPosition(mergePositions(getAccumulator().getSourcePosition(), instruction.getDetails2().getSourcePosition()));
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for JC
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.JumpConditional)
	 */
	@Override
	public void visit(PlcILInstruction.JumpConditional instruction) {
		PlcOperand neg = getAccumulator().LNOT();
		neg.setSourcePosition(mergePositions(getAccumulator().getSourcePosition(), instruction.getDetails2().getSourcePosition()));
		// Branching unless NOT accumulator means the jump is taken when the accumulator is true.
		PlcIRInstruction instr = new PlcIRInstruction.BranchUnless(neg, new PlcOperand.Label(instruction.getLabel(), instruction.getOperand().getOffset()));
		jumpsToFix.add(currentIRInstructionIndex);
		addInstruction(instr);
		instr.setPosition(neg.getSourcePosition());
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for JMP
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.Jump)
	 */
	@Override
	public void visit(PlcILInstruction.Jump instruction) {
		PlcIRInstruction instr = new PlcIRInstruction.Jump(new PlcOperand.Label(instruction.getLabel(), instruction.getOperand().getOffset()));
		jumpsToFix.add(currentIRInstructionIndex);
		addInstruction(instr);
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for NE
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.NotEqual)
	 */
	@Override
	public void visit(PlcILInstruction.NotEqual instruction) {
		boolean isNested = instruction.getModifier() == PlcILInstruction.Modifier.OPENBRACKET;
		// This is built as LNOT (accumulator EQ operand).
		addBinaryExpression(isNested, false, false, getAccumulator(), instruction.getOperand(),  AbstractOperation.OP2.EQ, instruction.getDetails2().getSourcePosition());
		negateResult(isNested);
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for LT
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.LessThan)
	 */
	@Override
	public void visit(PlcILInstruction.LessThan instruction){
		boolean isNested = instruction.getModifier() == PlcILInstruction.Modifier.OPENBRACKET;
		addBinaryExpression(isNested, false, false, getAccumulator(), instruction.getOperand(), AbstractOperation.OP2.GE, instruction.getDetails2().getSourcePosition());
		negateResult(isNested);
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for LE
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.LessEqual)
	 */
	@Override
	public void visit(PlcILInstruction.LessEqual instruction) {
		boolean isNested = instruction.getModifier() == PlcILInstruction.Modifier.OPENBRACKET;
		addBinaryExpression(isNested, false, false, getAccumulator(), instruction.getOperand(), AbstractOperation.OP2.GT, instruction.getDetails2().getSourcePosition());
		negateResult(isNested);
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for EQ
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.Equals)
	 */
	@Override
	public void visit(PlcILInstruction.Equals instruction) {
		boolean isNested = instruction.getModifier() == PlcILInstruction.Modifier.OPENBRACKET;
		addBinaryExpression(isNested, false, false, getAccumulator(), instruction.getOperand(),  AbstractOperation.OP2.EQ, instruction.getDetails2().getSourcePosition());
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for GE
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.GreaterEqual)
	 */
	@Override
	public void visit(PlcILInstruction.GreaterEqual instruction) {
		boolean isNested = instruction.getModifier() == PlcILInstruction.Modifier.OPENBRACKET;
		addBinaryExpression(isNested, false, false, getAccumulator(), instruction.getOperand(), AbstractOperation.OP2.GE, instruction.getDetails2().getSourcePosition());
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for GT
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.GreaterThan)
	 */
	@Override
	public void visit(PlcILInstruction.GreaterThan instruction){
		boolean isNested = instruction.getModifier() == PlcILInstruction.Modifier.OPENBRACKET;
		addBinaryExpression(isNested, false, false, getAccumulator(), instruction.getOperand(), AbstractOperation.OP2.GT, instruction.getDetails2().getSourcePosition());
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for XORN
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.XorNegative)
	 */
	@Override
	public void visit(PlcILInstruction.XorNegative instruction) {
		boolean isNested = instruction.getModifier() == PlcILInstruction.Modifier.OPENBRACKET;
		// The operand is logically negated before the XOR.
		addBinaryExpression(isNested, false, true, getAccumulator(), instruction.getOperand(),  AbstractOperation.OP2.XOR, instruction.getDetails2().getSourcePosition());
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for XOR
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.Xor)
	 */
	@Override
	public void visit(PlcILInstruction.Xor instruction) {
		boolean isNested = instruction.getModifier() == PlcILInstruction.Modifier.OPENBRACKET;
		addBinaryExpression(isNested, false, false, getAccumulator(), instruction.getOperand(),  AbstractOperation.OP2.XOR, instruction.getDetails2().getSourcePosition());
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for ORN
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.OrNegative)
	 */
	@Override
	public void visit(PlcILInstruction.OrNegative instruction) {
		boolean isNested = instruction.getModifier() == PlcILInstruction.Modifier.OPENBRACKET;
		// The operand is logically negated before the OR.
		addBinaryExpression(isNested, false, true, getAccumulator(), instruction.getOperand(),  AbstractOperation.OP2.OR, instruction.getDetails2().getSourcePosition());
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for OR
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.Or)
	 */
	@Override
	public void visit(PlcILInstruction.Or instruction) {
		boolean isNested = instruction.getModifier() == PlcILInstruction.Modifier.OPENBRACKET;
		addBinaryExpression(isNested, false, false, getAccumulator(), instruction.getOperand(),  AbstractOperation.OP2.OR, instruction.getDetails2().getSourcePosition());
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for ANDN
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.AndNot)
	 */
	@Override
	public void visit(PlcILInstruction.AndNot instruction) {
		boolean isNested = instruction.getModifier() == PlcILInstruction.Modifier.OPENBRACKET;
		// The operand is logically negated before the AND.
		addBinaryExpression(isNested, false, true, getAccumulator(), instruction.getOperand(),  AbstractOperation.OP2.AND, instruction.getDetails2().getSourcePosition());
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for AND
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.And)
	 */
	@Override
	public void visit(PlcILInstruction.And instruction) {
		boolean isNested = instruction.getModifier() == PlcILInstruction.Modifier.OPENBRACKET;
		addBinaryExpression(isNested, false, false, getAccumulator(), instruction.getOperand(),  AbstractOperation.OP2.AND, instruction.getDetails2().getSourcePosition());
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for type conversions (ANY_TO_ANY)
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.AnyToAny)
	 */
	@Override
	public void visit(PlcILInstruction.AnyToAny instruction) {
		PlcOperand acc = getAccumulator();
		PlcOperand newAcc = null;
		//Conversion between Bit integer sizes
		if(instruction.to.isAnyBitOrInt()){
			// Only bit and integer targets produce a cast. For any other target newAcc stays null
			// and the assert fails.
			newAcc = new PlcOperand.IntCast(acc, PlcType.fromElementaryType(instruction.to), instruction.getDetails2().getSourcePosition());
		}
		assert(newAcc != null);
		setAccumulator(newAcc);
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for NOT
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.Not)
	 */
	@Override
	public void visit(PlcILInstruction.Not instruction) {
		PlcElementaryType resultType = getAccumulator().getElementaryType();	
		PlcOperand assignment;
		// LNOT for BOOL accumulators, BNOT otherwise.
		if ( resultType == PlcElementaryType.BOOL ){
			assignment = new PlcOperand.Expression1(AbstractOperation.OP1.LNOT, getAccumulator());
		} else {
			assignment = new PlcOperand.Expression1(AbstractOperation.OP1.BNOT, getAccumulator());
		}
		assignment.setSourcePosition(mergePositions(instruction.getDetails2().getSourcePosition(), getAccumulator().getSourcePosition()));
		setAccumulator(assignment);
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for RETC
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.ReturnConditional)
	 */
	@Override
	public void visit(PlcILInstruction.ReturnConditional instruction) {
		PlcOperand neg = getAccumulator().LNOT();
		// Returns when the accumulator is true. The label has no offset, and fixJumps points it at
		// the final Return.
		PlcIRInstruction instr = new PlcIRInstruction.BranchUnless(neg, new PlcOperand.Label(instruction.getLabel()));
		returnJumpsToFix.add(currentIRInstructionIndex);
		addInstruction(instr);
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for RETCN
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.ReturnConditionalNegative)
	 */
	@Override
	public void visit(PlcILInstruction.ReturnConditionalNegative instruction) {
		// Returns when the accumulator is false.
		PlcIRInstruction instr = new PlcIRInstruction.BranchUnless(getAccumulator(), new PlcOperand.Label(instruction.getLabel()));
		returnJumpsToFix.add(currentIRInstructionIndex);
		addInstruction(instr);
	}

	/*
	 * (non-Javadoc)
	 * Visit for RET
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.Return)
	 */
	@Override
	public void visit(PlcILInstruction.Return instruction){
		// An unconditional jump to the final Return, resolved in fixJumps.
		PlcIRInstruction instr = new PlcIRInstruction.Jump(new PlcOperand.Label(instruction.getLabel()));
		returnJumpsToFix.add(currentIRInstructionIndex);
		addInstruction(instr);
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for MOD
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.Mod)
	 */
	@Override
	public void visit(PlcILInstruction.Mod instruction){
		boolean isNested = instruction.getModifier() == PlcILInstruction.Modifier.OPENBRACKET;
		addBinaryExpression(isNested, false, false, getAccumulator(), instruction.getOperand(), AbstractOperation.OP2.MOD, instruction.getDetails2().getSourcePosition());
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for DIV
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.Div)
	 */
	@Override
	public void visit(PlcILInstruction.Div instruction) {
		boolean isNested = instruction.getModifier() == PlcILInstruction.Modifier.OPENBRACKET;
		addBinaryExpression(isNested, false, false, getAccumulator(), instruction.getOperand(), AbstractOperation.OP2.DIV, instruction.getDetails2().getSourcePosition());
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for MUL
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.Mul)
	 */
	@Override
	public void visit(PlcILInstruction.Mul instruction){
		boolean isNested = instruction.getModifier() == PlcILInstruction.Modifier.OPENBRACKET;
		addBinaryExpression(isNested, false, false, getAccumulator(), instruction.getOperand(), AbstractOperation.OP2.MUL, instruction.getDetails2().getSourcePosition());
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for SUB
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.Sub)
	 */
	@Override
	public void visit(PlcILInstruction.Sub instruction) {
		boolean isNested = instruction.getModifier() == PlcILInstruction.Modifier.OPENBRACKET;
		addBinaryExpression(isNested, false, false, getAccumulator(), instruction.getOperand(), AbstractOperation.OP2.SUB, instruction.getDetails2().getSourcePosition());
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for ADD
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.Add)
	 */
	@Override
	public void visit(PlcILInstruction.Add instruction) {
		boolean isNested = instruction.getModifier() == PlcILInstruction.Modifier.OPENBRACKET;
		addBinaryExpression(isNested, false, false, getAccumulator(), instruction.getOperand(), AbstractOperation.OP2.ADD, instruction.getDetails2().getSourcePosition());
	}
	
	
	/**
	 * Visitor for SHL instruction, this instruction
	 * has no IR equivalent, we have to rewrite it using
	 * a multiplication when the operand is a constant.
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.ShiftLeft)
	 *  
	 * @param instruction the IL ShiftLeft to translate
	 * 
	 */
	@Override
	public void visit(PlcILInstruction.ShiftLeft instruction) { 
		if(instruction.getOperand().isConstant()){
			long value = instruction.getOperand().makeRValue().asLong();
			PlcOperand acc = getAccumulator();
			// Java masks a long shift distance to its low six bits, so the multiplier equals
			// 2^value only for value 0..63. For example, SHL 3 becomes acc * 8. The constant takes
			// the accumulator's type.
			PlcOperand constant = new PlcOperand.Int(1L<<value, acc.getType(), instruction.getDetails2().getSourcePosition());
			PlcOperand newAcc = new PlcOperand.Expression2(acc, AbstractOperation.OP2.MUL, constant);
			setAccumulator(newAcc);
			return;
		}
		//Non-constant shift amounts are left to the default handling
		super.visit(instruction);
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for MOVE
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.Move)
	 */
	@Override
	public void visit(PlcILInstruction.Move instruction) { 
		//Nothing to translate
	}
	
	/*
	 * (non-Javadoc)
	 * RST
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.Reset)
	 */
	@Override
	public void visit(PlcILInstruction.Reset instruction) {
		PlcOperand operand = instruction.getOperand();
		PlcOperand negAcc = new PlcOperand.Expression1(AbstractOperation.OP1.LNOT, getAccumulator());
		negAcc.setSourcePosition(mergePositions(getAccumulator().getSourcePosition(), operand.getSourcePosition()));
		// The new value is operand AND NOT accumulator. Both expressions are built before any
		// temporary swap, so they use the accumulator expression, not the __TEMP reference.
		PlcOperand assignment = new PlcOperand.Expression2(operand, AbstractOperation.OP2.AND, negAcc);
		if(tvc.getTemporaryVariableInstruction().contains(instruction)){
			// The accumulator is an expression tree, not a value, so the store below could change
			// variables it reads. The checker flags these instructions; the accumulator is saved
			// into a fresh __TEMPn, assigned before the store, and later instructions read that
			// reference instead.
			PlcVariable temp = new PlcVariable.AbstractValueVariable("__TEMP" + temporaryVariableCounter + "", getAccumulator().getType(), StorageClass.TEMP, new IntValue(0L), PlcSourcePosition.internalSourcePosition);
			newTemporaryVariables.add(temp);
			PlcOperand.VarRef ref = new PlcOperand.VarRef(temp);
			PlcIRInstruction instr = new PlcIRInstruction.Assign(ref, getAccumulator());
			instr.setPosition(mergePositions(getAccumulator().getSourcePosition(), instruction.getDetails2().getSourcePosition()));
			addInstruction(instr);
			setAccumulator(ref);
			// The counter goes up after the name is used, giving __TEMP0, __TEMP1, and so on.
			// convert resets it to 0.
			temporaryVariableCounter++;
		}
		PlcIRInstruction instr = new PlcIRInstruction.Assign((PlcOperand.LValue) operand, assignment);
		instr.setPosition(negAcc.getSourcePosition());
		addInstruction(instr);
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for S1
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.Set)
	 */
	@Override
	public void visit(PlcILInstruction.Set instruction) {
		PlcOperand operand = instruction.getOperand();
		// The new value is operand OR accumulator, built from the accumulator expression before
		// any temporary swap.
		PlcOperand assignment = new PlcOperand.Expression2(operand, AbstractOperation.OP2.OR, getAccumulator());
		if(tvc.getTemporaryVariableInstruction().contains(instruction)){
			PlcVariable temp = new PlcVariable.AbstractValueVariable("__TEMP" + temporaryVariableCounter + "", getAccumulator().getType(), StorageClass.TEMP, new IntValue(0L), PlcSourcePosition.internalSourcePosition);
			newTemporaryVariables.add(temp);
			PlcOperand.VarRef ref = new PlcOperand.VarRef(temp);
			PlcIRInstruction instr = new PlcIRInstruction.Assign(ref, getAccumulator());
			instr.setPosition(mergePositions(getAccumulator().getSourcePosition(), instruction.getDetails2().getSourcePosition()));
			addInstruction(instr);
			setAccumulator(ref);
			temporaryVariableCounter++;
		}
		PlcIRInstruction instr = new PlcIRInstruction.Assign((PlcOperand.LValue) operand, assignment);
		addInstruction(instr);
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for SN / SCN
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.StoreNegative)
	 */
	@Override
	public void visit(PlcILInstruction.StoreNegative instruction) {
		PlcOperand.LValue operand = instruction.getOperand();
		PlcElementaryType type = operand.getElementaryType();										
		PlcOperand op ;
		/* according to the type of the input operand
		 * we have to add BNOT (bitwise NOT) or LNOT (logical NOT)
		 */
		if ( type == PlcElementaryType.BOOL ){
			op = new PlcOperand.Expression1(AbstractOperation.OP1.LNOT, getAccumulator());
		} else {
			op = new PlcOperand.Expression1(AbstractOperation.OP1.BNOT, getAccumulator());
		}
		op.setSourcePosition(mergePositions(instruction.getDetails2().getSourcePosition(), getAccumulator().getSourcePosition()));
		if(tvc.getTemporaryVariableInstruction().contains(instruction)){
			PlcVariable temp = new PlcVariable.AbstractValueVariable("__TEMP" + temporaryVariableCounter + "", getAccumulator().getType(), StorageClass.TEMP, new IntValue(0L), PlcSourcePosition.internalSourcePosition);
			newTemporaryVariables.add(temp);
			PlcOperand.VarRef ref = new PlcOperand.VarRef(temp);
			PlcIRInstruction instr = new PlcIRInstruction.Assign(ref, getAccumulator());
			instr.setPosition(mergePositions(getAccumulator().getSourcePosition(), instruction.getDetails2().getSourcePosition()));
			addInstruction(instr);
			setAccumulator(ref);
			temporaryVariableCounter++;
		}
		PlcIRInstruction instr = new PlcIRInstruction.Assign(operand, op);
		instr.setPosition(op.getSourcePosition());
		addInstruction(instr);
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for S
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.Store)
	 */
	@Override
	public void visit(PlcILInstruction.Store instruction) {
		// The temporary is assigned first, so it holds the accumulator value from before this
		// store.
		if(tvc.getTemporaryVariableInstruction().contains(instruction)){
			PlcVariable temp = new PlcVariable.AbstractValueVariable("__TEMP" + temporaryVariableCounter + "", getAccumulator().getType(), StorageClass.TEMP, new IntValue(0L), PlcSourcePosition.internalSourcePosition);
			newTemporaryVariables.add(temp);
			PlcOperand.VarRef ref = new PlcOperand.VarRef(temp);
			PlcIRInstruction instr = new PlcIRInstruction.Assign(ref, getAccumulator());
			instr.setPosition(mergePositions(getAccumulator().getSourcePosition(), instruction.getDetails2().getSourcePosition()));
			addInstruction(instr);
			setAccumulator(ref);
			temporaryVariableCounter++;
		}
		PlcIRInstruction instr = new PlcIRInstruction.Assign(instruction.getOperand(), getAccumulator());
		instr.setPosition(mergePositions(getAccumulator().getSourcePosition(), instruction.getDetails2().getSourcePosition()));
		addInstruction(instr);
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for LN / LCN
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.LoadNegative)
	 */
	@Override
	public void visit(PlcILInstruction.LoadNegative instruction){
		instruction.getOperand().setSourcePosition(instruction.getDetails2().getSourcePosition());
		// The accumulator becomes the logical negation of the operand, so no IR instruction is
		// emitted.
		PlcOperand neg = instruction.getOperand().LNOT();
        neg.setSourcePosition(instruction.getDetails2().getSourcePosition());
		setAccumulator(neg);
	}
	
	/*
	 * (non-Javadoc)
	 * Visit for LD / LC
	 * 
	 * @see PlcCompactILInstructionVisitor#visit(PlcILInstruction.Load)
	 */
	@Override
	public void visit(PlcILInstruction.Load instruction){
		// Loading emits no IR instruction. It only sets the accumulator, and it sets the position
		// on the operand object itself.
		instruction.getOperand().setSourcePosition(instruction.getDetails2().getSourcePosition());
		setAccumulator(instruction.getOperand());
	}
	
	/**
	 * Class used to encapsulate operation resulting of nested
	 * bracket.
	 */
	public static class NestedOperation{
		private AbstractOperation.OP2	operation;
		private boolean					isNegated;
		private PlcOperand				previousAccumulator;
		private boolean					isResultNegated;
		
		/**
		 * Instantiate a nested operation.
		 * 
		 * @param operation the operator which was used in the nested bracket
		 * @param isNegated whether the result of the nested bracket needs to be negated
		 * @param previousAccumulator the value of the accumulator when the nesting began
		 */
		public NestedOperation(AbstractOperation.OP2 operation, boolean isNegated, PlcOperand previousAccumulator){
			this.operation = operation;
			this.isNegated = isNegated;
			this.previousAccumulator = previousAccumulator;
		}
		
		/**
		 * Returns true if the nested bracket was negated
		 * 
		 * @return true if the nested bracket was negated
		 */
		public boolean isNegated(){
			return isNegated;
		}
		
		/**
		 * Gets the operation.
		 * 
		 * @return the operation
		 */
		public AbstractOperation.OP2 getOperation(){
			return operation;
		}
		
		/**
		 * Gets the previous accumulator.
		 * 
		 * @return the previous accumulator
		 */
		public PlcOperand getPreviousAccumulator(){
			return previousAccumulator;
		}
	}
}
