/*
 * Wraps the native Yices solver library for Java through JNI: each native function takes and
 * returns raw long or int handles, and the nested classes wrap those handles so callers deal with
 * typed objects. Constructing a Yices object loads the native library, and makeContext then yields
 * a YicesContext. The context builds types, variable declarations and expressions, asserts them,
 * and runs check or a max-sat search. It then hands out a YicesModel whose values are read back
 * through YicesBool or caller-supplied arrays. Context and iterator handles are released in
 * finalize; the other wrappers hold only raw handles and never release anything.
 */
package arcade.util.solvers;

import arcade.exceptions.StaticAnalyzerException;

public class Yices {
	/**
	 * Three-valued solver answer, mapped to and from the native integers -1, 0 and 1 by the two
	 * conversion methods below.
	 */
	public enum YicesBool {
		False,
		Undef,
		True;

		/**
		 * Only -1 and 0 are matched exactly, so every other integer becomes True; for example,
		 * both 1 and 7 map to True.
		 */
		public static YicesBool fromInt(int n) {
			if (n == -1) {
				return False;
			}
				if (n == 0) {
					return Undef;
				}
			return True;
		}

		/**
		 * Inverse of fromInt for the three constants; a null argument matches neither comparison
		 * and falls through to 1.
		 */
		public static int toInt(YicesBool n) {
			if (n == False) {
				return -1;
			}
				if (n == Undef) {
					return 0;
				}
			return 1;
		}		
	}
	
	/**
	 * Within this file the native library is loaded only here, so one Yices instance has to be
	 * constructed before any of the static native methods can link.
	 */
	public Yices() {
		boolean is64BitSystem = false;
		// The JVM property is "64" on 64-bit JVMs that set it; if it is absent or has any other
		// value, the 32-bit name is tried first. For example, "64" tries JYices64 and then JYices,
		// while "32" tries JYices and then JYices64.
		String dataModel = System.getProperty("sun.arch.data.model");
		if (dataModel != null && dataModel.equals("64")) {
            is64BitSystem = true;
		}
		try {
			System.loadLibrary("JYices" + (is64BitSystem ? "64" : ""));
		} catch (UnsatisfiedLinkError e) {
			// Retries with the opposite name, so a library built for the other data model still
			// loads when it is the only one on the library path.
			try {
				// maybe it has the wrong data model set
				System.loadLibrary("JYices" + (!is64BitSystem ? "64" : ""));
			} catch (UnsatisfiedLinkError en) {
				// Both link errors are appended to the message, so the failure for each name stays
				// visible.
				throw new StaticAnalyzerException("Native Yices code library failed to load.\n" + e + en);
			}
		}
	}

    /**
     * Global settings follow the same shape: a protected native plus a public static wrapper that
     * forwards its argument unchanged. None of them takes a context handle.
     */
    protected static native String yices_version();

    public static String getVersion() {
    	return yices_version();
    }

    protected static native void yices_set_arith_only(int flag);

    public static void setArithmeticOnly(int flag) {
    	yices_set_arith_only(flag);
    }

    protected static native void yices_enable_log_file(String fileName);

    public static void setEnableLogFile(String fileName) {
    	yices_enable_log_file(fileName);
    }

    protected static native void yices_enable_type_checker(int flag);

    public static void setEnableTypeChecker(int flag) {
    	yices_enable_type_checker(flag);
    }

    protected static native void yices_set_max_num_conflicts_in_maxsat_iteration(long n);

    public static void setMaxNumberConflictsInMaxsatIteration(long n) {
    	yices_set_max_num_conflicts_in_maxsat_iteration(n);
    }

    protected static native void yices_set_max_num_iterations_in_maxsat(long n);

    public static void setMaxNumberIterationsInMaxsat(long n) {
    	yices_set_max_num_iterations_in_maxsat(n);
    }

    protected static native void yices_set_maxsat_initial_cost(long c);

