/*
 * Wraps native Z3 sort handles in Java objects whose lifetime drives the native reference count:
 * the base constructor takes one reference and finalize releases it. newSort reads the native sort
 * kind and picks the matching subclass. Each concrete subclass can also create a fresh sort from
 * the context or read the sort of an expression. Equality and hashing are delegated to the native
 * library, so two wrappers around the same native sort compare equal.
 */
package arcade.util.solvers.z3;

/**
 * Abstract supertype of all sorts.
 * 
 */
public abstract class Sort {
    static final Z3Library Z3 = Z3Library.INSTANCE;
    private final Z3Library.Z3Context ctx;
    private final Z3Library.Z3Sort ty;

    Sort(final Z3Library.Z3Context ctx, final Z3Library.Z3Sort ty) {
        // This reference belongs to the wrapper and is only given back in finalize, so the native
        // sort stays alive while any wrapper can reach it.
        Context.incRef(ctx, ty);
        this.ctx = ctx;
        this.ty = ty;
    }

    @Override
    public String toString() {
        return Z3.sortToString(ctx(), ty());
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality is decided natively rather than by Java identity; any argument that is not a
        // Sort yields false.
        if (obj instanceof Sort && Z3.isEqSort(this.ctx(), this.ty(), ((Sort) obj).ty()) == Z3Library.TRUE) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // The hash is computed natively from the AST view of the sort, not from the Java object.
        return Z3.getAstHash(this.ctx(), Z3.sortToAst(this.ctx(), this.ty()));
    }

    @Override
    protected void finalize() throws Throwable {
        Context.decRef(this.ctx, this.ty);
        super.finalize();
    }

    Z3Library.Z3Context ctx() {
        return ctx;
    }

    Z3Library.Z3Sort ty() {
        return ty;
    }

    /**
     * Wrap a raw sort into its precise type.
     * 
     * @param ctx
     *            The context in which the sort lives
     * @param ty
     *            The raw Z3 pointer to wrap
     * 
     * @return A precisely typed Sort
     */
    static Sort newSort(final Z3Library.Z3Context ctx, final Z3Library.Z3Sort ty) {
        // Only BOOL, INT and BV kinds are wrapped; any other kind trips the assertion, or yields
        // null when assertions are disabled.
        switch (Z3.getSortKind(ctx, ty)) {
            case BOOL:
                return new Bool(ctx, ty);
            case INT:
                return new Int(ctx, ty);
            case BV:
                return new Bv(ctx, ty);
            default:
                assert false : "newSort is not exaustive";
                return null;
        }
    }

    /**
     * Booleans sort.
     */
    public static class Bool extends Sort {

        Bool(Z3Library.Z3Context ctx) {
            super(ctx, mkSort(ctx));
            // mkSort already took a temporary reference so the new handle survives until super
            // adds the wrapper's own; dropping it here leaves one reference. Trace: count 1 after
            // mkSort, 2 after super, 1 after this line.
            Context.decRef(ctx, ty());
        }

        Bool(Z3Library.Z3Context ctx, Z3Library.Z3Sort ty) {
            super(ctx, ty);
            // The kind check runs only with assertions enabled; otherwise a mismatched handle is
            // accepted silently.
            assert Z3.getSortKind(ctx, ty) == Z3Library.SortKind.BOOL;
        }

        static Bool getSort(Z3Library.Z3Context ctx, Z3Library.Z3Ast ast) {
            Z3Library.Z3Sort ty = Z3.getSort(ctx, ast);
            // Holds the sort alive while the wrapper is built; the matching decRef below runs once
            // the wrapper owns its own reference.
            Context.incRef(ctx, ty);

            Bool sort = new Bool(ctx, ty);

            Context.decRef(ctx, ty);
            return sort;
        }

        private static Z3Library.Z3Sort mkSort(Z3Library.Z3Context ctx) {
            Z3Library.Z3Sort ty = Z3.mkBoolSort(ctx);
            Context.incRef(ctx, ty);

            return ty;
        }
    }

    /**
     * Machine integers sort.
     */
    public static class Bv extends Sort {

        Bv(Z3Library.Z3Context ctx, int size) {
            super(ctx, mkSort(ctx, size));
            // Same balancing as in Bool: drops the temporary reference taken by mkSort, leaving
            // only the wrapper's.
            Context.decRef(ctx, ty());
        }

        Bv(Z3Library.Z3Context ctx, Z3Library.Z3Sort ty) {
            super(ctx, ty);
            assert Z3.getSortKind(ctx, ty) == Z3Library.SortKind.BV;
        }

        /**
         * Get the number of bits used to store such an integer.
         */
        public int size() {
            // The width is queried from the native sort on every call rather than cached.
            return Z3.getBvSortSize(ctx(), ty());
        }

        static Bv getSort(Z3Library.Z3Context ctx, Z3Library.Z3Ast ast) {
            Z3Library.Z3Sort ty = Z3.getSort(ctx, ast);
            Context.incRef(ctx, ty);

            Bv sort = new Bv(ctx, ty);

            Context.decRef(ctx, ty);
            return sort;
        }

        private static Z3Library.Z3Sort mkSort(Z3Library.Z3Context ctx, int size) {
            Z3Library.Z3Sort ty = Z3.mkBvSort(ctx, size);
            Context.incRef(ctx, ty);

            return ty;
        }
    }

    /**
     * Abstract class for number sorts, that is integers or reals.
     */
    public static abstract class Number extends Sort {

        Number(Z3Library.Z3Context ctx, Z3Library.Z3Sort ty) {
            super(ctx, ty);
        }
    }

    /**
     * Integers sort.
     */
    public static final class Int extends Number {
        Int(Z3Library.Z3Context ctx) {
            super(ctx, mkSort(ctx));
            // Drops mkSort's temporary reference, so the Int wrapper ends up owning exactly one.
            Context.decRef(ctx, ty());
        }

        Int(Z3Library.Z3Context ctx, Z3Library.Z3Sort ty) {
            super(ctx, ty);
            assert Z3.getSortKind(ctx, ty) == Z3Library.SortKind.INT;
        }

        static Int getSort(Z3Library.Z3Context ctx, Z3Library.Z3Ast ast) {
            Z3Library.Z3Sort ty = Z3.getSort(ctx, ast);
            Context.incRef(ctx, ty);

            Int sort = new Int(ctx, ty);

            Context.decRef(ctx, ty);
            return sort;
        }

        private static Z3Library.Z3Sort mkSort(Z3Library.Z3Context ctx) {
            Z3Library.Z3Sort ty = Z3.mkIntSort(ctx);
            Context.incRef(ctx, ty);

            return ty;
        }
    }

    /**
     * Reals sort.
     */
    public static final class Real extends Number {
        Real(Z3Library.Z3Context ctx) {
            super(ctx, null);
            assert false : "Reals are unsupported";
        }

        Real(Z3Library.Z3Context ctx, Z3Library.Z3Sort ty) {
            super(ctx, ty);
            assert false : "Reals are unsupported";
        }
    }

    /**
     * User-defined sort.
     */
    public static class Uninterpreted extends Sort {
        Uninterpreted(Z3Library.Z3Context ctx, Z3Library.Z3Sort ty) {
            super(ctx, ty);
            assert false : "Uninterpreted are unsupported";
        }
    }
}
