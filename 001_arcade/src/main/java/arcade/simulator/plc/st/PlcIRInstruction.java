/*
 * Defines the intermediate-representation instructions for structured-text PLC code. Each nested
 * subclass is one instruction kind that holds its operands and a source position. accept passes
 * the concrete instruction to a PlcIRInstructionVisitor, and visitOperands walks its operands in a
 * fixed order with a PlcOperandVisitor. Jump, BranchUnless, Return and the call kinds override
 * getBranchType so that code working on the Instruction base can tell jumps, returns and calls
 * apart. Jump and branch targets are Labels, and their offsets are read when getTarget is called.
 * Other code sets the slicing and coverage fields after construction.
 */
package arcade.simulator.plc.st;

import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.st.node.TIdentifier;
import arcade.simulator.Instruction;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperand.LValue;
import arcade.simulator.plc.PlcOperand.Label;
import arcade.simulator.plc.PlcOperand.Reference;
import arcade.simulator.plc.PlcOperand.Var;
import arcade.simulator.plc.PlcOperand.VarRef;
import arcade.simulator.plc.PlcOperandVisitor;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.st.PlcSTProgramOrganizationUnit.FunctionBlockST;
import arcade.util.ArrayUtil;
import arcade.util.TernaryConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class PlcIRInstruction extends Instruction {

	/**
	 * Most subclasses derive this from their operands in the constructor, and setPosition can
	 * replace it later.
	 */
	private PlcSourcePosition position;
	
	/**
	 * Public and mutable; it starts false, so an instruction counts as not slicable until other
	 * code sets it.
	 */
	public boolean slicable = false;
	
	/**
	 * Starts at Integer.MIN_VALUE until a slicing step assigns an address, so readers can compare
	 * against that value to see whether one was set.
	 */
	public int sliceJumpAddress = Integer.MIN_VALUE;
	
	public PlcIRInstruction(PlcSourcePosition position) {
		this.position = position;
	}
	
	/**
	 * Returns the position set at construction or via {@link #setPosition}.
	 */
	public PlcSourcePosition getSourcePosition() {
		return position;
	}
	
	public void setPosition(PlcSourcePosition position) {
		this.position = position;
	}
	
	/**
	 * Each subclass overrides this as v.visit(this), so overload resolution picks the visitor
	 * method for that exact class. A subclass that inherits accept without overriding it is
	 * visited as its parent class.
	 */
	public abstract void accept(PlcIRInstructionVisitor v);

	/**
	 * Operands are visited in the order each subclass lists them, with the target before anything
	 * else, so order-sensitive visitors see the same sequence every time.
	 */
	public abstract void visitOperands(PlcOperandVisitor v);

	/**
	 * Copies the value of rhs into lhs; the source position spans from the lhs position to the rhs
	 * position.
	 */
	public static class Assign extends PlcIRInstruction {

		private final LValue lhs;
		private final PlcOperand rhs;

		public Assign(LValue lhs, PlcOperand rhs) {
			super(new PlcSourcePosition(lhs.getSourcePosition(), rhs.getSourcePosition()));
			this.lhs = lhs;
			this.rhs = rhs;
		}

		@Override
		public void accept(PlcIRInstructionVisitor v) {
			v.visit(this);
		}

		@Override
		public String toString() {
			return "ASSIGN  " + lhs + " <--- " + rhs;
		}

		public LValue getLhs() {
			return lhs;
		}

		public PlcOperand getRhs() {
			return rhs;
		}

		@Override
		public void visitOperands(PlcOperandVisitor v) {
			lhs.accept(v);
			rhs.accept(v);
		}
	}
	
	/**
	 * Sets lhs to top, as toString prints it, with no right-hand operand, so visitOperands visits
	 * lhs alone.
	 */
	public static class AssignTop extends PlcIRInstruction {

		private final LValue lhs;

		public AssignTop(LValue lhs) {
			super(lhs.getSourcePosition());
			this.lhs = lhs;
		}
		
		@Override
		public String toString() {
			return "ASSIGN  " + lhs + " <--- " + "top";
		}

		@Override
		public void accept(PlcIRInstructionVisitor v) {
			v.visit(this);
		}

		public LValue getLhs() {
			return lhs;
		}
		
		@Override
		public void visitOperands(PlcOperandVisitor v) {
			lhs.accept(v);
		}
	}

	/**
	 * Carries one operand expression, printed as ASSUME, and takes its source position from that
	 * expression.
	 */
	public static class Assume extends PlcIRInstruction {

		private final PlcOperand expression;

		public Assume(PlcOperand expression) {
			super(expression.getSourcePosition());
			this.expression = expression;
		}

		@Override
		public void accept(PlcIRInstructionVisitor v) {
			v.visit(this);
		}

		@Override
		public String toString() {
			return "ASSUME  " + expression;
		}

		public PlcOperand getExpression() {
			return expression;
		}

		@Override
		public void visitOperands(PlcOperandVisitor v) {
			expression.accept(v);
		}
	}

	/**
	 * Makes reference p point at variable rhs, printed as "p := &rhs". The position comes from rhs
	 * alone.
	 */
	public static class Alias extends PlcIRInstruction {

		private final Reference p;
		private final Var rhs;

		public Alias(Reference p, Var rhs) {
			super(rhs.getSourcePosition());
			this.p = p;
			this.rhs = rhs;
		}

		@Override
		public void accept(PlcIRInstructionVisitor v) {
			v.visit(this);
		}

		@Override
		public String toString() {
			return "ALIAS  " + p + " := &" + rhs;
		}

		public Reference getP() {
			return p;
		}

		public Var getRhs() {
			return rhs;
		}

		@Override
		public void visitOperands(PlcOperandVisitor v) {
			p.accept(v);
			rhs.accept(v);
		}
	}
	
	/**
	 * Computes a new lhs value by calling function with lhs, the current abstract value of lhs and
	 * the abstract value of param. toString prints the function object's own toString.
	 */
	public static class TransferFunction extends PlcIRInstruction {

		/**
		 * Receives the target lvalue together with both abstract values, so an implementation can
		 * combine the old lhs value with the parameter instead of just replacing it.
		 */
		public interface Function {
			AbstractValue call(LValue lhs, AbstractValue lhsValue, AbstractValue paramValue);
		}

		protected final LValue lhs;
		protected final PlcOperand param;
		protected final Function function;

		public TransferFunction(LValue lhs, PlcOperand param, Function function) {
			super(new PlcSourcePosition(lhs.getSourcePosition(), param.getSourcePosition()));
			this.lhs = lhs;
			this.param = param;
			this.function = function;
		}

		@Override
		public void accept(PlcIRInstructionVisitor v) {
			v.visit(this);
		}

		public LValue getLhs() {
			return lhs;
		}

		public PlcOperand getParam() {
			return param;
		}

		public Function getFunction() {
			return function;
		}

		/**
		 * WideningHint does not override accept, so visitors receive it through the
		 * TransferFunction visit method and must call this to tell the two apart.
		 */
		public boolean isWideningHint() {
			return false;
		}

		@Override
		public String toString() {
			return "ASSIGN_FUNCTION  " + lhs + " <--- " + function + "(" + param + ")";
		}

		@Override
		public void visitOperands(PlcOperandVisitor v) {
			lhs.accept(v);
			param.accept(v);
		}
	}

	/**
	 * Behaves as a TransferFunction in every way except isWideningHint and the WIDEN label in
	 * toString.
	 */
	public static class WideningHint extends TransferFunction {

		public WideningHint(LValue lhs, PlcOperand param, Function function) {
			super(lhs, param, function);
		}

		@Override
		public boolean isWideningHint() {
			return true;
		}

		@Override
		public String toString() {
			return "WIDEN  " + lhs + " <--- " + function + "(" + param + ")";
		}
	}

	/**
	 * Makes p point at element index of array arr; the source position is that of the index
	 * operand only.
	 */
	public static class ArrayIndex extends PlcIRInstruction {

		private final Reference p;
		private final Var arr;
		private final PlcOperand index;

		public ArrayIndex(Reference p, Var arr, PlcOperand index) {
			super(index.getSourcePosition());
			this.p = p;
			this.arr = arr;
			this.index = index;
		}

		@Override
		public void accept(PlcIRInstructionVisitor v) {
			v.visit(this);
		}

		@Override
		public String toString() {
			return "ALIAS_INDEX  " + p + " := &" + arr + "[" + index + "]";
		}

		public Reference getP() {
			return p;
		}

		public Var getArr() {
			return arr;
		}

		public PlcOperand getIndex() {
			return index;
		}

		@Override
		public void visitOperands(PlcOperandVisitor v) {
			p.accept(v);
			arr.accept(v);
			index.accept(v);
		}
	}

	public static class Member extends PlcIRInstruction {

		private final Reference p;
		private final Var struct;
		/**
		 * Positional index of the member inside the struct, passed in separately from the name,
		 * which is kept for display.
		 */
		private final int memberIndex;
		private final String memberName;

		public Member(Reference p, Var struct, int memberIndex, TIdentifier member) {
			super(new PlcSourcePosition(struct.getSourcePosition().getSourceDescriptor(),
					member.getLine(), member.getPos(), member.getLine(),
					member.getPos() + member.getText().length()));
			this.p = p;
			this.struct = struct;
			this.memberIndex = memberIndex;
			this.memberName = member.getText();
		}

		@Override
		public void accept(PlcIRInstructionVisitor v) {
			v.visit(this);
		}

		@Override
		public String toString() {
			return "ALIAS_MEMBER  " + p + " := &" + struct + ".field" + memberIndex + " (" + memberName + ")";
		}

		public Reference getP() {
			return p;
		}

		public Var getStruct() {
			return struct;
		}

		public int getMemberIndex() {
			return memberIndex;
		}

		public String getMemberName() {
			return memberName;
		}

		/**
		 * The member name is not an operand, so only p and struct are visited.
		 */
		@Override
		public void visitOperands(PlcOperandVisitor v) {
			p.accept(v);
			struct.accept(v);
		}
	}

	public static class Jump extends PlcIRInstruction {

		private final Label target;
		
		/**
		 * Without an explicit position, the jump gets PlcSourcePosition.internalSourcePosition.
		 */
		public Jump(Label target) {
			super(PlcSourcePosition.internalSourcePosition);
			this.target = target;
		}
		
		public Jump(Label target, PlcSourcePosition position) {
			super(position);
			this.target = target;
		}

		/**
		 * Reads the offset from the Label on each call instead of copying it at construction, so
		 * it returns whatever offset the label holds at that time.
		 */
		public int getTarget() {
			return target.getOffset();
		}

		@Override
		public void accept(PlcIRInstructionVisitor v) {
			v.visit(this);
		}

		@Override
		public String toString() {
			return "GOTO " + getTarget();
		}

		@Override
		public BranchType getBranchType() {
			return BranchType.JMP;
		}

		@Override
		public void visitOperands(PlcOperandVisitor v) {
			target.accept(v);
		}
	}

	/**
	 * Has no operands, so visitOperands does nothing; getBranchType reports RETURN.
	 */
	public static class Return extends PlcIRInstruction {

		public Return(PlcSourcePosition position) {
			super(position);
		}

		@Override
		public void accept(PlcIRInstructionVisitor v) {
			v.visit(this);
		}

		@Override
		public String toString() {
			return "RETURN";
		}

		@Override
		public BranchType getBranchType() {
			return BranchType.RETURN;
		}

		@Override
		public void visitOperands(PlcOperandVisitor v) { }
	}
	
	/**
	 * Printed as "UNLESS (condition) GOTO target". Besides the branch itself, it carries optional
	 * source positions for the enclosing control statement, used alongside the coverage variables.
	 */
	public static class BranchUnless extends PlcIRInstruction {

		protected final Label target;
		protected final PlcOperand condition;
		protected final boolean lastUnlessOfElselessCase;
		protected PlcSourcePosition endStatementSourcePosition = null;
		protected PlcSourcePosition startStatementSourcePosition = null;
		protected PlcSourcePosition elseSourcePosition = null;
		/**
		 * Every constructor assigns a fresh list, so addIntermediateStatementSourcePosition never
		 * sees null; the getter returns the live list, not a copy.
		 */
		protected List<PlcSourcePosition> intermediateStatementsSourcePositions = null;
		protected PlcSourcePosition correspondingControlStatement = null;
		
		/**
		 * Public and null until other code assigns the lvalues used to record the true and false
		 * outcomes of this branch.
		 */
		public LValue variableForBranchTrueCoverage;
		public LValue variableForBranchFalseCoverage;
		
		public BranchUnless(PlcOperand condition, Label target) {
			super(condition.getSourcePosition());
			// Checked only when Java assertions are enabled; otherwise a null target passes here
			// and fails later in getTarget or visitOperands.
			assert target != null;

			this.target = target;
			this.condition = condition;
			lastUnlessOfElselessCase = false;
			intermediateStatementsSourcePositions = new ArrayList<PlcSourcePosition>();
		}
		/**
		 * Delegates to the two-argument constructor, so lastUnlessOfElselessCase is false, then
		 * records the start and end positions.
		 */
		public BranchUnless(PlcOperand condition, Label target, PlcSourcePosition startStatementSourcePosition, PlcSourcePosition endStatementSourcePosition) {
			this(condition, target);
			this.endStatementSourcePosition = endStatementSourcePosition;
			this.startStatementSourcePosition = startStatementSourcePosition;
			intermediateStatementsSourcePositions = new ArrayList<PlcSourcePosition>();
		}
		
		/**
		 * Sets the flag explicitly; the end and start statement positions stay null with this
		 * constructor.
		 */
		public BranchUnless(PlcOperand condition, Label target, boolean lastUnlessOfElselessCase) {
			super(condition.getSourcePosition());
			assert target != null;

			this.target = target;
			this.condition = condition;
			this.lastUnlessOfElselessCase = lastUnlessOfElselessCase;
			intermediateStatementsSourcePositions = new ArrayList<PlcSourcePosition>();
		}

		/**
		 * Records an end position but leaves startStatementSourcePosition null.
		 */
		public BranchUnless(PlcOperand condition, Label target, boolean lastUnlessOfElselessCase,
			PlcSourcePosition endStatementSourcePosition) {		
			super(condition.getSourcePosition());
			assert target != null;

			this.target = target;
			this.condition = condition;
			this.lastUnlessOfElselessCase = lastUnlessOfElselessCase;
			this.endStatementSourcePosition = endStatementSourcePosition;
			intermediateStatementsSourcePositions = new ArrayList<PlcSourcePosition>();
		}

		public int getTarget() {
			return target.getOffset();
		}

		public void setCorrespondingControlStatementSourcePosition(PlcSourcePosition correspondingControlStatement) {
	    	this.correspondingControlStatement = correspondingControlStatement;
	    }
	    
	    public List<PlcSourcePosition> getIntermediateStatementsSourcePositions() {
	    	return intermediateStatementsSourcePositions;
	    }
	    
	    public void addIntermediateStatementSourcePosition(PlcSourcePosition intermediate) {
	    	intermediateStatementsSourcePositions.add(intermediate);
	    }
	    
	    public PlcSourcePosition getCorrespondingControlStatementSourcePosition() {
	    	return correspondingControlStatement;
	    }
	    
	    public PlcSourcePosition getEndStatementSourcePosition() {
	    	return endStatementSourcePosition;
	    }
	    
	    public PlcSourcePosition getStartStatementSourcePosition() {
	    	return startStatementSourcePosition;
	    }
	    
		@Override
		public void accept(PlcIRInstructionVisitor v) {
			v.visit(this);
		}

		@Override
		public String toString() {
			return "UNLESS (" + condition + ") GOTO " + getTarget();
		}

		@Override
		public BranchType getBranchType() {
			return BranchType.JMP;
		}

		public PlcOperand getCondition() {
			return condition;
		}
		
		public boolean islastUnlessOfElselessCase() {
			return lastUnlessOfElselessCase;
		}
		
		@Override
		public void visitOperands(PlcOperandVisitor v) {
			target.accept(v);
			condition.accept(v);
		}
	}
	
	/**
	 * Printed as "condition || boolVar". The visitor gets it through its own visit overload, while
	 * other code reads the condition through getCondition.
	 */
	public static class BranchUnlessOrBooleanAbstraction extends BranchUnless {

		protected VarRef boolVar;
		/**
		 * Starts false, so getCondition returns boolVar until setCausingRebuild(true) is called.
		 */
		protected boolean causingRebuild;
		
		public BranchUnlessOrBooleanAbstraction(PlcOperand condition, Label target, VarRef boolVar) {
			super(condition, target);
			this.boolVar = boolVar;
			this.causingRebuild = false;
		}
		
		@Override
		public void accept(PlcIRInstructionVisitor v) {
			v.visit(this);
		}

		@Override
		public String toString() {
			return "UNLESS (" + condition + " || " + this.boolVar + ") GOTO " + getTarget();
		}
		
		public VarRef getBoolVar() { return boolVar; }
		
		public boolean isCausingRebuild() {
			return causingRebuild;
		}
		
		public void setCausingRebuild(boolean causingRebuild) {
			this.causingRebuild = causingRebuild;
		}
		
		/**
		 * Returns the original condition only while causingRebuild is true; otherwise it returns
		 * the boolean variable.
		 */
		@Override
		public PlcOperand getCondition() {
			if(causingRebuild) {
				return super.getCondition();
			}
			return this.boolVar;
		}
	}


	/**
	 * A direct call on a function-block variable. params may contain null entries, which
	 * visitOperands and eachParameter skip.
	 */
	public static class Call extends PlcIRInstruction {

		protected final Var fb;
		protected final Vector<PlcOperand> params;

		public Call(Var fb, Vector<PlcOperand> params, PlcSourcePosition position) {
			super(position);
			this.fb = fb;
			this.params = params;
		}

		@Override
		public void accept(PlcIRInstructionVisitor v) {
			v.visit(this);
		}

		public Var getCallee() {
			return fb;
		}
		
		/**
		 * Returns -1 when the callee variable is not a GenericIRFunctionBlock, so callers must
		 * check for that before using the value as an offset.
		 */
		public int getCalleeOffset() {
			PlcVariable var = fb.getVar();
			if (var instanceof PlcVariable.GenericIRFunctionBlock) {
				return ((PlcVariable.GenericIRFunctionBlock) var).getEntryOffset();
			}
			return -1;
		}

		public Vector<PlcOperand> getParams() {
			return params;
		}

		@Override
		public String toString() {
			return "CALL " + fb + "(" + ArrayUtil.join(params, ", ") + ")";
		}

		@Override
		public BranchType getBranchType() {
			return BranchType.CALL;
		}

		@Override
		public void visitOperands(PlcOperandVisitor v) {
			fb.accept(v);
			for (PlcOperand op : params) {
				if (op == null) continue;
				op.accept(v);
			}
		}
		
		/**
		 * Invoke f for each non-null parameter that has a matching member
		 * in the called function block.
		 */
		public void eachParameter(TernaryConsumer<StorageClass, PlcVariable, PlcOperand> f) {
			// Casts without checking, so a callee whose variable is not a FunctionBlock, or whose
			// type is not a ProgramOrganizationUnit, throws ClassCastException here.
			PlcVariable.FunctionBlock var = (PlcVariable.FunctionBlock) fb.getVar();
			ProgramOrganizationUnit fbType = (ProgramOrganizationUnit) var.getType();

			// Parameters match members by position. For params [x, null, y], f is called for index
			// 0 and index 2 only, and each call happens only if the block has a member at that
			// index.
			for (int i = 0; i < params.size(); i++) {
				PlcOperand param = params.get(i);
				if (param == null) continue;
				if (var.getMemberByIndex(i) != null) {
					ProgramOrganizationUnit.POUMember p = fbType.getPouMemberByIndex(i);
					// The storage class comes from the POU type's member at index i, while the
					// variable comes from the block instance's member at the same index.
					f.accept(p.getStorage(), var.getMemberByIndex(i), param);
				}
			}
		}
	}

	/**
	 * Calls through a Reference instead of a Var. Unlike Call, it has no callee offset or
	 * eachParameter helper.
	 */
	public static class CallIndirect extends PlcIRInstruction {

		protected final Reference fb;
		protected final Vector<PlcOperand> params;

		public CallIndirect(Reference fb, Vector<PlcOperand> params, PlcSourcePosition position) {
			super(position);
			this.fb = fb;
			this.params = params;
		}

		@Override
		public void accept(PlcIRInstructionVisitor v) {
			v.visit(this);
		}

		public Reference getCallee() {
			return fb;
		}

		public Vector<PlcOperand> getParams() {
			return params;
		}

		@Override
		public String toString() {
			return "CALL_INDIRECT " + fb + "(" + ArrayUtil.join(params, ", ") + ")";
		}

		@Override
		public BranchType getBranchType() {
			return BranchType.CALL;
		}

		@Override
		public void visitOperands(PlcOperandVisitor v) {
			fb.accept(v);
			for (PlcOperand op : params) {
				if (op == null) continue;
				op.accept(v);
			}
		}
	}
	
	
	/**
	 * Inherits Call's CALL branch type, operand walk and eachParameter, and adds a modular
	 * abstraction variable and a range byte array, both stored as given.
	 */
	public static class CallSummary extends Call {

		PlcVariable modularAbstractionVariable;
		byte[] rangeInformation;
		
		protected boolean causingRebuild = false;
		
		public CallSummary(Var fb, Vector<PlcOperand> params, PlcSourcePosition position, FunctionBlockST modAbstrVar, byte[] rangeInformation) {
			super(fb, params, position);
			this.rangeInformation = rangeInformation;
			this.modularAbstractionVariable = modAbstrVar;
			
		}
		
		@Override
		public void accept(PlcIRInstructionVisitor v) {
			v.visit(this);
		}
		
		@Override
		public String toString() {
			return "CALL_SUMMARY " + fb + "(" + ArrayUtil.join(params, ", ") + ")";
		}
		
		/**
		 * Returns the same array held by the instruction, not a copy, so changes made through it
		 * are visible here.
		 */
		public byte[] getRangeInformation() {
			return rangeInformation;
		}
		
		public PlcVariable getModularAbstractionVariable() {
			return modularAbstractionVariable;
		}
		
		public void setCausingRebuild(boolean causingRebuild) {
			this.causingRebuild = causingRebuild;
		}
		
		public boolean isCausingRebuild() {
			return causingRebuild;
		}
		
	}
	
	/**
	 * Defaults to 0 until setCoveragePosition is called.
	 */
	private int coveragePosition;
	
	public int getCoveragePosition() {
		return coveragePosition;
	}

	public void setCoveragePosition(int instrMCPos) {
		coveragePosition = instrMCPos;
	}
}