    public static void setMaxsatInitialCost(long c) {
    	yices_set_maxsat_initial_cost(c);
    }

    protected static native void yices_set_verbosity(int l);

    public static void setVerbosity(int l) {
    	yices_set_verbosity(l);
    }

    /**
     * The returned context owns the new native handle and deletes it in its finalize method.
     */
    public YicesContext makeContext() {
    	return new YicesContext(yices_mk_context());
    }

    /**
     * Holds the int id the native side returns for retractable and weighted assertions. The
     * context uses it to retract the assertion, and the model uses it to query the assertion's
     * value.
     */
    public static class YicesAssertion {
    	protected final int id;

    	protected YicesAssertion(int id) {
    		this.id = id;
    	}
    }

    /**
     * Returns nothing, so assertions made this way have no YicesAssertion id and cannot be passed
     * to retract.
     */
    protected static native void yices_assert(long ref, long e);

    protected static native int yices_assert_retractable(long ref, long e);

    protected static native int yices_assert_weighted(long ref, long e, long n);

    protected static native int yices_check(long ref);

    protected static native int yices_find_weighted_model(long ref, int keep_subst_vars);

    protected static native int yices_inconsistent(long ref);

    protected static native long yices_mk_context();

    protected static native void yices_del_context(long ref);

    protected static native void yices_dump_context(long ref);

    protected static native long yices_get_model(long ref);

    protected static native long yices_get_var_decl_from_name(long ref, String name);

    protected static native long yices_create_var_decl_iterator(long ref);

    protected static native int yices_max_sat(long ref);

    protected static native int yices_max_sat_cost_leq(long ref, long cost);

    protected static native void yices_pop(long ref);

    protected static native void yices_push(long ref);

    protected static native void yices_reset(long ref);

    protected static native void yices_retract(long ref, int id);

    /**
     * Natives that take an array also take an explicit count, and the context wrappers forward the
     * caller's count rather than the array length.
     */
    protected static native long yices_mk_and(long ref, long[] args, long n);

    protected static native long yices_mk_app(long ref, long e, long[] args, long n);

    protected static native long yices_mk_bitvector_type(long ref, long n);

    protected static native long yices_mk_bool_var(long ref, String name);

    protected static native long yices_mk_bool_var_decl(long ref, String name);

    protected static native long yices_mk_bool_var_from_decl(long ref, long n);

    protected static native long yices_mk_bv_add(long ref, long a1, long a2);

    protected static native long yices_mk_bv_and(long ref, long a1, long a2);

    protected static native long yices_mk_bv_concat(long ref, long a1, long a2);

    protected static native long yices_mk_bv_constant(long ref, long n, long value);

    protected static native long yices_mk_bv_constant_from_array(long ref, long n, int[] bv);

    protected static native long yices_mk_bv_extract(long ref, long i, long j, long a);

    protected static native long yices_mk_bv_ge(long ref, long a1, long a2);

    protected static native long yices_mk_bv_gt(long ref, long a1, long a2);

    protected static native long yices_mk_bv_le(long ref, long a1, long a2);

    protected static native long yices_mk_bv_lt(long ref, long a1, long a2);

    protected static native long yices_mk_bv_minus(long ref, long a1);

    protected static native long yices_mk_bv_mul(long ref, long a1, long a2);

    protected static native long yices_mk_bv_not(long ref, long a1);

    protected static native long yices_mk_bv_or(long ref, long a1, long a2);

    protected static native long yices_mk_bv_sge(long ref, long a1, long a2);

    protected static native long yices_mk_bv_sgt(long ref, long a1, long a2);

    protected static native long yices_mk_bv_shift_left0(long ref, long a, long n);

    protected static native long yices_mk_bv_shift_left1(long ref, long a, long n);

    protected static native long yices_mk_bv_shift_right0(long ref, long a, long n);

    protected static native long yices_mk_bv_shift_right1(long ref, long a, long n);

    protected static native long yices_mk_bv_sign_extend(long ref, long a, long n);

