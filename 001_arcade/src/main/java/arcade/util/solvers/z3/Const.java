package arcade.util.solvers.z3;

import arcade.util.solvers.z3.Sort.Bool;
import arcade.util.solvers.z3.Sort.Bv;
import arcade.util.solvers.z3.Sort.Int;
import arcade.util.solvers.z3.Z3Library.Z3Ast;
import arcade.util.solvers.z3.Z3Library.Z3Context;
import arcade.util.solvers.z3.Z3Library.Z3FuncDecl;
import arcade.util.solvers.z3.Z3Library.Z3Sort;

/**
 *
 * @param <S> The sort of the constant
 */
public class Const<S extends Sort> extends Term<S> {

    public Const(S sort, String name) {
        this(sort.ctx(), sort, name);
    }

    /**
     * Get the name of the constant
     *
     * @return
     */
    public String name() {
        // The declaration is held only while its symbol is read into a Java string and is released
        // before returning.
        Z3FuncDecl decl = Z3.getAppDecl(ctx(), Z3.toApp(ctx(), ast()));
        Context.incRef(ctx(), decl);
        String name = Z3.getSymbolString(ctx(), Z3.getDeclName(ctx(), decl));
        Context.decRef(ctx(), decl);
        return name;
    }

    /**
     * Create a fresh constant of the given sort in the context. The extra reference taken while creating the AST is
     * released once the object holds it
     *
     * @param ctx
     * @param sort
     * @param name
     */
    Const(Z3Context ctx, S sort, String name) {
        this(ctx, makeAst(ctx, sort, name));
        // Runs only after this(...) returns, so the reference taken in makeAst is still held
        // throughout construction and is dropped only afterwards.
        Context.decRef(ctx, ast());
    }

    /**
     * An Ast already internalized into the context. The returned AST needs to already be increased: It will be kept alive as long
     * as the returned object lives
     *
     * @param ctx
     * @param ast
     */
    Const(Z3Context ctx, Z3Ast ast) {
        super(ctx, ast);
    }

    private static <S extends Sort> Z3Ast makeAst(Z3Context ctx, S sort, String name) {
        return makeAst(ctx, sort.ty(), name);
    }

    private static <S extends Sort> Z3Ast makeAst(Z3Context ctx, Z3Sort ty, String name) {
        // Z3 treats name only as a prefix for a fresh, unique symbol, so name() on the result need
        // not return the string given here.
        Z3Ast ast = Z3.mkFreshConst(ctx, name, ty);
        Context.incRef(ctx, ast);
        return ast;
    }

    static Const<Bool> Bool(Z3Context ctx, String name) {
        // The sort is held only while makeAst builds the constant from it.
        Z3Sort ty = Z3.mkBoolSort(ctx);
        Context.incRef(ctx, ty);
        Const<Bool> result = new Const<>(ctx, makeAst(ctx, ty, name));
        Context.decRef(ctx, result.ast());
        Context.decRef(ctx, ty);
        return result;
    }

    static Const<Bv> Bv(Z3Context ctx, String name, int size) {
        // size is the bit width passed to Z3, so 32 gives a 32-bit vector sort.
        Z3Sort ty = Z3.mkBvSort(ctx, size);
        Context.incRef(ctx, ty);
        Const<Bv> result = new Const<>(ctx, makeAst(ctx, ty, name));
        Context.decRef(ctx, result.ast());
        Context.decRef(ctx, ty);
        return result;
    }

    static Const<Int> Int(Z3Context ctx, String name) {
        Z3Sort ty = Z3.mkIntSort(ctx);
        Context.incRef(ctx, ty);
        Const<Int> result = new Const<>(ctx, makeAst(ctx, ty, name));
        Context.decRef(ctx, result.ast());
        Context.decRef(ctx, ty);
        return result;
    }

    /**
     * The arity must be 0
     *
     * @param ctx
     * @param decl
     * @return
     */
    static Const<?> newConstant(Z3Context ctx, Z3FuncDecl decl) {
        // Checked only when assertions are enabled.
        assert Z3.getArity(ctx, decl) == 0 : "This is not a constant";
        // TODO: Not exactly efficient: INRC/DECR
        Z3Ast ast = Z3.mkApp(ctx, decl, 0, null);
        // The application is held across the constructor call and released after it, the same
        // pattern as Function.of.
        Context.incRef(ctx, ast);
        Const<?> result = new Const<>(ctx, ast);
        Context.decRef(ctx, ast);
        return result;
    }

    /**
     * The arity must be 0
     *
     * @param ctx
     * @param ast
     * @return
     */
    static Const<?> newConstant(Z3Context ctx, Z3Ast ast) {
        // Function.arity reads the application's declaration, so ast has to be an application.
        assert Function.arity(ctx, ast) == 0 : "This is not a constant";
        return new Const<>(ctx, ast);
    }

}
