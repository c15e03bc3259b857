package arcade.simulator.plc;

import arcade.errors.ShouldNotBeReachableError;
import arcade.modelchecker.Formula;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.parser.plc.PlcSourcePosition.NotAssigned;
import arcade.simulator.plc.PlcOperand.RValue;
import arcade.simulator.plc.analyses.ValueSetAnalysis;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.st.PlcIRInstruction.Call;
import arcade.simulator.plc.st.PlcIRInstruction.CallSummary;
import arcade.simulator.plc.st.PlcSTProgramOrganizationUnit;
import arcade.simulator.plc.st.PlcSTProgramOrganizationUnit.FunctionBlockST;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.elements.State;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Runs modular abstraction on a given Plc program.
 * 
 * Function block calls are replaced by call summaries backed by abstraction variables.
 * 
 *
 */
public class PlcModularAbstraction {
	
	/**
	 * Applies the transformation with the parameters in the given configuration.
	 * 
	 * @param plcForAnalysis contains the parsed PLC program with the main function- this is modified by reference.
	 */
	public void apply(PlcGenericHardware plcForAnalysis)
	{
		// Assumes the main program organization instance is a FunctionBlockST; any other type
		// throws ClassCastException.
		FunctionBlockST callersPou = (FunctionBlockST) plcForAnalysis.getMainProgramOrganizationInstance();
		analyze(plcForAnalysis, callersPou);
	}

	@SuppressWarnings("unchecked")
	public void analyze(PlcGenericHardware plcForAnalysis, FunctionBlockST mainPou) {
		// Local to this level, so a callee is analyzed once per calling POU. A callee reached from
		// two different callers is analyzed again from each.
		List<FunctionBlockST> visitedFunctions = new ArrayList<>();
		for(int i = 0; i < mainPou.instructions.size(); i++) {
			PlcIRInstruction instr = mainPou.instructions.get(i);
			if(instr instanceof PlcIRInstruction.Call) {
				PlcIRInstruction.Call callInstr = (Call) instr;
				if(!(callInstr.getCallee().getVar() instanceof FunctionBlockST))
				{
					System.err.println("Skipping modular abstraction for " + callInstr.toString() + " since " + callInstr.getCallee().getVar().getIdentifierName() + " isn't a FunctionBlockST");
				}
				else
				{
					FunctionBlockST function = (FunctionBlockST)callInstr.getCallee().getVar();
					if(!visitedFunctions.contains(function)) {
						visitedFunctions.add(function);
						// Recursion comes first, so the value set analysis below already sees the
						// callee's own calls replaced by summaries.
						analyze(plcForAnalysis, function);
					}

					// Raw range bytes for the callee type. They are later restored into a fresh
					// instance to obtain the top values of the abstraction variable.
					byte[] rangeInformation = valueSetAnalysis(plcForAnalysis, (ProgramOrganizationUnit)function.getType());

					@SuppressWarnings("deprecation")
					FunctionBlockST modAbstrVar = (FunctionBlockST)function.getType().
							createInstance(plcForAnalysis, "_MA_" + function.getSourcePosition().getLine(), new NotAssigned());
					// Every abstract leaf needs the hardware's abstraction domain before range
					// information is restored into it.
					modAbstrVar.forEachAbstractValueLeaf(var -> var.assignDomain(plcForAnalysis.getAbstractionDomain()));

					CallSummary newCall = new CallSummary(callInstr.getCallee(), callInstr.getParams(), 
							callInstr.getSourcePosition(), modAbstrVar, rangeInformation);

					// Same-index replacement keeps the list size, so the loop simply moves on to
					// the next instruction.
					mainPou.instructions.set(i, newCall);
				}
			}
		}
	}

	public static Vector<CallSummary> getCallSummarys(FunctionBlockST mainPou, boolean onlyTopSummarys) {
		Vector<CallSummary> result = new Vector<>();
		getCallSummarys(mainPou, result, onlyTopSummarys);
		return result;
	}

	/**
	 * Uses DFS to get all call summaries.
	 * @param mainPou the pou to get call summaries from
	 * @param result a (partial) result list
	 * @param onlyTopCallSummarys if true, do not descend into call summaries that are not causing a rebuild. If false, the method acts as total DFS search.
	 */
	@SuppressWarnings("unchecked")
	private static void getCallSummarys(FunctionBlockST mainPou, Vector<CallSummary> result,
			boolean onlyTopCallSummarys) {
		List<FunctionBlockST> visitedFunctions = new ArrayList<>();
		for(int i = 0; i < mainPou.instructions.size(); i++) {
			PlcIRInstruction instr = mainPou.instructions.get(i);
			if(instr instanceof PlcIRInstruction.Call) {
				PlcIRInstruction.Call callInstr = (Call) instr;
				if(!(callInstr.getCallee().getVar() instanceof FunctionBlockST))
				{
					System.err.println("Skipping modular abstraction for " + callInstr.toString() + " since " + callInstr.getCallee().getVar().getIdentifierName() + " isn't a FunctionBlockST");
				}
				else
				{
					FunctionBlockST function = (FunctionBlockST)callInstr.getCallee().getVar();
					if(!visitedFunctions.contains(function)) {
						visitedFunctions.add(function);

						// Descends unless onlyTopCallSummarys is set and this call is a summary
						// that is not causing a rebuild. Callee summaries are therefore added
						// before the summary of the call itself.
						if(!onlyTopCallSummarys || !(callInstr instanceof CallSummary) || ((CallSummary)callInstr).isCausingRebuild())
							result.addAll(getCallSummarys(function, onlyTopCallSummarys));
					}

					// Added once per call site, even when the callee was already visited. Two
					// summarized calls to one function give two entries.
					if(instr instanceof CallSummary) {
						result.add((CallSummary)instr);
					}
				}
			}
		}
	}

