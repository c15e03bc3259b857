package arcade.util.solvers.z3;

import arcade.core.Ternary;
import arcade.util.solvers.z3.Sort.Bool;
import arcade.util.solvers.z3.Sort.Bv;
import arcade.util.solvers.z3.Sort.Int;
import arcade.util.solvers.z3.Term.False;
import arcade.util.solvers.z3.Term.True;
import arcade.util.solvers.z3.Z3Library.Lbool;
import arcade.util.solvers.z3.Z3Library.Z3App;
import arcade.util.solvers.z3.Z3Library.Z3ApplyResult;
import arcade.util.solvers.z3.Z3Library.Z3Ast;
import arcade.util.solvers.z3.Z3Library.Z3AstVector;
import arcade.util.solvers.z3.Z3Library.Z3Config;
import arcade.util.solvers.z3.Z3Library.Z3Context;
import arcade.util.solvers.z3.Z3Library.Z3FuncDecl;
import arcade.util.solvers.z3.Z3Library.Z3FuncEntry;
import arcade.util.solvers.z3.Z3Library.Z3FuncInterp;
import arcade.util.solvers.z3.Z3Library.Z3Goal;
import arcade.util.solvers.z3.Z3Library.Z3Model;
import arcade.util.solvers.z3.Z3Library.Z3Params;
import arcade.util.solvers.z3.Z3Library.Z3Solver;
import arcade.util.solvers.z3.Z3Library.Z3Sort;
import arcade.util.solvers.z3.Z3Library.Z3Symbol;
import arcade.util.solvers.z3.Z3Library.Z3Tactic;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.lang.ref.Cleaner;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * This is the root object, from which you get everything else
 *
 */
public class Context {

    /**
     * Constant reference to the Z3 Library
     */
    final static Z3Library Z3 = Z3Library.INSTANCE;

    /**
     * Deletes each native context once its Z3Context handle is unreachable
     */
    private final static Cleaner CLEANER = Cleaner.create();

    /**
     * The context of this library
     */
    private final Z3Context ctx;

    // Pre-commonly-used objects
    public final True TRUE;
    public final False FALSE;
    public final Bool BOOL;
    public final Int INT;

    /**
     * @param configuration
     */
    public Context(Map<String, String> configuration) {
        // Checked only when assertions are enabled. A null map otherwise fails with
        // NullPointerException in the loop below.
        assert configuration != null : "Null configuration? Put an empty map instead";

        // Configuration
        Z3Config cfg = Z3.mkConfig();
        // Every key and value is passed to Z3 as a string, in the map's iteration order.
        for (Entry<String, String> entry : configuration.entrySet())
            Z3.setParamValue(cfg, entry.getKey(), entry.getValue());
        // This is the reference-counted context: every AST, sort, solver, goal and similar object
        // made from it must be held with incRef and released with decRef, which is what the
        // helpers below wrap.
        ctx = Z3.mkContextRc(cfg);
        // Every wrapper holds this same handle, so it becomes unreachable only after the last
        // wrapper has been finalized (and has released its references); only then is the native
        // context deleted. The action holds the raw pointer, not ctx or this.
        final Pointer p = ctx.getPointer();
        CLEANER.register(ctx, () -> { Z3Context c = new Z3Context(); c.setPointer(p); Z3.delContext(c); });
        // The configuration is only needed to create the context and can be deleted right after.
        Z3.delConfig(cfg);

        // Init
        TRUE = new True(ctx);
        // These wrappers are built after ctx is assigned because each one needs the live context.
        FALSE = new False(ctx);
        BOOL = new Bool(ctx);
        INT = new Int(ctx);
    }

    /*
     * Getter used for internal purposes.
     */
    Z3Context ctx() {
        return ctx;
    }

    /**
     * Get a BV sort
     *
     * @param size
     * @return
     */
    public Bv BV(int size) {
        return new Bv(ctx, size);
    }

    /**
     * Create a new solver
     *
     * @return
     */
    public Solver mkSolver() {
        return new Solver(ctx);
    }

