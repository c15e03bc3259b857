/*
 * Wraps one native Z3 solver context, reached through the JNA binding in Z3Header, and builds
 * typed Java wrappers for sorts, terms, tactics, goals and solvers on it. The constructor turns a
 * string map into a native config, creates a reference-counted context from it and registers that
 * context with a Cleaner. Most builders follow one shape: call the native constructor with the
 * context handle and the arguments' native handles, raise the result's reference count, check the
 * context's error state through Z3Error, wrap the handle together with the same context handle,
 * and call the matching decRef. Package-visible static helpers for counting, boolean conversion,
 * empty arrays and lbool mapping let the wrapper classes share these rules.
 */
package arcade.util.solvers.z3;

import arcade.core.Ternary;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.lang.ref.Cleaner;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * Z3 Context
 *
 */
public final class Z3Context {

	/**
	 * The one shared JNA binding; every native call in this class, static or not, goes through it.
	 */
	private static final Z3Header LIB = Z3Header.INSTANCE;
	// Deletes each native context once its Z3Header.Z3Context handle is unreachable
	private static final Cleaner CLEANER = Cleaner.create();
	/**
	 * Native config that the context was created from; freed only in finalize, so it outlives
	 * every builder call on this object.
	 */
	private final Z3Header.Z3Config configPointer;
	/**
	 * The handle passed to every native call and to every wrapper built here; it is also the
	 * object the Cleaner watches.
	 */
	private final Z3Header.Z3Context contextPointer;
	
	/**
	 * Maps the printing styles exposed to callers onto the binding's own constants;
	 * setAstPrintMode passes the mapped value on.
	 */
	public enum AstPrintMode {
		SMTLIB_FULL(Z3Header.AstPrintMode.SMTLIB_FULL),
		LOW_LEVEL(Z3Header.AstPrintMode.LOW_LEVEL),
		SMTLIB_COMPLIANT(Z3Header.AstPrintMode.SMTLIB_COMPLIANT),
		SMTLIB2_COMPLIANT(Z3Header.AstPrintMode.SMTLIB2_COMPLIANT);
		
		/**
		 * Package-visible so that setAstPrintMode can read it directly.
		 */
		Z3Header.AstPrintMode value;
		private AstPrintMode(Z3Header.AstPrintMode value) {
			this.value = value;
		}
	}
	
	/**
	 * Each map entry becomes one native parameter before the context is made, because the context
	 * reads the config only at creation; an empty map gives the native defaults.
	 */
	public Z3Context(Map<String, String> config) {
		assert config != null : "Null configuration? Put an empty map instead";
		// The config is kept in a field so that finalize can delete it.
		configPointer = LIB.mkConfig();
		for(Map.Entry<String, String> entry: config.entrySet()) {
			LIB.setParamValue(configPointer, entry.getKey(), entry.getValue());
		}
		// The context is created in reference-counting mode, which is why the builders below raise
		// the count of each handle they wrap.
		contextPointer = LIB.mkContextRc(configPointer);
		checkError();
		// Every wrapper holds this same handle, so it becomes unreachable only after this object
		// and every wrapper are gone; only then is the native context deleted. The action holds
		// the raw pointer, not contextPointer or this.
		final Pointer p = contextPointer.getPointer();
		// Capturing contextPointer or this in the lambda would keep the registered object
		// reachable and the action would never run, so a fresh structure is built around the saved
		// raw pointer instead.
		CLEANER.register(contextPointer, () -> { Z3Header.Z3Context c = new Z3Header.Z3Context(); c.setPointer(p); LIB.delContext(c); });
	}
	
	/**
	 * Symbols get no reference counting here: the handle is checked and wrapped with the context
	 * handle directly.
	 */
	public Z3Symbol.Int mkIntSymbol(Integer i) {
		Z3Header.Z3Symbol pointer = LIB.mkIntSymbol(getContextPointer(), i);
		checkError();
		return new Z3Symbol.Int(pointer, getContextPointer());
	}

	/**
	 * Same as the integer form but names the symbol with a Java string passed to the native side.
	 */
	public Z3Symbol.String mkStringSymbol(java.lang.String s) {
		Z3Header.Z3Symbol pointer = LIB.mkStringSymbol(getContextPointer(), s);
		checkError();
		return new Z3Symbol.String(pointer, getContextPointer());
	}
	
