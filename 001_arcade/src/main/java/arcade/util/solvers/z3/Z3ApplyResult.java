package arcade.util.solvers.z3;

import java.util.AbstractList;
import java.util.List;

/**
 * The result of applying a tactic to a goal. It contains the subgoals that were produced.
 * <p>
 * ApplyResult is a list of goals.<br>
 * Note that this list cannot be modified through this class.
 */

public final class Z3ApplyResult extends AbstractList<Z3Goal> implements List<Z3Goal> {
    private static final Z3Header LIB = Z3Header.INSTANCE;
    private Z3Header.Z3Context contextPointer;
    private Z3Header.Z3ApplyResult applyResultPointer;

    /**
     * @return the underlying context pointer
     */
    Z3Header.Z3Context getContextPointer() {
        return contextPointer;
    }

    /**
     * @return the underlying apply result pointer
     */
    Z3Header.Z3ApplyResult getApplyResultPointer() {
        return applyResultPointer;
    }

    /**
     * Constructor, which receives an apply result. The reference counter of the apply result is incremented, otherwise
     * its resources can be cleaned after this method's return
     * 
     * @param applyResultPointer
     *            construct from this pointer
     * @param contextPointer
     *            construct from the associated context pointer
     */
    /* package-private */ Z3ApplyResult(Z3Header.Z3ApplyResult applyResultPointer, Z3Header.Z3Context contextPointer) {
        this.applyResultPointer = applyResultPointer;
        this.contextPointer = contextPointer;
        // This object's own reference, released once in finalize. checkError then raises any
        // pending native error as a Z3Exception.
        Z3Context.incRef(getContextPointer(), getApplyResultPointer());
        checkError();
    }

    @Override
    protected void finalize() throws Throwable {
        // The null check and the reset below turn a second finalize into a no-op instead of a
        // second decRef.
        if (applyResultPointer != null) {
            Z3Context.decRef(getContextPointer(), getApplyResultPointer());
            checkError();
            applyResultPointer = null;
        }
        super.finalize();
    }

    @Override
    public String toString() {
        return LIB.applyResultToString(getContextPointer(), getApplyResultPointer());
    }

    /**
     * @throws Z3Exception
     *             on error
     */
    private void checkError() {
        Z3Error.checkError(getContextPointer());
    }

    /**
     * @return the number of subgoals
     * @throws Z3Exception
     *             on error
     */
    public int getNumSubgoals() {
        int num = LIB.applyResultGetNumSubgoals(getContextPointer(), getApplyResultPointer());
        checkError();
        return num;
    }

    /**
     * Retrieves a subgoal from the apply result.
     * 
     * @param i
     *            'index' of the subgoal
     * @return An Z3Goal at index i if 0 <= i < NumSubgoals.
     * @throws Z3Exception
     *             on error
     */
    public Z3Goal getSubgoal(int i) {
        Z3Header.Z3Goal pointer = LIB.applyResultGetSubgoal(getContextPointer(), getApplyResultPointer(), i);
        // A temporary reference keeps the subgoal alive until the Z3Goal takes its own, and is
        // dropped right after.
        Z3Context.incRef(getContextPointer(), pointer);
        checkError();
        Z3Goal result = new Z3Goal(pointer, getContextPointer());
        Z3Context.decRef(getContextPointer(), pointer);
        return result;
    }

    // Collection implementation
    @Override
    public int size() {
        // Every call goes to the native result. Each get builds a fresh Z3Goal.
        return getNumSubgoals();
    }

    @Override
    public Z3Goal get(int arg0) {
        return getSubgoal(arg0);
    }
}
