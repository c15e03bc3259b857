/*
 * Over-approximates the values each abstract value leaf of the main program instance can hold. It
 * runs an abstract simulator with a value-set domain and joins the reached states into one fixed
 * point. A constructor builds the simulator. Then perform (explicit state-space search) or
 * perform3 (repeated step-and-join) produces the fixed point, restores it into the PLC, and stores
 * one RangeInformation per leaf. The print and get methods pair those entries with leaves by
 * iteration position, so one perform method must have run first.
 */
package arcade.simulator.plc.analyses;

import arcade.core.MessageService;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.simulator.plc.st.smt.cfa.BlockEncoding;
import arcade.statespace.StateSpace;
import arcade.statespace.elements.State;
import arcade.util.StringUtil;
import arcade.util.parameters.MapParameterSource;
import arcade.util.parameters.ParameterSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

public class ValueSetAnalysis {

	PlcGenericSimulator sim;
	PlcVariable.FunctionBlock mainPou;
	PlcGenericHardware plc;
	
	/**
	 * One entry per abstract value leaf, in forEachAbstractValueLeaf order; null until
	 * initializeRangeInformation runs.
	 */
	Vector<RangeInformation> rangeInformation;

	long startTime, endTime;
	
	public static class RangeInformation {
		public PlcVariable var;
		public AbstractValue range;
		
		public RangeInformation(PlcVariable var, AbstractValue range) {
			this.var = var;
			this.range = range;
		}
		
		/**
		 * Widens the stored range by the domain join, so repeated calls can only keep or grow it.
		 */
		public void join(AbstractValue range2) {
			range = range.binary_operation(AbstractOperation.OP2.JOIN, range2);	
		}
	}
	
	
	public ValueSetAnalysis(ProgramOrganizationUnit mainPou, PlcProgram program) {
		
		PlcSimulatorParameters p = new PlcSimulatorParameters(mainPou, true, true, true, false, false, false, false, true, 
				false, false, false, false, false, false, false, 0, "", false, false, false,
				BlockEncoding.SBE);
		
		
		// Any failure while creating the simulator is rethrown unchecked, so the constructors
		// declare no checked exceptions.
		try {
			sim = program.createSimulator(p, null);
		} catch (Exception e) {
			throw new IllegalStateException("fail", e);
		}
		
		plc = sim.getHardware();
		this.mainPou = plc.getMainProgramOrganizationInstance();
	}
	
	public ValueSetAnalysis(ParameterSource parameterSource, PlcProgram program) {
		// The caller's parameters are copied and these keys are overridden, so whatever the caller
		// set for them, the value-set domain and this flag combination are always used.
		MapParameterSource vsaParameters = new MapParameterSource(parameterSource);
		vsaParameters.put("PlcSimulatorParameters.abstractSimulation", true);
		vsaParameters.put("PlcSimulatorParameters.abstractSimulation2", true);
		vsaParameters.put("PlcSimulatorParameters.abstractSimulation3", true);
		vsaParameters.put("PlcSimulatorParameters.abstractSimulation4", false);
		vsaParameters.put("PlcSimulatorParameters.abstractSimulation5", false);
		vsaParameters.put("PlcSimulatorParameters.abstractSimulation6", false);
		vsaParameters.put("PlcSimulatorParameters.valueSetDomain", true);
		try {
			sim = program.createSimulator(vsaParameters);
		} catch (Exception e) {
			throw new IllegalStateException("fail", e);
		}
		
		plc = sim.getHardware();
		mainPou = plc.getMainProgramOrganizationInstance();
	}
	
	public void perform() throws InterruptedException {
		startTime = System.nanoTime();
		
		// frontier of the search
		Stack<Long> stack = new Stack<Long>();
		
		StateSpace stateSpace= new StateSpace(sim, 1<<3);
		long stateName = stateSpace.initializeStateSpace(stateSpace.getInitialState());
		State fixedPoint = stateSpace.getState(stateName);
		stack.push(stateName);
		
		// Holds only states reached as successors; the initial state is never added here.
		Set<Long> visitedStates = new HashSet<Long>();
		
		while (!stack.empty()) {
			stateName = stack.pop();
			
			// A state whose successors already exist is not expanded again.
			if (!stateSpace.areSuccessorStatesCreated(stateName)) {
				long[] successors = stateSpace.generateAndGetSuccessors(stateName);
				// Iterating backwards pushes successor 0 last, so it is popped and explored first.
				for (int index = successors.length-1; index>=0; index--) {
					
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}
					
					long succName = successors[index];
					
					// States seen before are neither joined nor pushed again, which keeps the
					// search finite on cycles.
					if (visitedStates.contains(succName)) {
						continue;
					}
					
					// fixedPoint accumulates the join of the initial state and every newly reached
					// state.
					fixedPoint = sim.joinStates(fixedPoint, stateSpace.getState(succName));
					visitedStates.add(succName);
					stack.push(succName);
				}
			}
			
			long t = System.nanoTime();
			// 10*60*1000000000 ns is ten minutes; the assert only fires when assertions are
			// enabled, otherwise the check has no effect.
			if (t-startTime>10*60*1000000000l) {
				assert false;
			}
			stateSpace.setNumberOfStatesOpen(stack.size());
		}
		
