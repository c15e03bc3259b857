package arcade.simulator.plc.st;

import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.generic.PlcGenericHardware;

import java.util.Map;

/**
 * Marks instructions as reached: before running each instruction through the generic simulator
 * visitor, it stores the value 1 into the lvalue mapped to that instruction. setMap must be called
 * before the first visit, and every visited instruction must have a map entry, or the lookup
 * yields null and the store throws NullPointerException. Assume and TransferFunction are not
 * overridden here, so they run through the parent without being marked. The map comes from the
 * compiler in FunctionBlockST.
 */
public class PlcIRReachabilityGenericInstructionVisitor extends PlcIRGenericInstructionVisitor
{
	/**
	 * One coverage lvalue per compiled instruction.
	 */
	private Map<PlcIRInstruction,PlcOperand.LValue> instrVarMap;

	public PlcIRReachabilityGenericInstructionVisitor(PlcGenericHardware plc)
	{
		super(plc);
	}
	
	public void setMap(Map<PlcIRInstruction,PlcOperand.LValue> instrVarMap)
	{
		this.instrVarMap = instrVarMap;
	}
	
	@Override
	public void visit(PlcIRInstruction.Assign instr)
	{
		// abstractionDomain is inherited from the parent visitor; the mark is written first, then
		// the parent performs the instruction's normal effect.
		instrVarMap.get(instr).storeOperand(abstractionDomain.fromLong(1L));
		super.visit(instr);
	}
	
	@Override
	public void visit(PlcIRInstruction.AssignTop instr)
	{
		instrVarMap.get(instr).storeOperand(abstractionDomain.fromLong(1L));
		super.visit(instr);
	}
	
	@Override
	public void visit(PlcIRInstruction.Alias instr)
	{
		instrVarMap.get(instr).storeOperand(abstractionDomain.fromLong(1L));
		super.visit(instr);
	}
	
	@Override
	public void visit(PlcIRInstruction.ArrayIndex instr)
	{
		instrVarMap.get(instr).storeOperand(abstractionDomain.fromLong(1L));
		super.visit(instr);
	}
	
	@Override
	public void visit(PlcIRInstruction.Member instr)
	{
		instrVarMap.get(instr).storeOperand(abstractionDomain.fromLong(1L));
		super.visit(instr);
	}
	
	@Override
	public void visit(PlcIRInstruction.Jump instr)
	{
		instrVarMap.get(instr).storeOperand(abstractionDomain.fromLong(1L));
		super.visit(instr);
	}
	
	@Override
	public void visit(PlcIRInstruction.Return instr)
	{
		instrVarMap.get(instr).storeOperand(abstractionDomain.fromLong(1L));
		super.visit(instr);
	}
	
	@Override
	public void visit(PlcIRInstruction.Call instr)
	{
		instrVarMap.get(instr).storeOperand(abstractionDomain.fromLong(1L));
		super.visit(instr);
	}
	
	@Override
	public void visit(PlcIRInstruction.CallIndirect instr)
	{
		instrVarMap.get(instr).storeOperand(abstractionDomain.fromLong(1L));
		super.visit(instr);
	}
	
	@Override
	public void visit(PlcIRInstruction.CallSummary instr)
	{
		instrVarMap.get(instr).storeOperand(abstractionDomain.fromLong(1L));
		super.visit(instr);
	}
	
	@Override
	public void visit(PlcIRInstruction.BranchUnless instr)
	{
		instrVarMap.get(instr).storeOperand(abstractionDomain.fromLong(1L));
		super.visit(instr);
	}
	
	@Override
	public void visit(PlcIRInstruction.BranchUnlessOrBooleanAbstraction instr)
	{
		instrVarMap.get(instr).storeOperand(abstractionDomain.fromLong(1L));
		super.visit(instr);
	}
	
}
