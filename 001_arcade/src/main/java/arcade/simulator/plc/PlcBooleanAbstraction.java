package arcade.simulator.plc;

import arcade.modelchecker.Formula;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.st.PlcSTProgramOrganizationUnit;
import arcade.simulator.plc.st.PlcSTProgramOrganizationUnit.FunctionBlockST;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.elements.State;
import arcade.staticanalyzer.StaticAnalyzer;
import arcade.staticanalyzer.StaticAnalyzerParameters;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.graph.SAGraph;
import arcade.staticanalyzer.graph.SAVertex;
import arcade.staticanalyzer.plc.PlcSccFinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * This class implements the Boolean abstraction for Simulator-Generator-Technology (SGT).
 */
public final class PlcBooleanAbstraction {
	
	/** A map that for every POU that was analyzes contains the POU's Boolean abstraction info. */
	private HashMap<String, BooleanAbstractionInfo> abstractionInfoMap = new HashMap<String, BooleanAbstractionInfo>();

	/** SCCs of the program's SA-Graph. */
	private ArrayList<ArrayList<SAVertex>> sccs;

	/**
	 * Runs the Boolean abstraction in a fixed order. SCCs are computed first because analyze
	 * consults them through isInCycle. Analysis must finish before addInputs, which reads
	 * abstractionInfoMap. The new inputs change the POU types, so the hardware is rebuilt before
	 * any instruction is rewritten.
	 */
	public PlcGenericSimulator apply(PlcProgram program, PlcGenericHardware plcForAnalysis)
	{
		// calculate SCC for identifying loop-related decisions:
		sccs = findCycles(program, plcForAnalysis);
		
		// find branches to replace:
		FunctionBlockST block = (FunctionBlockST) plcForAnalysis.getMainProgramOrganizationInstance();
		// The instruction indices recorded here refer to the original block. They are applied to
		// the rebuilt block later, so both must list their instructions in the same order.
		analyze(block, program);
		
		// add new input variables:
		addInputs(block, program);

		// rebuild program and modify instructions:
		PlcGenericHardware plcModified = program.createHardware(plcForAnalysis.parameters, null);
		// The rebuilt instance is used because only it has the new "_BA_" members that
		// getMemberByName looks up in modifyInstructions.
		block = (FunctionBlockST) plcModified.getMainProgramOrganizationInstance();
		modifyInstructions(block, program);

		return new PlcGenericSimulator(plcModified, plcForAnalysis.parameters);
	}
	
