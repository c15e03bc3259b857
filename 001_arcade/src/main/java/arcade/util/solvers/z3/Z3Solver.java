package arcade.util.solvers.z3;

import arcade.core.Ternary;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * General purpose solver interface.
 */
public class Z3Solver extends AbstractList<Z3Ast> {
    private static final Z3Header LIB = Z3Header.INSTANCE;
    private final Z3Header.Z3Context contextPointer;
    private Z3Header.Z3Solver solverPointer;

    Z3Solver(Z3Header.Z3Solver solverPointer, Z3Header.Z3Context contextPointer) {
        assert solverPointer != null && contextPointer != null;
        // Holds one solver reference until finalize releases it.
        Z3Context.incRef(contextPointer, solverPointer);
        this.solverPointer = solverPointer;
        this.contextPointer = contextPointer;
    }

    public void _assert(Z3Ast a) {
        // add routes here, so adding to the list and asserting are the same operation.
        LIB.solverAssert(getContextPointer(), getSolverPointer(), a.getAstPointer());
        checkError();
    }

    /**
     * Removes all assertions from the solver and removes all scopes.
     *
     */
    public void reset() {
        LIB.solverReset(getContextPointer(), getSolverPointer());
        checkError();
    }

    /**
     * Check for satisfiability of the assigned assertions.
     * @see #push()
     * @see #pop(int)
     */
    public Boolean check() {
        Z3Header.Lbool result = LIB.solverCheck(getContextPointer(), getSolverPointer());
        checkError();
        // Only Ternary.TRUE yields true. Any other result yields false, so false alone does not
        // prove the assertions unsatisfiable.
        if (Z3Context.lboolToBoolean(result) == Ternary.TRUE) {
            return true;
        }
        return false;
    }

    /**
     * After a call to check() furnishes a satisfying assignment, this
     * extracts a model.
     *
     */
    public Z3Model getModel() {

        // Meant for use after check() returned true. The Z3Model constructor takes its own
        // reference, so the temporary count here nets to zero.
        Z3Header.Z3Model pointer = LIB.solverGetModel(getContextPointer(), getSolverPointer());
        Z3Context.incRef(getContextPointer(), pointer);
        checkError();
        Z3Model result = new Z3Model(pointer, getContextPointer());
        Z3Context.decRef(getContextPointer(), pointer);
        return result;
    }

    /**
     * push the current context, creating a new scope
     * The pushed assertions may be discarded
     * (together with the assertions made in the corresponding scope)
     * by invoking pop().
     */
    public void push() {
        LIB.solverPush(getContextPointer(), getSolverPointer());
        checkError();
    }

    /**
     * pop n scopes from the context.
     */
    public void pop(int n) {
        // n counts scopes. For example, after two push() calls getNumScopes() is 2, and pop(2)
        // brings it back to 0. pop() is pop(1).
        LIB.solverPop(getContextPointer(), getSolverPointer(), n);
        checkError();
    }

    /**
     * pop scope from the context.
     */
    public void pop() {
        pop(1);
    }

    public int getNumScopes() {
        int scopes = LIB.solverGetNumScopes(getContextPointer(), getSolverPointer());
        checkError();
        return scopes;
    }

    @Override
    public String toString() {
        return LIB.solverToString(getContextPointer(), getSolverPointer());
    }

    /**
     * Check for satisfiability of the assigned assertions plus extra assumptions.
     */
    public Boolean check(Z3Ast... assumptions) {
		// Arrays.asList wraps the varargs array without copying it. An empty call checks with zero
		// assumptions.
		return check(Arrays.asList(assumptions));
	}


    /**
     * Check for satisfiability of the assigned assertions plus extra assumptions.
     */
    public Boolean check(Collection<? extends Z3Ast> assumptions) {
        // The array length comes from size(), so the collection must not change during this call.
        // Pointers are filled in iteration order.
        Z3Header.Z3Ast[] pointers = Z3Context.jnaPointerOf(new Z3Header.Z3Ast[assumptions.size()]);
        int i = 0;
        for (Z3Ast ast : assumptions) {
            pointers[i++] = ast.getAstPointer();
        }
        // The count passed to the native call and the array length both come from size(), so they
        // agree.
        Z3Header.Lbool result = LIB.solverCheckAssumptions(getContextPointer(), getSolverPointer(), assumptions.size(), pointers);
        checkError();
        if (Z3Context.lboolToBoolean(result) == Ternary.TRUE) {
            return true;
        }
        return false;
    }
    /**
     * Retrieve the unsat core for a last check(Collection<? extends Z3Ast>)
     * @see #check(Collection)
     */
    public List<Z3Ast> getUnsatCore() {
		Z3Header.Z3AstVector pointer = LIB.solverGetUnsatCore(getContextPointer(),getSolverPointer());
		Z3Context.incRef(getContextPointer(), pointer);
		// Meant for use after check(Collection) returned false. The vector wrapper takes its own
		// reference before the temporary one is dropped.
		Z3AstVector result = new Z3AstVector(getContextPointer(), pointer);
		Z3Context.decRef(getContextPointer(), pointer);
		return result;
	}
    private void checkError() {
        Z3Error.checkError(getContextPointer());
    }

    @Override
    protected void finalize() throws Throwable {
        if (solverPointer != null) {
            Z3Context.decRef(contextPointer, solverPointer);
            solverPointer = null;
        }
        super.finalize();
    }

    private Z3Header.Z3Context getContextPointer() {
        return contextPointer;
    }

    Z3Header.Z3Solver getSolverPointer() {
        return solverPointer;
    }

    @Override
    public boolean add(Z3Ast e) {
		_assert(e);
		return true;
	}

	@Override
	public Z3Ast get(int index) {
		return null;
	}

	@Override
	public int size() {
		return 0;
	}



}
