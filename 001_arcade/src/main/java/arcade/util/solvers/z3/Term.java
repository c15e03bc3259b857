package arcade.util.solvers.z3;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract class for handling all the Term hierarchy
 *
 * @param <S> The sort of the term
 */
public abstract class Term<S extends Sort> {

    /**
     * One shared binding used by every term and static helper.
     */
    static final Z3Library Z3 = Z3Library.INSTANCE;
    /**
     * ctx is the context the AST lives in. A term holds one reference to ast from construction
     * until finalize.
     */
    private final Z3Library.Z3Context ctx;
    private final Z3Library.Z3Ast ast;

    /**
     * @return The result sort of this term
     */
    @SuppressWarnings("unchecked")
    public S sort() {
        // The sort handle is counted only while newSort builds the wrapper. The count taken here
        // is always given back before returning.
        final Z3Library.Z3Sort ty = Z3.getSort(ctx(), ast());
        Context.incRef(ctx(), ty);
        final S sort = (S) Sort.newSort(ctx(), ty);
        Context.decRef(ctx(), ty);
        return sort;
    }

    @Override
    public String toString() {
        return Z3.astToString(ctx(), ast());
    }

    @Override
    public boolean equals(final Object obj) {
        // isEqAst returns 1 for the same AST node. Any other value, and any obj that is not a Term
        // (including null), gives false.
        if (obj instanceof Term && Z3.isEqAst(ctx(), ast(), ((Term<?>) obj).ast()) == Z3Library.TRUE)
            return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the AST's own hash, so terms that are equal under equals, which compares the AST,
        // also hash alike.
        return Z3.getAstHash(ctx(), ast());
    }

    /**
     * @return The term id
     */
    public Integer id() {
        // Boxes the AST id on every call.
        return Z3.getAstId(ctx(), ast());
    }

    /**
     * Return a term from current and the substitution of from for to term
     *
     * @param from The terms to be substituted
     * @param to   The terms to substitute
     * @return The substituted term
     */
    public Term<?> substitute(final Term<?>[] from, final Term<?>[] to) {
        // Delegates to the list form, so the same length and context rules apply.
        return substitute(Arrays.asList(from), Arrays.asList(to));
    }

    /**
     * Return a term from current and the substitution of from for to term
     *
     * @param from The terms to be substituted
     * @param to   The terms to substitute
     * @return The substituted term
     */
    public Term<?> substitute(final List<? extends Term<?>> from, final List<? extends Term<?>> to) {
        assert from.size() == to.size() : "Different from and to length";
        // ctx(from) and ctx(to) reject empty lists, so with assertions enabled an empty
        // substitution fails here. With assertions disabled nothing on these two lines runs, and
        // zero-length arrays are passed on.
        assert ctx(from).equals(ctx()) && ctx(to).equals(ctx()) : "Substituting terms from different contexts";

        final int length = from.size();
        final Z3Library.Z3Ast[] fromPointers = toAstArray(from);
        final Z3Library.Z3Ast[] toPointers = toAstArray(to);
        // Both arrays must have length entries. Only the assert above checks that to matches from.
        final Z3Library.Z3Ast ast = Z3.substitute(ctx(), ast(), length, fromPointers, toPointers);
        Context.incRef(ctx(), ast);
        final Term<?> result = newTerm(ctx(), ast);
        Context.decRef(ctx(), ast);
        return result;
    }

    /**
     * Return an simplified version of term
     *
     * @return An simplified version of this term
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Term<S> simplify() {
        // The simplified AST is counted while newTerm wraps it, then dropped, so only the new
        // Term's own reference remains. newTerm picks the class from the simplified AST, so the
        // result may be a different subclass from this one. The double cast only restates the sort
        // S.
        final Z3Library.Z3Ast ptr = Z3.simplify(ctx(), ast());
        Context.incRef(ctx(), ptr);
        final Term<S> result = (Term<S>) (Term) newTerm(ctx(), ptr);
        Context.decRef(ctx(), ptr);
        return result;
    }

    /**
     * Takes the one reference this object owns for its whole life, released only in finalize. A
     * caller that already counted the AST must still drop its own count, which is why every
     * building constructor calls decRef right after this(...).
     */
    Term(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
        Context.incRef(ctx, ast);
        this.ctx = ctx;
        this.ast = ast;
    }

    Z3Library.Z3Ast ast() {
        return ast;
    }

    Z3Library.Z3Context ctx() {
        return ctx;
    }

    Z3Library.SortKind sortKind() {
        return sortKind(ctx(), ast());
    }

    Z3Library.AstKind astKind() {
        return astKind(ctx(), ast());
    }

    Z3Library.DeclKind declKind() {
        return declKind(ctx(), ast());
    }

    @Override
    protected void finalize() throws Throwable {
        // Gives back the reference taken in the constructor. Nothing else releases it, so the AST
        // is held until the garbage collector finalizes this term.
        Context.decRef(ctx, ast);
        super.finalize();
    }

    /**
     * The sort is counted only while its kind is read.
     */
    static Z3Library.SortKind sortKind(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
        final Z3Library.Z3Sort ty = Z3.getSort(ctx, ast);
        Context.incRef(ctx, ty);
        final Z3Library.SortKind kind = Z3.getSortKind(ctx, ty);
        Context.decRef(ctx, ty);
        return kind;
    }

    static Z3Library.AstKind astKind(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
        return Z3.getAstKind(ctx, ast);
    }

    static Z3Library.DeclKind declKind(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
        // toApp is applied without checking the AST kind, so call this only on application ASTs,
        // as newApp does.
        final Z3Library.Z3FuncDecl decl = Z3.getAppDecl(ctx, Z3.toApp(ctx, ast));
        Context.incRef(ctx, decl);
        final Z3Library.DeclKind kind = Z3.getDeclKind(ctx, decl);
        Context.decRef(ctx, decl);
        return kind;
    }

    static Term<? extends Sort> newTerm(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
        // Maps an AST to its wrapper class by AST kind. Only numerals, applications and
        // quantifiers are terms. Every other kind returns null when assertions are disabled, so
        // callers must cope with null.
        switch (astKind(ctx, ast)) {
            case NUMERAL:
                return Numeral.newNumeral(ctx, ast);
            case APP:
                return newApp(ctx, ast);
            case VAR:
                assert false : "Not supported term";
                return null;
            case QUANTIFIER:
                return newQuantifier(ctx, ast);
            case SORT:
                assert false : "This is not a term";
                return null;
            case FUNC_DECL:
                assert false : "This is not a term";
                return null;
            case UNKNOWN:
                assert false : "This is not a term";
                return null;
            default:
                assert false : "Not exaustive newTerm";
                return null;
        }
    }

