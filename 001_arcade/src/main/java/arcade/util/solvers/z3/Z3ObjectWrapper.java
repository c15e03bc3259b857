/*
 * Holds one native pointer for subclasses; getPointer asserts it was set, and setPointer asserts a
 * pointer is assigned at most once, counting one given to the constructor.
 */
package arcade.util.solvers.z3;

import com.sun.jna.PointerType;

abstract class Z3ObjectWrapper<T extends PointerType> {

    private T pointer;

    T getPointer() {
        assert pointer != null : "Forgot to assign pointer in the constructor";
        return pointer;
    }

    protected void setPointer(T pointer) {
        assert this.pointer == null : "You are wrapping twice";
        this.pointer = pointer;
    }

    protected Z3ObjectWrapper(T pointer) {
        this.pointer = pointer;
    }
}
