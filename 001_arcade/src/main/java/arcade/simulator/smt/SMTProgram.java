/*
 * Describes a program by its state set, initial states and transition relation.
 */
package arcade.simulator.smt;

public interface SMTProgram {

    SMTStateSet<? extends SMTState> states();

    SMTStateSet<? extends SMTState> initialStates();

    SMTTransitionRelation<? extends SMTState> transitionRelation();
    
}
