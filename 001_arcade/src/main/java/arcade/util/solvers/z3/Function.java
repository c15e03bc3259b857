/*
 * Wraps a native function declaration so that Java code can build applications of it, inspect its
 * name, range and domain sorts, and read its interpretation in a model. Each Function and
 * Interpretation takes a native reference when it is built and gives it back in finalize, so the
 * native object stays alive as long as the Java wrapper does. Sorts and terms returned by the
 * accessors are wrapped through a short incRef/wrap/decRef sequence. Interpretation exposes a
 * model's entries as a read-only Map whose keys are argument lists and whose values are terms,
 * with the else value kept apart.
 */
package arcade.util.solvers.z3;

import arcade.util.solvers.z3.Z3Library.Z3Ast;
import arcade.util.solvers.z3.Z3Library.Z3Context;
import arcade.util.solvers.z3.Z3Library.Z3FuncDecl;
import arcade.util.solvers.z3.Z3Library.Z3FuncEntry;
import arcade.util.solvers.z3.Z3Library.Z3FuncInterp;
import arcade.util.solvers.z3.Z3Library.Z3Sort;

import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A declaration of a function
 *
 * @param <S>
 */
public class Function<S extends Sort> {

    /**
     * Constant reference to the Z3 Library
     */
    final static Z3Library Z3 = Z3Library.INSTANCE;

    /**
     * The context where this function is defined
     */
    private final Z3Context ctx;

    /**
     * The declaration of the function
     */
    private final Z3FuncDecl decl;

    /*
     * Every function must be created with a name using the context
     */
    public Function(S range, String name, Sort... domain) {
        // Varargs form; for example `new Function<>(INT, "f", INT, BOOL)` declares f with the
        // domain [Int, Bool].
        this(range, name, Arrays.asList(domain));
    }

    public Function(S range, String name, List<? extends Sort> domain) {
        // The context comes from the range sort, so every domain sort is expected to belong to the
        // same context.
        this(range.ctx(), range, name, domain);
    }

    @SuppressWarnings("unchecked")
    public S range() {
        Z3Sort ty = Z3.getRange(ctx(), decl());
        // A temporary reference keeps the range sort alive while it is wrapped, and it is released
        // right after.
        Context.incRef(ctx(), ty);
        S range = (S) Sort.newSort(ctx(), ty);
        Context.decRef(ctx(), ty);
        return range;
    }

    public String name() {
        return Z3.getSymbolString(ctx(), Z3.getDeclName(ctx(), decl()));
    }

    public List<? extends Sort> domain() {
        // The array length is the arity, so index i of the result matches argument position i of
        // the declaration.
        Sort[] domain = new Sort[Z3.getArity(ctx(), decl())];
        for (int i = 0; i < domain.length; i++) {
            Z3Sort ty = Z3.getDomain(ctx(), decl(), i);
            Context.incRef(ctx(), ty);
            domain[i] = Sort.newSort(ctx(), ty);
            Context.decRef(ctx(), ty);
        }

        return Arrays.asList(domain);
    }

    public Term<S> of(Term<?>... arguments) {
        return this.of(Arrays.asList(arguments));
    }

    public Term<S> of(List<? extends Term<?>> arguments) {
        // The number of arguments passed is the list's size; it is not checked here against
        // arity(), so a mismatch is left to the native call.
        Z3Ast ast = Z3.mkApp(ctx(), decl(), arguments.size(), Term.toAstArray(arguments));
        // Same hand-over as in Const.newConstant: the reference is held only while the Application
        // wrapper is built and is dropped once the wrapper exists.
        Context.incRef(ctx(), ast);
        Application<S> result = new Application<>(ctx(), ast);
        Context.decRef(ctx(), ast);
        return result;
    }

    @Override
    public String toString() {
        return Z3.funcDeclToString(ctx(), decl());
    }

    /**
     * Hash code
     */
    @Override
    public int hashCode() {
        // The hash comes from the native AST hash of the declaration. Native ASTs are hash-consed,
        // so two declarations that equals() treats as equal also get the same hash code.
        return Z3.getAstHash(ctx(), Z3.funcDeclToAst(ctx(), decl()));
    }

