/*
 * Wraps an LtlFormula specification for the error-localization base class; its check reports false
 * for every neighbor and state.
 */
package arcade.simulator.plc.errorlocalizationRef.implLogics;

import arcade.parser.ptltl.LtlFormula;
import arcade.simulator.plc.errorlocalizationRef.ErrorLocLogicSupport;
import arcade.simulator.plc.errorlocalizationRef.comparison.Neighbor;
import arcade.statespace.elements.State;

public class PtLTLErrorLogicSupport extends ErrorLocLogicSupport<LtlFormula> {
    /**
     * C'tor.
     *
     * @param specification The specification.
     */
    public PtLTLErrorLogicSupport(LtlFormula specification) {
        // Gives the formula to the base class as its specification.
        super(specification);
    }

    @Override
    public boolean check(Neighbor n, State s) {
        return false;
    }
}