    private static Term<? extends Sort> newApp(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
        // Picks the wrapper by the declaration kind of the application. The chosen constructor
        // asserts the same kind again. Any kind not listed returns null when assertions are
        // disabled.
        switch (declKind(ctx, ast)) {
            case OP_TRUE:
                return new True(ctx, ast);
            case OP_FALSE:
                return new False(ctx, ast);
            case OP_EQ:
                return new Eq(ctx, ast);
            case OP_ITE:
                return new Ite<>(ctx, ast);
            case OP_AND:
                return new And(ctx, ast);
            case OP_OR:
                return new Or(ctx, ast);
            case OP_IFF:
                return new Iff(ctx, ast);
            case OP_XOR:
                return new Xor(ctx, ast);
            case OP_NOT:
                return new Not(ctx, ast);
            case OP_IMPLIES:
                return new Implies(ctx, ast);
            case OP_LE:
                return new Le(ctx, ast);
            case OP_ADD:
                return new Add<>(ctx, ast);
            case OP_SUB:
                return new BvSub(ctx, ast);
            case OP_UMINUS:
                return new UnaryMinus<>(ctx, ast);
            case OP_BNEG:
                return new BvNeg(ctx, ast);
            case OP_BADD:
                return new BvAdd(ctx, ast);
            case OP_BSUB:
                return new BvSub(ctx, ast);
            case OP_BMUL:
                return new BvMul(ctx, ast);
            case OP_BUDIV:
                return new BvUDiv(ctx, ast);
            case OP_BSDIV:
                return new BvSDiv(ctx, ast);
            case OP_BSREM:
                return new BVSRem(ctx, ast);
            case OP_BUREM:
                return new BvURem(ctx, ast);
            case OP_BSMOD:
                return new BvSMod(ctx, ast);
            case OP_ULEQ:
                return new BvULe(ctx, ast);
            case OP_SLEQ:
                return new BvSLe(ctx, ast);
            case OP_UGEQ:
                return new BvUGe(ctx, ast);
            case OP_SGEQ:
                return new BvSGe(ctx, ast);
            case OP_UGT:
                return new BvUGt(ctx, ast);
            case OP_SGT:
                return new BvSGt(ctx, ast);
            case OP_BAND:
                return new BvAnd(ctx, ast);
            case OP_BOR:
                return new BvOr(ctx, ast);
            case OP_BNOT:
                return new BvNot(ctx, ast);
            case OP_BXOR:
                return new BvXor(ctx, ast);
            case OP_SIGN_EXT:
                return new SignExt(ctx, ast);
            case OP_ZERO_EXT:
                return new ZeroExt(ctx, ast);
            case OP_EXTRACT:
                return new Extract(ctx, ast);
            case OP_UNINTERPRETED:
                // Uninterpreted applications are split into constants and function applications by
                // arity.
                return (Term<? extends Sort>) newUninterpreted(ctx, ast);
            default:
                assert false : "Can not instance " + Z3.astToString(ctx, ast);
                return null;
        }
    }

    private static Term<?> newUninterpreted(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
        // The declaration is counted only while its arity is read.
        final Z3Library.Z3FuncDecl decl = Z3.getAppDecl(ctx, Z3.toApp(ctx, ast));
        Context.incRef(ctx, decl);
        final Term<?> result;
        // Arity 0 means a constant such as x. Anything with arguments, such as f(x), is a function
        // application.
        if (Z3.getArity(ctx, decl) == 0) {
            result = Const.newConstant(ctx, ast);
        } else {
            result = Function.newApplication(ctx, ast);
        }
        Context.decRef(ctx, decl);
        return result;
    }

    private static Term<Sort.Bool> newQuantifier(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
        // isQuantifierForall returns 1 for a universal quantifier. Any other value is treated as
        // existential.
        if (Z3.isQuantifierForall(ctx, ast) == Z3Library.TRUE)
            return new ForAll(ctx, ast);
        else
            return new Exists(ctx, ast);
    }

    static Z3Library.Z3Ast[] toAstArray(final Collection<? extends Term<?>> terms) {
        // An empty collection fails here only with assertions enabled. Otherwise a zero-length
        // array is returned.
        assert !terms.isEmpty() : "Empty terms collection passed";
        final Z3Library.Z3Ast[] array = new Z3Library.Z3Ast[terms.size()];
        int i = 0;
        // Copies handles without taking references. The terms must stay reachable while the array
        // is in use, or their finalize may release the ASTs under it.
        for (final Term<?> term : terms)
            array[i++] = term.ast;
        return array;
    }

    static Z3Library.Z3App[] toAppArray(final Z3Library.Z3Context ctx, final Collection<? extends Term<?>> terms) {
        assert !terms.isEmpty() : "Empty terms collection passed";
        final Z3Library.Z3App[] array = new Z3Library.Z3App[terms.size()];
        int i = 0;
        // Each term must be an application, such as a constant, for toApp to accept it.
        for (final Term<?> term : terms)
            array[i++] = Z3.toApp(ctx, term.ast());
        return array;
    }

    static Z3Library.Z3Context ctx(final Collection<? extends Term<?>> terms) {
        assert !terms.isEmpty() : "Empty terms collection passed";
        // The first term decides the context. With assertions disabled, an empty collection throws
        // NoSuchElementException on this line.
        final Z3Library.Z3Context ctx = terms.iterator().next().ctx();
        assert allInContext(terms, ctx);
        return ctx;
    }

    private static boolean allInContext(final Collection<? extends Term<?>> terms, final Z3Library.Z3Context ctx) {
        boolean allInContext = true;
        final Iterator<? extends Term<?>> i = terms.iterator();
        // Stops at the first term in another context. An empty collection counts as all in
        // context.
        while (allInContext && i.hasNext())
            allInContext = i.next().ctx().equals(ctx);
        return allInContext;
    }

    static Z3Library.Z3Context ctx(final Term<?> term, final Collection<? extends Term<?>> terms) {
        // term decides the context. The others are checked only when assertions are enabled.
        final Z3Library.Z3Context ctx = term.ctx();
        assert allInContext(terms, ctx);
        return ctx;
    }

    static Z3Library.Z3Context ctx(final Term<?> term, final Term<?>... terms) {
        // Same rule for varargs: term decides, and the rest are checked only with assertions
        // enabled.
        final Z3Library.Z3Context ctx = term.ctx();
        assert allInContext(Arrays.asList(terms), ctx);
        return ctx;
    }

    static <T extends Term<?>> Iterator<T> iterator(final Z3Library.Z3Context ctx, final Z3Library.Z3AstVector vect) {
        return new Iterator<T>() {
            private int i = 0;

            {
                // The vector is counted for as long as the iterator exists and released in its
                // finalize.
                Context.incRef(ctx, vect);
            }

            @Override
            public boolean hasNext() {
                // The size is asked again on every call rather than cached.
                if (i < Z3.astVectorSize(ctx, vect))
                    return true;
                return false;
            }

            @Override
            @SuppressWarnings("unchecked")
            public T next() {
                // The index advances before the element is wrapped. The element is counted only
                // while newTerm wraps it, and the returned Term keeps its own reference.
                final Z3Library.Z3Ast ast = Z3.astVectorGet(ctx, vect, i++);
                Context.incRef(ctx, ast);
                final T result = (T) newTerm(ctx, ast);
                Context.decRef(ctx, ast);
                return result;
            }

            @Override
            public void remove() {
                // The iterator is read-only.
                throw new UnsupportedOperationException();
            }

            @Override
            protected void finalize() throws Throwable {
                Context.decRef(ctx, vect);
                super.finalize();
            }
        };
    }

