/*
 * Simulates a PLC program cycle by cycle over abstract values, turning one stored state into its
 * successor states for state-space exploration and model checking. Each successor builder restores
 * the hardware from the source bytes and lets the determinizer pick the next combination of
 * splits. It then runs the timer callbacks and the main program unit, and starts over after any
 * splitter, lemma refinement or undecided atomic before it emits a state. Before a state is
 * stored, temporaries are widened to top, and so are inputs and dead variables when their flags
 * are set. A replay mode also records an intermediate state for each executed instruction, so the
 * trace to each successor can be looked up afterwards.
 */
package arcade.simulator.plc.generic;

import arcade.core.Ternary;
import arcade.exceptions.SimulatorException;
import arcade.modelchecker.Counterexample;
import arcade.modelchecker.FormulaStatus;
import arcade.modelchecker.atomics.Atomic;
import arcade.parser.ctl.parsetree.CtlSubformula;
import arcade.simulator.Hardware;
import arcade.simulator.Simulator;
import arcade.simulator.plc.PlcBooleanAbstraction;
import arcade.simulator.plc.PlcDeterminizer;
import arcade.simulator.plc.PlcModularAbstraction;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.analyses.PredicateStateSpace;
import arcade.simulator.plc.analyses.StatePredicate;
import arcade.simulator.plc.splitter.Lemmata;
import arcade.simulator.plc.splitter.PlcSplitter;
import arcade.simulator.plc.splitter.Predicate;
import arcade.simulator.plc.splitter.RefineReason;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.st.PlcSTProgramOrganizationUnit;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.StateSpace;
import arcade.statespace.elements.CounterExampleState;
import arcade.statespace.elements.IntermediateState;
import arcade.statespace.elements.State;
import arcade.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;

public class PlcGenericSimulator extends Simulator
{
	/**
	 * Hardware model used by every method: simulation runs change its variables in place, and each
	 * State is a snapshot taken from it and restored into it.
	 */
	protected PlcGenericHardware plc ;
	/**
	 * Created over the same hardware; its splitter is cleared to null at the start of each
	 * determinizer iteration.
	 */
	protected final PlcILGenericInstructionVisitor instrVisitor;
	/**
	 * Built from the lemmata at the end of the constructor; it enumerates the nondeterministic
	 * choices for one step and collects splitters that force re-enumeration.
	 */
	private PlcDeterminizer determinizer;
	
	/**
	 * Refinement facts: the constructor seeds them with single-value lemmas for cycle-retaining
	 * variables, getInitialState marks them clean and refine checks whether they became dirty.
	 */
	protected Lemmata lemmata;
	
	/**
	 * Temporary leaves of the main unit, widened to top before each successor is stored.
	 */
	Vector<PlcVariable> tempVariables;
	
	/**
	 * Input leaves of the main unit; they are matched against formula-relevant addresses by their
	 * address.
	 */
	Vector<PlcVariable.AbstractValueVariable> inputVariables;
	
	/**
	 * Built lazily on the first getInitialState call and reused afterwards.
	 */
	private State initialState;
	
	private PlcVariable.FunctionBlock mainPou;

	/**
	 * Set from the parameters only when abstract simulation is enabled; otherwise it stays false
	 * unless setDeleteInputValues is called.
	 */
	private boolean deleteInputValues ;

	private boolean resetDeadVariables ;
	
	/**
	 * Invoked after each emitted successor and in getInitialState; the constructor installs a
	 * no-op.
	 */
	SuccessorBuilderCallback successorBuilderCallback;
	/**
	 * Counts consistent successors found by the predicate-abstraction builder, including those
	 * whose predicate was already seen in the same step; nothing here resets it.
	 */
	public int createdStates;
	
	/**
	 * Trace recorded for the current determinizer iteration during replay; a fresh list is created
	 * for each iteration.
	 */
	private List<IntermediateState> curIntermediateTrace;
	/**
	 * Maps a replayed successor's name, which is its hash, to the intermediate states that led to
	 * it; replaced on each replay call.
	 */
	private Map<Long, List<IntermediateState>> lastTraces ;
	