	/**
	 * The count is raised right after creation and before checkError, so the handle is counted
	 * before the wrapper takes it; Z3Sort handles are counted through their AST view.
	 */
	public Z3Sort.Bool mkBoolSort() {
		Z3Header.Z3Sort pointer = LIB.mkBoolSort(getContextPointer());
		incRef(pointer);
		checkError();
		Z3Sort.Bool result = new Z3Sort.Bool(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}
	
	public Z3Sort.Int mkIntSort() {
		Z3Header.Z3Sort pointer = LIB.mkIntSort(getContextPointer());
		incRef(pointer);
		checkError();
		Z3Sort.Int result = new Z3Sort.Int(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}
	
	public Z3Sort.Real mkRealSort() {
		Z3Header.Z3Sort pointer = LIB.mkRealSort(getContextPointer());
		incRef(pointer);
		checkError();
		Z3Sort.Real result = new Z3Sort.Real(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}


	/**
	 * sz is the bit width, for example 32 for a 32-bit vector sort; a null Integer throws on
	 * unboxing before any native call.
	 */
	public Z3Sort.Bv mkBvSort(Integer sz) {
		Z3Header.Z3Sort pointer = LIB.mkBvSort(getContextPointer(), sz);
		incRef(pointer);
		checkError();
		Z3Sort.Bv result = new Z3Sort.Bv(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * Passes the native handles of both sort wrappers; the result sort maps values of domain to
	 * values of range.
	 */
	public Z3Sort.Array mkArraySort(Z3Sort domain, Z3Sort range) {
		Z3Header.Z3Sort pointer = LIB.mkArraySort(getContextPointer(),
				domain.getSortPointer(), range.getSortPointer());
		incRef(pointer);
		checkError();
		Z3Sort.Array result = new Z3Sort.Array(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * The new sort is named by the given symbol's native handle.
	 */
	public Z3Sort.Uninterpreted mkUninterpretedSort(Z3Symbol s) {
		Z3Header.Z3Sort pointer = LIB.mkUninterpretedSort(getContextPointer(),
				s.getSymbolPointer());
		incRef(pointer);
		checkError();
		Z3Sort.Uninterpreted result = new Z3Sort.Uninterpreted(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}
	
	/**
	 * Declares a constant of sort ty named by symbol s and wraps it as an uninterpreted
	 * application.
	 */
	public Z3App.Uninterpreted mkConst(Z3Symbol s, Z3Sort ty) {
		Z3Header.Z3Ast pointer = LIB.mkConst(getContextPointer(), s.getSymbolPointer(),
				ty.getSortPointer());
		incRef(pointer);
		checkError();
		Z3App.Uninterpreted result = new Z3App.Uninterpreted(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}
	
	/**
	 * The native side builds a new constant whose name starts with prefix, so repeated calls with
	 * the same prefix give distinct constants.
	 */
	public Z3App.Uninterpreted mkFreshConst(java.lang.String prefix, Z3Sort ty) {
		Z3Header.Z3Ast pointer = LIB.mkFreshConst(getContextPointer(), prefix,
				ty.getSortPointer());
		incRef(pointer);
		checkError();
		Z3App.Uninterpreted result = new Z3App.Uninterpreted(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}
	
	/**
	 * Argument handles are copied in the collection's iteration order, which becomes the argument
	 * order of the application; for args [x, y] the array holds x then y and the count is 2.
	 */
	public Z3App mkApp(Z3FuncDecl d, Collection<Z3Ast> args) {
		// An empty collection gives null here, so the loop writes nothing and the native call gets
		// a count of 0 with no array.
		Z3Header.Z3Ast[] array = jnaPointerOf(new Z3Header.Z3Ast[args.size()]);
		int i = 0;
		for(Z3Ast arg : args) {
			array[i] = arg.getAstPointer();
			i++;
		}
		Z3Header.Z3Ast pointer = LIB.mkApp(getContextPointer(), d.getFuncDeclPointer(), args.size(), array);
		incRef(pointer);
		checkError();
		// Built through the Z3App.newApp factory rather than a fixed subclass constructor, since
		// the declaration decides what kind of application results.
		Z3App result = Z3App.newApp(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * Arrays.asList gives a fixed-size list view over the varargs array, so the collection form
	 * sees the arguments in call order.
	 */
	public Z3App mkApp(Z3FuncDecl d, Z3Ast... args) {
		return mkApp(d, Arrays.asList(args));
	}

	public Z3App.And mkAnd(Z3App... args) {
		return mkAnd(Arrays.asList(args));
	}

	/**
	 * Same array-filling pattern as mkApp: args.size() is read for both the array length and the
	 * count, so the collection must not change during the call.
	 */
	public Z3App.And mkAnd(Collection<? extends Z3App> args) {
		Z3Header.Z3Ast[] array = jnaPointerOf(new Z3Header.Z3Ast[args.size()]);
		int i = 0;
		for(Z3App arg : args) {
			array[i] = arg.getAstPointer();
			i++;
		}
		Z3Header.Z3Ast pointer = LIB.mkAnd(getContextPointer(),args.size(), array);
		incRef(pointer);
		checkError();
		Z3App.And result = new Z3App.And(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * l and r are passed in order; the result is a Boolean equality term.
	 */
	public Z3App.Eq mkEq(Z3Ast l, Z3Ast r) {
		Z3Header.Z3Ast pointer = LIB.mkEq(getContextPointer(), l.getAstPointer(),
				r.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.Eq result = new Z3App.Eq(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * Wraps the negation of a single term.
	 */
	public Z3App.Not mkNot(Z3Ast a) {
		Z3Header.Z3Ast pointer = LIB.mkNot(getContextPointer(), a.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.Not result = new Z3App.Not(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	public Z3App.Or mkOr(Z3App... args) {
		return mkOr(Arrays.asList(args));
	}

	/**
	 * Disjunction counterpart of mkAnd, filled and counted the same way.
	 */
	public Z3App.Or mkOr(Collection<? extends Z3App> args) {
		Z3Header.Z3Ast[] array = jnaPointerOf(new Z3Header.Z3Ast[args.size()]);
		int i = 0;
		for(Z3App arg : args) {
			array[i] = arg.getAstPointer();
			i++;
		}
		Z3Header.Z3Ast pointer = LIB.mkOr(getContextPointer(), args.size(), array);
		incRef(pointer);
		checkError();
		Z3App.Or result = new Z3App.Or(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * Takes exactly two operands, unlike the collection forms of mkAnd and mkOr.
	 */
	public Z3App.Xor mkXor(Z3App t1, Z3App t2) {
		Z3Header.Z3Ast pointer = LIB
				.mkXor(getContextPointer(), t1.getAstPointer(), t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.Xor result = new Z3App.Xor(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * Each call asks the native side for the constant and gets its own wrapper.
	 */
	public Z3App.True mkTrue() {
		Z3Header.Z3Ast pointer = LIB.mkTrue(getContextPointer());
		incRef(pointer);
		checkError();
		Z3App.True result = new Z3App.True(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	public Z3App.False mkFalse() {
		Z3Header.Z3Ast pointer = LIB.mkFalse(getContextPointer());
		incRef(pointer);
		checkError();
		Z3App.False result = new Z3App.False(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * t1 is the condition, t2 the value when it holds and t3 the value otherwise.
	 */
	public Z3App.Ite mkIte(Z3App t1, Z3Ast t2, Z3Ast t3) {
		Z3Header.Z3Ast pointer = LIB.mkIte(getContextPointer(), t1.getAstPointer(),
				t2.getAstPointer(), t3.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.Ite result = new Z3App.Ite(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * t1 if and only if t2; the operand order is kept as given.
	 */
	public Z3App.Iff mkIff(Z3App t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB
				.mkIff(getContextPointer(), t1.getAstPointer(), t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.Iff result = new Z3App.Iff(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * t1 implies t2, so swapping the operands changes the meaning.
	 */
	public Z3App.Implies mkImplies(Z3App t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB.mkImplies(getContextPointer(), t1.getAstPointer(),
				t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.Implies result = new Z3App.Implies(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * The numeral is given as text in sort ty, for example "42" with an Int sort; text the native
	 * side rejects is reported by checkError.
	 */
	public Z3Ast.Numeral mkNumeral(java.lang.String numeral, Z3Sort ty) {
		Z3Header.Z3Ast pointer = LIB.mkNumeral(getContextPointer(), numeral, ty.getSortPointer());
		incRef(pointer);
		checkError();
		Z3Ast.Numeral result = new Z3Ast.Numeral(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}
	
	/**
	 * Builds the rational num/den, for example num 1 and den 3 gives one third.
	 */
	public Z3Ast.Numeral mkReal(Integer num, Integer den) {
		Z3Header.Z3Ast pointer = LIB.mkReal(getContextPointer(), num, den);
		incRef(pointer);
		checkError();
		Z3Ast.Numeral result = new Z3Ast.Numeral(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * This overload and the Bv one below call the same native function; only the static sort type
	 * differs, giving an Int numeral here.
	 */
	public Z3Ast.Numeral mkInt(Integer v, Z3Sort.Int ty) {
		Z3Header.Z3Ast pointer = LIB.mkInt(getContextPointer(), v, ty.getSortPointer());
		incRef(pointer);
		checkError();
		Z3Ast.Numeral result = new Z3Ast.Numeral(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}
	
	/**
	 * With a bit-vector sort of width 8, v 255 becomes the vector of eight one bits.
	 */
	public Z3Ast.Numeral mkInt(Integer v, Z3Sort.Bv ty) {
		Z3Header.Z3Ast pointer = LIB.mkInt(getContextPointer(), v, ty.getSortPointer());
		incRef(pointer);
		checkError();
		Z3Ast.Numeral result = new Z3Ast.Numeral(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * Long form for values outside the int range, otherwise the same as mkInt.
	 */
	public Z3Ast.Numeral mkInt64(Long v, Z3Sort.Int ty) {
		Z3Header.Z3Ast pointer = LIB.mkInt64(getContextPointer(), v, ty.getSortPointer());
		incRef(pointer);
		checkError();
		Z3Ast.Numeral result = new Z3Ast.Numeral(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}
	
	public Z3Ast.Numeral mkInt64(Long v, Z3Sort.Bv ty) {
		Z3Header.Z3Ast pointer = LIB.mkInt64(getContextPointer(), v, ty.getSortPointer());
		incRef(pointer);
		checkError();
		Z3Ast.Numeral result = new Z3Ast.Numeral(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * Takes bits high down to low inclusive, so high 7 and low 0 on a 32-bit term gives an 8-bit
	 * term.
	 */
	public Z3App.Extract mkExtract(int high, int low, Z3Ast t1) {
		Z3Header.Z3Ast pointer = LIB
				.mkExtract(getContextPointer(), high, low, t1.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.Extract result = new Z3App.Extract(pointer, getContextPointer());
		decRef(pointer);
		return result;

	}

	/**
	 * Adds i copies of the sign bit on top, so i 24 on an 8-bit term gives a 32-bit term.
	 */
	public Z3App.SignExt mkSignExt(int i, Z3Ast t1) {
		Z3Header.Z3Ast pointer = LIB.mkSignExt(getContextPointer(), i, t1.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.SignExt result = new Z3App.SignExt(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * Like mkSignExt but the i new high bits are zero.
	 */
	public Z3App.ZeroExt mkZeroExt(int i, Z3Ast t1) {
		Z3Header.Z3Ast pointer = LIB.mkZeroExt(getContextPointer(), i, t1.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.ZeroExt result = new Z3App.ZeroExt(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * Bitwise complement of one bit-vector term.
	 */
	public Z3App.BvNot mkBvNot(Z3Ast t1) {
		Z3Header.Z3Ast pointer = LIB.mkBvnot(getContextPointer(), t1.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.BvNot result = new Z3App.BvNot(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * Two's complement negation of one bit-vector term.
	 */
	public Z3App.BvNeg mkBvNeg(Z3Ast t1) {
		Z3Header.Z3Ast pointer = LIB.mkBvneg(getContextPointer(), t1.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.BvNeg result = new Z3App.BvNeg(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * The binary bit-vector builders from here on share one shape: two operand handles in order,
	 * count, check, wrap.
	 */
	public Z3App.BvAdd mkBvAdd(Z3Ast t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB.mkBvadd(getContextPointer(), t1.getAstPointer(),
				t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.BvAdd result = new Z3App.BvAdd(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	public Z3App.BvAnd mkBvAnd(Z3Ast t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB.mkBvand(getContextPointer(), t1.getAstPointer(),
				t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.BvAnd result = new Z3App.BvAnd(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * Signed division; mkBvUDiv below is the unsigned form, and the two differ on operands with
	 * the top bit set.
	 */
	public Z3App.BvSDiv mkBvSDiv(Z3Ast t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB.mkBvsdiv(getContextPointer(), t1.getAstPointer(),
				t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.BvSDiv result = new Z3App.BvSDiv(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	public Z3App.BvUDiv mkBvUDiv(Z3Ast t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB.mkBvudiv(getContextPointer(), t1.getAstPointer(),
				t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.BvUDiv result = new Z3App.BvUDiv(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * Unsigned remainder; mkBvSRem and mkBvSMod below are the signed forms.
	 */
	public Z3App.BvURem mkBvURem(Z3Ast t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB.mkBvurem(getContextPointer(), t1.getAstPointer(),
				t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.BvURem result = new Z3App.BvURem(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	public Z3App.BvSRem mkBvSRem(Z3Ast t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB.mkBvsrem(getContextPointer(), t1.getAstPointer(),
				t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.BvSRem result = new Z3App.BvSRem(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	public Z3App.BvSMod mkBvSMod(Z3Ast t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB.mkBvsmod(getContextPointer(), t1.getAstPointer(),
				t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.BvSMod result = new Z3App.BvSMod(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	public Z3App.BvMul mkBvMul(Z3Ast t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB.mkBvmul(getContextPointer(), t1.getAstPointer(),
				t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.BvMul result = new Z3App.BvMul(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	public Z3App.BvOr mkBvOr(Z3Ast t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB.mkBvor(getContextPointer(), t1.getAstPointer(),
				t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.BvOr result = new Z3App.BvOr(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	public Z3App.BvSub mkBvSub(Z3Ast t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB.mkBvsub(getContextPointer(), t1.getAstPointer(),
				t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.BvSub result = new Z3App.BvSub(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	public Z3App.BvXor mkBvXor(Z3Ast t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB.mkBvxor(getContextPointer(), t1.getAstPointer(),
				t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.BvXor result = new Z3App.BvXor(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * The comparisons from here to mkBvSGe yield Boolean terms; the U forms read operands as
	 * unsigned, the S forms as two's complement.
	 */
	public Z3App.BvUGt mkBvUGt(Z3Ast t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB.mkBvugt(getContextPointer(), t1.getAstPointer(),
				t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.BvUGt result = new Z3App.BvUGt(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	public Z3App.BvSGt mkBvSGt(Z3Ast t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB.mkBvsgt(getContextPointer(), t1.getAstPointer(),
				t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.BvSGt result = new Z3App.BvSGt(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	public Z3App.BvUGe mkBvUGe(Z3Ast t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB.mkBvuge(getContextPointer(), t1.getAstPointer(),
				t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.BvUGe result = new Z3App.BvUGe(pointer, getContextPointer());
		decRef(pointer);
		return result;

	}

	public Z3App.BvSGe mkBvSGe(Z3Ast t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB.mkBvsge(getContextPointer(), t1.getAstPointer(),
				t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.BvSGe result = new Z3App.BvSGe(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * Joins two bit-vectors with t1 as the high part, so 8-bit and 24-bit operands give a 32-bit
	 * term.
	 */
	public Z3App.Concat mkConcat(Z3Ast t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB.mkConcat(getContextPointer(), t1.getAstPointer(),
				t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.Concat result = new Z3App.Concat(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * Logical right shift fills with zeros; mkBvAShr below copies the sign bit instead.
	 */
	public Z3App.BvLShr mkBvLShr(Z3Ast t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB
				.mkBvlshr(getContextPointer(), t1.getAstPointer(), t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.BvLShr result = new Z3App.BvLShr(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	public Z3App.BvAShr mkBvAShr(Z3Ast t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB
				.mkBvashr(getContextPointer(), t1.getAstPointer(), t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.BvAShr result = new Z3App.BvAShr(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	public Z3App.BvShl mkBvShl(Z3Ast t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB
				.mkBvshl(getContextPointer(), t1.getAstPointer(), t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.BvShl result = new Z3App.BvShl(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * Rotates by the fixed count i, while mkExtRotateLeft takes the count as a term.
	 */
	public Z3App.RotateLeft mkRotateLeft(int i, Z3Ast t1) {
		Z3Header.Z3Ast pointer = LIB.mkRotateLeft(getContextPointer(), i, t1.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.RotateLeft result = new Z3App.RotateLeft(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	public Z3App.RotateRight mkRotateRight(int i, Z3Ast t1) {
		Z3Header.Z3Ast pointer = LIB.mkRotateRight(getContextPointer(), i, t1.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.RotateRight result = new Z3App.RotateRight(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * The rotation count t2 is itself a term, so it may be symbolic.
	 */
	public Z3App.ExtRotateLeft mkExtRotateLeft(Z3Ast t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB.mkExtRotateLeft(getContextPointer(), t1.getAstPointer(),
				t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.ExtRotateLeft result = new Z3App.ExtRotateLeft(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	public Z3App.ExtRotateRight mkExtRotateRight(Z3Ast t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB.mkExtRotateRight(getContextPointer(), t1.getAstPointer(),
				t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.ExtRotateRight result = new Z3App.ExtRotateRight(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * Arithmetic negation of one term.
	 */
	public Z3App.UnaryMinus mkUnaryMinus(Z3Ast arg) {
		Z3Header.Z3Ast pointer = LIB.mkUnaryMinus(getContextPointer(), arg.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.UnaryMinus result = new Z3App.UnaryMinus(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	public Z3App.Add mkAdd(Z3Ast... args) {
		return mkAdd(Arrays.asList(args));
	}

	/**
	 * Each argument must be an application or a numeral; the assertion runs only when assertions
	 * are enabled.
	 */
	public Z3App.Add mkAdd(Collection<? extends Z3Ast> args) {
		Z3Header.Z3Ast[] array = new Z3Header.Z3Ast[args.size()];
		int i = 0;
		for(Z3Ast arg : args) {
			assert arg instanceof Z3App || arg instanceof Z3Ast.Numeral : arg + " can not be summed";
			array[i] = arg.getAstPointer();
			i++;
		}
		Z3Header.Z3Ast pointer = LIB.mkAdd(getContextPointer(), args.size(), array);
		incRef(pointer);
		checkError();
		Z3App.Add result = new Z3App.Add(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * t1 less than or equal to t2, as a Boolean term.
	 */
	public Z3App.Le mkLe(Z3Ast t1, Z3Ast t2) {
		Z3Header.Z3Ast pointer = LIB.mkLe(getContextPointer(), t1.getAstPointer(), t2.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.Le result = new Z3App.Le(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * The tactic is looked up by name on the native side; a name it does not know is reported by
	 * checkError.
	 */
	public Z3Tactic mkTactic(java.lang.String name) {
		Z3Header.Z3Tactic pointer = LIB.mkTactic(getContextPointer(), name);
		incRef(pointer);
		checkError();
		Z3Tactic result = new Z3Tactic(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * Tactic which applies the given tactics sequentially.
	 */
	public Z3Tactic then(Z3Tactic... t) {
		// For tactics a, b, c this builds (a then b) first and then ((a then b) then c), so they
		// run left to right.
		assert t.length >= 2 : "Concatenate at least 2 tactics";
		Z3Header.Z3Tactic pointer = LIB.tacticAndThen(getContextPointer(), t[0]
				.getTacticPointer(), t[1].getTacticPointer());
		incRef(pointer);
		checkError();
		// Inside the loop the new combined tactic is counted before the previous one is passed to
		// decRef.
		for(int i = 2; i < t.length; i++) {
			Z3Header.Z3Tactic previous = pointer;
			pointer = LIB
					.tacticAndThen(getContextPointer(), previous, t[i].getTacticPointer());
			incRef(pointer);
			decRef(previous);
		}
		Z3Tactic result = new Z3Tactic(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * A tactic that leaves its goal unchanged.
	 */
	public Z3Tactic skip() {
		Z3Header.Z3Tactic pointer = LIB.tacticSkip(getContextPointer());
		incRef(pointer);
		checkError();
		Z3Tactic result = new Z3Tactic(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * Create a container of formulas
	 * @param models
	 *            Goal will track models
	 * @param unsatCores
	 *            Goal will track unsat cores
	 * @param proofs
	 *            Goal will track proofs
	 */
	public Z3Goal mkGoal(boolean models, boolean unsatCores, boolean proofs) {
		// Each flag is turned into the native TRUE or FALSE integer before the call.
		Z3Header.Z3Goal pointer = LIB.mkGoal(getContextPointer(), booleanToInt(models), booleanToInt(unsatCores),
				booleanToInt(proofs));

		incRef(pointer);
		checkError();
		Z3Goal result = new Z3Goal(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * index is the de Bruijn index of the bound variable inside an enclosing quantifier.
	 */
	public Z3Ast.Var mkBound(int index, Z3Sort ty) {
		Z3Header.Z3Ast pointer = LIB.mkBound(getContextPointer(), index, ty.getSortPointer());
		incRef(pointer);
		checkError();
		Z3Ast.Var result = new Z3Ast.Var(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	public Z3Ast.Quantifier mkExists(int weight, Z3Pattern[] patterns, Z3Sort[] sorts,
			Z3Symbol[] declNames, Z3App body) {
		// sorts and declNames are parallel: the i-th name is bound with the i-th sort.
		assert sorts.length == declNames.length : "Sorts and names has different lenght";
		int numDecls = sorts.length;
		// An empty patterns array becomes null and is passed with a count of 0.
		Z3Header.Z3Pattern[] patternsPointers = jnaPointerOf(new Z3Header.Z3Pattern[patterns.length]);
		Z3Header.Z3Sort[] sortsPointers = jnaPointerOf(new Z3Header.Z3Sort[numDecls]);
		Z3Header.Z3Symbol[] namesPointers = jnaPointerOf(new Z3Header.Z3Symbol[numDecls]);
		for(int i = 0; i < patterns.length; i++) {
			patternsPointers[i] = patterns[i].getPatternPointer();
		}
		for(int i = 0; i < numDecls; i++) {
			namesPointers[i] = declNames[i].getSymbolPointer();
			sortsPointers[i] = sorts[i].getSortPointer();
		}
		Z3Header.Z3Ast pointer = LIB.mkExists(getContextPointer(), weight, patterns.length, patternsPointers, numDecls,
				sortsPointers, namesPointers, body.getAstPointer());
		incRef(pointer);
		checkError();
		Z3Ast.Quantifier result = new Z3Ast.Quantifier(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}

	/**
	 * Creates a solver on this context and wraps it with the same context handle.
	 */
	public Z3Solver mkSolver() {
		Z3Header.Z3Solver pointer = LIB.mkSolver(getContextPointer());
		incRef(pointer);
		Z3Solver result = new Z3Solver(pointer, getContextPointer());
		decRef(pointer);
		return result;
	}
	
	/**
	 * Changes how terms of this whole context are printed, not just one term.
	 */
	public void setAstPrintMode(AstPrintMode mode) {
		LIB.setAstPrintMode(getContextPointer(), mode.value);
		checkError();
	}
	
	/**
	 * Reads array at index, as a term.
	 */
	public Z3App.Select mkSelect(Z3Ast array, Z3Ast index) {
		Z3Header.Z3Ast pointer = LIB.mkSelect(getContextPointer(), array.getAstPointer(), index.getAstPointer());
		incRef(pointer);
		checkError();
		Z3App.Select res = new Z3App.Select(pointer, getContextPointer());
		decRef(pointer);
		return res;
	}
	
	/**
	 * Static, so it needs no context; the four out-parameters are filled by the native call.
	 */
	public static java.lang.String getVersion() {
		IntByReference buildNumber = new IntByReference(0);
		IntByReference minor = new IntByReference(0);
		IntByReference revisionNumber = new IntByReference(0);
		IntByReference major = new IntByReference(0);
		// The native argument order is major, minor, build, revision, which differs from the order
		// the references were created in.
		LIB.getVersion(major.getPointer(), minor.getPointer(),
				buildNumber.getPointer(), revisionNumber.getPointer());
		// With major 4, minor 8, build 1 and revision 0 the result is "4.8 Build 1 Rev 0".
		return new StringBuilder().append(major.getValue()).append(".").append(minor.getValue())
				.append(" Build ").append(buildNumber.getValue()).append(" Rev ").append(revisionNumber.getValue())
				.toString();
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Runs only when the garbage collector reclaims this object, so the native config stays
		// allocated until then. The context is deleted later, by the cleaner registered above.
		LIB.delConfig(configPointer);
		checkError();
		super.finalize();
	}
	
	/**
	 * The single accessor used for the context handle throughout this class.
	 */
	private Z3Header.Z3Context getContextPointer() {
		return contextPointer;
	}
	
	/**
	 * Called after native calls so an error on the context surfaces before a result is wrapped.
	 */
	private void checkError() {
		Z3Error.checkError(getContextPointer());
	}
	
	/**
	 * Converts a Java boolean to the integer form the native calls take.
	 */
	static int booleanToInt(boolean theBoolean) {
		return theBoolean ? Z3Header.TRUE : Z3Header.FALSE;
	}
	
	// Empty arrays are passed to the native side as null
	static <T> T[] jnaPointerOf(T[] array) {
		// A zero-length array is turned into null here; any other array is returned as the same
		// instance.
		if(array.length == 0)
			return null;
		return array;
	}
	
	// Ref-counting
	static void incRef(Z3Header.Z3Context context, Z3Header.Z3Ast pointer) {
		// AST handles are counted with the native general counter.
		LIB.incRef(context, pointer);
	}
	
	// Placed just for uniformity
	static void decRef(Z3Header.Z3Context context, Z3Header.Z3Ast pointer) {
	}
	
	static void incRef(Z3Header.Z3Context context, Z3Header.Z3Sort pointer) {
		// Sorts have no own counter here, so the sort is viewed as an AST and that is counted.
		LIB.incRef(context, LIB.sortToAst(context, pointer));
	}
	
	// Placed just for uniformity
	static void decRef(Z3Header.Z3Context context, Z3Header.Z3Sort pointer) {
	}
	
	static void incRef(Z3Header.Z3Context context, Z3Header.Z3Goal pointer) {
		// Goals use their own native counter function.
		LIB.goalIncRef(context, pointer);
	}
	
	// Placed just for uniformity
	static void decRef(Z3Header.Z3Context context, Z3Header.Z3Goal pointer) {
	}
	
	static void incRef(Z3Header.Z3Context context, Z3Header.Z3Tactic pointer) {
		// Tactics use their own native counter function.
		LIB.tacticIncRef(context, pointer);
	}
	
	// Placed just for uniformity
	static void decRef(Z3Header.Z3Context context, Z3Header.Z3Tactic pointer) {
	}
	
	static void incRef(Z3Header.Z3Context context, Z3Header.Z3FuncDecl pointer) {
		// Function declarations are counted through their AST view, like sorts.
		LIB.incRef(context, LIB.funcDeclToAst(context, pointer));
	}
	
	// Placed just for uniformity
	static void decRef(Z3Header.Z3Context context, Z3Header.Z3FuncDecl pointer) {
	}
	
	static void incRef(Z3Header.Z3Context context, Z3Header.Z3App pointer) {
		// Applications are counted through their AST view.
		LIB.incRef(context, LIB.appToAst(context, pointer));
	}
	
	// Placed just for uniformity
	static void decRef(Z3Header.Z3Context context, Z3Header.Z3App pointer) {
	}
	
	static void incRef(Z3Header.Z3Context context, Z3Header.Z3Solver pointer) {
		// Solvers use their own native counter function.
		LIB.solverIncRef(context, pointer);
	}
	
	static void decRef(Z3Header.Z3Context context, Z3Header.Z3Solver pointer) {
	}
	
	static void incRef(Z3Header.Z3Context context, Z3Header.Z3Model pointer) {
		// Models use their own native counter function.
		LIB.modelIncRef(context, pointer);
	}
	
	static void decRef(Z3Header.Z3Context context, Z3Header.Z3Model pointer) {
	}
	
	static void incRef(Z3Header.Z3Context context, Z3Header.Z3Params pointer) {
		// Parameter sets use their own native counter function.
		LIB.paramsIncRef(context, pointer);
	}
	
	static void decRef(Z3Header.Z3Context context, Z3Header.Z3Params pointer) {
	}
	
	static void incRef(Z3Header.Z3Context context, Z3Header.Z3ApplyResult pointer) {
		// Tactic application results use their own native counter function.
		LIB.applyResultIncRef(context, pointer);
	}
	
	static void decRef(Z3Header.Z3Context context, Z3Header.Z3ApplyResult pointer) {
	}
	
	static void incRef(Z3Header.Z3Context context, Z3Header.Z3AstVector pointer) {
		// AST vectors use their own native counter function.
		LIB.astVectorIncRef(context, pointer);
	}
	
	static void decRef(Z3Header.Z3Context context, Z3Header.Z3AstVector pointer) {
	}
	
	// Helpers for current context
	private void incRef(Z3Header.Z3Ast pointer) {
		// These private forms supply this object's context handle to the static counters.
		incRef(getContextPointer(), pointer);
	}
	
	private void decRef(Z3Header.Z3Ast pointer) {
		decRef(getContextPointer(), pointer);
	}
	
	private void incRef(Z3Header.Z3Sort pointer) {
		incRef(getContextPointer(), pointer);
	}
	
	private void decRef(Z3Header.Z3Sort pointer) {
		decRef(getContextPointer(), pointer);
	}
	
	private void incRef(Z3Header.Z3Goal pointer) {
		incRef(getContextPointer(), pointer);
	}
	
	private void decRef(Z3Header.Z3Goal pointer) {
		decRef(getContextPointer(), pointer);
	}
	
	private void incRef(Z3Header.Z3Tactic pointer) {
		incRef(getContextPointer(), pointer);
	}
	
	private void decRef(Z3Header.Z3Tactic pointer) {
		decRef(getContextPointer(), pointer);
	}
	
	private void incRef(Z3Header.Z3Solver pointer) {
		incRef(getContextPointer(), pointer);
	}
	
	private void decRef(Z3Header.Z3Solver pointer) {
		decRef(getContextPointer(), pointer);
	}
	
	/**
	 * Maps the native three-valued result: L_FALSE to FALSE, L_UNDEF to NIL and L_TRUE to TRUE; a
	 * null argument throws in the switch.
	 */
	static Ternary lboolToBoolean(Z3Header.Lbool lbool) {
		switch(lbool) {
		case L_FALSE:
			return Ternary.FALSE;
		case L_UNDEF:
			return Ternary.NIL;
		case L_TRUE:
			return Ternary.TRUE;
		}
		// Reached only for a constant not handled above; with assertions disabled the method then
		// returns null.
		assert false : "Not exaustive";
		return null;
	}
}