	/**
	 * Determines whether a given operand contains more than one variable.
	 * If it does, a Boolean abstraction is benefical. Otherwise, Boolean
	 * abstraction would abstract nothing, because the variable stays tracked.
	 * 
	 * @param op Operand that should be checked.
	 * @return Whether a Boolean abstraction make sense.
	 */
	public static boolean isFeasible(PlcOperand op)
	{
		// Each occurrence is counted, so "a AND b" and "a AND a" both count 2 and are feasible.
		// "NOT a" counts 1 and a constant counts 0, so neither is feasible.
		if (countVariables(op) > 1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Counts the number of  variables used in an operand.
	 * 
	 * @param op Operand that contains the variables.
	 * @return Number of variables that are used in an operand
	 */
	private static int countVariables(PlcOperand op)
	{
		if (op instanceof PlcOperand.Var)
		{
			return 1;
		}
		else if (op instanceof PlcOperand.IntCast)
		{
			PlcOperand.IntCast intcast = (PlcOperand.IntCast) op;
			return countVariables(intcast.getOperand());
		}
		else if (op instanceof PlcOperand.Expression1)
		{
			PlcOperand.Expression1 expr1 = (PlcOperand.Expression1) op;
			return countVariables(expr1.getOperand());
		}
		else if (op instanceof PlcOperand.Expression2)
		{
			PlcOperand.Expression2 expr2 = (PlcOperand.Expression2) op;
			return countVariables(expr2.getLeftOperand()) + 
				   countVariables(expr2.getRightOperand());
		}
		else
		{
			// Constants and any operand kind not listed above contribute no variables.
			return 0;
		}
	}

	/**
	 * Counts the number of Boolean abstractions in a given POU. It
	 * finds Boolean abstractions recursively, i.e., if the POU
	 * calls POUs that use Boolean abstractions, they will also
	 * be counted. 
	 * 
	 * @param mainPou Function block where Boolean abstractions are counted.
	 * @return Number of Boolean abstractions.
	 */
	public static int countBooleanAbstractions(FunctionBlockST mainPou)
	{
		int result = 0;

		List<FunctionBlockST> visitedFunctions = new LinkedList<FunctionBlockST>();

		// find Boolean abstractions:
		for (PlcIRInstruction instr : mainPou.instructions)
		{
			if ( instr instanceof PlcIRInstruction.BranchUnlessOrBooleanAbstraction )
			{
				PlcIRInstruction.BranchUnlessOrBooleanAbstraction booleanAbstractionBranch = (PlcIRInstruction.BranchUnlessOrBooleanAbstraction) instr;

				// Only abstractions still active count; those already switched to causing a
				// rebuild are skipped.
				if ( booleanAbstractionBranch.isCausingRebuild() == false )
				{
					result++;
				}
			}

			// recursion:
			if ( (instr instanceof PlcIRInstruction.Call) &&
				 ((PlcIRInstruction.Call) instr).getCallee().getVar() instanceof PlcSTProgramOrganizationUnit.FunctionBlockST )
			{
				FunctionBlockST function = (FunctionBlockST) (((PlcIRInstruction.Call) instr).getCallee().getVar());

				// The visited list is new for each call, so a callee is counted once per calling
				// block. A callee reached through two different blocks is counted under each of
				// them.
				if ( visitedFunctions.contains(function) == false )
				{
					result += countBooleanAbstractions(function);
					visitedFunctions.add(function);
				}
			}
		}

		return result;
	}
	
	/**
	 * Applies Boolean abstraction on a given function block. This method
	 * searches for "BranchUnless" instructions that are candidates for being
	 * replaced by a "BranchUnlessOrBooleanAbstraction" instruction. 
	 * 
	 * @param functionBlock Function block in which branch instructions are searched.
	 */
	private void analyze(FunctionBlockST functionBlock, PlcProgram program)
	{
		Vector<BranchToReplace> branchesToReplace = new Vector<BranchToReplace>();
		Vector<CallToFix> callsToFix = new Vector<CallToFix>();
		
		PlcSourcePosition notAssigned = new PlcSourcePosition.NotAssigned();
		int				 notAssignedPositionCounter = 0;
		
		// find branch instructions:
		for (int i = 0; i < functionBlock.instructions.size(); i++)
		{
			PlcIRInstruction instr = functionBlock.instructions.elementAt(i);

			// calls:
			if (instr instanceof PlcIRInstruction.Call)
			{
				PlcIRInstruction.Call callInstr = (PlcIRInstruction.Call) instr;
				
				// Calls to anything other than a FunctionBlockST are reported and left
				// unabstracted.
				if (callInstr.getCallee().getVar() instanceof FunctionBlockST == false)
				{
					System.err.println("Instruction calls a " + 
									   callInstr.getCallee().getVar().getIdentifierName() + 
									   " instead of FunctionBlockST\n" + "Skipping it.");
					continue;
				}
				
				FunctionBlockST function = (FunctionBlockST) callInstr.getCallee().getVar();
				String identifierName = function.getType().getIdentifierName();
				
				// Results are keyed by type name, so every instance of a POU type shares one
				// analysis. The callee is analysed before its entry is read below.
				if (abstractionInfoMap.containsKey(identifierName) == false)
				{
					analyze(function, program);
				}
				
				BooleanAbstractionInfo baInfo = abstractionInfoMap.get(identifierName);
				
				// if called POU has any BAs, we'll also have to fix calls:
				if ( (baInfo.branchesToReplace.size() > 0) ||
					 (baInfo.callsToFix.size() > 0) )
				{
					Vector<String> parameterNames = new Vector<String>();
					
					for (BranchToReplace branchToReplace : baInfo.branchesToReplace)
					{
						// The forwarded input is named from the call's source line plus the
						// callee's variable name. A call on line 12 into a callee branch "_BA_30"
						// yields "_BA_12_BA_30".
						parameterNames.add("_BA_" + instr.getSourcePosition().getLine() + branchToReplace.variableName);
					}
					
					for (CallToFix callToFix : baInfo.callsToFix)
					{
						for (String parameterName : callToFix.parameterNames)
						{
							// Names forwarded by nested calls already carry their own prefix, so
							// the prefixes chain with each call level.
							parameterNames.add("_BA_" + instr.getSourcePosition().getLine() + parameterName);
						}
					}
					
					// i is the call's index in this block's instruction vector. modifyInstructions
					// appends the parameters to that call.
					CallToFix callToFix = new CallToFix(i, parameterNames);
					callsToFix.add(callToFix);
				}
			}
			
			if (instr instanceof PlcIRInstruction.BranchUnless)
			{
				PlcIRInstruction.BranchUnless branchInstr = (PlcIRInstruction.BranchUnless) instr;

				// A branch is only abstracted if its condition uses more than one variable
				// occurrence and it is not part of a loop. Both rules come from isFeasible and
				// isInCycle.
				if ( (isFeasible(branchInstr.getCondition()) == true) && (isInCycle(branchInstr) == false) )
				{
					String variableName;
					
					if (branchInstr.getSourcePosition().getSourceDescriptor().equals(notAssigned.getSourceDescriptor()) == false)
					{
						// Branches with a real source position are named after their line.
						variableName = "_BA_" + branchInstr.getSourcePosition().getLine();
					}
					else
					{
						// current instruction has source line "not assigned":
						variableName = "_BA_NA_" + notAssignedPositionCounter;
						// The counter is local to one analyze call, so "_BA_NA_" names are unique
						// only within one POU.
						notAssignedPositionCounter++;
					}
					
					BranchToReplace branchToReplace = new BranchToReplace(i, variableName);
					branchesToReplace.add(branchToReplace);
				}
			}
		}
		
		// Stored only after the whole block is scanned. Callers read this entry right after their
		// recursive analyze returns.
		abstractionInfoMap.put(functionBlock.getType().getIdentifierName(), 
							   new BooleanAbstractionInfo(branchesToReplace, callsToFix));
	}

	/**
	 * Adds Boolean input variables to a given function block's interface.
	 * 
	 * @param functionBlock Function block to which variables are added.
	 */
	private void addInputs(FunctionBlockST functionBlock, PlcProgram program)
	{
		Vector<FunctionBlockST> processedBlocks = new Vector<FunctionBlockST>();
		
		addInputs(functionBlock, program, processedBlocks);
	}
	
	/**
	 * Callees are handled before the current block, and each callee type only once, because
	 * processedBlocks is shared across the recursion.
	 */
	private void addInputs(FunctionBlockST functionBlock, PlcProgram program,
						   Vector<FunctionBlockST> processedBlocks)
	{
		// call this method recursively for all function blocks called by this one.
		// we have to do this in a first step, so Boolean input variables are added
		// to IDB entries of functions that are called by the current one.
		for (int i = 0; i < functionBlock.instructions.size(); i++)
		{
			PlcIRInstruction instr = functionBlock.instructions.elementAt(i);
			
			// calls:
			if ( (instr instanceof PlcIRInstruction.Call) &&
				 (((PlcIRInstruction.Call) instr).getCallee().getVar() instanceof FunctionBlockST) )
			{
				FunctionBlockST function = (FunctionBlockST) ((PlcIRInstruction.Call) instr).getCallee().getVar();
				
				if (processedBlocks.stream().noneMatch(b -> b.getType().getIdentifierName().equals(function.getType().getIdentifierName())))
				{
					addInputs(function, program, processedBlocks);
					
					processedBlocks.add(function);
				}
			}
		}
		
		// lookup current function block in IDB:
		ProgramOrganizationUnit pouType = (ProgramOrganizationUnit) program.lookupIdentifierInNamespace(functionBlock.getType().getIdentifierName());
		PlcType boolType = PlcType.fromElementaryType(PlcElementaryType.BOOL);
		
		BooleanAbstractionInfo baInfo = abstractionInfoMap.get(functionBlock.getType().getIdentifierName());
		
		// add Boolean abstraction variables:
		for (BranchToReplace branchToReplace : baInfo.branchesToReplace)
		{
			// Every abstracted branch gets a BOOL input of its own. As an input, its value is not
			// computed by the program, which lets the branch outcome vary freely.
			pouType.addIO(StorageClass.INPUT, boolType, branchToReplace.variableName, 
						  PlcSourcePosition.internalSourcePosition, 0);
		}
		
		for (CallToFix callToFix : baInfo.callsToFix)
		{
			for (String parameterName : callToFix.parameterNames)
			{
				// The caller also declares every parameter it must forward to its callees. Their
				// order matches the parameterNames built in analyze.
				pouType.addIO(StorageClass.INPUT, boolType, parameterName,
							  PlcSourcePosition.internalSourcePosition, 0);
			}
		}
	}
	
	/**
	 * Modifies all instructions of a given function block so it can use Boolean abstraction.
	 * 
	 * @param functionBlock Function block to be modified.
	 */
	private void modifyInstructions(FunctionBlockST functionBlock, PlcProgram program)
	{
		Vector<FunctionBlockST> modifiedBlocks = new Vector<FunctionBlockST>();
		
		modifyInstructions(functionBlock, program, modifiedBlocks);
	}
	
	/**
	 * Callees are rewritten first, and each instance only once, via the shared modifiedBlocks
	 * list.
	 */
	private void modifyInstructions(FunctionBlockST functionBlock, PlcProgram program,
									Vector<FunctionBlockST> modifiedBlocks)
	{
		BooleanAbstractionInfo baInfo = abstractionInfoMap.get(functionBlock.getType().getIdentifierName());
		
		// call this method recursively for all function blocks called by this one.
		for (int i = 0; i < functionBlock.instructions.size(); i++)
		{
			PlcIRInstruction instr = functionBlock.instructions.get(i);
			
			// calls:
			if ( (instr instanceof PlcIRInstruction.Call) &&
				 (((PlcIRInstruction.Call) instr).getCallee().getVar() instanceof FunctionBlockST) )
			{
				FunctionBlockST function = (FunctionBlockST) ((PlcIRInstruction.Call) instr).getCallee().getVar();
				
				if (modifiedBlocks.contains(function) == false)
				{
					modifyInstructions(function, program, modifiedBlocks);
					
					modifiedBlocks.add(function);
				}
			}
		}
		
		for (BranchToReplace branchToReplace : baInfo.branchesToReplace)
		{
			// This cast only holds if the index from analyze still points at the same BranchUnless
			// in the rebuilt block.
			PlcIRInstruction.BranchUnless branchInstr = (PlcIRInstruction.BranchUnless) functionBlock.instructions.get(branchToReplace.instruction);

			// This member exists because addInputs declared it on the POU type before the hardware
			// was rebuilt.
			PlcVariable booleanVar = functionBlock.getMemberByName(branchToReplace.variableName);
			PlcIRInstruction.BranchUnlessOrBooleanAbstraction newBranch = 
				new PlcIRInstruction.BranchUnlessOrBooleanAbstraction(branchInstr.getCondition(), 
											   new PlcOperand.Label("tempDest", branchInstr.getTarget()), 
											   new PlcOperand.VarRef(booleanVar));
			// Replaced in place, so the indices of all other recorded branches and calls stay
			// valid.
			functionBlock.instructions.set(branchToReplace.instruction, newBranch);
		}
		
		for (CallToFix callToFix : baInfo.callsToFix)
		{
			PlcIRInstruction.Call callInstr = (PlcIRInstruction.Call) functionBlock.instructions.get(callToFix.instruction);
			FunctionBlockST function = (FunctionBlockST) callInstr.getCallee().getVar();
			// The parameter vector is changed directly, so the call instruction itself receives
			// the extra operands.
			Vector<PlcOperand> params = callInstr.getParams();
			
			// if the program explicitly uses named parameters,
			// "params" vector can contain fewer parameters as to initialize.
			// we fix that by adding null parameters.
			if (params.size() < (function.members.size() - callToFix.parameterNames.size()))
			{
				for (int i = params.size(); i < function.members.size() - callToFix.parameterNames.size(); i++)
					params.add(null);
			}
			
			for (String parameterName : callToFix.parameterNames)
			{
				PlcVariable booleanVar = functionBlock.getMemberByName(parameterName);
				// Appended in the same order the callee declared its "_BA_" inputs: branch
				// variables first, then forwarded parameters. Matching is positional.
				params.add(new PlcOperand.VarRef(booleanVar));
			}
		}
	}
	
	/** Class that holds Boolean abstraction info for some POU. */
	private class BooleanAbstractionInfo
	{
		public Vector<BranchToReplace> branchesToReplace;
		public Vector<CallToFix>	    callsToFix;
		
		public BooleanAbstractionInfo(Vector<BranchToReplace> branchesToReplace, 
									  Vector<CallToFix>	      callsToFix)
		{
			this.branchesToReplace = branchesToReplace;
			this.callsToFix		   = callsToFix;
		}
		
		@Override
		public String toString()
		{
			String result = "";
			
			if (branchesToReplace.size() > 0)
			{
				result += "Branches to replace:\n====================\n";
				
				for (BranchToReplace branchToReplace : branchesToReplace)
				{
					result += branchToReplace;
				}
			}
			
			if (callsToFix.size() > 0)
			{
				result += "\n" + "callsToFix:\n===========\n";
				
				for (CallToFix callToFix : callsToFix)
					result += callToFix;
			}
			
			return result;
		}
	}
	
	/** Contains a instruction that has to be replaced and variable to insert. */
	private class BranchToReplace
	{
		/**
		 * Index into the block's instruction vector, not a source line.
		 */
		public int    instruction;
		public String variableName;
		
		public BranchToReplace(int instruction, String variableName)
		{
			this.instruction  = instruction;
			this.variableName = variableName;
		}

		@Override
		public String toString()
		{
			return "Instruction: " + instruction + ", Var: " + variableName + "\n";
		}
	}
	
	/** Contains calls that have to be fixed and the parameter(s) to insert. */
	private class CallToFix
	{
		/**
		 * Index of the call instruction in the caller's instruction vector.
		 */
		public int 			instruction;
		public Vector<String> parameterNames;
		
		public CallToFix(int instruction, Vector<String> parameterNames)
		{
			this.instruction    = instruction;
			this.parameterNames = parameterNames;
		}

		@Override
		public String toString()
		{
			String result = "Instruction: " + instruction + ", Additional parameters: ";
			
			for (String parameterName : parameterNames)
			{
				result += parameterName + " ";
			}
			
			result += "\n";
			
			return result;
		}
	}

	/**
	 * Resets Boolean abstraction and enables causing rebuild for every
	 * Boolean abstraction that appears in a given function block.
	 * 
	 * @param functionBlock Function block in which Boolean abstractions will
	 * 						be modified.
	 */
	public static void disableBooleanAbstraction(FunctionBlockST functionBlock)
	{
		List<FunctionBlockST> visitedFunctions = new LinkedList<FunctionBlockST>();
		
		for (PlcIRInstruction instr : functionBlock.instructions)
		{
			if ( instr instanceof PlcIRInstruction.BranchUnlessOrBooleanAbstraction )
			{
				PlcIRInstruction.BranchUnlessOrBooleanAbstraction booleanAbstractionBranch = 
					(PlcIRInstruction.BranchUnlessOrBooleanAbstraction) instr;

				// Switches every abstraction here and, recursively, in the called blocks to
				// causing a rebuild.
				booleanAbstractionBranch.setCausingRebuild(true);
			}
			
			// recursion:
			if ( (instr instanceof PlcIRInstruction.Call) && 
				 (((PlcIRInstruction.Call) instr).getCallee().getVar() instanceof FunctionBlockST) )
			{
				FunctionBlockST function = 
					((FunctionBlockST) (((PlcIRInstruction.Call) instr).getCallee().getVar()));

				if (visitedFunctions.contains(function) == false)
				{
					disableBooleanAbstraction(function);

					visitedFunctions.add(function);
				}
			}
		}
	}

	/**
	 * Returns a vector that contains all Boolean abstractions in a
	 * given main POU function block.
	 * 
	 * @param functionBlock Function block in which Boolean abstractions will
	 * 						be counted.
	 * @return Vector that contains all Boolean abstractions.
	 */
	public static Vector<PlcIRInstruction.BranchUnlessOrBooleanAbstraction> getBooleanAbstractions(FunctionBlockST functionBlock)
	{
		Vector<PlcIRInstruction.BranchUnlessOrBooleanAbstraction> result = new Vector<PlcIRInstruction.BranchUnlessOrBooleanAbstraction>();
		List<FunctionBlockST> visitedFunctions = new LinkedList<FunctionBlockST>();
		
		getBooleanAbstractionsHelper(functionBlock, result, visitedFunctions, false);
		
		return result;
	}	

	/**
	 * Returns a vector that contains all top level Boolean abstractions in a
	 * given main POU function block. Top level Boolean abstractions are BAs that are
	 * top to a given function block. I.e., functions that are called by this function
	 * block are only searched if the function block itself has no Boolean abstraction.
	 * 
	 * @param functionBlock Function block in which Boolean abstractions will
	 * 						be searched.
	 * @return Vector that contains all found Boolean abstractions.
	 */
	private static Vector<PlcIRInstruction.BranchUnlessOrBooleanAbstraction> 
	getTopBooleanAbstractions(FunctionBlockST functionBlock)
	{
		Vector<PlcIRInstruction.BranchUnlessOrBooleanAbstraction> result = new Vector<PlcIRInstruction.BranchUnlessOrBooleanAbstraction>();
		List<FunctionBlockST> visitedFunctions = new LinkedList<FunctionBlockST>();
		
		getBooleanAbstractionsHelper(functionBlock, result, visitedFunctions, true);
		
		return result;
	}
	
	/**
	 * Looks for Boolean abstractions in a given function block. If onlyTopAbstactions
	 * is set to true and BAs were found in the current function block, it will not search
	 * for Boolean abstractions in function blocks that are called by the current one.
	 * Otherwise, BAs will be retrieved recursively.
	 * 
	 * @param functionBlock Function block in which BAs will be searched.
	 * @param result Vector that contains all found BAs at the end of this method.
	 * @param visitedFunctions Contains all function blocks that were searched before.
	 * @param onlyTopAbstractions Determines if BAs should be found recursively or not.
	 */
	private static void getBooleanAbstractionsHelper(FunctionBlockST functionBlock,
													 Vector<PlcIRInstruction.BranchUnlessOrBooleanAbstraction> result,
													 List<FunctionBlockST> visitedFunctions,
													 boolean onlyTopAbstractions)
	{
		boolean smthFound = false;
		
		// first, search Boolean abstractions in current function block.
		for (PlcIRInstruction instr : functionBlock.instructions)
		{
			if ( instr instanceof PlcIRInstruction.BranchUnlessOrBooleanAbstraction )
			{
				PlcIRInstruction.BranchUnlessOrBooleanAbstraction booleanAbstractionBranch = 
					(PlcIRInstruction.BranchUnlessOrBooleanAbstraction) instr;
				
				result.add(booleanAbstractionBranch);
				smthFound = true;
			}
		}
		
		// when now smthFound is true, we should return, because we wanted to find
		// top level BAs only:
		if ( (onlyTopAbstractions == true) && (smthFound == true) )
		{
			// In top-only mode, callees are searched only when this block itself has no
			// abstraction.
			return;
		}

		// search in called function blocks:
		for (PlcIRInstruction instr : functionBlock.instructions)
		{
			if ( (instr instanceof PlcIRInstruction.Call) &&
				 (((PlcIRInstruction.Call) instr).getCallee().getVar() instanceof FunctionBlockST) )
			{
				FunctionBlockST function = (FunctionBlockST) (((PlcIRInstruction.Call) instr).getCallee().getVar());
				
				if (visitedFunctions.contains(function) == false)
				{
					getBooleanAbstractionsHelper(function, result, visitedFunctions, onlyTopAbstractions);
					
					visitedFunctions.add(function);
				}
			}
		}
	}
	
	public static class StateTuple
	{
		public State predecessor;
		public State current;
		
		public StateTuple(State predecessor, State current)
		{
			this.predecessor = predecessor;
			this.current     = current;
		}
	}

	/**
	 * Determines if a given branch instruction belongs to
	 * an SCC. This is useful, because we don't want to apply
	 * Boolean abstraction for loop-related decisions. When
	 * replacing the branch condition with a free input and
	 * both destinations of the branch end up in the same SCC,
	 * we may find chains of states that contain different values
	 * for the free input variable, which would lead to an infinite
	 * counterexample.
	 * 
	 * @param instruction Branch instruction that belongs to some SCC (or not).
	 * @return Whether the given instruction is inside an SCC.
	 */
	private boolean isInCycle(PlcIRInstruction instruction)
	{
		String instructionString = instruction.toString();
		// Instructions are compared by their string form. Any SCC edge whose instruction prints
		// identically marks this branch as in a cycle. All SCC edges are scanned on each call.
		return sccs.stream().flatMap(Collection::stream).map(SAVertex::getOutgoingEdges).flatMap(Collection::stream).filter(SAEdge::hasInstruction).map(SAEdge::getInstruction).map(Object::toString).anyMatch(instructionString::equals);
	}
	
	/**
	 * Just a small function that searches for SCCs. It will only return SCCs
	 * that have at least two elements.
	 * 
	 * @param program Program that should be analyzed.
	 * @param hardware Hardware whose parameters are used for the static analyzer.
	 * @return List of SCCs.
	 */
	private ArrayList<ArrayList<SAVertex>> findCycles(PlcProgram program,
													  PlcGenericHardware hardware)
	{
		StaticAnalyzer analyzer = program.createStaticAnalyzer(hardware.parameters, new StaticAnalyzerParameters());
		analyzer.buildProgram();
		
		SAGraph sgProgram = analyzer.getProgram().getGraph();
		
		PlcSccFinder sccFinder = new PlcSccFinder(sgProgram);
		ArrayList<ArrayList<SAVertex>> result = sccFinder.executeTarjan();
		
		// remove one element SCCs:
		ArrayList<ArrayList<SAVertex>> elementarySCCs = new ArrayList<ArrayList<SAVertex>>();
		for (ArrayList<SAVertex> scc : result)
		{
			// Single-vertex SCCs are dropped, so only cycles spanning at least two vertices count
			// as loops here.
			if (scc.size() == 1)
			{
				elementarySCCs.add(scc);
			}
		}
		
		result.removeAll(elementarySCCs);
		
		return result;
	}
	
	/**
	 * Adjusts Boolean abstractions after a counterexample was found.
	 * 
	 * @param sim Generic PLC simulator.
	 * @param stateSpace Abstract state space that contains counterexample.
	 * @param formula Formula that is model checked.
	 * @param isLtl Tells if checked formula is LTL.
	 * @return Whether abstractions were adjusted or not.
	 */
	public static boolean adjustAbstractions(PlcGenericSimulator sim,
										  	 CounterExampleStateSpace stateSpace,
										  	 Formula formula, boolean isLtl)
	{
		FunctionBlockST mainPou = (FunctionBlockST) (sim.getHardware().getMainProgramOrganizationInstance());
		
		if (countBooleanAbstractions(mainPou) > 0)
		{
			// for LTL formulas and invariants, disable the Boolean abstractions
			// used in the counterexample:
			if ( (isLtl == true) || (((CtlFormula) formula).isInvariant() == true) )
			{
				return disableUsedBAs(sim, stateSpace);
			}
			else
			{
				// property could be context-sensitive.
				// just reset all top level Boolean abstractions and check again:
				Vector<PlcIRInstruction.BranchUnlessOrBooleanAbstraction> topBooleanAbstractions = getTopBooleanAbstractions(mainPou);
				
				// Since at least one abstraction is active, this list is not empty. Every
				// top-level abstraction is switched to causing a rebuild, whether it was active or
				// not.
				for (PlcIRInstruction.BranchUnlessOrBooleanAbstraction ba : topBooleanAbstractions)
					ba.setCausingRebuild(true);
				
				return true;
			}
		}
		else
		{
			// nothing was found to restore
			return false;
		}
	}

	/**
	 * Replaces the variable(s) in the last state of a counterexample
	 * with consistent top value to avoid a spurious counterexample for
	 * this state.
	 * 
	 * @param sim Generic PLC simulator.
	 * @param state Last state of a counterexample.
	 * @param variablesToAdjust List of variables that should be set to their top value.
	 * @return State with adjusted variable values.
	 */
	public static State adjustBAVariables(PlcGenericSimulator sim,
								   	   	  State state,
								   	   	  List<PlcVariable> variablesToAdjust)
	{
		FunctionBlockST mainPou = (FunctionBlockST) sim.getHardware().getMainProgramOrganizationInstance();
		// The state is loaded into the hardware first, so the members read and written below
		// belong to that state. Only members of the main POU are set to top.
		sim.restore(state);
		
		for (PlcVariable member : mainPou.members)
		{
			if (variablesToAdjust.contains(member))
			{
				// top value for this variable:
				AbstractValue top = sim.getHardware().getAbstractionDomain().getTopElement(member);
				PlcOperand.RValue topValue = new PlcOperand.AbstractValueOp(top, member.getType());
				
				member.assignValue(topValue);
			}
		}
		
		// The returned state is built freshly from the hardware after the changes.
		return State.fromHardware(sim.getHardware(), state.getFormulaStatus(), sim.compressor);
	}

	/**
	 * Removes abstractions of Boolean variables that are not needed anymore when
	 * checking a counterexample. The method searches the counterexample from end to
	 * begin and extracts the list of Boolean abstraction variables whose value differs
	 * from their top value. Each Boolean abstraction using such a variable is disabled
	 * and the counterexample is replayed; if the replay still yields a counterexample,
	 * the Boolean abstraction is enabled again.
	 * 
	 * @param sim Generic PLC simulator.
	 * @param stateSpace CounterExampleStateSpace object that contains found counterexample.
	 * @return Whether some BAEs were disabled or not.
	 */
	private static boolean disableUsedBAs(PlcGenericSimulator sim, CounterExampleStateSpace stateSpace)
	{
		// TODO: disable abstractions incrementally instead of adding them all immediately. may prevent chase
		
		FunctionBlockST mainPou = (FunctionBlockST) (sim.getHardware().getMainProgramOrganizationInstance());
		
		// convert TSS counterexample to flat list of states:
		List<State> linearCe = counterexample2StateList(sim, stateSpace);
		// compute the list of the problematic BA variables from counterexample,
		// i.e. variables that have a concrete value instead of the top value:
		List<PlcVariable> suspectBAVariables = findSuspectBAVariables(sim, mainPou, linearCe);

		// Iterate over all BAs, try to disable them:
		Vector<PlcIRInstruction.BranchUnlessOrBooleanAbstraction> bas = getBooleanAbstractions(mainPou);
		// Suspect abstractions are disabled one at a time before each replay. If the replay still
		// returns a state space, that abstraction is re-enabled. Non-suspect abstractions are left
		// untouched.
		for (int i = 0; i < bas.size(); i++)
		{
			PlcIRInstruction.BranchUnlessOrBooleanAbstraction ba = bas.get(i);
			// disable the BA and hope it would make somewhat good model:
			if (suspectBAVariables.contains(ba.getBoolVar().getVar()))
			{
				ba.setCausingRebuild(true);
			
				// replay the counterexample with the suspect BA variables:
				sim.setDeleteInputValues(false);
				if (PlcAbstractionReplay.replayUsingEntailment(stateSpace, sim, suspectBAVariables) != null)
					ba.setCausingRebuild(false);
			}
		}
		
		// check if there more abstractions that could cause errors:
		for (int j = 0; j < bas.size(); j++)
		{
			PlcIRInstruction.BranchUnlessOrBooleanAbstraction ba = bas.get(j);
			// True means at least one suspect abstraction stayed disabled, so checking should be
			// run again.
			if ( (suspectBAVariables.contains(ba.getBoolVar().getVar())) && (ba.isCausingRebuild() == true) )
			{
				// so, we actually have BA causing rebuild variables. let's get back to verification
				// and try more with this configuration (i.e. disabled BAs):
				return true;
			}
		}

		// problems should be resolved. no further model checking attempt is necessary:
		return false;
	}
	
	/**
	 * Goes along all states in the CounterExample trace, starting from the last one,
	 * and searches for "_BA_" variables that contain not top abstract value. The search
	 * stops at the first such state found. Thus when the method returns, the list will
	 * contain the variables that potentially can cause current CounterExample to be spurious.
	 * 
	 * @param sim Generic PLC simulator.
	 * @param mainPou Main POU's FunctionBlckST object (all PLC programs have one).
	 * @param linearCe Input list of program states in the CounterExample trace.
	 * @return List of BA variables that potentially can cause spurious counterexample.
	 */
	private static List<PlcVariable> findSuspectBAVariables(PlcGenericSimulator sim,
																	   FunctionBlockST mainPou,
																	   List<State> linearCe)
	{
		AbstractValue domain = sim.getHardware().getAbstractionDomain();
		List<PlcVariable> suspectBAVariables = new ArrayList<PlcVariable>();
		
		// reverse the list of the CE to start looking at the last state:
		Collections.reverse(linearCe);
		
		for (State state : linearCe)
		{
			sim.restore(state);

			// check that in current state we have some BA variable containing not top value.
			// if so, dig for them:
			boolean stateContainedUsedBAVars = false;
			
			for (PlcVariable var : mainPou.members)
			{
				// determine that the variable is called "_BA_":
				if (var.getIdentifierName().contains("_BA_"))
				{
					// determine its top value according the its current domain:
					AbstractValue top = domain.getTopElement(var);
					PlcOperand.RValue topValue = new PlcOperand.AbstractValueOp(top, var.getType());
					// get it's current value:
					PlcOperand.RValue current = var.makeRValue();
					
					// the value is not top comparing to top value which one is supposed to have,
					// then add the variable to the suspect list:
					if (! current.toString().equals(topValue.toString()))
					{
						suspectBAVariables.add(var);
						// make sure we will not break CE from the middle:
						stateContainedUsedBAVars = true;
					}
				}
			}
			
			// The search stops at the latest state that has any non-top "_BA_" value. All non-top
			// variables of that one state are returned.
			if (stateContainedUsedBAVars) break;
		}
		
		// Restores the original order of the caller's list.
		Collections.reverse(linearCe);
			
		return suspectBAVariables;
	}	

	/**
	 * Determines if a given program uses global variables or not. Function
	 * blocks called by the given one are checked recursively.
	 * 
	 * @param mainPou Main program organization unit of the given PLC program.
	 * @return Whether the PLC program uses global variables or not.
	 */
	public static boolean usesGlobalVariables(FunctionBlockST mainPou)
	{
		// the POU's own variables:
		for (PlcVariable member : mainPou.members)
		{
			if (member.getStorageType() == StorageClass.GLOBAL) return true;
		}
		
		// variables used in called function blocks:
		List<FunctionBlockST> visitedFunctions = new LinkedList<FunctionBlockST>();
		
		for (PlcIRInstruction instr : mainPou.instructions)
		{
			// recursion:
			if ( (instr instanceof PlcIRInstruction.Call) &&
				 ((PlcIRInstruction.Call) instr).getCallee().getVar() instanceof FunctionBlockST )
			{
				FunctionBlockST function = (FunctionBlockST) (((PlcIRInstruction.Call) instr).getCallee().getVar());

				if ( visitedFunctions.contains(function) == false )
				{
					// Returns as soon as any reachable callee reports true.
					if ( usesGlobalVariables(function) == true )
					{
						return true;
					}

					visitedFunctions.add(function);
				}
			}
		}

		return false;
	}

	/**
	 * Converts the tree-search statespace into a flat list, by traversing every path of the tree
	 * from root down to the leaf, and collecting the states along the way.
	 * <p>The created list can further be used for reverse lookup.
	 *
	 * @param sim Generic PLC simulator.
	 * @param stateSpace the CounterExampleStateSpace object that contains found CE
	 * @return List of States created along the path
	 */
	public static List<State> counterexample2StateList(PlcGenericSimulator sim, CounterExampleStateSpace stateSpace)
	{
		// Depth-first walk over successors. A state is added when it is pushed, not when it is
		// popped, so with branching the list is in push order rather than one path. A state
		// reachable from two predecessors is added twice.
		List<State> result = new ArrayList<State>();

		State initial = stateSpace.getInitialState();
		Stack<State> stack = new Stack<State>();
		stack.push(initial);
		result.add(initial);

		while (stack.empty() == false)
		{
			State currentState = stack.pop();

			// first restore our simulator to the current state (previously pushed from stack):
			sim.restore(currentState);
			// multiple successors:
			for (long successor : currentState.getSuccessors())
			{
				stack.push(stateSpace.getState(successor));
				result.add(stateSpace.getState(successor));
			}
		}

		return result;
	}
}