    protected static native long yices_mk_bv_sle(long ref, long a1, long a2);

    protected static native long yices_mk_bv_slt(long ref, long a1, long a2);

    protected static native long yices_mk_bv_sub(long ref, long a1, long a2);

    protected static native long yices_mk_bv_xor(long ref, long a1, long a2);

    protected static native long yices_mk_diseq(long ref, long a1, long a2);

    protected static native long yices_mk_eq(long ref, long a1, long a2);

    protected static native long yices_mk_false(long ref);

    protected static native long yices_mk_fresh_bool_var(long ref);

    protected static native long yices_mk_function_type(long ref, long[] domain, long domain_size, long range);

    protected static native long yices_mk_ge(long ref, long a1, long a2);

    protected static native long yices_mk_gt(long ref, long a1, long a2);

    protected static native long yices_mk_ite(long ref, long c, long t, long e);

    protected static native long yices_mk_le(long ref, long a1, long a2);

    protected static native long yices_mk_lt(long ref, long a1, long a2);

    protected static native long yices_mk_mul(long ref, long[] args, long n);

    protected static native long yices_mk_not(long ref, long a);

    protected static native long yices_mk_num(long ref, int n);

    protected static native long yices_mk_num_from_string(long ref, String n);

    protected static native long yices_mk_or(long ref, long[] args, long n);

    protected static native long yices_mk_sub(long ref, long[] args, long n);

    protected static native long yices_mk_sum(long ref, long[] args, long n);

    protected static native long yices_mk_true(long ref);

    protected static native long yices_mk_tuple_type(long ref, long[] args, long n);

    protected static native long yices_mk_type(long ref, String name);

    protected static native long yices_mk_var_decl(long ref, String name, long type);

    protected static native long yices_mk_var_from_decl(long ref, long n);

    /**
     * Owns one native context handle. Every builder, assertion and query method passes that handle
     * as the first native argument, so expressions, types and declarations are tied to the context
     * that created them.
     */
    public static class YicesContext {
        /**
         * Incremented only by makeVariableDeclaration; boolean variables and boolean declarations
         * are not counted.
         */
        public long numberOfVariables = 0;

        /**
         * Incremented only by addAssertion. Retractable and weighted assertions are not counted,
         * and retract, pop and reset never decrement it.
         */
        public long numberOfConstraints = 0;

    	private final long ctx;

        public YicesContext(long ctx) {
    		this.ctx = ctx;
    	}

    	public void addAssertion(YicesExpression expr) {
    		yices_assert(ctx, expr.ref);
            numberOfConstraints++;
    	}

    	/**
    	 * Unlike addAssertion, this keeps the returned id so the assertion can later be passed to
    	 * retract.
    	 */
    	public YicesAssertion addRetractableAssertion(YicesExpression expr) {
    		return new YicesAssertion(yices_assert_retractable(ctx, expr.ref));
    	}

    	/**
    	 * The weight is forwarded unchanged, and the returned id is wrapped the same way as a
    	 * retractable assertion.
    	 */
    	public YicesAssertion addWeigtedAssertion(YicesExpression expr, long w) {
    		return new YicesAssertion(yices_assert_weighted(ctx, expr.ref, w));
    	}

    	/**
    	 * The native result goes through YicesBool.fromInt, so -1 gives False, 0 gives Undef and
    	 * any other value gives True.
    	 */
    	public YicesBool check() {
			return YicesBool.fromInt(yices_check(ctx));
    	}

    	/**
    	 * Maps the native max-sat result through the same three-valued conversion as check.
    	 */
    	public YicesBool computeMaxSat() {
    		return YicesBool.fromInt(yices_max_sat(ctx));
    	}

    	public YicesBool computeMaxSatLessOrEqualCost(long maxCost) {
    		return YicesBool.fromInt(yices_max_sat_cost_leq(ctx, maxCost));
    	}