		// refine range information
		initializeRangeInformation();
		// Loading the joined state into the simulator lets the variable reads in
		// updateRangeInformation see the fixed-point values.
		sim.restore(fixedPoint);
		// Each range starts at bottom, so the join leaves exactly each leaf's value in the fixed
		// point.
		updateRangeInformation();
		
		endTime = System.nanoTime();
		printRangeInformation();
	}
	
	
	public void perform3() throws InterruptedException {
		startTime = System.nanoTime();
		
		initializeRangeInformation();
		
		State fixedPoint = sim.getInitialState();
		State oldFixedPoint;
		// Steps from the current fixed point and joins all successors, stopping once the new fixed
		// point is entailed by the previous one, i.e. it no longer grows.
		do {
			sim.restore(fixedPoint);
			State[] successors = sim.step(fixedPoint);
			oldFixedPoint = fixedPoint;
			for (State s : successors) {
				
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				
				fixedPoint = sim.joinStates(fixedPoint, s);
				fixedPoint = sim.joinStates(fixedPoint, s);
			}
		} while (!sim.stateIsEntailedBy(fixedPoint, oldFixedPoint));
		
		
		
		// refine range information
		initializeRangeInformation();
		sim.restore(fixedPoint);
		updateRangeInformation3();
		
		endTime = System.nanoTime();

		printRangeInformation();
	}
	

	private void initializeRangeInformation() {
		rangeInformation = new Vector<RangeInformation>();
		
		mainPou.forEachAbstractValueLeaf(var ->
			{
				// Bottom is the starting point, so later joins leave just the observed values.
				AbstractValue range = plc.getAbstractionDomain().getBottomElement(var);
				rangeInformation.add(new RangeInformation(var, range));
			});
	}
	
	void updateRangeInformation() {
		Iterator<RangeInformation> i = rangeInformation.iterator();
		mainPou.forEachAbstractValueLeaf(var ->
			{
				// Entries are matched to leaves by position, which assumes
				// forEachAbstractValueLeaf visits the same leaves in the same order as when the
				// list was built.
				RangeInformation r = i.next();
				r.join(var.makeRValue().asAbstractValue(plc.getAbstractionDomain()));
			});
	}
	
	void updateRangeInformation3() {
		Iterator<RangeInformation> i = rangeInformation.iterator();
		mainPou.forEachAbstractValueLeaf(var ->
			{
				RangeInformation r = i.next();
				// Overwrites the range instead of joining, since perform3's fixed point already
				// covers every step.
				r.range = var.makeRValue().asAbstractValue(plc.getAbstractionDomain());
			});
	}
	
	public void printRangeInformation() {
		Iterator<RangeInformation> i = rangeInformation.iterator();
		System.out.println("=============================================================================================================\n");
		
		System.out.println("In "+mainPou.getType().getIdentifierName()+" the program variables will hold at most the following values\n");
		
		// The same ranges go to standard output and to MessageService, the elapsed time only to
		// MessageService.
		MessageService.println("The "+mainPou.getType().getIdentifierName()+" program variables will hold at most the following values:");
		mainPou.forEachAbstractValueLeaf(var ->
			{
				RangeInformation r = i.next();
				System.out.println(var.getIdentifierName()+": "+r.range.prettyPrintValue(var.getType()));
				MessageService.println(var.getIdentifierName()+": "+r.range.prettyPrintValue(var.getType()));
			});
	
		
		MessageService.println("Time: "+StringUtil.formatTime(endTime-startTime));
		
	}
	public Map<PlcVariable, String> getRangeInformation()
	{
		// Fails if neither perform method has run, because rangeInformation is still null; leaves
		// with a null range are left out of the map.
		Iterator<RangeInformation> i = rangeInformation.iterator();
		final Map<PlcVariable, String> retval = new HashMap<PlcVariable, String>();
		
		mainPou.forEachAbstractValueLeaf(var ->
			{
				RangeInformation r = i.next();
				if(r.range != null)
					retval.put(var, r.range.prettyPrintValue(var.getType()));
			});
		return retval;
	}
	public byte[] getTopRawOutputRangeInformation()
	{
		// Each variable visited by forEach is set to its domain's top element, overwriting the
		// current PLC state before it is serialized.
		mainPou.forEach(input ->{
			AbstractValue top = plc.getAbstractionDomain().getTopElement(input);
			PlcOperand.RValue top_operand = new PlcOperand.AbstractValueOp(top, input.getType());
			input.assignValue(top_operand);
		});
		return getRawOutputRangeInformation();
	}
	public byte[] getRawOutputRangeInformation()
	{
		// The buffer is sized by the instance's storage byte count and filled from offset 0.
		byte[] result = new byte[mainPou.getStorageByteCount()];
		mainPou.save(result, 0);
		return result;
	}
}
