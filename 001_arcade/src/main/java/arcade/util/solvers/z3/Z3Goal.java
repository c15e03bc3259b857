package arcade.util.solvers.z3;

import java.util.AbstractList;
import java.util.List;

/**
 * Z3 Goal object
 * Z3Goal is a collection of formulas (conjunction)
 */
public final class Z3Goal extends AbstractList<Z3App> implements List<Z3App> {
	private static final Z3Header LIB = Z3Header.INSTANCE;
	private final Z3Header.Z3Context contextPointer;
	private Z3Header.Z3Goal goalPointer;
	Z3Header.Z3Context getContextPointer()
	{
		return contextPointer;
	}
	Z3Header.Z3Goal getGoalPointer()
	{
		return goalPointer;
	}
	Z3Goal(Z3Header.Z3Goal goalPointer, Z3Header.Z3Context contextPointer)
	{
		// Both fields are assigned before incRef because incRef reads them through the getters.
		// checkError then reports any failure from that call.
		this.goalPointer=goalPointer;
		this.contextPointer=contextPointer;
		Z3Context.incRef(getContextPointer(), getGoalPointer());
		checkError();
	}
	@Override
	protected void finalize() throws Throwable {
		if (goalPointer != null) {
			Z3Context.decRef(getContextPointer(), getGoalPointer());
			goalPointer = null;
		}
		super.finalize();
	}

	@Override
    public String toString() {
		return LIB.goalToString(getContextPointer(), getGoalPointer());
	}

	/**
	 *  Add a formula to the goal
	 */
	public void _assert(Z3Ast a)
	{
		  // Named _assert because assert is a reserved word in Java.
		  LIB.goalAssert(getContextPointer(),getGoalPointer(), a.getAstPointer());
		  checkError();
	}

	/**
	 *  Get number of formulas in the goal
	 */
	@Override
    public int size()
	{
		int size = LIB.goalSize(getContextPointer(),getGoalPointer());
		checkError();
		return size;
	}
	/**
	 *  Get a formula in the goal
	 */
	public Z3App formula(int idx)
	{
		 // Counts up, checks, wraps, then counts down, so the net native count is unchanged once
		 // the wrapper exists.
		 Z3Header.Z3Ast pointer = LIB.goalFormula(getContextPointer(), getGoalPointer(), idx);
			Z3Context.incRef(getContextPointer(), pointer);
			checkError();
			Z3App result = Z3App.newApp(pointer, getContextPointer());
			Z3Context.decRef(getContextPointer(), pointer);
			return result;
	}

	private void checkError()
	{
		Z3Error.checkError(getContextPointer());
	}
	public void reset()
	{
		LIB.goalReset(getContextPointer(), getGoalPointer());
		checkError();
	}

	/**
	 *  Check if the goal is decided to be unsatisfiable already.
	 */
	public boolean isDecidedUnsat()
	{
		// The native call returns 1 for true. Any other value reads as false.
		boolean unsat = LIB.goalIsDecidedUnsat(getContextPointer(), getGoalPointer())==1;
		checkError();
		return unsat;
	}
	/**
	 *  Check if the goal is decided to be satisfiable already.
	 */
	public boolean isDecidedSat()
	{

		boolean sat = LIB.goalIsDecidedSat(getContextPointer(), getGoalPointer())==1;
		checkError();
		return sat;
	}
	/**
	 *  Check if the goal contains false
	 */
	public boolean inconsistent()
	{
		boolean inconsistent = LIB.goalInconsistent(getContextPointer(), getGoalPointer())==1;
		checkError();
		return inconsistent;
	}

	/**
	 * Returns the formula at the specified position in this list.
	 * @param index index of element to return
	 * @see arcade.util.solvers.z3.Z3Goal#formula(int)
	 * @return the element at the specified position in this list
	 */
	@Override
    public Z3App get(int index) {
		// Backs the List view by index. add and set are not overridden, so the inherited
		// AbstractList versions throw UnsupportedOperationException.
		return formula(index);
	}


}