    	public void dumpContext() {
    		yices_dump_context(ctx);
    	}

    	/**
    	 * Runs when the garbage collector reclaims the context. Expressions, models and
    	 * declarations keep only raw handles, not a reference to this object, so they do not keep
    	 * it reachable.
    	 */
    	@Override
    	public void finalize() throws Throwable {
    		super.finalize();
			// destroy context
    		yices_del_context(ctx);
    	}

    	/**
    	 * The int argument is forwarded as the native keep_subst_vars parameter.
    	 */
    	public YicesBool findWeightedModel(int random) {
    		return YicesBool.fromInt(yices_find_weighted_model(ctx, random));
    	}

    	/**
    	 * Each call wraps a freshly fetched model handle; YicesModel has no finalize and never
    	 * calls a delete function.
    	 */
    	public YicesModel getModel() {
    		return new YicesModel(yices_get_model(ctx));
    	}

    	public YicesVariableDeclaration getVariableDeclarationFromName(String name) {
    		return new YicesVariableDeclaration(yices_get_var_decl_from_name(ctx, name));
    	}

    	public YicesVariableDeclarationIterator getVariableDeclarationIterator() {
    		return new YicesVariableDeclarationIterator(yices_create_var_decl_iterator(ctx));
    	}

    	/**
    	 * Any nonzero native result counts as inconsistent; for example, both 1 and -1 give true.
    	 */
    	public boolean isInconsistent() {
    		if (yices_inconsistent(ctx) != 0) {
    			return true;
    		}
    			return false;
    	}

    	/**
    	 * Copies each wrapper's handle into a long array sized to args.length. The separate n is
    	 * forwarded unchanged and is not checked against that length, for example 3 arguments with
    	 * n = 2.
    	 */
    	public YicesExpression makeAnd(YicesExpression[] args, long n) {
    		long[] longs = new long[args.length];
    		for (int i = 0; i < args.length; i++) {
    			longs[i] = args[i].ref;
    		}
    		return new YicesExpression(yices_mk_and(ctx, longs, n));
    	}

    	/**
    	 * f is passed as a single handle and args are converted the same way as in makeAnd, with n
    	 * forwarded unchanged.
    	 */
    	public YicesExpression makeApplication(YicesExpression f, YicesExpression[] args, long n) {
    		long[] longs = new long[args.length];
    		for (int i = 0; i < args.length; i++) {
    			longs[i] = args[i].ref;
    		}
    		return new YicesExpression(yices_mk_app(ctx, f.ref, longs, n));
    	}

    	public YicesExpression makeBitvectorAddition(YicesExpression a1, YicesExpression a2) {
    		return new YicesExpression(yices_mk_bv_add(ctx, a1.ref, a2.ref));
    	}

    	public YicesExpression makeBitvectorAnd(YicesExpression a1, YicesExpression a2) {
    		return new YicesExpression(yices_mk_bv_and(ctx, a1.ref, a2.ref));
    	}

    	public YicesExpression makeBitvectorConcat(YicesExpression a1, YicesExpression a2) {
    		return new YicesExpression(yices_mk_bv_concat(ctx, a1.ref, a2.ref));
    	}

    	public YicesExpression makeBitvectorConstant(long n, long value) {
    		return new YicesExpression(yices_mk_bv_constant(ctx, n, value));
    	}

    	public YicesExpression makeBitvectorConstantFromArray(long n, int[] bv) {
    		return new YicesExpression(yices_mk_bv_constant_from_array(ctx, n, bv));
    	}

    	public YicesExpression makeBitvectorExclusiveOr(YicesExpression a1, YicesExpression a2) {
    		return new YicesExpression(yices_mk_bv_xor(ctx, a1.ref, a2.ref));
    	}

    	/**
    	 * i, j and the operand are forwarded in that order, with no range check on the Java side.
    	 */
    	public YicesExpression makeBitvectorExtract(long i, long j, YicesExpression a) {
    		return new YicesExpression(yices_mk_bv_extract(ctx, i, j, a.ref));
    	}

