/*
 * Binds Java method signatures to the functions of the native z3 library, so solver code can build
 * terms, run checks and read models through the one shared INSTANCE proxy. When the interface is
 * first initialized, JnaInstanceCreator loads the library with two mappers: a function mapper that
 * reads each method's NativeName annotation, and a type mapper that turns NativeEnum constants
 * into their int codes and back. Native objects come back as typed PointerType handles that carry
 * only an address, so their lifetime follows the native rules. Terms from a reference-counted
 * context, and solvers, params, models, goals and similar objects, need matching IncRef/DecRef
 * calls. Flags and results of the C boolean kind travel as ints and are compared with the TRUE and
 * FALSE constants.
 */
package arcade.util.solvers.z3;

import com.sun.jna.DefaultTypeMapper;
import com.sun.jna.FromNativeContext;
import com.sun.jna.FunctionMapper;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.ToNativeContext;
import com.sun.jna.TypeConverter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Provides the interface to the Z3 binary.
*
* Class defining the Java JNA to the Z3 binary.
*
* JNA is a higher level library (than the traditional JNI Java Native Interface),
* that greatly simplifies setting up a connection between Java and Native C code.
*
* The native C function behind each method is named by its {@link NativeName}
* annotation, and native enum values are converted by {@link EnumConverter}.
*/
public interface Z3Header extends Library {
	
  /**
   * Interface fields are implicitly static final, so this proxy is created once on first use of
   * Z3Header and shared by every caller. If the library cannot be found, the UnsatisfiedLinkError
   * surfaces at that first use, and later uses of the interface fail with NoClassDefFoundError
   * because initialization did not complete.
   */
  Z3Header INSTANCE = JnaInstanceCreator.createInstance();
  
	
	/**
	 * Contract that lets the single EnumConverter serve every enum here. toNativeInt must return
	 * the exact integer the C API uses. No two constants of one enum may share a code, because
	 * fromNative returns the first constant that matches.
	 */
	public interface NativeEnum { int toNativeInt(); }
	
	/**
	 * Replaces JNA's default lookup, where the Java method name is the symbol name, with the
	 * annotation value, so methods can be camelCase while binding to the Z3_ symbols. Each method
	 * declared on the interface needs the annotation: without it getAnnotation returns null, and
	 * value() throws NullPointerException when that method is first invoked.
	 */
	class NativeNameAnnotationFunctionMapper implements FunctionMapper {
		@Override
		public String getFunctionName(NativeLibrary library, Method method) {
			// Example: mkAnd carries @NativeName("Z3_mk_and"), so the first call resolves the
			// exported symbol Z3_mk_and. A misspelled string only shows up as an
			// UnsatisfiedLinkError at that first call, not at load time.
			return method.getAnnotation(NativeName.class).value();
		}
	}
	
	/**
	 * Converts NativeEnum constants to and from C int values. It keeps no state, so the two
	 * instances registered in createInstance behave identically.
	 */
	class EnumConverter implements TypeConverter {
    @Override
    public Class<?> nativeType() {
        // Declaring Integer makes JNA pass and receive these values as 32-bit C ints, which
        // matches the C enum parameters and return values.
        return Integer.class;
    }

    @Override
    public Object fromNative(final Object input, final FromNativeContext context) {
      // JNA hands over the raw native result boxed as an Integer because nativeType declares
      // Integer.
      int intValue = (Integer) input;
      // The target type is the declared Java return type, for example Lbool for solverCheck or
      // SortKind for getSortKind. This is how one converter serves every enum.
      Class<?> targetClass = context.getTargetType();

      // Linear scan that compares native codes, not ordinals. A check returning -1 matches L_FALSE
      // even though its ordinal is 0. DeclKind has more than a hundred constants, so a lookup
      // there can walk the whole list.
      for (Object constant : targetClass.getEnumConstants()) {
        // The cast holds because the converter is registered under NativeEnum, so JNA only routes
        // types that implement it to this method.
        if (((NativeEnum) constant).toNativeInt() == intValue) {
          return constant;
        }
      }
      // A code with no matching constant, such as 7 for Lbool, raises IllegalArgumentException on
      // the return path of the native call instead of yielding null.
      throw new IllegalArgumentException(
          "No constant with integer value "+intValue+" in enum "+targetClass.getName()+".");
    }

    @Override
    public Object toNative(final Object input, final ToNativeContext context) {
        // Sends the constant's own code: L_FALSE goes out as -1, and SortKind.UNKNOWN as 1000,
        // where their ordinals would be 0 and 9.
        return ((NativeEnum) input).toNativeInt();
    }
	}
	
	/**
	 * Holds the proxy setup in one static method, so the INSTANCE initializer is a single
	 * expression. Each call loads a fresh proxy with fresh mappers.
	 */
	class JnaInstanceCreator {
		static Z3Header createInstance() {
			// DefaultTypeMapper matches converters by assignable type, so one registration under
			// NativeEnum covers every enum below without listing them.
			DefaultTypeMapper typeMapper = new DefaultTypeMapper();
			typeMapper.addFromNativeConverter(NativeEnum.class, new EnumConverter());
			// Both directions are needed. From-native handles enum results such as getSortKind and
			// solverCheck; to-native handles enum arguments such as setError and setAstPrintMode.
			typeMapper.addToNativeConverter(NativeEnum.class, new EnumConverter());
			Map<String, Object> options = new HashMap<String, Object>();
			// Without this option JNA would look for symbols named like the Java methods, such as
			// mkConfig, and none would resolve.
			options.put(Library.OPTION_FUNCTION_MAPPER, new NativeNameAnnotationFunctionMapper());
			options.put(Library.OPTION_TYPE_MAPPER, typeMapper);
			// "z3" is the base name; JNA adds the platform prefix and suffix (libz3.so,
			// libz3.dylib, z3.dll) and searches jna.library.path and the system paths. The
			// returned proxy sends every interface call through the two mappers above.
			return Native.loadLibrary("z3", Z3Header.class, options);
		}
	}
	
	/**
	 * Typed opaque handles, each holding only a native address, so passing a sort where a term is
	 * expected fails to compile even though both are plain pointers in C. JNA builds them
	 * reflectively when a call returns one, using the implicit public no-argument constructor
	 * these member classes have. A NULL native result comes back as null.
	 */
	class Z3Symbol extends PointerType {}
	/**
	 * Returned by the label and literal queries of the compatibility section and released with
	 * delLiterals rather than by a reference count.
	 */
	class Z3Literals extends PointerType {}
	/**
	 * Handle for a user theory made by mkTheory; the theory calls take it in place of a context.
	 */
	class Z3Theory extends PointerType {}
	/**
	 * Released with delConfig; Z3 allows that once the context has been made from it.
	 */
	class Z3Config extends PointerType {}
	/**
	 * First argument of almost every call. Deleting it invalidates every handle created in it.
	 */
	class Z3Context extends PointerType {}
	class Z3Sort extends PointerType {}
	class Z3FuncDecl extends PointerType {}
	/**
	 * General term handle. Sorts, declarations, applications and patterns convert to it with
	 * sortToAst, funcDeclToAst, appToAst and patternToAst.
	 */
	class Z3Ast extends PointerType {}
	/**
	 * Obtained from a term with toApp, once isApp has reported TRUE.
	 */
	class Z3App extends PointerType {}
	class Z3Pattern extends PointerType {}
	class Z3Model extends PointerType {}
	class Z3Constructor extends PointerType {}
	class Z3ConstructorList extends PointerType {}
	/**
	 * Parameter set filled by the paramsSet calls and consumed by solverSetParams, simplifyEx,
	 * tacticUsingParams and tacticApplyEx.
	 */
	class Z3Params extends PointerType {}
	class Z3Goal extends PointerType {}
	class Z3Tactic extends PointerType {}
	class Z3Probe extends PointerType {}
	class Z3Stats extends PointerType {}
	/**
	 * Solver handle from the mkSolver family; reference-counted with solverIncRef and
	 * solverDecRef.
	 */
	class Z3Solver extends PointerType {}
	/**
	 * Vector of terms returned by several queries; it needs astVectorIncRef before other calls if
	 * it is to be kept.
	 */
	class Z3AstVector extends PointerType {}
	class Z3AstMap extends PointerType {}
	class Z3ApplyResult extends PointerType {}
	class Z3FuncInterp extends PointerType {}
	class Z3FuncEntry extends PointerType {}
	class Z3Fixedpoint extends PointerType {}
	
	/**
	 * RUNTIME retention is required because the function mapper reads the value by reflection
	 * while the program runs; with the default CLASS retention getAnnotation would return null.
	 */
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	@interface NativeName {
		/**
		 * Exact exported C symbol name, matched case-sensitively.
		 */
		String value();
	}
	
	/**
	 * Three-valued result of checks and some queries. L_UNDEF means the engine gave no verdict
	 * (timeout, interrupt, incompleteness), not false.
	 */
	enum Lbool implements NativeEnum {
		L_FALSE(-1),
		L_UNDEF(0),
		L_TRUE(1),
		;
		
		/**
		 * C code of this constant; EnumConverter compares against it in both directions.
		 */
		private int nativeInt;

    private Lbool(int nativeInt) {
      this.nativeInt = nativeInt;
    }

		@Override
    public int toNativeInt() {
      return nativeInt;
    }	
	}
	
	/**
	 * Says whether a symbol came from mkIntSymbol or mkStringSymbol, which decides whether
	 * getSymbolInt or getSymbolString can read it.
	 */
	enum SymbolKind implements NativeEnum {
		INT(0),
		STRING(1),
		;
		
		private int nativeInt;

    private SymbolKind(int nativeInt) {
      this.nativeInt = nativeInt;
    }

		@Override
    public int toNativeInt() {
      return nativeInt;
    }	
	}
	
	/**
	 * Returned by getDeclParameterKind to choose which getDecl...Parameter reader fits a given
	 * index. For example, RATIONAL is read as a String with getDeclRationalParameter.
	 */
	enum ParameterKind implements NativeEnum {
		INT(0),
		DOUBLE(1),
		RATIONAL(2),
		SYMBOL(3),
		SORT(4),
		AST(5),
		FUNC_DECL(6),
		;
		
		private int nativeInt;

    private ParameterKind(int nativeInt) {
      this.nativeInt = nativeInt;
    }

		@Override
    public int toNativeInt() {
      return nativeInt;
    }	
	}
	
	/**
	 * Result of getSortKind. UNKNOWN jumps to 1000 instead of continuing the sequence, so the
	 * codes are not contiguous and cannot stand in for ordinals.
	 */
	enum SortKind implements NativeEnum {
		UNINTERPRETED(0),
		BOOL(1),
		INT(2),
		REAL(3),
		BV(4),
		ARRAY(5),
		DATATYPE(6),
		RELATION(7),
		FINITE_DOMAIN(8),
		UNKNOWN(1000),
		;
		
		private int nativeInt;

    private SortKind(int nativeInt) {
      this.nativeInt = nativeInt;
    }

		@Override
    public int toNativeInt() {
      return nativeInt;
    }	
	}
	
	/**
	 * Operator codes returned by getDeclKind, in blocks that share the leading hex digit: Boolean
	 * operators from 0x100, arithmetic from 0x200, arrays and sets from 0x300, bit-vectors from
	 * 0x400, proof rules from 0x500, relational operations from 0x600 and labels from 0x700.
	 * Declarations made by the user report OP_UNINTERPRETED.
	 */
	enum DeclKind implements NativeEnum {
		OP_TRUE(0x100),
		OP_FALSE(0x101),
		OP_EQ(0x102),
		OP_DISTINCT(0x103),
		OP_ITE(0x104),
		OP_AND(0x105),
		OP_OR(0x106),
		OP_IFF(0x107),
		OP_XOR(0x108),
		OP_NOT(0x109),
		OP_IMPLIES(0x10a),
		OP_OEQ(0x10b),

		/**
		 * Arithmetic operators; OP_ANUM marks numerals and OP_AGNUM algebraic numbers, matching
		 * isNumeralAst and isAlgebraicNumber.
		 */
		OP_ANUM(0x200),
		OP_AGNUM(0x201),
		OP_LE(0x202),
		OP_GE(0x203),
		OP_LT(0x204),
		OP_GT(0x205),
		OP_ADD(0x206),
		OP_SUB(0x207),
		OP_UMINUS(0x208),
		OP_MUL(0x209),
		OP_DIV(0x20a),
		OP_IDIV(0x20b),
		OP_REM(0x20c),
		OP_MOD(0x20d),
		OP_TO_REAL(0x20e),
		OP_TO_INT(0x20f),
		OP_IS_INT(0x210),
		OP_POWER(0x211),

		/**
		 * Array operators; the set operators share this block because sets are arrays into Bool.
		 */
		OP_STORE(0x300),
		OP_SELECT(0x301),
		OP_CONST_ARRAY(0x302),
		OP_ARRAY_MAP(0x303),
		OP_ARRAY_DEFAULT(0x304),
		OP_SET_UNION(0x305),
		OP_SET_INTERSECT(0x306),
		OP_SET_DIFFERENCE(0x307),
		OP_SET_COMPLEMENT(0x308),
		OP_SET_SUBSET(0x309),
		OP_AS_ARRAY(0x30a),

