package arcade.util.solvers.z3;

import static arcade.util.solvers.z3.Context.booleanToInt;
import static arcade.util.solvers.z3.Context.decRef;
import static arcade.util.solvers.z3.Context.incRef;

import arcade.util.solvers.z3.Z3Library.Z3Ast;
import arcade.util.solvers.z3.Z3Library.Z3AstVector;
import arcade.util.solvers.z3.Z3Library.Z3Context;
import arcade.util.solvers.z3.Z3Library.Z3FuncDecl;
import arcade.util.solvers.z3.Z3Library.Z3FuncInterp;
import arcade.util.solvers.z3.Z3Library.Z3Model;
import arcade.util.solvers.z3.Z3Library.Z3Sort;

import com.sun.jna.ptr.PointerByReference;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A Z3 model, seen as an unmodifiable map from constants ({@link Const}), functions ({@link Function}) and uninterpreted
 * sorts ({@link Sort.Uninterpreted}) to their interpretations.
 */
public class Model extends AbstractMap<Object, Object> implements Map<Object, Object> {
	static final Z3Library Z3 = Z3Library.INSTANCE;

	/** the context */
	private final Z3Context ctx;
	/** the pointer to the native object */
	private final Z3Model ptr;

	/**
	 * Creates a model from a pointer.
	 *
	 * @param ctx the context where to create this model
	 * @param ptr the pointer to the native object
	 */
	Model(Z3Context ctx, Z3Model ptr) {
		// Checked only when assertions are enabled.
		assert ptr != null && ctx != null;
		incRef(ctx, ptr);
		this.ctx = ctx;
		this.ptr = ptr;
	}

	@Override
	public Set<Entry<Object, Object>> entrySet() {
		Model that = this;
		return new AbstractSet<Entry<Object, Object>>() {

			@Override
			public Iterator<Entry<Object, Object>> iterator() {
				return new Iterator<Entry<Object, Object>>() {
					// The counts are taken once, when the iterator is created.
					private final int consts = getNumConsts();
					private final int funcs = getNumFuncs();
					private final int sorts = getNumSorts();
					private int i = -1;

					@Override
					public void remove() {
						throw new UnsupportedOperationException("You cannot modify a model");
					}

					@Override
					public Entry<Object, Object> next() {
						// The index runs over constants, then functions, then sorts. With 2
						// constants, 1 function and 1 sort, i = 0 and 1 are constants, 2 is
						// function 0, 3 is sort 0, and 4 throws.
						++i;
						if (i < consts)
							return constant(i);
						else if (i - consts < funcs)
							return function(i - consts);
						else if (i - funcs - consts < sorts)
							return sort(i - funcs - consts);
						throw new NoSuchElementException();
					}

					@Override
					public boolean hasNext() {
						// i starts at -1, so an empty model (size 0) reports no elements. The
						// bound is re-read from size(), not from the counts captured above.
						return i < size() - 1;
					}

					private Entry<Object, Object> constant(int i) {
						// A temporary reference keeps the declaration alive while it is wrapped,
						// then it is dropped.
						Z3FuncDecl decl = Z3.modelGetConstDecl(ctx(), ptr(), i);
						incRef(ctx(), decl);
						Const<?> c = Const.newConstant(ctx(), decl);
						decRef(ctx(), decl);
						return new SimpleImmutableEntry<Object, Object>(c, get(c));
					}

					private Entry<Object, Object> function(int i) {
						Z3FuncDecl decl = Z3.modelGetFuncDecl(ctx(), ptr(), i);
						incRef(ctx(), decl);
						Function<?> func = new Function<>(ctx(), decl);
						decRef(ctx(), decl);
						return new SimpleImmutableEntry<Object, Object>(func, get(func));
					}

					private Entry<Object, Object> sort(int i) {
						Z3Sort ty = Z3.modelGetSort(ctx(), ptr(), i);
						incRef(ctx(), ty);
						Sort sort = Sort.newSort(ctx(), ty);
						decRef(ctx(), ty);
						// The variable is typed Sort, so get(Object) is chosen. It returns null
						// unless the sort is a Sort.Uninterpreted.
						return new SimpleImmutableEntry<Object, Object>(sort, get(sort));
					}
				};
			}

			@Override
			public int size() {
				return that.size();
			}
		};
	}

	@Override
	public Object get(Object key) {
		// The overload is picked by runtime type. Any other key, including null, maps to null.
		if (key instanceof Const)
			return get((Const<?>) key);
		else if (key instanceof Function)
			return get((Function<?>) key);
		else if (key instanceof Sort.Uninterpreted)
			return get((Sort.Uninterpreted) key);
		return null;
	}

