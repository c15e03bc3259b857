/*
 * Holds a program's state domain, initial states and transition relation as passed to the
 * package-private constructor, and returns them unchanged. The return types are narrowed to the PA
 * classes, so callers need no casts.
 */
package arcade.simulator.smt.pa;

import arcade.simulator.smt.SMTProgram;

public class PAAbstractProgram implements SMTProgram {
    
    private final PAAbstractStateDomain states;

    private final PAAbstractStateSet initialStates;
    
    private final PAAbstractTransitionRelation transitionRelation;
    
    /**
     * No null checks; the three parts are stored as they are.
     */
    PAAbstractProgram(PAAbstractStateDomain states, PAAbstractStateSet initialStates, PAAbstractTransitionRelation transitionRelation) {
        
        this.states = states;
        
        this.initialStates = initialStates;
        
        this.transitionRelation = transitionRelation;
        
    }

    @Override
    public PAAbstractStateSet initialStates() {

        return initialStates;

    }

    @Override
    public PAAbstractTransitionRelation transitionRelation() {

        return transitionRelation;

    }

    @Override
    public PAAbstractStateDomain states() {

        return states;

    }

}