    /**
     * Matches with z3: compares pointer
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Function<?>) {
            // Compares the native declarations in this object's context. Any object that is not a
            // Function is never equal.
            if (Z3.isEqFuncDecl(ctx(), decl(), ((Function<?>) obj).decl()) == Z3Library.TRUE)
                return true;
        }
        return false;
    }

    /**
     * Get the arity of the function
     *
     * @return
     */
    public int arity() {
        return Z3.getArity(ctx(), decl());
    }

    /**
     * Get the context where this function is defined
     *
     * @return
     */
    Z3Context ctx() {
        return ctx;
    }

    /**
     * Get the declaration of the function
     *
     * @return
     */
    Z3FuncDecl decl() {
        return decl;
    }

    /**
     * Create a function
     *
     * @param ctx
     * @param range
     * @param name
     * @param domain
     */
    Function(Z3Context ctx, S range, String name, List<? extends Sort> domain) {
        // Zero-arity declarations are rejected here; constants are handled by Const, so a Function
        // always has at least one argument.
        if (domain.size() == 0)
            throw new IllegalArgumentException();

        // Create the decl
        this.ctx = ctx;
        this.decl = Z3.mkFuncDecl(ctx, Z3.mkStringSymbol(ctx, name), domain.size(), toArray(domain), range.ty());
        // This reference is the one that finalize() releases.
        Context.incRef(ctx, decl);
    }

    /**
     * Wrap an existing declaration; its reference count is increased here
     *
     * @param decl
     */
    Function(Z3Context ctx, Z3FuncDecl decl) {
        // The reference is taken before the fields are set, so a caller that passes a borrowed
        // declaration does not have to add one itself.
        Context.incRef(ctx, decl);
        this.ctx = ctx;
        this.decl = decl;
    }

    @Override
    protected void finalize() throws Throwable {
        // Gives back the reference taken by either constructor, exactly once per wrapper.
        Context.decRef(ctx, decl);
        super.finalize();
    }

    /*
     * Utils methods
     */
    static Z3Sort[] toArray(List<? extends Sort> list) {
        Z3Sort[] array = new Z3Sort[list.size()];
        int i = 0;
        for (Sort sort : list) {
            array[i++] = sort.ty();
        }
        return array;
    }

    @SuppressWarnings("unchecked")
    static Term<?> newApplication(Z3Context ctx, Z3Ast ast) {
        // Only uninterpreted applications with at least one argument are wrapped as Application;
        // zero-arity ones go through Const.newConstant instead.
        assert (Term.declKind(ctx, ast) == Z3Library.DeclKind.OP_UNINTERPRETED && arity(ctx, ast) > 0);
        return new Application<Sort>(ctx, ast);
    }

    /**
     * The term must be an application
     *
     * @param ctx
     * @param ast
     * @return
     */
    static int arity(Z3Context ctx, Z3Ast ast) {
        // Assumes that ast is an application; its declaration is held for the length of the arity
        // query only.
        Z3FuncDecl decl = Z3.getAppDecl(ctx, Z3.toApp(ctx, ast));
        Context.incRef(ctx, decl);
        int arity = Z3.getArity(ctx, decl);
        Context.decRef(ctx, decl);
        return arity;
    }

    private static final class Application<S extends Sort> extends Term<S> {
        Application(Z3Context ctx, Z3Ast ast) {
            super(ctx, ast);
        }
    }

