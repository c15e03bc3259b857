/*
 * Wraps a native Z3 function declaration handle as a Z3Ast, keeping its own context and
 * declaration handles rather than an ast handle. Each ast view is produced on demand by converting
 * the declaration, and the name is read fresh from the library on every call. A reference is taken
 * in the constructor and released once in finalize.
 */
package arcade.util.solvers.z3;

/**
 * Function declaration.
 * Function declarations are associated with applications.
 * Constants are 0-ary functions. There are also builtin functions.
 *
 */
public class Z3FuncDecl extends Z3Ast {
    private final Z3Header.Z3Context contextPointer;
    private Z3Header.Z3FuncDecl funcDeclPointer;

    Z3FuncDecl(Z3Header.Z3FuncDecl funcDeclPointer, Z3Header.Z3Context contextPointer) {
        Z3Context.incRef(contextPointer, funcDeclPointer);
        this.funcDeclPointer = funcDeclPointer;
        this.contextPointer = contextPointer;
    }

    @Override
    public String toString() {
        return LIB.funcDeclToString(getContextPointer(), getFuncDeclPointer());
    }

    public Z3Symbol getName() {
        Z3Header.Z3Symbol pointer = LIB.getDeclName(getContextPointer(), getFuncDeclPointer());
        return Z3Symbol.newSymbol(getContextPointer(), pointer);
    }

    @Override
    protected void finalize() throws Throwable {
        // The null check and reset make the release happen at most once.
        if (funcDeclPointer != null) {
            Z3Context.decRef(contextPointer, funcDeclPointer);
            funcDeclPointer = null;
        }
        super.finalize();
    }

    /**
     * @see arcade.util.solvers.z3.Z3Ast#getContextPointer()
     */
    @Override
    protected Z3Header.Z3Context getContextPointer() {
        return contextPointer;
    }

    Z3Header.Z3FuncDecl getFuncDeclPointer() {
        return funcDeclPointer;
    }

    /**
     * Self conversion.
     * @see arcade.util.solvers.z3.Z3Ast#getAstPointer()
     */
    @Override
    Z3Header.Z3Ast getAstPointer() {
        // Converted anew on each call; nothing is cached.
        return LIB.funcDeclToAst(getContextPointer(), getFuncDeclPointer());
    }
}