	private static byte[] valueSetAnalysis(PlcGenericHardware plcForAnalysis, ProgramOrganizationUnit mainPou) {
		ValueSetAnalysis vsa = new ValueSetAnalysis(mainPou, plcForAnalysis.program);
		try {
			// An interruption prints a trace and returns top range information.
			// Any other exception returns top range information as well.
			vsa.perform3();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			return vsa.getTopRawOutputRangeInformation();
		} catch(Exception e) {
			return vsa.getTopRawOutputRangeInformation();
		}

		return vsa.getRawOutputRangeInformation();
	}

	/**
	 * Marks every CallSummary in the call tree as causing a rebuild, descending into each distinct
	 * callee once per calling POU.
	 */
	public static void disableCallSummarys(FunctionBlockST mainPou) {
		List<FunctionBlockST> visitedFunctions = new LinkedList<>();
		for(int i = 0; i < mainPou.instructions.size(); i++) {
			PlcIRInstruction instr = mainPou.instructions.get(i);
			if(instr instanceof PlcIRInstruction.Call) {
				PlcIRInstruction.Call callInstr = (Call) instr;
				if(callInstr.getCallee().getVar() instanceof FunctionBlockST)
				{
					if(instr instanceof CallSummary)
					{
						((CallSummary)instr).setCausingRebuild(true);
					}
						FunctionBlockST function = (FunctionBlockST)callInstr.getCallee().getVar();
						if(!visitedFunctions.contains(function)) {
							visitedFunctions.add(function);
							disableCallSummarys(function);
						}
					}
				}
			}
	}

	/**
	 * Find out how many abstractions (in other words, how many FB-call summaries) are used in a given FunctionBlockST.
	 * 
	 * @param mainPou the pou function block to analyze
	 * @return the number of call summaries used in this pou, including tree call summaries (i.e. call summaries used in called PLC code)
	 */
	public static int countAbstractions(PlcSTProgramOrganizationUnit.FunctionBlockST mainPou)
	{
		// Counts only summaries that are not causing a rebuild. For example, two active summarized
		// calls to fb, where fb holds one active summary, give 2 + 1 = 3.
		int result = 0;
		List<PlcSTProgramOrganizationUnit.FunctionBlockST> visitedFunctions = new LinkedList<>();
		for(PlcIRInstruction instr : mainPou.instructions)
		{
			if(instr instanceof PlcIRInstruction.Call && ((PlcIRInstruction.Call)instr).getCallee().getVar() instanceof PlcSTProgramOrganizationUnit.FunctionBlockST) {
				if (instr instanceof CallSummary)
				{
					CallSummary callSummaryInstr = (CallSummary)instr;
					if(!callSummaryInstr.isCausingRebuild())
					{
						result++;
					}
				}
				PlcSTProgramOrganizationUnit.FunctionBlockST function = (PlcSTProgramOrganizationUnit.FunctionBlockST)((PlcIRInstruction.Call)instr).getCallee().getVar();

				if(!visitedFunctions.contains(function)) {
					result += countAbstractions(function);
					visitedFunctions.add(function);
				}
			}
		}

		return result;
	}

	/**
	 * Update abstractions if needed. For LTL formulas and CTL invariants only the abstractions used in the counterexample
	 * are disabled; otherwise all top call summaries are disabled. Abstractions are only adjusted if there are abstractions left.
	 * 
	 * @param sim the PlcSimulator running the program
	 * @param stateSpace the counterexample state space explored so far
	 * @return true if any abstraction was disabled
	 */
	public static boolean adjustAbstractions(PlcGenericSimulator sim, CounterExampleStateSpace stateSpace, Formula formula, boolean isLtl) {
		FunctionBlockST mainPou = (FunctionBlockST) sim.getHardware().getMainProgramOrganizationInstance();

		if(PlcModularAbstraction.countAbstractions(mainPou) > 0)
		{
			// The cast is reached only when isLtl is false; a non-LTL formula must be a
			// CtlFormula.
			if(isLtl || ((CtlFormula)formula).isInvariant()) {
				/* check which variables are used in the counterexample, then increase call summary level for that variable */
				return disableUsedMAs(sim, stateSpace);
			}
			else
			{
				/* disable all possible MAs... */
				Vector<CallSummary> topCallSummarys = PlcModularAbstraction.getCallSummarys(mainPou, true);
				// Only top summaries are disabled. Nested ones become top summaries in a later
				// call, once their parents cause a rebuild.
				for(CallSummary callSummary : topCallSummarys)
					callSummary.setCausingRebuild(true);

				// Returns true without checking whether the top list was empty.
				return true;
			}
		}

		return false;
	}