	/**
	 * Guards recording in callBackInstruction; true only while createReplaySuccessors runs, unless
	 * changed through setReplay.
	 */
	private boolean replay = false ;
	
	public static interface SuccessorBuilderCallback {
		void callback();
	}
	
	public PlcGenericSimulator(PlcGenericHardware plc, PlcSimulatorParameters parameters)
	{ 
		super(parameters, parameters.compressStates) ;
		this.resetDeadVariables = parameters.resetDeadVariables ;
		this.plc = plc;
        instrVisitor = new PlcILGenericInstructionVisitor(plc);
		lemmata = new Lemmata();
		mainPou = plc.getMainProgramOrganizationInstance();
		
		// The keys of this map are instruction addresses, so the addresses must be assigned in the
		// loops below before the map is consulted.
		Map<Integer, Integer> slicingMap = plc.saResult.getSlicingReplacementMap();
        mainPou.forEachRecursive(functionBlock -> {
            if (functionBlock instanceof PlcVariable.GenericIRFunctionBlock) {
                int entryOffset = ((PlcVariable.GenericIRFunctionBlock) functionBlock).getEntryOffset();
                for (int i = 0; i < ((PlcVariable.GenericIRFunctionBlock) functionBlock).instructions.size(); i++) {
                    PlcIRInstruction instr = ((PlcVariable.GenericIRFunctionBlock) functionBlock).instructions.elementAt(i);
                    // An address is the entry offset plus the position: with entry offset 100, the
                    // third instruction (index 2) gets address 102, and if the slicing map maps
                    // 102 to 110, that instruction becomes slicable with jump target 110.
                    instr.setAddress(entryOffset + i);
                    if (slicingMap.containsKey(instr.getAddress())) {
                        instr.slicable = true;
                        instr.sliceJumpAddress = slicingMap.get(instr.getAddress());
                    }
                }
            }
        });
		
		// Functions are numbered the same way as the blocks reached from the main unit; each
		// function must be a GenericIRFunctionBlock, or the cast throws ClassCastException.
		for (PlcVariable.FunctionBlock fb : plc.getFunctions()) {
			int eoffset = ((PlcVariable.GenericIRFunctionBlock)fb).getEntryOffset();
			for (int i=0; i<((PlcVariable.GenericIRFunctionBlock)fb).instructions.size(); i++) {
				PlcIRInstruction instr =  ((PlcVariable.GenericIRFunctionBlock)fb).instructions.elementAt(i);
				instr.setAddress(eoffset+i);
                if (slicingMap.containsKey(instr.getAddress())) {
                    instr.slicable = true;
                    instr.sliceJumpAddress = slicingMap.get(instr.getAddress());
                }
		}	
		} 
		
		tempVariables = new Vector<PlcVariable>();
		mainPou.forEachAbstractValueTemp(var -> tempVariables.add(var));
		
		inputVariables = new Vector<PlcVariable.AbstractValueVariable>();
		mainPou.forEachAbstractValueInput(var -> inputVariables.add(var));
		
		// Without refineAllVariables, every non-temp leaf of a cycle-retaining child gets a
		// single-value lemma, so such variables are tracked exactly rather than abstracted.
		if (parameters.abstractSimulation) {
			if (!parameters.refineAllVariables) {
				
				// local variables never have any precision
				Vector<PlcVariable.AbstractValueVariable> locals = new Vector<>();
				// TODO: Lemata for local variables; Do this recursively
				mainPou.forEach(x -> {
					if (x.getStorageType().retainsCycle()) {
						x.forEachAbstractValueLeaf(y -> {
							if (y.getStorageType() == StorageClass.TEMP) {
								return;
							}
							locals.add(y);
						});
					}
				});	
				locals.forEach(x -> lemmata.addLemma(new Lemmata.Lemma(x, Predicate.singleValue, new RefineReason.LocalVarWithoutAbstraction(x))));
			}
			this.deleteInputValues = parameters.doNotStoreInputs;
		}
		 
		
		// The determinizer is handed this same lemmata object.
		determinizer = plc.getDeterminizer(lemmata);
        // The default callback does nothing; replace it through setSuccessorBuilderCallback to
        // observe each emitted state.
        successorBuilderCallback = new SuccessorBuilderCallback() {
            @Override
            public void callback() {

            }
        };
	}

