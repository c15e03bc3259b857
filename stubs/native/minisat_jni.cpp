/*
 * The JNI library MiniSat64 (libMiniSat64.so) for arcade.util.solvers.MiniSat, written for this
 * project because the original library is not in the repository and no registry serves it. It
 * implements exactly the native methods MiniSat.java declares and hands the work on to MiniSat 2.2's
 * C++ API from Debian's minisat package, so solving is real.
 *
 * - A handle (the int id every call takes) is an index into a table of Minisat::Solver objects;
 *   create() adds one, destroy(id) deletes it. A handle that is unknown or destroyed makes the
 *   call return false/0/UNDEF instead of crashing.
 * - Java literals are MiniSat literals (makeLiteral gives var + var + (sign ? 0 : 1)), and Java
 *   variables are MiniSat variables.
 * - value/modelValue answer 0, 1 or 2 for TRUE, FALSE and UNDEF (MiniSat.LiftedBoolean.fromInt).
 *   modelValue answers UNDEF when the last solve found no model.
 * - The default polarity of newVar/setPolarity is handed on as MiniSat's user polarity
 *   (sign true gives l_True, false gives l_False).
 * - project(ps, models): each model is an int[] of literals; the result holds, for every model in
 *   order, the int[] of its literals whose variable is in ps, each distinct projection once.
 */
#include <jni.h>

#include <mutex>
#include <set>
#include <vector>

#include <minisat/core/Solver.h>

#include "arcade_util_solvers_MiniSat.h"

using Minisat::Lit;
using Minisat::Solver;
using Minisat::lbool;
using Minisat::vec;

namespace {

std::mutex solversLock;
std::vector<Solver *> solvers;

Solver *solver(jint id) {
    std::lock_guard<std::mutex> guard(solversLock);
    if (id < 0 || static_cast<size_t>(id) >= solvers.size()) {
        return nullptr;
    }
    return solvers[id];
}

/* A literal is only passed on if its variable exists, so a bad literal cannot crash MiniSat. */
bool validLit(Solver *s, jint lit) {
    return lit >= 0 && (lit >> 1) < s->nVars();
}

bool readLits(JNIEnv *env, Solver *s, jintArray array, vec<Lit> &lits) {
    if (array == nullptr) {
        return true;
    }
    jsize n = env->GetArrayLength(array);
    std::vector<jint> values(n);
    env->GetIntArrayRegion(array, 0, n, values.data());
    for (jint v : values) {
        if (!validLit(s, v)) {
            return false;
        }
        lits.push(Minisat::toLit(v));
    }
    return true;
}

jint liftedToInt(lbool b) {
    if (b == l_True) {
        return 0;
    }
    if (b == l_False) {
        return 1;
    }
    return 2;
}

} // namespace

