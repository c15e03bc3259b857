package arcade.util.solvers.z3;

import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

/**
 * Z3 AST abstraction.
 */
public abstract class Z3Ast {
    /**
     * Field storing reference on Z3Header library instance.
     */
    protected static final Z3Header LIB = Z3Header.INSTANCE;

    /**
     * Compares two asts.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Z3Ast) {
            // Both pointers are compared in this object's context, so equality is meaningful only
            // for ASTs of the same context. hashCode uses the native hash so equal ASTs hash
            // alike.
            int itIs = LIB.isEqAst(this.getContextPointer(), this.getAstPointer(), ((Z3Ast) obj).getAstPointer());
            this.checkError();
            if (itIs == Z3Header.TRUE) return true;
            return false;
        }
        return false;
    }

    /**
     * Converts ast to string.
     */
    @Override
    public String toString() {
        String string = LIB.astToString(this.getContextPointer(), this.getAstPointer());
        this.checkError();
        return string;
    }

    @Override
    public int hashCode() {
        int hashCode = LIB.getAstHash(this.getContextPointer(), this.getAstPointer());
        this.checkError();
        return hashCode;
    }

    /**
     * Gets a unique identifier for the ast.
     */
    public Integer getId() {
        Integer id = LIB.getAstId(this.getContextPointer(), this.getAstPointer());
        this.checkError();
        return id;
    }

    /**
     * Simplifies this ast.
     */
    public Z3Ast simplify() {
        Z3Header.Z3Ast pointer = LIB.simplify(this.getContextPointer(), this.getAstPointer());
        // Keeps the simplified AST alive until the wrapper built by newAst takes its own
        // reference, then drops the temporary one.
        Z3Context.incRef(this.getContextPointer(), pointer);
        Z3Ast result = newAst(pointer, this.getContextPointer());
        Z3Context.decRef(this.getContextPointer(), pointer);
        return result;
    }

    /**** Protected area ****/

    /**
     * Gets the context in which the Ast exists.
     */
    protected abstract Z3Header.Z3Context getContextPointer();

    /**
     * Gets an underlying raw ast pointer.
     */
    abstract Z3Header.Z3Ast getAstPointer();

    /**
     * Checks whether this Ast's kind is of the argument kind.
     */
    protected boolean isOfKind(Z3Header.AstKind kind) {
        // Subclass constructors call this inside assert, so there it runs only with assertions
        // enabled.
        Z3Header.AstKind got = LIB.getAstKind(this.getContextPointer(), this.getAstPointer());
        this.checkError();
        if (got == kind) return true;
        return false;
    }

    /**
     * Manage errors.
     */
    protected void checkError() {
        Z3Error.checkError(this.getContextPointer());
    }

    /**
     * @throws Z3Exception
     *             on error
     */
    static Z3Ast newAst(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
        // NUMERAL, APP, VAR and QUANTIFIER are wrapped. Every other kind fails the assert, or
        // yields null when assertions are disabled.
        Z3Header.AstKind kind = LIB.getAstKind(contextPointer, astPointer);
        switch (kind) {
            case NUMERAL:
                return new Numeral(astPointer, contextPointer);
            case APP:
                return Z3App.newApp(astPointer, contextPointer);
            case VAR:
                return new Var(astPointer, contextPointer);
            case QUANTIFIER:
                return new Quantifier(astPointer, contextPointer);
            default:
                assert false : "newAst is not exaustive (" + kind + ")";
                return null;
        }
    }

    /**
     * Arithmetic expression either for Int or Real.
     */
    public static final class Numeral extends Z3Ast {
        /**
         * Private field storing native Z3 context.
         */
        private final Z3Header.Z3Context contextPointer;

        /**
         * Private field storing native Z3 AST.
         */
        private Z3Header.Z3Ast astPointer;

        /**
         * @throws Z3Exception
         *             on error
         */
        public Z3Sort getSort() {
            Z3Header.Z3Sort sortPointer = LIB.getSort(this.getContextPointer(), this.getAstPointer());
            // Held across newSort so the sort survives until its wrapper takes its own reference.
            Z3Context.incRef(this.contextPointer, sortPointer);
            this.checkError();
            Z3Sort sort = Z3Sort.newSort(sortPointer, this.getContextPointer());
            Z3Context.decRef(this.contextPointer, sortPointer);
            return sort;
        }

        /**
         * Main constructor for AST's.
         * 
         * @param astPointer
         *            pointer value of AST
         * @param contextPointer
         *            native Z3 context pointer
         * @throws Z3Exception
         *             on error
         */
        Numeral(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
            this.astPointer = astPointer;
            this.contextPointer = contextPointer;
            // The wrapper owns one reference from here until finalize. The kind is verified only
            // when assertions are enabled.
            Z3Context.incRef(this.getContextPointer(), this.getAstPointer());
            this.checkError();
            assert this.isOfKind(Z3Header.AstKind.NUMERAL) : "Constructing Z3Ast.Numeral with a not NUMERAL kind Z3Ast";
        }