	/**
	 * Sets both the input-deletion flag and the dead-variable-reset flag to the same value.
	 */
	public void setDeleteInputValues(boolean deleteInputValues) {
		this.deleteInputValues = deleteInputValues; this.resetDeadVariables = deleteInputValues;
	}
	
	public void setSuccessorBuilderCallback(SuccessorBuilderCallback successorBuilderCallback) {
		this.successorBuilderCallback = successorBuilderCallback;
	}

	@Override
	public String getDescription()
	{
		// Appends the main unit's type name when a main unit exists.
		if (plc.getMainProgramOrganizationInstance() != null)
			return super.getDescription() + "  (" + plc.getMainProgramOrganizationInstance().getType().getIdentifierName() + ")";
		return super.getDescription();
	}

	@Override
	public State getInitialState() 
	{
		// Marking clean here lets refine later detect lemmas added while exploring from this
		// state.
		lemmata.markClean();
	    // The first call registers the atomics with the hardware and snapshots the hardware as it
	    // is; later calls reuse that snapshot.
	    if (initialState == null) { 
	        FormulaStatus[] formulaStatus = null;
	        
	        // TODO this model checking is essentially a no-op - any reason to have it?
	        if (doModelChecking) {
	            plc.registerAtomics(atomics);
	            formulaStatus = checkAtomics();
	            assert (formulaStatus != null);
	        }
	        
	        initialState = State.fromHardware(plc, formulaStatus, compressor);
	        successorBuilderCallback.callback();
	    }
		// Restoring first makes the returned state independent of whatever an earlier step left in
		// the hardware.
		plc.restore(initialState.getUncompressedData());	
		
		// The atomics are evaluated a second time: if one is MAYBE, a splitter is added and null
		// comes back, so the returned state then carries a null status.
		FormulaStatus[] formulaStatus = null; 
		if (doModelChecking) { 
			formulaStatus = checkAtomics(); // This can introduce a splitter
			assert (formulaStatus != null);
		}
		
		successorBuilderCallback.callback();
		
		return State.fromHardware(plc, formulaStatus, compressor);
	}

    /**
     * Widens every leaf of the main unit to its top element in the hardware itself, then snapshots
     * it without a formula status; the hardware keeps these values afterwards.
     */
    public State getTopState()
    {
        // assign '*' to all leaves in the state.
        mainPou.forEachAbstractValueLeaf(var -> var.assignValue(new PlcOperand.AbstractValueOp(plc.getAbstractionDomain().getTopElement(var), var.getType())));
        return State.fromHardware(plc, null, compressor);
    }
	
	@Override
	public PlcGenericHardware getHardware() 
	{
		return plc;
	}

    @Override
    public boolean refine(Counterexample counterexample)
	{
    	// For a structured-text main unit, refinement is possible while the lemmata are dirty or
    	// any boolean or modular abstraction remains; for other units it depends only on the
    	// lemmata.
    	if (mainPou instanceof PlcSTProgramOrganizationUnit.FunctionBlockST) {
			if (lemmata.isClean() && PlcBooleanAbstraction.countBooleanAbstractions((PlcSTProgramOrganizationUnit.FunctionBlockST)mainPou) <= 0
					&& PlcModularAbstraction.countAbstractions((PlcSTProgramOrganizationUnit.FunctionBlockST)mainPou) <= 0) {
				return false;
			} else
				return true;
		} else
			return !lemmata.isClean();
	}

	@Override
	public void prepareForModelChecking(Atomic[] formulaAtomics,
			int numberOfFormulaElements) {
		super.prepareForModelChecking(formulaAtomics,
				numberOfFormulaElements);
		  
	}

