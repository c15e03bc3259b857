package arcade.util.solvers.z3;

import static arcade.util.solvers.z3.Context.booleanToInt;
import static arcade.util.solvers.z3.Context.decRef;
import static arcade.util.solvers.z3.Context.incRef;
import static arcade.util.solvers.z3.Z3Library.SortKind.BOOL;

import arcade.util.solvers.z3.Z3Library.Z3Ast;
import arcade.util.solvers.z3.Z3Library.Z3Context;
import arcade.util.solvers.z3.Z3Library.Z3Goal;

import java.util.AbstractList;
import java.util.List;

/**
 * An instance of a Z3 {@code goal}, a list of boolean {@link Term} expressions.
 * Formulae are appended with {@link #add}, read back with {@link #get} and removed all at once with {@link #clear}.
 */
public final class Goal extends AbstractList<Term<Sort.Bool>> implements List<Term<Sort.Bool>> {
	private static final Z3Library Z3 = Z3Library.INSTANCE;

	/** the context */
	private final Z3Context ctx;
	/** the pointer to the native object */
	private final Z3Goal ptr;

	/**
	 * Creates a new goal. This type of goal is contemplating models, unsat_cores and proofs are disabled.
	 *
	 * @param ctx the context where to create this goal
	 */
	Goal(Z3Context ctx) {
		// Models are on; unsat cores and proofs are off.
		this(ctx, true, false, false);
	}

	/**
	 * Creates a new goal
	 *
	 * @param ctx        the context where to create this goal
	 * @param models     {@code true} if the goal should be contemplating models
	 * @param unsatCores {@code true} if the goal should be producing unsat_cores
	 * @param proofs     {@code true} if the goal should be producing proofs
	 */
	Goal(Z3Context ctx, boolean models, boolean unsatCores, boolean proofs) {
		// The native goal is reference counted. This reference lives as long as this object and is
		// released in finalize.
		ptr = Z3.mkGoal(ctx, booleanToInt(models), booleanToInt(unsatCores), booleanToInt(proofs));
		incRef(ctx, ptr);
		this.ctx = ctx;
	}

	/**
	 * Creates a goal from a pointer.
	 *
	 * @param ctx the context where the pointer is read
	 * @param ptr the pointer to the native object
	 */
	Goal(Z3Context ctx, Z3Goal ptr) {
		// Takes a reference of its own, so the caller keeps ownership of the one it holds.
		incRef(ctx, ptr);
		this.ptr = ptr;
		this.ctx = ctx;
	}

	@Override
	public String toString() {
		return Z3.goalToString(ctx(), ptr());
	}

	@Override
	public boolean add(Term<Sort.Bool> a) {
		// Always reports a change, even for a formula already present.
		Z3.goalAssert(ctx(), ptr(), a.ast());
		return true;
	}

	@Override
	public int size() {
		return Z3.goalSize(ctx(), ptr());
	}

	@Override
	public void clear() {
		Z3.goalReset(ctx(), ptr());
	}

	/** @return {@code true} if the goal is inconsistent */
	public boolean inconsistent() {
		// Any native result other than 1 counts as consistent.
		if (Z3.goalInconsistent(ctx(), ptr()) == Z3Library.TRUE)
			return true;
		else
			return false;
	}

	@Override
	public Term<Sort.Bool> get(int index) {
		// A temporary reference keeps the formula alive while it is wrapped, and it is dropped
		// once the wrapper exists.
		Z3Ast pointer = Z3.goalFormula(ctx(), ptr(), index);
		incRef(ctx(), pointer);
		// This is an unchecked cast. The sort is verified only by the assertion below, which runs
		// only when assertions are enabled.
		Term<Sort.Bool> result = (Term<Sort.Bool>) Term.newTerm(ctx(), pointer);
		assert result.sortKind() == BOOL : "Inconsistent goal formula";
		decRef(ctx(), pointer);
		return result;
	}

	Z3Context ctx() {
		return ctx;
	}

	Z3Goal ptr() {
		return ptr;
	}

	@Override
	protected void finalize() throws Throwable {
		decRef(ctx, ptr);
		super.finalize();
	}

}
