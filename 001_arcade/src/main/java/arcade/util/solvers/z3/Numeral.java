/*
 * Wraps a Z3 numeral AST as a Term and offers a java.lang.Number view of it. Every creation path
 * goes through makeAst, which builds the AST with mkInt or mkInt64 and takes one extra reference
 * on it. Each caller releases that reference right after the Numeral is constructed, so the AST
 * only has to survive until the superclass constructor has received it. The static Bv and Int
 * factories also build their sort inside the method and release it before returning.
 */
package arcade.util.solvers.z3;

import arcade.errors.NotImplementedError;
import arcade.util.solvers.z3.Sort.Bv;
import arcade.util.solvers.z3.Sort.Int;
import arcade.util.solvers.z3.Z3Library.AstKind;
import arcade.util.solvers.z3.Z3Library.Z3Ast;
import arcade.util.solvers.z3.Z3Library.Z3Context;
import arcade.util.solvers.z3.Z3Library.Z3Sort;

import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

public class Numeral<S extends Sort> extends Term<S> {

	public Numeral(S sort, Integer value) {
		this(sort.ctx(), sort, value);
	}

	public Numeral(S sort, Long value) {
		this(sort.ctx(), sort, value);
	}

	Numeral(Z3Context ctx, S sort, Integer value) {
		this(ctx, makeAst(ctx, sort, value));
		Context.decRef(ctx, ast());
	}

	Numeral(Z3Context ctx, S sort, Long value) {
		this(ctx, makeAst(ctx, sort, value));
		Context.decRef(ctx, ast());
	}

	Numeral(Z3Context ctx, Z3Ast ast) {
		super(ctx, ast);
		// Only checked when assertions are enabled; a non-numeral AST passes silently otherwise.
		assert astKind() == AstKind.NUMERAL;
	}

	public Number asNumber() {
		return new Conversion();
	}

	static Numeral<Bv> Bv(Z3Context ctx, Integer value, int size) {
		Z3Sort ty = Z3.mkBvSort(ctx, size);
		Context.incRef(ctx, ty);
		// The AST is released only after the Numeral exists, and the sort is released last,
		// because the sort must stay alive while mkInt uses it.
		Numeral<Bv> result = new Numeral<>(ctx, makeAst(ctx, ty, value));
		Context.decRef(ctx, result.ast());
		Context.decRef(ctx, ty);
		return result;
	}

	static Numeral<Int> Int(Z3Context ctx, Integer value) {
		Z3Sort ty = Z3.mkIntSort(ctx);
		Context.incRef(ctx, ty);
		Numeral<Int> result = new Numeral<>(ctx, makeAst(ctx, ty, value));
		Context.decRef(ctx, result.ast());
		Context.decRef(ctx, ty);
		return result;
	}

	static Numeral<Bv> Bv(Z3Context ctx, Long value, int size) {
		Z3Sort ty = Z3.mkBvSort(ctx, size);
		Context.incRef(ctx, ty);
		Numeral<Bv> result = new Numeral<>(ctx, makeAst(ctx, ty, value));
		Context.decRef(ctx, result.ast());
		Context.decRef(ctx, ty);
		return result;
	}

	static Numeral<Int> Int(Z3Context ctx, Long value) {
		Z3Sort ty = Z3.mkIntSort(ctx);
		Context.incRef(ctx, ty);
		Numeral<Int> result = new Numeral<>(ctx, makeAst(ctx, ty, value));
		Context.decRef(ctx, result.ast());
		Context.decRef(ctx, ty);
		return result;
	}

	static Numeral<?> newNumeral(Z3Context ctx, Z3Ast ast) {
		return new Numeral<>(ctx, ast);
	}

	private static <S extends Sort> Z3Ast makeAst(Z3Context ctx, S sort, Integer value) {
		return makeAst(ctx, sort.ty(), value);
	}

	private static <S extends Sort> Z3Ast makeAst(Z3Context ctx, S sort, Long value) {
		return makeAst(ctx, sort.ty(), value);
	}

	private static Z3Ast makeAst(Z3Context ctx, Z3Sort ty, Integer value) {
		// The sort decides whether the value becomes an integer or a bit-vector numeral; mkInt
		// takes a Java int, mkInt64 a long.
		Z3Ast ast = Z3.mkInt(ctx, value, ty);
		Context.incRef(ctx, ast);
		return ast;
	}

	private static Z3Ast makeAst(Z3Context ctx, Z3Sort ty, Long value) {
		Z3Ast ast = Z3.mkInt64(ctx, value, ty);
		Context.incRef(ctx, ast);
		return ast;
	}

	/**
	 * A Number view that reads the value back from Z3 on every call rather than caching it.
	 */
	private class Conversion extends Number {
		/** For Serialization */
		private static final long serialVersionUID = -2575655816743270300L;

		private Numeral<?> numeral;

		Conversion() {
			numeral = Numeral.this;
		}

		@Override
		public double doubleValue() {
			throw new NotImplementedError();
		}

		@Override
		public float floatValue() {
			throw new NotImplementedError();
		}

		@Override
		public int intValue() {
			IntByReference i = new IntByReference(0);
			// Z3 signals failure through its return flag, for example when the numeral does not
			// fit in an int; that case is turned into a RuntimeException instead of returning the
			// buffer's initial 0.
			if (Z3.getNumeralInt(numeral.ctx(), numeral.ast(), i.getPointer()) == Z3Library.TRUE)
				return i.getValue();
			throw new RuntimeException(this + " has not an int value");
		}

		@Override
		public long longValue() {
			LongByReference l = new LongByReference();
			if (Z3.getNumeralInt64(numeral.ctx(), numeral.ast(), l.getPointer()) == Z3Library.TRUE)
				return l.getValue();
			throw new RuntimeException(this + " has not a long value");
		}

		@Override
		public boolean equals(Object obj) {
			// Two views are equal exactly when their numerals are equal, which keeps hashCode
			// below consistent with equals.
			if (obj instanceof Numeral<?>.Conversion)
				if (((Conversion) obj).numeral.equals(numeral))
					return true;
			return false;
		}

		@Override
		public int hashCode() {
			return numeral.hashCode();
		}

		@Override
		public String toString() {
			return numeral.toString();
		}
	}
}