    	public YicesExpression makeBitvectorGreaterEqual(YicesExpression a1, YicesExpression a2) {
    		return new YicesExpression(yices_mk_bv_ge(ctx, a1.ref, a2.ref));
    	}

    	public YicesExpression makeBitvectorGreaterThen(YicesExpression a1, YicesExpression a2) {
    		return new YicesExpression(yices_mk_bv_gt(ctx, a1.ref, a2.ref));
    	}

    	public YicesExpression makeBitvectorLessEqual(YicesExpression a1, YicesExpression a2) {
    		return new YicesExpression(yices_mk_bv_le(ctx, a1.ref, a2.ref));
    	}

    	public YicesExpression makeBitvectorLessThen(YicesExpression a1, YicesExpression a2) {
    		return new YicesExpression(yices_mk_bv_lt(ctx, a1.ref, a2.ref));
    	}

    	public YicesExpression makeBitvectorMinus(YicesExpression a1) {
    		return new YicesExpression(yices_mk_bv_minus(ctx, a1.ref));
    	}

    	public YicesExpression makeBitvectorMultiplication(YicesExpression a1, YicesExpression a2) {
    		return new YicesExpression(yices_mk_bv_mul(ctx, a1.ref, a2.ref));
    	}

    	public YicesExpression makeBitvectorNot(YicesExpression a1) {
    		return new YicesExpression(yices_mk_bv_not(ctx, a1.ref));
    	}

    	public YicesExpression makeBitvectorOr(YicesExpression a1, YicesExpression a2) {
    		return new YicesExpression(yices_mk_bv_or(ctx, a1.ref, a2.ref));
    	}

    	/**
    	 * The four shift variants differ only in which native function they call; n is forwarded
    	 * unchanged.
    	 */
    	public YicesExpression makeBitvectorShiftLeft0(YicesExpression a, long n) {
    		return new YicesExpression(yices_mk_bv_shift_left0(ctx, a.ref, n));
    	}

    	public YicesExpression makeBitvectorShiftLeft1(YicesExpression a, long n) {
    		return new YicesExpression(yices_mk_bv_shift_left1(ctx, a.ref, n));
    	}

    	public YicesExpression makeBitvectorShiftRight0(YicesExpression a, long n) {
    		return new YicesExpression(yices_mk_bv_shift_right0(ctx, a.ref, n));
    	}

    	public YicesExpression makeBitvectorShiftRight1(YicesExpression a, long n) {
    		return new YicesExpression(yices_mk_bv_shift_right1(ctx, a.ref, n));
    	}

    	public YicesExpression makeBitvectorSignedGreaterEqual(YicesExpression a1, YicesExpression a2) {
    		return new YicesExpression(yices_mk_bv_sge(ctx, a1.ref, a2.ref));
    	}

    	public YicesExpression makeBitvectorSignedGreaterThen(YicesExpression a1, YicesExpression a2) {
    		return new YicesExpression(yices_mk_bv_sgt(ctx, a1.ref, a2.ref));
    	}

    	public YicesExpression makeBitvectorSignedLessEqual(YicesExpression a1, YicesExpression a2) {
    		return new YicesExpression(yices_mk_bv_sle(ctx, a1.ref, a2.ref));
    	}

    	public YicesExpression makeBitvectorSignedLessThen(YicesExpression a1, YicesExpression a2) {
    		return new YicesExpression(yices_mk_bv_slt(ctx, a1.ref, a2.ref));
    	}

    	public YicesExpression makeBitvectorSignExtend(YicesExpression a, long n) {
    		return new YicesExpression(yices_mk_bv_sign_extend(ctx, a.ref, n));
    	}

    	public YicesExpression makeBitvectorSubtraction(YicesExpression a1, YicesExpression a2) {
    		return new YicesExpression(yices_mk_bv_sub(ctx, a1.ref, a2.ref));
    	}

