/*
 * Executes one IR instruction at a time on the simulated hardware and mirrors the step into the
 * symbolic simulator, keeping one ConcolicContext current. Each visit works out the next
 * block-relative address, and updateContext records the hardware state into the context, fetches
 * that instruction from the top function block and pushes the address. The top of the
 * return-address stack is therefore the current address, and the caller resume addresses sit
 * beneath it. A Call pushes a block and queues output copy-backs on returnEffectsStack, which the
 * matching Return replays. setContext must be called before any visit.
 */
package arcade.simulator.plc.analyses.concolic_testing.simulator;

import arcade.exceptions.SimulatorException;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.analyses.concolic_testing.BranchUnlessValue;
import arcade.simulator.plc.analyses.concolic_testing.states.ConcolicContext;
import arcade.simulator.plc.analyses.concolic_testing.states.ConcreteState;
import arcade.simulator.plc.analyses.concolic_testing.symbolic_encoding.SymbolicSimulator;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.st.PlcIRInstructionVisitor;
import arcade.simulator.plc.st.PlcSTProgramOrganizationUnit;
import arcade.util.TernaryConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ConcreteSymbolicIRInstructionVisitor implements PlcIRInstructionVisitor{

	/**
	 * Callee most recently entered by a non-timer Call or by CallIndirect; read through
	 * getTargetFunctionBlock.
	 */
	private PlcVariable.GenericIRFunctionBlock nextFunctionBlock;
	AbstractValue abstractionDomain = null;
	private PlcGenericHardware hardware;
	private ConcolicContext context;
	private SymbolicSimulator symbolicSimulator;
	
	/**
	 * One list per pending call, holding assignments that copy callee outputs back to caller
	 * actuals; the newest call sits at index 0.
	 */
	List< List< PlcIRInstruction.Assign > > returnEffectsStack;
	/**
	 * While true, visit(Assign) does not advance the context, so replayed copy-backs leave the
	 * return-address stack untouched.
	 */
	private boolean intermediateVisit = false;
	
	public ConcreteSymbolicIRInstructionVisitor(PlcGenericHardware hardware, SymbolicSimulator ss) {
		this.hardware = hardware;
		abstractionDomain = hardware.getAbstractionDomain();
		symbolicSimulator = ss;
		returnEffectsStack = new ArrayList<>();
	}
	
	public void setSymbolicSimulator(SymbolicSimulator ss) {
		this.symbolicSimulator = ss;
	}
	
	/**
	 * Callers pop the current address before calling this, so the push here replaces it with the
	 * next one; the address indexes the top block's instruction list.
	 */
	private void updateContext(int address) {
		context.setConcreteState(ConcreteState.fromHardware(hardware));
		context.setNextInstruction(
				context.getTopFunctionBlock().getInstructions().get(address)
				);	
		context.pushReturnAddress(address);
	}
	
	
	@Override
	public void visit(PlcIRInstruction.Assign instr) {

		try {
			// The concrete effect runs first; the symbolic simulator is fed only if it succeeds.
			instr.getLhs().storeOperand(instr.getRhs().makeRValue());
		}
		catch (SimulatorException se) {
			// The division by zero is recognised by its message text; the context is flagged to
			// break and is not advanced, so the current address stays on the stack.
			if (se.getMessage().equals("division by zero")) { 
				handleDivByZero(instr.getRhs());
				return;
			}
			throw new RuntimeException(se);
		}
		symbolicSimulator.setContext(context);
		instr.accept(symbolicSimulator);
		// During copy-back replay the top address belongs to the caller's resume point, so
		// advancing here would shift it.
		if (!intermediateVisit) {
			updateContext(context.popReturnAddress() + 1);		

		}
	}
	
	private void handleDivByZero(PlcOperand op) {
		this.symbolicSimulator.setContext(context);
		this.symbolicSimulator.handleDivByZero(op);
		
		context.setBreak(true);
		context.setReason(BreakReason.DIV_BY_ZERO);
	}


	@Override
	public void visit(PlcIRInstruction.Alias instr) {
		// Binds the pointer to the right-hand variable itself, not to a copy of its value.
		instr.getP().getRef().set(instr.getRhs().getVar());
		updateContext(context.popReturnAddress() + 1);		
	}

	@Override
	public void visit(PlcIRInstruction.ArrayIndex instr) {

		// Only one concrete index is built, so the array is addressed as one-dimensional through
		// indexToLinearOffset.
		AbstractValue index = instr.getIndex().asAbstractValue(abstractionDomain);
		final PlcVariable var = instr.getArr().getVar();
		assert (var instanceof PlcVariable.ArrayVariable);
		PlcVariable.ArrayVariable arr = (PlcVariable.ArrayVariable) var;
		
		final Vector<Long> indices = new Vector< Long >();
        indices.add(index.toLong());
        final int offset = arr.indexToLinearOffset(indices);		
		instr.getP().getRef().set(arr.getMemberByIndex(offset));
		updateContext(context.popReturnAddress() + 1);		

		
	}

	@Override
	public void visit(PlcIRInstruction.Member instr) {

		final PlcVariable var = instr.getStruct().getVar();
		assert (var instanceof PlcVariable.StructuredVariable);
		PlcVariable.StructuredVariable struct =
				(PlcVariable.StructuredVariable)(var);
		instr.getP().getRef().set(struct.getMemberByIndex(instr.getMemberIndex()));
		updateContext(context.popReturnAddress() + 1);		

		
	}

	@Override
	public void visit(PlcIRInstruction.Jump instr) {
		context.popReturnAddress();
		// Jump targets are absolute; subtracting the block's entry offset gives the list index,
		// e.g. target 120 in a block entered at 100 gives 20.
		updateContext(instr.getTarget() - context.getTopFunctionBlock().getEntryOffset());		

	}

	@Override
	public void visit(PlcIRInstruction.Return instr) {
		
		// The current address and the finished block are removed before the caller's state is
		// touched.
		context.popReturnAddress();
		context.popBlock();
		if (!context.isCycleEnd()) {
			// Copy-backs run after popBlock, so they execute with the caller's block on top.
			List< PlcIRInstruction.Assign > returnEffects = returnEffectsStack.remove(0);

			intermediateVisit = true;
			returnEffects.forEach( a -> a.accept(this) );
			intermediateVisit = false;
			
			// The resume address was already set one past the Call, so it is used without adding
			// 1.
			updateContext(context.popReturnAddress());
		}
		else {
			// Returning from the outermost block ends the PLC cycle.
			context.setBreak(true);
			context.setReason(BreakReason.CYCLE_END);
		}
		
		
	}

	@Override
	public void visit(PlcIRInstruction.Call instr) {
		
		final PlcVariable.FunctionBlock calleeBlock = (PlcVariable.FunctionBlock) instr.getCallee().getVar();
		// TON/TOF timers are evaluated inline: no block is entered, and execution continues one
		// past the Call.
		if ( calleeBlock instanceof PlcVariable.TONTOF) {
			handleTimerCall(instr);
			updateContext(context.popReturnAddress() + 1);
		} else {

			assert !calleeBlock.getType().getFullyQualifiedName().equals("Arcade.Assert"): "asserts not supported yet";
			// The current address is replaced by the resume address, which the later Return reads
			// after popping the callee's own address.
			context.pushReturnAddress(context.popReturnAddress() + 1);
			context.pushBlock((PlcVariable.GenericIRFunctionBlock) instr.getCallee().getVar());
			// Runs after pushBlock so the parameters land in the callee's members.
			applyParameters(instr.getParams());
			List<PlcIRInstruction.Assign> returnEffects = new ArrayList<>();
			// Each output parameter yields the assignment actual := formal; these run on Return,
			// after the callee has written its outputs.
			instr.eachParameter( 
					new TernaryConsumer<StorageClass, PlcVariable, PlcOperand>() {
				public void accept( StorageClass storageClass, PlcVariable variable, 
						PlcOperand actual ) {
					if ( storageClass.isOutput() ) {
						assert actual instanceof PlcOperand.VarRef;
						PlcIRInstruction.Assign asgn = new PlcIRInstruction.Assign((PlcOperand.VarRef) actual, 
								new PlcOperand.VarRef(variable));
						returnEffects.add(asgn);
					}
				}
			});
			returnEffectsStack.add(0, returnEffects);
			
			// The callee starts at its first instruction, index 0.
			updateContext(0);
			symbolicSimulator.setContext(context);
			instr.accept(symbolicSimulator);
			
			assert calleeBlock instanceof PlcVariable.GenericIRFunctionBlock : "Yet this is only implemented for IR Instructions";
			nextFunctionBlock = (PlcVariable.GenericIRFunctionBlock) calleeBlock;
		
		}
		
		
	}

	/**
	 * Parameter i maps to callee member i by position; null entries leave that member unchanged.
	 */
	private void applyParameters(Vector<PlcOperand> params) {
		for (int i = 0; i < params.size(); i++) {
            if ( params.get(i) != null ) {
            	PlcVariable member = (context.getTopFunctionBlock()).getMemberByIndex(i);
                member.assignValue( params.get( i ).makeRValue() );
            }
        }
		
	}

	/**
	 * No elapsed time is modelled: Q takes QPre while IN is positive and is 0 otherwise. Outputs
	 * are copied back at once, because no Return follows.
	 */
	private void handleTimerCall(final PlcIRInstruction.Call instr) {
		final PlcVariable.TONTOF timer = (PlcVariable.TONTOF) instr.getCallee().getVar();
		if (timer.getIn().makeRValue().asLong() > 0) {
			timer.getQ().assignValue(timer.getQPre().makeRValue());
		}
		else {
			timer.getQ().assignValue(new PlcOperand.Int(0L));
		}
		
		List< PlcIRInstruction.Assign > returnEffects = new ArrayList<>();
		instr.eachParameter( 
				new TernaryConsumer<StorageClass, PlcVariable, PlcOperand>() {
			public void accept( StorageClass storageClass, PlcVariable variable, 
					PlcOperand actual ) {
				if ( storageClass.isOutput() ) {
					assert actual instanceof PlcOperand.VarRef;
					PlcIRInstruction.Assign asgn = new PlcIRInstruction.Assign((PlcOperand.VarRef) actual, 
							new PlcOperand.VarRef(variable));
					returnEffects.add(asgn);
				}
			}
		});
		// The flag suppresses advancing; visit(Call) advances once after this method returns.
		intermediateVisit = true;
		returnEffects.forEach( a -> a.accept(this) );
		intermediateVisit = false;

	
		
	}

	@Override
	public void visit(PlcIRInstruction.CallIndirect instr) {
		// Only the address changes: no block, resume address or copy-back is pushed, and the
		// symbolic simulator is not called.
		final PlcVariable.FunctionBlock calleeBlock = (PlcVariable.FunctionBlock) instr.getCallee().getVar();
		assert calleeBlock instanceof PlcVariable.GenericIRFunctionBlock : "Yet this is only implemented for IR Instructions";

		nextFunctionBlock = (PlcVariable.GenericIRFunctionBlock) calleeBlock;
		context.popReturnAddress();
		updateContext(calleeBlock.getAddress());

		
	}

	@Override
	public void visit(PlcIRInstruction.CallSummary instr) {
		
		// Instead of running the block body, the block takes the value of the modular abstraction
		// variable.
		PlcSTProgramOrganizationUnit.FunctionBlockST block = (PlcSTProgramOrganizationUnit.FunctionBlockST) instr.getCallee().getVar();
        block.assignValue(instr
				.getModularAbstractionVariable()
				.makeRValue() );
        updateContext(context.popReturnAddress() + 1);


	}

	@Override
	public void visit(PlcIRInstruction.BranchUnless instr) {
		
		// The condition must reduce to a definite TRUE or FALSE; NIL and MAYBE end in a
		// RuntimeException.
		final AbstractValue condAv = instr.getCondition().asAbstractValue(abstractionDomain);
		updateContext(doJumpNotConditional(instr, condAv));

		
	}
	
	// TODO: it looks like this code is shared between BranchUnless and BranchUnlessOrBooleanAbstraction
	private int doJumpNotConditional(PlcIRInstruction.BranchUnless instr, AbstractValue condition) {
		// Remains 0 when a division by zero is caught, so the caller moves the context to the
		// block's first instruction with the break flag set.
		int result = 0;
		try {
			switch ( condition.toTernary() ) {
			case NIL:
				throw new SimulatorException("should not be reachable: NIL value");
			// FALSE takes the branch; the absolute target is converted to a block-relative index
			// in the same way Jump converts it.
			case FALSE:
				context.popReturnAddress();
				context.setLastDecision(BranchUnlessValue.BFALSE);
				result = instr.getTarget() - context.getTopFunctionBlock().getEntryOffset();
				break;
			// TRUE falls through to the next instruction.
			case TRUE:
				context.setLastDecision(BranchUnlessValue.BTRUE);
				result = context.popReturnAddress() + 1;
				break;
			case MAYBE:
				hardware.dumpMain();
				throw new SimulatorException("MAYBE in concrete simulation of a jump");
			default:
				break;
			}
		}
		catch (SimulatorException se) {
			if (se.getMessage().equals("division by zero")) { 
				handleDivByZero(instr.getCondition());
			} else {
				throw new RuntimeException(se);
			}
		}
		// The decision is recorded before this call, so the symbolic simulator sees which side was
		// taken; it is called even after a division by zero.
		symbolicSimulator.setContext(context);
		instr.accept(symbolicSimulator);
		return result;
	}
	

	@Override
	public void visit(PlcIRInstruction.BranchUnlessOrBooleanAbstraction instr) {
		// This is a BranchUnless subtype, so it goes through the same decision logic.
		final AbstractValue condAv = instr.getCondition().asAbstractValue(abstractionDomain);
		updateContext(doJumpNotConditional(instr, condAv));
	}

	
	
	@Override
	public void visit(PlcIRInstruction.TransferFunction transferFunction) {
		// Widening hints have no concrete effect and only advance the context.
		if ( !transferFunction.isWideningHint() ) {
            PlcOperand.LValue lhs = transferFunction.getLhs();
            AbstractValue av = transferFunction.getParam().makeRValue().asAbstractValue( abstractionDomain );
            av = transferFunction.getFunction().call( lhs, abstractionDomain, av );
            transferFunction.getLhs().storeOperand( 
                new PlcOperand.AbstractValueOp( av, lhs.getType() ) );
        }
		
        updateContext(context.popReturnAddress() + 1);

		
	}

	/**
	 * Null until a non-timer Call or a CallIndirect has run.
	 */
	public PlcVariable.GenericIRFunctionBlock getTargetFunctionBlock() {
		return nextFunctionBlock;
	}

	public void setHardware(PlcGenericHardware hardware) {
		this.hardware = hardware;
	}

	public void setContext(ConcolicContext context) {
		this.context = context;
		
	}

	/**
	 * This is the same object passed to setContext, now changed by the visit.
	 */
	public ConcolicContext getNextContext() {
		return context;
		
	}

	/**
	 * Neither the context nor the address changes, so a context sitting here keeps the same next
	 * instruction.
	 */
	@Override
	public void visit(PlcIRInstruction.AssignTop assignTop) {
		// Do nothing
	}

	@Override
	public void visit(PlcIRInstruction.Assume assume) {
		// Do nothing
	}

}