    /**
     * Read-only List view over an AST vector. Only get and size are provided, so AbstractList
     * rejects add, set and remove. Each get builds a new wrapper, so two gets of one index give
     * distinct Terms that are equal under equals.
     */
    static class Vector<T extends Term<?>> extends AbstractList<T> implements List<T> {
        private final Z3Library.Z3Context ctx;
        private final Z3Library.Z3AstVector vect;

        Vector(final Z3Library.Z3Context ctx, final Z3Library.Z3AstVector vect) {
            // Counted until this list is finalized.
            Context.incRef(ctx, vect);
            this.ctx = ctx;
            this.vect = vect;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T get(final int arg0) {
            final Z3Library.Z3Ast ptr = Z3.astVectorGet(ctx, vect, arg0);
            Context.incRef(ctx, ptr);
            final T term = (T) newTerm(ctx, ptr);
            Context.decRef(ctx, ptr);
            return term;
        }

        @Override
        public int size() {
            // Asked every time, never cached.
            return Z3.astVectorSize(ctx, vect);
        }

        @Override
        protected void finalize() throws Throwable {
            Context.decRef(ctx, vect);
            super.finalize();
        }
    }

    /**
     * @param <S> The sort of the term
     */
    public static final class UnaryMinus<S extends Sort.Number> extends Term<S> {

        /**
         * @param a The term subject to negation
         */
        public UnaryMinus(final Term<S> a) {
            // The context comes from the operand.
            this(a.ctx(), a);
        }

        /**
         * @param ctx The z3 context
         * @param a   The term subject to negation
         */
        UnaryMinus(final Z3Library.Z3Context ctx, Term<S> a) {
            this(ctx, makeAst(ctx, a));
            // makeAst returned the AST holding one count of its own, and the Term constructor
            // added a second. Dropping the first here leaves exactly the one released in finalize.
            // Without this line each built term leaks one count. Releasing inside makeAst instead
            // would leave nothing holding the AST until the Term constructor runs.
            Context.decRef(ctx(), ast());
        }

        UnaryMinus(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            // Runs after super(...), so the kind is read from the AST this term now holds. A raw
            // AST of another kind is rejected only with assertions enabled.
            assert declKind() == Z3Library.DeclKind.OP_UMINUS : "It must be an application to OP_Minus function";
        }

        private static <S extends Sort> Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<S> a) {
            final Z3Library.Z3Ast ast = Z3.mkUnaryMinus(ctx, a.ast());
            // The extra count keeps the new AST alive between its creation and the Term
            // constructor taking its own. The caller drops it straight after.
            Context.incRef(ctx, ast);
            return ast;
        }
    }

    /**
     * @param <S> The sort of the term
     */
    public static final class Add<S extends Sort.Number> extends Term<S> {

        /**
         * @param args The terms to be added
         */
        public Add(final Collection<Term<S>> args) {
            // ctx(args) takes the context from the first term and asserts the rest match. An empty
            // collection is rejected there.
            this(ctx(args), args);
        }

        /**
         * @param args The terms to be added
         */
        @SafeVarargs
        public Add(final Term<S>... args) {
            this(Arrays.asList(args));
        }

        /**
         * @param ctx  The z3 context
         * @param args The terms to be added
         */
        Add(final Z3Library.Z3Context ctx, final Collection<Term<S>> args) {
            this(ctx, makeAst(ctx, args));
            Context.decRef(ctx(), ast());
        }

        Add(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_ADD : "It must be an application to OP_Add function";
        }

