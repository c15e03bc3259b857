/*
 * Adapts a CTL formula to the error-localization base class: check evaluates the formula at one
 * state, and resolveBadIntermediateTrace returns the intermediate steps of a counterexample's
 * final transition.
 */
package arcade.simulator.plc.errorlocalizationRef.implLogics;

import arcade.modelchecker.Counterexample;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.simulator.plc.errorlocalizationRef.CounterExampleUtils;
import arcade.simulator.plc.errorlocalizationRef.ErrorLocLogicSupport;
import arcade.simulator.plc.errorlocalizationRef.comparison.Neighbor;
import arcade.statespace.elements.CounterExampleState;
import arcade.statespace.elements.IntermediateState;
import arcade.statespace.elements.State;

import java.util.ArrayList;
import java.util.List;

public class CTLErrorLogicSupport extends ErrorLocLogicSupport<CtlFormula> {
    /**
     * C'tor.
     *
     * @param specification The specification.
     */
    public CTLErrorLogicSupport(CtlFormula specification) {
        super(specification);
    }

    @Override
    public boolean check(Neighbor n, State s) {
        // The proposition tree is resolved against s just before the root's status is read from s,
        // so the result refers to this state.
        CounterExampleUtils.resolveProposition(specification.getCTLTreeRootNode(), s);
        return s.getFormulaStatus()[specification.getCTLTreeRootNode().formulaElementID].isTrue();
    }

    /**
     * Generates the bad path from the counter example
     *
     * @param counterexample The counterexample
     * @return the trace of the bad path.
     */
    public List<IntermediateState> resolveBadIntermediateTrace(Counterexample counterexample) {
        // Takes only the first successor at each step until reaching a state with no successors,
        // with pre one step behind; for A→B→C this ends with pre = B and s = C.
        State pre = null,
                s = counterexample.getStateSpace().getInitialState();
        while (s.getSuccessors().length > 0) {
            pre = s;
            s = counterexample
                    .getStateSpace()
                    .getState(s.getSuccessors()[0]);
        }
        // If the initial state has no successors, the trace is empty.
        if (pre == null) {
            return new ArrayList<>();
        }
        // Only the last transition's steps are returned, and pre must be a CounterExampleState or
        // the cast throws.
        return ((CounterExampleState) pre).getIntermediateTraceTo(s);
    }

}
