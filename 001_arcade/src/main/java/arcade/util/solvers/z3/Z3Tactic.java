package arcade.util.solvers.z3;

import java.util.Map;

/**
 * Tactic is backend engine that processes goals (constraint system) and returns AST objects, 
 * if model is generated returns a satisfiable formula, an insatisfiability certain or a model es sat. 
 * 
 *
 */

public final class Z3Tactic {
    private static final Z3Header LIB = Z3Header.INSTANCE;
    private final Z3Header.Z3Context contextPointer;
    private Z3Header.Z3Tactic tacticPointer;

    Z3Header.Z3Context getContextPointer() {
        return this.contextPointer;
    }

    Z3Header.Z3Tactic getTacticPointer() {
        return this.tacticPointer;
    }

    /**
     * Takes this wrapper's own reference on the tactic, which finalize releases. Callers may drop
     * their temporary reference as soon as construction returns.
     */
    Z3Tactic(Z3Header.Z3Tactic tacticPointer, Z3Header.Z3Context contextPointer) {
        this.contextPointer = contextPointer;
        this.tacticPointer = tacticPointer;
        Z3Context.incRef(getContextPointer(), getTacticPointer());
        this.checkError();
    }
    
    
    @Override 
    protected void finalize() throws Throwable {
        if(this.tacticPointer != null) {
            Z3Context.decRef(getContextPointer(), getTacticPointer());
            this.checkError();
            this.tacticPointer = null;
        }
        super.finalize();
    }

    /**
     * The temporary reference keeps the native result alive while the wrapper is built. It is
     * dropped afterwards, so the returned object must hold its own reference, as the Z3Tactic
     * constructor does.
     */
    public Z3ApplyResult apply(Z3Goal g) {
        Z3Header.Z3ApplyResult pointer = null;
        pointer = LIB.tacticApply(getContextPointer(), getTacticPointer(), g.getGoalPointer());
        Z3Context.incRef(getContextPointer(), pointer);
        this.checkError();
        Z3ApplyResult result = new Z3ApplyResult(pointer, getContextPointer());
        Z3Context.decRef(getContextPointer(), pointer);
        return result;
    }
    
    /**
     * @brief Return a solver associated with the given tactic <tt>t</tt>.
     * The {@code solver} will be created using the given tactic. It will only answer {@code sat}
     * if the goal is satisfiable (if the given tactic is a complete decision procedure).
     * It will only answer {@code unsat} if the goal is unsatisfiable (if the given tactic
     * is a refutation procedure).
     * Furthermore, {@code Z3_solver_check_assumptions} is not supported.
     * (param ctx logical context).
     * (param t tactic).
     * 
     * <p>{@code def_API('Z3_mk_solver_from_tactic', SOLVER, (_in(CONTEXT), _in(TACTIC))) }</p>
     */
    public Z3Solver solver() {
        Z3Header.Z3Solver pointer = LIB.mkSolverFromTactic(getContextPointer(), getTacticPointer());
        Z3Context.incRef(getContextPointer(), pointer);
        Z3Solver result = new Z3Solver(pointer, getContextPointer());
        Z3Context.decRef(getContextPointer(), pointer);
        return result;
    }
    
    /**
     * @brief Return a tactic that applies {@code t2} to a given goal if the first goal tactic fails.
     * (param ctx logical context).
     * (param t1 tactic).
     * (param t2 tactic).
     * 
     * (pre Z3_is_tactic(ctx, t1)).
     * (pre Z3_is_tactic(ctx, t2)).
     * 
     * (ensures Z3_is_tactic(ctx, result)). 
     * <p>{@code def_API('Z3_tactic_or_else', TACTIC, (_in(CONTEXT), _in(TACTIC), _in(TACTIC))) }</p>
     */
    public Z3Tactic orElse(Z3Tactic t2) {
        // t2's pointer is passed with this tactic's context, so t2 must have been created in the
        // same context.
        Z3Header.Z3Tactic pointer = LIB.tacticOrElse(getContextPointer(), getTacticPointer(), t2.getTacticPointer());
        Z3Context.incRef(getContextPointer(), pointer);
        this.checkError();
        Z3Tactic result = new Z3Tactic(pointer, getContextPointer());
        Z3Context.decRef(getContextPointer(), pointer);
        return result;
    }
    
    /**
     * @brief Return a tactic that keeps applying this tactic to a given goal, at most {@code max} times.
     * 
     * (param ctx logical context).
     * (param t tactic).
     * (param max maximum number of iterations.)
     * 
     * (pre Z3_is_tactic(ctx, t)).
     * 
     * (ensures Z3_is_tactic(ctx, result)). 
     * <p>{@code def_API('Z3_tactic_repeat', TACTIC, (_in(CONTEXT), _in(TACTIC), _in(UINT))) }</p>
     */
    public Z3Tactic repeat(int max) {
        // max goes to an unsigned native parameter; keep it non-negative, the same rule fill
        // asserts for unsigned values.
        Z3Header.Z3Tactic pointer = LIB.tacticRepeat(getContextPointer(), getTacticPointer(), max);
        Z3Context.incRef(getContextPointer(), pointer);
        this.checkError();
        Z3Tactic result = new Z3Tactic(pointer, getContextPointer());
        Z3Context.decRef(getContextPointer(), pointer);
        return result;
    }
    