        private static <S extends Sort.Number> Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Collection<Term<S>> args) {
            // The count handed to mkAdd is args.size(), which matches the array built from the
            // same collection.
            final Z3Library.Z3Ast ast = Z3.mkAdd(ctx, args.size(), toAstArray(args));
            Context.incRef(ctx, ast);
            return ast;
        }
    }

    /**
     * Boolean exclusive or of two terms. It follows the same counting pattern as the other
     * builders: makeAst counts the new AST, the Term constructor counts it again, and the building
     * constructor drops the first count.
     */
    public static final class Xor extends Term<Sort.Bool> {


        /**
         * @param a A boolean subterm
         * @param b A boolean subterm
         */
        public Xor(final Term<Sort.Bool> a, final Term<Sort.Bool> b) {
            // ctx(a, b) takes a's context. b is checked against it only with assertions enabled.
            this(ctx(a, b), a, b);
        }

        /**
         * Narrows the result sort to Sort.Bool.
         */
        @Override
        public Sort.Bool sort() {
            return Sort.Bool.getSort(ctx(), ast());
        }

        /**
         * @param ctx The z3 context
         * @param a   A boolean subterm
         * @param b   A boolean subterm
         */
        Xor(final Z3Library.Z3Context ctx, final Term<Sort.Bool> a, final Term<Sort.Bool> b) {
            this(ctx, makeAst(ctx, a, b));
            Context.decRef(ctx(), ast());
        }

        Xor(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_XOR : "It must be an application to OP_XOR function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bool> a, final Term<Sort.Bool> b) {
            final Z3Library.Z3Ast ast = Z3.mkXor(ctx, a.ast(), b.ast());
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * Less-or-equal over two operands. The shared sort S is enforced only at compile time, not
     * here.
     */
    public static final class Le extends Term<Sort.Bool> {

        /**
         * @param <S> The sort of the argument
         * @param a   The first argument
         * @param b   The second argument
         */
        public <S extends Sort> Le(final Term<S> a, final Term<S> b) {
            this(ctx(a, b), a, b);
        }

        @Override
        public Sort.Bool sort() {
            return Sort.Bool.getSort(ctx(), ast());
        }

        /**
         * @param <S> The sort of the argument
         * @param ctx The z3 context
         * @param a   The first argument
         * @param b   The second argument
         */
        <S extends Sort> Le(final Z3Library.Z3Context ctx, final Term<S> a, final Term<S> b) {
            this(ctx, makeAst(ctx, a, b));
            Context.decRef(ctx(), ast());
        }

        Le(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_LE : "It must be an application to OP_Le function";
        }

        private static <S extends Sort> Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<S> a, final Term<S> b) {
            final Z3Library.Z3Ast ast = Z3.mkLe(ctx, a.ast(), b.ast());
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * Boolean implication a => b. The order of a and b matters.
     */
    public static final class Implies extends Term<Sort.Bool> {

        /**
         * @param a A boolean subterm
         * @param b A boolean subterm
         */
        public Implies(final Term<Sort.Bool> a, final Term<Sort.Bool> b) {
            this(ctx(a, b), a, b);
        }

        @Override
        public Sort.Bool sort() {
            return Sort.Bool.getSort(ctx(), ast());
        }

        /**
         * @param ctx The z3 context
         * @param a   A boolean subterm
         * @param b   A boolean subterm
         */
        Implies(final Z3Library.Z3Context ctx, final Term<Sort.Bool> a, final Term<Sort.Bool> b) {
            this(ctx, makeAst(ctx, a, b));
            Context.decRef(ctx(), ast());
        }

        Implies(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_IMPLIES : "It must be an application to OP_Implies function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bool> a, final Term<Sort.Bool> b) {
            final Z3Library.Z3Ast ast = Z3.mkImplies(ctx, a.ast(), b.ast());
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * Boolean negation of a single term. The context comes from that term.
     */
    public static final class Not extends Term<Sort.Bool> {

        /**
         * @param a A boolean subterm
         */
        public Not(final Term<Sort.Bool> a) {
            this(a.ctx(), a);
        }

        @Override
        public Sort.Bool sort() {
            return Sort.Bool.getSort(ctx(), ast());
        }

        /**
         * @param ctx The z3 context
         * @param a   A boolean subterm
         */
        Not(final Z3Library.Z3Context ctx, final Term<Sort.Bool> a) {
            this(ctx, makeAst(ctx, a));
            Context.decRef(ctx(), ast());
        }

        Not(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_NOT : "It must be an application to OP_NOT function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bool> a) {
            final Z3Library.Z3Ast ast = Z3.mkNot(ctx, a.ast());
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * Boolean equivalence of two terms.
     */
    public static final class Iff extends Term<Sort.Bool> {

        /**
         * @param a The left boolean subterm
         * @param b The right boolean subterm
         */
        public Iff(final Term<Sort.Bool> a, final Term<Sort.Bool> b) {
            this(ctx(a, b), a, b);
        }

        @Override
        public Sort.Bool sort() {
            return Sort.Bool.getSort(ctx(), ast());
        }

        /**
         * @param ctx The z3 context
         * @param a   The left boolean subterm
         * @param b   The right boolean subterm
         */
        Iff(final Z3Library.Z3Context ctx, final Term<Sort.Bool> a, final Term<Sort.Bool> b) {
            this(ctx, makeAst(ctx, a, b));
            Context.decRef(ctx(), ast());
        }

        Iff(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_IFF || declKind() == Z3Library.DeclKind.OP_EQ : "It must be an application to OP_Iff function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bool> a, final Term<Sort.Bool> b) {
            final Z3Library.Z3Ast ast = Z3.mkIff(ctx, a.ast(), b.ast());
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * N-ary disjunction. An empty argument list is rejected by ctx(args): by its assert when
     * assertions are enabled, otherwise by NoSuchElementException.
     */
    public static final class Or extends Term<Sort.Bool> {

        /**
         * @param args The disjunction subterms
         */
        public Or(final Collection<? extends Term<Sort.Bool>> args) {
            this(ctx(args), args);
        }

        /**
         * @param args The disjunction subterms
         */
        @SafeVarargs
        public Or(final Term<Sort.Bool>... args) {
            this(Arrays.asList(args));
        }

        @Override
        public Sort.Bool sort() {
            return Sort.Bool.getSort(ctx(), ast());
        }

        /**
         * @param ctx  The z3 context
         * @param args The disjunction subterms
         */
        Or(final Z3Library.Z3Context ctx, final Collection<? extends Term<Sort.Bool>> args) {
            this(ctx, makeAst(ctx, args));
            Context.decRef(ctx(), ast());
        }

        Or(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_OR : "It must be an application to OP_OR function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Collection<? extends Term<Sort.Bool>> args) {
            final Z3Library.Z3Ast ast = Z3.mkOr(ctx, args.size(), toAstArray(args));
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * N-ary conjunction, with the same empty-list rule as Or.
     */
    public static final class And extends Term<Sort.Bool> {

        /**
         * @param args The conjunction subterms
         */
        public And(final Collection<? extends Term<Sort.Bool>> args) {
            this(ctx(args), args);
        }

        /**
         * @param args The conjunction subterms
         */
        @SafeVarargs
        public And(final Term<Sort.Bool>... args) {
            this(Arrays.asList(args));
        }

        @Override
        public Sort.Bool sort() {
            return Sort.Bool.getSort(ctx(), ast());
        }

        /**
         * @param ctx  The z3 context
         * @param args The conjunction subterms
         */
        And(final Z3Library.Z3Context ctx, final Collection<? extends Term<Sort.Bool>> args) {
            this(ctx, makeAst(ctx, args));
            Context.decRef(ctx(), ast());
        }

        And(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_AND : "It must be an application to OP_AND function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Collection<? extends Term<Sort.Bool>> args) {
            final Z3Library.Z3Ast ast = Z3.mkAnd(ctx, args.size(), toAstArray(args));
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * @param <S> The sort of the term
     */
    public static final class Ite<S extends Sort> extends Term<S> {

        /**
         * @param a The if subterm
         * @param b The then subterm
         * @param c The else subterm
         */
        public Ite(final Term<Sort.Bool> a, final Term<S> b, final Term<S> c) {
            // ctx(a, b, c) uses the condition's context and checks both branches against it.
            this(ctx(a, b, c), a, b, c);
        }

        /**
         * @param ctx The z3 context
         * @param a   The if subterm
         * @param b   The then subterm
         * @param c   The else subterm
         */
        Ite(final Z3Library.Z3Context ctx, final Term<Sort.Bool> a, final Term<S> b, final Term<S> c) {
            this(ctx, makeAst(ctx, a, b, c));
            Context.decRef(ctx(), ast());
        }

        Ite(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_ITE : "It must be an application to OP_Ite function";
        }

        /**
         * @param <S> The sort of the term
         * @param ctx The z3 context
         * @param a   The if subterm
         * @param b   The then subterm
         * @param c   The else subterm
         */
        private static <S extends Sort> Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bool> a, final Term<S> b, final Term<S> c) {
            final Z3Library.Z3Ast ast = Z3.mkIte(ctx, a.ast(), b.ast(), c.ast());
            Context.incRef(ctx, ast);
            return ast;
        }
    }

    /**
     * Equality of two terms of the same sort, as a Boolean term.
     */
    public static final class Eq extends Term<Sort.Bool> {

        /**
         * @param a The left subterm
         * @param b The right subterm
         */
        public <S extends Sort> Eq(final Term<S> a, final Term<S> b) {
            this(ctx(a, b), a, b);
        }

        @Override
        public Sort.Bool sort() {
            return Sort.Bool.getSort(ctx(), ast());
        }

        /**
         * @param ctx The z3 context
         * @param a   The left subterm
         * @param b   The right subterm
         */
        <S extends Sort> Eq(final Z3Library.Z3Context ctx, final Term<S> a, final Term<S> b) {
            this(ctx, makeAst(ctx, a, b));
            Context.decRef(ctx(), ast());
        }

        Eq(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_EQ : "It must be an application to OP_Eq function";
        }

        private static <S extends Sort> Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<S> a, final Term<S> b) {
            final Z3Library.Z3Ast ast = Z3.mkEq(ctx, a.ast(), b.ast());
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * The constant true. It has no public constructor, so instances come from this package or from
     * newTerm.
     */
    public static final class True extends Term<Sort.Bool> {

        @Override
        public Sort.Bool sort() {
            return Sort.Bool.getSort(ctx(), ast());
        }

        /**
         * @param ctx The z3 context
         */
        True(final Z3Library.Z3Context ctx) {
            this(ctx, makeAst(ctx));
            Context.decRef(ctx(), ast());
        }

        True(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_TRUE : "Must be an application to OP_TRUE function";
        }

        /**
         * @param ctx The z3 context
         * @return The result of application
         */
        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx) {
            final Z3Library.Z3Ast ast = Z3.mkTrue(ctx);
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * The constant false, built the same way as True.
     */
    public static final class False extends Term<Sort.Bool> {

        @Override
        public Sort.Bool sort() {
            return Sort.Bool.getSort(ctx(), ast());
        }

        /**
         * @param ctx The z3 context
         */
        False(final Z3Library.Z3Context ctx) {
            this(ctx, makeAst(ctx));
            Context.decRef(ctx(), ast());
        }

        False(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_FALSE : "Must be an application to OP_FALSE function";
        }

        /**
         * @param ctx The z3 context
         * @return The result of application
         */
        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx) {
            final Z3Library.Z3Ast ast = Z3.mkFalse(ctx);
            Context.incRef(ctx, ast);
            return ast;
        }
    }

    /**
     * Two's complement negation of a bit-vector. In 8 bits, 0x01 becomes 0xFF, and 0x80 stays
     * 0x80.
     */
    public static final class BvNeg extends Term<Sort.Bv> {

        /**
         * @param a The term subject to negation
         */
        public BvNeg(final Term<Sort.Bv> a) {
            this(a.ctx(), a);
        }

        /**
         * @param ctx The z3 context
         * @param a   The term subject to negation
         */
        BvNeg(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a) {
            this(ctx, makeAst(ctx, a));
            Context.decRef(ctx(), ast());
        }

        BvNeg(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_BNEG : "It must be an application to OP_BNeg function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a) {
            final Z3Library.Z3Ast ast = Z3.mkBvneg(ctx, a.ast());
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * Bit-vector addition, wrapping modulo 2^width. In 8 bits, 0xFF + 0x01 is 0x00. Both operands
     * must have the same width.
     */
    public static final class BvAdd extends Term<Sort.Bv> {

        /**
         * @param a The left subterm
         * @param b The right subterm
         */
        public BvAdd(final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx(a, b), a, b);
        }

        @Override
        public Sort.Bv sort() {
            return Sort.Bv.getSort(ctx(), ast());
        }

        /**
         * @param ctx The z3 context
         * @param a   The left subterm
         * @param b   The right subterm
         */
        BvAdd(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx, makeAst(ctx, a, b));
            Context.decRef(ctx(), ast());
        }

        BvAdd(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_BADD : "It must be an application to OP_BvAdd function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            final Z3Library.Z3Ast ast = Z3.mkBvadd(ctx, a.ast(), b.ast());
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * Bit-vector subtraction a - b, wrapping modulo 2^width. In 8 bits, 0x00 - 0x01 is 0xFF.
     */
    public static final class BvSub extends Term<Sort.Bv> {

        /**
         * @param a The left subterm
         * @param b The right subterm
         */
        public BvSub(final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx(a, b), a, b);
        }

        @Override
        public Sort.Bv sort() {
            return Sort.Bv.getSort(ctx(), ast());
        }

        /**
         * @param ctx The z3 context
         * @param a   The left subterm
         * @param b   The right subterm
         */
        BvSub(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx, makeAst(ctx, a, b));
            Context.decRef(ctx(), ast());
        }

        BvSub(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_BSUB : "It must be an application to OP_BSUB function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            final Z3Library.Z3Ast ast = Z3.mkBvsub(ctx, a.ast(), b.ast());
            Context.incRef(ctx, ast);
            return ast;
        }
    }

    /**
     * Bit-vector multiplication, keeping only the low width bits. In 8 bits, 0x10 * 0x10 is 0x00.
     */
    public static final class BvMul extends Term<Sort.Bv> {

        /**
         * @param a The left subterm
         * @param b The right subterm
         */
        public BvMul(final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx(a, b), a, b);
        }

        @Override
        public Sort.Bv sort() {
            return Sort.Bv.getSort(ctx(), ast());
        }

        /**
         * @param ctx The z3 context
         * @param a   The left subterm
         * @param b   The right subterm
         */
        BvMul(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx, makeAst(ctx, a, b));
            Context.decRef(ctx(), ast());
        }

        BvMul(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_BMUL : "It must be an application to OP_BMUL function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            final Z3Library.Z3Ast ast = Z3.mkBvmul(ctx, a.ast(), b.ast());
            Context.incRef(ctx, ast);
            return ast;
        }
    }

    /**
     * Unsigned bit-vector division a / b. In 8 bits, 0xFF / 0x02 is 0x7F, since 0xFF is read as
     * 255.
     */
    public static final class BvUDiv extends Term<Sort.Bv> {

        /**
         * @param a The left subterm
         * @param b The right subterm
         */
        public BvUDiv(final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx(a, b), a, b);
        }

        @Override
        public Sort.Bv sort() {
            return Sort.Bv.getSort(ctx(), ast());
        }

        /**
         * @param ctx The z3 context
         * @param a   The left subterm
         * @param b   The right subterm
         */
        BvUDiv(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx, makeAst(ctx, a, b));
            Context.decRef(ctx(), ast());
        }

        BvUDiv(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_BUDIV : "It must be an application to OP_BUDiv function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            final Z3Library.Z3Ast ast = Z3.mkBvudiv(ctx, a.ast(), b.ast());
            Context.incRef(ctx, ast);
            return ast;
        }
    }

    /**
     * Signed bit-vector division a / b. In 8 bits, 0xFF / 0x02 is 0x00, since 0xFF is read as -1.
     */
    public static final class BvSDiv extends Term<Sort.Bv> {

        /**
         * @param a The left subterm
         * @param b The right subterm
         */
        public BvSDiv(final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx(a, b), a, b);
        }

        @Override
        public Sort.Bv sort() {
            return Sort.Bv.getSort(ctx(), ast());
        }

        /**
         * @param ctx The z3 context
         * @param a   The left subterm
         * @param b   The right subterm
         */
        BvSDiv(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx, makeAst(ctx, a, b));
            Context.decRef(ctx(), ast());
        }

        BvSDiv(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_BSDIV : "It must be an application to OP_BSDiv function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            final Z3Library.Z3Ast ast = Z3.mkBvsdiv(ctx, a.ast(), b.ast());
            Context.incRef(ctx, ast);
            return ast;
        }
    }

    /**
     * Bitwise complement. In 8 bits, 0x0F becomes 0xF0.
     */
    public static final class BvNot extends Term<Sort.Bv> {

        /**
         * @param a The term subject to negation
         */
        public BvNot(final Term<Sort.Bv> a) {
            this(a.ctx(), a);
        }

        /**
         * @param ctx The z3 context
         * @param a   The term subject to negation
         */
        BvNot(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a) {
            this(ctx, makeAst(ctx, a));
            Context.decRef(ctx(), ast());
        }

        BvNot(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_BNOT : "It must be an application to OP_BNot function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a) {
            final Z3Library.Z3Ast ast = Z3.mkBvnot(ctx, a.ast());
            Context.incRef(ctx, ast);
            return ast;
        }
    }

    /**
     * The result width is the operand width plus amount, and the new high bits copy the sign bit.
     * An 8-bit 0x80 with amount 8 gives the 16-bit value 0xFF80.
     */
    public static final class SignExt extends Term<Sort.Bv> {

        /**
         * Sign extends a term increasing his sort bitsize
         *
         * @param amount The amount of signed bit added to a
         * @param a      The term subject to sign extension
         */
        public SignExt(final int amount, final Term<Sort.Bv> a) {
            this(a.ctx(), amount, a);
        }

        /**
         * Sign extends a term increasing his sort bitsize
         *
         * @param ctx    The z3 context
         * @param amount The amount of signed bit added to a
         * @param a      The term subject to sign extension
         */
        SignExt(final Z3Library.Z3Context ctx, final int amount, final Term<Sort.Bv> a) {
            this(ctx, makeAst(ctx, amount, a));
            Context.decRef(ctx(), ast());
        }

        SignExt(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_SIGN_EXT : "It must be an application to OP_SignExt function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final int amount, final Term<Sort.Bv> a) {
            final Z3Library.Z3Ast ast = Z3.mkSignExt(ctx, amount, a.ast());
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * The result width is the operand width plus amount, and the new high bits are zero. An 8-bit
     * 0x80 with amount 8 gives the 16-bit value 0x0080.
     */
    public static final class ZeroExt extends Term<Sort.Bv> {

        /**
         * Zero extends a term increasing his sort bitsize
         *
         * @param amount The amount of zero bit added to a
         * @param a      The term subject to zero extension
         */
        public ZeroExt(final int amount, final Term<Sort.Bv> a) {
            this(a.ctx(), amount, a);
        }

        /**
         * Zero extends a term increasing his sort bitsize
         *
         * @param ctx    The z3 context
         * @param amount The amount of zero bit added to a
         * @param a      The term subject to zero extension
         */
        ZeroExt(final Z3Library.Z3Context ctx, final int amount, final Term<Sort.Bv> a) {
            this(ctx, makeAst(ctx, amount, a));
            Context.decRef(ctx(), ast());
        }

        ZeroExt(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_ZERO_EXT : "It must be an application to OP_ZeroExt function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final int amount, final Term<Sort.Bv> a) {
            final Z3Library.Z3Ast ast = Z3.mkZeroExt(ctx, amount, a.ast());
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * Signed remainder, whose sign follows the dividend. -7 srem 2 is -1.
     */
    public static final class BVSRem extends Term<Sort.Bv> {

        /**
         * @param a The left subterm
         * @param b The right subterm
         */
        public BVSRem(final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx(a, b), a, b);
        }

        @Override
        public Sort.Bv sort() {
            return Sort.Bv.getSort(ctx(), ast());
        }

        /**
         * @param ctx The z3 context
         * @param a   The left subterm
         * @param b   The right subterm
         */
        BVSRem(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx, makeAst(ctx, a, b));
            Context.decRef(ctx(), ast());
        }

        BVSRem(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_BSREM : "It must be an application to OP_BSREM function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            final Z3Library.Z3Ast ast = Z3.mkBvsrem(ctx, a.ast(), b.ast());
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * Unsigned remainder. In 8 bits, 0xFF urem 0x10 is 0x0F.
     */
    public static final class BvURem extends Term<Sort.Bv> {

        /**
         * @param a The left subterm
         * @param b The right subterm
         */
        public BvURem(final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx(a, b), a, b);
        }

        @Override
        public Sort.Bv sort() {
            return Sort.Bv.getSort(ctx(), ast());
        }

        /**
         * @param ctx The z3 context
         * @param a   The left subterm
         * @param b   The right subterm
         */
        BvURem(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx, makeAst(ctx, a, b));
            Context.decRef(ctx(), ast());
        }

        BvURem(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_BUREM : "It must be an application to OP_BUREM function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            final Z3Library.Z3Ast ast = Z3.mkBvurem(ctx, a.ast(), b.ast());
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * Signed modulo, whose sign follows the divisor. -7 smod 2 is 1, unlike the srem result of -1.
     */
    public static final class BvSMod extends Term<Sort.Bv> {

        /**
         * @param a The left subterm
         * @param b The right subterm
         */
        public BvSMod(final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx(a, b), a, b);
        }

        @Override
        public Sort.Bv sort() {
            return Sort.Bv.getSort(ctx(), ast());
        }

        /**
         * @param ctx The z3 context
         * @param a   The left subterm
         * @param b   The right subterm
         */
        BvSMod(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx, makeAst(ctx, a, b));
            Context.decRef(ctx(), ast());
        }

        BvSMod(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_BSMOD : "It must be an application to OP_BSMOD function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            final Z3Library.Z3Ast ast = Z3.mkBvsmod(ctx, a.ast(), b.ast());
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * Bitwise and of two bit-vectors of the same width.
     */
    public static final class BvAnd extends Term<Sort.Bv> {

        /**
         * @param a The left subterm
         * @param b The right subterm
         */
        public BvAnd(final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx(a, b), a, b);
        }

        @Override
        public Sort.Bv sort() {
            return Sort.Bv.getSort(ctx(), ast());
        }

        /**
         * @param ctx The z3 context
         * @param a   The left subterm
         * @param b   The right subterm
         */
        BvAnd(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx, makeAst(ctx, a, b));
            Context.decRef(ctx(), ast());
        }

        BvAnd(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_BAND : "It must be an application to OP_BvAnd function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            final Z3Library.Z3Ast ast = Z3.mkBvand(ctx, a.ast(), b.ast());
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * Bitwise or of two bit-vectors of the same width.
     */
    public static final class BvOr extends Term<Sort.Bv> {

        /**
         * @param a The left subterm
         * @param b The right subterm
         */
        public BvOr(final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx(a, b), a, b);
        }

        @Override
        public Sort.Bv sort() {
            return Sort.Bv.getSort(ctx(), ast());
        }

        /**
         * @param ctx The z3 context
         * @param a   The left subterm
         * @param b   The right subterm
         */
        BvOr(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx, makeAst(ctx, a, b));
            Context.decRef(ctx(), ast());
        }

        BvOr(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_BOR : "It must be an application to OP_BOR function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            final Z3Library.Z3Ast ast = Z3.mkBvor(ctx, a.ast(), b.ast());
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * Unsigned less-or-equal, as a Boolean term. In 8 bits, 0xFF <= 0x01 is false, since 0xFF is
     * read as 255.
     */
    public static final class BvULe extends Term<Sort.Bool> {

        /**
         * a <=_u b
         *
         * @param a The left subterm
         * @param b The right subterm
         */
        public BvULe(final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx(a, b), a, b);
        }

        @Override
        public Sort.Bool sort() {
            return Sort.Bool.getSort(ctx(), ast());
        }

        /**
         * a <=_u b
         *
         * @param ctx The z3 context
         * @param a   The left subterm
         * @param b   The right subterm
         */
        BvULe(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx, makeAst(ctx, a, b));
            Context.decRef(ctx(), ast());
        }

        BvULe(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_ULEQ : "It must be an application to OP_ULEQ function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            final Z3Library.Z3Ast ast = Z3.mkBvule(ctx, a.ast(), b.ast());
            Context.incRef(ctx, ast);
            return ast;
        }
    }

    /**
     * Signed less-or-equal, as a Boolean term. In 8 bits, 0xFF <= 0x01 is true, since 0xFF is read
     * as -1.
     */
    public static final class BvSLe extends Term<Sort.Bool> {

        /**
         * a <=_s b
         *
         * @param a The left subterm
         * @param b The right subterm
         */
        public BvSLe(final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx(a, b), a, b);
        }

        @Override
        public Sort.Bool sort() {
            return Sort.Bool.getSort(ctx(), ast());
        }

        /**
         * a <=_s b
         *
         * @param ctx The z3 context
         * @param a   The left subterm
         * @param b   The right subterm
         */
        BvSLe(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx, makeAst(ctx, a, b));
            Context.decRef(ctx(), ast());
        }

        BvSLe(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_SLEQ : "It must be an application to OP_SLEQ function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            final Z3Library.Z3Ast ast = Z3.mkBvsle(ctx, a.ast(), b.ast());
            Context.incRef(ctx, ast);
            return ast;
        }
    }

    /**
     * Unsigned greater-or-equal, as a Boolean term.
     */
    public static final class BvUGe extends Term<Sort.Bool> {

        /**
         * a >=_u b
         *
         * @param a The left subterm
         * @param b The right subterm
         */
        public BvUGe(final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx(a, b), a, b);
        }

        @Override
        public Sort.Bool sort() {
            return Sort.Bool.getSort(ctx(), ast());
        }

        /**
         * a >=_u b
         *
         * @param ctx The z3 context
         * @param a   The left subterm
         * @param b   The right subterm
         */
        BvUGe(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx, makeAst(ctx, a, b));
            Context.decRef(ctx(), ast());
        }

        BvUGe(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_UGEQ : "It must be an application to OP_UGEQ function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            final Z3Library.Z3Ast ast = Z3.mkBvuge(ctx, a.ast(), b.ast());
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * Signed greater-or-equal, as a Boolean term.
     */
    public static final class BvSGe extends Term<Sort.Bool> {

        /**
         * a >=_s b
         *
         * @param a The left subterm
         * @param b The right subterm
         */
        public BvSGe(final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx(a, b), a, b);
        }

        @Override
        public Sort.Bool sort() {
            return Sort.Bool.getSort(ctx(), ast());
        }

        /**
         * a >=_s b
         *
         * @param ctx The z3 context
         * @param a   The left subterm
         * @param b   The right subterm
         */
        BvSGe(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx, makeAst(ctx, a, b));
            Context.decRef(ctx(), ast());
        }

        BvSGe(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_SGEQ : "It must be an application to OP_SGEQ function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            final Z3Library.Z3Ast ast = Z3.mkBvsge(ctx, a.ast(), b.ast());
            Context.incRef(ctx, ast);
            return ast;
        }
    }

    /**
     * Unsigned strictly-greater, as a Boolean term. In 8 bits, 0x80 > 0x7F holds.
     */
    public static final class BvUGt extends Term<Sort.Bool> {

        /**
         * a >_u b
         *
         * @param a The left subterm
         * @param b The right subterm
         */
        public BvUGt(final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx(a, b), a, b);
        }

        @Override
        public Sort.Bool sort() {
            return Sort.Bool.getSort(ctx(), ast());
        }

        /**
         * a >_u b
         *
         * @param ctx The z3 context
         * @param a   The left subterm
         * @param b   The right subterm
         */
        BvUGt(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx, makeAst(ctx, a, b));
            Context.decRef(ctx(), ast());
        }

        BvUGt(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_UGT : "It must be an application to OP_UGT function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            final Z3Library.Z3Ast ast = Z3.mkBvugt(ctx, a.ast(), b.ast());
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * Signed strictly-greater, as a Boolean term. In 8 bits, 0x80 > 0x7F fails, since 0x80 is read
     * as -128.
     */
    public static final class BvSGt extends Term<Sort.Bool> {

        /**
         * a >_s b
         *
         * @param a The left subterm
         * @param b The right subterm
         */
        public BvSGt(final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx(a, b), a, b);
        }

        @Override
        public Sort.Bool sort() {
            return Sort.Bool.getSort(ctx(), ast());
        }

        /**
         * a >_s b
         *
         * @param ctx The z3 context
         * @param a   The left subterm
         * @param b   The right subterm
         */
        BvSGt(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx, makeAst(ctx, a, b));
            Context.decRef(ctx(), ast());
        }

        BvSGt(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_SGT : "It must be an application to OP_SGT function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            final Z3Library.Z3Ast ast = Z3.mkBvsgt(ctx, a.ast(), b.ast());
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * Bitwise exclusive or of two bit-vectors of the same width.
     */
    public static final class BvXor extends Term<Sort.Bv> {

        /**
         * @param a The left subterm
         * @param b The right subterm
         */
        public BvXor(final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx(a, b), a, b);
        }

        @Override
        public Sort.Bv sort() {
            return Sort.Bv.getSort(ctx(), ast());
        }

        /**
         * @param ctx The z3 context
         * @param a   The left subterm
         * @param b   The right subterm
         */
        BvXor(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            this(ctx, makeAst(ctx, a, b));
            Context.decRef(ctx(), ast());
        }

        BvXor(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_BXOR : "It must be an application to OP_BXOR function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final Term<Sort.Bv> a, final Term<Sort.Bv> b) {
            final Z3Library.Z3Ast ast = Z3.mkBvxor(ctx, a.ast(), b.ast());
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * The result width is msb - lsb + 1. Extracting (7, 0) from a 32-bit term keeps its low 8
     * bits. msb must be at least lsb and below the operand width.
     */
    public static final class Extract extends Term<Sort.Bv> {

        /**
         * Extracts some of a term sort bitsize
         *
         * @param msb  The high bit (counting from the right, zero-indexed) to be extracted
         * @param lsb  The low bit (counting from the right, zero-indexed) to be extracted
         * @param term The subterm over extraction
         */
        public Extract(final int msb, final int lsb, final Term<Sort.Bv> term) {
            this(term.ctx(), msb, lsb, term);
        }

        /**
         * Extracts some of a term sort bitsize
         *
         * @param ctx  The z3 context
         * @param msb  The high bit (counting from the right, zero-indexed) to be extracted
         * @param lsb  The low bit (counting from the right, zero-indexed) to be extracted
         * @param term The subterm over extraction
         */
        Extract(final Z3Library.Z3Context ctx, final int msb, final int lsb, final Term<Sort.Bv> term) {
            this(ctx, makeAst(ctx, msb, lsb, term));
            Context.decRef(ctx(), ast());
        }

        Extract(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            assert declKind() == Z3Library.DeclKind.OP_EXTRACT : "It must be an application to OP_Extract function";
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final int msb, final int lsb, final Term<Sort.Bv> a) {
            final Z3Library.Z3Ast ast = Z3.mkExtract(ctx, msb, lsb, a.ast());
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * Existential quantifier over the given constants. The public constructors take the context
     * from body and check the bound constants against it.
     */
    public static final class Exists extends Term<Sort.Bool> {

        /**
         * @param bound Collection of bound vars
         * @param body  The body term
         */
        public Exists(final Const<?>[] bound, final Term<Sort.Bool> body) {
            // The Const array is passed as the varargs array of ctx.
            this(ctx(body, bound), bound, body);
        }

        /**
         * @param bound Collection of bound vars
         * @param body  The body term
         */
        public Exists(final Collection<? extends Const<?>> bound, final Term<Sort.Bool> body) {
            this(ctx(body, bound), bound, body);
        }

        /**
         * @param ctx   The z3 context
         * @param bound Collection of bound vars
         * @param body  The body term
         */
        Exists(final Z3Library.Z3Context ctx, final Const<?>[] bound, final Term<Sort.Bool> body) {
            this(ctx, Arrays.asList(bound), body);
        }

        /**
         * @param ctx   The z3 context
         * @param bound Collection of bound vars
         * @param body  The body term
         */
        Exists(final Z3Library.Z3Context ctx, final Collection<? extends Const<?>> bound, final Term<Sort.Bool> body) {
            // Passes the new AST straight to super, then drops makeAst's count as the other
            // builders do.
            super(ctx, makeAst(ctx, bound, body));
            Context.decRef(ctx(), ast());
        }

        Exists(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            // Accepts only quantifier ASTs whose forall flag is 0.
            assert astKind() == Z3Library.AstKind.QUANTIFIER && Z3.isQuantifierForall(ctx, ast) == Z3Library.FALSE;
        }

        @Override
        public Sort.Bool sort() {
            return Sort.Bool.getSort(ctx(), ast());
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx,
                                               final Collection<? extends Const<?>> bound, final Term<Sort.Bool> body) {
            // Fixes the weight at 1 and passes empty strings for both ids.
            return makeAst(ctx, 1, "", "", bound, body);
        }

        /**
         * @param ctx    The z3 context
         * @param weight Method of instantiating quantifiers according to weight
         * @param qid    Quantifier id
         * @param skid   Skolem id
         * @param bound  The collection of bound vars
         * @param body   The body term
         * @return The existential quantifier
         */
        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final int weight, final String qid,
                                               final String skid, final Collection<? extends Const<?>> bound, final Term<Sort.Bool> body) {
            final Z3Library.Z3Symbol quantifierId = Z3.mkStringSymbol(ctx, qid);
            final Z3Library.Z3Symbol skolemId = Z3.mkStringSymbol(ctx, skid);
            // 0 marks the quantifier existential. No patterns and no excluded patterns are given,
            // hence the zero counts with null arrays. The bound constants must be applications.
            final Z3Library.Z3Ast ast = Z3.mkQuantifierConstEx(ctx, 0, weight,
                    quantifierId, skolemId, bound.size(),
                    toAppArray(ctx, bound), 0, null, 0, null, body.ast());
            Context.incRef(ctx, ast);
            return ast;
        }

    }

    /**
     * Universal quantifier over the given constants. Context rules match Exists.
     */
    public static final class ForAll extends Term<Sort.Bool> {

        /**
         * @param bound Collection of bound vars
         * @param body  The body term
         */
        public ForAll(final Const<?>[] bound, final Term<Sort.Bool> body) {
            // The Const array is passed as the varargs array of ctx.
            this(ctx(body, bound), bound, body);
        }

        /**
         * @param bound Collection of bound vars
         * @param body  The body term
         */
        public ForAll(final Collection<? extends Const<?>> bound, final Term<Sort.Bool> body) {
            this(ctx(body, bound), bound, body);
        }

        /**
         * @param ctx   The z3 context
         * @param bound Collection of bound vars
         * @param body  The body term
         */
        ForAll(final Z3Library.Z3Context ctx, final Const<?>[] bound, final Term<Sort.Bool> body) {
            this(ctx, Arrays.asList(bound), body);
        }

        /**
         * @param ctx   The z3 context
         * @param bound Collection of bound vars
         * @param body  The body term
         */
        ForAll(final Z3Library.Z3Context ctx, final Collection<? extends Const<?>> bound, final Term<Sort.Bool> body) {
            // Passes the new AST straight to super, then drops makeAst's count as the other
            // builders do.
            super(ctx, makeAst(ctx, bound, body));
            Context.decRef(ctx(), ast());
        }

        ForAll(final Z3Library.Z3Context ctx, final Z3Library.Z3Ast ast) {
            super(ctx, ast);
            // Accepts only quantifier ASTs whose forall flag is 1.
            assert astKind() == Z3Library.AstKind.QUANTIFIER && Z3.isQuantifierForall(ctx, ast) == Z3Library.TRUE;
        }

        @Override
        public Sort.Bool sort() {
            return Sort.Bool.getSort(ctx(), ast());
        }

        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx,
                                               final Collection<? extends Const<?>> bound, final Term<Sort.Bool> body) {
            // Fixes the weight at 1 and passes empty strings for both ids.
            return makeAst(ctx, 1, "", "", bound, body);
        }

        /**
         * @param ctx    The z3 context
         * @param weight Method of instantiating quantifiers according to weight
         * @param qid    Quantifier id
         * @param skid   Skolem id
         * @param bound  The collection of bound vars
         * @param body   The body term
         * @return The universal quantifier
         */
        private static Z3Library.Z3Ast makeAst(final Z3Library.Z3Context ctx, final int weight, final String qid,
                                               final String skid, final Collection<? extends Const<?>> bound, final Term<Sort.Bool> body) {
            final Z3Library.Z3Symbol quantifierId = Z3.mkStringSymbol(ctx, qid);
            final Z3Library.Z3Symbol skolemId = Z3.mkStringSymbol(ctx, skid);
            // 1 marks the quantifier universal. No patterns and no excluded patterns are given,
            // hence the zero counts with null arrays.
            final Z3Library.Z3Ast ast = Z3.mkQuantifierConstEx(ctx, 1, weight,
                    quantifierId, skolemId, bound.size(),
                    toAppArray(ctx, bound), 0, null, 0, null, body.ast());
            Context.incRef(ctx, ast);
            return ast;
        }

    }
}
