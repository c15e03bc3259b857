package arcade.util.solvers.z3;

import arcade.core.Ternary;

import java.util.AbstractList;
import java.util.List;

/**
 * Wraps a Z3 application term and owns native references on it. Each instance holds one reference
 * on astPointer from construction and, once getAppPointer has run, one on appPointer. Both are
 * released in finalize.
 */
public abstract class Z3App extends Z3Ast {

  /**
   * Final because every reference count change must go to the same context the pointers were
   * created in.
   */
  private final Z3Header.Z3Context contextPointer;

  /**
   * Not final so finalize can clear it after releasing it, which keeps a second finalize call from
   * releasing it twice.
   */
  private Z3Header.Z3Ast astPointer;

  /**
   * Filled lazily by getAppPointer and released in finalize. Null means no reference has been
   * taken yet.
   */
  private Z3Header.Z3App appPointer;

  /**
   * Cached after the first getSort call, so the native lookup and wrapper creation happen once per
   * instance.
   */
  private Z3Sort sort;

  /**
   * Lazily builds and caches the sort wrapper. Concurrent first calls can each build one, and the
   * last assignment wins.
   */
  public Z3Sort getSort() {
    if (sort == null) {
      Z3Header.Z3Sort sortPointer = LIB.getSort(getContextPointer(), getAstPointer());
      // This local reference only covers the gap until the Z3Sort wrapper exists. It is released
      // right after the wrapper is built.
      Z3Context.incRef(contextPointer, sortPointer);
      checkError();
      sort = Z3Sort.newSort(sortPointer, getContextPointer());
      Z3Context.decRef(contextPointer, sortPointer);
    }
    return sort;
  }

  /**
   * WARNING: the substitution is performed at the High-Level: e.g. subst(select(A, j), [j],
   * [i]) ~~~> select(A, i) GIVEN: e.g. t = (f a b), from = [a, b], to = [x, y] RETURN: t' = (f
   * x y)
   *
   * @param from terms to be replaced.
   * @param to New terms, which will replace the from terms.
   * @return this with the 'from' terms replaced with corresponding 'to' terms.
   */
  public Z3App substitute(Z3Ast[] from, Z3Ast[] to) {
    // Checked only when assertions are enabled. Without them, a shorter 'to' array throws
    // ArrayIndexOutOfBoundsException in the loop, and extra 'to' entries are ignored. Empty arrays
    // pass zero pairs through.
    assert from.length == to.length : "Different from and to length";

    int length = from.length;

    Z3Header.Z3Ast[] fromPointers = new Z3Header.Z3Ast[length];
    Z3Header.Z3Ast[] toPointers = new Z3Header.Z3Ast[length];
    // Pair i maps from[i] to to[i]. The native call gets the raw pointers in the same order.
    for (int i = 0; i < length; i++) {
      fromPointers[i] = from[i].getAstPointer();
      toPointers[i] = to[i].getAstPointer();
    }

    // The returned pointer is not referenced here. The Z3App constructor reached through newApp
    // takes the reference this wrapper keeps.
    Z3Header.Z3Ast pointer =
        LIB.substitute(getContextPointer(), getAstPointer(), length, fromPointers, toPointers);

    checkError();

    // The result type follows the declaration kind of the substituted term, so it can be a
    // different subclass than this one.
    return newApp(pointer, getContextPointer());
  }

  /**
   * @return the Z3FuncDecl of the function applied by this application
   */
  public Z3FuncDecl getDecl() {
    Z3Header.Z3FuncDecl pointer = LIB.getAppDecl(getContextPointer(), getAppPointer());
    // The local reference covers construction of the Z3FuncDecl wrapper and is dropped once the
    // wrapper exists.
    Z3Context.incRef(getContextPointer(), pointer);
    checkError();
    Z3FuncDecl result = new Z3FuncDecl(pointer, getContextPointer());
    Z3Context.decRef(getContextPointer(), pointer);
    return result;
  }

  /**
   * Never returns null. Both a false and an undetermined Z3 value map to false, so the two cannot
   * be told apart here.
   */
  public Boolean getBoolValue() {
    Z3Header.Lbool value = LIB.getBoolValue(getContextPointer(), getAstPointer());
    checkError();
    if (Z3Context.lboolToBoolean(value) == Ternary.TRUE) {
      return true;
    }
    return false;
  }

