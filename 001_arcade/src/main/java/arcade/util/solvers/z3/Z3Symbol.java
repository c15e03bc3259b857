/*
 * Wraps a native symbol handle together with the context handle it belongs to, and reads its kind
 * and value through the shared native binding. newSymbol asks the library for the symbol's kind
 * and builds the matching Int or String subclass. Each subclass constructor asserts that kind
 * again when assertions are enabled. toString asks the library for the string form whichever
 * subclass holds the handle.
 */
package arcade.util.solvers.z3;

/**
 * Symbol is used to name several term and type constructors.
 * 
 *
 */
public abstract class Z3Symbol {
    protected static final Z3Header LIB = Z3Header.INSTANCE;
    /**
     * Kept next to the symbol handle because every library query here takes both the context and
     * the symbol.
     */
    private final Z3Header.Z3Context contextPointer;
    private final Z3Header.Z3Symbol symbolPointer;

    Z3Symbol(Z3Header.Z3Symbol symbolPointer, Z3Header.Z3Context contextPointer) {
        this.symbolPointer = symbolPointer;
        this.contextPointer = contextPointer;
    }
    
    @Override
    public java.lang.String toString() {
        return LIB.getSymbolString(getContextPointer(), getSymbolPointer());
    }
    
    protected Z3Header.Z3Context getContextPointer() {
        return this.contextPointer;
    }

    Z3Header.Z3Symbol getSymbolPointer() {
        return this.symbolPointer;
    }

    /**
     * Asks the library for the kind on each call, so the answer comes from the native side rather
     * than from the Java subclass.
     */
    protected boolean isOfKind(Z3Header.SymbolKind kind) {
        if (LIB.getSymbolKind(getContextPointer(), getSymbolPointer()) == kind) {
            return true;
        } else {
            return false;
        }
    }

    static Z3Symbol newSymbol(Z3Header.Z3Context contextPointer, Z3Header.Z3Symbol symbolPointer) {
        Z3Header.SymbolKind kind = LIB.getSymbolKind(contextPointer, symbolPointer);
        switch (kind) {
        case INT:
            return new Int(symbolPointer, contextPointer);
        case STRING:
            return new String(symbolPointer, contextPointer);
        default:
            // A kind other than INT or STRING throws AssertionError when assertions are on; with
            // them off the caller gets null and must handle it.
            assert false : "newSymbol not exaustive";
            return null;
        }
    }

    /**
     * @brief A symbol made from an integer.
     */
    public static final class Int extends Z3Symbol {
        Int(Z3Header.Z3Symbol symbolPointer, Z3Header.Z3Context contextPointer) {
            super(symbolPointer, contextPointer);
            // Runs after super() so both handles are already stored when the kind is queried.
            assert isOfKind(Z3Header.SymbolKind.INT) : "Z3Symbol.String must be of kind INT";
        }

        /**
         * @brief Retrieve int value.
         * 
         * @pre Z3_get_symbol_kind(ctx, s) == Z3_INT_SYMBOL
         * 
         * @sa Z3_mk_int_symbol
         */
        public Integer getInt() {
            // The native integer comes back boxed, so a caller unboxing it gets a plain int.
            return LIB.getSymbolInt(getContextPointer(), getSymbolPointer());
        }
    }

    /**
     * @brief A symbol made from a string.
     */
    public static final class String extends Z3Symbol {
        String(Z3Header.Z3Symbol symbolPointer, Z3Header.Z3Context contextPointer) {
            super(symbolPointer, contextPointer);
            assert isOfKind(Z3Header.SymbolKind.STRING) : "Z3Symbol.String must be of kind STRING";
        }

        /**
         * @brief Retrieve string value.
         * 
         * @pre Z3_get_symbol_kind(ctx, s) == Z3_STRING_SYMBOL
         * @sa Z3_mk_string_symbol
         */
        public java.lang.String getString() {
            return LIB.getSymbolString(getContextPointer(), getSymbolPointer());
        }
    }
}
