/*
 * Evaluation status of a formula, with helpers that create arrays of unmarked statuses, convert a
 * ternary result and test which status is held.
 */
package arcade.modelchecker;

import arcade.core.Ternary;
import arcade.errors.ShouldNotBeReachableError;

public enum FormulaStatus {

  NOT_MARKED_UNKNOWN,

  MARKED_UNKNOWN,

  TRUE,

  FALSE,

  MAYBE;

  /**
   * Every slot starts as NOT_MARKED_UNKNOWN; a size of zero yields an empty array, and a negative
   * size throws NegativeArraySizeException.
   */
  public static final FormulaStatus[] getNewArray(final int _size) {
    FormulaStatus[] result = new FormulaStatus[_size];
    for (int index = 0; index < result.length; index++) {
      result[index] = FormulaStatus.NOT_MARKED_UNKNOWN;
    }
    return result;
  }

  /**
   * Maps each ternary value to the status of the same name; a null argument makes the switch throw
   * NullPointerException.
   */
  public static final FormulaStatus fromTernary(final Ternary ternary) {
    switch (ternary) {
    case FALSE:
      return FormulaStatus.FALSE;

    case TRUE:
      return FormulaStatus.TRUE;

    case MAYBE:
      return FormulaStatus.MAYBE;

    default:
      throw new ShouldNotBeReachableError();
    }
  }

  public final boolean isFalse() {
    if (this.equals(FormulaStatus.FALSE)) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean isKnown() {
    if (this.equals(FormulaStatus.TRUE) || this.equals(FormulaStatus.FALSE)) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean isMarked() {
    if (this.equals(FormulaStatus.MARKED_UNKNOWN)) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean isTrue() {
    if (this.equals(FormulaStatus.TRUE)) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean isMaybe() {
    if (this.equals(FormulaStatus.MAYBE)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Unlike isKnown, MAYBE counts here, so only the two unknown statuses return false.
   */
  public final boolean isEvaluated() {
    if (this.equals(FormulaStatus.TRUE) || this.equals(FormulaStatus.FALSE)
        || this.equals(FormulaStatus.MAYBE)) {
      return true;
    } else {
      return false;
    }
  }
}
