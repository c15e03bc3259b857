package arcade.util.solvers.z3;

import java.util.AbstractList;
import java.util.List;
import java.util.Map;

public final class Tactic {
    static final Z3Library Z3 = Z3Library.INSTANCE;
    private final Z3Library.Z3Context ctx;
    private final Z3Library.Z3Tactic ptr;

    Tactic(final Z3Library.Z3Context ctx, final String name) {
        this.ptr = Z3.mkTactic(ctx, name);
        // The tactic from mkTactic gets exactly one reference, owned by this object and released
        // in finalize.
        Context.incRef(ctx, ptr);
        this.ctx = ctx;
    }

    static Tactic skip(Z3Library.Z3Context ctx) {
        Z3Library.Z3Tactic ptr = Z3.tacticSkip(ctx);
        Context.incRef(ctx, ptr);

        Tactic skip = new Tactic(ctx, ptr);

        Context.decRef(ctx, ptr);
        return skip;
    }

    Tactic(final Z3Library.Z3Context ctx, final Z3Library.Z3Tactic ptr) {
        // Takes this wrapper's own reference. A caller that produced ptr still holds its own,
        // which is why every factory below brackets the new Tactic with incRef and decRef.
        Context.incRef(ctx, ptr);
        this.ctx = ctx;
        this.ptr = ptr;
    }

    Z3Library.Z3Context ctx() {
        return ctx;
    }

    Z3Library.Z3Tactic ptr() {
        return ptr;
    }

    @Override
    protected void finalize() throws Throwable {
        Context.decRef(ctx(), ptr());
        super.finalize();
    }

    /**
     * Creates a solver from this tactic
     */
    public Solver solver() {
        Z3Library.Z3Solver ptr = Z3.mkSolverFromTactic(ctx(), ptr());
        Context.incRef(ctx(), ptr);

        Solver result = new Solver(ctx(), ptr);

        Context.decRef(ctx(), ptr);
        return result;
    }

    /**
     * Combinator that applies first this tactic, and if it fails, then applies t2.
     */
    public Tactic orElse(final Tactic t2) {
        Z3Library.Z3Tactic ptr = Z3.tacticOrElse(ctx(), ptr(), t2.ptr());
        Context.incRef(ctx(), ptr);

        Tactic result = new Tactic(ctx(), ptr);

        Context.decRef(ctx(), ptr);
        return result;
    }

    /**
     * Combinator that applies this tactic to a goal until it fails, up to Integer.MAX_VALUE times.
     */
    public Tactic repeat() {
        // Integer.MAX_VALUE gives no practical cap, so only failure of the tactic ends the
        // repetition.
        return repeat(Integer.MAX_VALUE);
    }

    /**
     * Combinator that applies this tactic to a goal until it fails, up to at most "max" times.
     * 
     * @param max
     *            The maximum number of times
     */
    public Tactic repeat(final int max) {
        Z3Library.Z3Tactic ptr = Z3.tacticRepeat(ctx(), ptr(), max);
        Context.incRef(ctx(), ptr);

        Tactic result = new Tactic(ctx(), ptr);

        Context.decRef(ctx(), ptr);
        return result;
    }

    /**
     * Combinator that applies this tactic to a given goal but only with ms milliseconds of time, and cancels it after
     * that delay.
     * 
     * @param ms
     *            the maximum time in milliseconds
     */
    public Tactic tryFor(int ms) {
        Z3Library.Z3Tactic ptr = Z3.tacticTryFor(ctx(), ptr(), ms);
        Context.incRef(ctx(), ptr);

        Tactic result = new Tactic(ctx(), ptr);

        Context.decRef(ctx(), ptr);
        return result;
    }

    /**
     * Creates a tactic that applies this tactic to the given goal and the t tactic to all subgoals of the result.
     * 
     * @param t
     *            the next tactic
     */
    public Tactic then(final Tactic t) {
        Z3Library.Z3Tactic ptr = Z3.tacticAndThen(ctx(), ptr(), t.ptr());
        Context.incRef(ctx(), ptr);

        Tactic result = new Tactic(ctx(), ptr);

        Context.decRef(ctx(), ptr);
        return result;
    }

    /**
     * Add a set of parameters to a given tactic.
     * 
     * @param parameters
     *            the set of parameters to add
     */
    public Tactic with(Map<String, Object> parameters) {
        Z3Library.Z3Params params = Z3.mkParams(ctx());
        // params must hold a reference while it is filled and passed to tacticUsingParams. It is
        // released only after the new tactic pointer has been obtained.
        Context.incRef(ctx(), params);

        Context.mapToParams(ctx(), parameters, params);

        Z3Library.Z3Tactic ptr = Z3.tacticUsingParams(ctx(), ptr(), params);
        Context.incRef(ctx(), ptr);

        Context.decRef(ctx(), params);
        Tactic result = new Tactic(ctx(), ptr);

        Context.decRef(ctx(), ptr);
        return result;
    }

    /**
     * Applies this tactic to the Goal g.
     */
    public List<Goal> apply(final Goal g) {
        Z3Library.Z3ApplyResult res = Z3.tacticApply(ctx(), ptr(), g.ptr());
        // Keeps res alive until the returned list has taken its own reference.
        Context.incRef(ctx(), res);

        List<Goal> result = apply(res);

        Context.decRef(ctx(), res);
        return result;
    }

    /**
     * Wraps a Z3ApplyResult into a list of goals.
     */
    private List<Goal> apply(final Z3Library.Z3ApplyResult res) {
        return new AbstractList<Goal>() {
            {
                // The list takes its own reference to res so it stays valid after apply(Goal)
                // drops its temporary one. That reference is released in this list's finalize.
                Context.incRef(ctx(), res);
            }

            @Override
            public Goal get(int index) {
                // Each call wraps the subgoal in a new Goal, so two gets of the same index give
                // distinct objects.
                Z3Library.Z3Goal ptr = Z3.applyResultGetSubgoal(ctx(), res, index);
                Context.incRef(ctx(), ptr);

                Goal result = new Goal(ctx(), ptr);

                Context.decRef(ctx(), ptr);
                return result;
            }

            @Override
            public int size() {
                // Read from the native result on each call. The list is read-only, since
                // AbstractList's add, set and remove are left unsupported.
                return Z3.applyResultGetNumSubgoals(ctx(), res);
            }

            @Override
            public String toString() {
                return Z3.applyResultToString(ctx(), res);
            }

            @Override
            protected void finalize() throws Throwable {
                Context.decRef(ctx(), res);
                super.finalize();
            }
        };
    }
}