		/**
		 * Bit-vector operators; the width-changing ones (concat, extract, extensions, repeat)
		 * carry their sizes as int parameters readable with getDeclIntParameter.
		 */
		OP_BNUM(0x400),
		OP_BIT1(0x401),
		OP_BIT0(0x402),
		OP_BNEG(0x403),
		OP_BADD(0x404),
		OP_BSUB(0x405),
		OP_BMUL(0x406),
		OP_BSDIV(0x407),
		OP_BUDIV(0x408),
		OP_BSREM(0x409),
		OP_BUREM(0x40a),
		OP_BSMOD(0x40b),
		OP_BSDIV0(0x40c),   
		OP_BUDIV0(0x40d),   
		OP_BSREM0(0x40e),   
		OP_BUREM0(0x40f),   
		OP_BSMOD0(0x410),   
		OP_ULEQ(0x411),
		OP_SLEQ(0x412),
		OP_UGEQ(0x413),
		OP_SGEQ(0x414),
		OP_ULT(0x415),
		OP_SLT(0x416),
		OP_UGT(0x417),
		OP_SGT(0x418),
		OP_BAND(0x419),
		OP_BOR(0x41a),
		OP_BNOT(0x41b),
		OP_BXOR(0x41c),
		OP_BNAND(0x41d),
		OP_BNOR(0x41e),
		OP_BXNOR(0x41f),
		OP_CONCAT(0x420),
		OP_SIGN_EXT(0x421),
		OP_ZERO_EXT(0x422),
		OP_EXTRACT(0x423),
		OP_REPEAT(0x424),
		OP_BREDOR(0x425),
		OP_BREDAND(0x426),
		OP_BCOMP(0x427),
		OP_BSHL(0x428),
		OP_BLSHR(0x429),
		OP_BASHR(0x42a),
		OP_ROTATE_LEFT(0x42b),
		OP_ROTATE_RIGHT(0x42c),
		OP_EXT_ROTATE_LEFT(0x42d),
		OP_EXT_ROTATE_RIGHT(0x42e),
		OP_INT2BV(0x42f),
		OP_BV2INT(0x430),
		OP_CARRY(0x431),
		OP_XOR3(0x432),

		/**
		 * Proof-rule codes, found on the declarations of nodes inside a proof term from
		 * solverGetProof.
		 */
		OP_PR_UNDEF(0x500),
		OP_PR_TRUE(0x501),
		OP_PR_ASSERTED(0x502),
		OP_PR_GOAL(0x503),
		OP_PR_MODUS_PONENS(0x504),
		OP_PR_REFLEXIVITY(0x505),
		OP_PR_SYMMETRY(0x506),
		OP_PR_TRANSITIVITY(0x507),
		OP_PR_TRANSITIVITY_STAR(0x508),
		OP_PR_MONOTONICITY(0x509),
		OP_PR_QUANT_INTRO(0x50a),
		OP_PR_DISTRIBUTIVITY(0x50b),
		OP_PR_AND_ELIM(0x50c),
		OP_PR_NOT_OR_ELIM(0x50d),
		OP_PR_REWRITE(0x50e),
		OP_PR_REWRITE_STAR(0x50f),
		OP_PR_PULL_QUANT(0x510),
		OP_PR_PULL_QUANT_STAR(0x511),
		OP_PR_PUSH_QUANT(0x512),
		OP_PR_ELIM_UNUSED_VARS(0x513),
		OP_PR_DER(0x514),
		OP_PR_QUANT_INST(0x515),
		OP_PR_HYPOTHESIS(0x516),
		OP_PR_LEMMA(0x517),
		OP_PR_UNIT_RESOLUTION(0x518),
		OP_PR_IFF_TRUE(0x519),
		OP_PR_IFF_FALSE(0x51a),
		OP_PR_COMMUTATIVITY(0x51b),
		OP_PR_DEF_AXIOM(0x51c),
		OP_PR_DEF_INTRO(0x51d),
		OP_PR_APPLY_DEF(0x51e),
		OP_PR_IFF_OEQ(0x51f),
		OP_PR_NNF_POS(0x520),
		OP_PR_NNF_NEG(0x521),
		OP_PR_NNF_STAR(0x522),
		OP_PR_CNF_STAR(0x523),
		OP_PR_SKOLEMIZE(0x524),
		OP_PR_MODUS_PONENS_OEQ(0x525),
		OP_PR_TH_LEMMA(0x526),

		/**
		 * Relational operators used by the fixedpoint engine; OP_FD_LT compares values of
		 * finite-domain sorts.
		 */
		OP_RA_STORE(0x600),
		OP_RA_EMPTY(0x601),
		OP_RA_IS_EMPTY(0x602),
		OP_RA_JOIN(0x603),
		OP_RA_UNION(0x604),
		OP_RA_WIDEN(0x605),
		OP_RA_PROJECT(0x606),
		OP_RA_FILTER(0x607),
		OP_RA_NEGATION_FILTER(0x608),
		OP_RA_RENAME(0x609),
		OP_RA_COMPLEMENT(0x60a),
		OP_RA_SELECT(0x60b),
		OP_RA_CLONE(0x60c),
		OP_FD_LT(0x60d),

		/**
		 * Label operators on terms built with mkLabel.
		 */
		OP_LABEL(0x700),
		OP_LABEL_LIT(0x701),

		OP_UNINTERPRETED(0x702),
		;
		
		private int nativeInt;

    private DeclKind(int nativeInt) {
      this.nativeInt = nativeInt;
    }

		@Override
    public int toNativeInt() {
      return nativeInt;
    }	
	}
	
	/**
	 * Result of getAstKind, which picks the accessor family. APP goes to toApp and getAppDecl,
	 * NUMERAL to the getNumeral readers, VAR to getIndexValue, QUANTIFIER to the getQuantifier
	 * readers.
	 */
	enum AstKind implements NativeEnum {
		NUMERAL(0),
		APP(1),
		VAR(2),
		QUANTIFIER(3),
		SORT(4),
		FUNC_DECL(5),
		UNKNOWN(1000),
		;
		
		private int nativeInt;

    private AstKind(int nativeInt) {
      this.nativeInt = nativeInt;
    }

		@Override
    public int toNativeInt() {
      return nativeInt;
    }	
	}
	
	/**
	 * Reports whether tactics kept a goal exact or turned it into an under-, over- or mixed
	 * approximation. A verdict on an approximated goal does not transfer unchanged to the
	 * original.
	 */
	enum GoalPrec implements NativeEnum {
		PRECISE(0),
		UNDER(1),
		OVER(2),
		UNDER_OVER(3),
		;
		
		private int nativeInt;

    private GoalPrec(int nativeInt) {
      this.nativeInt = nativeInt;
    }

		@Override
    public int toNativeInt() {
      return nativeInt;
    }	
	}
	
	/**
	 * Returned by getErrorCode and passed to getErrorMsg, getErrorMsgEx and setError; OK (0) means
	 * the last call succeeded.
	 */
	public enum ErrorCode implements NativeEnum {
		OK(0),
		SORT_ERROR(1),
		IOB(2),
		INVALID_ARG(3),
		PARSER_ERROR(4),
		NO_PARSER(5),
		INVALID_PATTERN(6),
		MEMOUT_FAIL(7),
		FILE_ACCESS_ERROR(8),
		INTERNAL_FATAL(9),
		INVALID_USAGE(10),
		DEC_REF_ERROR(11),
		EXCEPTION(12),
		;
		
		private int nativeInt;

    private ErrorCode(int nativeInt) {
      this.nativeInt = nativeInt;
    }

		@Override
    public int toNativeInt() {
      return nativeInt;
    }	
	}
	
	/**
	 * Chosen with setAstPrintMode and affecting the text produced by astToString and the other
	 * ToString calls on that context.
	 */
	enum AstPrintMode implements NativeEnum {
		SMTLIB_FULL(0),
		LOW_LEVEL(1),
		SMTLIB_COMPLIANT(2),
		SMTLIB2_COMPLIANT(3),
		;
		
		private int nativeInt;

    private AstPrintMode(int nativeInt) {
      this.nativeInt = nativeInt;
    }

		@Override
    public int toNativeInt() {
      return nativeInt;
    }	
	}
	
	/**
	 * Returned by getSearchFailure to say why a compatibility-layer check ended with L_UNDEF.
	 */
	enum SearchFailure implements NativeEnum {
		NO_FAILURE(0),
		UNKNOWN(1),
		TIMEOUT(2),
		MEMOUT_WATERMARK(3),
		CANCELED(4),
		NUM_CONFLICTS(5),
		THEORY(6),
		QUANTIFIERS(7),
		;
		
		private int nativeInt;

    private SearchFailure(int nativeInt) {
      this.nativeInt = nativeInt;
    }

		@Override
    public int toNativeInt() {
      return nativeInt;
    }	
	}
	
	/**
	 * Values for the int-typed C boolean flags and results, such as mkBv2int's is_signed,
	 * modelEval's model_completion, and the TRUE/FALSE answers of isEqAst, isApp or
	 * goalInconsistent.
	 */
	final static int TRUE = 1;
	final static int FALSE = 0;
	
	/**
	 * Usual order: mkConfig, setParamValue as needed, mkContext or mkContextRc, then delConfig.
	 * Parameters changed after the context exists go through updateParamValue instead.
	 */
	@NativeName("Z3_mk_config")
	Z3Config mkConfig();
	
	@NativeName("Z3_del_config")	
	void delConfig(Z3Config c);
	
	/**
	 * Both id and value are strings, for example ("model", "true").
	 */
	@NativeName("Z3_set_param_value")	
	void setParamValue(Z3Config c, String param_id, String param_value);
	
	/**
	 * Terms in this kind of context are kept alive by Z3 itself, so incRef and decRef are not
	 * called on them. Solvers, params, models and the other non-term objects still use their own
	 * IncRef/DecRef pairs.
	 */
	@NativeName("Z3_mk_context")	
	Z3Context mkContext(Z3Config cfg);

	/**
	 * Here every term a call returns must be passed to incRef to stay alive past later calls, and
	 * to decRef when no longer needed.
	 */
	@NativeName("Z3_mk_context_rc")	
	Z3Context mkContextRc(Z3Config cfg);

	/**
	 * Frees the context and everything made in it. No handle from it may be used afterwards,
	 * including in DecRef calls.
	 */
	@NativeName("Z3_del_context")
	void delContext(Z3Context context);
	
	/**
	 * Only meaningful for contexts from mkContextRc; each incRef needs exactly one later decRef on
	 * the same context.
	 */
	@NativeName("Z3_inc_ref")	
	void incRef(Z3Context c, Z3Ast a);
	
	@NativeName("Z3_dec_ref")	
	void decRef(Z3Context c, Z3Ast a);
	
	@NativeName("Z3_update_param_value")	
	void updateParamValue(Z3Context c, String param_id, String param_value);
	
	/**
	 * The Pointer receives the address of a C string owned by Z3. The int result is TRUE only when
	 * the parameter exists.
	 */
	@NativeName("Z3_get_param_value")	
	int getParamValue(Z3Context c, String param_id, Pointer param_value);
	
	/**
	 * Meant to be called from another thread while a check runs; the running call then returns
	 * early, usually with L_UNDEF.
	 */
	@NativeName("Z3_interrupt")	
	void interrupt(Z3Context z3Context);
	
	/**
	 * Reference-counted parameter set. Keys are symbols from mkStringSymbol, and the set calls
	 * below differ only in value type.
	 */
	@NativeName("Z3_mk_params")	
	Z3Params mkParams(Z3Context c);

	@NativeName("Z3_params_inc_ref")	
	void paramsIncRef(Z3Context c, Z3Params p);
	
	@NativeName("Z3_params_dec_ref")	
	void paramsDecRef(Z3Context c, Z3Params p);
	
	/**
	 * v takes TRUE or FALSE.
	 */
	@NativeName("Z3_params_set_bool")	
	void paramsSetBool(Z3Context c, Z3Params p, Z3Symbol k, int v);
	
	/**
	 * The Java int carries a C unsigned value, so values above Integer.MAX_VALUE are passed in
	 * two's-complement form: 3000000000 goes in as -1294967296.
	 */
	@NativeName("Z3_params_set_uint")	
	void paramsSetUint(Z3Context c, Z3Params p, Z3Symbol k, int v);
	
	@NativeName("Z3_params_set_double")	
	void paramsSetDouble(Z3Context c, Z3Params p, Z3Symbol k, double v);

	@NativeName("Z3_params_set_symbol")	
	void paramsSetSymbol(Z3Context c, Z3Params p, Z3Symbol k, Z3Symbol v);
	
	/**
	 * JNA copies the native text into a Java String on return, so the result stays valid even when
	 * Z3 reuses its internal buffer on the next call.
	 */
	@NativeName("Z3_params_to_string")	
	String paramsToString(Z3Context c, Z3Params p);
	
	@NativeName("Z3_mk_int_symbol")	
	Z3Symbol mkIntSymbol(Z3Context c, int name);
	
	@NativeName("Z3_mk_string_symbol")	
	Z3Symbol mkStringSymbol(Z3Context c, String str);
	
	/**
	 * Sort builders; the same call repeated on one context yields an equal sort, which isEqSort
	 * confirms.
	 */
	@NativeName("Z3_mk_uninterpreted_sort")	
	Z3Sort mkUninterpretedSort(Z3Context c, Z3Symbol name);
	
	@NativeName("Z3_mk_bool_sort")	
	Z3Sort mkBoolSort(Z3Context c);
	
	@NativeName("Z3_mk_int_sort")	
	Z3Sort mkIntSort(Z3Context c);
	
	@NativeName("Z3_mk_real_sort")	
	Z3Sort mkRealSort(Z3Context c);	

	/**
	 * sz is the bit width and must be positive; 32 gives a 32-bit vector sort.
	 */
	@NativeName("Z3_mk_bv_sort")	
	Z3Sort mkBvSort(Z3Context c, int sz);	
	
	/**
	 * size is a C 64-bit unsigned count carried in a Java long.
	 */
	@NativeName("Z3_mk_finite_domain_sort")	
	Z3Sort mkFiniteDomainSort(Z3Context c, Z3Symbol name, long size);

	@NativeName("Z3_mk_array_sort")	
	Z3Sort mkArraySort(Z3Context c, Z3Sort domain, Z3Sort range);