  /**
   * Covariant override. The cast throws ClassCastException if the simplified term is not a Z3App.
   */
  @Override
  public Z3App simplify() {
    return (Z3App) super.simplify();
  }

  /**
   * Takes the one reference this instance holds on astPointer, which finalize releases. The fields
   * are set before the kind assertion because isOfKind reads them.
   */
  protected Z3App(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
    super();
    this.astPointer = astPointer;
    this.contextPointer = contextPointer;
    Z3Context.incRef(contextPointer, astPointer);
    checkError();
    // The kind is checked only when assertions are enabled. Subclass constructors then check the
    // declaration kind the same way.
    assert isOfKind(Z3Header.AstKind.APP) : "Constructing Z3App with a not APP kind Z3Ast";
  }

  @Override
  protected void finalize() throws Throwable {
    // Each pointer is released only if it is non-null and is nulled afterwards, so the reference
    // counts stay balanced even if finalize runs more than once.
    if (astPointer != null) {
      Z3Context.decRef(contextPointer, astPointer);
      astPointer = null;
    }
    if (appPointer != null) {
      Z3Context.decRef(contextPointer, appPointer);
      appPointer = null;
    }
    // Called last so the superclass cleanup runs after this class has released its pointers.
    super.finalize();
  }

  @Override
  protected Z3Header.Z3Context getContextPointer() {
    return contextPointer;
  }

  @Override
  Z3Header.Z3Ast getAstPointer() {
    return astPointer;
  }

  /**
   * Converts lazily and caches the result, so the app reference is taken at most once per
   * instance. Later calls return the cached pointer without touching reference counts.
   */
  Z3Header.Z3App getAppPointer() {
    if (appPointer == null) {
      // The message string is built only when the assertion fails, so astToString costs nothing on
      // the normal path.
      assert LIB.getAstKind(contextPointer, astPointer) == Z3Header.AstKind.APP : LIB
          .astToString(contextPointer, astPointer) + " is not an app";

      appPointer = LIB.toApp(contextPointer, astPointer);
      Z3Context.incRef(contextPointer, appPointer);
      Z3Error.checkError(contextPointer);
    }
    return appPointer;
  }