	/**
	 * Disables all modular abstraction variables (i.e. call summaries) which contain relevant values for this counterexample.
	 * @param sim the PlcSimulator running the program
	 * @param stateSpace the counterexample state space explored so far
	 * @return true iff any of the modular abstractions involved with the counterexample is still causing a rebuild
	 */
	private static boolean disableUsedMAs(PlcGenericSimulator sim, CounterExampleStateSpace stateSpace) throws ShouldNotBeReachableError {
		List<State> linearCe = PlcBooleanAbstraction.counterexample2StateList(sim, stateSpace);
		List<CallSummary> suspectMASummaries = findSuspectMAVariables(sim, linearCe);

		for(CallSummary summary : suspectMASummaries) {
			// The summary is disabled before the replay, so the replay runs without this
			// abstraction. If the replay still succeeds, the summary is re-enabled.
			summary.setCausingRebuild(true);

			sim.setDeleteInputValues(false);
			CounterExampleStateSpace stateSpaceReplayed = PlcAbstractionReplay.replayUsingEntailment(stateSpace, sim, null);
			if(stateSpaceReplayed != null) {
				summary.setCausingRebuild(false);
			}
		}

		// True if at least one suspect summary stayed disabled.
		for(CallSummary summary : suspectMASummaries) {
			if(summary.isCausingRebuild()) return true;
		}

		return false;
	}

	/**
	 * Finds MAs which contain "dirty"/irregular values after simulating this counterexample.
	 * 
	 * @param sim the PlcSimulator running the program
	 * @param linearCe the counterexample state linearization
	 * @return a set of CallSummary instances which contain "dirty"/irregular values after simulating this counterexample.
	 */
	private static List<CallSummary> findSuspectMAVariables(PlcGenericSimulator sim, List<State> linearCe)
	{
		List<CallSummary> suspectMASummaries = new ArrayList<>();

		// Walk the counterexample backwards. In each state, every call summary's variables are compared with the top
		// values restored from its range information; a value differing from top means the abstraction was used in this run.
		FunctionBlockST mainPou = (FunctionBlockST) sim.getHardware().getMainProgramOrganizationInstance();
		// Reverses the caller's list in place; line 750 undoes it. If an exception is thrown in
		// between, the list is left reversed.
		Collections.reverse(linearCe);
		STATES:
		for(State state : linearCe) {
			// Loads the state into the hardware, so each summary's variable holds that state's
			// values.
			sim.restore(state);

			boolean stateContainedUsedMAVars = false;

				// now iterate over all call summaries and check if any of their variables that is contained in the current PLC state is not T_TOP
					for(CallSummary summary : getCallSummarys(mainPou, false))
					{	
						// get T_TOP info for MA
						@SuppressWarnings("deprecation")
						FunctionBlockST modAbstrVarInitial = (FunctionBlockST)summary.getCallee().getType().
								createInstance(sim.getHardware(), "_MA_INIT_" + summary.getSourcePosition().getLine(), new NotAssigned());
						modAbstrVarInitial.forEachAbstractValueLeaf(var -> var.assignDomain(sim.getHardware().getAbstractionDomain()));
						modAbstrVarInitial.restore(summary.getRangeInformation(), 0);

						// check if every member value is the same
						if(!(summary.getModularAbstractionVariable() instanceof FunctionBlockST)) throw new ShouldNotBeReachableError();
						Vector<PlcVariable> members = ((FunctionBlockST)summary.getModularAbstractionVariable()).members;
						Vector<PlcVariable> membersInitial = modAbstrVarInitial.members;
						boolean summaryUsed = false;

						// Relies on members and membersInitial having the same order and size,
						// since both are instances of the same type.
						for(int i = 0; i < members.size(); i++)
						{
							RValue topValue = membersInitial.get(i).makeRValue();
							RValue current = members.get(i).makeRValue();

							// Values are compared by their string form.
							if(!current.toString().equals(topValue.toString()))
							{
								summaryUsed = true;
								stateContainedUsedMAVars = true;
								break;
							}
						}

						if(summaryUsed)
						{
							suspectMASummaries.add(summary);
						}
					}

				// Stops at the first match walking backwards, i.e. the latest such state in the
				// original order. Earlier states are not examined.
				if(stateContainedUsedMAVars) break STATES;
		}

		Collections.reverse(linearCe);
		return suspectMASummaries;
	}
}
