/*
 * Counterexample for a conjunction spec automaton that also carries the active automaton bitsets
 * of each product trace state; getAutomaton casts the formula handed to the superclass back to
 * that automaton type.
 */
package arcade.modelchecker.spamc;

import arcade.modelchecker.Counterexample;
import arcade.simulator.Simulator;
import arcade.statespace.CounterExampleStateSpace;

import java.util.BitSet;
import java.util.Map;

public class SpaCounterexample extends Counterexample {
    private Map<Long, BitSet> statesOfProductTrace;

    public SpaCounterexample(final CounterExampleStateSpace stateSpace, final Simulator hardwareSimulator,
            final ConjunctionSpecAutomaton automaton, final boolean isWitness, final Map<Long, BitSet> statesOfProductTrace) {
        super(stateSpace, hardwareSimulator, automaton, isWitness);

        this.statesOfProductTrace = statesOfProductTrace;
    }

    public ConjunctionSpecAutomaton getAutomaton() {
        return (ConjunctionSpecAutomaton) getFormula();
    }

    public Map<Long, BitSet> getStatesOfProductTrace() {
        return this.statesOfProductTrace;
    }
}