    	public YicesType makeBitvectorType(long n) {
    		return new YicesType(yices_mk_bitvector_type(ctx, n));
    	}

    	/**
    	 * Creates a named boolean expression in one step, while the declaration methods below
    	 * split this into declaring the variable and then turning the declaration into an
    	 * expression.
    	 */
    	public YicesExpression makeBooleanVariable(String name) {
    		return new YicesExpression(yices_mk_bool_var(ctx, name));
    	}

    	public YicesVariableDeclaration makeBooleanVariableDeclaration(String name) {
    		return new YicesVariableDeclaration(yices_mk_bool_var_decl(ctx, name));
    	}

    	public YicesExpression makeBooleanVariableFromDeclaration(YicesVariableDeclaration d) {
    		return new YicesExpression(yices_mk_bool_var_from_decl(ctx, d.ref));
    	}

    	public YicesExpression makeDisequal(YicesExpression a1, YicesExpression a2) {
    		return new YicesExpression(yices_mk_diseq(ctx, a1.ref, a2.ref));
    	}

    	public YicesExpression makeEqual(YicesExpression a1, YicesExpression a2) {
    		return new YicesExpression(yices_mk_eq(ctx, a1.ref, a2.ref));
    	}

    	public YicesExpression makeFalse() {
    		return new YicesExpression(yices_mk_false(ctx));
    	}

    	/**
    	 * Takes no name; the native side creates the new variable.
    	 */
    	public YicesExpression makeFreshBooleanVariable() {
    		return new YicesExpression(yices_mk_fresh_bool_var(ctx));
    	}

    	/**
    	 * Domain types are converted to handles like expression arrays, and domain_size is
    	 * forwarded separately from the array length.
    	 */
    	public YicesType makeFunctionType(YicesType[] domain, long domain_size, YicesType range) {
    		long[] longs = new long[domain.length];
    		for (int i = 0; i < domain.length; i++) {
    			longs[i] = domain[i].ref;
    		}
    		return new YicesType(yices_mk_function_type(ctx, longs, domain_size, range.ref));
    	}

    	public YicesExpression makeGreaterEqual(YicesExpression a1, YicesExpression a2) {
    		return new YicesExpression(yices_mk_ge(ctx, a1.ref, a2.ref));
    	}

    	public YicesExpression makeGreaterThen(YicesExpression a1, YicesExpression a2) {
    		return new YicesExpression(yices_mk_gt(ctx, a1.ref, a2.ref));
    	}

    	public YicesExpression makeIfThenElse(YicesExpression c, YicesExpression t, YicesExpression e) {
    		return new YicesExpression(yices_mk_ite(ctx, c.ref, t.ref, e.ref));
    	}

    	public YicesExpression makeLessEqual(YicesExpression a1, YicesExpression a2) {
    		return new YicesExpression(yices_mk_le(ctx, a1.ref, a2.ref));
    	}

    	public YicesExpression makeLessThen(YicesExpression a1, YicesExpression a2) {
    		return new YicesExpression(yices_mk_lt(ctx, a1.ref, a2.ref));
    	}

    	public YicesExpression makeMultiplication(YicesExpression[] args, long n) {
    		long[] longs = new long[args.length];
    		for (int i = 0; i < args.length; i++) {
    			longs[i] = args[i].ref;
    		}
    		return new YicesExpression(yices_mk_mul(ctx, longs, n));
    	}

    	public YicesExpression makeNot(YicesExpression a) {
    		return new YicesExpression(yices_mk_not(ctx, a.ref));
    	}

    	public YicesExpression makeNum(int n) {
    		return new YicesExpression(yices_mk_num(ctx, n));
    	}

    	public YicesExpression makeNumberFromString(String n) {
    		return new YicesExpression(yices_mk_num_from_string(ctx, n));
    	}