	// TODO this should go into PLC hardware
	@Override
	public Vector<String> getMcuStateForVariableNames(List<String> variableNames) 
	{
		Vector<String> res = new Vector<>();
		for (String varString : variableNames) 
		{
			// Names that do not resolve to a variable are skipped, so the result may be shorter
			// than the input; each entry reads name=value.
			PlcVariable var = plc.getQualifiedVariable(varString);
			if (var != null)
			{
					res.add(var.getIdentifierName() + "=" + var.returnValueAsString());
			}
		}
		return res ;
	}

	private void dump(Vector<String[]> rows) {
		for (String[] row : rows)
			System.out.println(ArrayUtil.join(row, "  "));
	}
	
	public void dumpState(State state) 
	{
		// The hardware is left holding this state after the dump.
		plc.restore(state.getUncompressedData());
		
		// Printed in the order inputs, locals, outputs.
		Vector<String[]> vararray = plc.getVarString(StorageClass.LOCAL, false);
		Vector<String[]> inputarray = plc.getVarString(StorageClass.INPUT, false);
		Vector<String[]> outputarray = plc.getVarString(StorageClass.OUTPUT, false);

		dump(inputarray);
		dump(vararray);
		dump(outputarray);
	}
	
	@Override
	public State[] step(State state) 
	{
		ArrayList<State> preresult = new ArrayList<>(1);
		// Copies the source state into the hardware; a state that already holds exceptions gets no
		// successors, so an empty array is returned.
		byte[] data = state.getUncompressedData();
		plc.restore(data);
		if (!plc.hasExceptions()) 
			createSuccessors(preresult, data);
		
		return preresult.toArray(new State[preresult.size()]);
	}
	
    /**
     * Same loop as the exception-tolerant builder, but it ends after the first successor whose
     * formula status equals the given array.
     */
    public State[] stepUntilFormulaStatus(State state, FormulaStatus[] formulaStatus)
    {
        ArrayList<State> preresult = new ArrayList<>(1);
        // Unlike step, this makes no exception check and does not catch simulation exceptions.
        byte[] data = state.getUncompressedData();
        plc.restore(data);
        createSuccessors(preresult, data, formulaStatus);
        return preresult.toArray(new State[preresult.size()]);
    }
    
    /**
     * Returns one lookup result for each distinct state predicate reached, not concrete states.
     */
    public ArrayList<StatePredicate.LookupResult> stepPredicationAbstraction(State state, PredicateStateSpace pa, CtlSubformula formula, boolean justFirstLemma)
    {
        ArrayList<StatePredicate.LookupResult> preresult = new ArrayList<>(1);
        byte[] data = state.getUncompressedData();
        plc.restore(data);
        createSuccessors(preresult, data, pa, formula, justFirstLemma);
        return preresult;
    }
	
	/** Evaluates the atomics on the current hardware state without triggering the rest of the logic,
	 * e.g., needed for the initial check.
	 * @return results for formula elements, or NULL if a refinement is required.
	 */
	@Override
	protected final FormulaStatus[] checkAtomics()
	{
		if (!doModelChecking)
			return null; 
		
		// The result is indexed by formula element ID, while currentEval is filled in the order of
		// the atomics.
		FormulaStatus[] result = FormulaStatus.getNewArray(formulaSize);
		int i =0;
		for (Atomic atomic: atomics.atomics) 
		{
			AbstractValue av = atomic.getAbstractValue(plc.getAbstractionDomain());
			Ternary evaluation = av.toTernary();
			// An undecided atomic stops evaluation at once: a single-value splitter goes to the
			// determinizer, and null tells the caller to restore and run again. With two atomics
			// where the first is TRUE and the second MAYBE, only currentEval[0] is written and the
			// result array is dropped.
			if (evaluation == Ternary.MAYBE)
			{
				determinizer.addSplitter(av.refine(Predicate.singleValue, new RefineReason.Formula()));
				return null;
			}
			FormulaStatus r = FormulaStatus.fromTernary(evaluation);
			result[atomic.formulaElementID] = r;
			// currentEval holds 1 for TRUE and 0 for FALSE.
			atomics.currentEval[i++] = r == FormulaStatus.TRUE ? (byte)1:(byte)0;
		}
		return result;
	}
	
	
	// TODO Hack
	public FormulaStatus[] checkAtomicsWrapper()
	{
	  // Gives outside callers the protected check with the same contract: null means a refinement
	  // was registered.
	  return checkAtomics();
    }
	
