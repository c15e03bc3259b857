/*
 * A state exposes a set of atomic propositions and an Integer line.
 */
package arcade.simulator.smt;

import java.util.Set;

public interface SMTState {
    
    Set<? extends SMTAtomicProposition> label();
    
    Integer line();
    
}