    	public YicesExpression makeOr(YicesExpression[] args, long n) {
    		long[] longs = new long[args.length];
    		for (int i = 0; i < args.length; i++) {
    			longs[i] = args[i].ref;
    		}
    		return new YicesExpression(yices_mk_or(ctx, longs, n));
    	}

    	public YicesExpression makeSubtraction(YicesExpression[] args, long n) {
    		long[] longs = new long[args.length];
    		for (int i = 0; i < args.length; i++) {
    			longs[i] = args[i].ref;
    		}
    		return new YicesExpression(yices_mk_sub(ctx, longs, n));
    	}

    	public YicesExpression makeSum(YicesExpression[] args, long n) {
    		long[] longs = new long[args.length];
    		for (int i = 0; i < args.length; i++) {
    			longs[i] = args[i].ref;
    		}
    		return new YicesExpression(yices_mk_sum(ctx, longs, n));
    	}

    	public YicesExpression makeTrue() {
    		return new YicesExpression(yices_mk_true(ctx));
    	}

    	/**
    	 * size is forwarded separately from args.length, as in the other array builders.
    	 */
    	public YicesType makeTupleType(YicesType[] args, long size) {
    		long[] longs = new long[args.length];
    		for (int i = 0; i < args.length; i++) {
    			longs[i] = args[i].ref;
    		}
    		return new YicesType(yices_mk_tuple_type(ctx, longs, size));
    	}

    	public YicesType makeType(String name) {
    		return new YicesType(yices_mk_type(ctx, name));
    	}

    	/**
    	 * The counter is raised before the native call, so it also goes up if that call throws.
    	 */
    	public YicesVariableDeclaration makeVariableDeclaration(String name, YicesType ty) {
            this.numberOfVariables++;
    		return new YicesVariableDeclaration(yices_mk_var_decl(ctx, name, ty.ref));
    	}

    	public YicesExpression makeVariableFromDeclaration(YicesVariableDeclaration d) {
    		return new YicesExpression(yices_mk_var_from_decl(ctx, d.ref));
    	}

    	public void pop() {
    		yices_pop(ctx);
    	}

    	public void push() {
    		yices_push(ctx);
    	}

    	public void reset() {
    		yices_reset(ctx);
    	}

    	/**
    	 * Needs an id from addRetractableAssertion or addWeigtedAssertion, since plain
    	 * addAssertion returns none.
    	 */
    	public void retract(YicesAssertion ass) {
    		yices_retract(ctx, ass.id);
    	}		
    }

    protected static native long yices_get_var_decl(long ref);

    protected static native void yices_pp_expr(long ref);

    /**
     * Immutable wrapper around an expression handle. The protected constructor limits creation to
     * code in this package or subclasses, chiefly the context builders.
     */
    public static class YicesExpression {
    	protected final long ref;

    	protected YicesExpression(long ref) {
    		this.ref = ref;
    	}

    	/**
    	 * Uses only the expression's own handle and no context; the result wraps whatever handle
    	 * the native call returns.
    	 */
    	public YicesVariableDeclaration getVariableDeclaration() {
    		return new YicesVariableDeclaration(yices_get_var_decl(ref));
    	}

    	public void prettyPrint() {
    		yices_pp_expr(ref);
    	}
    }

    protected static native void yices_display_model(long ref);

    protected static native int yices_evaluate_in_model(long ref, long e);

    protected static native int yices_get_assertion_value(long ref, int n);

    protected static native int yices_get_bitvector_value(long ref, long node, long n, int[] bv);

    protected static native long yices_get_cost(long ref);

    protected static native double yices_get_cost_as_double(long ref);

    protected static native int yices_get_double_value(long ref, long node, double[] value);

    protected static native int yices_get_int_value(long ref, long node, long[] value);

    protected static native int yices_get_arith_value(long ref, long v, long[] num, long[] den);

    protected static native int yices_get_value(long ref, long v);

    /**
     * Read-only view of a model handle obtained from YicesContext.getModel. Value queries take
     * declarations or assertion ids from the same context.
     */
    public static class YicesModel {
    	protected final long ref;