    /**
     * @brief Return a tactic that applies {@code t} to a goal for {@code ms} milliseconds.
     * If {@code t} does not terminate in {@code ms} milliseconds, then it fails. 
     * 
     * (param ctx logical context).
     * (param t tactic).
     * (param ms timeout (in milliseconds)).
     * 
     * (pre Z3_is_tactic(ctx, t)).
     * 
     * (ensures Z3_is_tactic(ctx, result)). 
     * <p>{@code def_API('Z3_tactic_try_for', TACTIC, (_in(CONTEXT), _in(TACTIC), _in(UINT))) }</p>
     */
    public Z3Tactic tryFor(int ms) {
        // ms goes to an unsigned native parameter and should be non-negative.
        Z3Header.Z3Tactic pointer = LIB.tacticTryFor(getContextPointer(), getTacticPointer(), ms);
        Z3Context.incRef(getContextPointer(), pointer);
        this.checkError();
        Z3Tactic result = new Z3Tactic(pointer, getContextPointer());
        Z3Context.decRef(getContextPointer(), pointer);
        return result;
    }
    
    /**
     * @brief Return a tactic that applies t2 to all subgoals created by t1. Sequential composition.
     * (param ctx logical context).
     * (param t1 tactic).
     * (param t2 tactic).
     * 
     * (pre Z3_is_tactic(ctx, t1)).
     * (pre Z3_is_tactic(ctx, t2)).
     * 
     * (ensures Z3_is_tactic(ctx, result)). 
     * <p>{@code def_API('Z3_tactic_and_then', TACTIC, (_in(CONTEXT), _in(TACTIC), _in(TACTIC))) }</p>
     */
    public Z3Tactic then(Z3Tactic t) {
        Z3Header.Z3Tactic pointer = LIB.tacticAndThen(getContextPointer(), getTacticPointer(), t.getTacticPointer());
        Z3Context.incRef(getContextPointer(), pointer);
        this.checkError();
        Z3Tactic result = new Z3Tactic(pointer, getContextPointer());
        Z3Context.decRef(getContextPointer(), pointer);
        return result;
    }
    
    /**
     * The params object is referenced before it is filled and released only after
     * tacticUsingParams has used it. Releasing it earlier could free it while it is still needed.
     * An empty map yields a tactic with no parameters set.
     */
    public Z3Tactic with(Map<java.lang.String, Object> parameters) {
    	Z3Header.Z3Params params = LIB.mkParams(getContextPointer());
        Z3Context.incRef(getContextPointer(), params);
        fill(getContextPointer(), params, parameters);
        Z3Header.Z3Tactic pointer = LIB.tacticUsingParams(getContextPointer(), getTacticPointer(), params);
        Z3Context.incRef(getContextPointer(), pointer);
        Z3Context.decRef(getContextPointer(), params);
        Z3Tactic result = new Z3Tactic(pointer, getContextPointer());
        Z3Context.decRef(getContextPointer(), pointer);
        return result;
    }
    
    /**
     * Each key gets a leading colon, so "timeout" becomes ":timeout". Only Boolean, Double,
     * Integer and String values are applied. Null values and other types such as Long or Float are
     * skipped without any error.
     */
    private static void fill(Z3Header.Z3Context context, Z3Header.Z3Params pointer, Map<java.lang.String,Object> params) {
        for (Map.Entry<java.lang.String,Object> e : params.entrySet()) {
            Z3Header.Z3Symbol key = LIB.mkStringSymbol(context,":"+e.getKey());
            Object value = e.getValue();
            if (value instanceof Boolean) {
                LIB.paramsSetBool(context, pointer, key, Z3Context.booleanToInt((Boolean) value));
            } else if (value instanceof Double) {
                LIB.paramsSetDouble(context, pointer, key, (Double) value);
            } else if (value instanceof Integer) {
                // The assert only runs with assertions enabled; without them a negative Integer
                // reaches the unsigned setter unchecked.
                assert ((Integer) value >= 0) : "Param "+e+" is not uint";
                LIB.paramsSetUint(context, pointer, key, (Integer) value);
            } else if (value instanceof java.lang.String) {
                // String values are sent as symbols, not as raw strings.
                Z3Header.Z3Symbol valueSymbol = LIB.mkStringSymbol(context, (java.lang.String) value);
                LIB.paramsSetSymbol(context, pointer, key, valueSymbol);
            }
        }
    }    
    

    private void checkError() {
        Z3Error.checkError(getContextPointer());
    }
}