	/**
	 * field_names and field_sorts hold num_fields entries each. mk_tuple_decl is an out-pointer
	 * that receives the constructor declaration, and proj_decl receives one projection per field.
	 */
	@NativeName("Z3_mk_tuple_sort")	
	Z3Sort mkTupleSort(Z3Context c, Z3Symbol mk_tuple_name, int num_fields, Z3Symbol[] field_names, Z3Sort[] field_sorts, Pointer mk_tuple_decl, Z3FuncDecl[] proj_decl);
	
	/**
	 * enum_names, enum_consts and enum_testers have length n. The last two are outputs: one
	 * constant and one tester per name, in the same order.
	 */
	@NativeName("Z3_mk_enumeration_sort")	
	Z3Sort mkEnumerationSort(Z3Context c, Z3Symbol name, int n, Z3Symbol[] enum_names, Z3FuncDecl[] enum_consts, Z3FuncDecl[] enum_testers);

	/**
	 * Each of the six Pointer arguments is an out-parameter that receives one generated
	 * declaration handle: nil, its tester, cons, its tester, head and tail.
	 */
	@NativeName("Z3_mk_list_sort")	
	Z3Sort mkListSort(Z3Context c, Z3Symbol name, Z3Sort elem_sort, Pointer nil_decl, Pointer is_nil_decl, Pointer cons_decl, Pointer is_cons_decl, Pointer head_decl, Pointer tail_decl);

	/**
	 * sorts points to num_fields sort handles. A null entry marks a recursive field, with
	 * sort_refs giving the index of the datatype it refers to among those being declared.
	 */
	@NativeName("Z3_mk_constructor")	
	Z3Constructor mkConstructor(Z3Context ctx, Z3Symbol name, Z3Symbol recognizer, int num_fields, Z3Symbol[] field_names, Pointer sorts, int[] sort_refs);
	
	/**
	 * Call only after the datatype has been built with mkDatatype or mkDatatypes, and after
	 * queryConstructor if the generated declarations are needed.
	 */
	@NativeName("Z3_del_constructor")	
	void delConstructor(Z3Context ctx, Z3Constructor constr);
	
	@NativeName("Z3_mk_datatype")	
	Z3Sort mkDatatype(Z3Context ctx, Z3Symbol name, int num_constructors, Z3Constructor[] constructors);

	/**
	 * Groups the constructors of one sort for mkDatatypes; free the list with delConstructorList
	 * after the sorts exist.
	 */
	@NativeName("Z3_mk_constructor_list")	
	Z3ConstructorList mkConstructorList(Z3Context ctx, int n, Z3Constructor[] constructors);
	
	@NativeName("Z3_del_constructor_list")	
	void delConstructorList(Z3Context ctx, Z3ConstructorList constr);
	
	/**
	 * Builds mutually recursive datatypes. sorts is filled by the call with one sort per name, and
	 * constructor_lists[i] describes sort i.
	 */
	@NativeName("Z3_mk_datatypes")	
	void mkDatatypes(Z3Context ctx, int num_sorts, Z3Symbol[] sort_names, Z3Sort[] sorts, Z3ConstructorList[] constructor_lists);
	
	/**
	 * Fills constructor, tester and accessors for a constructor already used in a datatype;
	 * accessors needs num_fields slots.
	 */
	@NativeName("Z3_query_constructor")	
	void queryConstructor(Z3Context ctx, Z3Constructor constr, int num_fields, Pointer constructor, Pointer tester, Z3FuncDecl[] accessors);
	
	/**
	 * domain_size must equal the number of sorts in domain. A size of zero declares a constant,
	 * which mkConst does in one step.
	 */
	@NativeName("Z3_mk_func_decl")	
	Z3FuncDecl mkFuncDecl(Z3Context ctx, Z3Symbol name, int domain_size, Z3Sort[] domain, Z3Sort range);
	
	/**
	 * num_args must match both args.length and the declaration's arity, and argument sorts must
	 * match its domain in order.
	 */
	@NativeName("Z3_mk_app")	
	Z3Ast mkApp(Z3Context ctx, Z3FuncDecl d, int num_args, Z3Ast[] args);
	
	@NativeName("Z3_mk_const")	
	Z3Ast mkConst(Z3Context ctx, Z3Symbol name, Z3Sort sort);
	
	/**
	 * Z3 adds a suffix to prefix, so repeated calls with the same prefix give distinct
	 * declarations.
	 */
	@NativeName("Z3_mk_fresh_func_decl")	
	Z3FuncDecl mkFreshFuncDecl(Z3Context c, String prefix, int domain_size, Z3Sort[] domain, Z3Sort range);
	
	@NativeName("Z3_mk_fresh_const")	
	Z3Ast mkFreshConst(Z3Context ctx, String prefix, Z3Sort ty);
	
	@NativeName("Z3_mk_true")	
	Z3Ast mkTrue(Z3Context ctx);
	
	@NativeName("Z3_mk_false")	
	Z3Ast mkFalse(Z3Context ctx);
	
	/**
	 * Both sides must have the same sort.
	 */
	@NativeName("Z3_mk_eq")	
	Z3Ast mkEq(Z3Context ctx, Z3Ast l, Z3Ast r);
	
	/**
	 * Z3 reads num_args entries from args, so the count must not exceed the array length; the
	 * result is true when all values differ pairwise.
	 */
	@NativeName("Z3_mk_distinct")	
	Z3Ast mkDistinct(Z3Context ctx, int num_args, Z3Ast[] args);
	
	@NativeName("Z3_mk_not")	
	Z3Ast mkNot(Z3Context ctx, Z3Ast a);
		
	/**
	 * t1 must be Boolean, and t2 and t3 must share a sort, which is also the sort of the result.
	 */
	@NativeName("Z3_mk_ite")	
	Z3Ast mkIte(Z3Context ctx, Z3Ast t1, Z3Ast t2, Z3Ast t3);
		
	@NativeName("Z3_mk_iff")	
	Z3Ast mkIff(Z3Context ctx, Z3Ast t1, Z3Ast t2);
		
	@NativeName("Z3_mk_implies")	
	Z3Ast mkImplies(Z3Context ctx, Z3Ast t1, Z3Ast t2);
		
	@NativeName("Z3_mk_xor")	
	Z3Ast mkXor(Z3Context ctx, Z3Ast t1, Z3Ast t2);
		
	/**
	 * The n-ary builders read exactly num_args entries from args, so the count must not exceed the
	 * array length.
	 */
	@NativeName("Z3_mk_and")	
	Z3Ast mkAnd(Z3Context ctx, int num_args, Z3Ast[] args);
		
	@NativeName("Z3_mk_or")	
	Z3Ast mkOr(Z3Context ctx, int num_args, Z3Ast[] args);
		
	/**
	 * All arguments share one arithmetic sort, Int or Real.
	 */
	@NativeName("Z3_mk_add")	
	Z3Ast mkAdd(Z3Context ctx, int num_args, Z3Ast[] args);

	@NativeName("Z3_mk_mul")	
	Z3Ast mkMul(Z3Context ctx, int num_args, Z3Ast[] args);

	/**
	 * Left-associative: args {a, b, c} yields a - b - c.
	 */
	@NativeName("Z3_mk_sub")	
	Z3Ast mkSub(Z3Context ctx, int num_args, Z3Ast[] args);

	@NativeName("Z3_mk_unary_minus")	
	Z3Ast mkUnaryMinus(Z3Context ctx, Z3Ast arg);

	/**
	 * On Int operands this is integer division, on Real operands real division.
	 */
	@NativeName("Z3_mk_div")	
	Z3Ast mkDiv(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);

	@NativeName("Z3_mk_mod")	
	Z3Ast mkMod(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);

	@NativeName("Z3_mk_rem")	
	Z3Ast mkRem(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);

	@NativeName("Z3_mk_power")	
	Z3Ast mkPower(Z3Context ctx, Z3Ast base, Z3Ast exp);
	
	@NativeName("Z3_mk_lt")	
	Z3Ast mkLt(Z3Context ctx, Z3Ast base, Z3Ast exp);