    	protected YicesModel(long ref) {
    		this.ref = ref;
    	}

    	public void display() {
    		yices_display_model(ref);
    	}

    	/**
    	 * Maps the native evaluation result through fromInt, so 0 becomes Undef rather than False.
    	 */
    	public YicesBool evaluate(YicesExpression e) {
    		return YicesBool.fromInt(yices_evaluate_in_model(ref, e.ref));
    	}

    	public int getAssertionValue(YicesAssertion id) {
    		return yices_get_assertion_value(ref, id.id);
    	}

    	/**
    	 * The caller allocates bv and passes n alongside it; the int status from the native call
    	 * is returned untouched.
    	 */
    	public int getBitvectorValue(YicesVariableDeclaration d, long n, int[] bv) {
    		return yices_get_bitvector_value(ref, d.ref, n, bv);
    	}

    	public long getCost() {
    		return yices_get_cost(ref);
    	}

    	public double getCostAsDouble() {
    		return yices_get_cost_as_double(ref);
    	}

    	/**
    	 * Java has no pointer out-parameters, so a caller-supplied array is handed to the native
    	 * side to receive the value, while the int return is forwarded as is.
    	 */
    	public int getDoubleValue(YicesVariableDeclaration d, double[] value) {
    		return yices_get_double_value(ref, d.ref, value);
    	}

    	public int getIntegerValue(YicesVariableDeclaration d, long[] value) {
    		return yices_get_int_value(ref, d.ref, value);
    	}

    	/**
    	 * Two caller-supplied arrays let the native side return a numerator and a denominator
    	 * separately.
    	 */
    	public int getRationalValue(YicesVariableDeclaration d, long[] num, long[] den) {
    		return yices_get_arith_value(ref, d.ref, num, den);
    	}

    	/**
    	 * Unlike the numeric getters, this converts the native int through fromInt.
    	 */
    	public YicesBool getValue(YicesVariableDeclaration v) {
    		return YicesBool.fromInt(yices_get_value(ref, v.ref));
    	}
    }

    public static class YicesType {
    	protected final long ref;

    	protected YicesType(long ref) {
    		this.ref = ref;
    	}
    }

    protected static native String yices_get_var_decl_name(long ref);

    /**
     * Wraps a declaration handle from the context, from an expression or from an iterator.
     */
    public static class YicesVariableDeclaration {
    	protected final long ref;

    	protected YicesVariableDeclaration(long ref) {
    		this.ref = ref;
    	}

        public String getName() {
        	return yices_get_var_decl_name(ref);
        }
    }

    protected static native void yices_del_iterator(long ref);

    protected static native int yices_iterator_has_next(long ref);

    protected static native long yices_iterator_next(long ref);

    protected static native void yices_iterator_reset(long ref);


    /**
     * Steps through a context's variable declarations through a native iterator handle. It does
     * not implement java.util.Iterator, and hasNext returns the raw native int.
     */
    public static class YicesVariableDeclarationIterator {
    	protected final long ref;

    	protected YicesVariableDeclarationIterator(long ref) {
    		this.ref = ref;
    	}

    	/**
    	 * Deletes the native iterator when the wrapper is collected, after the superclass finalize
    	 * runs.
    	 */
    	@Override
    	public void finalize() throws Throwable {
    		super.finalize();

    		yices_del_iterator(ref);
    	}

    	/**
    	 * Returns the native int without converting it to boolean, so callers compare it
    	 * themselves.
    	 */
    	public int hasNext() {
    		return yices_iterator_has_next(ref);
    	}

    	public YicesVariableDeclaration next() {
    		return new YicesVariableDeclaration(yices_iterator_next(ref));
    	}

    	/**
    	 * Forwarded directly to the native iterator reset for the same handle.
    	 */
    	public void reset() {
    		yices_iterator_reset(ref);
    	}
    }
}