	Z3Context ctx() {
		return ctx;
	}

	Z3Model ptr() {
		return ptr;
	}

	/**
	 * Evaluates a constant
	 *
	 * @param <S> the sort of the constant
	 * @param key the constant to evaluate
	 * @return the interpretation of the constant {@code key}
	 */
	public <S extends Sort> Term<S> get(Const<S> key) {
		// The declaration is needed only for the lookup, so it is released once the interpretation
		// has its own reference.
		Z3FuncDecl decl = Z3.getAppDecl(ctx(), Z3.toApp(ctx(), key.ast()));
		incRef(ctx(), decl);
		Z3Ast interp = Z3.modelGetConstInterp(ctx(), ptr(), decl);
		incRef(ctx(), interp);
		decRef(ctx(), decl);
		Term<S> result = (Term<S>) Term.newTerm(ctx(), interp);
		assert key.sort().equals(result.sort()) : "Inconsistent interpretation";
		decRef(ctx(), interp);
		return result;
	}

	/**
	 * Evaluates a function
	 *
	 * @param <S> the sort of the function
	 * @param key the function to evaluate
	 * @return the interpretation of the function {@code key}
	 */
	public <S extends Sort> Function.Interpretation<S> get(Function<S> key) {
		// This local shadows the field; ptr() still returns the model pointer.
		Z3FuncInterp ptr = Z3.modelGetFuncInterp(ctx(), ptr(), key.decl());
		incRef(ctx(), ptr);
		Function.Interpretation<S> result = new Function.Interpretation<>(ctx(), ptr);
		decRef(ctx(), ptr);
		return result;
	}

	/**
	 * Evaluates a sort
	 *
	 * @param sort the sort that we want to evaluate (ie. get the universe of)
	 * @return the universe of the sort {@code sort}
	 */
	public List<Term<Sort.Uninterpreted>> get(Sort.Uninterpreted sort) {
		Z3AstVector vect = Z3.modelGetSortUniverse(ctx(), ptr(), sort.ty());
		incRef(ctx(), vect);
		List<Term<Sort.Uninterpreted>> universe = new Term.Vector<Term<Sort.Uninterpreted>>(ctx(), vect);
		decRef(ctx(), vect);
		return universe;
	}

	@Override
	public String toString() {
		return Z3.modelToString(ctx(), ptr());
	}

	@Override
	public int size() {
		return getNumConsts() + getNumFuncs() + getNumSorts();
	}

	/**
	 * Evaluates a term in the model, ie. substitutes the current interpretations of constants in a term, without model
	 * completion
	 *
	 * @param term the term to evaluate
	 * @return a term where the constants occurring in {@code term} are replaced by their current
	 *         interpretation in the model, without model completion.
	 * @throws IllegalArgumentException if evaluation fails
	 */
	public <S extends Sort> Term<S> eval(Term<S> term) {
		return eval(term, false);
	}

	/**
	 * Evaluates a term in the model, ie. substitutes the current interpretations of constants in a term
	 *
	 * @param term            the term to evaluate
	 * @param modelCompletion {@code true} to perform model completion
	 * @return a term where the constants occurring in {@code term} are replaced by their current
	 *         interpretation in the model, possibly after model completion.
	 * @throws IllegalArgumentException if evaluation fails
	 */
	public <S extends Sort> Term<S> eval(Term<S> term, boolean modelCompletion) {
		PointerByReference v = new PointerByReference();
		// The result comes back through v, and a return value of 1 means it succeeded. On any
		// other value, an IllegalArgumentException is thrown.
		if (Z3.modelEval(ctx, ptr, term.ast(), booleanToInt(modelCompletion), v.getPointer()) == Z3Library.TRUE) {
			Z3Ast ast = new Z3Ast(v.getValue());
			incRef(ctx(), ast);
			Term<S> result = (Term<S>) Term.newTerm(ctx, ast);
			decRef(ctx, ast);
			return result;
		} else
			throw new IllegalArgumentException("Failed to evaluate " + term + " in the model " + this);
	}

	/** @return the number of constants that this model assigns an interpretation to */
	int getNumConsts() {
		return Z3.modelGetNumConsts(ctx(), ptr());
	}

	/** @return the number of functions that this model assigns an interpretation to */
	int getNumFuncs() {
		return Z3.modelGetNumFuncs(ctx(), ptr());
	}

	/**
	 * Returns the number of sorts this model gives a universe to.
	 */
	int getNumSorts() {
		return Z3.modelGetNumSorts(ctx(), ptr());
	}

	@Override
	protected void finalize() throws Throwable {
		// Drops the one reference taken in the constructor.
		decRef(ctx, ptr);
		super.finalize();
	}

}
