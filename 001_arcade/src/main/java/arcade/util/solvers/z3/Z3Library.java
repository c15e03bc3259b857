/*
 * Binds the native z3 solver library through JNA. Each abstract method is matched to the C
 * function named in its NativeName annotation by NativeNameAnnotationFunctionMapper. The handle
 * classes extending PointerType carry native addresses between calls, and Java never reads what
 * they point to. Enums that implement NativeEnum cross the boundary as plain ints, and
 * EnumConverter, registered on a DefaultTypeMapper, translates them in both directions.
 * JnaInstanceCreator loads the library once into INSTANCE and wraps it in a dynamic proxy, so
 * every call except interrupt and softCheckCancel takes one shared lock. Callers go through
 * INSTANCE, create a context first, and pass it as the leading argument to most other calls.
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
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Extending JNA's Library marker lets Native.loadLibrary generate an implementation whose methods
 * forward to native symbols; the nested handle, enum and helper types live here so they share the
 * binding's namespace.
 */
interface Z3Library extends Library {
    /**
     * The interface is initialized, and the library loaded, on the first access to this field, not
     * on reading TRUE or FALSE, since those are compile-time constants copied to their use sites;
     * if the z3 library cannot be found, Native.loadLibrary throws UnsatisfiedLinkError during
     * that initialization and the interface cannot be used afterwards.
     */
    Z3Library INSTANCE = Z3Library.JnaInstanceCreator.createInstance();

    /**
     * Native booleans in this binding travel as plain ints, so int parameters such as isSigned,
     * isForall, modelCompletion or the mkGoal flags take TRUE or FALSE, and int results of
     * predicate calls such as isApp or isEqSort are compared against these values.
     */
    int TRUE = 1;
    int FALSE = 0;

    /**
     * A config is only needed while a context is built: settings made with setParamValue before
     * mkContext or mkContextRc apply to that context, after which delConfig can free the config
     * without affecting the context.
     */
    @NativeName("Z3_mk_config")
    Z3Config mkConfig();

    @NativeName("Z3_del_config")
    void delConfig(Z3Config c);

    @NativeName("Z3_set_param_value")
    void setParamValue(Z3Config c, String paramId, String paramValue);

    /**
     * In a context from mkContext the native side manages AST lifetimes itself, while in one from
     * mkContextRc each AST a caller keeps must be held with incRef and released with decRef;
     * models, solvers, goals and the other counted handles use their own inc and dec calls in
     * either kind.
     */
    @NativeName("Z3_mk_context")
    Z3Context mkContext(Z3Config c);

    @NativeName("Z3_mk_context_rc")
    Z3Context mkContextRc(Z3Config c);

    /**
     * Deleting a context invalidates every handle created in it, including sorts, ASTs, solvers
     * and models, so all wrappers holding them must be out of use first; a later call with one of
     * them reads freed native memory.
     */
    @NativeName("Z3_del_context")
    void delContext(Z3Context c);

    /**
     * Each incRef must be matched by exactly one decRef with the same context, or the node either
     * leaks or is freed while still referenced elsewhere.
     */
    @NativeName("Z3_inc_ref")
    void incRef(Z3Context c, Z3Ast a);

    @NativeName("Z3_dec_ref")
    void decRef(Z3Context c, Z3Ast a);

    @NativeName("Z3_update_param_value")
    void updateParamValue(Z3Context c, String paramId, String paramValue);

    /**
     * paramValue is an out-parameter: the native side stores a pointer to a string there, so the
     * caller passes memory at least one native pointer wide and reads the string only when the int
     * result is TRUE.
     */
    @NativeName("Z3_get_param_value")
    int getParamValue(Z3Context c, String paramId, Pointer paramValue);

    /**
     * Unlike other calls through INSTANCE, this does not take the shared lock set up in
     * createInstance, so it can run while another call is in progress.
     */
    @NativeName("Z3_interrupt")
    void interrupt(Z3Context c);

    /**
     * Params are reference counted like ASTs, so a fresh params object is held with paramsIncRef
     * and released with paramsDecRef in the same context; the setters below take keys as Z3Symbol
     * values from mkStringSymbol, not as Java strings.
     */
    @NativeName("Z3_mk_params")
    Z3Params mkParams(Z3Context c);

    @NativeName("Z3_params_inc_ref")
    void paramsIncRef(Z3Context c, Z3Params p);

    @NativeName("Z3_params_dec_ref")
    void paramsDecRef(Z3Context c, Z3Params p);

    /**
     * v carries TRUE or FALSE rather than a Java boolean, because the binding passes native
     * booleans as int.
     */
    @NativeName("Z3_params_set_bool")
    void paramsSetBool(Z3Context c, Z3Params p, Z3Symbol k, int v);

    /**
     * The native parameter is unsigned while the Java type is int, so values above
     * Integer.MAX_VALUE are passed by their bit pattern; for example 3000000000 goes in as
     * 3000000000 - 4294967296 = -1294967296.
     */
    @NativeName("Z3_params_set_uint")
    void paramsSetUint(Z3Context c, Z3Params p, Z3Symbol k, int v);

    @NativeName("Z3_params_set_double")
    void paramsSetDouble(Z3Context c, Z3Params p, Z3Symbol k, double v);

    @NativeName("Z3_params_set_symbol")
    void paramsSetSymbol(Z3Context c, Z3Params p, Z3Symbol k, Z3Symbol v);

    @NativeName("Z3_params_to_string")
    String paramsToString(Z3Context c, Z3Params p);

    /**
     * getSymbolKind reports which of these two constructors made a symbol, and only the matching
     * getSymbolInt or getSymbolString should be used to read it back.
     */
    @NativeName("Z3_mk_int_symbol")
    Z3Symbol mkIntSymbol(Z3Context c, int i);

    @NativeName("Z3_mk_string_symbol")
    Z3Symbol mkStringSymbol(Z3Context c, String s);

    @NativeName("Z3_mk_uninterpreted_sort")
    Z3Sort mkUninterpretedSort(Z3Context c, Z3Symbol s);

    @NativeName("Z3_mk_bool_sort")
    Z3Sort mkBoolSort(Z3Context c);

    @NativeName("Z3_mk_int_sort")
    Z3Sort mkIntSort(Z3Context c);

    @NativeName("Z3_mk_real_sort")
    Z3Sort mkRealSort(Z3Context c);

    /**
     * sz is the bit width: a sort of width 8 holds 0..255 when its values are read unsigned and
     * -128..127 when read signed, and getBvSortSize returns the width again.
     */
    @NativeName("Z3_mk_bv_sort")
    Z3Sort mkBvSort(Z3Context c, int sz);

    /**
     * size counts the elements and is a long to match the native 64-bit parameter;
     * getFiniteDomainSortSize later writes that count into an out-parameter rather than returning
     * it.
     */
    @NativeName("Z3_mk_finite_domain_sort")
    Z3Sort mkFiniteDomainSort(Z3Context c, Z3Symbol name, long size);

    @NativeName("Z3_mk_array_sort")
    Z3Sort mkArraySort(Z3Context c, Z3Sort domain, Z3Sort range);

    /**
     * mkTupleDecl is an out-parameter receiving the constructor declaration, and projDecls must
     * have room for numFields entries that the native side fills with one projection per field, in
     * the same order as fieldNames and fieldSorts.
     */
    @NativeName("Z3_mk_tuple_sort")
    Z3Sort mkTupleSort(Z3Context c, Z3Symbol mkTupleName, int numFields, Z3Symbol[] fieldNames,
                       Z3Sort[] fieldSorts, Pointer mkTupleDecl, Z3FuncDecl[] projDecls);

    /**
     * enumConsts and enumTesters are filled by the native side, each with numElements entries: one
     * constant per name and one recognizer that tests for it, index for index with enumNames.
     */
    @NativeName("Z3_mk_enumeration_sort")
    Z3Sort mkEnumerationSort(Z3Context c, Z3Symbol name, int numElements, Z3Symbol[] enumNames,
                             Z3FuncDecl[] enumConsts, Z3FuncDecl[] enumTesters);

    /**
     * All six Pointer arguments are out-parameters, each with room for one native handle,
     * receiving in order the declarations for nil, the nil test, cons, the cons test, head and
     * tail.
     */
    @NativeName("Z3_mk_list_sort")
    Z3Sort mkListSort(Z3Context c, Z3Symbol name, Z3Sort elemSort, Pointer nilDecl, Pointer isNilDecl,
                      Pointer consDecl, Pointer isConsDecl, Pointer headDecl, Pointer tailDecl);

    /**
     * sorts points to numFields sort handles; for a field whose entry there is null, the matching
     * sortRefs entry names which of the datatypes being declared together it refers to, which is
     * how a field can point back to its own type.
     */
    @NativeName("Z3_mk_constructor")
    Z3Constructor mkConstructor(Z3Context c, Z3Symbol name, Z3Symbol recognizer, int numFields,
                                Z3Symbol[] fieldNames, Pointer sorts, int[] sortRefs);

    /**
     * A constructor is a builder: it is consumed by mkDatatype or mkConstructorList, can still be
     * read with queryConstructor once the datatype exists, and is freed here by hand because it
     * has no reference count.
     */
    @NativeName("Z3_del_constructor")
    void delConstructor(Z3Context c, Z3Constructor constr);

    @NativeName("Z3_mk_datatype")
    Z3Sort mkDatatype(Z3Context c, Z3Symbol name, int numConstructors, Z3Constructor[] constructors);

    @NativeName("Z3_mk_constructor_list")
    Z3ConstructorList mkConstructorList(Z3Context c, int numConstructors, Z3Constructor[] constructors);

    @NativeName("Z3_del_constructor_list")
    void delConstructorList(Z3Context c, Z3ConstructorList clist);

    /**
     * Declares numSorts mutually recursive datatypes at once: sorts is an output array of numSorts
     * entries that receives the new sorts, and constructorLists supplies one list per name in the
     * same order.
     */
    @NativeName("Z3_mk_datatypes")
    void mkDatatypes(Z3Context c, int numSorts, Z3Symbol[] sortNames, Z3Sort[] sorts,
                     Z3ConstructorList[] constructorLists);

    /**
     * constructor and tester are out-parameters each receiving one declaration, and accessors must
     * hold numFields entries, filled in field order; this only works after constr has been used to
     * build a datatype.
     */
    @NativeName("Z3_query_constructor")
    void queryConstructor(Z3Context c, Z3Constructor constr, int numFields, Pointer constructor,
                          Pointer tester, Z3FuncDecl[] accessors);

    /**
     * domainSize is how many entries are read from domain; a size of 0 declares a constant, the
     * same thing mkConst builds from a symbol and sort.
     */
    @NativeName("Z3_mk_func_decl")
    Z3FuncDecl mkFuncDecl(Z3Context c, Z3Symbol s, int domainSize, Z3Sort[] domain, Z3Sort range);

    /**
     * numArgs must equal the arity of d, and only the first numArgs entries of args are read, each
     * of which must have the sort d expects in that position.
     */
    @NativeName("Z3_mk_app")
    Z3Ast mkApp(Z3Context c, Z3FuncDecl d, int numArgs, Z3Ast[] args);