extern "C" {

JNIEXPORT jint JNICALL Java_arcade_util_solvers_MiniSat_create(JNIEnv *, jclass) {
    Solver *s = new Solver();
    std::lock_guard<std::mutex> guard(solversLock);
    solvers.push_back(s);
    return static_cast<jint>(solvers.size() - 1);
}

JNIEXPORT void JNICALL Java_arcade_util_solvers_MiniSat_destroy(JNIEnv *, jclass, jint id) {
    Solver *s = nullptr;
    {
        std::lock_guard<std::mutex> guard(solversLock);
        if (id >= 0 && static_cast<size_t>(id) < solvers.size()) {
            s = solvers[id];
            solvers[id] = nullptr;
        }
    }
    delete s;
}

JNIEXPORT jint JNICALL Java_arcade_util_solvers_MiniSat_newVar(JNIEnv *, jclass, jint id, jboolean sign, jboolean dvar) {
    Solver *s = solver(id);
    if (s == nullptr) {
        return -1;
    }
    return s->newVar(sign ? l_True : l_False, dvar);
}

JNIEXPORT jboolean JNICALL Java_arcade_util_solvers_MiniSat_addClauseN__I_3I(JNIEnv *env, jclass, jint id, jintArray ps) {
    Solver *s = solver(id);
    vec<Lit> lits;
    if (s == nullptr || !readLits(env, s, ps, lits)) {
        return JNI_FALSE;
    }
    return s->addClause(lits);
}

JNIEXPORT jboolean JNICALL Java_arcade_util_solvers_MiniSat_addEmptyClause(JNIEnv *, jclass, jint id) {
    Solver *s = solver(id);
    return s != nullptr && s->addEmptyClause();
}

JNIEXPORT jboolean JNICALL Java_arcade_util_solvers_MiniSat_addClauseN__II(JNIEnv *, jclass, jint id, jint p) {
    Solver *s = solver(id);
    if (s == nullptr || !validLit(s, p)) {
        return JNI_FALSE;
    }
    return s->addClause(Minisat::toLit(p));
}

JNIEXPORT jboolean JNICALL Java_arcade_util_solvers_MiniSat_addClauseN__III(JNIEnv *, jclass, jint id, jint p, jint q) {
    Solver *s = solver(id);
    if (s == nullptr || !validLit(s, p) || !validLit(s, q)) {
        return JNI_FALSE;
    }
    return s->addClause(Minisat::toLit(p), Minisat::toLit(q));
}

JNIEXPORT jboolean JNICALL Java_arcade_util_solvers_MiniSat_addClauseN__IIII(JNIEnv *, jclass, jint id, jint p, jint q, jint r) {
    Solver *s = solver(id);
    if (s == nullptr || !validLit(s, p) || !validLit(s, q) || !validLit(s, r)) {
        return JNI_FALSE;
    }
    return s->addClause(Minisat::toLit(p), Minisat::toLit(q), Minisat::toLit(r));
}

JNIEXPORT jboolean JNICALL Java_arcade_util_solvers_MiniSat_simplify(JNIEnv *, jclass, jint id) {
    Solver *s = solver(id);
    return s != nullptr && s->simplify();
}

JNIEXPORT jboolean JNICALL Java_arcade_util_solvers_MiniSat_solveN__I_3I(JNIEnv *env, jclass, jint id, jintArray assumps) {
    Solver *s = solver(id);
    vec<Lit> lits;
    if (s == nullptr || !readLits(env, s, assumps, lits)) {
        return JNI_FALSE;
    }
    return s->solve(lits);
}

JNIEXPORT jboolean JNICALL Java_arcade_util_solvers_MiniSat_solveN__I(JNIEnv *, jclass, jint id) {
    Solver *s = solver(id);
    return s != nullptr && s->solve();
}

JNIEXPORT jboolean JNICALL Java_arcade_util_solvers_MiniSat_solveN__II(JNIEnv *, jclass, jint id, jint p) {
    Solver *s = solver(id);
    if (s == nullptr || !validLit(s, p)) {
        return JNI_FALSE;
    }
    return s->solve(Minisat::toLit(p));
}

JNIEXPORT jboolean JNICALL Java_arcade_util_solvers_MiniSat_solveN__III(JNIEnv *, jclass, jint id, jint p, jint q) {
    Solver *s = solver(id);
    if (s == nullptr || !validLit(s, p) || !validLit(s, q)) {
        return JNI_FALSE;
    }
    return s->solve(Minisat::toLit(p), Minisat::toLit(q));
}

JNIEXPORT jboolean JNICALL Java_arcade_util_solvers_MiniSat_solveN__IIII(JNIEnv *, jclass, jint id, jint p, jint q, jint r) {
    Solver *s = solver(id);
    if (s == nullptr || !validLit(s, p) || !validLit(s, q) || !validLit(s, r)) {
        return JNI_FALSE;
    }
    return s->solve(Minisat::toLit(p), Minisat::toLit(q), Minisat::toLit(r));
}

JNIEXPORT jboolean JNICALL Java_arcade_util_solvers_MiniSat_okay(JNIEnv *, jclass, jint id) {
    Solver *s = solver(id);
    return s != nullptr && s->okay();
}

JNIEXPORT void JNICALL Java_arcade_util_solvers_MiniSat_toDimacs(JNIEnv *env, jclass, jint id, jstring path) {
    Solver *s = solver(id);
    if (s == nullptr || path == nullptr) {
        return;
    }
    const char *file = env->GetStringUTFChars(path, nullptr);
    if (file == nullptr) {
        return;
    }
    s->toDimacs(file);
    env->ReleaseStringUTFChars(path, file);
}

JNIEXPORT void JNICALL Java_arcade_util_solvers_MiniSat_setPolarity(JNIEnv *, jclass, jint id, jint v, jboolean pol) {
    Solver *s = solver(id);
    if (s != nullptr && v >= 0 && v < s->nVars()) {
        s->setPolarity(v, pol ? l_True : l_False);
    }
}

JNIEXPORT void JNICALL Java_arcade_util_solvers_MiniSat_setDecisionVar(JNIEnv *, jclass, jint id, jint v, jboolean dec) {
    Solver *s = solver(id);
    if (s != nullptr && v >= 0 && v < s->nVars()) {
        s->setDecisionVar(v, dec);
    }
}

JNIEXPORT jint JNICALL Java_arcade_util_solvers_MiniSat_value(JNIEnv *, jclass, jint id, jint v) {
    Solver *s = solver(id);
    if (s == nullptr || v < 0 || v >= s->nVars()) {
        return 2;
    }
    return liftedToInt(s->value(v));
}

JNIEXPORT jint JNICALL Java_arcade_util_solvers_MiniSat_modelValue(JNIEnv *, jclass, jint id, jint v) {
    Solver *s = solver(id);
    if (s == nullptr || v < 0 || v >= s->model.size()) {
        return 2;
    }
    return liftedToInt(s->modelValue(v));
}

JNIEXPORT jint JNICALL Java_arcade_util_solvers_MiniSat_nAssigns(JNIEnv *, jclass, jint id) {
    Solver *s = solver(id);
    return s == nullptr ? 0 : s->nAssigns();
}

JNIEXPORT jint JNICALL Java_arcade_util_solvers_MiniSat_nClauses(JNIEnv *, jclass, jint id) {
    Solver *s = solver(id);
    return s == nullptr ? 0 : s->nClauses();
}

JNIEXPORT jint JNICALL Java_arcade_util_solvers_MiniSat_nLearnts(JNIEnv *, jclass, jint id) {
    Solver *s = solver(id);
    return s == nullptr ? 0 : s->nLearnts();
}

JNIEXPORT jint JNICALL Java_arcade_util_solvers_MiniSat_nVars(JNIEnv *, jclass, jint id) {
    Solver *s = solver(id);
    return s == nullptr ? 0 : s->nVars();
}

JNIEXPORT jint JNICALL Java_arcade_util_solvers_MiniSat_nFreeVars(JNIEnv *, jclass, jint id) {
    Solver *s = solver(id);
    return s == nullptr ? 0 : s->nFreeVars();
}

JNIEXPORT jobjectArray JNICALL Java_arcade_util_solvers_MiniSat_project(JNIEnv *env, jclass, jintArray ps, jobjectArray models) {
    std::set<jint> vars;
    if (ps != nullptr) {
        jsize n = env->GetArrayLength(ps);
        std::vector<jint> values(n);
        env->GetIntArrayRegion(ps, 0, n, values.data());
        vars.insert(values.begin(), values.end());
    }
    std::vector<std::vector<jint>> projections;
    std::set<std::vector<jint>> seen;
    jsize m = models == nullptr ? 0 : env->GetArrayLength(models);
    for (jsize i = 0; i < m; i++) {
        jintArray model = static_cast<jintArray>(env->GetObjectArrayElement(models, i));
        if (model == nullptr) {
            continue;
        }
        jsize n = env->GetArrayLength(model);
        std::vector<jint> lits(n);
        env->GetIntArrayRegion(model, 0, n, lits.data());
        env->DeleteLocalRef(model);
        std::vector<jint> projection;
        for (jint lit : lits) {
            if (vars.count(lit >> 1) != 0) {
                projection.push_back(lit);
            }
        }
        if (seen.insert(projection).second) {
            projections.push_back(projection);
        }
    }
    jclass intArrayClass = env->FindClass("[I");
    if (intArrayClass == nullptr) {
        return nullptr;
    }
    jobjectArray result = env->NewObjectArray(static_cast<jsize>(projections.size()), intArrayClass, nullptr);
    for (size_t i = 0; result != nullptr && i < projections.size(); i++) {
        jintArray a = env->NewIntArray(static_cast<jsize>(projections[i].size()));
        env->SetIntArrayRegion(a, 0, static_cast<jsize>(projections[i].size()), projections[i].data());
        env->SetObjectArrayElement(result, static_cast<jsize>(i), a);
        env->DeleteLocalRef(a);
    }
    return result;
}

} // extern "C"
