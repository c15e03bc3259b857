/*
 * A plain stand-in for the JNI library JYices64 (libJYices64.so) that arcade.util.solvers.Yices
 * binds, because no served package offers the Yices 1 API that Yices.java binds and nothing in the
 * project calls it. It is NOT a solver: every native method of Yices.java is here, does nothing,
 * and returns 0, 0.0 or null (yices_version names this stand-in), so that the class loads and its
 * calls return without crashing. The function list was generated from the header that
 * `javac -h` writes for Yices.java; build.sh regenerates that header and includes it, so a
 * signature that no longer matches fails to compile.
 */
#include <jni.h>
#include "arcade_util_solvers_Yices.h"

/* yices_version ()Ljava/lang/String; */
JNIEXPORT jstring JNICALL Java_arcade_util_solvers_Yices_yices_1version(JNIEnv * env, jclass cls)
{
    (void)cls;
    return (*env)->NewStringUTF(env, "0.0 (JYices stand-in, no Yices solver)");
}

/* yices_set_arith_only (I)V */
JNIEXPORT void JNICALL Java_arcade_util_solvers_Yices_yices_1set_1arith_1only(JNIEnv * env, jclass cls, jint a1)
{
    (void)env;
    (void)cls;
    (void)a1;
}

/* yices_enable_log_file (Ljava/lang/String;)V */
JNIEXPORT void JNICALL Java_arcade_util_solvers_Yices_yices_1enable_1log_1file(JNIEnv * env, jclass cls, jstring a1)
{
    (void)env;
    (void)cls;
    (void)a1;
}

/* yices_enable_type_checker (I)V */
JNIEXPORT void JNICALL Java_arcade_util_solvers_Yices_yices_1enable_1type_1checker(JNIEnv * env, jclass cls, jint a1)
{
    (void)env;
    (void)cls;
    (void)a1;
}

/* yices_set_max_num_conflicts_in_maxsat_iteration (J)V */
JNIEXPORT void JNICALL Java_arcade_util_solvers_Yices_yices_1set_1max_1num_1conflicts_1in_1maxsat_1iteration(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
}

/* yices_set_max_num_iterations_in_maxsat (J)V */
JNIEXPORT void JNICALL Java_arcade_util_solvers_Yices_yices_1set_1max_1num_1iterations_1in_1maxsat(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
}

/* yices_set_maxsat_initial_cost (J)V */
JNIEXPORT void JNICALL Java_arcade_util_solvers_Yices_yices_1set_1maxsat_1initial_1cost(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
}

/* yices_set_verbosity (I)V */
JNIEXPORT void JNICALL Java_arcade_util_solvers_Yices_yices_1set_1verbosity(JNIEnv * env, jclass cls, jint a1)
{
    (void)env;
    (void)cls;
    (void)a1;
}

/* yices_assert (JJ)V */
JNIEXPORT void JNICALL Java_arcade_util_solvers_Yices_yices_1assert(JNIEnv * env, jclass cls, jlong a1, jlong a2)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
}

/* yices_assert_retractable (JJ)I */
JNIEXPORT jint JNICALL Java_arcade_util_solvers_Yices_yices_1assert_1retractable(JNIEnv * env, jclass cls, jlong a1, jlong a2)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    return 0;
}

/* yices_assert_weighted (JJJ)I */
JNIEXPORT jint JNICALL Java_arcade_util_solvers_Yices_yices_1assert_1weighted(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_check (J)I */
JNIEXPORT jint JNICALL Java_arcade_util_solvers_Yices_yices_1check(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
    return 0;
}

/* yices_find_weighted_model (JI)I */
JNIEXPORT jint JNICALL Java_arcade_util_solvers_Yices_yices_1find_1weighted_1model(JNIEnv * env, jclass cls, jlong a1, jint a2)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    return 0;
}

/* yices_inconsistent (J)I */
JNIEXPORT jint JNICALL Java_arcade_util_solvers_Yices_yices_1inconsistent(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
    return 0;
}

/* yices_mk_context ()J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1context(JNIEnv * env, jclass cls)
{
    (void)env;
    (void)cls;
    return 0;
}

/* yices_del_context (J)V */
JNIEXPORT void JNICALL Java_arcade_util_solvers_Yices_yices_1del_1context(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
}

/* yices_dump_context (J)V */
JNIEXPORT void JNICALL Java_arcade_util_solvers_Yices_yices_1dump_1context(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
}