    @NativeName("Z3_mk_const")
    Z3Ast mkConst(Z3Context c, Z3Symbol s, Z3Sort ty);

    /**
     * The name is built from prefix so that it cannot collide with any other declaration in the
     * context, unlike mkFuncDecl, where the same name and signature give the same declaration.
     */
    @NativeName("Z3_mk_fresh_func_decl")
    Z3FuncDecl mkFreshFuncDecl(Z3Context c, String prefix, int domainSize, Z3Sort[] domain, Z3Sort range);

    @NativeName("Z3_mk_fresh_const")
    Z3Ast mkFreshConst(Z3Context c, String prefix, Z3Sort ty);

    @NativeName("Z3_mk_true")
    Z3Ast mkTrue(Z3Context c);

    @NativeName("Z3_mk_false")
    Z3Ast mkFalse(Z3Context c);

    @NativeName("Z3_mk_eq")
    Z3Ast mkEq(Z3Context c, Z3Ast a, Z3Ast b);

    /**
     * The result holds when all numArgs terms are pairwise unequal; with two arguments it means
     * the same as the negation of mkEq on them.
     */
    @NativeName("Z3_mk_distinct")
    Z3Ast mkDistinct(Z3Context c, int numArgs, Z3Ast[] args);

    @NativeName("Z3_mk_not")
    Z3Ast mkNot(Z3Context c, Z3Ast a);

    /**
     * t1 must be Boolean, and t2 and t3 must share a sort, which the result takes.
     */
    @NativeName("Z3_mk_ite")
    Z3Ast mkIte(Z3Context c, Z3Ast t1, Z3Ast t2, Z3Ast t3);