	/** At the end of each cycle we reset the temporary variables. */
    private void resetTemporaryVariables()
    {
        // Each temporary gets the top element that the abstraction domain supplies for that
        // variable.
        for (PlcVariable var : tempVariables) {
            AbstractValue top = plc.getAbstractionDomain().getTopElement(var);
            var.assignValue(new PlcOperand.AbstractValueOp(top, var.getType()));
        }
    }

	
	private void resetInputVariablesExcept(Set<Integer> varsRelevantForFormula)
	{
		for (PlcVariable var : inputVariables)
		{
			// Inputs whose address is in the formula-relevant set keep their value; every other
			// input becomes top.
			if (!varsRelevantForFormula.contains(var.getAddress()))
				{
					AbstractValue top = plc.getAbstractionDomain().getTopElement(var);
					var.assignValue(new PlcOperand.AbstractValueOp(top, var.getType()));
				}
		}
	}
	
	private void resetDeadVariables(Set<Integer> varsRelevantForFormula)
	{
		mainPou.forEachAbstractValueLeaf(var -> {
				// A leaf keeps its value if it is live, relevant to the formula, or has a TONTOF
				// parent; every other leaf becomes top.
				if (!plc.saResult.liveVariableAddresses.contains(var.getAddress()) 
						&& !varsRelevantForFormula.contains(var.getAddress()) 
						&& !(var.getParent() instanceof PlcVariable.TONTOF)) // TODO does this make sense??
				{
					AbstractValue top = plc.getAbstractionDomain().getTopElement(var);
					var.assignValue(new PlcOperand.AbstractValueOp(top, var.getType()));
				}
				
		});
	}

	
    @SuppressWarnings("checkstyle:InnerAssignment")
    private void createSuccessors(ArrayList<State> preresult, byte[] data, FormulaStatus[] formulaStatusToStopAt)
    {
        // Reset starts a fresh enumeration of choices for this source state; each loop iteration
        // simulates one choice.
        determinizer.reset();
        while (determinizer.prepareNext())
        {
            instrVisitor.setSplitter(null);

            
            determinizer.getNumberOfSuccessors();
            // TODO: refine before call ;)
            PlcSplitter splitter = plc.callBackTONs();
            if (splitter == null) {
                splitter = mainPou.call(null, this); 
                
            }
            
            if (splitter != null)
            {
                determinizer.addSplitter(splitter);
                // The execution changed the hardware, so the source bytes are restored before the
                // next, finer attempt.
                plc.restore(data);
                continue;
            }
            // compute the lemmata from the refinement information
            splitter = lemmata.applyRefinements();
            
            if (splitter != null)
            {
                determinizer.addSplitter(splitter);
                plc.restore(data);
                continue;
            }

            FormulaStatus[] formulaStatus = null;

            // this does something IFF the atomics are correct.
            // There was no splitter or lemmata because this is a don't care.
            // Not preformulated until we (finally) get no Splitter/Lemmata (they might be introduced in the next iteration)
            if (doModelChecking) { // execute this iff model checking was requested
                formulaStatus = checkAtomics();
                // if we have not reached bottom yet, go around again
                // (this is because we might have new splitters)
                if (formulaStatus == null) {
                    plc.restore(data);
                    continue;
                }
            }

            // Widening comes after the atomics are checked, so the formula status reflects the
            // values before inputs, dead variables and temporaries are reset.
            if (deleteInputValues) {
                resetInputVariablesExcept(plc.saResult.variablesRelevantForFormula);
            }
            if (resetDeadVariables) {
                resetDeadVariables(plc.saResult.variablesRelevantForFormula);
            }
            
            resetTemporaryVariables();

            preresult.add(State.fromHardware(plc, formulaStatus, compressor));
            successorBuilderCallback.callback();
            // Stops at the first successor whose status equals the target. Arrays.equals treats
            // two nulls as equal, so with model checking off and a null target, the first
            // successor ends the loop. On that exit the hardware holds the successor, not the
            // source.
            if (Arrays.equals(formulaStatus, formulaStatusToStopAt)) {
                break;
                
            }
            // else
            plc.restore(data);
        }
    }
    
