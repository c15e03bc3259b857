package arcade.util.solvers.z3;

import static arcade.util.solvers.z3.Context.decRef;
import static arcade.util.solvers.z3.Context.incRef;
import static arcade.util.solvers.z3.Context.lboolToBoolean;

import arcade.core.Ternary;
import arcade.util.solvers.z3.Z3Library.Lbool;
import arcade.util.solvers.z3.Z3Library.Z3AstVector;
import arcade.util.solvers.z3.Z3Library.Z3Context;
import arcade.util.solvers.z3.Z3Library.Z3Model;
import arcade.util.solvers.z3.Z3Library.Z3Solver;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * An instance of a Z3 {@code solver}, that can be {@link #add filled} with {@link Term} expressions.
 * A {@link Solver} is a {@link Collection} of assertions, plus some methods that can be used to check such a container
 * for satisfiability.
 */
public final class Solver extends AbstractCollection<Term<Sort.Bool>> {
	/** The Z3 library */
	static final Z3Library Z3 = Z3Library.INSTANCE;

	/** the context */
	private final Z3Context ctx;
	/** the pointer to the native object */
	private final Z3Solver ptr;

	/**
	 * Creates a new Z3 simple solver.
	 *
	 * @param ctx the context
	 * @return a simple solver
	 */
	static Solver simple(Z3Context ctx) {
		// The factory takes one reference and the constructor takes another. The factory's
		// reference is dropped, so the Solver owns exactly one.
		Z3Solver ptr = Z3.mkSimpleSolver(ctx);
		incRef(ctx, ptr);
		Solver solver = new Solver(ctx, ptr);
		decRef(ctx, ptr);
		return solver;
	}

	/**
	 * Creates a new Z3 solver
	 *
	 * @param ctx   the context
	 * @param logic the logic
	 */
	Solver(Z3Context ctx, String logic) {
		// The logic name is passed as a Z3 string symbol.
		ptr = Z3.mkSolverForLogic(ctx, Z3.mkStringSymbol(ctx, logic));
		incRef(ctx, ptr);
		this.ctx = ctx;
	}

	/**
	 * Creates a new Z3 solver
	 *
	 * @param ctx the context
	 */
	Solver(Z3Context ctx) {
		ptr = Z3.mkSolver(ctx);
		incRef(ctx, ptr);
		this.ctx = ctx;
	}

	/**
	 * Creates a new Z3 solver, based on a pointer that is not {@code null}
	 *
	 * @param ctx the context
	 * @param ptr the pointer to the native object
	 */
	Solver(Z3Context ctx, Z3Solver ptr) {
		// Checked only when assertions are enabled.
		assert ptr != null && ctx != null;
		incRef(ctx, ptr);
		this.ptr = ptr;
		this.ctx = ctx;
	}

	@Override
	public int size() {
		// The assertion vector is fetched anew on every call and released after it is read.
		Z3AstVector vect = Z3.solverGetAssertions(ctx(), ptr());
		incRef(ctx(), vect);
		int size = Z3.astVectorSize(ctx(), vect);
		decRef(ctx(), vect);
		return size;
	}

	@Override
	public Iterator<Term<Sort.Bool>> iterator() {
		Z3AstVector vect = Z3.solverGetAssertions(ctx(), ptr());
		incRef(ctx(), vect);
		Iterator<Term<Sort.Bool>> i = Term.iterator(ctx(), vect);
		decRef(ctx(), vect);
		return i;
	}

	@Override
	public boolean add(Term<Sort.Bool> e) {
		// Always reports a change, even for a duplicate assertion.
		Z3.solverAssert(ctx(), ptr(), e.ast());
		return true;
	}

	@Override
	public void clear() {
		Z3.solverReset(ctx(), ptr());
	}

	/** @return the model of the solver */
	public Model model() {
		Z3Model ptr = Z3.solverGetModel(ctx(), ptr());
		// A temporary reference covers the Model's construction, and the Model takes its own.
		incRef(ctx(), ptr);
		Model result = new Model(ctx, ptr);
		decRef(ctx(), ptr);
		return result;
	}

	/** Pushes the solver scope */
	public void push() {
		Z3.solverPush(ctx(), ptr());
	}

	/**
	 * Pops (multiple) solver scopes
	 *
	 * @param n the number of scopes to pop
	 */
	public void pop(int n) {
		// n is the number of scopes opened by push to discard.
		Z3.solverPop(ctx(), ptr(), n);
	}

	/** Pops a solver scope */
	public void pop() {
		pop(1);
	}

	@Override
	public String toString() {
		return Z3.solverToString(ctx(), ptr());
	}

	/** @return {@code true} if and only if the solver formulas are satisfiable, {@code false} otherwise */
	public Boolean check() {
		Lbool result = Z3.solverCheck(ctx(), ptr());
		// Only TRUE gives true. Unsat and unknown both give false.
		if (lboolToBoolean(result) == Ternary.TRUE)
			return true;
		else
			return false;
	}

	/**
	 * Checks if the solver is satisfiable conjoined with assumptions
	 *
	 * @param assumptions the assumptions
	 * @return {@code true} if and only if the solver formulas are satisfiable with the assumptions, {@code false} otherwise
	 */
	@SafeVarargs
	public final Boolean check(Const<Sort.Bool>... assumptions) {
		return check(Arrays.asList(assumptions));
	}

	/**
	 * Checks if the solver is satisfiable conjoined with assumptions
	 *
	 * @param assumptions the assumptions
	 * @return {@code true} if and only if the solver formulas are satisfiable with the assumptions, {@code false} otherwise
	 */
	public Boolean check(Collection<Const<Sort.Bool>> assumptions) {
		Lbool result;
		// With no assumptions, the call passes a count of 0 and a null array.
		if (assumptions.isEmpty())
			result = Z3.solverCheckAssumptions(ctx(), ptr(), 0, null);
		else
			result = Z3.solverCheckAssumptions(ctx(), ptr(), assumptions.size(), Term.toAstArray(assumptions));
		if (lboolToBoolean(result) == Ternary.TRUE)
			return true;
		else
			return false;
	}

	/** @return the unsat core of the checked assumptions */
	public Set<Const<Sort.Bool>> unsatCore() {
		Z3AstVector vect = Z3.solverGetUnsatCore(ctx(), ptr());
		incRef(ctx(), vect);
		Set<Const<Sort.Bool>> result = unsatCore(vect);
		decRef(ctx(), vect);
		return result;
	}

	private Set<Const<Sort.Bool>> unsatCore(Z3AstVector vect) {
		return new AbstractSet<Const<Sort.Bool>>() {
			{
				// The set takes its own reference to the core vector and drops it in finalize. The
				// caller's temporary reference can then be released while the set stays usable.
				incRef(ctx(), vect);
			}

			@Override
			public Iterator<Const<Sort.Bool>> iterator() {
				return Term.iterator(ctx(), vect);
			}

			@Override
			public int size() {
				return Z3.astVectorSize(ctx(), vect);
			}

			@Override
			public String toString() {
				return Z3.astVectorToString(ctx(), vect);
			}

			@Override
			protected void finalize() throws Throwable {
				decRef(ctx(), vect);
				super.finalize();
			}
		};
	}

	@Override
	protected void finalize() throws Throwable {
		// Drops the one reference taken in the constructor.
		decRef(ctx, ptr);
		super.finalize();
	}

	Z3Context ctx() {
		return ctx;
	}

	Z3Solver ptr() {
		return ptr;
	}
}
