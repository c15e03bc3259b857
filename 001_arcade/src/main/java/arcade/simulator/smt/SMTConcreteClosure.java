/*
 * Supplies SMTClosure with concrete-variable machinery: aligned pre/post/aux constant lists,
 * concrete sets and maps, and merged transitions that keep every instruction of their path. apply
 * takes a whole program, sets up the variable lists from its state domain, closes the entry
 * transitions, and rebuilds the program around the result. The three nested subclasses differ only
 * in which merge policy close selects.
 */
package arcade.simulator.smt;

import arcade.simulator.Instruction;
import arcade.simulator.smt.SMTConcreteStateDomain.SMTConcreteSymbolDomain;
import arcade.simulator.smt.SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation;
import arcade.simulator.smt.SMTTransitionRelation.SMTLineTransitionRelation;
import arcade.util.Pair;
import arcade.util.StackSet;
import arcade.util.solvers.z3.Const;
import arcade.util.solvers.z3.Sort;
import arcade.util.solvers.z3.Sort.Bool;
import arcade.util.solvers.z3.Term;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SMTConcreteClosure extends 
	SMTClosure<SMTState, SMTConcreteLineTransitionRelation> {

	private SMTConcreteStateDomain stateDomain;
	private List<Const<?>> preVariables;
	private List<Const<?>> postVariables;
	private List<Const<?>> auxVariables;
	
	/**
	 * stateDomain and the variable lists must be set before super.apply runs, because closure and
	 * newTransitionRelation read them. The offset, states and initial states carry over unchanged.
	 */
	public SMTConcreteProgram apply(final SMTConcreteProgram program) {
		this.stateDomain = program.states();
		initVariables();
		final SMTConcreteTransitionRelation closedTransitionRelation = new SMTConcreteTransitionRelation(
				super.apply(program.transitionRelation().entry()), program.transitionRelation().offset());
		return new SMTConcreteProgram(program.states(), program.initialStates(), 
				closedTransitionRelation);
	}
	
	/**
	 * All three arrays are filled in one pass over the same iteration, so index i names one
	 * variable in each list, as the quantifier step needs.
	 */
	private void initVariables() {
		final SMTConcreteSymbolDomain domain = stateDomain.variables();
		final Const<?>[] preVariables = new Const[domain.size()];
		final Const<?>[] postVariables = new Const[domain.size()];
		final Const<?>[] auxVariables = new Const[domain.size()];
		int i = 0;
		for (SMTConcreteVariable<?> variable : stateDomain.variables()) {
			preVariables[i] = variable.pre();
			postVariables[i] = variable.post();
			// The auxiliary copy takes the variable's sort and a name derived from its identifier,
			// standing for the intermediate state between two merged steps.
			auxVariables[i] = new Const(variable.sort(), variable.identifier() + "(AUX)");
			i++;
		}
		this.preVariables = Arrays.asList(preVariables);
		this.postVariables = Arrays.asList(postVariables);
		this.auxVariables = Arrays.asList(auxVariables);
	}

	protected SMTConcreteClosure(SMTContext context) {
		super(context);
	}

	@Override
	protected Set<SMTConcreteLineTransitionRelation> newTransitionRelationSet() {
		return SMTConcreteLineTransitionRelation.newSet();
	}

	@Override
	protected <V> Map<SMTConcreteLineTransitionRelation, V> newTransitionRelationMap() {
		return SMTConcreteLineTransitionRelation.newMap();
	}

	@Override
	protected StackSet<SMTConcreteVariable<Sort>> newVariableStackSet() {
		return SMTConcreteVariable.newStackSet();
	}

	@Override
	protected SMTConcreteLineTransitionRelation newTransitionRelation(
			List<SMTConcreteLineTransitionRelation> path, 
			Pair<Integer, Integer> lineTransition,
			Set<? extends SMTVariable<?>> domain, 
			Set<SMTConcreteLineTransitionRelation> previous,
			Term<Bool> formula, Set<SMTConcreteLineTransitionRelation> next) {
		final Set<SMTConcreteVariable<?>> symbolDomain = (Set<SMTConcreteVariable<?>>)(Set)domain;
		final ArrayList<Pair<Integer, ? extends Instruction>> instructions = new ArrayList<>(path.size());
		// Instructions are concatenated in path order, so the merged transition lists the first
		// step's instructions first.
		for(SMTConcreteLineTransitionRelation transition : path) {
			instructions.addAll(transition.instructions());
		}
		return new SMTConcreteLineTransitionRelation(smtContext(), stateDomain, lineTransition,
				symbolDomain, previous, formula, next, instructions);
	}

	@Override
	protected List<Const<?>> preVariables() {
		return preVariables;
	}

	@Override
	protected List<Const<?>> postVariables() {
		return postVariables;
	}

	@Override
	protected List<Const<?>> auxVariables() {
		return auxVariables;
	}
	
	/**
	 * Merges only links where the source has one successor and the target has one predecessor.
	 */
	public static final class SMTConcreteGraphClosure extends SMTConcreteClosure {
		public SMTConcreteGraphClosure(SMTContext smtContext) {
			super(smtContext);
		}
		@Override
		protected boolean close(SMTLineTransitionRelation<SMTState> from, SMTLineTransitionRelation<SMTState> to) {
			return closeGraph(from, to);
		}
	}
	
	/**
	 * Merges whenever the source has a single successor.
	 */
	public static final class SMTConcreteTreeClosure extends SMTConcreteClosure {
		public SMTConcreteTreeClosure(SMTContext smtContext) {
			super(smtContext);
		}
		@Override
		protected boolean close(SMTLineTransitionRelation<SMTState> from, SMTLineTransitionRelation<SMTState> to) {
			return closeTree(from, to);
		}
	}
	
	/**
	 * Merges every successor not already on the path, stopping only at loops.
	 */
	public static final class SMTConcreteLinearClosure extends SMTConcreteClosure {
		public SMTConcreteLinearClosure(SMTContext smtContext) {
			super(smtContext);
		}
		@Override
		protected boolean close(SMTLineTransitionRelation<SMTState> from, SMTLineTransitionRelation<SMTState> to) {
			return closeLinear(from, to);
		}
	}
}
