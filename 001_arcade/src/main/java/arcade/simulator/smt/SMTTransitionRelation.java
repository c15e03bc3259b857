/*
 * Describes a transition relation over states as a binary relation. It offers forward and backward
 * images of one state, of a set of states or of the whole relation. It comes in two kinds: one
 * given by variables and a Bool formula, and one given by line pairs linked to neighbouring
 * relations.
 */
package arcade.simulator.smt;

import arcade.util.BinaryRelation;
import arcade.util.Pair;
import arcade.util.solvers.z3.Sort;
import arcade.util.solvers.z3.Term;

import java.util.Set;

public interface SMTTransitionRelation<S extends SMTState> extends BinaryRelation<S,S> {
    
    SMTStateSet<S> image();
    
    SMTStateSet<S> image(S state);
    
    SMTStateSet<S> image(Set<S> states);
    
    SMTStateSet<S> inverseImage();
    
    SMTStateSet<S> inverseImage(S state);
    
    SMTStateSet<S> inverseImage(Set<S> states);
    
    Set<Pair<S, S>> intersection(Set<Pair<S, S>> e);
    
    public static interface SMTIntensionalTransitionRelation<S extends SMTState>
        extends SMTTransitionRelation<S> {

        Set<? extends SMTVariable<?>> variables();
        
        Term<Sort.Bool> formula();
        
    }
    
    public static interface SMTLineTransitionRelation<S extends SMTState>
                            extends SMTTransitionRelation<S> {
                
        Pair<Integer, Integer> lineTransition();
        
        Set<? extends SMTLineTransitionRelation<S>> previous();
        
        Set<? extends SMTLineTransitionRelation<S>> next();

    }
    
}
