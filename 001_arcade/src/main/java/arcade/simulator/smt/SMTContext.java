/*
 * Holds one solver context, created with model generation enabled, and a single solver reused for
 * every satisfiability query. Because check() clears that solver before each query, calls are
 * independent but share one mutable solver.
 */
package arcade.simulator.smt;

import arcade.util.ImmutableMap;
import arcade.util.solvers.z3.Context;
import arcade.util.solvers.z3.Solver;
import arcade.util.solvers.z3.Sort;
import arcade.util.solvers.z3.Term;

public final class SMTContext {

	private final Context ctx;
	private final Solver solver;

	public SMTContext() {
		ctx = new Context(new ImmutableMap<String, String>() {
	        {
	        	entry("PP_BV_LITERALS", "false");
	        	entry("MODEL", "true");
	        }
	    });
	    solver = ctx.mkSolver();
	}

	/**
	 * Returns the current version of the solver.
	 */
    public String getSolverVersion() {
        return new StringBuilder().append("Z3 v").append(Context.getVersion()).toString();
    }

    public Context z3Context() {
    	return ctx;
    }

    /**
     * Executes a satisfiability query to the solver.
     */
    Boolean check(Term<Sort.Bool> formula) {
        // Clearing first drops assertions from any earlier query so only this formula is tested.
        solver.clear();
        solver.add(formula);
        return solver.check();
    }

}