  /**
   * Passes the cached app pointer so the Z3App overload of getDeclarationKind is chosen, skipping
   * another ast-to-app conversion.
   */
  protected boolean declarationIsOfKind(Z3Header.DeclKind kind) {
    Z3Header.DeclKind actualOne = getDeclarationKind(getAppPointer(), getContextPointer());
    if (actualOne == kind) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Used by newApp before any wrapper exists, so there is no cached app pointer to reuse. The
   * conversion is referenced locally and released before returning. The three overloads form the
   * chain ast to app to declaration to kind, and each is chosen by the static pointer type.
   */
  private static Z3Header.DeclKind getDeclarationKind(Z3Header.Z3Ast astPointer,
      Z3Header.Z3Context contextPointer) {
    assert LIB.getAstKind(contextPointer, astPointer) == Z3Header.AstKind.APP : LIB.astToString(contextPointer,
        astPointer) + " is not an app";

    Z3Header.Z3App appPointer = LIB.toApp(contextPointer, astPointer);
    Z3Context.incRef(contextPointer, appPointer);
    Z3Error.checkError(contextPointer);

    // Resolves to the Z3App overload because appPointer is declared as Z3Header.Z3App. This is not
    // a recursive call.
    Z3Header.DeclKind kind = getDeclarationKind(appPointer, contextPointer);

    // Released only after the kind is read. The kind is an enum value, so it stays valid once the
    // native app is freed.
    Z3Context.decRef(contextPointer, appPointer);

    return kind;
  }

  private static Z3Header.DeclKind getDeclarationKind(Z3Header.Z3App appPointer,
      Z3Header.Z3Context contextPointer) {
    // The declaration is held only while its kind is read.
    Z3Header.Z3FuncDecl pointer = LIB.getAppDecl(contextPointer, appPointer);
    Z3Context.incRef(contextPointer, pointer);
    Z3Error.checkError(contextPointer);

    Z3Header.DeclKind kind = getDeclarationKind(pointer, contextPointer);

    Z3Context.decRef(contextPointer, pointer);

    return kind;
  }

  private static Z3Header.DeclKind getDeclarationKind(Z3Header.Z3FuncDecl funcDeclPointer,
      Z3Header.Z3Context contextPointer) {
    Z3Header.DeclKind kind = LIB.getDeclKind(contextPointer, funcDeclPointer);
    Z3Error.checkError(contextPointer);
    return kind;
  }

  /**
   * Factory that picks the wrapper subclass from the declaration kind. A subclass is returned only
   * if its kind has a case here, so a new wrapper type needs a matching case. With assertions
   * disabled, an unlisted kind returns null, and callers such as substitute pass that null on.
   */
  static Z3App newApp(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
    Z3Header.DeclKind kind = getDeclarationKind(astPointer, contextPointer);

    Z3App result;
    switch (kind) {
      case OP_TRUE:
        result = new True(astPointer, contextPointer);
        break;
      case OP_FALSE:
        result = new False(astPointer, contextPointer);
        break;
      case OP_EQ:
        result = new Eq(astPointer, contextPointer);
        break;
      case OP_ITE:
        result = new Ite(astPointer, contextPointer);
        break;
      case OP_AND:
        result = new And(astPointer, contextPointer);
        break;
      case OP_OR:
        result = new Or(astPointer, contextPointer);
        break;
      case OP_IFF:
        result = new Iff(astPointer, contextPointer);
        break;
      case OP_XOR:
        result = new Xor(astPointer, contextPointer);
        break;
      case OP_NOT:
        result = new Not(astPointer, contextPointer);
        break;
      case OP_IMPLIES:
        result = new Implies(astPointer, contextPointer);
        break;
      case OP_ADD:
        result = new Add(astPointer, contextPointer);
        break;
      case OP_UMINUS:
        result = new UnaryMinus(astPointer, contextPointer);
        break;
      case OP_BNEG:
        result = new BvNeg(astPointer, contextPointer);
        break;
      case OP_BADD:
        result = new BvAdd(astPointer, contextPointer);
        break;
      case OP_BSUB:
        result = new BvSub(astPointer, contextPointer);
        break;
      case OP_BMUL:
        result = new BvMul(astPointer, contextPointer);
        break;
      case OP_BSDIV:
        result = new BvSDiv(astPointer, contextPointer);
        break;
      case OP_BUDIV:
        result = new BvUDiv(astPointer, contextPointer);
        break;
      case OP_BSREM:
        result = new BvSRem(astPointer, contextPointer);
        break;
      case OP_BUREM:
        result = new BvURem(astPointer, contextPointer);
        break;
      case OP_BSMOD:
        result = new BvSMod(astPointer, contextPointer);
        break;
      case OP_ULEQ:
        result = new BvULe(astPointer, contextPointer);
        break;
      case OP_SLEQ:
        result = new BvSLe(astPointer, contextPointer);
        break;
      case OP_UGEQ:
        result = new BvUGe(astPointer, contextPointer);
        break;
      case OP_SGEQ:
        result = new BvSGe(astPointer, contextPointer);
        break;
      case OP_UGT:
        result = new BvUGt(astPointer, contextPointer);
        break;
      case OP_SGT:
        result = new BvSGt(astPointer, contextPointer);
        break;
      case OP_BAND:
        result = new BvAnd(astPointer, contextPointer);
        break;
      case OP_BOR:
        result = new BvOr(astPointer, contextPointer);
        break;
      case OP_BNOT:
        result = new BvNot(astPointer, contextPointer);
        break;
      case OP_SIGN_EXT:
        result = new SignExt(astPointer, contextPointer);
        break;
     case OP_ZERO_EXT:
        result = new ZeroExt(astPointer, contextPointer);
        break;
      case OP_EXTRACT:
        result = new Extract(astPointer, contextPointer);
        break;
      case OP_UNINTERPRETED:
        result = new Uninterpreted(astPointer, contextPointer);
        break;
      case OP_SELECT:
        result = new Select(astPointer, contextPointer);
        break;
      case OP_CONCAT:
        result = new Concat(astPointer, contextPointer);
        break;
      case OP_BSHL:
        result = new BvShl(astPointer, contextPointer);
        break;
      case OP_BLSHR:
        result = new BvLShr(astPointer, contextPointer);
        break;
      case OP_BASHR:
        result = new BvAShr(astPointer, contextPointer);
        break;
      case OP_ROTATE_LEFT:
        result = new RotateLeft(astPointer, contextPointer);
        break;
      case OP_ROTATE_RIGHT:
        result = new RotateRight(astPointer, contextPointer);
        break;
      case OP_EXT_ROTATE_LEFT:
        result = new ExtRotateLeft(astPointer, contextPointer);
        break;
      case OP_EXT_ROTATE_RIGHT:
        result = new ExtRotateRight(astPointer, contextPointer);
        break;
      case OP_BXOR:
        result = new BvXor(astPointer, contextPointer);
        break;
      case OP_LE:
        result = new Le(astPointer, contextPointer);
        break;
      default:
        result = null;
        // Placed after the null assignment so that, with assertions off, the method still returns
        // normally instead of throwing.
        assert false : "newApp is not exaustive (" + kind + ")";
    }

    return result;
  }

  /**
   * Returns a read-only live view. size and get query Z3 on every call, and each get builds a new
   * wrapper. add, set and remove throw UnsupportedOperationException as inherited from
   * AbstractList.
   */
  public List<Z3Ast> args() {
    return new AbstractList<Z3Ast>() {
      @Override
      public Z3Ast get(int index) {

        // The index is passed straight to the native call without a range check here.
        Z3Header.Z3Ast pointer = LIB.getAppArg(getContextPointer(), getAppPointer(), index);
        // The local reference keeps the argument alive while newAst wraps it and is released
        // afterwards.
        Z3Context.incRef(getContextPointer(), pointer);
        Z3Ast result = Z3Ast.newAst(pointer, getContextPointer());
        Z3Context.decRef(getContextPointer(), pointer);
        return result;
      }

      @Override
      public int size() {
        // Not cached, so loops over the list pay one native call per size check.
        return LIB.getAppNumArgs(getContextPointer(), getAppPointer());
      }
    };
  }


  /**
   * Integer Add; Supports any number of arguments greater than zero (args[n])
   */
  public static final class Add extends Z3App {

    /**
     * Constructors in this family are package-private, so outside the package these wrappers come
     * only from factories such as newApp. Each one checks its declaration kind only when
     * assertions are enabled.
     */
    Add(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_ADD) : "Z3App.Add must be an application to OP_ADD function";
    }

  }// end class Add