        @Override
        protected void finalize() throws Throwable {
            // Reset to null so a second finalize releases nothing.
            if (this.astPointer != null) {
                Z3Context.decRef(this.getContextPointer(), this.astPointer);
                this.astPointer = null;
            }
            super.finalize();
        }

        @Override
        protected Z3Header.Z3Context getContextPointer() {
            return contextPointer;
        }

        @Override
        Z3Header.Z3Ast getAstPointer() {
            return astPointer;
        }

        @Override
        public String toString() {
            // Unlike Z3Ast.toString, this prints the numeral's value and does not call checkError.
            return LIB.getNumeralString(this.getContextPointer(), this.getAstPointer());
        }

        /**
         * Returns this numeral as an integer.
         */
        public Integer toInt() {
            IntByReference i = new IntByReference(0);
            // ok is checked only by the assert. With assertions disabled, the content of i is
            // returned even when the conversion failed.
            int ok = LIB.getNumeralInt(this.getContextPointer(), this.getAstPointer(), i.getPointer());
            assert ok == Z3Header.TRUE : "Invalid numeral to int conversion";
            return i.getValue();
        }

        /**
         * Returns this numeral as an long integer.
         */
        public Long toLong() {
            LongByReference l = new LongByReference();
            // As in toInt, a failed conversion is caught only when assertions are enabled.
            int ok = LIB.getNumeralInt64(getContextPointer(), this.getAstPointer(), l.getPointer());
            assert ok == Z3Header.TRUE : "Invalid numeral to long conversion";
            return l.getValue();
        }
    }

    /**
     * Quantifier AST.
     */
    public static final class Quantifier extends Z3Ast {
        /**
         * Private field storing native Z3 context.
         */
        private final Z3Header.Z3Context contextPointer;

        /**
         * Private field storing native Z3 AST.
         */
        private Z3Header.Z3Ast astPointer;

        /**
         * Main constructor for AST's.
         * 
         * @param astPointer
         *            pointer value of AST
         * @param contextPointer
         *            native Z3 context pointer
         * @throws Z3Exception
         *             on error
         */
        Quantifier(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
            this.astPointer = astPointer;
            this.contextPointer = contextPointer;
            // Same ownership as Numeral: one reference held from here until finalize.
            Z3Context.incRef(this.getContextPointer(), this.getAstPointer());
            this.checkError();
            assert this.isOfKind(Z3Header.AstKind.QUANTIFIER) : "Constructing Z3Ast.Quantifier with a not QUANTIFIER kind Z3Ast";
        }

        @Override
        protected void finalize() throws Throwable {
            if (this.astPointer != null) {
                Z3Context.decRef(this.getContextPointer(), this.astPointer);
                this.astPointer = null;
            }
            super.finalize();
        }

        @Override
        protected Z3Header.Z3Context getContextPointer() {
            return contextPointer;
        }

        @Override
        Z3Header.Z3Ast getAstPointer() {
            return astPointer;
        }
    }

    /**
     * Variable AST.
     */
    public static final class Var extends Z3Ast {
        /**
         * Private field storing native Z3 context.
         */
        private final Z3Header.Z3Context contextPointer;

        /**
         * Private field storing native Z3 AST.
         */
        private Z3Header.Z3Ast astPointer;

        public Z3Sort getSort() {
            Z3Header.Z3Sort sortPointer = LIB.getSort(this.getContextPointer(), this.getAstPointer());
            // Held across newSort, as in Numeral.getSort.
            Z3Context.incRef(this.contextPointer, sortPointer);
            this.checkError();
            Z3Sort sort = Z3Sort.newSort(sortPointer, this.getContextPointer());
            Z3Context.decRef(this.contextPointer, sortPointer);
            return sort;
        }

        /**
         * Main constructor for AST's.
         * 
         * @param astPointer
         *            pointer value of AST
         * @param contextPointer
         *            native Z3 context pointer
         * @throws Z3Exception
         *             on error
         */
        Var(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
            this.astPointer = astPointer;
            this.contextPointer = contextPointer;
            // Same ownership as Numeral: one reference held from here until finalize.
            Z3Context.incRef(this.getContextPointer(), this.getAstPointer());
            this.checkError();
            assert this.isOfKind(Z3Header.AstKind.VAR) : "Constructing Z3Ast.Var with a not Var kind Z3Ast";
        }

        @Override
        protected void finalize() throws Throwable {
            if (this.astPointer != null) {
                Z3Context.decRef(this.getContextPointer(), this.astPointer);
                this.astPointer = null;
            }
            super.finalize();
        }

        @Override
        protected Z3Header.Z3Context getContextPointer() {
            return contextPointer;
        }

        @Override
        Z3Header.Z3Ast getAstPointer() {
            return astPointer;
        }
    }
}
