package arcade.util.solvers;

import arcade.exceptions.StaticAnalyzerException;

/**
 * MiniSat solver interface.
 * 
 * The 32 or 64 bit variant of the native library is chosen when the solver is created.
 * 
 */
public class MiniSat {

	/**
	 * Three-valued answer to variable queries.
	 */
	public enum LiftedBoolean {
		TRUE, FALSE, UNDEF;

		public static LiftedBoolean fromInt(int i) {
			// Native codes 0, 1 and 2 map to TRUE, FALSE and UNDEF. Any other code gives null, so
			// callers of getValue and getModelValue may see null.
			switch (i) {
			case 0:
				return TRUE;
			case 1:
				return FALSE;
			case 2:
				return UNDEF;
			default:
				return null;
			}
		}
	}

	/**
	 * Each instance owns one native solver, and every native call takes this handle to select it.
	 */
	private int id; // handle of the native solver instance

	/**
	 * Creates a new solver.
	 */
	public MiniSat() {
		// Loads proper version of native library code
		boolean is64BitSystem = false;
		// A missing property, or any value other than "64", makes the 32-bit library the first
		// choice.
		String s = System.getProperty("sun.arch.data.model");
		if (s != null && s.equals("64")) {
			is64BitSystem = true;
		}

		try {
			// The libraries are named "MiniSat" and "MiniSat64". The one matching the JVM data
			// model is tried first, and the other only if that fails.
			System.loadLibrary(new StringBuilder("MiniSat").append(is64BitSystem ? "64" : "").toString());
		} catch (UnsatisfiedLinkError e) {
			try {
				System.loadLibrary(new StringBuilder("MiniSat").append(!is64BitSystem ? "64" : "").toString());
			} catch (UnsatisfiedLinkError e2) {
				// Both load errors are appended so the message shows why each attempt failed.
				throw new StaticAnalyzerException(new StringBuilder("Native MiniSat code library failed to load.\n").append(e).append(e2).toString());
			}
		}

		// The library must be loaded before this call, since native methods cannot be bound
		// without it.
		id = create();
	}

	@Override
	protected void finalize() throws Throwable {
		// The native solver is released only when this object is finalized. The superclass
		// finalizer still runs if destroy throws.
		try {
			destroy(id);
		} finally {
			super.finalize();
		}
	}

	/**
	 * Add a new variable to the solver.
	 * 
	 * @return new variable id
	 */
	public int addVariable() {
		// New variables get default polarity true and are decision candidates.
		return newVar(id, true, true);
	}

	/**
	 * Add a new variable to the solver.
	 * 
	 * @param sign the default polarity of the variable
	 * @param dvar whether this variable is a candidate for a decision
	 * @return new variable id
	 */
	public int addVariable(boolean sign, boolean dvar) {
		return newVar(id, sign, dvar);
	}

	/**
	 * Add a clause to the solver.
	 * 
	 * @param ps an array of integer literals
	 * @return a boolean value indicating whether problem has obviously become unsatisfiable (existence of solution not guaranteed by any means)
	 */
	public boolean addClause(int[] ps) {
		return addClauseN(id, ps);
	}

	/**
	 * Add an empty clause to the solver.
	 * 
	 * @return the result reported by the solver
	 */
	public boolean addEmptyClause() {
		return addEmptyClause(id);
	}

	/**
	 * Add a clause to the solver.
	 * 
	 * @param p the literal
	 * @return a boolean value indicating whether problem has obviously become unsatisfiable (existence of solution not guaranteed by any means)
	 */
	public boolean addClause(int p) {
		// The fixed-arity overloads pass literals to the native code directly instead of building
		// an array.
		return addClauseN(id, p);
	}

	/**
	 * Add a clause to the solver.
	 * 
	 * @param p the first literal
	 * @param q the second literal
	 * @return a boolean value indicating whether problem has obviously become unsatisfiable (existence of solution not guaranteed by any means)
	 */
	public boolean addClause(int p, int q) {
		return addClauseN(id, p, q);
	}

	/**
	 * Add a clause to the solver.
	 * 
	 * @param p the first literal
	 * @param q the second literal
	 * @param r the third literal
	 * @return a boolean value indicating whether problem has obviously become unsatisfiable (existence of solution not guaranteed by any means)
	 */
	public boolean addClause(int p, int q, int r) {
		return addClauseN(id, p, q, r);
	}

	/**
	 * Simplify all constraints (permanently disregard clauses that are always true, and remove literals which are always false).
	 * 
	 * @return a boolean value indicating whether problem has obviously become unsatisfiable (existence of solution not guaranteed by any means)
	 */
	public boolean simplify() {
		return simplify(id);
	}

	/**
	 * Solve problem.
	 * 
	 * @param assumps an array of assumption literals
	 * @return whether a solution has been found
	 */
	public boolean solve(int[] assumps) {
		return solveN(id, assumps);
	}

	/**
	 * Solve problem.
	 * 
	 * @return whether a solution has been found
	 */
	public boolean solve() {
		return solveN(id);
	}