  /**
   * Boolean And; Supports any number of arguments greater than zero (args[n])
   */
  public static final class And extends Z3App {

    And(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_AND) : "Z3App.And must be an application to OP_AND function";
    }
  }

  /**
   * Bitvector Arithmetic Shift Right; Supports any number of arguments equal to two (args[2]) The
   * two arguments must have the same sort, which must be bit-vector sort
   */
  public static final class BvAShr extends Z3App {

    BvAShr(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_BASHR) : "Z3App.BvAShr must be an application to OP_BASHR function";
    }
  }

  /**
   * Bitvector Add; Supports any number of arguments greater than zero (args[n]) The
   * two arguments must have the same sort, which must be bit-vector sort
   */
  public static final class BvAdd extends Z3App {

    BvAdd(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_BADD) : "Z3App.BvAdd must be an application to OP_BADD function";
    }
  }

  /**
   * Bitvector And; Supports any number of arguments equal to two (args[2]) Boolean And -
   * applied bit-wise on bit-vectors. The two arguments must have the same sort, which must
   * be bit-vector sort
   */
  public static final class BvAnd extends Z3App {

    BvAnd(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_BAND) : "Z3App.BvAnd must be an application to OP_BAND function";
    }
  }

  /**
   * Bitvector Logical Shift Right; Supports any number of arguments equal to two (args[2]) The
   * two arguments must have the same sort, which must be bit-vector sort
   */
  public static final class BvLShr extends Z3App {

    BvLShr(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_BLSHR) : "Z3App.BvLShr must be an application to OP_BLSHR function";
    }
  }

  /**
   * Bitvector Mul; Supports any number of arguments greater than zero (args[n]) The two
   * arguments must have the same sort, which must be bit-vector sort
   */
  public static final class BvMul extends Z3App {

    BvMul(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_BMUL) : "Z3App.BvMul must be an application to OP_BMUL function";
    }
  }

  /**
   * Bitvector Negation <br/>
   * Supports any number of arguments equal to one (args[1])
   * The one argument must be of bit-vector sort
   */
  public static final class BvNeg extends Z3App {

    BvNeg(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_BNEG) : "Z3App.BvNeg must be an application to OP_BNEG function";
    }
  }

  /**
   * Bitvector Not <br/>
   * Supports any number of arguments equal to one (args[1]) The one
   * argument must be of bit-vector sort
   */
  public static final class BvNot extends Z3App {

    BvNot(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_BNOT) : "Z3App.BvNot must be an application to OP_BNOT function";
    }
  }

  /**
   * Bitvector Or<br/>
   * Supports any number of arguments equal to two (args[2]). The two
   * arguments must have the same sort, which must be bit-vector sort
   */
  public static final class BvOr extends Z3App {

    BvOr(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_BOR) : "Z3App.BvOr must be an application to OP_BOR function";
    }
  }

  /**
   * Bitvector Signed Division; Supports any number of arguments equal to two (args[2]) The two
   * arguments must have the same sort, which must be bit-vector sort
   */
  public static final class BvSDiv extends Z3App {

    BvSDiv(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_BSDIV) : "Z3App.BvSDiv must be an application to OP_BSDIV function";
    }
  }

  /**
   * Bitvector Signed >= ; Supports any number of arguments equal to two (args[2]) The two
   * arguments must have the same sort, which must be bit-vector sort. True if a is larger than
   * or equal to b - signed interpretation
   */
  public static final class BvSGe extends Z3App {

    BvSGe(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_SGEQ) : "Z3App.BvSGe must be an application to OP_SGEQ function";
    }
  }

  /**
   * Bitvector Signed GT ; Supports any number of arguments equal to two (args[2]) The two
   * arguments must have the same sort, which must be bit-vector sort. True if a is larger than
   * b - signed interpretation
   */
  public static final class BvSGt extends Z3App {

    BvSGt(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_SGT) : "Z3App.BvSGt must be an application to OP_SGT function";
    }
  }

  /**
   * Bitvector Signed Less than or equal; Supports any number of arguments equal to two
   * (args[2]) The two arguments must have the same sort, which must be bit-vector sort. True if a
   * is less than or equal to b - signed interpretation.
   */
  public static final class BvSLe extends Z3App {

    BvSLe(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_SLEQ) : "Z3App.BvULe must be an application to OP_SLEQ function";
    }
  }

  /**
   * Bitvector Signed Modulus; Supports any number of arguments equal to two (args[2]) The two
   * arguments must have the same sort, which must be bit-vector sort
   */
  public static final class BvSMod extends Z3App {

    BvSMod(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_BSMOD) : "Z3App.BvSMod must be an application to OP_BSMOD function";
    }
  }

  /**
   * Bitvector Signed Remainder ; Supports any number of arguments equal to two (args[2]) The
   * two arguments must have the same sort, which must be bit-vector sort
   */
  public static final class BvSRem extends Z3App {

    BvSRem(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_BSREM) : "Z3App.BvSRem must be an application to OP_BSREM function";
    }
  }

  /**
   * Bitvector SHl ; Supports any number of arguments equal to two (args[2]) The two arguments
   * must have the same sort, which must be bit-vector sort
   */
  public static final class BvShl extends Z3App {

    BvShl(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_BSHL) : "Z3App.BvShl must be an application to OP_BSHL function";
    }
  }

  /**
   * Bitvector Sub; Supports any number of arguments greater than zero (args[n]) The two
   * arguments must have the same sort, which must be bit-vector sort
   */
  public static final class BvSub extends Z3App {

    BvSub(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_BSUB) : "Z3App.BvSub must be an application to OP_BSUB function";
    }
  }

  /**
   * Bitvector Unsigned Division; Supports any number of arguments equal to two (args[2]) The
   * two arguments must have the same sort, which must be bit-vector sort
   */
  public static final class BvUDiv extends Z3App {

    BvUDiv(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_BUDIV) : "Z3App.BvUDiv must be an application to OP_BUDIV function";
    }
  }

  /**
   * Bitvector Unsigned >= ; Supports any number of arguments equal to two (args[2]) The two
   * arguments must have the same sort, which must be bit-vector sort. True if a is larger than or
   * equal to b - unsigned interpretation.
   */
  public static final class BvUGe extends Z3App {

    BvUGe(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_UGEQ) : "Z3App.BvUGe must be an application to OP_UGEQ function";
    }

  }

  /**
   * Bitvector Unsigned GT ; Supports any number of arguments equal to two (args[2]) The two
   * arguments must have the same sort, which must be bit-vector sort. True if a is larger than
   * b - unsigned interpretation
   */
  public static final class BvUGt extends Z3App {

    BvUGt(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_UGT) : "Z3App.BvUGt must be an application to OP_UGT function";
    }

  }

  /**
   * Bitvector Unsigned Less than or equal; Supports any number of arguments equal to two
   * (args[2]) The two arguments must have the same sort, which must be bit-vector sort. True if a
   * is less than or equal to b - unsigned interpretation.
   */
  public static final class BvULe extends Z3App {

    BvULe(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_ULEQ) : "Z3App.BvULe must be an application to OP_ULEQ function";
    }
  }

  /**
   * Bitvector Unsigned Remainder ; Supports any number of arguments equal to two (args[2]) The
   * two arguments must have the same sort, which must be bit-vector sort
   */
  public static final class BvURem extends Z3App {

    BvURem(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_BUREM) : "Z3App.BvURem must be an application to OP_BUREM function";
    }
  }

  /**
   * Bitvector Xor; Supports any number of arguments equal to two (args[2]) The two arguments
   * must have the same sort, which must be bit-vector sort
   */
  public static final class BvXor extends Z3App {

    BvXor(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_BXOR) : "Z3App.BvXor must be an application to OP_BXOR function";
    }
  }

  /**
   * Bitvector concatenation; Supports any number of arguments equal to two (args[2]).
   */
  public static final class Concat extends Z3App {

    Concat(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_CONCAT) : "Z3App.Concat must be an application to OP_CONCAT function";
    }

  }

  /**
   * Equality. Supports any number of arguments equal to two (args[2]).
   * It applies to all sorts.
   */
  public static final class Eq extends Z3App {

    Eq(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_EQ) : "Z3App.Eq must be an application to OP_EQ function";
    }
  }

  /**
   * Bitvector extended rotate left; Supports any number of arguments equal to two (args[2]) The
   * two arguments must have the same sort, which must be bit-vector sort
   */
  public static final class ExtRotateLeft extends Z3App {

    ExtRotateLeft(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_EXT_ROTATE_LEFT) : "Z3App.ExtRotateLeft must be an application to OP_EXT_ROTATE_LEFT function";
    }
  }

  /**
   * Bitvector extended rotate right; Supports any number of arguments equal to two (args[2])
   * The two arguments must have the same sort, which must be bit-vector sort
   */
  public static final class ExtRotateRight extends Z3App {

    ExtRotateRight(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_EXT_ROTATE_RIGHT) : "Z3App.ExtRotateRight must be an application to OP_EXT_ROTATE_RIGHT function";
    }
  }

  /**
   * Bitvector extraction <br/>
   *
   * Supports any number of arguments equal to one (args[1]) with two parameters high & low.
   * Extracts the bits from high down to low (included) of a bit-vector of size M to yield a new bit-vector of size N, where N = high - low + 1.
   * <br/>
   * Only supports bitvector arguments
   */
  public static final class Extract extends Z3App {

    Extract(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_EXTRACT) : "Z3App.Extract must be an application to OP_EXTRACT function";
    }
  }

  /**
   * Z3 Apps. The constant primitive false.
   */
  public static final class False extends Z3App {

    False(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_FALSE) : "Z3App.False must be an application to OP_FALSE function";
    }
  }

  /**
   * Boolean bi-implication. Supports any number of arguments equal to two (args[2]). Binary
   * equivalence (iff/biconditional) of a and b.
   */
  public static final class Iff extends Z3App {

    Iff(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_IFF) : "Z3App.Iff must be an application to OP_IFF function";
    }
  }

  /**
   * Boolean Implication: Supports any number of arguments equal to two (args[2]).
   * Logical op: a --> b
   */
  public static final class Implies extends Z3App {

    Implies(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_IMPLIES) : "Z3App.Implies must be an application to OP_IMPLIES function";
    }
  }

  /**
   * If-then-else <br/>
   * Supports three arguments (args[3]): the first argument is the condition; if it is true the
   * second argument is returned, otherwise the third. The condition must be Boolean.
   */
  public static final class Ite extends Z3App {

    Ite(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_ITE) : "Z3App.Ite must be an application to OP_ITE function";
    }

  }

  /**
   * Arithmetic less-than-or-equal. Supports any number of arguments equal to two
   * (args[2]) The arguments must have the same sort, which must be integer or real.
   */
  public static final class Le extends Z3App {

    Le(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_LE) : "Z3App.Le must be an application to OP_LE function";
    }
  }


  /**
   * Boolean Not. Supports one argument (args[1]).
   */
  public static final class Not extends Z3App {

    Not(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_NOT) : "Z3App.Not must be an application to OP_NOT function";
    }
  }

  /**
   * Boolean Or. Supports any number of arguments greater than zero (args[n])
   */
  public static final class Or extends Z3App {

    Or(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_OR) : "Z3App.Or must be an application to OP_OR function";
    }
  }

  /**
   * Bitvector rotate left; Supports any number of arguments equal to two (args[2]) The two
   * arguments must have the same sort, which must be bit-vector sort
   */
  public static final class RotateLeft extends Z3App {

    RotateLeft(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_ROTATE_LEFT) : "Z3App.RotateLeft must be an application to OP_ROTATE_LEFT function";
    }

  }

  /**
   * Bitvector rotate right; Supports any number of arguments equal to two (args[2]) The two
   * arguments must have the same sort, which must be bit-vector sort
   */
  public static final class RotateRight extends Z3App {

    RotateRight(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_ROTATE_RIGHT) : "Z3App.RotateRight must be an application to OP_ROTATE_RIGHT function";
    }

  }

  /**
   * Array read. Supports any number of arguments equal to two (args[2]):
   * reads the element at index m of the array a.
   */
  public static final class Select extends Z3App {

    Select(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_SELECT) : "Z3App.Select must be an application to OP_SELECT function";
    }

  }

  /**
   * Bitvector sign extend <br/>
   * Supports any number of arguments equal to one (args[1]) with one parameter,
   * the number of additional bits to be sign extended. when sign extension-padding the MSB of the existing bit-vector is repeated
   * only supports BV args
   */
  public static final class SignExt extends Z3App {

    SignExt(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_SIGN_EXT) : "Z3App.SignExt must be an application to OP_SIGN_EXT function";
    }

  }

  /**
   * Z3App The constant primitive true
   */
  public static final class True extends Z3App {

    True(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_TRUE) : "Z3App.True must be an application to OP_TRUE function";
    }
  }

  /**
   * Integer Unary Minus. The one argument must be of sort integer or real
   */
  public static final class UnaryMinus extends Z3App {

    UnaryMinus(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_UMINUS) : "Z3App.UnaryMinus must be an application to OP_UMINUS function";
    }

  }

  /**
   * Application of an uninterpreted function or constant.
   */
  public static final class Uninterpreted extends Z3App {

    /**
     * The only wrapper whose kind covers user-declared symbols. Both constants and function
     * applications of any arity land here.
     */
    Uninterpreted(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_UNINTERPRETED) : "Z3App.BoolConst must be an application to OP_UNINTERPRETED function";
    }

  }

  /**
   * Boolean exclusive or. Supports any number of arguments equal to two (args[2]) Binary
   * exclusive-or: a xor b.
   */
  public static final class Xor extends Z3App {

    Xor(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_XOR) : "Z3App.Xor must be an application to OP_XOR function";
    }
  }

  /**
   * Bitvector zero extend <br/>
   *
   * Supports any number of arguments equal to one (args[1]) with one parameter,
   * the number of additional bits to be zero extended.
   */
  public static final class ZeroExt extends Z3App {

    ZeroExt(Z3Header.Z3Ast astPointer, Z3Header.Z3Context contextPointer) {
      super(astPointer, contextPointer);
      assert declarationIsOfKind(Z3Header.DeclKind.OP_ZERO_EXT) : "Z3App.ZeroExt must be an application to OP_ZERO_EXT function";
    }

  }

}