/* yices_get_model (J)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1get_1model(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
    return 0;
}

/* yices_get_var_decl_from_name (JLjava/lang/String;)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1get_1var_1decl_1from_1name(JNIEnv * env, jclass cls, jlong a1, jstring a2)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    return 0;
}

/* yices_create_var_decl_iterator (J)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1create_1var_1decl_1iterator(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
    return 0;
}

/* yices_max_sat (J)I */
JNIEXPORT jint JNICALL Java_arcade_util_solvers_Yices_yices_1max_1sat(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
    return 0;
}

/* yices_max_sat_cost_leq (JJ)I */
JNIEXPORT jint JNICALL Java_arcade_util_solvers_Yices_yices_1max_1sat_1cost_1leq(JNIEnv * env, jclass cls, jlong a1, jlong a2)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    return 0;
}

/* yices_pop (J)V */
JNIEXPORT void JNICALL Java_arcade_util_solvers_Yices_yices_1pop(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
}

/* yices_push (J)V */
JNIEXPORT void JNICALL Java_arcade_util_solvers_Yices_yices_1push(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
}

/* yices_reset (J)V */
JNIEXPORT void JNICALL Java_arcade_util_solvers_Yices_yices_1reset(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
}

/* yices_retract (JI)V */
JNIEXPORT void JNICALL Java_arcade_util_solvers_Yices_yices_1retract(JNIEnv * env, jclass cls, jlong a1, jint a2)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
}

/* yices_mk_and (J[JJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1and(JNIEnv * env, jclass cls, jlong a1, jlongArray a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_app (JJ[JJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1app(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlongArray a3, jlong a4)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    (void)a4;
    return 0;
}

/* yices_mk_bitvector_type (JJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bitvector_1type(JNIEnv * env, jclass cls, jlong a1, jlong a2)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    return 0;
}

/* yices_mk_bool_var (JLjava/lang/String;)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bool_1var(JNIEnv * env, jclass cls, jlong a1, jstring a2)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    return 0;
}

/* yices_mk_bool_var_decl (JLjava/lang/String;)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bool_1var_1decl(JNIEnv * env, jclass cls, jlong a1, jstring a2)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    return 0;
}

/* yices_mk_bool_var_from_decl (JJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bool_1var_1from_1decl(JNIEnv * env, jclass cls, jlong a1, jlong a2)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    return 0;
}

/* yices_mk_bv_add (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1add(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_bv_and (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1and(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_bv_concat (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1concat(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_bv_constant (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1constant(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_bv_constant_from_array (JJ[I)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1constant_1from_1array(JNIEnv * env, jclass cls, jlong a1, jlong a2, jintArray a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_bv_extract (JJJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1extract(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3, jlong a4)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    (void)a4;
    return 0;
}

/* yices_mk_bv_ge (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1ge(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_bv_gt (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1gt(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_bv_le (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1le(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_bv_lt (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1lt(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_bv_minus (JJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1minus(JNIEnv * env, jclass cls, jlong a1, jlong a2)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    return 0;
}

/* yices_mk_bv_mul (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1mul(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_bv_not (JJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1not(JNIEnv * env, jclass cls, jlong a1, jlong a2)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    return 0;
}

/* yices_mk_bv_or (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1or(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_bv_sge (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1sge(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_bv_sgt (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1sgt(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_bv_shift_left0 (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1shift_1left0(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_bv_shift_left1 (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1shift_1left1(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_bv_shift_right0 (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1shift_1right0(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_bv_shift_right1 (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1shift_1right1(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_bv_sign_extend (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1sign_1extend(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_bv_sle (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1sle(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_bv_slt (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1slt(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_bv_sub (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1sub(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_bv_xor (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1bv_1xor(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_diseq (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1diseq(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_eq (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1eq(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_false (J)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1false(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
    return 0;
}

/* yices_mk_fresh_bool_var (J)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1fresh_1bool_1var(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
    return 0;
}

/* yices_mk_function_type (J[JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1function_1type(JNIEnv * env, jclass cls, jlong a1, jlongArray a2, jlong a3, jlong a4)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    (void)a4;
    return 0;
}

/* yices_mk_ge (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1ge(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_gt (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1gt(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_ite (JJJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1ite(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3, jlong a4)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    (void)a4;
    return 0;
}

/* yices_mk_le (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1le(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_lt (JJJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1lt(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_mul (J[JJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1mul(JNIEnv * env, jclass cls, jlong a1, jlongArray a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_not (JJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1not(JNIEnv * env, jclass cls, jlong a1, jlong a2)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    return 0;
}

/* yices_mk_num (JI)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1num(JNIEnv * env, jclass cls, jlong a1, jint a2)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    return 0;
}

/* yices_mk_num_from_string (JLjava/lang/String;)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1num_1from_1string(JNIEnv * env, jclass cls, jlong a1, jstring a2)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    return 0;
}

/* yices_mk_or (J[JJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1or(JNIEnv * env, jclass cls, jlong a1, jlongArray a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_sub (J[JJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1sub(JNIEnv * env, jclass cls, jlong a1, jlongArray a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_sum (J[JJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1sum(JNIEnv * env, jclass cls, jlong a1, jlongArray a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_true (J)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1true(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
    return 0;
}

/* yices_mk_tuple_type (J[JJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1tuple_1type(JNIEnv * env, jclass cls, jlong a1, jlongArray a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_type (JLjava/lang/String;)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1type(JNIEnv * env, jclass cls, jlong a1, jstring a2)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    return 0;
}

/* yices_mk_var_decl (JLjava/lang/String;J)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1var_1decl(JNIEnv * env, jclass cls, jlong a1, jstring a2, jlong a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_mk_var_from_decl (JJ)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1mk_1var_1from_1decl(JNIEnv * env, jclass cls, jlong a1, jlong a2)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    return 0;
}

/* yices_get_var_decl (J)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1get_1var_1decl(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
    return 0;
}

/* yices_pp_expr (J)V */
JNIEXPORT void JNICALL Java_arcade_util_solvers_Yices_yices_1pp_1expr(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
}