	/**
	 * Comparisons return Boolean terms; operands share one arithmetic sort.
	 */
	@NativeName("Z3_mk_le")	
	Z3Ast mkLe(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	@NativeName("Z3_mk_gt")	
	Z3Ast mkGt(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	@NativeName("Z3_mk_ge")	
	Z3Ast mkGe(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	/**
	 * Conversions between Int and Real; mkReal2int rounds down, and mkIsInt tests whether a Real
	 * has an integer value.
	 */
	@NativeName("Z3_mk_int2real")	
	Z3Ast mkInt2real(Z3Context ctx, Z3Ast int_term);
	
	@NativeName("Z3_mk_real2int")	
	Z3Ast mkReal2int(Z3Context ctx, Z3Ast real_term);
	
	@NativeName("Z3_mk_is_int")	
	Z3Ast mkIsInt(Z3Context ctx, Z3Ast real_term);
	
	@NativeName("Z3_mk_bvnot")	
	Z3Ast mkBvnot(Z3Context ctx, Z3Ast term);
	
	@NativeName("Z3_mk_bvredand")	
	Z3Ast mkBvredand(Z3Context ctx, Z3Ast term);
	
	@NativeName("Z3_mk_bvredor")	
	Z3Ast mkBvredor(Z3Context ctx, Z3Ast term);
	
	/**
	 * Bitwise operators need operands of the same width, and the result keeps that width.
	 */
	@NativeName("Z3_mk_bvand")	
	Z3Ast mkBvand(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	@NativeName("Z3_mk_bvor")	
	Z3Ast mkBvor(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	@NativeName("Z3_mk_bvxor")	
	Z3Ast mkBvxor(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	@NativeName("Z3_mk_bvnand")	
	Z3Ast mkBvnand(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	@NativeName("Z3_mk_bvnor")	
	Z3Ast mkBvnor(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	@NativeName("Z3_mk_bvxnor")	
	Z3Ast mkBvxnor(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	@NativeName("Z3_mk_bvneg")	
	Z3Ast mkBvneg(Z3Context ctx, Z3Ast term);
	
	@NativeName("Z3_mk_bvadd")	
	Z3Ast mkBvadd(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	@NativeName("Z3_mk_bvsub")	
	Z3Ast mkBvsub(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	@NativeName("Z3_mk_bvmul")	
	Z3Ast mkBvmul(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	/**
	 * Unsigned and signed forms differ only when the top bit is set. On 4 bits, 1000 udiv 0010 is
	 * 0100 (8/2 = 4), while sdiv gives 1100 (-8/2 = -4).
	 */
	@NativeName("Z3_mk_bvudiv")	
	Z3Ast mkBvudiv(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	@NativeName("Z3_mk_bvsdiv")	
	Z3Ast mkBvsdiv(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	@NativeName("Z3_mk_bvurem")	
	Z3Ast mkBvurem(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	@NativeName("Z3_mk_bvsrem")	
	Z3Ast mkBvsrem(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	@NativeName("Z3_mk_bvsmod")	
	Z3Ast mkBvsmod(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	/**
	 * Comparisons return Boolean terms. For 8-bit 0xFF and 0x01, ult is false (255 < 1) but slt is
	 * true (-1 < 1).
	 */
	@NativeName("Z3_mk_bvult")	
	Z3Ast mkBvult(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	@NativeName("Z3_mk_bvslt")	
	Z3Ast mkBvslt(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	@NativeName("Z3_mk_bvule")	
	Z3Ast mkBvule(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	@NativeName("Z3_mk_bvsle")	
	Z3Ast mkBvsle(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	@NativeName("Z3_mk_bvuge")	
	Z3Ast mkBvuge(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	@NativeName("Z3_mk_bvsge")	
	Z3Ast mkBvsge(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	@NativeName("Z3_mk_bvugt")	
	Z3Ast mkBvugt(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	@NativeName("Z3_mk_bvsgt")	
	Z3Ast mkBvsgt(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	/**
	 * Result width is the sum of the operand widths, with arg1 supplying the high bits: 8 bits
	 * concat 8 bits gives 16.
	 */
	@NativeName("Z3_mk_concat")	
	Z3Ast mkConcat(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	/**
	 * Keeps bits high down to low inclusive, so the width is high - low + 1; extract(7, 0) of a
	 * 32-bit term gives its lowest 8 bits.
	 */
	@NativeName("Z3_mk_extract")	
	Z3Ast mkExtract(Z3Context ctx, int high, int low, Z3Ast arg);
	
	/**
	 * i is the number of bits added, not the final width: extending an 8-bit term by 24 gives 32
	 * bits.
	 */
	@NativeName("Z3_mk_sign_ext")	
	Z3Ast mkSignExt(Z3Context ctx, int i, Z3Ast t1);
	
	@NativeName("Z3_mk_zero_ext")	
	Z3Ast mkZeroExt(Z3Context ctx, int i, Z3Ast t1);
	
	/**
	 * Width becomes count times the input width.
	 */
	@NativeName("Z3_mk_repeat")	
	Z3Ast mkRepeat(Z3Context ctx, int count, Z3Ast t);
	
	/**
	 * The shift amount is itself a bit-vector term of the same width as the shifted term.
	 */
	@NativeName("Z3_mk_bvshl")	
	Z3Ast mkBvshl(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	@NativeName("Z3_mk_bvlshr")	
	Z3Ast mkBvlshr(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	@NativeName("Z3_mk_bvashr")	
	Z3Ast mkBvashr(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
	
	/**
	 * Rotation by a fixed int count; the ext variants below take the amount as a term instead.
	 */
	@NativeName("Z3_mk_rotate_left")	
	Z3Ast mkRotateLeft(Z3Context ctx, int i, Z3Ast t);
	
	@NativeName("Z3_mk_rotate_right")	
	Z3Ast mkRotateRight(Z3Context ctx, int i, Z3Ast t);
	
	@NativeName("Z3_mk_ext_rotate_left")	
	Z3Ast mkExtRotateLeft(Z3Context ctx, Z3Ast t1, Z3Ast t2);

	@NativeName("Z3_mk_ext_rotate_right")	
	Z3Ast mkExtRotateRight(Z3Context ctx, Z3Ast t1, Z3Ast t2);

	/**
	 * n is the target width, and the integer is taken modulo 2^n.
	 */
	@NativeName("Z3_mk_int2bv")	
	Z3Ast mkInt2bv(Z3Context ctx, int n, Z3Ast t);

	/**
	 * is_signed TRUE reads the top bit as a sign: 8-bit 0xFF gives -1 signed and 255 unsigned.
	 */
	@NativeName("Z3_mk_bv2int")	
	Z3Ast mkBv2int(Z3Context ctx, Z3Ast t1, int is_signed);
	
	/**
	 * Builds a Boolean term that holds when the operation does not overflow, to be asserted next
	 * to the arithmetic it guards.
	 */
	@NativeName("Z3_mk_bvadd_no_overflow")	
	Z3Ast mkBvaddNoOverflow(Z3Context ctx, Z3Ast t1, Z3Ast t2, int is_signed);
	
	@NativeName("Z3_mk_bvadd_no_underflow")	
	Z3Ast mkBvaddNoUnderflow(Z3Context ctx, Z3Ast t1, Z3Ast t2);
	
	@NativeName("Z3_mk_bvsub_no_overflow")	
	Z3Ast mkBvsubNoOverflow(Z3Context ctx, Z3Ast t1, Z3Ast t2);
		
	@NativeName("Z3_mk_bvsub_no_underflow")	
	Z3Ast mkBvsubNoUnderflow(Z3Context ctx, Z3Ast t1, Z3Ast t2, int is_signed);
	
	@NativeName("Z3_mk_bvsdiv_no_overflow")	
	Z3Ast mkBvsdivNoOverflow(Z3Context ctx, Z3Ast t1, Z3Ast t2);
	
	@NativeName("Z3_mk_bvneg_no_overflow")	
	Z3Ast mkBvnegNoOverflow(Z3Context ctx, Z3Ast t1);
	
	@NativeName("Z3_mk_bvmul_no_overflow")	
	Z3Ast mkBvmulNoOverflow(Z3Context ctx, Z3Ast t1, Z3Ast t2, int is_signed);
	
	@NativeName("Z3_mk_bvmul_no_underflow")	
	Z3Ast mkBvmulNoUnderflow(Z3Context ctx, Z3Ast t1, Z3Ast t2);
	
	/**
	 * store yields a new array term equal to a except at index i; it does not modify a.
	 */
	@NativeName("Z3_mk_select")	
	Z3Ast mkSelect(Z3Context ctx, Z3Ast a, Z3Ast i);
	
	@NativeName("Z3_mk_store")	
	Z3Ast mkStore(Z3Context ctx, Z3Ast a, Z3Ast i, Z3Ast v);
	
	/**
	 * Every index of domain maps to v.
	 */
	@NativeName("Z3_mk_const_array")	
	Z3Ast mkConstArray(Z3Context ctx, Z3Sort domain, Z3Ast v);
	
	/**
	 * args points to n array terms whose ranges match f's domain.
	 */
	@NativeName("Z3_mk_map")	
	Z3Ast mkMap(Z3Context ctx, Z3FuncDecl f, int n, Pointer args);
	
	@NativeName("Z3_mk_array_default")	
	Z3Ast mkArrayDefault(Z3Context ctx, Z3Ast array);
	
	/**
	 * Sets are arrays from the element sort to Bool, so the set builders below produce
	 * array-sorted terms.
	 */
	@NativeName("Z3_mk_set_sort")	
	Z3Sort mkSetSort(Z3Context ctx, Z3Sort ty);
	
	@NativeName("Z3_mk_empty_set")	
	Z3Ast mkEmptySet(Z3Context ctx, Z3Sort domain);
	
	@NativeName("Z3_mk_full_set")	
	Z3Ast mkFullSet(Z3Context ctx, Z3Sort domain);
	
	@NativeName("Z3_mk_set_add")	
	Z3Ast mkSetAdd(Z3Context ctx, Z3Ast set, Z3Ast elem);
			
	@NativeName("Z3_mk_set_del")	
	Z3Ast mkSetDel(Z3Context ctx, Z3Ast set, Z3Ast elem);
			
	@NativeName("Z3_mk_set_union")	
	Z3Ast mkSetUnion(Z3Context ctx, int num_args, Z3Ast[] args);
			
	@NativeName("Z3_mk_set_intersect")	
	Z3Ast mkSetIntersect(Z3Context ctx, int num_args, Z3Ast[] args);
			
	@NativeName("Z3_mk_set_difference")	
	Z3Ast mkSetDifference(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
			
	@NativeName("Z3_mk_set_complement")	
	Z3Ast mkSetComplement(Z3Context ctx, Z3Ast arg);
			
	@NativeName("Z3_mk_set_member")	
	Z3Ast mkSetMember(Z3Context ctx, Z3Ast elem, Z3Ast set);
			
	@NativeName("Z3_mk_set_subset")	
	Z3Ast mkSetSubset(Z3Context ctx, Z3Ast arg1, Z3Ast arg2);
			
	/**
	 * Takes the value as text, such as "42" or "1/3" for a Real sort, which avoids the 32- and
	 * 64-bit limits of mkInt and mkInt64.
	 */
	@NativeName("Z3_mk_numeral")	
	Z3Ast mkNumeral(Z3Context ctx, String numeral, Z3Sort ty);
	  
	/**
	 * Builds num/den as a Real; den must be non-zero, so (1, 3) gives one third.
	 */
	@NativeName("Z3_mk_real")	
	Z3Ast mkReal(Z3Context ctx, int num, int den);
	
	@NativeName("Z3_mk_int")	
	Z3Ast mkInt(Z3Context ctx, int v, Z3Sort ty);
	
	/**
	 * Java has no unsigned int, so 4294967295 is passed as -1; the 64-bit variant below carries
	 * unsigned longs the same way.
	 */
	@NativeName("Z3_mk_unsigned_int")	
	Z3Ast mkUnsignedInt(Z3Context ctx, int v, Z3Sort ty);
	
	@NativeName("Z3_mk_int64")	
	Z3Ast mkInt64(Z3Context ctx, long v, Z3Sort ty);
	
	@NativeName("Z3_mk_unsigned_int64")	
	Z3Ast mkUnsignedInt64(Z3Context ctx, long v, Z3Sort ty);
	
	@NativeName("Z3_mk_pattern")	
	Z3Pattern mkPattern(Z3Context ctx, int num_patterns, Z3Ast[] terms);
		
	/**
	 * Index 0 refers to the last entry of the enclosing quantifier's decl_names, index 1 to the
	 * one before it, and so on outward.
	 */
	@NativeName("Z3_mk_bound")	
	Z3Ast mkBound(Z3Context ctx, int index, Z3Sort ty);
	
	/**
	 * sorts and decl_names hold num_decls entries each. The body refers to them through mkBound
	 * indices, not by name, and a weight of 0 is the usual default.
	 */
	@NativeName("Z3_mk_forall")	
	Z3Ast mkForall(Z3Context ctx, int weight, int num_patterns, Z3Pattern[] patterns, int num_decls, Z3Sort[] sorts, Z3Symbol[] decl_names, Z3Ast body);
	
	@NativeName("Z3_mk_exists")	
	Z3Ast mkExists(Z3Context ctx, int weight, int num_patterns, Z3Pattern[] patterns, int num_decls, Z3Sort[] sorts, Z3Symbol[] decl_names, Z3Ast body);
	
	@NativeName("Z3_mk_quantifier")	
	Z3Ast mkQuantifier(Z3Context ctx, int is_forall, int weight, int num_patterns, Z3Pattern[] patterns, int num_decls, Z3Sort[] sorts, Z3Symbol[] decl_names, Z3Ast body);
	
	@NativeName("Z3_mk_quantifier_ex")	
	Z3Ast mkQuantifierEx(Z3Context ctx, int is_forall, int weight, Z3Symbol quantifier_id, Z3Symbol skolem_id, int num_patterns, Z3Pattern[] patterns, int num_no_patterns, Z3Ast[] no_patterns, int num_decls, Z3Sort[] sorts, Z3Symbol[] decl_names, Z3Ast body);
	
	/**
	 * Binds existing constants, passed as apps, instead of indices, so the body can use ordinary
	 * mkConst terms.
	 */
	@NativeName("Z3_mk_forall_const")	
	Z3Ast mkForallConst(Z3Context ctx, int weight, int num_bound, Z3App[] bound, int num_patterns, Z3Pattern[] patterns, Z3Ast body);
	
	@NativeName("Z3_mk_exists_const")	
	Z3Ast mkExistsConst(Z3Context ctx, int weight, int num_bound, Z3App[] bound, int num_patterns, Z3Pattern[] patterns, Z3Ast body);
	
	@NativeName("Z3_mk_quantifier_const")	
	Z3Ast mkQuantifierConst(Z3Context ctx, int is_forall, int weight, int num_bound, Z3App[] bound, int num_patterns, Z3Pattern[] patterns, Z3Ast body);
	
	@NativeName("Z3_mk_quantifier_const_ex")	
	Z3Ast mkQuantifierConstEx(Z3Context ctx, int is_forall, int weight, Z3Symbol quantifier_id, Z3Symbol skolem_id, int num_bound, Z3App[] bound, int num_patterns, Z3Pattern[] patterns, int num_no_patterns, Z3Ast[] no_patterns, Z3Ast body);
			
	/**
	 * Symbol readers: check the kind first, because each reader applies only to its kind.
	 */
	@NativeName("Z3_get_symbol_kind")	
	SymbolKind getSymbolKind(Z3Context c, Z3Symbol s);

	@NativeName("Z3_get_symbol_int")	
	int getSymbolInt(Z3Context c, Z3Symbol s);
	
	@NativeName("Z3_get_symbol_string")	
	String getSymbolString(Z3Context c, Z3Symbol s);
	
	@NativeName("Z3_get_sort_name")	
	Z3Symbol getSortName(Z3Context c, Z3Sort d);
	
	@NativeName("Z3_get_sort_id")	
	int getSortId(Z3Context c, Z3Sort s);
	
	@NativeName("Z3_sort_to_ast")	
	Z3Ast sortToAst(Z3Context c, Z3Sort s);
	
	/**
	 * Returns TRUE or FALSE.
	 */
	@NativeName("Z3_is_eq_sort")	
	int isEqSort(Z3Context c, Z3Sort s1, Z3Sort s2);
	
	@NativeName("Z3_get_sort_kind")	
	SortKind getSortKind(Z3Context c, Z3Sort t);
	
	@NativeName("Z3_get_bv_sort_size")	
	int getBvSortSize(Z3Context c, Z3Sort t);
	
	/**
	 * r receives the 64-bit size; the int result says whether the sort is a finite domain.
	 */
	@NativeName("Z3_get_finite_domain_sort_size")	
	int getFiniteDomainSortSize(Z3Context c, Z3Sort s, Pointer r);
	
	@NativeName("Z3_get_array_sort_domain")	
	Z3Sort getArraySortDomain(Z3Context c, Z3Sort t);
	
	@NativeName("Z3_get_array_sort_range")	
	Z3Sort getArraySortRange(Z3Context c, Z3Sort t);
	
	@NativeName("Z3_get_tuple_sort_mk_decl")	
	Z3FuncDecl getTupleSortMkDecl(Z3Context c, Z3Sort t);
	
	@NativeName("Z3_get_tuple_sort_num_fields")	
	int getTupleSortNumFields(Z3Context c, Z3Sort t);
	
	/**
	 * i runs from 0 to getTupleSortNumFields - 1.
	 */
	@NativeName("Z3_get_tuple_sort_field_decl")	
	Z3FuncDecl getTupleSortFieldDecl(Z3Context c, Z3Sort t, int i);
	
	@NativeName("Z3_get_datatype_sort_num_constructors")	
	int getDatatypeSortNumConstructors(Z3Context c, Z3Sort t);
	
	/**
	 * idx_c runs from 0 to getDatatypeSortNumConstructors - 1; the accessor reader adds idx_a for
	 * the field.
	 */
	@NativeName("Z3_get_datatype_sort_constructor")	
	Z3FuncDecl getDatatypeSortConstructor(Z3Context c, Z3Sort t, int idx_c);
	
	@NativeName("Z3_get_datatype_sort_recognizer")	
	Z3FuncDecl getDatatypeSortRecognizer(Z3Context c, Z3Sort t, int idx_c);
	
	@NativeName("Z3_get_datatype_sort_constructor_accessor")	
	Z3FuncDecl getDatatypeSortConstructorAccessor(Z3Context c, Z3Sort t, int idx_c, int idx_a);
	
	@NativeName("Z3_get_relation_arity")	
	int getRelationArity(Z3Context c, Z3Sort s);
	
	@NativeName("Z3_get_relation_column")	
	Z3Sort getRelationColumn(Z3Context c, Z3Sort s, int col_i);
	
	@NativeName("Z3_func_decl_to_ast")	
	Z3Ast funcDeclToAst(Z3Context c, Z3FuncDecl f);
	
	@NativeName("Z3_is_eq_func_decl")	
	int isEqFuncDecl(Z3Context c, Z3FuncDecl f1, Z3FuncDecl f2);
	
	@NativeName("Z3_get_func_decl_id")	
	int getFuncDeclId(Z3Context c, Z3FuncDecl f);
	
	@NativeName("Z3_get_decl_name")	
	Z3Symbol getDeclName(Z3Context c, Z3FuncDecl d);
		
	@NativeName("Z3_get_decl_kind")	
	DeclKind getDeclKind(Z3Context c, Z3FuncDecl d);
		
	/**
	 * getDomainSize counts parameter sorts, and getDomain reads them by index 0 to size - 1.
	 */
	@NativeName("Z3_get_domain_size")	
	int getDomainSize(Z3Context c, Z3FuncDecl d);
		
	@NativeName("Z3_get_arity")	
	int getArity(Z3Context c, Z3FuncDecl d);
			
	@NativeName("Z3_get_domain")	
	Z3Sort getDomain(Z3Context c, Z3FuncDecl d, int i);

	@NativeName("Z3_get_range")	
	Z3Sort getRange(Z3Context c, Z3FuncDecl d);

	@NativeName("Z3_get_decl_num_parameters")	
	int getDeclNumParameters(Z3Context c, Z3FuncDecl d);

	@NativeName("Z3_get_decl_parameter_kind")	
	ParameterKind getDeclParameterKind(Z3Context c, Z3FuncDecl d, int idx);
	
	/**
	 * Parameter readers take an index below getDeclNumParameters and apply only when
	 * getDeclParameterKind reports the matching kind.
	 */
	@NativeName("Z3_get_decl_int_parameter")	
	int getDeclIntParameter(Z3Context c, Z3FuncDecl d, int idx);

	@NativeName("Z3_get_decl_double_parameter")	
	double getDeclDoubleParameter(Z3Context c, Z3FuncDecl d, int idx);
	
	@NativeName("Z3_get_decl_symbol_parameter")	
	Z3Symbol getDeclSymbolParameter(Z3Context c, Z3FuncDecl d, int idx);

	@NativeName("Z3_get_decl_sort_parameter")	
	Z3Sort getDeclSortParameter(Z3Context c, Z3FuncDecl d, int idx);

	@NativeName("Z3_get_decl_ast_parameter")	
	Z3Ast getDeclAstParameter(Z3Context c, Z3FuncDecl d, int idx);

	@NativeName("Z3_get_decl_func_decl_parameter")	
	Z3FuncDecl getDeclFuncDeclParameter(Z3Context c, Z3FuncDecl d, int idx);

	@NativeName("Z3_get_decl_rational_parameter")	
	String getDeclRationalParameter(Z3Context c, Z3FuncDecl d, int idx);

	@NativeName("Z3_app_to_ast")	
	Z3Ast appToAst(Z3Context c, Z3App a);

	/**
	 * With getAppNumArgs and getAppArg this walks a term tree: the declaration gives the operator,
	 * and arguments 0 to n - 1 give the children.
	 */
	@NativeName("Z3_get_app_decl")	
	Z3FuncDecl getAppDecl(Z3Context c, Z3App a);

	@NativeName("Z3_get_app_num_args")	
	int getAppNumArgs(Z3Context c, Z3App a);

	@NativeName("Z3_get_app_arg")	
	Z3Ast getAppArg(Z3Context c, Z3App a, int i);

	@NativeName("Z3_is_eq_ast")	
	int isEqAst(Z3Context c, Z3Ast t1, Z3Ast t2);

	/**
	 * The id identifies the term within its context while it is alive, so it can serve as a map
	 * key; getAstHash gives a hash for the same purpose.
	 */
	@NativeName("Z3_get_ast_id")	
	int getAstId(Z3Context c, Z3Ast t);

	@NativeName("Z3_get_ast_hash")	
	int getAstHash(Z3Context c, Z3Ast t);

	@NativeName("Z3_get_sort")	
	Z3Sort getSort(Z3Context c, Z3Ast a);

	@NativeName("Z3_is_well_sorted")	
	int isWellSorted(Z3Context c, Z3Ast t);
	
	/**
	 * Returns L_UNDEF for any term that is not literally true or false, such as an uninterpreted
	 * Boolean constant.
	 */
	@NativeName("Z3_get_bool_value")	
	Lbool getBoolValue(Z3Context c, Z3Ast a);
	
	@NativeName("Z3_get_ast_kind")	
	AstKind getAstKind(Z3Context c, Z3Ast a);
	
	@NativeName("Z3_is_app")	
	int isApp(Z3Context c, Z3Ast a);

	@NativeName("Z3_is_numeral_ast")	
	int isNumeralAst(Z3Context c, Z3Ast a);
	
	@NativeName("Z3_is_algebraic_number")	
	int isAlgebraicNumber(Z3Context c, Z3Ast a);

	@NativeName("Z3_to_app")	
	Z3App toApp(Z3Context c, Z3Ast a);

	@NativeName("Z3_to_func_decl")	
	Z3FuncDecl toFuncDecl(Z3Context c, Z3Ast a);

	/**
	 * Exact text such as "1/3"; getNumeralDecimalString rounds to precision digits instead.
	 */
	@NativeName("Z3_get_numeral_string")	
	String getNumeralString(Z3Context c, Z3Ast a);

	@NativeName("Z3_get_numeral_decimal_string")	
	String getNumeralDecimalString(Z3Context c, Z3Ast a, int precision);
	
	@NativeName("Z3_get_numerator")	
	Z3Ast getNumerator(Z3Context c, Z3Ast a);
	
	@NativeName("Z3_get_denominator")	
	Z3Ast getDenominator(Z3Context c, Z3Ast a);

	/**
	 * num and den receive 64-bit values; the result is FALSE when they do not fit.
	 */
	@NativeName("Z3_get_numeral_small")	
	int getNumeralSmall(Z3Context c, Z3Ast a, Pointer num, Pointer den);
	
	/**
	 * i receives the value only when the result is TRUE, meaning the numeral fits; callers read
	 * the pointer after checking it.
	 */
	@NativeName("Z3_get_numeral_int")	
	int getNumeralInt(Z3Context c, Z3Ast v, Pointer i);

	@NativeName("Z3_get_numeral_uint")	
	int getNumeralUint(Z3Context c, Z3Ast v, Pointer u);

	@NativeName("Z3_get_numeral_uint64")	
	int getNumeralUint64(Z3Context c, Z3Ast v, Pointer u);

	@NativeName("Z3_get_numeral_int64")	
	int getNumeralInt64(Z3Context c, Z3Ast v, Pointer i);

	@NativeName("Z3_get_numeral_rational_int64")	
	int getNumeralRationalInt64(Z3Context c, Z3Ast v, Pointer num, Pointer den);

	/**
	 * Rational bounds that enclose the algebraic number to within 1/10^precision.
	 */
	@NativeName("Z3_get_algebraic_number_lower")	
	Z3Ast getAlgebraicNumberLower(Z3Context c, Z3Ast a, int precision);

	@NativeName("Z3_get_algebraic_number_upper")	
	Z3Ast getAlgebraicNumberUpper(Z3Context c, Z3Ast a, int precision);

	@NativeName("Z3_pattern_to_ast")	
	Z3Ast patternToAst(Z3Context c, Z3Pattern p);

	@NativeName("Z3_get_pattern_num_terms")	
	int getPatternNumTerms(Z3Context c, Z3Pattern p);

	@NativeName("Z3_get_pattern")	
	Z3Ast getPattern(Z3Context c, Z3Pattern p, int idx);

	/**
	 * Reads the index of a VAR term, in the same numbering that mkBound uses.
	 */
	@NativeName("Z3_get_index_value")	
	int getIndexValue(Z3Context c, Z3Ast a);

	@NativeName("Z3_is_quantifier_forall")	
	int isQuantifierForall(Z3Context c, Z3Ast a);	

	@NativeName("Z3_get_quantifier_weight")	
	int getQuantifierWeight(Z3Context c, Z3Ast a);

	@NativeName("Z3_get_quantifier_num_patterns")	
	int getQuantifierNumPatterns(Z3Context c, Z3Ast a);

	/**
	 * Quantifier readers take indices below the matching count, such as getQuantifierNumPatterns
	 * or getQuantifierNumBound.
	 */
	@NativeName("Z3_get_quantifier_pattern_ast")	
	Z3Pattern getQuantifierPatternAst(Z3Context c, Z3Ast a, int idx);

	@NativeName("Z3_get_quantifier_num_no_patterns")	
	int getQuantifierNumNoPatterns(Z3Context c, Z3Ast a);

	@NativeName("Z3_get_quantifier_no_pattern_ast")	
	Z3Ast getQuantifierNoPatternAst(Z3Context c, Z3Ast a, int idx);

	@NativeName("Z3_get_quantifier_bound_name")	
	Z3Symbol getQuantifierBoundName(Z3Context c, Z3Ast a, int idx);

	@NativeName("Z3_get_quantifier_bound_sort")	
	Z3Sort getQuantifierBoundSort(Z3Context c, Z3Ast a, int idx);

	@NativeName("Z3_get_quantifier_body")	
	Z3Ast getQuantifierBody(Z3Context c, Z3Ast a);

	@NativeName("Z3_get_quantifier_num_bound")	
	int getQuantifierNumBound(Z3Context c, Z3Ast a);

	@NativeName("Z3_simplify")	
	Z3Ast simplify(Z3Context c, Z3Ast a);

	/**
	 * Like simplify, but uses the options in p; simplifyGetHelp lists the options it accepts.
	 */
	@NativeName("Z3_simplify_ex")	
	Z3Ast simplifyEx(Z3Context c, Z3Ast a, Z3Params p);

	@NativeName("Z3_simplify_get_help")	
	String simplifyGetHelp(Z3Context c);

	/**
	 * Rebuilds an app with new children of matching sorts; num_args must equal its current arity.
	 */
	@NativeName("Z3_update_term")	
	Z3Ast updateTerm(Z3Context c, Z3Ast a, int num_args, Z3Ast[] args);

	/**
	 * from and to are parallel arrays of num_exprs terms; each from[i] is replaced by to[i], which
	 * has the same sort.
	 */
	@NativeName("Z3_substitute")	
	Z3Ast substitute(Z3Context c, Z3Ast a, int num_exprs, Z3Ast[] from, Z3Ast[] to);

	/**
	 * to[i] replaces the bound variable with index i.
	 */
	@NativeName("Z3_substitute_vars")	
	Z3Ast substituteVars(Z3Context c, Z3Ast a, int num_exprs, Z3Ast[] to);
	
	/**
	 * Copies a into target, because terms only work with the context that made them.
	 */
	@NativeName("Z3_translate")	
	Z3Ast translate(Z3Context c, Z3Ast a, Z3Context target);

	/**
	 * Models from solverGetModel stay valid only while incremented here; decrement once done.
	 */
	@NativeName("Z3_model_inc_ref")	
	void modelIncRef(Z3Context c, Z3Model m);

	@NativeName("Z3_model_dec_ref")	
	void modelDecRef(Z3Context c, Z3Model m);

	/**
	 * v receives the result when the return is TRUE. model_completion TRUE makes Z3 give default
	 * values to constants the model leaves open.
	 */
	@NativeName("Z3_model_eval")	
	int modelEval(Z3Context c, Z3Model m, Z3Ast t, int model_completion, Pointer v);

	/**
	 * Returns null when the model has no value for the constant.
	 */
	@NativeName("Z3_model_get_const_interp")	
	Z3Ast modelGetConstInterp(Z3Context c, Z3Model m, Z3FuncDecl a);

	@NativeName("Z3_model_get_func_interp")	
	Z3FuncInterp modelGetFuncInterp(Z3Context c, Z3Model m, Z3FuncDecl f);
	
	/**
	 * Constants, functions and sorts are each indexed from 0 to their count - 1.
	 */
	@NativeName("Z3_model_get_num_consts")	
	int modelGetNumConsts(Z3Context c, Z3Model m);
	
	@NativeName("Z3_model_get_const_decl")	
	Z3FuncDecl modelGetConstDecl(Z3Context c, Z3Model m, int i);

	@NativeName("Z3_model_get_num_funcs")	
	int modelGetNumFuncs(Z3Context c, Z3Model m);
	
	@NativeName("Z3_model_get_func_decl")	
	Z3FuncDecl modelGetFuncDecl(Z3Context c, Z3Model m, int i);
	
	@NativeName("Z3_model_get_num_sorts")	
	int modelGetNumSorts(Z3Context c, Z3Model m);
	
	@NativeName("Z3_model_get_sort")	
	Z3Sort modelGetSort(Z3Context c, Z3Model m, int i);
	
	@NativeName("Z3_model_get_sort_universe")	
	Z3AstVector modelGetSortUniverse(Z3Context c, Z3Model m, Z3Sort s);
	
	/**
	 * An array value in a model may be an as-array term; getAsArrayFuncDecl then gives the
	 * function holding its entries.
	 */
	@NativeName("Z3_is_as_array")	
	int isAsArray(Z3Context c, Z3Ast a);
	
	@NativeName("Z3_get_as_array_func_decl")	
	Z3FuncDecl getAsArrayFuncDecl(Z3Context c, Z3Ast a);

	/**
	 * A function interpretation is a finite table of entries plus an else value for every other
	 * argument; like its entries, it is reference-counted.
	 */
	@NativeName("Z3_func_interp_inc_ref")	
	void funcInterpIncRef(Z3Context c, Z3FuncInterp f);
	
	@NativeName("Z3_func_interp_dec_ref")	
	void funcInterpDecRef(Z3Context c, Z3FuncInterp f);
		
	@NativeName("Z3_func_interp_get_num_entries")	
	int funcInterpGetNumEntries(Z3Context c, Z3FuncInterp f);
		
	/**
	 * i runs from 0 to funcInterpGetNumEntries - 1; each entry has funcEntryGetNumArgs arguments
	 * and one value.
	 */
	@NativeName("Z3_func_interp_get_entry")	
	Z3FuncEntry funcInterpGetEntry(Z3Context c, Z3FuncInterp f, int i);
		
	@NativeName("Z3_func_interp_get_else")	
	Z3Ast funcInterpGetElse(Z3Context c, Z3FuncInterp f);
		
	@NativeName("Z3_func_interp_get_arity")	
	int funcInterpGetArity(Z3Context c, Z3FuncInterp f);
		
	@NativeName("Z3_func_entry_inc_ref")	
	void funcEntryIncRef(Z3Context c, Z3FuncEntry e);
		
	@NativeName("Z3_func_entry_dec_ref")	
	void funcEntryDecRef(Z3Context c, Z3FuncEntry e);
		
	@NativeName("Z3_func_entry_get_value")	
	Z3Ast funcEntryGetValue(Z3Context c, Z3FuncEntry e);
	
	@NativeName("Z3_func_entry_get_num_args")	
	int funcEntryGetNumArgs(Z3Context c, Z3FuncEntry e);
	
	@NativeName("Z3_func_entry_get_arg")	
	Z3Ast funcEntryGetArg(Z3Context c, Z3FuncEntry e, int i);
	
	/**
	 * Records API calls to filename for the whole process, not per context; the result is TRUE on
	 * success.
	 */
	@NativeName("Z3_open_log")
	int openLog(String filename);
	
	@NativeName("Z3_append_log")
	void appendLog(String string);

	@NativeName("Z3_close_log")
	void closeLog();

	/**
	 * enabled takes TRUE or FALSE.
	 */
	@NativeName("Z3_toggle_warning_messages")
	void toggleWarningMessages(int enabled);

	@NativeName("Z3_set_ast_print_mode")
	void setAstPrintMode(Z3Context c, AstPrintMode mode);

	/**
	 * Text follows the mode set by setAstPrintMode and is copied into Java on return.
	 */
	@NativeName("Z3_ast_to_string")
	String astToString(Z3Context c, Z3Ast a);
	
	@NativeName("Z3_pattern_to_string")
	String patternToString(Z3Context c, Z3Pattern p);
	
	@NativeName("Z3_sort_to_string")
	String sortToString(Z3Context c, Z3Sort s);
	
	@NativeName("Z3_func_decl_to_string")	
	String funcDeclToString(Z3Context c, Z3FuncDecl d);
	
	@NativeName("Z3_model_to_string")	
	String modelToString(Z3Context c, Z3Model m);

	/**
	 * Builds SMT-LIB text with num_assumptions assumptions plus formula; status and attributes are
	 * placed into the text as given.
	 */
	@NativeName("Z3_benchmark_to_smtlib_string")	
	String benchmarkToSmtlibString(Z3Context c, String name, String logic, String status, String attributes, int num_assumptions, Z3Ast[] assumptions, Z3Ast formula);

	/**
	 * sort_names/sorts and decl_names/decls let the text refer to sorts and functions already
	 * built in Java; pass 0 and null to add none. Returns the conjunction of the parsed
	 * assertions.
	 */
	@NativeName("Z3_parse_smtlib2_string")	
	Z3Ast parseSmtlib2String(Z3Context c, String str, int num_sorts, Z3Symbol[] sort_names, Z3Sort[] sorts, int num_decls, Z3Symbol[]  decl_names, Z3FuncDecl[] decls);

	@NativeName("Z3_parse_smtlib2_file")	
	Z3Ast parseSmtlib2File(Z3Context c, String file_name, int num_sorts, Z3Symbol[] sort_names, Z3Sort[] sorts, int num_decls, Z3Symbol[] decl_names, Z3FuncDecl[] decls);

	/**
	 * Returns nothing. The results are then fetched with the getSmtlib calls below, and
	 * getSmtlibError describes a failure.
	 */
	@NativeName("Z3_parse_smtlib_string")	
	void parseSmtlibString(Z3Context c, String str, int num_sorts, Z3Symbol[] sort_names, Z3Sort[] sorts, int num_decls, Z3Symbol[] decl_names, Z3FuncDecl[] decls);

	@NativeName("Z3_parse_smtlib_file")	
	void parseSmtlibFile(Z3Context c, String file_name, int num_sorts, Z3Symbol[] sort_names, Z3Sort[] sorts, int num_decls, Z3Symbol[] decl_names, Z3FuncDecl[] decls);

	/**
	 * Counts and indexed readers over the last parse; indices run from 0 to the count - 1.
	 */
	@NativeName("Z3_get_smtlib_num_formulas")	
	int getSmtlibNumFormulas(Z3Context c);

	@NativeName("Z3_get_smtlib_formula")	
	Z3Ast getSmtlibFormula(Z3Context c, int i);

	@NativeName("Z3_get_smtlib_num_assumptions")	
	int getSmtlibNumAssumptions(Z3Context c); 
	
	@NativeName("Z3_get_smtlib_assumption")	
	Z3Ast getSmtlibAssumption(Z3Context c, int i); 
	
	@NativeName("Z3_get_smtlib_num_decls")	
	int getSmtlibNumDecls(Z3Context c);

	@NativeName("Z3_get_smtlib_decl")	
	Z3FuncDecl getSmtlibDecl(Z3Context c, int i);

	@NativeName("Z3_get_smtlib_num_sorts")	
	int getSmtlibNumSorts(Z3Context c);

	@NativeName("Z3_get_smtlib_sort")	
	Z3Sort getSmtlibSort(Z3Context c, int i);

	@NativeName("Z3_get_smtlib_error")	
	String getSmtlibError(Z3Context c);

	@NativeName("Z3_parse_z3_string")	
	Z3Ast parseZ3String(Z3Context c, String str);

	@NativeName("Z3_parse_z3_file")	
	Z3Ast parseZ3File(Z3Context c, String file_name);

	/**
	 * Checked after a call to find whether it failed; OK means success.
	 */
	@NativeName("Z3_get_error_code")	
	ErrorCode getErrorCode(Z3Context c);

	/**
	 * h is a native function pointer, for example one obtained from a JNA Callback, which must
	 * stay reachable while it can be called.
	 */
	@NativeName("Z3_set_error_handler")	
	void setErrorHandler(Z3Context c, Pointer h);
	
	@NativeName("Z3_set_error")	
	void setError(Z3Context c, ErrorCode e);
	
	/**
	 * Returns a description of err.
	 */
	@NativeName("Z3_get_error_msg")	
	String getErrorMsg(ErrorCode err);
	
	@NativeName("Z3_get_error_msg_ex")	
	String getErrorMsgEx(Z3Context c, ErrorCode err);	
	
	/**
	 * Each Pointer must address memory for one C unsigned int, such as the pointer of a JNA
	 * IntByReference.
	 */
	@NativeName("Z3_get_version")	
	void getVersion(Pointer major, Pointer minor, Pointer build_number, Pointer revision_number);

	/**
	 * Releases global memory; every context must already be deleted.
	 */
	@NativeName("Z3_reset_memory")	
	void resetMemory();

	/**
	 * Starts a user theory: data is an opaque pointer handed back by theoryGetExtData, and the
	 * setCallback calls below register its hooks.
	 */
	@NativeName("Z3_mk_theory")	
	Z3Theory mkTheory(Z3Context c, String name, Pointer data);

	@NativeName("Z3_theory_get_ext_data")	
	Pointer	theoryGetExtData(Z3Theory t);

	@NativeName("Z3_theory_mk_sort")	
	Z3Sort theoryMkSort(Z3Context c, Z3Theory t, Z3Symbol s);	

	@NativeName("Z3_theory_mk_value")	
	Z3Ast theoryMkValue(Z3Context c, Z3Theory t, Z3Symbol n, Z3Sort s);

	@NativeName("Z3_theory_mk_constant")	
	Z3Ast theoryMkConstant(Z3Context c, Z3Theory t, Z3Symbol s, Z3Sort ty);

	@NativeName("Z3_theory_mk_func_decl")	
	Z3FuncDecl theoryMkFuncDecl(Z3Context c, Z3Theory t, Z3Symbol n, int domainSize, Z3Sort[] ds, Z3Sort r);

	@NativeName("Z3_theory_get_context")	
	Z3Context theoryGetContext(Z3Theory t);

	/**
	 * Each cb is a native function pointer that Z3 calls during search, so whatever backs it must
	 * stay reachable for as long as the theory exists.
	 */
	@NativeName("Z3_set_delete_callback")	
	void setDeleteCallback(Z3Theory t, Pointer cb);
	@NativeName("Z3_set_reduce_app_callback")	
	void setReduceAppCallback(Z3Theory t, Pointer cb);
	@NativeName("Z3_set_reduce_eq_callback")	
	void setReduceEqCallback(Z3Theory t, Pointer cb);
	@NativeName("Z3_set_reduce_distinct_callback")	
	void setReduceDistinctCallback(Z3Theory t, Pointer cb);
	@NativeName("Z3_set_new_app_callback")	
	void setNewAppCallback(Z3Theory t, Pointer cb);
	@NativeName("Z3_set_new_elem_callback")	
	void setNewElemCallback(Z3Theory t, Pointer cb);
	@NativeName("Z3_set_init_search_callback")	
	void setInitSearchCallback(Z3Theory t, Pointer cb);
	@NativeName("Z3_set_push_callback")	
	void setPushCallback(Z3Theory t, Pointer cb);
	@NativeName("Z3_set_pop_callback")	
	void setPopCallback(Z3Theory t, Pointer cb);
	@NativeName("Z3_set_restart_callback")	
	void setRestartCallback(Z3Theory t, Pointer cb);
	@NativeName("Z3_set_reset_callback")	
	void setResetCallback(Z3Theory t, Pointer cb);
	/**
	 * Called when the search has a full candidate assignment; the theory can assert more axioms or
	 * accept it.
	 */
	@NativeName("Z3_set_final_check_callback")	
	void setFinalCheckCallback(Z3Theory t,Pointer  cb);
	@NativeName("Z3_set_new_eq_callback")	
	void setNewEqCallback(Z3Theory t, Pointer cb);
	@NativeName("Z3_set_new_diseq_callback")	
	void setNewDiseqCallback(Z3Theory t, Pointer cb);
	@NativeName("Z3_set_new_assignment_callback")	
	void setNewAssignmentCallback(Z3Theory t, Pointer cb);
	@NativeName("Z3_set_new_relevant_callback")	
	void setNewRelevantCallback(Z3Theory t, Pointer cb);

	/**
	 * Adds an axiom from inside a callback; it joins the search in progress.
	 */
	@NativeName("Z3_theory_assert_axiom")	
	void theoryAssertAxiom(Z3Theory t, Z3Ast ax);

	@NativeName("Z3_theory_assume_eq")	
	void theoryAssumeEq(Z3Theory t, Z3Ast s, Z3Ast n);

	@NativeName("Z3_theory_enable_axiom_simplification")	
	void theoryEnableAxiomSimplification(Z3Theory t, int flag);

	/**
	 * Walks an equivalence class: start at the root and follow theoryGetEqcNext until it returns
	 * to the start, since the class is a circular list.
	 */
	@NativeName("Z3_theory_get_eqc_root")	
	Z3Ast theoryGetEqcRoot(Z3Theory t, Z3Ast n);

	@NativeName("Z3_theory_get_eqc_next")	
	Z3Ast theoryGetEqcNext(Z3Theory t, Z3Ast n);
	
	/**
	 * Parents are indexed from 0 to theoryGetNumParents - 1.
	 */
	@NativeName("Z3_theory_get_num_parents")	
	int theoryGetNumParents(Z3Theory t, Z3Ast n);
	
	@NativeName("Z3_theory_get_parent")	
	Z3Ast theoryGetParent(Z3Theory t, Z3Ast n, int i);

	@NativeName("Z3_theory_is_value")	
	int theoryIsValue(Z3Theory t, Z3Ast n);
	
	@NativeName("Z3_theory_is_decl")	
	int theoryIsDecl(Z3Theory t, Z3FuncDecl d);
	
	/**
	 * Elements and apps are indexed from 0 to their counts - 1.
	 */
	@NativeName("Z3_theory_get_num_elems")	
	int theoryGetNumElems(Z3Theory t);
	
	@NativeName("Z3_theory_get_elem")	
	Z3Ast theoryGetElem(Z3Theory t, int i);
	
	@NativeName("Z3_theory_get_num_apps")	
	int theoryGetNumApps(Z3Theory t);
	
	@NativeName("Z3_theory_get_app")	
	Z3Ast theoryGetApp(Z3Theory t, int i);


	// F I X P O I N T

	@NativeName("Z3_mk_fixedpoint")	
	Z3Fixedpoint mkFixedpoint(Z3Context c);
	
	/**
	 * Fixedpoint engines are reference-counted. Relations are registered, rules and facts added,
	 * and a query then answered.
	 */
	@NativeName("Z3_fixedpoint_inc_ref")	
	void fixedpointIncRef(Z3Context c, Z3Fixedpoint d);
	
	@NativeName("Z3_fixedpoint_dec_ref")	
	void fixedpointDecRef(Z3Context c, Z3Fixedpoint d);
	
	@NativeName("Z3_fixedpoint_add_rule")	
	void fixedpointAddRule(Z3Context c, Z3Fixedpoint d, Z3Ast rule, Z3Symbol name);

	/**
	 * args holds num_args unsigned values, one per column of relation r.
	 */
	@NativeName("Z3_fixedpoint_add_fact")	
	void	fixedpointAddFact(Z3Context c, Z3Fixedpoint d, Z3FuncDecl r, int num_args, int[] args);

	@NativeName("Z3_fixedpoint_assert")	
	void fixedpointAssert(Z3Context c, Z3Fixedpoint d, Z3Ast axiom);
	
	/**
	 * L_TRUE means the query is derivable, and fixedpointGetAnswer then gives the derivation.
	 * L_UNDEF comes with fixedpointGetReasonUnknown.
	 */
	@NativeName("Z3_fixedpoint_query")	
	Lbool fixedpointQuery(Z3Context c, Z3Fixedpoint d, Z3Ast query);
	
	@NativeName("Z3_fixedpoint_query_relations")	
	Lbool fixedpointQueryRelations(Z3Context c, Z3Fixedpoint d, int num_relations, Z3FuncDecl[] relations);

	@NativeName("Z3_fixedpoint_get_answer")	
	Z3Ast fixedpointGetAnswer(Z3Context c, Z3Fixedpoint d);
	
	@NativeName("Z3_fixedpoint_get_reason_unknown")	
	String fixedpointGetReasonUnknown(Z3Context c, Z3Fixedpoint d);
	
	@NativeName("Z3_fixedpoint_get_statistics")	
	Z3Stats fixedpointGetStatistics(Z3Context c, Z3Fixedpoint d);
	
	@NativeName("Z3_fixedpoint_register_relation")	
	void fixedpointRegisterRelation(Z3Context c, Z3Fixedpoint d, Z3FuncDecl f);
	
	/**
	 * relation_kinds holds num_relations symbols naming the storage kinds for f.
	 */
	@NativeName("Z3_fixedpoint_set_predicate_representation")	
	void fixedpointSetPredicateRepresentation(Z3Context c, Z3Fixedpoint d, Z3FuncDecl f, int num_relations, Z3Symbol[] relation_kinds);

	/**
	 * Returns a reference-counted vector of the rewritten rules.
	 */
	@NativeName("Z3_fixedpoint_simplify_rules")	
	Z3AstVector fixedpointSimplifyRules(Z3Context c, Z3Fixedpoint d, int num_rules, Z3Ast[] rules, int num_relations, Z3FuncDecl[] relations);
	
	@NativeName("Z3_fixedpoint_to_string")	
	String fixedpointToString(Z3Context c, Z3Fixedpoint d, int num_queries, Z3Ast[] queries);

	/**
	 * state is an opaque pointer passed back to the reduce callbacks registered next.
	 */
	@NativeName("Z3_fixedpoint_init")	
	void fixedpointInit(Z3Context c, Z3Fixedpoint d, Pointer state);

	@NativeName("Z3_fixedpoint_set_reduce_assign_callback")	
	void fixedpointSetReduceAssignCallback(Z3Context c, Z3Fixedpoint d, Pointer cb);

	@NativeName("Z3_fixedpoint_set_reduce_app_callback")	
	void fixedpointSetReduceAppCallback(Z3Context c, Z3Fixedpoint d, Pointer cb);


	// A S T   V E C T O R   A P I

	@NativeName("Z3_mk_ast_vector")	
	Z3AstVector mkAstVector(Z3Context c);

	/**
	 * Vectors from mkAstVector are reference-counted. Indices run from 0 to astVectorSize - 1, and
	 * astVectorResize changes that size.
	 */
	@NativeName("Z3_ast_vector_inc_ref")	
	void astVectorIncRef(Z3Context c, Z3AstVector v);

	@NativeName("Z3_ast_vector_dec_ref")	
	void astVectorDecRef(Z3Context c, Z3AstVector v);
	
	@NativeName("Z3_ast_vector_size")	
	int astVectorSize(Z3Context c, Z3AstVector v);
	
	@NativeName("Z3_ast_vector_get")	
	Z3Ast astVectorGet(Z3Context c, Z3AstVector v, int i);

	@NativeName("Z3_ast_vector_set")	
	void	astVectorSet(Z3Context c, Z3AstVector v, int idx, Z3Ast a);

	@NativeName("Z3_ast_vector_resize")	
	void	astVectorResize(Z3Context c, Z3AstVector v, int n);

	@NativeName("Z3_ast_vector_push")	
	void	astVectorPush(Z3Context c, Z3AstVector v, Z3Ast a);

	/**
	 * Copies every element from context s into context t.
	 */
	@NativeName("Z3_ast_vector_translate")	
	Z3AstVector astVectorTranslate(Z3Context s, Z3AstVector v, Z3Context t);
	
	@NativeName("Z3_ast_vector_to_string")	
	String astVectorToString(Z3Context c, Z3AstVector v);
	

	// A S T   M A P

	@NativeName("Z3_mk_ast_map")	
	Z3AstMap mkAstMap(Z3Context c);

	/**
	 * Term-to-term map, reference-counted like the vector.
	 */
	@NativeName("Z3_ast_map_inc_ref")	
	void astMapIncRef(Z3Context c, Z3AstMap m);

	@NativeName("Z3_ast_map_dec_ref")	
	void astMapDecRef(Z3Context c, Z3AstMap m);

	/**
	 * Check here before astMapFind; find on a key that is not in the map calls the error handler.
	 */
	@NativeName("Z3_ast_map_contains")	
	int astMapContains(Z3Context c, Z3AstMap m, Z3Ast k);
	
	@NativeName("Z3_ast_map_find")	
	Z3Ast astMapFind(Z3Context c, Z3AstMap m, Z3Ast k);
	
	@NativeName("Z3_ast_map_insert")	
	void astMapInsert(Z3Context c, Z3AstMap m, Z3Ast k, Z3Ast v);
	
	@NativeName("Z3_ast_map_erase")	
	void astMapErase(Z3Context c, Z3AstMap m, Z3Ast k);
	
	@NativeName("Z3_ast_map_reset")	
	void astMapReset(Z3Context c, Z3AstMap m);
	
	@NativeName("Z3_ast_map_size")	
	int astMapSize(Z3Context c, Z3AstMap m);
	
	/**
	 * The returned vector is reference-counted like any other.
	 */
	@NativeName("Z3_ast_map_keys")	
	Z3AstVector astMapKeys(Z3Context c, Z3AstMap m);
	
	@NativeName("Z3_ast_map_to_string")	
	String astMapToString(Z3Context c, Z3AstMap m);

	/**
	 * Create a Goal object. A goal is essentially a set of formulas. You should
	 * view a goal as a container of constraints that need to be satisfied in
	 * order to show that the original problem is SATISFIABLE. The tactics are
	 * used to transform a goal into a set of subgoals such that, if we can show
	 * that one of the subgoals is SATISFIABLE, then we can show that the
	 * original goal is SATISFIABLE.
	 *
	 * If {@code models} == {@code TRUE}, then the goal is
	 * use_models.
	 *
	 * If {@code cores} == {@code TRUE}, then the goal is use_cores.
	 *
	 * If {@code proofs} == {@code TRUE}, then the goal is produce_proofs. 
	 */
	@NativeName("Z3_mk_goal")	
	Z3Goal mkGoal(Z3Context c, int models, int cores, int proofs);

	/**
	 * Goals from mkGoal are reference-counted; formulas are asserted and a tactic applied.
	 */
	@NativeName("Z3_goal_inc_ref")	
	void goalIncRef(Z3Context c, Z3Goal g);

	@NativeName("Z3_goal_dec_ref")	
	void goalDecRef(Z3Context c, Z3Goal g);
	
	@NativeName("Z3_goal_precision")	
	GoalPrec goalPrecision(Z3Context c, Z3Goal g);
	
	@NativeName("Z3_goal_assert")	
	void goalAssert(Z3Context c, Z3Goal g, Z3Ast a);
	
	/**
	 * TRUE when the goal already contains false.
	 */
	@NativeName("Z3_goal_inconsistent")	
	int goalInconsistent(Z3Context c, Z3Goal g);
	
	@NativeName("Z3_goal_depth")	
	int goalDepth(Z3Context c, Z3Goal g);
	
	@NativeName("Z3_goal_reset")	
	void goalReset(Z3Context c, Z3Goal g);
	
	/**
	 * goalSize counts formulas, and goalNumExprs counts every subterm across them.
	 */
	@NativeName("Z3_goal_size")	
	int goalSize(Z3Context c, Z3Goal g);
	
	@NativeName("Z3_goal_formula")	
	Z3Ast goalFormula(Z3Context c, Z3Goal g, int idx);
	
	@NativeName("Z3_goal_num_exprs")	
	int goalNumExprs(Z3Context c, Z3Goal g);
	
	/**
	 * TRUE when tactics have already reduced the goal to empty (sat) or to false (unsat).
	 */
	@NativeName("Z3_goal_is_decided_sat")	
	int goalIsDecidedSat(Z3Context c, Z3Goal g);
	
	@NativeName("Z3_goal_is_decided_unsat")	
	int goalIsDecidedUnsat(Z3Context c, Z3Goal g);
	
	@NativeName("Z3_goal_translate")	
	Z3Goal goalTranslate(Z3Context c, Z3Goal g, Z3Context target);
	
	@NativeName("Z3_goal_to_string")	
	String goalToString(Z3Context c, Z3Goal g);

	// T A C T I C   A P I

	@NativeName("Z3_mk_tactic")	
	Z3Tactic mkTactic(Z3Context c, String name);
	
	/**
	 * Tactics come from mkTactic by name, with names listed by getNumTactics and getTacticName,
	 * and are combined by the calls below. Each combinator returns a new reference-counted tactic.
	 */
	@NativeName("Z3_tactic_inc_ref")	
	void tacticIncRef(Z3Context c, Z3Tactic t);

	@NativeName("Z3_tactic_dec_ref")	
	void tacticDecRef(Z3Context c, Z3Tactic g);

	@NativeName("Z3_mk_probe")	
	Z3Probe mkProbe(Z3Context c, String name);

	@NativeName("Z3_probe_inc_ref")	
	void probeIncRef(Z3Context c, Z3Probe p);
	
	@NativeName("Z3_probe_dec_ref")	
	void probeDecRef(Z3Context c, Z3Probe p);
	
	@NativeName("Z3_tactic_and_then")	
	Z3Tactic tacticAndThen(Z3Context c, Z3Tactic t1, Z3Tactic t2);
	
	@NativeName("Z3_tactic_or_else")	
	Z3Tactic tacticOrElse(Z3Context c, Z3Tactic t1, Z3Tactic t2);
	
	@NativeName("Z3_tactic_par_or")	
	Z3Tactic tacticParOr(Z3Context c, int num, Z3Tactic[] ts);
	
	@NativeName("Z3_tactic_par_and_then")	
	Z3Tactic tacticParAndThen(Z3Context c, Z3Tactic t1, Z3Tactic t2);
	
	/**
	 * ms is a limit in milliseconds; the tactic fails if it runs longer.
	 */
	@NativeName("Z3_tactic_try_for")	
	Z3Tactic tacticTryFor(Z3Context c, Z3Tactic t, int ms);
	
	@NativeName("Z3_tactic_when")	
	Z3Tactic tacticWhen(Z3Context c, Z3Probe p, Z3Tactic t);
	
	@NativeName("Z3_tactic_cond")	
	Z3Tactic tacticCond(Z3Context c, Z3Probe p, Z3Tactic t1, Z3Tactic t2);
	
	/**
	 * max bounds how many times t is applied.
	 */
	@NativeName("Z3_tactic_repeat")	
	Z3Tactic tacticRepeat(Z3Context c, Z3Tactic t, int max);
	
	@NativeName("Z3_tactic_skip")	
	Z3Tactic tacticSkip(Z3Context c);
	
	@NativeName("Z3_tactic_fail")	
	Z3Tactic tacticFail(Z3Context c);
	
	@NativeName("Z3_tactic_fail_if")	
	Z3Tactic tacticFailIf(Z3Context c, Z3Probe p);
	
	@NativeName("Z3_tactic_fail_if_not_decided")	
	Z3Tactic tacticFailIfNotDecided(Z3Context c);
	
	@NativeName("Z3_tactic_using_params")	
	Z3Tactic tacticUsingParams(Z3Context c, Z3Tactic t, Z3Params p);
	
	/**
	 * Probes compute a double from a goal. Comparisons and logical combinations treat non-zero as
	 * true, which tacticWhen, tacticCond and tacticFailIf use as conditions.
	 */
	@NativeName("Z3_probe_const")	
	Z3Probe	probeConst(Z3Context c, double val);
	
	@NativeName("Z3_probe_lt")	
	Z3Probe probeLt(Z3Context c, Z3Probe p1, Z3Probe p2);
	
	@NativeName("Z3_probe_gt")	
	Z3Probe probeGt(Z3Context c, Z3Probe p1, Z3Probe p2);
	
	@NativeName("Z3_probe_le")	
	Z3Probe probeLe(Z3Context c, Z3Probe p1, Z3Probe p2);
	
	@NativeName("Z3_probe_ge")	
	Z3Probe probeGe(Z3Context c, Z3Probe p1, Z3Probe p2);
	
	@NativeName("Z3_probe_eq")	
	Z3Probe probeEq(Z3Context c, Z3Probe p1, Z3Probe p2);
	
	@NativeName("Z3_probe_and")	
	Z3Probe	probeAnd(Z3Context c, Z3Probe p1, Z3Probe p2);
	
	@NativeName("Z3_probe_or")	
	Z3Probe probeOr(Z3Context c, Z3Probe p1, Z3Probe p2);
	
	@NativeName("Z3_probe_not")	
	Z3Probe probeNot(Z3Context c, Z3Probe p);
	
	@NativeName("Z3_get_num_tactics")	
	int getNumTactics(Z3Context c);
	
	@NativeName("Z3_get_tactic_name")	
	String getTacticName(Z3Context c, int i);
	
	@NativeName("Z3_get_num_probes")	
	int getNumProbes(Z3Context c);
	
	@NativeName("Z3_get_probe_name")	
	String getProbeName(Z3Context c, int i);

	@NativeName("Z3_tactic_get_help")	
	String tacticGetHelp(Z3Context c, Z3Tactic t);

	@NativeName("Z3_tactic_get_descr")	
	String tacticGetDescr(Z3Context c, String name);

	@NativeName("Z3_probe_get_descr")	
	String probeGetDescr(Z3Context c, String name);

	/**
	 * Returns the probe's number for g.
	 */
	@NativeName("Z3_probe_apply")	
	double probeApply(Z3Context c, Z3Probe p, Z3Goal g);

	/**
	 * Subgoals are read with applyResultGetNumSubgoals and applyResultGetSubgoal;
	 * applyResultConvertModel maps a model of subgoal i back to the original goal.
	 */
	@NativeName("Z3_tactic_apply")	
	Z3ApplyResult	tacticApply(Z3Context c, Z3Tactic t, Z3Goal g);
	
	@NativeName("Z3_tactic_apply_ex")	
	Z3ApplyResult tacticApplyEx(Z3Context c, Z3Tactic t, Z3Goal g, Z3Params p);
	
	@NativeName("Z3_apply_result_inc_ref")	
	void applyResultIncRef(Z3Context c, Z3ApplyResult r);
	
	@NativeName("Z3_apply_result_dec_ref")	
	void applyResultDecRef(Z3Context c, Z3ApplyResult r);
	
	@NativeName("Z3_apply_result_to_string")	
	String applyResultToString(Z3Context c, Z3ApplyResult r);
	
	@NativeName("Z3_apply_result_get_num_subgoals")	
	int applyResultGetNumSubgoals(Z3Context c, Z3ApplyResult r);
	
	@NativeName("Z3_apply_result_get_subgoal")	
	Z3Goal applyResultGetSubgoal(Z3Context c, Z3ApplyResult r, int i);
	
	@NativeName("Z3_apply_result_convert_model")	
	Z3Model applyResultConvertModel(Z3Context c, Z3ApplyResult r, int i, Z3Model m);
	
	// S O L V E R
	@NativeName("Z3_mk_solver")	
	Z3Solver mkSolver(Z3Context c);
	
	/**
	 * Alternatives to mkSolver: a plain solver, one for a named logic such as QF_BV, and one that
	 * runs a given tactic.
	 */
	@NativeName("Z3_mk_simple_solver")	
	Z3Solver mkSimpleSolver(Z3Context c);
	
	@NativeName("Z3_mk_solver_for_logic")	
	Z3Solver mkSolverForLogic(Z3Context c, Z3Symbol logic);
	
	@NativeName("Z3_mk_solver_from_tactic")	
	Z3Solver mkSolverFromTactic(Z3Context c, Z3Tactic t);
	
	@NativeName("Z3_solver_get_help")	
	String solverGetHelp(Z3Context c, Z3Solver s);
	
	@NativeName("Z3_solver_set_params")	
	void solverSetParams(Z3Context c, Z3Solver s, Z3Params p);
	
	@NativeName("Z3_solver_inc_ref")	
	void solverIncRef(Z3Context c, Z3Solver s);
	
	@NativeName("Z3_solver_dec_ref")	
	void solverDecRef(Z3Context c, Z3Solver s);
	
	/**
	 * Each push opens a scope. After push, assert x > 0, push, assert x < 0, a pop of 1 leaves
	 * only x > 0; n must not exceed solverGetNumScopes.
	 */
	@NativeName("Z3_solver_push")	
	void solverPush(Z3Context c, Z3Solver s);
	
	@NativeName("Z3_solver_pop")	
	void solverPop(Z3Context c, Z3Solver s, int n);
	
	/**
	 * Drops every assertion and scope, leaving the solver as new.
	 */
	@NativeName("Z3_solver_reset")	
	void solverReset(Z3Context c, Z3Solver s);
	
	@NativeName("Z3_solver_get_num_scopes")	
	int solverGetNumScopes(Z3Context c, Z3Solver s);
	
	@NativeName("Z3_solver_assert")	
	void solverAssert(Z3Context c, Z3Solver s, Z3Ast ast);
	
	@NativeName("Z3_solver_get_assertions")	
	Z3AstVector solverGetAssertions(Z3Context c, Z3Solver s);
	
	/**
	 * L_TRUE leads to solverGetModel; L_FALSE to solverGetUnsatCore or, when proofs are on,
	 * solverGetProof; L_UNDEF to solverGetReasonUnknown.
	 */
	@NativeName("Z3_solver_check")	
	Lbool solverCheck(Z3Context c, Z3Solver s);
	
	/**
	 * Assumptions are Boolean literals checked for this call only; on L_FALSE the unsat core lists
	 * the ones that were needed.
	 */
	@NativeName("Z3_solver_check_assumptions")	
	Lbool solverCheckAssumptions(Z3Context c, Z3Solver s, int num_assumptions, Z3Ast[] assumptions);
	
	/**
	 * The model needs modelIncRef to stay valid across later solver calls.
	 */
	@NativeName("Z3_solver_get_model")	
	Z3Model solverGetModel(Z3Context c, Z3Solver s);
	
	@NativeName("Z3_solver_get_proof")	
	Z3Ast solverGetProof(Z3Context c, Z3Solver s);
	
	@NativeName("Z3_solver_get_unsat_core")	
	Z3AstVector solverGetUnsatCore(Z3Context c, Z3Solver s);
	
	@NativeName("Z3_solver_get_reason_unknown")	
	String solverGetReasonUnknown(Z3Context c, Z3Solver s);
	
	/**
	 * Stats are reference-counted. Entries run from 0 to statsSize - 1, and statsIsUint or
	 * statsIsDouble picks the reader for each.
	 */
	@NativeName("Z3_solver_get_statistics")	
	Z3Stats solverGetStatistics(Z3Context c, Z3Solver s);

	@NativeName("Z3_solver_to_string")	
	String solverToString(Z3Context c, Z3Solver s);
	
	@NativeName("Z3_stats_to_string")	
	String statsToString(Z3Context c, Z3Stats s);
	
	@NativeName("Z3_stats_inc_ref")	
	void statsIncRef(Z3Context c, Z3Stats s);
	
	@NativeName("Z3_stats_dec_ref")	
	void statsDecRef(Z3Context c, Z3Stats s);
	
	@NativeName("Z3_stats_size")	
	int statsSize(Z3Context c, Z3Stats s);
	
	@NativeName("Z3_stats_get_key")	
	String statsGetKey(Z3Context c, Z3Stats s, int idx);

	@NativeName("Z3_stats_is_uint")	
	int statsIsUint(Z3Context c, Z3Stats s, int idx);
	
	@NativeName("Z3_stats_is_double")	
	int statsIsDouble(Z3Context c, Z3Stats s, int idx);
	
	/**
	 * An unsigned C value held in a Java int: 3000000000 comes back as -1294967296, and
	 * Integer.toUnsignedLong recovers it.
	 */
	@NativeName("Z3_stats_get_uint_value")	
	int statsGetUintValue(Z3Context c, Z3Stats s, int idx);
	
	@NativeName("Z3_stats_get_double_value")	
	double statsGetDoubleValue(Z3Context c, Z3Stats s, int idx);
	
	// Interface to old Z3 API
	//
	// The procedures in this section are for backward compatibility only.
	//

	@NativeName("Z3_mk_injective_function")	
	Z3FuncDecl mkInjectiveFunction(Z3Context c, Z3Symbol s, int domainSize, Z3Sort[] domain, Z3Sort range);
	
	/**
	 * Calls from here on work on assertions held by the context itself rather than a Z3Solver.
	 * setLogic returns TRUE when the logic name is known.
	 */
	@NativeName("Z3_set_logic")	
	int setLogic(Z3Context c, String logic);

	/**
   * Create a backtracking point.
   */
	@NativeName("Z3_push")
	void push(Z3Context c);

	/**
   * Backtrack {@code i} backtracking points.
   */
	@NativeName("Z3_pop")
	void pop(Z3Context c, int i);

	/**
   * Return the current number of backtracking points.
   */
	@NativeName("Z3_get_num_scopes")
	int getNumScopes(Z3Context c);

	/**
   * Persist AST through backtracking points.
   */
	@NativeName("Z3_persist_ast")
	void	persistAst(Z3Context c, Z3Ast a, int num_scopes);

  /* Compatibility layer. */

  /**
   * Assert a constraint into the logical context.
   */
	@NativeName("Z3_assert_cnstr")
	 void assertCnstr(Z3Context c, Z3Ast a);

  /**
   * Check whether the given logical context is consistent or not.
   *
   * \remark Model is always generated if the problem is consistent.
   */
	@NativeName("Z3_check_and_get_model")
	Lbool checkAndGetModel(Z3Context c, Pointer m);

	/**
	 * Same verdict as checkAndGetModel, without building a model.
	 */
	@NativeName("Z3_check")
	Lbool check(Z3Context c);

	/**
	 * m, proof and core_size are out-pointers. core needs room for num_assumptions entries, the
	 * largest size the core can have.
	 */
	@NativeName("Z3_check_assumptions")
	Lbool	checkAssumptions(Z3Context c, int num_assumptions, Z3Ast[] assumptions, Pointer m, Pointer proof, Pointer core_size, Z3Ast[] core);

	/**
	 * class_ids receives one id per term, and terms with the same id are equal under the current
	 * assertions.
	 */
	@NativeName("Z3_get_implied_equalities")
	Lbool getImpliedEqualities(Z3Context c, int num_terms, Z3Ast[] terms, int[] class_ids);

	/**
	 * Models from the compatibility checks are freed here instead of by reference count.
	 */
	@NativeName("Z3_del_model")
  void	delModel(Z3Context c, Z3Model m); 

	/**
	 * For another thread to stop a running compatibility check.
	 */
	@NativeName("Z3_soft_check_cancel")
  void softCheckCancel(Z3Context c);
	
	@NativeName("Z3_get_search_failure")
  SearchFailure getSearchFailure(Z3Context context);
	
	/**
	 * is_pos TRUE marks a positive label.
	 */
	@NativeName("Z3_mk_label")	
	Z3Ast mkLabel(Z3Context c, Z3Symbol s, int is_pos, Z3Ast f);
	
	/**
	 * Each Z3Literals from these three calls is released with delLiterals and indexed from 0 to
	 * getNumLiterals - 1.
	 */
	@NativeName("Z3_get_relevant_labels")	
	Z3Literals getRelevantLabels(Z3Context c);
	
	@NativeName("Z3_get_relevant_literals")	
	Z3Literals getRelevantLiterals(Z3Context c);
	
	@NativeName("Z3_get_guessed_literals")	
	Z3Literals getGuessedLiterals(Z3Context c);

	@NativeName("Z3_del_literals")	
	void delLiterals(Z3Context c, Z3Literals lbls);
	
	@NativeName("Z3_get_num_literals")	
	int getNumLiterals(Z3Context c, Z3Literals lbls);
		
	@NativeName("Z3_get_label_symbol")	
	Z3Symbol getLabelSymbol(Z3Context c, Z3Literals lbls, int idx);

	@NativeName("Z3_get_literal")	
	Z3Ast	getLiteral(Z3Context c, Z3Literals lbls, int i);
	
	@NativeName("Z3_disable_literal")	
	void disableLiteral(Z3Context c, Z3Literals lbls, int i);

	/**
	 * Adds a clause that forbids the combination of literals not disabled with disableLiteral, so
	 * the next check must find a different one.
	 */
	@NativeName("Z3_block_literals")	
	void blockLiterals(Z3Context c, Z3Literals lbls);
	
	/**
	 * Constants and functions are indexed from 0 to their counts - 1.
	 */
	@NativeName("Z3_get_model_num_constants")	
	int getModelNumConstants(Z3Context c, Z3Model m);
	
	@NativeName("Z3_get_model_constant")	
	Z3FuncDecl getModelConstant(Z3Context c, Z3Model m, int i);	
	
	@NativeName("Z3_get_model_num_funcs")	
	int getModelNumFuncs(Z3Context c, Z3Model m);
	
	@NativeName("Z3_get_model_func_decl")	
	Z3FuncDecl getModelFuncDecl(Z3Context c, Z3Model m, int i);
	
	@NativeName("Z3_eval_func_decl")	
	int	evalFuncDecl(Z3Context c, Z3Model m, Z3FuncDecl decl, Pointer v);

	/**
	 * num_entries receives the entry count used to size indices and values for getArrayValue.
	 */
	@NativeName("Z3_is_array_value")	
	int	isArrayValue(Z3Context c, Z3Model m, Z3Ast a, Pointer num_entries);
	
	/**
	 * indices and values need num_entries slots each; else_value receives the default value.
	 */
	@NativeName("Z3_get_array_value")	
	void	getArrayValue(Z3Context c, Z3Model m, Z3Ast a, int num_entries, Z3Ast[] indices, Z3Ast[] values, Pointer else_value);
	
	@NativeName("Z3_get_model_func_else")	
	Z3Ast getModelFuncElse(Z3Context c, Z3Model m, int i);
	
	/**
	 * i selects the function and j the entry within it, each below its count.
	 */
	@NativeName("Z3_get_model_func_num_entries")	
	int getModelFuncNumEntries(Z3Context c, Z3Model m, int i);
	
	@NativeName("Z3_get_model_func_entry_num_args")	
	int getModelFuncEntryNumArgs(Z3Context c, Z3Model m, int i, int j);
	
	@NativeName("Z3_get_model_func_entry_arg")	
	Z3Ast getModelFuncEntryArg(Z3Context c, Z3Model m, int i, int j, int k);
	
	@NativeName("Z3_get_model_func_entry_value")	
	Z3Ast	getModelFuncEntryValue(Z3Context c, Z3Model m, int i, int j);
	
	/**
	 * v receives the value when the result is TRUE; evalDecl does the same for decl applied to
	 * num_args arguments.
	 */
	@NativeName("Z3_eval")	
	int eval(Z3Context c, Z3Model m, Z3Ast t, Pointer v);
	
	@NativeName("Z3_eval_decl")	
	int evalDecl(Z3Context c, Z3Model m, Z3FuncDecl decl, int num_args, Z3Ast[] args, Pointer v);


	/**
	 * Text of the context's current assertions and scopes.
	 */
	@NativeName("Z3_context_to_string")	
	String contextToString(Z3Context c);
	
	@NativeName("Z3_statistics_to_string")	
	String statisticsToString(Z3Context c);
	

	/**
	 * Returns a term built from the literals assigned by the last compatibility check.
	 */
	@NativeName("Z3_get_context_assignment")	
	Z3Ast	getContextAssignment(Z3Context c);
	
}