	@SuppressWarnings("checkstyle:InnerAssignment")
	private final void createSuccessors(ArrayList<State> preresult, byte[] data)
	{	
	     determinizer.reset();
	      // Coverage variables are cleared before the enumeration and again in each iteration, so
	      // each successor records only its own run.
	      resetBranchVariables();
	     while (determinizer.prepareNext())
	     {
	        // Instruction variables are zeroed in every iteration, whatever the coverage parameter
	        // says.
	        mainPou.forEachInstructionVariable(var -> var.assignValue(new PlcOperand.Int(0)));
	        
	        resetBranchVariables();
		    instrVisitor.setSplitter(null);

		    
		    determinizer.getNumberOfSuccessors();
		    // TODO: refine before call ;)
		    PlcSplitter splitter = plc.callBackTONs();
		    if (splitter == null) {
			    // A SimulatorException does not end the step: it is stored in the hardware and the
			    // state holding it is emitted without a formula status, and step later returns no
			    // successors for such a state.
			    try {
		            splitter = mainPou.call(null, this);
			    }
			    catch (SimulatorException e) {
                    plc.addException(e);
                    FormulaStatus[] formulaStatus = null;
                    preresult.add(State.fromHardware(plc, formulaStatus, compressor));
                    plc.restore(data);
                    continue;
                }
		    }
		    
		    if (splitter != null)
		    {
		      determinizer.addSplitter(splitter);
		      plc.restore(data);
		      continue;
		    }
		    // compute the lemmata from the refinement information
		    splitter = lemmata.applyRefinements();
		    
		    if (splitter != null)
		    {
		      determinizer.addSplitter(splitter);
		      plc.restore(data);
		      continue;
		    }

		    FormulaStatus[] formulaStatus = null;

		    // this does something IFF the atomics are correct.
		    // There was no splitter or lemmata because this is a don't care.
		    // Not preformulated until we (finally) get no Splitter/Lemmata (they might be introduced in the next iteration)
		    if (doModelChecking) { // execute this iff model checking was requested
		      formulaStatus = checkAtomics();
		      // if we have not reached bottom yet, go around again
		      // (this is because we might have new splitters)
		      if (formulaStatus == null) {
		        plc.restore(data);
		        continue;
		      }
		    }
		    
		    if (deleteInputValues) {
		        resetInputVariablesExcept(plc.saResult.variablesRelevantForFormula);
		    }
		    if (resetDeadVariables) {
                resetDeadVariables(plc.saResult.variablesRelevantForFormula);
            }

	        resetTemporaryVariables();
		 
	        preresult.add(State.fromHardware(plc, formulaStatus, compressor));
		    // The counters are reset after the snapshot, so the emitted state keeps this run's
		    // coverage while the next iteration starts from zero.
		    resetInstructionReachabilityVariables();
            resetBranchVariables();
		    successorBuilderCallback.callback();
		    plc.restore(data);
	     }
	}

	public ArrayList<Lemmata.Lemma> getLemmata() {
		return lemmata.getLemmata();
	}
	