    /**
     * Create a very simple solver that cannot be assigned parameters
     *
     * @return
     */
    public Solver mkSimpleSolver() {
        return Solver.simple(ctx);
    }

    /**
     * Create a new solver for the given logic
     *
     * @param logic
     * @return
     */
    public Solver mkSolver(String logic) {
        return new Solver(ctx, logic);
    }

    /**
     * Get a tactic from its name
     *
     * @param name
     * @return
     */
    public Tactic mkTactic(String name) {
        return new Tactic(ctx, name);
    }

    /**
     * Get a skip tactic for batch product composition
     *
     * @return
     */
    public Tactic skipTactic() {
        return Tactic.skip(ctx);
    }

    /**
     * Create a new empty goal
     *
     * @return
     */
    public Goal mkGoal() {
        return new Goal(ctx);
    }

    /**
     * Create a new simple goal
     *
     * @param models
     * @param unsatCores
     * @param proofs
     * @return
     */
    public Goal mkGoal(boolean models, boolean unsatCores, boolean proofs) {
        return new Goal(ctx, models, unsatCores, proofs);
    }

    /**
     * Get the version of the Z3 library
     *
     * @return
     */
    public static List<Integer> getVersion() {
        IntByReference buildNumber = new IntByReference(0);
        IntByReference minor = new IntByReference(0);
        IntByReference revisionNumber = new IntByReference(0);
        IntByReference major = new IntByReference(0);
        // Z3 writes the four numbers through these pointers in the order major, minor, build,
        // revision, and the list keeps that order.
        Z3.getVersion(major.getPointer(), minor.getPointer(), buildNumber.getPointer(), revisionNumber.getPointer());
        return Arrays.asList(major.getValue(), minor.getValue(), buildNumber.getValue(), revisionNumber.getValue());
    }

    /*
     * Util methods
     */
    static Ternary lboolToBoolean(Lbool lbool) {
        // L_UNDEF, the solver's unknown answer, maps to Ternary.NIL.
        switch (lbool) {
            case L_FALSE:
                return Ternary.FALSE;
            case L_UNDEF:
                return Ternary.NIL;
            case L_TRUE:
                return Ternary.TRUE;
            default:
                // Reached only if Lbool gains a fourth constant. With assertions disabled, null is
                // returned.
                assert false : "Not exaustive";
                return null;
        }
    }

    /**
     * Converts a boolean into an integer according to C convention
     *
     * @param theBoolean
     * @return
     */
    static int booleanToInt(boolean theBoolean) {
        // Z3's C interface uses int for booleans: 1 for true and 0 for false.
        if (theBoolean) {
            return Z3Library.TRUE;
        }
        return Z3Library.FALSE;
    }

    /**
     * Convert a map to a Params set
     *
     * @param map
     */
    static void mapToParams(Z3Context ctx, Map<String, Object> map, Z3Params ptr) {
        // Keys get a leading colon, so "timeout" is set as ":timeout". Values that are not
        // Boolean, Double, Integer or String are skipped without notice.
        for (Entry<String, Object> e : map.entrySet()) {
            // Create the symbol
            Z3Symbol key = Z3.mkStringSymbol(ctx, ":" + e.getKey());
            // Assign the parameter
            Object value = e.getValue();
            if (value instanceof Boolean) {
                Z3.paramsSetBool(ctx, ptr, key, Context.booleanToInt((boolean) value));
            } else if (value instanceof Double) {
                Z3.paramsSetDouble(ctx, ptr, key, (double) value);
            } else if (value instanceof Integer) {
                // Z3 takes this parameter as unsigned, and the sign is only checked when
                // assertions are enabled.
                assert (int) value >= 0 : "Param " + e + " is not uint";
                Z3.paramsSetUint(ctx, ptr, key, (int) value);
            } else if (value instanceof String) {
                // Create the symbol of the value
                Z3Symbol valueSymbol = Z3.mkStringSymbol(ctx, (String) value);
                Z3.paramsSetSymbol(ctx, ptr, key, valueSymbol);
            }
        }
    }

