/*
 * Wraps a SpecAutomaton specification for the error-localization base class; its check reports
 * false for every neighbor and state.
 */
package arcade.simulator.plc.errorlocalizationRef.implLogics;

import arcade.modelchecker.spamc.SpecAutomaton;
import arcade.simulator.plc.errorlocalizationRef.ErrorLocLogicSupport;
import arcade.simulator.plc.errorlocalizationRef.comparison.Neighbor;
import arcade.statespace.elements.State;

public class SpaErrorLogicSupport extends ErrorLocLogicSupport<SpecAutomaton> {
    /**
     * C'tor.
     *
     * @param specification The specification.
     */
    public SpaErrorLogicSupport(SpecAutomaton specification) {
        // Gives the automaton to the base class as its specification.
        super(specification);
    }

    @Override
    public boolean check(Neighbor n, State s) {
        return false;
    }
}