    @SuppressWarnings("checkstyle:InnerAssignment")
    private final void createSuccessors(ArrayList<StatePredicate.LookupResult> preresult, byte[] data, PredicateStateSpace pa, CtlSubformula formula, boolean justFirstLemma)
    {
        determinizer.reset();
        // All lemmata are dropped first, so justFirstLemma below reacts only to lemmas added
        // during this call.
        lemmata.deleteAll();
        Set<StatePredicate> visitedPredicates = new HashSet<StatePredicate>();
        while (determinizer.prepareNext())
        {
            instrVisitor.setSplitter(null);
            
            PlcSplitter splitter = plc.callBackTONs();
            if (splitter == null) {
                splitter = mainPou.call(null, this); 
                
            }
            
            if (splitter != null)
            {
                determinizer.addSplitter(splitter);
                plc.restore(data);
                continue;
            }
            // A fresh status array for each candidate, filled in by the predicate lookup.
            FormulaStatus[] subformulae = FormulaStatus.getNewArray(formulaSize);
            State state = State.fromHardware(plc, null, compressor);
            StatePredicate.LookupResult lookupresult = pa.stateToStatePredicate(state, atomics.atomics, subformulae);
            // if it is inconsistent, we will refine
            if (lookupresult.result == StatePredicate.LookupResult.Result.INCONSISTENT) {
                determinizer.addSplitter(lookupresult.splitter);
                plc.restore(data);
                continue;
            }
            
            createdStates++;

            // Successors whose predicate was already seen in this call are counted but not
            // returned.
            if (visitedPredicates.add(lookupresult.statePredicate)) {
                preresult.add(lookupresult);
                // TODO we might not come up with anything, so this will not make sense.
                if (justFirstLemma && lemmata.getLemmata().size() > 0)
                    return;
                // When a formula is given, the search ends as soon as a newly found predicate
                // makes it false.
                if (formula != null && lookupresult.result == StatePredicate.LookupResult.Result.FOUND_NEW) {
        	        if (PredicateStateSpace.check(subformulae, formula).isFalse())
        	            return;
                }
            }
            
            plc.restore(data);
        }
    }

	@Override
	public String getTransitionLabel(Hardware source, Hardware destination) {
		// Labels a transition with the destination hardware's instruction name; the source is not
		// used.
		return destination.getInstructionName();
	}

	/**
	 * Synchronized because it toggles the replay flag and the trace fields that
	 * callBackInstruction writes.
	 */
	public synchronized List<State> createReplaySuccessors(State s) {
		determinizer.reset();
		lastTraces = new HashMap<>();
		// enables recording of intermediate states in callBackInstruction
		replay = true;
	
		List<State> preresult = new ArrayList<>();
		
		resetBranchVariables();
		while (determinizer.prepareNext()) {
			instrVisitor.setSplitter(null);
			
			mainPou.forEachInstructionVariable(var -> var.assignValue(new PlcOperand.Int(0)));
			 resetBranchVariables();
			
			determinizer.getNumberOfSuccessors();
			PlcSplitter splitter = plc.callBackTONs();
			// A new list for each iteration, so each successor gets only the intermediate states
			// of its own run.
			this.curIntermediateTrace = new ArrayList<>();
			if (splitter == null) {
				callBackInstruction(null); // record the initial state
				splitter = mainPou.call(null, this);
			}				
			
			if (splitter != null) {
				determinizer.addSplitter(splitter); 
				plc.restore(s.getUncompressedData());
				continue;
			}

			splitter = lemmata.applyRefinements();
			
			if (splitter != null) {
				determinizer.addSplitter(splitter);
				plc.restore(s.getUncompressedData());
				continue;
			}
			
			FormulaStatus[] formulaStatus = null;

			if (doModelChecking) { 
				formulaStatus = checkAtomics();
				if (formulaStatus == null) {
					plc.restore(s.getUncompressedData());
					continue;
				}
			}
			
			if (deleteInputValues) 
				resetInputVariablesExcept(plc.saResult.variablesRelevantForFormula);
			if (resetDeadVariables) {
                resetDeadVariables(plc.saResult.variablesRelevantForFormula);
            }
	        resetTemporaryVariables();
			
			State next = State.fromHardware(plc, formulaStatus, compressor);
			resetInstructionReachabilityVariables();
			resetBranchVariables();
			
			// The name is the state's hash and also the key under which its trace is stored below,
			// so getLastTraceTo must be given that hash.
			next.setName(next.calcHash());
			
			preresult.add(next);
			successorBuilderCallback.callback();
			
			lastTraces.put(next.getName(), curIntermediateTrace);
			
			plc.restore(s.getUncompressedData());
		}
	
		replay = false;
		return preresult;
	}
	