    static void incRef(Z3Context ctx, Z3Ast ptr) {
        Z3.incRef(ctx, ptr);
    }

    static void incRef(Z3Context ctx, Z3Sort ptr) {
        // Sorts, function declarations and applications are ASTs in Z3, so they are converted and
        // share the AST counter, while goals, tactics, models, solvers, params and vectors have
        // their own counting functions.
        Z3.incRef(ctx, Z3.sortToAst(ctx, ptr));
    }

    static void incRef(Z3Context ctx, Z3Goal ptr) {
        Z3.goalIncRef(ctx, ptr);
    }

    static void incRef(Z3Context ctx, Z3Tactic ptr) {
        Z3.tacticIncRef(ctx, ptr);
    }

    static void incRef(Z3Context ctx, Z3FuncDecl ptr) {
        Z3.incRef(ctx, Z3.funcDeclToAst(ctx, ptr));
    }

    static void incRef(Z3Context ctx, Z3App ptr) {
        Z3.incRef(ctx, Z3.appToAst(ctx, ptr));
    }

    static void incRef(Z3Context ctx, Z3Model ptr) {
        Z3.modelIncRef(ctx, ptr);
    }

    static void incRef(Z3Context ctx, Z3Solver ptr) {
        Z3.solverIncRef(ctx, ptr);
    }

    static void incRef(Z3Context ctx, Z3Params ptr) {
        Z3.paramsIncRef(ctx, ptr);
    }

    static void incRef(Z3Context ctx, Z3ApplyResult ptr) {
        Z3.applyResultIncRef(ctx, ptr);
    }

    static void incRef(Z3Context ctx, Z3AstVector ptr) {
        Z3.astVectorIncRef(ctx, ptr);
    }

    static void incRef(Z3Context ctx, Z3FuncInterp ptr) {
        Z3.funcInterpIncRef(ctx, ptr);
    }

    static void incRef(Z3Context ctx, Z3FuncEntry ptr) {
        Z3.funcEntryIncRef(ctx, ptr);
    }

    /**
     * Each decRef must match an earlier incRef on the same object, or a count drops to zero while
     * still in use.
     */
    static void decRef(Z3Context ctx, Z3Ast ptr) {
        Z3.decRef(ctx, ptr);
    }

    static void decRef(Z3Context ctx, Z3Sort ptr) {
        Z3.decRef(ctx, Z3.sortToAst(ctx, ptr));
    }

    static void decRef(Z3Context ctx, Z3Goal ptr) {
        Z3.goalDecRef(ctx, ptr);
    }

    static void decRef(Z3Context ctx, Z3Tactic ptr) {
        Z3.tacticDecRef(ctx, ptr);
    }

    static void decRef(Z3Context ctx, Z3FuncDecl ptr) {
        Z3.decRef(ctx, Z3.funcDeclToAst(ctx, ptr));
    }

    static void decRef(Z3Context ctx, Z3App ptr) {
        Z3.decRef(ctx, Z3.appToAst(ctx, ptr));
    }

    static void decRef(Z3Context ctx, Z3Model ptr) {
        Z3.modelDecRef(ctx, ptr);
    }

    static void decRef(Z3Context ctx, Z3Solver ptr) {
        Z3.solverDecRef(ctx, ptr);
    }

    static void decRef(Z3Context ctx, Z3Params ptr) {
        Z3.paramsDecRef(ctx, ptr);
    }

    static void decRef(Z3Context ctx, Z3ApplyResult ptr) {
        Z3.applyResultDecRef(ctx, ptr);
    }

    static void decRef(Z3Context ctx, Z3AstVector ptr) {
        Z3.astVectorDecRef(ctx, ptr);
    }

    static void decRef(Z3Context ctx, Z3FuncInterp ptr) {
        Z3.funcInterpDecRef(ctx, ptr);
    }

    static void decRef(Z3Context ctx, Z3FuncEntry ptr) {
        Z3.funcEntryDecRef(ctx, ptr);
    }
}
