package arcade.core;

/**
 * Four-valued abstract boolean ordered as a lattice: NIL is the bottom (no value), MAYBE the top
 * (either value), FALSE and TRUE lie between.
 */
public enum Ternary {
	NIL,

	FALSE, TRUE, MAYBE;

	/**
	 * Only FALSE and TRUE swap; NIL and MAYBE map to themselves.
	 */
	public Ternary not() {
		switch (this) {
		case FALSE:
			return TRUE;
		case TRUE:
			return FALSE;
		default:
			return this;
		}
	}

	public Ternary and(Ternary with) {
		// NIL is checked first, so NIL and FALSE gives NIL, not FALSE.
		if (this == NIL || with == NIL) {
			return NIL;
		}
		switch (this) {
		case FALSE:
			return FALSE;
		case TRUE:
			switch (with) {
			case TRUE:
				return TRUE;
			case FALSE:
				return FALSE;
			default:
				return MAYBE;
			}
		// MAYBE and FALSE gives FALSE; MAYBE with TRUE or MAYBE stays MAYBE.
		case MAYBE:
		default:
			switch (with) {
			case FALSE:
				return FALSE;
			default:
				return MAYBE;
			}
		}
	}

	public Ternary or(Ternary with) {
		// NIL wins over TRUE too: NIL or TRUE gives NIL.
		if (this == NIL || with == NIL) {
			return NIL;
		}
		switch (this) {
		case FALSE:
			switch (with) {
			case TRUE:
				return TRUE;
			case FALSE:
				return FALSE;
			default:
				return MAYBE;
			}
		case TRUE:
			return TRUE;
		case MAYBE:
		default:
			switch (with) {
			case TRUE:
				return TRUE;
			default:
				return MAYBE;
			}
		}
	}

	/**
	 * Get the meet of this and with.
	 *
	 * @param with Other abstract value
	 * @return Meet of this and with.
	 */
	public Ternary meet(Ternary with) {
		if (this == with) {
			return this;
		}
		// Greatest lower bound, e.g. TRUE meet MAYBE is TRUE, TRUE meet FALSE is NIL.
		switch (this) {
		case NIL:
			return this;
		case MAYBE:
			return with;
		case TRUE:
		case FALSE:
		default:
			switch (with) {
			case NIL:
				return with;
			case MAYBE:
				return this;
			default:
				return NIL;
			}
		}
	}

	/**
	 * Get the join of this and with.
	 *
	 * @param with Other abstract value
	 * @return Join of this and with. The return value is != NIL, if `with` != NIL.
	 */
	public Ternary join(Ternary with) {
		if (this == with) {
			return this;
		}
		// Least upper bound with NIL as identity, e.g. TRUE join FALSE is MAYBE.
		switch (this) {
		case NIL:
			return with;
		case MAYBE:
			return this;
		default:
			switch (with) {
			case NIL:
				return this;
			case MAYBE:
				return with;
			default:
				return MAYBE;
			}
		}
	}

	/**
	 * Only exact values convert; NIL and MAYBE throw AssertionError.
	 */
	public boolean toBoolean() {
		switch(this) {
		case FALSE:
			return false;

		case TRUE:
			return true;

		default: // NIL, MAYBE
			throw new AssertionError();
		}
	}

	/**
	 * Returns whether a boolean value could possibly be {@code true}.
	 *
	 * @return {@code true} if and only if this value can be {@code true}
	 */
	public boolean couldBeTrue() {
		return (this == TRUE) || (this == MAYBE);
	}

	/**
	 * Returns whether a boolean value could possibly be {@code false}.
	 *
	 * @return {@code true} if and only if this value can be {@code false}
	 */
	public boolean couldBeFalse() {
		return (this == FALSE) || (this == MAYBE);
	}
}