    /**
     * A function interpretation in a model: a read-only map from argument lists to values
     */
    public static final class Interpretation<S extends Sort> extends AbstractMap<List<? extends Term<?>>, Term<S>>
            implements Map<List<? extends Term<?>>, Term<S>> {

        /**
         * The context where this function interpretation is defined
         */
        private final Z3Context ctx;

        /**
         * The function interpretation
         */
        private final Z3FuncInterp interp;

        /**
         * The reference taken here is released in finalize(), so the interpretation stays valid
         * for as long as this map is reachable.
         */
        Interpretation(Z3Context ctx, Z3FuncInterp interp) {
            Context.incRef(ctx, interp);
            this.ctx = ctx;
            this.interp = interp;
        }

        /**
         * Get an entry set
         */
        @SuppressWarnings("rawtypes")
        @Override
        public Set<Entry<List<? extends Term<?>>, Term<S>>> entrySet() {
            // A new set view is built on each call; it reads entries from the native
            // interpretation on demand, and AbstractMap's get and containsKey scan this set one
            // entry at a time.
            return new AbstractSet() {

                @Override
                public Iterator iterator() {
                    return new Iterator() {

                        // The cursor runs from 0 while it is below size(), so a model with three
                        // entries yields the indexes 0, 1 and 2.
                        int i = 0;

                        @Override
                        public boolean hasNext() {
                            if (i < size())
                                return true;
                            else
                                return false;
                        }

                        @Override
                        public Map.Entry next() {
                            // The entry at the current index is fetched, and the cursor is then
                            // advanced for the next call.
                            Z3FuncEntry entry = Function.Z3.funcInterpGetEntry(ctx(), interp(), i++);
                            return new Map.Entry() {
                                {
                                    // Each Map.Entry holds its own reference on the native entry
                                    // and releases it in its finalize.
                                    Context.incRef(ctx(), entry);
                                }

                                @Override
                                protected void finalize() throws Throwable {
                                    Context.decRef(ctx(), entry);
                                    super.finalize();
                                }

                                @Override
                                public List getKey() {
                                    return new AbstractList<Term<?>>() {
                                        {
                                            // The key list takes a second, separate reference, so
                                            // it stays usable even if the Map.Entry that produced
                                            // it is collected first.
                                            Context.incRef(ctx(), entry);
                                        }

                                        @Override
                                        protected void finalize() throws Throwable {
                                            Context.decRef(ctx(), entry);
                                            super.finalize();
                                        }

                                        @Override
                                        public Term<?> get(int arg0) {
                                            // Argument arg0 of this entry, wrapped as a term; the
                                            // temporary reference covers only the wrapping call.
                                            Z3Ast ast = Function.Z3.funcEntryGetArg(ctx(), entry, arg0);
                                            Context.incRef(ctx(), ast);
                                            Term<?> term = Term.newTerm(ctx(), ast);
                                            Context.decRef(ctx(), ast);
                                            return term;
                                        }

                                        @Override
                                        public int size() {
                                            // The key's length is the entry's argument count,
                                            // which matches the interpretation's arity.
                                            return Function.Z3.funcEntryGetNumArgs(ctx(), entry);
                                        }
                                    };
                                }

                                @SuppressWarnings("unchecked")
                                @Override
                                public Term getValue() {
                                    // The value the model assigns to this argument list.
                                    Z3Ast ast = Function.Z3.funcEntryGetValue(ctx(), entry);
                                    Context.incRef(ctx(), ast);
                                    Term term = Term.newTerm(ctx(), ast);
                                    Context.decRef(ctx(), ast);
                                    return term;
                                }

                                public Term setValue(Term value) {
                                    throw new UnsupportedOperationException(
                                            "You can not modify a function interpretation entry");
                                }

                                @SuppressWarnings("unchecked")
                                @Override
                                public Object setValue(Object o) {
                                    // The raw-typed override forwards to the Term overload, so
                                    // both paths throw UnsupportedOperationException.
                                    return this.setValue((Term) o);
                                }
                            };
                        }

                        @Override
                        public void remove() {
                            throw new UnsupportedOperationException("You can not modify a function interpretation entry");
                        }

                    };
                }

                @Override
                public int size() {
                    // Read from the native interpretation on each call. The else value is not
                    // counted, because it is not an entry.
                    return Function.Z3.funcInterpGetNumEntries(ctx(), interp());
                }
            };
        }

        /**
         * Get the arity of the interpretation
         */
        public int arity() {
            return Function.Z3.funcInterpGetArity(ctx, interp);
        }

        /**
         * Get the else value of the interpretation
         *
         * @return
         */
        public Term<S> getElse() {
            // The else value is the result for every argument list not listed among the entries;
            // it is wrapped with the same temporary-reference sequence.
            Z3Ast ast = Function.Z3.funcInterpGetElse(ctx, interp);
            Context.incRef(ctx, ast);
            @SuppressWarnings("unchecked") Term<S> term = (Term<S>) Term.newTerm(ctx, ast);
            Context.decRef(ctx, ast);
            return term;
        }

        @Override
        protected void finalize() throws Throwable {
            // Releases the reference taken in the constructor.
            Context.decRef(ctx, interp);
            super.finalize();
        }

        /*
         * Getters
         */
        Z3Context ctx() {
            // The anonymous entry-set classes use these getters to reach the enclosing
            // interpretation's handles.
            return ctx;
        }

        Z3FuncInterp interp() {
            return interp;
        }
    }
}