    @NativeName("Z3_mk_iff")
    Z3Ast mkIff(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_implies")
    Z3Ast mkImplies(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_xor")
    Z3Ast mkXor(Z3Context c, Z3Ast t1, Z3Ast t2);

    /**
     * All args must be Boolean; numArgs selects how many leading entries are combined, so a longer
     * array may be passed with a smaller count.
     */
    @NativeName("Z3_mk_and")
    Z3Ast mkAnd(Z3Context c, int numArgs, Z3Ast[] args);

    @NativeName("Z3_mk_or")
    Z3Ast mkOr(Z3Context c, int numArgs, Z3Ast[] args);

    /**
     * The terms are combined left to right, so for sub with args a, b, c the result is a - b - c.
     */
    @NativeName("Z3_mk_add")
    Z3Ast mkAdd(Z3Context c, int numArgs, Z3Ast[] args);

    @NativeName("Z3_mk_mul")
    Z3Ast mkMul(Z3Context c, int numArgs, Z3Ast[] args);

    @NativeName("Z3_mk_sub")
    Z3Ast mkSub(Z3Context c, int numArgs, Z3Ast[] args);

    @NativeName("Z3_mk_unary_minus")
    Z3Ast mkUnaryMinus(Z3Context c, Z3Ast arg);

    /**
     * On Int arguments this is integer division and on Real arguments real division; division by
     * zero is not an error but gives a value the solver is free to choose.
     */
    @NativeName("Z3_mk_div")
    Z3Ast mkDiv(Z3Context c, Z3Ast arg1, Z3Ast arg2);

    /**
     * For Int arguments the result of mod is never negative, following SMT-LIB: -7 mod 2 is 1,
     * because -7 = 2 * -4 + 1.
     */
    @NativeName("Z3_mk_mod")
    Z3Ast mkMod(Z3Context c, Z3Ast arg1, Z3Ast arg2);

    @NativeName("Z3_mk_rem")
    Z3Ast mkRem(Z3Context c, Z3Ast arg1, Z3Ast arg2);

    @NativeName("Z3_mk_power")
    Z3Ast mkPower(Z3Context c, Z3Ast arg1, Z3Ast arg2);

    @NativeName("Z3_mk_lt")
    Z3Ast mkLt(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_le")
    Z3Ast mkLe(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_gt")
    Z3Ast mkGt(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_ge")
    Z3Ast mkGe(Z3Context c, Z3Ast t1, Z3Ast t2);

    /**
     * int2real converts exactly, while real2int rounds toward negative infinity, so 2.5 becomes 2
     * and -2.5 becomes -3; isInt holds only for reals with no fractional part.
     */
    @NativeName("Z3_mk_int2real")
    Z3Ast mkInt2real(Z3Context c, Z3Ast t1);

    @NativeName("Z3_mk_real2int")
    Z3Ast mkReal2int(Z3Context c, Z3Ast t1);

    @NativeName("Z3_mk_is_int")
    Z3Ast mkIsInt(Z3Context c, Z3Ast t1);

    /**
     * The reductions below give a bit-vector one bit wide, not a Boolean: for #b1101, redand is
     * #b0 because one bit is clear, and redor is #b1.
     */
    @NativeName("Z3_mk_bvnot")
    Z3Ast mkBvnot(Z3Context c, Z3Ast t1);

    @NativeName("Z3_mk_bvredand")
    Z3Ast mkBvredand(Z3Context c, Z3Ast t1);

    @NativeName("Z3_mk_bvredor")
    Z3Ast mkBvredor(Z3Context c, Z3Ast t1);

    /**
     * Both operands must have the same width, and the result keeps it; the comparisons further
     * down return Boolean terms instead.
     */
    @NativeName("Z3_mk_bvand")
    Z3Ast mkBvand(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_bvor")
    Z3Ast mkBvor(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_bvxor")
    Z3Ast mkBvxor(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_bvnand")
    Z3Ast mkBvnand(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_bvnor")
    Z3Ast mkBvnor(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_bvxnor")
    Z3Ast mkBvxnor(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_bvneg")
    Z3Ast mkBvneg(Z3Context c, Z3Ast t1);

    @NativeName("Z3_mk_bvadd")
    Z3Ast mkBvadd(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_bvsub")
    Z3Ast mkBvsub(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_bvmul")
    Z3Ast mkBvmul(Z3Context c, Z3Ast t1, Z3Ast t2);

    /**
     * udiv reads operands as unsigned and sdiv as two's-complement: for 8-bit 0xFE divided by 2,
     * udiv gives 127 (0x7F), while sdiv reads 0xFE as -2 and gives -1 (0xFF).
     */
    @NativeName("Z3_mk_bvudiv")
    Z3Ast mkBvudiv(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_bvsdiv")
    Z3Ast mkBvsdiv(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_bvurem")
    Z3Ast mkBvurem(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_bvsrem")
    Z3Ast mkBvsrem(Z3Context c, Z3Ast t1, Z3Ast t2);

    /**
     * srem takes the sign of the dividend and smod the sign of the divisor, so for -7 and 2 at any
     * width large enough, srem gives -1 and smod gives 1.
     */
    @NativeName("Z3_mk_bvsmod")
    Z3Ast mkBvsmod(Z3Context c, Z3Ast t1, Z3Ast t2);

    /**
     * Unsigned and signed comparisons disagree once the top bit is set: at width 8, 0x80 is 128
     * unsigned but -128 signed, so ult(0x01, 0x80) holds while slt(0x01, 0x80) does not.
     */
    @NativeName("Z3_mk_bvult")
    Z3Ast mkBvult(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_bvslt")
    Z3Ast mkBvslt(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_bvule")
    Z3Ast mkBvule(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_bvsle")
    Z3Ast mkBvsle(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_bvuge")
    Z3Ast mkBvuge(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_bvsge")
    Z3Ast mkBvsge(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_bvugt")
    Z3Ast mkBvugt(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_bvsgt")
    Z3Ast mkBvsgt(Z3Context c, Z3Ast t1, Z3Ast t2);

    /**
     * The result width is the sum of both widths, with t1 in the high bits, so an 8-bit t1 and a
     * 4-bit t2 give a 12-bit vector.
     */
    @NativeName("Z3_mk_concat")
    Z3Ast mkConcat(Z3Context c, Z3Ast t1, Z3Ast t2);

    /**
     * Bits high down to low, inclusive, are kept, so the width is high - low + 1; extracting 7..0
     * from a 32-bit value gives its low byte as 8 bits. high must be below the width of t1 and not
     * below low.
     */
    @NativeName("Z3_mk_extract")
    Z3Ast mkExtract(Z3Context c, int high, int low, Z3Ast t1);

    /**
     * i is the number of bits added, not the final width: extending 8-bit 0x80 by 8 gives 16-bit
     * 0xFF80 with the sign form and 0x0080 with the zero form.
     */
    @NativeName("Z3_mk_sign_ext")
    Z3Ast mkSignExt(Z3Context c, int i, Z3Ast t1);

    @NativeName("Z3_mk_zero_ext")
    Z3Ast mkZeroExt(Z3Context c, int i, Z3Ast t1);

    /**
     * Concatenates i copies of t1, so a 4-bit value repeated 3 times is 12 bits wide.
     */
    @NativeName("Z3_mk_repeat")
    Z3Ast mkRepeat(Z3Context c, int i, Z3Ast t1);

    /**
     * The shift amount is a term of the same width as t1; shifting by the full width or more gives
     * all zeros for shl and lshr, and all copies of the sign bit for ashr.
     */
    @NativeName("Z3_mk_bvshl")
    Z3Ast mkBvshl(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_bvlshr")
    Z3Ast mkBvlshr(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_bvashr")
    Z3Ast mkBvashr(Z3Context c, Z3Ast t1, Z3Ast t2);

    /**
     * i is a fixed amount and wraps modulo the width; the ext variants below take the amount as a
     * bit-vector term, so it can be symbolic.
     */
    @NativeName("Z3_mk_rotate_left")
    Z3Ast mkRotateLeft(Z3Context c, int i, Z3Ast t1);

    @NativeName("Z3_mk_rotate_right")
    Z3Ast mkRotateRight(Z3Context c, int i, Z3Ast t1);

    @NativeName("Z3_mk_ext_rotate_left")
    Z3Ast mkExtRotateLeft(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_ext_rotate_right")
    Z3Ast mkExtRotateRight(Z3Context c, Z3Ast t1, Z3Ast t2);

    /**
     * i is the target width and the integer is taken modulo 2^i, so 300 at width 8 becomes 300 -
     * 256 = 44; bv2int reads the vector as unsigned unless is_signed is TRUE.
     */
    @NativeName("Z3_mk_int2bv")
    Z3Ast mkInt2bv(Z3Context c, int i, Z3Ast t1);

    @NativeName("Z3_mk_bv2int")
    Z3Ast mkBv2int(Z3Context c, Z3Ast t1, int is_signed);

    /**
     * These build Boolean conditions rather than arithmetic: each holds exactly when the operation
     * on t1 and t2 stays in range, so at width 8 unsigned, 200 + 100 makes the no-overflow term
     * false. Asserting the negation searches for an overflowing input.
     */
    @NativeName("Z3_mk_bvadd_no_overflow")
    Z3Ast mkBvaddNoOverflow(Z3Context c, Z3Ast t1, Z3Ast t2, int isSigned);

    @NativeName("Z3_mk_bvadd_no_underflow")
    Z3Ast mkBvaddNoUnderflow(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_bvsub_no_overflow")
    Z3Ast mkBvsubNoOverflow(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_bvsub_no_underflow")
    Z3Ast mkBvsubNoUnderflow(Z3Context c, Z3Ast t1, Z3Ast t2, int isSigned);

    @NativeName("Z3_mk_bvsdiv_no_overflow")
    Z3Ast mkBvsdivNoOverflow(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_bvneg_no_overflow")
    Z3Ast mkBvnegNoOverflow(Z3Context c, Z3Ast t1);

    @NativeName("Z3_mk_bvmul_no_overflow")
    Z3Ast mkBvmulNoOverflow(Z3Context c, Z3Ast t1, Z3Ast t2, int isSigned);

    @NativeName("Z3_mk_bvmul_no_underflow")
    Z3Ast mkBvmulNoUnderflow(Z3Context c, Z3Ast t1, Z3Ast t2);

    /**
     * select reads the element of array t1 at index t2, while store returns a new array equal to
     * t1 except at index t2, where it holds t3; t1 itself is not changed.
     */
    @NativeName("Z3_mk_select")
    Z3Ast mkSelect(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_mk_store")
    Z3Ast mkStore(Z3Context c, Z3Ast t1, Z3Ast t2, Z3Ast t3);

    /**
     * Every index of sort domain maps to v, which is a common starting array for a chain of
     * mkStore calls.
     */
    @NativeName("Z3_mk_const_array")
    Z3Ast mkConstArray(Z3Context c, Z3Sort domain, Z3Ast v);

    /**
     * args points to an array of n array terms, and f is applied index by index, so f must take n
     * arguments whose sorts match the ranges of those arrays.
     */
    @NativeName("Z3_mk_map")
    Z3Ast mkMap(Z3Context c, Z3FuncDecl f, int n, Pointer args);

    @NativeName("Z3_mk_array_default")
    Z3Ast mkArrayDefault(Z3Context c, Z3Ast array);

    /**
     * Sets are arrays from the element sort to Boolean, so membership can also be read with
     * mkSelect.
     */
    @NativeName("Z3_mk_set_sort")
    Z3Sort mkSetSort(Z3Context c, Z3Sort ty);

    @NativeName("Z3_mk_empty_set")
    Z3Ast mkEmptySet(Z3Context c, Z3Sort domain);

    @NativeName("Z3_mk_full_set")
    Z3Ast mkFullSet(Z3Context c, Z3Sort domain);

    @NativeName("Z3_mk_set_add")
    Z3Ast mkSetAdd(Z3Context c, Z3Ast set, Z3Ast elem);

    @NativeName("Z3_mk_set_del")
    Z3Ast mkSetDel(Z3Context c, Z3Ast set, Z3Ast elem);

    @NativeName("Z3_mk_set_union")
    Z3Ast mkSetUnion(Z3Context c, int numArgs, Z3Ast[] args);

    @NativeName("Z3_mk_set_intersect")
    Z3Ast mkSetIntersect(Z3Context c, int numArgs, Z3Ast[] args);

    @NativeName("Z3_mk_set_difference")
    Z3Ast mkSetDifference(Z3Context c, Z3Ast arg1, Z3Ast arg2);

    @NativeName("Z3_mk_set_complement")
    Z3Ast mkSetComplement(Z3Context c, Z3Ast arg);

    @NativeName("Z3_mk_set_member")
    Z3Ast mkSetMember(Z3Context c, Z3Ast elem, Z3Ast set);

    @NativeName("Z3_mk_set_subset")
    Z3Ast mkSetSubset(Z3Context c, Z3Ast arg1, Z3Ast arg2);

    /**
     * numeral is decimal text, which may be a fraction such as "3/4" for a Real sort; ty decides
     * whether the text is read as Int, Real or a bit-vector, where it is taken modulo 2^width.
     */
    @NativeName("Z3_mk_numeral")
    Z3Ast mkNumeral(Z3Context c, String numeral, Z3Sort ty);

    /**
     * Builds num/den as a Real from two 32-bit values; larger rationals go through mkNumeral as
     * text.
     */
    @NativeName("Z3_mk_real")
    Z3Ast mkReal(Z3Context c, int num, int den);

    /**
     * The 32-bit and 64-bit forms cover values that fit in those widths; anything larger must go
     * through mkNumeral as text.
     */
    @NativeName("Z3_mk_int")
    Z3Ast mkInt(Z3Context c, int v, Z3Sort ty);

    /**
     * The unsigned forms read the Java value's bit pattern, so mkUnsignedInt with -1 means
     * 4294967295 and mkUnsignedInt64 with -1 means 2^64 - 1.
     */
    @NativeName("Z3_mk_unsigned_int")
    Z3Ast mkUnsignedInt(Z3Context c, int v, Z3Sort ty);

    @NativeName("Z3_mk_int64")
    Z3Ast mkInt64(Z3Context c, long v, Z3Sort ty);

    @NativeName("Z3_mk_unsigned_int64")
    Z3Ast mkUnsignedInt64(Z3Context c, long v, Z3Sort ty);

    /**
     * A pattern is a group of numPatterns terms whose instances trigger a quantifier to be
     * instantiated; together the terms should mention every bound variable.
     */
    @NativeName("Z3_mk_pattern")
    Z3Pattern mkPattern(Z3Context c, int numPatterns, Z3Ast[] terms);

    /**
     * index is a de Bruijn index counting binders outward from the innermost, so inside forall x.
     * forall y. body, index 0 refers to y and index 1 to x.
     */
    @NativeName("Z3_mk_bound")
    Z3Ast mkBound(Z3Context c, int index, Z3Sort ty);

    /**
     * numDecls entries are read from both sorts and decl_names, and the last of them is the
     * variable that bound index 0 refers to; weight is a priority hint for instantiation.
     */
    @NativeName("Z3_mk_forall")
    Z3Ast mkForall(Z3Context c, int weight, int numPatterns, Z3Pattern[] patterns, int numDecls, Z3Sort[] sorts,
                   Z3Symbol[] decl_names, Z3Ast body);

    @NativeName("Z3_mk_exists")
    Z3Ast mkExists(Z3Context c, int weight, int numPatterns, Z3Pattern[] patterns, int numDecls, Z3Sort[] sorts,
                   Z3Symbol[] decl_names, Z3Ast body);

    /**
     * isForall chooses forall with TRUE and exists with FALSE; the ex form adds quantifierId and
     * skolemId names, plus numNoPatterns terms in noPatterns that must not be used as triggers.
     */
    @NativeName("Z3_mk_quantifier")
    Z3Ast mkQuantifier(Z3Context c, int isForall, int weight, int numPatterns, Z3Pattern[] patterns, int numDecls,
                       Z3Sort[] sorts, Z3Symbol[] decl_names, Z3Ast body);

    @NativeName("Z3_mk_quantifier_ex")
    Z3Ast mkQuantifierEx(Z3Context c, int isForall, int weight, Z3Symbol quantifierId, Z3Symbol skolemId,
                         int numPatterns, Z3Pattern[] patterns, int numNoPatterns, Z3Ast[] noPatterns, int numDecls, Z3Sort[] sorts,
                         Z3Symbol[] decl_names, Z3Ast body);

    /**
     * The const forms bind existing constants listed in bound instead of bound indices, so body
     * can be written with those constants; each entry must be an application of a declaration with
     * no arguments.
     */
    @NativeName("Z3_mk_forall_const")
    Z3Ast mkForallConst(Z3Context c, int weight, int numBound, Z3App[] bound, int numPatterns, Z3Pattern[] patterns,
                        Z3Ast body);

    @NativeName("Z3_mk_exists_const")
    Z3Ast mkExistsConst(Z3Context c, int weight, int numBound, Z3App[] bound, int numPatterns, Z3Pattern[] patterns,
                        Z3Ast body);

    @NativeName("Z3_mk_quantifier_const")
    Z3Ast mkQuantifierConst(Z3Context c, int isForall, int weight, int numBound, Z3App[] bound, int numPatterns,
                            Z3Pattern[] patterns, Z3Ast body);

    @NativeName("Z3_mk_quantifier_const_ex")
    Z3Ast mkQuantifierConstEx(Z3Context c, int isForall, int weight, Z3Symbol quantifierId, Z3Symbol skolemId,
                              int numBound, Z3App[] bound, int numPatterns, Z3Pattern[] patterns, int numNoPatterns,
                              Z3Ast[] noPatterns, Z3Ast body);

    // Accessors
    @NativeName("Z3_get_symbol_kind")
    SymbolKind getSymbolKind(Z3Context c, Z3Symbol s);

    /**
     * Only valid for a symbol whose getSymbolKind is INT; getSymbolString likewise needs STRING.
     */
    @NativeName("Z3_get_symbol_int")
    int getSymbolInt(Z3Context c, Z3Symbol s);

    /**
     * JNA copies the native string into the returned Java String, so the result stays valid after
     * later calls on the context.
     */
    @NativeName("Z3_get_symbol_string")
    String getSymbolString(Z3Context c, Z3Symbol s);

    @NativeName("Z3_get_sort_name")
    Z3Symbol getSortName(Z3Context c, Z3Sort d);

    /**
     * Ids are unique only within one context, so sorts from two different contexts can share an
     * id.
     */
    @NativeName("Z3_get_sort_id")
    int getSortId(Z3Context c, Z3Sort s);

    @NativeName("Z3_sort_to_ast")
    Z3Ast sortToAst(Z3Context c, Z3Sort s);

    /**
     * The result is TRUE or FALSE rather than a Java boolean.
     */
    @NativeName("Z3_is_eq_sort")
    int isEqSort(Z3Context c, Z3Sort s1, Z3Sort s2);

    /**
     * The returned int is mapped to SortKind by EnumConverter; a native value with no matching
     * constant makes this call throw IllegalArgumentException, because UNKNOWN matches only the
     * value 1000.
     */
    @NativeName("Z3_get_sort_kind")
    SortKind getSortKind(Z3Context c, Z3Sort t);

    @NativeName("Z3_get_bv_sort_size")
    int getBvSortSize(Z3Context c, Z3Sort t);

    /**
     * r receives the 64-bit element count, and the int result is TRUE when s is a finite-domain
     * sort.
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

    @NativeName("Z3_get_tuple_sort_field_decl")
    Z3FuncDecl getTupleSortFieldDecl(Z3Context c, Z3Sort t, int i);

    /**
     * Constructors, recognizers and accessors are addressed by index: idx runs from 0 to
     * getDatatypeSortNumConstructors - 1, and idxA from 0 to the arity of constructor idxC minus
     * 1.
     */
    @NativeName("Z3_get_datatype_sort_num_constructors")
    int getDatatypeSortNumConstructors(Z3Context c, Z3Sort t);

    @NativeName("Z3_get_datatype_sort_constructor")
    Z3FuncDecl getDatatypeSortConstructor(Z3Context c, Z3Sort t, int idx);

    @NativeName("Z3_get_datatype_sort_recognizer")
    Z3FuncDecl getDatatypeSortRecognizer(Z3Context c, Z3Sort t, int idx);

    @NativeName("Z3_get_datatype_sort_constructor_accessor")
    Z3FuncDecl getDatatypeSortConstructorAccessor(Z3Context c, Z3Sort t, int idxC, int idxA);

    @NativeName("Z3_get_relation_arity")
    int getRelationArity(Z3Context c, Z3Sort s);

    @NativeName("Z3_get_relation_column")
    Z3Sort getRelationColumn(Z3Context c, Z3Sort s, int col);

    @NativeName("Z3_func_decl_to_ast")
    Z3Ast funcDeclToAst(Z3Context c, Z3FuncDecl f);

    @NativeName("Z3_is_eq_func_decl")
    int isEqFuncDecl(Z3Context c, Z3FuncDecl f1, Z3FuncDecl f2);

    @NativeName("Z3_get_func_decl_id")
    int getFuncDeclId(Z3Context c, Z3FuncDecl f);

    @NativeName("Z3_get_decl_name")
    Z3Symbol getDeclName(Z3Context c, Z3FuncDecl f);

    /**
     * As with every enum result, a native value missing from DeclKind makes the converter throw
     * IllegalArgumentException, so the enum must list every kind the loaded library can return.
     */
    @NativeName("Z3_get_decl_kind")
    DeclKind getDeclKind(Z3Context c, Z3FuncDecl d);

    /**
     * For a declaration, domain size and arity are the same count, and getDomain takes i from 0 to
     * that count minus 1.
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

    /**
     * Parameters are indexed extras on a declaration, such as the high and low bits of an extract;
     * the kind returned for idx decides which of the typed getters below may read the same idx.
     */
    @NativeName("Z3_get_decl_parameter_kind")
    ParameterKind getDeclParameterKind(Z3Context c, Z3FuncDecl d, int idx);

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

    /**
     * Rationals come back as text, such as "1/3", since they may not fit any fixed-width Java
     * number.
     */
    @NativeName("Z3_get_decl_rational_parameter")
    String getDeclRationalParameter(Z3Context c, Z3FuncDecl d, int idx);

    @NativeName("Z3_app_to_ast")
    Z3Ast appToAst(Z3Context c, Z3App a);

    /**
     * An app handle comes from toApp after isApp returns TRUE; getAppArg takes i from 0 to
     * getAppNumArgs - 1.
     */
    @NativeName("Z3_get_app_decl")
    Z3FuncDecl getAppDecl(Z3Context c, Z3App a);

    @NativeName("Z3_get_app_num_args")
    int getAppNumArgs(Z3Context c, Z3App a);

    @NativeName("Z3_get_app_arg")
    Z3Ast getAppArg(Z3Context c, Z3App a, int i);

    /**
     * Z3 shares structurally equal terms within a context, so isEqAst agrees with comparing
     * getAstId results: equal terms in one context have one id.
     */
    @NativeName("Z3_is_eq_ast")
    int isEqAst(Z3Context c, Z3Ast t1, Z3Ast t2);

    @NativeName("Z3_get_ast_id")
    int getAstId(Z3Context c, Z3Ast t);

    @NativeName("Z3_get_ast_hash")
    int getAstHash(Z3Context c, Z3Ast a);

    @NativeName("Z3_get_sort")
    Z3Sort getSort(Z3Context c, Z3Ast a);

    @NativeName("Z3_is_well_sorted")
    int isWellSorted(Z3Context c, Z3Ast t);

    /**
     * L_UNDEF is returned for any term that is not literally true or false, such as an
     * uninterpreted Boolean constant, because no solving takes place here.
     */
    @NativeName("Z3_get_bool_value")
    Lbool getBoolValue(Z3Context c, Z3Ast a);

    /**
     * The kind decides which accessors apply: VAR is a bound index read with getIndexValue, and
     * QUANTIFIER opens the quantifier accessors.
     */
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
     * getNumeralString gives the exact value as text, such as "1/3", while the decimal form rounds
     * to precision digits after the point, which also suits algebraic numbers that have no exact
     * finite numeral.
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
     * num and den receive 64-bit integers, and the result is TRUE only when both fit; otherwise
     * getNumeralString still gives the exact value.
     */
    @NativeName("Z3_get_numeral_small")
    int getNumeralSmall(Z3Context c, Z3Ast a, Pointer num, Pointer den);

    /**
     * The Pointer arguments of these getters must have room for the width named: 4 bytes for int
     * and uint, 8 for the 64-bit forms.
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
     * Gives rational bounds around an irrational algebraic number; a higher precision draws the
     * bounds closer together.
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
     * Valid for ASTs of kind VAR, returning their de Bruijn index as described for mkBound.
     */
    @NativeName("Z3_get_index_value")
    int getIndexValue(Z3Context c, Z3Ast a);

    /**
     * The quantifier accessors apply only to ASTs of kind QUANTIFIER; bound variables are indexed
     * from 0 to getQuantifierNumBound - 1, and patterns and no-patterns by their own counts.
     */
    @NativeName("Z3_is_quantifier_forall")
    int isQuantifierForall(Z3Context c, Z3Ast a);

    @NativeName("Z3_get_quantifier_weight")
    int getQuantifierWeight(Z3Context c, Z3Ast a);

    @NativeName("Z3_get_quantifier_num_patterns")
    int getQuantifierNumPatterns(Z3Context c, Z3Ast a);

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

    // Modifiers
    @NativeName("Z3_simplify")
    Z3Ast simplify(Z3Context c, Z3Ast a);

    /**
     * Simplification returns a new equivalent term and leaves a unchanged; simplifyEx tunes the
     * rewrite with p, whose accepted keys simplifyGetHelp lists.
     */
    @NativeName("Z3_simplify_ex")
    Z3Ast simplifyEx(Z3Context c, Z3Ast a, Z3Params p);

    @NativeName("Z3_simplify_get_help")
    String simplifyGetHelp(Z3Context c);

    /**
     * Replaces the arguments of an application while keeping its declaration; numArgs must equal
     * its current argument count.
     */
    @NativeName("Z3_update_term")
    Z3Ast updateTerm(Z3Context c, Z3Ast a, int numArgs, Z3Ast[] args);

    /**
     * Replaces each from[i] with to[i] throughout a, for i below numExprs, where each pair must
     * share a sort; substituteVars instead replaces bound index i with to[i].
     */
    @NativeName("Z3_substitute")
    Z3Ast substitute(Z3Context c, Z3Ast a, int numExprs, Z3Ast[] from, Z3Ast[] to);

    @NativeName("Z3_substitute_vars")
    Z3Ast substituteVars(Z3Context c, Z3Ast a, int numExprs, Z3Ast[] to);

    /**
     * Copies a into target so it can be used there, since an AST cannot be passed directly to a
     * context other than the one it was made in.
     */
    @NativeName("Z3_translate")
    Z3Ast translate(Z3Context source, Z3Ast a, Z3Context target);

    // Models

    /**
     * Increment the reference counter of the given model.
     */
    @NativeName("Z3_model_inc_ref")
    void modelIncRef(Z3Context c, Z3Model m);

    /**
     * Decrement the reference counter of the given model.
     */
    @NativeName("Z3_model_dec_ref")
    void modelDecRef(Z3Context c, Z3Model m);

    /**
     * Evaluate the AST node {@code t} in the given model.
     */
    @NativeName("Z3_model_eval")
    int modelEval(Z3Context c, Z3Model m, Z3Ast t, int modelCompletion, Pointer v);

    /**
     * Return the interpretation of the given constant in the model.
     */
    @NativeName("Z3_model_get_const_interp")
    Z3Ast modelGetConstInterp(Z3Context c, Z3Model m, Z3FuncDecl a);

    /**
     * Retrieves the interpretation (graph) for the given declaration.
     * @param c Context
     * @param m Model
     * @param d Declaration of arity > 0
     */
    @NativeName("Z3_model_get_func_interp")
    Z3FuncInterp modelGetFuncInterp(Z3Context c, Z3Model m, Z3FuncDecl d);

    /** Return the number of constant assignments in the given model. */
    @NativeName("Z3_model_get_num_consts")
    int modelGetNumConsts(Z3Context c, Z3Model m);

    /**
     * Retrieve the i-th constant in the model.
     * @param i Must be in the interval {@code [0, modelGetNumConsts(c, m) - 1]}
     */
    @NativeName("Z3_model_get_const_decl")
    Z3FuncDecl modelGetConstDecl(Z3Context c, Z3Model m, int i);

    /** Return the number of function interpretations in the given model. */
    @NativeName("Z3_model_get_num_funcs")
    int modelGetNumFuncs(Z3Context c, Z3Model m);

    /**
     * Retrieve the i-th function in the model.
     * @param i Must be in the interval {@code [0, modelGetNumFuncs(c, m) - 1]}
     */
    @NativeName("Z3_model_get_func_decl")
    Z3FuncDecl modelGetFuncDecl(Z3Context c, Z3Model m, int i);

    /**
     * Return the number of uninterpreted sorts that the given model assigns an interpretation to.
     */
    @NativeName("Z3_model_get_num_sorts")
    int modelGetNumSorts(Z3Context c, Z3Model m);

    /**
     * Return the i-th uninterpreted sort in the given model.
     * @param i Must be in the interval {@code [0, modelGetNumSorts(c, m) - 1]}
     */
    @NativeName("Z3_model_get_sort")
    Z3Sort modelGetSort(Z3Context c, Z3Model m, int i);

    /**
     * The elements of the given sort.
     */
    @NativeName("Z3_model_get_sort_universe")
    Z3AstVector modelGetSortUniverse(Z3Context c, Z3Model m, Z3Sort s);

    /**
     * Return {@code TRUE} if the given expression {@code a} is an as-array expression.
     */
    @NativeName("Z3_is_as_array")
    int isAsArray(Z3Context c, Z3Ast a);

    /**
     * Return array function declaration associated with a function
     * represented as (_ as-array f).
     */
    @NativeName("Z3_get_as_array_func_decl")
    Z3FuncDecl getAsArrayFuncDecl(Z3Context c, Z3Ast a);

    // Additional operations on models

    /**
     * Increment the reference counter of the given {@link Z3FuncInterp}.
     * @param c Context
     * @param f FuncInterp
     */
    @NativeName("Z3_func_interp_inc_ref")
    void funcInterpIncRef(Z3Context c, Z3FuncInterp f);

    /**
     * Decrement the reference counter of the given {@link Z3FuncInterp}.
     * @param c Context
     * @param f FuncInterp
     */
    @NativeName("Z3_func_interp_dec_ref")
    void funcInterpDecRef(Z3Context c, Z3FuncInterp f);

    /**
     * Return the number of entries in the given {@link Z3FuncInterp} object.
     * @param c Context
     * @param f FuncInterp
     */
    @NativeName("Z3_func_interp_get_num_entries")
    int funcInterpGetNumEntries(Z3Context c, Z3FuncInterp f);

    /**
     * An interpretation lists explicit argument tuples as entries, and the else value covers every
     * other input; entries are indexed from 0 to funcInterpGetNumEntries - 1.
     */
    @NativeName("Z3_func_interp_get_entry")
    Z3FuncEntry funcInterpGetEntry(Z3Context c, Z3FuncInterp f, int i);

    @NativeName("Z3_func_interp_get_else")
    Z3Ast funcInterpGetElse(Z3Context c, Z3FuncInterp f);

    @NativeName("Z3_func_interp_get_arity")
    int funcInterpGetArity(Z3Context c, Z3FuncInterp f);

    /**
     * Entries are reference counted separately from their interpretation; an entry's arguments are
     * read with funcEntryGetArg for indices below funcEntryGetNumArgs, and its result with
     * funcEntryGetValue.
     */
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

    // Interaction logging

    @NativeName("Z3_open_log")
    int openLog(String filename);

    /**
     * The log calls take no context because the log belongs to the whole library; text goes into
     * the file opened by openLog until closeLog.
     */
    @NativeName("Z3_append_log")
    void appendLog(String string);

    @NativeName("Z3_close_log")
    void closeLog();

    // String conversion

    @NativeName("Z3_toggle_warning_messages")
    void toggleWarningMessages(int enabled);

    /**
     * The mode is stored on the context and affects every later to-string call made with it, not
     * only the next one.
     */
    @NativeName("Z3_set_ast_print_mode")
    void setAstPrintMode(Z3Context c, AstPrintMode mode);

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
     * Builds a complete benchmark around formula, with the first numAssumptions entries of
     * assumptions as extra assertions, and name, logic, status and attributes placed in its
     * header.
     */
    @NativeName("Z3_benchmark_to_smtlib_string")
    String benchmarkToSmtlibString(Z3Context c, String name, String logic, String status, String attributes, int numAssumptions, Z3Ast[] assumptions, Z3Ast formula);

    // Parser interface

    @NativeName("Z3_parse_smtlib2_string")
    Z3Ast parseSmtlib2String(Z3Context c, String smtlib2String, int numSorts, Z3Symbol[] sortNames, Z3Sort[] sorts, int numDecls, Z3Symbol[] declNames, Z3FuncDecl[] decls);

    /**
     * Names the text uses but does not declare resolve through the tables: sortNames[i] to
     * sorts[i] for i below numSorts, and declNames[i] to decls[i] for i below numDecls, so each
     * pair of arrays must be at least as long as its count.
     */
    @NativeName("Z3_parse_smtlib2_file")
    Z3Ast parseSmtlib2File(Z3Context c, String file_name, int numSorts, Z3Symbol[] sortNames, Z3Sort[] sorts, int numDecls, Z3Symbol[] declNames, Z3FuncDecl[] decls);

    /**
     * The older SMT-LIB parsers return nothing; their formulas, assumptions, declarations and
     * sorts are read afterwards with the getSmtlib accessors, each indexed from 0 to its count
     * minus 1, and getSmtlibError gives the parse message.
     */
    @NativeName("Z3_parse_smtlib_string")
    void parseSmtlibString(Z3Context c, String str, int numSorts, Z3Symbol[] sortNames, Z3Sort[] sorts, int numDecls, Z3Symbol[] declNames, Z3FuncDecl[] decls);

    @NativeName("Z3_parse_smtlib_file")
    void parseSmtlibFile(Z3Context c, String fileName, int numSorts, Z3Symbol[] sortNames, Z3Sort[] sorts, int numDecls, Z3Symbol[] declNames, Z3FuncDecl[] decls);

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

    // parser API
    @NativeName("Z3_parse_z3_string")
    Z3Ast parseZ3String(Z3Context c, String str);

    @NativeName("Z3_parse_z3_file")
    Z3Ast parseZ3File(Z3Context z, String str);

    // error handling

    @NativeName("Z3_get_error_code")
    ErrorCode getErrorCode(Z3Context c);

    /**
     * h is a raw native function pointer, so a Java callback must be converted to one and kept
     * strongly reachable for as long as the context may call it, or its stub can be collected.
     */
    @NativeName("Z3_set_error_handler")
    void setErrorHandler(Z3Context c, Pointer h);

    /**
     * Stores e on the context as if a native call had failed, so getErrorCode returns it
     * afterwards.
     */
    @NativeName("Z3_set_error")
    void setError(Z3Context c, ErrorCode e);

    /**
     * The code usually comes from getErrorCode after a failing call; OK means the last call did
     * not fail.
     */
    @NativeName("Z3_get_error_msg")
    String getErrorMsg(ErrorCode err);

    @NativeName("Z3_get_error_msg_ex")
    String getErrorMsgEx(Z3Context c, ErrorCode err);

    // miscellaneous

    @NativeName("Z3_get_version")
    void getVersion(Pointer major, Pointer minor, Pointer build_number, Pointer revision_number);

    /**
     * Frees memory the library keeps between contexts, so no context or handle made before the
     * call may be used afterwards.
     */
    @NativeName("Z3_reset_memory")
    void resetMemory();

    // Theory API

    @NativeName("Z3_mk_theory")
    Z3Theory mkTheory(Z3Context c, String theoryName, Pointer numSorts);

    /**
     * Theory calls take the theory handle instead of a context; theoryGetContext gives back the
     * context the theory was made in.
     */
    @NativeName("Z3_theory_get_ext_data")
    Pointer theoryGetExtData(Z3Theory t);

    @NativeName("Z3_theory_mk_sort")
    Z3Sort theoryMkSort(Z3Context c, Z3Theory t, Z3Symbol n);

    @NativeName("Z3_theory_mk_value")
    Z3Ast theoryMkValue(Z3Context c, Z3Theory t, Z3Symbol n, Z3Sort s);

    @NativeName("Z3_theory_mk_constant")
    Z3Ast theoryMkConstant(Z3Context c, Z3Theory t, Z3Symbol n, Z3Sort s);

    @NativeName("Z3_theory_mk_func_decl")
    Z3FuncDecl theoryMkFuncDecl(Z3Context c, Z3Theory t, Z3Symbol n, int domainSize, Z3Sort[] domain, Z3Sort range);

    @NativeName("Z3_theory_get_context")
    Z3Context theoryGetContext(Z3Theory t);


    /**
     * Each setter installs one native function pointer on th; it must have the signature that
     * callback expects, and any Java callback behind it has to stay reachable while th can call
     * it.
     */
    @NativeName("Z3_set_delete_callback")
    void setDeleteCallback(Z3Theory th, Pointer del_cb);

    @NativeName("Z3_set_reduce_app_callback")
    void setReduceAppCallback(Z3Theory th, Pointer reduce_app_cb);

    @NativeName("Z3_set_reduce_eq_callback")
    void setReduceEqCallback(Z3Theory th, Pointer reduceEqCallback);

    @NativeName("Z3_set_reduce_distinct_callback")
    void setReduceDistinctCallback(Z3Theory th, Pointer reduceDistinctCallback);

    @NativeName("Z3_set_new_app_callback")
    void setNewAppCallback(Z3Theory th, Pointer newAppCallback);

    @NativeName("Z3_set_new_elem_callback")
    void setNewElemCallback(Z3Theory th, Pointer newElemCallback);

    @NativeName("Z3_set_init_search_callback")
    void setInitSearchCallback(Z3Theory th, Pointer initSearch);

    @NativeName("Z3_set_push_callback")
    void setPushCallback(Z3Theory th, Pointer push);

    @NativeName("Z3_set_pop_callback")
    void setPopCallback(Z3Theory th, Pointer pop);

    @NativeName("Z3_set_restart_callback")
    void setRestartCallback(Z3Theory th, Pointer restartEh);

    @NativeName("Z3_set_reset_callback")
    void setResetCallback(Z3Theory th, Pointer reset);

    @NativeName("Z3_set_final_check_callback")
    void setFinalCheckCallback(Z3Theory th, Pointer finalCheckEh);

    // Setters for theory call backs

    @NativeName("Z3_set_new_eq_callback")
    void setNewEqCallback(Z3Theory th, Pointer newEqCallback);

    @NativeName("Z3_set_new_diseq_callback")
    void setNewDiseqCallback(Z3Theory th, Pointer newDiseqCallback);

    @NativeName("Z3_set_new_assignment_callback")
    void setNewAssignmentCallback(Z3Theory th, Pointer newAssignmentCallback);

    @NativeName("Z3_set_new_relevant_callback")
    void setNewRelevantCallback(Z3Theory th, Pointer newRelevantCallback);

    @NativeName("Z3_theory_assert_axiom")
    void theoryAssertAxiom(Z3Theory th, Z3Ast ax);

    @NativeName("Z3_theory_assume_eq")
    void theoryAssumeEq(Z3Theory th, Z3Ast lhs, Z3Ast rhs);

    @NativeName("Z3_theory_enable_axiom_simplification")
    void theoryEnableAxiomSimplification(Z3Theory th, int flag);

    /**
     * Members of an equivalence class form a circular list: starting from any member and following
     * theoryGetEqcNext leads back to the start, and theoryGetEqcRoot names the class
     * representative.
     */
    @NativeName("Z3_theory_get_eqc_root")
    Z3Ast theoryGetEqcRoot(Z3Theory th, Z3Ast n);

    @NativeName("Z3_theory_get_eqc_next")
    Z3Ast theoryGetEqcNext(Z3Theory th, Z3Ast n);

    /**
     * Parents are indexed from 0 to theoryGetNumParents - 1, and the theory's elems and apps below
     * are indexed the same way by their own counts.
     */
    @NativeName("Z3_theory_get_num_parents")
    int theoryGetNumParents(Z3Theory th, Z3Ast n);

    @NativeName("Z3_theory_get_parent")
    Z3Ast theoryGetParent(Z3Theory th, Z3Ast n, int i);

    @NativeName("Z3_theory_is_value")
    int theoryIsValue(Z3Theory th, Z3Ast n);

    @NativeName("Z3_theory_is_decl")
    int theoryIsDecl(Z3Theory th, Z3FuncDecl d);

    @NativeName("Z3_theory_get_num_elems")
    int theoryGetNumElems(Z3Theory th);

    @NativeName("Z3_theory_get_elem")
    Z3Ast theoryGetElem(Z3Theory th, int i);

    @NativeName("Z3_theory_get_num_apps")
    int theoryGetNumApps(Z3Theory th);

    @NativeName("Z3_theory_get_app")
    Z3Ast theoryGetApp(Z3Theory th, int i);

    // Fixedpoints

    @NativeName("Z3_mk_fixedpoint")
    Z3Fixedpoint mkFixedpoint(Z3Context c);

    /**
     * Fixedpoint objects are reference counted, so a fresh one is held with fixedpointIncRef and
     * released with fixedpointDecRef in the same context.
     */
    @NativeName("Z3_fixedpoint_inc_ref")
    void fixedpointIncRef(Z3Context c, Z3Fixedpoint d);

    @NativeName("Z3_fixedpoint_dec_ref")
    void fixedpointDecRef(Z3Context c, Z3Fixedpoint d);

    @NativeName("Z3_fixedpoint_add_rule")
    void fixedpointAddRule(Z3Context c, Z3Fixedpoint d, Z3Ast a, Z3Symbol name);

    /**
     * args holds numArgs unsigned element indices, one per column of r, for relations over
     * finite-domain sorts.
     */
    @NativeName("Z3_fixedpoint_add_fact")
    void fixedpointAddFact(Z3Context c, Z3Fixedpoint d, Z3FuncDecl r, int numArgs, int[] args);

    @NativeName("Z3_fixedpoint_assert")
    void fixedpointAssert(Z3Context c, Z3Fixedpoint d, Z3Ast axiom);

    /**
     * L_TRUE means q is derivable, L_FALSE that it is not, and L_UNDEF that the engine gave up,
     * which fixedpointGetReasonUnknown explains; fixedpointGetAnswer then gives the answer term
     * for the last query.
     */
    @NativeName("Z3_fixedpoint_query")
    Lbool fixedpointQuery(Z3Context c, Z3Fixedpoint d, Z3Ast q);

    @NativeName("Z3_fixedpoint_query_relations")
    Lbool fixedpointQueryRelations(Z3Context c, Z3Fixedpoint d, int numRelations, Z3FuncDecl[] relations);

    @NativeName("Z3_fixedpoint_get_answer")
    Z3Ast fixedpointGetAnswer(Z3Context c, Z3Fixedpoint d);

    @NativeName("Z3_fixedpoint_get_reason_unknown")
    String fixedpointGetReasonUnknown(Z3Context c, Z3Fixedpoint d);

    @NativeName("Z3_fixedpoint_get_statistics")
    Z3Stats fixedpointGetStatistics(Z3Context c, Z3Fixedpoint d);

    @NativeName("Z3_fixedpoint_register_relation")
    void fixedpointRegisterRelation(Z3Context c, Z3Fixedpoint d, Z3FuncDecl f);

    @NativeName("Z3_fixedpoint_set_predicate_representation")
    void fixedpointSetPredicateRepresentation(Z3Context c, Z3Fixedpoint d, Z3FuncDecl f, int numRelations, Z3Symbol[] relation_kinds);

    @NativeName("Z3_fixedpoint_simplify_rules")
    Z3AstVector fixedpointSimplifyRules(Z3Context c, Z3Fixedpoint d, int numRules, Z3Ast[] rules, int numRelations, Z3FuncDecl[] relations);

    @NativeName("Z3_fixedpoint_to_string")
    String fixedpointToString(Z3Context c, Z3Fixedpoint d, int numQueries, Z3Ast[] queries);

    /**
     * state is an opaque native pointer handed back to the reduce callbacks set by the next two
     * calls, so it can lead to caller data.
     */
    @NativeName("Z3_fixedpoint_init")
    void fixedpointInit(Z3Context c, Z3Fixedpoint d, Pointer state);

    @NativeName("Z3_fixedpoint_set_reduce_assign_callback")
    void fixedpointSetReduceAssignCallback(Z3Context c, Z3Fixedpoint d, Pointer cb);

    @NativeName("Z3_fixedpoint_set_reduce_app_callback")
    void fixedpointSetReduceAppCallback(Z3Context c, Z3Fixedpoint d, Pointer cb);

    // AST vector API

    @NativeName("Z3_mk_ast_vector")
    Z3AstVector mkAstVector(Z3Context c);

    /**
     * An AST vector is a native growable array with indices from 0 to astVectorSize - 1: resize
     * shrinks or extends it, push appends, and it is reference counted like the other handles.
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
    void astVectorSet(Z3Context c, Z3AstVector v, int i, Z3Ast a);

    @NativeName("Z3_ast_vector_resize")
    void astVectorResize(Z3Context c, Z3AstVector v, int n);

    @NativeName("Z3_ast_vector_push")
    void astVectorPush(Z3Context c, Z3AstVector v, Z3Ast a);

    /**
     * Copies every entry into context t, as translate does for one AST, and the result belongs to
     * t.
     */
    @NativeName("Z3_ast_vector_translate")
    Z3AstVector astVectorTranslate(Z3Context s, Z3AstVector v, Z3Context t);

    @NativeName("Z3_ast_vector_to_string")
    String astVectorToString(Z3Context c, Z3AstVector v);

    // AST map API

    @NativeName("Z3_mk_ast_map")
    Z3AstMap mkAstMap(Z3Context c);

    @NativeName("Z3_ast_map_inc_ref")
    void astMapIncRef(Z3Context c, Z3AstMap m);

    @NativeName("Z3_ast_map_dec_ref")
    void astMapDecRef(Z3Context c, Z3AstMap m);

    /**
     * Keys compare as ASTs, so structurally equal terms find the same entry; astMapFind should
     * only be called for keys where astMapContains returns TRUE.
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
     * The keys come back as a new AST vector, which has its own reference count through
     * astVectorIncRef and astVectorDecRef.
     */
    @NativeName("Z3_ast_map_keys")
    Z3AstVector astMapKeys(Z3Context c, Z3AstMap m);

    @NativeName("Z3_ast_map_to_string")
    String astMapToString(Z3Context c, Z3AstMap m);



    // Goal API

    @NativeName("Z3_mk_goal")
    Z3Goal mkGoal(Z3Context c, int models, int unsatCores, int proofs);

    /**
     * Goals are reference counted per context; goalPrecision reports whether the steps applied so
     * far kept g equivalent (PRECISE) or made it an under- or over-approximation.
     */
    @NativeName("Z3_goal_inc_ref")
    void goalIncRef(Z3Context ctx, Z3Goal g);

    @NativeName("Z3_goal_dec_ref")
    void goalDecRef(Z3Context ctx, Z3Goal g);

    @NativeName("Z3_goal_precision")
    GoalPrec goalPrecision(Z3Context ctx, Z3Goal g);

    /**
     * a must be Boolean; the goal's formulas are then read with goalFormula for idx from 0 to
     * goalSize - 1.
     */
    @NativeName("Z3_goal_assert")
    void goalAssert(Z3Context ctx, Z3Goal g, Z3Ast a);

    @NativeName("Z3_goal_inconsistent")
    int goalInconsistent(Z3Context ctx, Z3Goal g);

    @NativeName("Z3_goal_depth")
    int goalDepth(Z3Context ctx, Z3Goal g);

    @NativeName("Z3_goal_reset")
    void goalReset(Z3Context ctx, Z3Goal g);

    @NativeName("Z3_goal_size")
    int goalSize(Z3Context c, Z3Goal g);

    @NativeName("Z3_goal_formula")
    Z3Ast goalFormula(Z3Context c, Z3Goal g, int idx);

    @NativeName("Z3_goal_num_exprs")
    int goalNumExprs(Z3Context c, Z3Goal g);

    @NativeName("Z3_goal_is_decided_sat")
    int goalIsDecidedSat(Z3Context c, Z3Goal g);

    @NativeName("Z3_goal_is_decided_unsat")
    int goalIsDecidedUnsat(Z3Context c, Z3Goal g);

    /**
     * Copies g into target, as translate does for terms, so it can be used with tactics or solvers
     * of that context.
     */
    @NativeName("Z3_goal_translate")
    Z3Goal goalTranslate(Z3Context source, Z3Goal g, Z3Context target);

    @NativeName("Z3_goal_to_string")
    String goalToString(Z3Context c, Z3Goal g);

    // Tactics

    @NativeName("Z3_mk_tactic")
    Z3Tactic mkTactic(Z3Context ctx, String name);

    /**
     * Tactics and probes are reference counted like the other handles; the combinators below
     * return new tactics, and their arguments stay governed by their own counts.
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
    void probeDecRef(Z3Context c, Z3Probe g);

    /**
     * andThen runs t2 on every subgoal t1 produces, orElse runs t2 only if t1 fails, and parOr
     * runs all numTactics tactics in parallel and keeps the first one to finish.
     */
    @NativeName("Z3_tactic_and_then")
    Z3Tactic tacticAndThen(Z3Context c, Z3Tactic t1, Z3Tactic t2);

    @NativeName("Z3_tactic_or_else")
    Z3Tactic tacticOrElse(Z3Context c, Z3Tactic t1, Z3Tactic t2);

    @NativeName("Z3_tactic_par_or")
    Z3Tactic tacticParOr(Z3Context c, int numTactics, Z3Tactic[] tactics);

    @NativeName("Z3_tactic_par_and_then")
    Z3Tactic tacticParAndThen(Z3Context c, Z3Tactic t1, Z3Tactic t2);

    /**
     * ms is a time limit in milliseconds after which t fails; repeat applies t again until nothing
     * changes or max rounds have run.
     */
    @NativeName("Z3_tactic_try_for")
    Z3Tactic tacticTryFor(Z3Context c, Z3Tactic t, int ms);

    @NativeName("Z3_tactic_when")
    Z3Tactic tacticWhen(Z3Context c, Z3Probe p, Z3Tactic t);

    /**
     * A probe yields a number on a goal, where any non-zero value counts as true, so cond runs t1
     * when p is non-zero and t2 otherwise.
     */
    @NativeName("Z3_tactic_cond")
    Z3Tactic tacticCond(Z3Context c, Z3Probe p, Z3Tactic t1, Z3Tactic t2);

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
     * Probe combinators build new probes from constants and other probes; when applied, the
     * comparisons and logical ones give 1.0 for true and 0.0 for false.
     */
    @NativeName("Z3_probe_const")
    Z3Probe probeConst(Z3Context x, double val);

    @NativeName("Z3_probe_lt")
    Z3Probe probeLt(Z3Context x, Z3Probe p1, Z3Probe p2);

    @NativeName("Z3_probe_gt")
    Z3Probe probeGt(Z3Context x, Z3Probe p1, Z3Probe p2);

    @NativeName("Z3_probe_le")
    Z3Probe probeLe(Z3Context x, Z3Probe p1, Z3Probe p2);

    @NativeName("Z3_probe_ge")
    Z3Probe probeGe(Z3Context x, Z3Probe p1, Z3Probe p2);

    @NativeName("Z3_probe_eq")
    Z3Probe probeEq(Z3Context x, Z3Probe p1, Z3Probe p2);

    @NativeName("Z3_probe_and")
    Z3Probe probeAnd(Z3Context x, Z3Probe p1, Z3Probe p2);

    @NativeName("Z3_probe_or")
    Z3Probe probeOr(Z3Context x, Z3Probe p1, Z3Probe p2);

    @NativeName("Z3_probe_not")
    Z3Probe probeNot(Z3Context x, Z3Probe p);

    /**
     * Tactic and probe names are indexed from 0 to their counts minus 1, and those names are what
     * mkTactic, mkProbe and the description calls accept.
     */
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

    @NativeName("Z3_probe_apply")
    double probeApply(Z3Context c, Z3Probe p, Z3Goal g);

    /**
     * The result holds subgoals indexed from 0 to applyResultGetNumSubgoals - 1, and a model for
     * subgoal i is mapped back to the original goal by applyResultConvertModel with the same i.
     */
    @NativeName("Z3_tactic_apply")
    Z3ApplyResult tacticApply(Z3Context c, Z3Tactic t, Z3Goal g);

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

    // Solvers

    @NativeName("Z3_mk_solver")
    Z3Solver mkSolver(Z3Context c);

    /**
     * As with other reference-counted handles, a new solver starts with a count of zero, so
     * solverIncRef should follow before the solver is used further.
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
     * push opens a scope, and pop with n removes the n most recent scopes together with every
     * assertion made inside them, so n must not exceed solverGetNumScopes; after push, assert a,
     * push, assert b, a pop of 2 removes both a and b.
     */
    @NativeName("Z3_solver_push")
    void solverPush(Z3Context c, Z3Solver s);

    @NativeName("Z3_solver_pop")
    void solverPop(Z3Context c, Z3Solver s, int n);

    @NativeName("Z3_solver_reset")
    void solverReset(Z3Context c, Z3Solver s);

    @NativeName("Z3_solver_get_num_scopes")
    int solverGetNumScopes(Z3Context c, Z3Solver s);

    @NativeName("Z3_solver_assert")
    void solverAssert(Z3Context c, Z3Solver s, Z3Ast a);

    @NativeName("Z3_solver_get_assertions")
    Z3AstVector solverGetAssertions(Z3Context c, Z3Solver s);

    /**
     * L_TRUE means the assertions are satisfiable, L_FALSE unsatisfiable, and L_UNDEF that the
     * search gave up, which solverGetReasonUnknown explains; solverGetModel applies after L_TRUE,
     * while the unsat core and proof apply after L_FALSE.
     */
    @NativeName("Z3_solver_check")
    Lbool solverCheck(Z3Context c, Z3Solver s);

    /**
     * Assumptions are Boolean terms treated as assertions for this check only; after L_FALSE,
     * solverGetUnsatCore returns a subset of them that is already unsatisfiable together with the
     * assertions.
     */
    @NativeName("Z3_solver_check_assumptions")
    Lbool solverCheckAssumptions(Z3Context c, Z3Solver s, int numAssumptions, Z3Ast[] assumptions);

    @NativeName("Z3_solver_get_model")
    Z3Model solverGetModel(Z3Context c, Z3Solver s);

    @NativeName("Z3_solver_get_proof")
    Z3Ast solverGetProof(Z3Context c, Z3Solver s);

    @NativeName("Z3_solver_get_unsat_core")
    Z3AstVector solverGetUnsatCore(Z3Context c, Z3Solver s);

    @NativeName("Z3_solver_get_reason_unknown")
    String solverGetReasonUnknown(Z3Context c, Z3Solver s);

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
     * Entries are indexed from 0 to statsSize - 1 and should be read with the getter matching
     * statsIsUint or statsIsDouble; the uint getter returns a Java int, so counts above
     * Integer.MAX_VALUE come back negative and Integer.toUnsignedLong recovers them.
     */
    @NativeName("Z3_stats_get_uint_value")
    int statsGetUintValue(Z3Context c, Z3Stats s, int idx);

    @NativeName("Z3_stats_get_double_value")
    double statsGetDoubleValue(Z3Context c, Z3Stats s, int idx);

    // Constructors

    @NativeName("Z3_mk_injective_function")
    Z3FuncDecl mkInjectiveFunction(Z3Context c, Z3Symbol s, int domainSize, Z3Sort[] domain, Z3Sort range);

    /**
     * The result is TRUE when the logic name was accepted.
     */
    @NativeName("Z3_set_logic")
    int setLogic(Z3Context c, String logic);

    /**
     * These calls work on the context's own assertion stack, apart from any Z3Solver: pop removes
     * numScopes scopes at once, and persistAst keeps a alive through numScopes later pops.
     */
    @NativeName("Z3_push")
    void push(Z3Context c);

    @NativeName("Z3_pop")
    void pop(Z3Context c, int numScopes);

    @NativeName("Z3_get_num_scopes")
    int getNumScopes(Z3Context c);

    @NativeName("Z3_persist_ast")
    void persistAst(Z3Context c, Z3Ast a, int numScopes);


    // Constraints

    @NativeName("Z3_assert_cnstr")
    void assertCnstr(Z3Context c, Z3Ast a);

    /**
     * m is an out-parameter receiving a model handle when the result is L_TRUE; such models are
     * freed with delModel.
     */
    @NativeName("Z3_check_and_get_model")
    Lbool checkAndGetModel(Z3Context c, Pointer m);

    @NativeName("Z3_check")
    Lbool check(Z3Context c);

    /**
     * model, proof and coreSize are out-parameters, and core needs room for numAssumptions
     * entries, of which the first coreSize are written after an L_FALSE result.
     */
    @NativeName("Z3_check_assumptions")
    Lbool checkAssumptions(Z3Context c, int numAssumptions, Z3Ast[] assumptions, Pointer model, Pointer proof, Pointer coreSize, Z3Ast[] core);

    /**
     * classIds must have numTerms entries; afterwards, terms with equal class ids are implied
     * equal by the current assertions.
     */
    @NativeName("Z3_get_implied_equalities")
    Lbool getImpliedEqualities(Z3Context c, int numTerms, Z3Ast[] terms, int[] classIds);

    @NativeName("Z3_del_model")
    void delModel(Z3Context c, Z3Model m);

    /**
     * Like interrupt, this skips the shared lock, so another thread can call it to stop a check
     * that is holding the lock.
     */
    @NativeName("Z3_soft_check_cancel")
    void softCheckCancel(Z3Context c);

    @NativeName("Z3_get_search_failure")
    SearchFailure getSearchFailure(Z3Context c);

    /**
     * isPos is TRUE for a positive label; labels can later appear among the literals from
     * getRelevantLabels, where getLabelSymbol reads their names.
     */
    @NativeName("Z3_mk_label")
    Z3Ast mkLabel(Z3Context c, Z3Symbol s, int isPos, Z3Ast f);

    @NativeName("Z3_get_relevant_labels")
    Z3Literals getRelevantLabels(Z3Context c);

    @NativeName("Z3_get_relevant_literals")
    Z3Literals getRelevantLiterals(Z3Context c);

    @NativeName("Z3_get_guessed_literals")
    Z3Literals getGuessedLiterals(Z3Context c);

    /**
     * Literal sets from the three getters above are freed with this call, not by reference
     * counting; their entries are indexed from 0 to getNumLiterals - 1.
     */
    @NativeName("Z3_del_literals")
    void delLiterals(Z3Context c, Z3Literals lbls);

    @NativeName("Z3_get_num_literals")
    int getNumLiterals(Z3Context c, Z3Literals lbls);

    @NativeName("Z3_get_label_symbol")
    Z3Symbol getLabelSymbol(Z3Context c, Z3Literals lbls, int idx);

    @NativeName("Z3_get_literal")
    Z3Ast getLiteral(Z3Context c, Z3Literals lbls, int i);

    @NativeName("Z3_disable_literal")
    void disableLiteral(Z3Context c, Z3Literals lbls, int i);

    @NativeName("Z3_block_literals")
    void blockLiterals(Z3Context c, Z3Literals lbls);

    // Model inspection functions

    @NativeName("Z3_get_model_num_constants")
    int getModelNumConstants(Z3Context c, Z3Model m);

    /**
     * These model accessors take i from 0 to the matching count minus 1; the entry accessors add j
     * for the entry and k for the argument inside it.
     */
    @NativeName("Z3_get_model_constant")
    Z3FuncDecl getModelConstant(Z3Context c, Z3Model m, int i);

    @NativeName("Z3_get_model_num_funcs")
    int getModelNumFuncs(Z3Context c, Z3Model m);

    @NativeName("Z3_get_model_func_decl")
    Z3FuncDecl getModelFuncDecl(Z3Context c, Z3Model m, int i);

    /**
     * result is an out-parameter receiving the value of decl in m, and the int result is TRUE when
     * it was written.
     */
    @NativeName("Z3_eval_func_decl")
    int evalFuncDecl(Z3Context c, Z3Model m, Z3FuncDecl decl, Pointer result);

    /**
     * numEntries receives the entry count when v is an array value; getArrayValue then needs
     * indices and values with at least that many entries and writes the default into elseValue.
     */
    @NativeName("Z3_is_array_value")
    int isArrayValue(Z3Context c, Z3Model m, Z3Ast v, Pointer numEntries);

    @NativeName("Z3_get_array_value")
    void getArrayValue(Z3Context c, Z3Model m, Z3Ast v, int numEntries, Z3Ast[] indices, Z3Ast[] values, Pointer elseValue);

    @NativeName("Z3_get_model_func_else")
    Z3Ast getModelFuncElse(Z3Context c, Z3Model m, int i);

    @NativeName("Z3_get_model_func_num_entries")
    int getModelFuncNumEntries(Z3Context c, Z3Model m, int i);

    @NativeName("Z3_get_model_func_entry_num_args")
    int getModelFuncEntryNumArgs(Z3Context c, Z3Model m, int i, int j);

    @NativeName("Z3_get_model_func_entry_arg")
    Z3Ast getModelFuncEntryArg(Z3Context c, Z3Model m, int i, int j, int k);

    @NativeName("Z3_get_model_func_entry_value")
    Z3Ast getModelFuncEntryValue(Z3Context c, Z3Model m, int i, int j);

    /**
     * v receives the evaluated term, and the result is TRUE when evaluation succeeded; evalDecl
     * first applies decl to the first numArgs entries of args.
     */
    @NativeName("Z3_eval")
    int eval(Z3Context c, Z3Model m, Z3Ast t, Pointer v);

    @NativeName("Z3_eval_decl")
    int evalDecl(Z3Context c, Z3Model m, Z3FuncDecl decl, int numArgs, Z3Ast[] args, Pointer v);

    // Context inspection

    @NativeName("Z3_context_to_string")
    String contextToString(Z3Context c);

    @NativeName("Z3_statistics_to_string")
    String statisticsToString(Z3Context c);

    /**
     * The assignment comes back as one term combining the literals the context currently assigns.
     */
    @NativeName("Z3_get_context_assignment")
    Z3Ast getContextAssignment(Z3Context c);

    // classes


    class Z3Symbol extends PointerType {
    }

    /**
     * Like every handle class here, this only stores a native address: JNA passes that address in
     * and builds a fresh wrapper around each one returned, and collecting a wrapper frees nothing
     * native.
     */
    class Z3Literals extends PointerType {
    }

    class Z3Theory extends PointerType {
    }

    class Z3Config extends PointerType {
    }

    /**
     * Handles are bound to the context that made them and go out of use when delContext runs on
     * it.
     */
    class Z3Context extends PointerType {
    }

    class Z3Sort extends PointerType {
    }

    class Z3FuncDecl extends PointerType {
    }

    class Z3Ast extends PointerType {
        /**
         * Wraps an address obtained outside a typed return, such as one read from an out-parameter
         * or a native array.
         */
        public Z3Ast(Pointer address) {
            super(address);
        }

        /**
         * Declaring the Pointer constructor removes the implicit no-argument one, so it is
         * restored here, since JNA needs it to create a wrapper for each Z3Ast a native call
         * returns.
         */
        public Z3Ast() {
        }
    }

    /**
     * The native handle is the same kind of pointer as an AST; appToAst and toApp switch between
     * the two Java types.
     */
    class Z3App extends PointerType {
    }

    class Z3Pattern extends PointerType {
    }

    /**
     * Models from solverGetModel are held and released with modelIncRef and modelDecRef, while
     * models from checkAndGetModel are freed with delModel.
     */
    class Z3Model extends PointerType {
    }

    /**
     * Constructors and constructor lists are not reference counted and are freed with their del
     * calls.
     */
    class Z3Constructor extends PointerType {
    }

    class Z3ConstructorList extends PointerType {
    }

    class Z3Params extends PointerType {
    }

    class Z3Goal extends PointerType {
    }

    class Z3Tactic extends PointerType {
    }

    class Z3Probe extends PointerType {
    }

    class Z3Stats extends PointerType {
    }

    class Z3Solver extends PointerType {
    }

    class Z3AstVector extends PointerType {
    }

    class Z3AstMap extends PointerType {
    }

    class Z3ApplyResult extends PointerType {
    }

    class Z3FuncInterp extends PointerType {
    }

    class Z3FuncEntry extends PointerType {
    }

    class Z3Fixedpoint extends PointerType {
    }

    // enums

    enum SymbolKind implements NativeEnum {
        /**
         * The number passed with each constant is the value sent to and expected from the native
         * side; EnumConverter matches it exactly, so it must agree with the library's numbering.
         */
        INT(0),
        STRING(1);

        /**
         * Set once by the constructor and read only through toNativeInt.
         */
        private int nativeInt;

        SymbolKind(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        @Override
        public int toNativeInt() {
            return nativeInt;
        }
    }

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
        /**
         * A native sort kind with no constant here, such as any value from 9 to 999, makes the
         * call throw instead of returning UNKNOWN, since only 1000 maps to it.
         */
        UNKNOWN(1000);

        private int nativeInt;

        SortKind(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        @Override
        public int toNativeInt() {
            return nativeInt;
        }
    }

    /**
     * Same matching rule as SortKind: values other than 0..5 and 1000 do not convert.
     */
    enum AstKind implements NativeEnum {
        NUMERAL(0),
        APP(1),
        VAR(2),
        QUANTIFIER(3),
        SORT(4),
        FUNC_DECL(5),
        UNKNOWN(1000);

        private int nativeInt;

        AstKind(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        @Override
        public int toNativeInt() {
            return nativeInt;
        }
    }

    /**
     * Codes are grouped by hex page: 0x1xx Boolean, 0x2xx arithmetic, 0x3xx arrays and sets, 0x4xx
     * bit-vectors, 0x5xx proof rules, 0x6xx relational algebra, 0x7xx auxiliary; the converter
     * scans constants in declaration order, so lookups here are the longest of any enum.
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

        /* Arithmetic */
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

        /* Arrays & Sets */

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
        OP_AS_ARRAY(0x30a), // array representation of a function.

        /* Bit-vectors */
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
        // division by 0 cases
        OP_BSDIV0(0x40c), // bvsdiv by zero
        OP_BUDIV0(0x40d), // bvudiv by zero
        OP_BSREM0(0x40e), // bvsrem by zero
        OP_BUREM0(0x40f), // bvurem by zero
        OP_BSMOD0(0x410), // bvsmod by zero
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

        /* Proofs */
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

        /* Relational algebra */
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

        /** Auxiliary */
        OP_LABEL(0x700),
        OP_LABEL_LIT(0x701),

        /**
         * Declarations made by users, such as those from mkFuncDecl or mkConst, report this kind
         * rather than a built-in operator.
         */
        OP_UNINTERPRETED(0x702);

        private int nativeInt;

        DeclKind(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        @Override
        public int toNativeInt() {
            return nativeInt;
        }
    }

    /**
     * The kind returned for a parameter index tells which getDecl parameter getter can read that
     * index.
     */
    enum ParameterKind implements NativeEnum {
        INT(0),
        DOUBLE(1),
        RATIONAL(2),
        SYMBOL(3),
        SORT(4),
        AST(5),
        FUNC_DECL(6);

        private int nativeInt;

        ParameterKind(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        @Override
        public int toNativeInt() {
            return nativeInt;
        }
    }

    /**
     * Returned by goalPrecision; PRECISE means the goal is still equivalent to what was asserted
     * into it.
     */
    enum GoalPrec implements NativeEnum {
        PRECISE(0),
        UNDER(1),
        OVER(2),
        UNDER_OVER(3);

        private int nativeInt;

        GoalPrec(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        @Override
        public int toNativeInt() {
            return nativeInt;
        }
    }

    /**
     * Unlike the int booleans elsewhere, false is -1 and 0 means undecided, so an Lbool result
     * must not be read as a C boolean.
     */
    enum Lbool implements NativeEnum {
        L_FALSE(-1),
        L_UNDEF(0),
        L_TRUE(1);

        private int nativeInt;

        Lbool(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        @Override
        public int toNativeInt() {
            return nativeInt;
        }
    }

    /**
     * Returned by getErrorCode and passed to the getErrorMsg calls; OK, value 0, means no error.
     */
    enum ErrorCode implements NativeEnum {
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
        EXCEPTION(12);

        private int nativeInt;

        ErrorCode(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        @Override
        public int toNativeInt() {
            return nativeInt;
        }
    }

    enum AstPrintMode implements NativeEnum {
        // a.k.a. Z3_PRINT_SMTLIB_FULL: Print AST nodes in SMTLIB verbose format.
        SMTLIB_FULL(0),

        // a.k.a. Z3_PRINT_LOW_LEVEL. Print AST nodes using a low-level format.
        LOW_LEVEL(1),

        // a.k.a. Z3_PRINT_SMTLIB_COMPLIANT. Print AST nodes in SMTLIB 1.x compliant format.
        SMTLIB_COMPLIANT(2),

        // a.k.a. Z3_PRINT_SMTLIB2_COMPLIANT. Print AST nodes in SMTLIB 2.x compliant format.
        SMTLIB2_COMPLIANT(3);

        private int nativeInt;

        AstPrintMode(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        @Override
        public int toNativeInt() {
            return nativeInt;
        }
    }

    /**
     * Reported by getSearchFailure to explain an undecided check on the context-level API.
     */
    enum SearchFailure implements NativeEnum {
        NO_FAILURE(0),
        UNKNOWN(1),
        TIMEOUT(2),
        MEMOUT_WATERMARK(3),
        CANCELED(4),
        NUM_CONFLICTS(5),
        THEORY(6),
        QUANTIFIERS(7);

        private int nativeInt;

        SearchFailure(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        @Override
        public int toNativeInt() {
            return nativeInt;
        }
    }

    // For mapping back and forth between Java and native enums

    interface NativeEnum {
        /**
         * Each constant in an enum should return a distinct value, because fromNative stops at the
         * first match and a second constant with the same value could never come back from native
         * code.
         */
        int toNativeInt();
    }

    // For annotating which native function each method calls

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface NativeName {
        /**
         * The exact exported C symbol, which JNA looks up instead of the Java method name; runtime
         * retention is what lets the function mapper read it by reflection.
         */
        String value();
    }

    // Create a synchronized singleton instance of the loaded native library

    class JnaInstanceCreator {
        /**
         * Called once from the INSTANCE initializer; each call loads a separate proxy with its own
         * lock, so calls made through two such instances would not exclude each other.
         */
        static Z3Library createInstance() {
            DefaultTypeMapper typeMapper = new DefaultTypeMapper();
            // Registered in both directions for the NativeEnum interface; DefaultTypeMapper
            // matches by assignability, so every enum implementing it converts whether passed as
            // an argument or returned. The converter holds no state, so separate instances behave
            // the same.
            typeMapper.addFromNativeConverter(NativeEnum.class, new EnumConverter());
            typeMapper.addToNativeConverter(NativeEnum.class, new EnumConverter());

            // These options are handed to Native.loadLibrary and shape how every method below is
            // bound.
            Map<String, Object> options = new HashMap<>();
            // Without this mapper JNA would look up symbols named after the Java methods, such as
            // mkConfig, instead of the Z3_ names in the annotations.
            options.put(Library.OPTION_FUNCTION_MAPPER, new NativeNameAnnotationFunctionMapper());
            options.put(Library.OPTION_TYPE_MAPPER, typeMapper);

            // The library is loaded once and wrapped so that every native call except interrupt
            // and softCheckCancel holds one shared lock. Other calls from several threads
            // therefore run one at a time, while those two can stop a call in progress.
            final Z3Library raw = Native.loadLibrary("z3", Z3Library.class, options);
            // Created inside this call, so only calls through the proxy returned here share it.
            final Object lock = new Object();
            // Every call on INSTANCE, including toString, equals and hashCode, passes through this
            // handler before reaching the JNA implementation.
            return (Z3Library) Proxy.newProxyInstance(Z3Library.class.getClassLoader(),
                    new Class<?>[]{Z3Library.class}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            try {
                                // The exemption is decided by method name alone, so any method
                                // with either name skips the lock.
                                String name = method.getName();
                                if (name.equals("interrupt") || name.equals("softCheckCancel")) {
                                    // Running these two without the lock lets one thread cancel a
                                    // long check another thread is blocked inside; if they locked,
                                    // they would wait until that check had already ended.
                                    return method.invoke(raw, args);
                                }
                                // Java monitors are reentrant, so a native callback that calls
                                // INSTANCE again on the same thread while the lock is held does
                                // not deadlock, while calls from other threads wait their turn.
                                synchronized (lock) {
                                    return method.invoke(raw, args);
                                }
                            } catch (InvocationTargetException e) {
                                // method.invoke wraps whatever the binding threw; rethrowing the
                                // cause lets unchecked exceptions and errors, such as an
                                // IllegalArgumentException from EnumConverter, reach callers
                                // unwrapped.
                                throw e.getCause();
                            }
                        }
                    });
        }
    }

    // Map Java enums to native integers using NativeEnum

    class EnumConverter implements TypeConverter {
        /**
         * input arrives as an Integer because nativeType returns Integer.class, and
         * context.getTargetType gives the declared return type, such as Lbool for solverCheck.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public Object fromNative(Object input, FromNativeContext context) {
            // Example: solverCheck returning -1 gives intValue -1, and the loop below tests
            // L_FALSE first and returns it.
            int intValue = (Integer) input;
            Class<? extends Enum> targetClass = (Class<? extends Enum>) context.getTargetType();

            // Scans constants in declaration order and returns the first whose code equals the
            // native value.
            for (Object constant : targetClass.getEnumConstants()) {
                if (((Z3Library.NativeEnum) constant).toNativeInt() == intValue) {
                    return constant;
                }
            }

            // Reached only when no constant carries the value; the exception leaves the native
            // call through the proxy to the caller.
            throw new IllegalArgumentException("No constant with integer value "
                    + intValue + " in enum " + targetClass.getName() + ".");
        }

        @Override
        public Class<?> nativeType() {
            // Tells JNA to pass and receive these enums as 32-bit native ints.
            return Integer.class;
        }

        @Override
        public Object toNative(Object input, ToNativeContext context) {
            // Sends the constant's code, so AstPrintMode.SMTLIB2_COMPLIANT goes to the native side
            // as 3.
            return ((NativeEnum) input).toNativeInt();
        }
    }

    /**
     * Maps each Java method to the symbol in its NativeName annotation; JNA calls it when
     * resolving a method, not for the Object methods it handles itself.
     */
    class NativeNameAnnotationFunctionMapper implements FunctionMapper {
        @Override
        public String getFunctionName(NativeLibrary library, Method method) {
            // getAnnotation returns null for a method without NativeName, so resolving such a
            // method throws NullPointerException; every native method declared here needs the
            // annotation.
            return method.getAnnotation(NativeName.class).value();
        }
    }

}
