package arcade.simulator.plc.st.smt_old.pa;

import arcade.modelchecker.Counterexample;
import arcade.modelchecker.FormulaStatus;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.simulator.plc.st.smt_old.PlcSMTHardware;
import arcade.simulator.smt.SMTConcreteAtomicProposition;
import arcade.simulator.smt.SMTConcreteTransitionRelation;
import arcade.simulator.smt.SMTConcreteVariable;
import arcade.simulator.smt.SMTContext;
import arcade.simulator.smt.SMTStateSet;
import arcade.simulator.smt.pa.PAAbstractProgram;
import arcade.simulator.smt.pa.PAAbstractState;
import arcade.simulator.smt.pa.PAAbstractVariable;
import arcade.simulator.smt.pa.PAContext;
import arcade.simulator.smt.pa.PAGiacobbe;
import arcade.simulator.smt.pa.PAPredicate;
import arcade.simulator.smt.pa.PARefinement;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.elements.State;
import arcade.util.Pair;
import arcade.util.solvers.z3.Const;
import arcade.util.solvers.z3.Sort;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlcPASimulator extends PlcGenericSimulator {
	
	/** The hardware **/
	private final PlcSMTHardware hardware;
	/** The context **/
	private PAContext context = null;
	/** The refinement **/
	private PARefinement refinement = null;
	/** A special state identifying the initial state **/
	private final byte[] INITIALSTATE = new byte[] {-1,-1,-1,-1};
	/** The abstract program **/
	private PAAbstractProgram abstractProgram = null;
	/** The abstract initial state **/
	private PAAbstractState abstractInitialState = null;
	/** Scratch pad **/
	private final ArrayList<State> array = new ArrayList<>();
	/** The abstract atomic propositions **/
	private PAAbstractVariable[] abstractAtomics;
	/** The table to extract the pre-state abstract atomic propositions **/
	private Const<Sort.Bool>[] abstractPreAtomics;
	/** The last counter-example **/
	private Pair<List<Map<SMTConcreteVariable<?>, Object>>, List<SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation>> concreteCounterexample  
		= null;
	/** The last counter-example in the abstraction **/
	private List<PAAbstractState> abstractCounterexample = null;
	
	/************************
	 * CONSTRUCTOR AND INITIALIZATION
	 ************************/

	public PlcPASimulator(SMTContext context, PlcSMTHardware hardware, PlcSimulatorParameters parameters) {
		super(hardware, parameters);
		this.hardware = hardware;
		this.context = new PAContext(context);
	}

	/************************
	 * APPLY ABSTRACTION
	 ************************/
	
	@Override
	public State getInitialState() {
		if (!doModelChecking) return super.getInitialState();
		// The abstraction is built lazily, on the first call only. step and refine depend on it,
		// so this must be called before them.
		if (abstractProgram == null) applyAbstraction();
		return new State(toFormula(abstractInitialState.line(), abstractInitialState.label()), null, INITIALSTATE);
	}

	@Override
	public State[] step(State state) {
		// With model checking on, getInitialState must already have built the abstract program.
		assert !doModelChecking || abstractProgram != null : "Step called but model checking not enabled";
		if (!doModelChecking) return super.step(state);
		// The root has no abstract state to decode, so step returns the initial states directly.
		// Compared by content because the data is an array.
		if (Arrays.equals(state.getCompressedData(), INITIALSTATE)) return toStateArray(abstractProgram.initialStates());
		PAAbstractState a_state = abstractProgram.states().extract(state);
		return toStateArray(abstractProgram.transitionRelation().image(SMTStateSet.SMTExtensionalStateSet.singleton(a_state)));
	}

	@Override
	public boolean refine(Counterexample counterexample) {
		abstractCounterexample = toList(counterexample);
		// Returns false when the counterexample is real, keeping it for replay. Returns true after
		// the new predicates have been passed to the context.
		refinement.apply(abstractCounterexample, hardware.encode(counterexample.getFormula(), abstractAtomics));
		if (refinement.counterexampleFound()) {
			// A concrete cx was found
			this.concreteCounterexample = refinement.concreteCounterexample();
			return false;
		} else {
			// No cx, apply refinement
			Set<PAPredicate> newPredicates = refinement.discoveredPredicates();
			assert !newPredicates.isEmpty() : "Spurious counterexample but no further refinement";
			context.abstraction(abstractProgram, newPredicates);
			// Some debug printing
			System.out.println("=====");
			int i = 0;
			for (PAPredicate pred : newPredicates) {
				System.out.println(i + "   " + pred);
				i++;
			}
			// Refinement done
			return true;
		}
	}
	
	@Override
	public void restore(State cdata) { }

	/************************
	 * REPLAY COUNTER EXAMPLE CONCRETIZED BUGGY EXECUTION
	 ************************/
	
	public CounterExampleStateSpace replay() {
		assert concreteCounterexample != null;
		CounterExampleStateSpace result = new CounterExampleStateSpace(this);
		State previous = null;
		Iterator<Map<SMTConcreteVariable<?>, Object>> models = concreteCounterexample.left().iterator();
		Iterator<Integer> lines = lines(concreteCounterexample.right()).iterator();
		Iterator<PAAbstractState> abstractStates = abstractCounterexample.iterator();
		while (models.hasNext()) {
			assert abstractStates.hasNext();
			assert lines.hasNext();
			Integer   line  = lines.next();
			Map<SMTConcreteVariable<?>, Object> model = models.next();
			PAAbstractState state = abstractStates.next();
			// Only the first model and models at the hardware exit line become trace states.
			// Intermediate lines are dropped, and each kept state is linked to the previous kept
			// one.
			if (previous == null || line.equals(hardware.getExitLine())) {
				State current = result.createCounterExampleState(modelToData(line, model), getFormula(state));
				result.addCounterExampleState(current, previous);
				previous = current;
			}
		}
		return result;
	}
	
	private List<Integer> lines(List<SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation> transitions) {
		// One line per model: the source of the first transition, then each transition's target.
		// For example, transitions 3→5 and 5→9 give 3, 5, 9, so the size is transitions plus one.
		// Without transitions (a violation in the initial state) the one line is that state's.
		return new AbstractList<Integer>() {
			@Override
			public Integer get(int index) {
				if (index == 0) {
					if (transitions.isEmpty()) return abstractCounterexample.get(0).line();
					return transitions.get(0).lineTransition().left();
				} else {
					return 	transitions.get(index-1).lineTransition().right();
				}
			}
			@Override
			public int size() {
				return transitions.size()+1;
			}
		};
	}
	
	/************************
	 * UTILITY FUNCTIONS
	 ************************/
	
	/**
	 * Applies abstraction using the current set of atomic invariants for model checking
	 */
	private void applyAbstraction() {
		// Convert the atomic propositions to abstract predicates 
		PAPredicate[] predicates = new PAPredicate[atomics.atomics.length];
		for (int i = 0; i < atomics.atomics.length; i++) {
			SMTConcreteAtomicProposition invariant = hardware.encode(atomics.atomics[i]);
			predicates[i] = context.atomicPropositionToPredicate(hardware.getConcreteProgram(), invariant);
		}
		// apply abstraction
		Pair<PAAbstractProgram, PAAbstractVariable[]> abstraction = context.abstraction(hardware.getConcreteProgram(), predicates);
		abstractProgram = abstraction.left();
		this.abstractAtomics = abstraction.right();
		abstractInitialState = context.abstraction(abstractProgram.states(), hardware.getInitialState());
		refinement = new PAGiacobbe(context, abstractProgram);
		abstractPreAtomics = new Const[atomics.atomics.length];
		int i = 0;
		for (PAAbstractVariable atomic : abstractAtomics) {
			abstractPreAtomics[i++] = atomic.pre();
		}
		System.out.println("(3) Abstraction applied!");
	}
	
	/**
	 * Transforms a set of states into an array of states
	 * @param set set to transform
	 * @return translated array
	 */
	private State[] toStateArray(Set<PAAbstractState> set) {
		// Reuses the shared scratch list, so calls must not overlap. The returned array is a new
		// copy.
		array.clear();
		for (PAAbstractState next : set) {
			Set<PAAbstractVariable> label = next.label();
			byte[] nextCdata     = next.serialize();
			FormulaStatus[] formula = toFormula(next.line(), label);
			State output = new State(formula, null, nextCdata);
			array.add(output);
		}
		return array.toArray(new State[array.size()]);
	}
	
	/**
	 * Returns a new array of boolean values indicating the satisfaction of labeled atomic propositions in an abstract state
	 * @param state abstract state
	 * @return boolean values 
	 */
	private FormulaStatus[] getFormula(PAAbstractState state) {
		return toFormula(state.line(), state.label());
	}
	
	/**
	 * Returns a new array of boolean values indicating the satisfaction of labeled atomic propositions in an abstract state
	 * @param line line
	 * @param label list of atomic propositions that hold if and only if they are in the label
	 * @return boolean values 
	 */
	private FormulaStatus[] toFormula(Integer line, Set<PAAbstractVariable> label) {
		// Only the initial state and cycle ends (the exit line) are judged. A state between
		// statements takes the atomics of the initial state, which the root has already judged.
		if (!line.equals(hardware.getExitLine())) label = abstractInitialState.label();
		// Each atomic writes its own formulaElementID slot. Other slots keep the values from
		// getNewArray.
		FormulaStatus[] result = FormulaStatus.getNewArray(formulaSize);
		for (int i = 0; i < atomics.atomics.length; i++) {
			if (label.contains(abstractAtomics[i])) {
				result[atomics.atomics[i].formulaElementID] = FormulaStatus.TRUE;
			} else {
				result[atomics.atomics[i].formulaElementID] = FormulaStatus.FALSE;
			}
		}
		return result;
	}
	
	/**
	 * Returns a list of abstract states representing a counterexample
	 * @param counterexample counterexample to convert
	 * @return list of abstract states
	 */
	private LinkedList<PAAbstractState> toList(Counterexample counterexample) {
		return toList(counterexample.getStateSpace());
	}
	
	/**
	 * Returns a list of abstract states representing a counterexample
	 * @param counterexample counterexample state space to convert
	 * @return list of abstract states
	 */
	private LinkedList<PAAbstractState> toList(CounterExampleStateSpace counterexample) {
		LinkedList<PAAbstractState> list = new LinkedList<>();
		State current = counterexample.getInitialState();
		// The sentinel root is skipped, so the list starts at its first successor and lines up
		// with the concrete models in replay.
		assert Arrays.equals(current.getCompressedData(), INITIALSTATE) : "Initial state is not initial state";
		while (true) {
			long[] nextNames = current.getSuccessors();
			// If assertions are off and there are several successors, only the first is followed.
			assert nextNames.length <= 1 : "The counterexample (of an invariant) is not a sequence";
			if (nextNames.length == 0) {
				current = null;
			} else {
				current = counterexample.getState(nextNames[0]);
				PAAbstractState abstractState = abstractProgram.states().extract(current);
				list.add(abstractState);
			}
			if (current == null) break;
		}
		// A violation in the root itself: the root stands for the abstract initial state.
		if (list.isEmpty()) list.add(abstractInitialState);
		return list;
	}
	
	/**
	 * Transforms an SMT model into data  
	 * @param line line
	 * @param model to transform
	 */
	private byte[] modelToData(Integer line, Map<SMTConcreteVariable<?>, Object> model) {
		PlcSMTHardware hardware = this.hardware;
		PlcVariable.FunctionBlock block = hardware.getMainProgramOrganizationInstance();
		// Overwrites the leaves of the main instance in place before saving. Variables missing
		// from the model become the top element, meaning unconstrained.
		block.forEachAbstractValueLeaf(leaf -> {
			SMTConcreteVariable<?> variable = hardware.getVariable(leaf.getFullyQualifiedName());
			Object value = model.get(variable);
			if (value != null) {
				// Model values must be Long, because they are converted with fromLong.
				assert value instanceof Long : "Only long values are supported";
				leaf.assignValue(new PlcOperand.AbstractValueOp(hardware.getAbstractionDomain().fromLong((long)value), leaf.getType()));
			} else {
				leaf.assignValue(new PlcOperand.AbstractValueOp(hardware.getAbstractionDomain().getTopElement(leaf), leaf.getType()));
			}
		});
		return compressor.compress(hardware.save());
	}
}
