/*
 * Gives each variable two constants of its sort, pre() and post().
 */
package arcade.simulator.smt;

import arcade.util.solvers.z3.Const;
import arcade.util.solvers.z3.Sort;

public interface SMTVariable<S extends Sort> {

    Const<S> pre();
    
    Const<S> post();
    
    S sort();
    
}