	/**
	 * Solve problem.
	 * 
	 * @param p the first literal
	 * @return whether a solution has been found
	 */
	public boolean solve(int p) {
		return solveN(id, p);
	}

	/**
	 * Solve problem.
	 * 
	 * @param p the first literal
	 * @param q the second literal
	 * @return whether a solution has been found
	 */
	public boolean solve(int p, int q) {
		return solveN(id, p, q);
	}

	/**
	 * Solve problem.
	 * 
	 * @param p the first literal
	 * @param q the second literal
	 * @param r the third literal
	 * @return whether a solution has been found
	 */
	public boolean solve(int p, int q, int r) {
		return solveN(id, p, q, r);
	}

	/**
	 * FALSE means solver is in a conflicting state.
	 * 
	 * @return false if the solver is in a conflicting state
	 */
	public boolean okay() {
		return okay(id);
	}

	/**
	 * Write a DIMACS representation of the clauses in the solver.
	 * 
	 * @param path output filename
	 */
	public void toDimacs(String path) {
		toDimacs(id, path);
	}

	/**
	 * Set or change the default polarity of a variable.
	 * 
	 * @param v the variable id
	 * @param pol the new default polarity
	 */
	public void setPolarity(int v, boolean pol) {
		setPolarity(id, v, pol);
	}

	/**
	 * Sets or changes the decision status of a variable.
	 * 
	 * @param v the variable id
	 * @param dec whether this variable is a candidate for a decision
	 */
	public void setDecisionVar(int v, boolean dec) {
		setDecisionVar(id, v, dec);
	}

	/**
	 * Returns current variable value.
	 * 
	 * @param v the variable id
	 * @return a lifted boolean value indicating whether the variable value is TRUE, FALSE or UNDEF
	 */
	public LiftedBoolean getValue(int v) {
		return LiftedBoolean.fromInt(value(id, v));
	}

	/**
	 * Returns the final variable value.
	 * 
	 * @param v the variable id
	 * @return a lifted boolean value indicating whether the variable value is TRUE, FALSE or UNDEF
	 */
	public LiftedBoolean getModelValue(int v) {
		return LiftedBoolean.fromInt(modelValue(id, v));
	}

	/**
	 * @return the number of assigned variables on the trail
	 */
	public int getNumberOfAssigns() {
		return nAssigns(id);
	}

	/**
	 * @return the number of clauses in the model
	 */
	public int getNumberOfClauses() {
		return nClauses(id);
	}

	/**
	 * @return the number of learnt clauses in the model
	 */
	public int getNumberOfLearnts() {
		return nLearnts(id);
	}

	/**
	 * @return the number of variables in the model
	 */
	public int getNumberOfVars() {
		return nVars(id);
	}

	/**
	 * @return the number of free variables
	 */
	public int getNumberOfFreeVars() {
		return nFreeVars(id);
	}

	/**
	 * Projects the given solutions onto the given projection variables.
	 * 
	 * @param projectVars the projection variables
	 * @param solutions the original solutions to project
	 * @return the projection result computed by the native code
	 */
	public Object[] projection(int[] projectVars, Object[] solutions) {
		// Unlike every other call, no solver handle is passed, so the result depends only on the
		// two arguments.
		return project(projectVars, solutions);
	}

	/**
	 * Transforms a pair of a literal's variable and its sign into a MiniSat integer literal.
	 * 
	 * @param var the variable id
	 * @param sign whether the literal sign should be positive
	 * @return a MiniSat integer literal
	 */
	public final static int makeLiteral(int var, boolean sign) {
		// A literal is twice the variable plus 1 when negative, so the low bit holds the sign.
		// Example: variable 3 gives 6 when positive and 7 when negative.
		return var + var + (sign ? 0 : 1);
	}

	/**
	 * Returns the handle that every later native call takes as its first argument.
	 */
	private native static int create();

	private native static void destroy(int id);

	private native static int newVar(int id, boolean sign, boolean dvar);

	private native static boolean addClauseN(int id, int[] ps);

	private native static boolean addEmptyClause(int id);

	private native static boolean addClauseN(int id, int p);

	private native static boolean addClauseN(int id, int p, int q);

	private native static boolean addClauseN(int id, int p, int q, int r);

	private native static boolean simplify(int id);

	private native static boolean solveN(int id, int[] assumps);

	private native static boolean solveN(int id);

	private native static boolean solveN(int id, int p);

	private native static boolean solveN(int id, int p, int q);

	private native static boolean solveN(int id, int p, int q, int r);

	private native static boolean okay(int id);

	private native static void toDimacs(int id, String path);

	private native static void setPolarity(int id, int v, boolean pol);

	private native static void setDecisionVar(int id, int v, boolean dec);

	private native static int value(int id, int v);

	private native static int modelValue(int id, int v);

	private native static int nAssigns(int id);

	private native static int nClauses(int id);

	private native static int nLearnts(int id);

	private native static int nVars(int id);

	private native static int nFreeVars(int id);

	/**
	 * Static and handle-free, so it does not read any solver's state.
	 */
	private native static Object[] project(int[] ps, Object[] models);

}