/* yices_display_model (J)V */
JNIEXPORT void JNICALL Java_arcade_util_solvers_Yices_yices_1display_1model(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
}

/* yices_evaluate_in_model (JJ)I */
JNIEXPORT jint JNICALL Java_arcade_util_solvers_Yices_yices_1evaluate_1in_1model(JNIEnv * env, jclass cls, jlong a1, jlong a2)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    return 0;
}

/* yices_get_assertion_value (JI)I */
JNIEXPORT jint JNICALL Java_arcade_util_solvers_Yices_yices_1get_1assertion_1value(JNIEnv * env, jclass cls, jlong a1, jint a2)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    return 0;
}

/* yices_get_bitvector_value (JJJ[I)I */
JNIEXPORT jint JNICALL Java_arcade_util_solvers_Yices_yices_1get_1bitvector_1value(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlong a3, jintArray a4)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    (void)a4;
    return 0;
}

/* yices_get_cost (J)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1get_1cost(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
    return 0;
}

/* yices_get_cost_as_double (J)D */
JNIEXPORT jdouble JNICALL Java_arcade_util_solvers_Yices_yices_1get_1cost_1as_1double(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
    return 0.0;
}

/* yices_get_double_value (JJ[D)I */
JNIEXPORT jint JNICALL Java_arcade_util_solvers_Yices_yices_1get_1double_1value(JNIEnv * env, jclass cls, jlong a1, jlong a2, jdoubleArray a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_get_int_value (JJ[J)I */
JNIEXPORT jint JNICALL Java_arcade_util_solvers_Yices_yices_1get_1int_1value(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlongArray a3)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    return 0;
}

/* yices_get_arith_value (JJ[J[J)I */
JNIEXPORT jint JNICALL Java_arcade_util_solvers_Yices_yices_1get_1arith_1value(JNIEnv * env, jclass cls, jlong a1, jlong a2, jlongArray a3, jlongArray a4)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    (void)a3;
    (void)a4;
    return 0;
}

/* yices_get_value (JJ)I */
JNIEXPORT jint JNICALL Java_arcade_util_solvers_Yices_yices_1get_1value(JNIEnv * env, jclass cls, jlong a1, jlong a2)
{
    (void)env;
    (void)cls;
    (void)a1;
    (void)a2;
    return 0;
}

/* yices_get_var_decl_name (J)Ljava/lang/String; */
JNIEXPORT jstring JNICALL Java_arcade_util_solvers_Yices_yices_1get_1var_1decl_1name(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
    return NULL;
}

/* yices_del_iterator (J)V */
JNIEXPORT void JNICALL Java_arcade_util_solvers_Yices_yices_1del_1iterator(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
}

/* yices_iterator_has_next (J)I */
JNIEXPORT jint JNICALL Java_arcade_util_solvers_Yices_yices_1iterator_1has_1next(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
    return 0;
}

/* yices_iterator_next (J)J */
JNIEXPORT jlong JNICALL Java_arcade_util_solvers_Yices_yices_1iterator_1next(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
    return 0;
}

/* yices_iterator_reset (J)V */
JNIEXPORT void JNICALL Java_arcade_util_solvers_Yices_yices_1iterator_1reset(JNIEnv * env, jclass cls, jlong a1)
{
    (void)env;
    (void)cls;
    (void)a1;
}
