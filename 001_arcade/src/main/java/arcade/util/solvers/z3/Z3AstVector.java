/*
 * Wraps a native Z3 ast vector as a java.util.List of Z3Ast, so size, get, set and add each
 * forward to one Z3Header call on the stored context and vector handles. The wrapper takes a
 * reference on the vector when built and drops it in finalize; other List operations fall back to
 * AbstractList.
 */
package arcade.util.solvers.z3;

import java.util.AbstractList;
import java.util.List;

/**
 * List view of a Z3 ast vector.
 *
 */
class Z3AstVector extends AbstractList<Z3Ast> implements List<Z3Ast> {
    private static final Z3Header LIB = Z3Header.INSTANCE;
    private final Z3Header.Z3Context contextPointer;
    /**
     * Not final because finalize clears it after releasing the reference, which keeps a repeated
     * finalize from decrementing twice.
     */
    private Z3Header.Z3AstVector	 astVectorPointer;

    Z3AstVector(Z3Header.Z3Context contextPointer, Z3Header.Z3AstVector  astVectorPointer) {
        Z3Context.incRef(contextPointer, astVectorPointer);
        this.contextPointer = contextPointer;
        this.astVectorPointer  = astVectorPointer;
    }

    @Override
    protected void finalize() throws Throwable {
        if (astVectorPointer != null) {
            Z3Context.decRef(contextPointer, astVectorPointer);
            astVectorPointer = null;
        }
        super.finalize();
    }

    @Override
    public Z3Ast get(int  index) {
        // The element is referenced only while its wrapper is built, then released.
        Z3Header.Z3Ast pointer = LIB.astVectorGet(getContextPointer(), getAstVectorPointer(), index);
        Z3Context.incRef(getContextPointer(), pointer);
        Z3Ast result = Z3Ast.newAst(pointer, getContextPointer());
        Z3Context.decRef(getContextPointer(), pointer);
        return result;
    }

    @Override
    public int size() {
        return LIB.astVectorSize(getContextPointer(), getAstVectorPointer());
    }

    @Override
    public String toString() {
        return LIB.astVectorToString(getContextPointer(), getAstVectorPointer());
    }

    @Override
    public Z3Ast set(int index, Z3Ast element) {
        // Read before overwriting so the returned wrapper holds the old node.
        Z3Ast previous = get(index);
        LIB.astVectorSet(getContextPointer(), getAstVectorPointer(), index, element.getAstPointer());
        checkError();
        return previous;
    }

    @Override
    public boolean add(Z3Ast e) {
        // Appends at the end and always reports true, as List.add requires.
        LIB.astVectorPush(getContextPointer(), getAstVectorPointer(), e.getAstPointer());
        checkError();
        return true;
    }



    Z3Header.Z3AstVector getAstVectorPointer() {
        return astVectorPointer;
    }

    Z3Header.Z3Context getContextPointer() {
        return contextPointer;
    }

    private void checkError() {
        Z3Error.checkError(getContextPointer());
    }
}
