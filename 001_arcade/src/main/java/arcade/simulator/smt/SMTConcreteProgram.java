/*
 * Immutable bundle of a concrete state domain, its initial states and its transition relation, as
 * rebuilt by SMTConcreteClosure.apply.
 */
package arcade.simulator.smt;

import arcade.simulator.smt.SMTStateSet.SMTIntensionalStateSet;

public final class SMTConcreteProgram implements SMTProgram {

	
	
	private final SMTConcreteStateDomain states;
	private final SMTConcreteStateSet initialStates;
	private final SMTConcreteTransitionRelation transitionRelation;

	SMTConcreteProgram(SMTConcreteStateDomain states,
			SMTConcreteStateSet initialStates,
			SMTConcreteTransitionRelation transitionRelation) {
		this.states = states;
		this.initialStates = initialStates;
		this.transitionRelation = transitionRelation;
	}

	/**
	 * Accepts the general state-set type and narrows it to a concrete domain; a different
	 * implementation fails the assertion, or the cast when assertions are off.
	 */
	SMTConcreteProgram(SMTIntensionalStateSet<SMTState> states,
			SMTConcreteStateSet initialStates,
			SMTConcreteTransitionRelation transitionRelation) {
		assert states instanceof SMTConcreteStateDomain : "Invalid states";
		this.states = (SMTConcreteStateDomain) states;
		this.initialStates = initialStates;
		this.transitionRelation = transitionRelation;
	}

	@Override
	public SMTConcreteTransitionRelation transitionRelation() {
		return transitionRelation;
	}

	@Override
	public SMTConcreteStateSet initialStates() {
		return initialStates;
	}

	@Override
	public SMTConcreteStateDomain states() {
		return states;
	}
}
