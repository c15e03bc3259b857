/*
 * Defines state sets that extend java.util.Set with intersection, in three kinds: extensional sets
 * backed by a concrete collection, intensional sets described by variables and a Bool formula, and
 * sets tied to one line.
 */
package arcade.simulator.smt;

import arcade.util.solvers.z3.Sort;
import arcade.util.solvers.z3.Term;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public interface SMTStateSet<S extends SMTState> extends Set<S> {
    
    SMTStateSet<S> intersection(final SMTStateSet<S> set);
    
    abstract static class SMTExtensionalStateSet<S extends SMTState>
        extends AbstractSet<S> implements SMTStateSet<S> {
    
        /**
         * Wraps Collections.singleton so the result also offers intersection; it holds exactly the
         * one given state.
         */
        public static <S extends SMTState>
        SMTExtensionalStateSet<S> singleton(final S state) {
            
            final Set<S> singleton = Collections.singleton(state);
            
            return new SMTExtensionalStateSet<S>() {
                
                @Override
                public Iterator<S> iterator() {
                    
                    return singleton.iterator();
                    
                }

                @Override
                public int size() {
                    
                    return singleton.size();
                    
                }
                
            };
            
        }
        
        @Override
        public SMTStateSet<S> intersection(SMTStateSet<S> other) {
            
            // Copies this set into a HashSet before retainAll, so the result is a snapshot: later
            // changes to either set do not show in it, and matching relies on the states' equals
            // and hashCode.
            final Set<S> intersection = new HashSet<>(this);
            
            intersection.retainAll(other);
            
            // The anonymous subclass inherits contains from AbstractSet, which walks the iterator,
            // so lookups are linear in the result's size.
            return new SMTExtensionalStateSet<S>() {

                @Override
                public Iterator<S> iterator() {
                    
                    return intersection.iterator();
                    
                }

                @Override
                public int size() {
                    
                    return intersection.size();
                    
                }
                
            };
            
        }

    }
    
    public static interface SMTIntensionalStateSet<S extends SMTState> extends SMTStateSet<S> {
        
        Set<? extends SMTVariable<?>> variables();
                
        Term<Sort.Bool> formula();
        
    }

    public static interface SMTLineStateSet<S extends SMTState> extends SMTStateSet<S> {
        
        Integer line();
        
    }
    
}