	/**
	 * Runs one cycle again from the first intermediate state on the trace to the first successor
	 * and returns any splitter that run produced. The state must be a CounterExampleState with at
	 * least one successor, and the space must be a CounterExampleStateSpace.
	 */
	public PlcSplitter singleTraceSimulation(State s, StateSpace states) {
		assert(s instanceof CounterExampleState);
		assert(states instanceof CounterExampleStateSpace);
		
		CounterExampleState ceS = (CounterExampleState)s;
		assert (s.getSuccessors().length > 0);
		IntermediateState is = ceS.getIntermediateTraceTo(states.getState(ceS.getSuccessors()[0])).get(0);
		getHardware().restore(is);

		// The flag is switched back on after the call, so later simulation records intermediate
		// states again.
		mainPou.generateIntermediateStates = false;
		PlcSplitter res = mainPou.call(null, this);
		mainPou.generateIntermediateStates = true;
		return res;
	}
	
	/**
	 * The hardware must already hold these bytes, because the first iteration runs on its current
	 * contents and data is only restored after that iteration.
	 */
	public List<State> createSuccessors(byte[] data) {
		ArrayList<State> res = new ArrayList<>();
		createSuccessors(res, data);
		return res;		
	}
	
	/**
	 * lastTraces is only created by createReplaySuccessors, so that method must run first; an
	 * unknown name yields null.
	 */
	public List<IntermediateState> getLastTraceTo(long ident) {
		return lastTraces.get(ident);
	}

	/**
	 * ins is null for the initial snapshot, which is stored with address -1.
	 */
	public void callBackInstruction(PlcIRInstruction ins) {
		// remember: ins is also null in the initial state
		if (replay) {
			assert(curIntermediateTrace != null);
			
			// Return instructions and instructions with an internal source position are not
			// recorded.
			if (ins == null || !(ins instanceof PlcIRInstruction.Return)) {
				if (ins == null || !ins.getSourcePosition().isInternal()) {
				
					// Each entry holds a compressed snapshot of the full hardware and an empty
					// formula-status array.
					IntermediateState newState = new IntermediateState(
						new FormulaStatus[0], 
						compressor,
						compressor.compress(getHardware().save()),
						ins, 
						ins == null ? -1 : ins.getAddress(),
						0);
				
						curIntermediateTrace.add(newState);
				}
			}
		}
		
	}

	public void setReplay(boolean replay) {
		this.replay = replay;
	}
	
	/**
	 * Returns null unless the main unit is a structured-text function block.
	 */
	public Map<PlcIRInstruction, PlcOperand.LValue> getInstrVarMap() {
		if (mainPou instanceof PlcSTProgramOrganizationUnit.FunctionBlockST) {
			return ((PlcSTProgramOrganizationUnit.FunctionBlockST)mainPou).getInstrVarMap();
		}
		
		return null;
	}
	
	/**
	 * Passes each branch variable of the main unit to the action.
	 */
	public void forEachBranchUnlessVariable(Consumer<? super PlcVariable> action) {
		mainPou.forEachBranchVariable(action);
	}
	
	/**
	 * Zeroes the instruction variables only when instruction coverage variables are generated.
	 */
	public void resetInstructionReachabilityVariables() {
	    if (getParameters().generateInstructionCoverageVariables) {
	        mainPou.forEachInstructionVariable(var -> var.assignValue(new PlcOperand.Int(0)));
	    }
	}
	
	/**
	 * Zeroes the branch variables only when condition coverage variables are generated.
	 */
	public void resetBranchVariables() {
	    if (getParameters().generateConditionCoverageVariables) {
	        forEachBranchUnlessVariable(v -> v.assignValue(new PlcOperand.Int(0)));
	    }
    }
}
