/*
 * Defines the unary and binary operators used on abstract values, and evaluates each one on a
 * single concrete long or double. OP2 holds arithmetic, bitwise, comparison and lattice operators,
 * and OP1 holds negations, bounds, rounding and conversions, each with a printable symbol. The
 * long and double overloads of unary_operation and binary_operation return comparisons and logical
 * results as 1 or 0. The static wrappers at the end pass a fixed operator to AbstractValue's own
 * methods, and build LESS_THAN and LESS_EQUAL by negating GREATER_EQUAL and GREATER_THAN.
 */
package arcade.simulator.plc.abstractiondomain;

public final class AbstractOperation {   
	public static enum OP2 {
		ADD, SUB, MUL, DIV, MOD,
		AND, OR, XOR, EQ, GT, GE, // Integer/bitwise
		FEQ, FGT, FGE, // FLoat
		JOIN, MEET, SUBSETEQ, WIDEN, NARROW;
		
		public String toString() {
			switch (this) {
            case ADD:     return "+";
            case SUB:     return "-";
            case MUL:     return "*";
            case DIV:     return "/";
            case MOD:     return "%";
            case AND:     return "AND";
            case OR:      return "OR";
            case XOR:     return "XOR";
            case EQ:      return "=";
            case GT:      return ">";
            case GE:      return ">=";
			// The float comparisons print with the same symbols as EQ, GT and GE, so printed
			// output alone does not show which kind was used.
			case FEQ:     return "=";
            case FGT:     return ">";
            case FGE:     return ">=";
            case JOIN:    return "\\/";
            case MEET:    return "/\\";
            case SUBSETEQ:return "[=";
            case WIDEN:   return "\u2207";
            case NARROW:  return "\u0394";
			default:      throw new AssertionError();
			}
		}
		
		/**
		 * Returns true for ADD, SUB, MUL, the three bitwise operators and both comparison groups.
		 * Returns false for DIV, MOD and the five lattice operators JOIN through NARROW.
		 */
		public boolean singleResult() {
			switch (this) {
            case ADD:        return true; 
            case SUB:        return true;
            case MUL:        return true;
            case AND:        return true;
            case OR:         return true;
            case XOR:        return true;
            case EQ:         return true;
            case GT:         return true;
            case GE:         return true;
            case FEQ:        return true;
            case FGT:        return true;
            case FGE:        return true;
            case DIV:        return false;
            case MOD:        return false;
            case JOIN:       return false;
            case MEET:       return false;
            case SUBSETEQ:   return false;
            case WIDEN:      return false;
            case NARROW:     return false;
			default:         throw new AssertionError();
			} 
		}
	}
	
	public static enum OP1 {
		NEG, LNOT, BNOT, 
		MIN, MAX, TRUNC, CEIL, FLOOR, ROUND,
		INT_TO_REAL, REAL_TO_INT;
		
		public String toString() {
			switch (this) {
            case NEG: 			return "-";
            case LNOT: 			return "NOT";
            case BNOT: 			return "~";
			case MIN: 			return "min";
			case MAX: 			return "max";
			case TRUNC: 		return "truncate";
			case CEIL:          return "ceil";
			case FLOOR:         return "floor";
			case ROUND:         return "round";
            // These two strings end in a space so that they read as a prefix to the operand.
            case INT_TO_REAL:	return "INT_TO_REAL ";
            case REAL_TO_INT:	return "REAL_TO_INT ";
			default: 			throw new AssertionError();
			}
		}
	}
	
	/**
	 * On a long only NEG, LNOT and BNOT change the value. The bound, rounding and conversion
	 * operators return a unchanged, because an integer is already whole.
	 */
	public static final long unary_operation(final OP1 op, final long a) {
		switch(op) {
        // Negating Long.MIN_VALUE overflows and gives Long.MIN_VALUE back.
        case NEG: 			return -a;
        // Any nonzero value counts as true, so 5 gives 0 and 0 gives 1.
        case LNOT: 			return (a != 0) ? 0 : 1;
        case BNOT: 			return ~a;
		case MIN: 			return a;
		case MAX: 			return a;
		case TRUNC: 		return a;
		case CEIL:          return a;
		case FLOOR:         return a;
		case ROUND:         return a;
		case INT_TO_REAL:	return a;
		case REAL_TO_INT:	return a;
		default: 			throw new AssertionError();
		}
	}
	
	public static final long binary_operation(final long a, final OP2 op, final long b) {
		switch(op) {
        case ADD:     return a+b;
        case SUB:     return a-b;
        case MUL:     return a*b;
        // Java integer division truncates toward zero, so -7/2 is -3 and -7%2 is -1. A b of 0
        // throws ArithmeticException.
        case DIV:     return a/b;
        case MOD:     return a%b;
        case AND:     return a&b;
        case OR:      return a|b;
        case XOR:     return a^b;
        // A comparison yields 1 for true and 0 for false, the same encoding that LNOT reads.
        case EQ:      return (a==b) ? 1 : 0;
        case GT:      return (a>b) ? 1 : 0;
        case GE:      return (a>=b) ? 1 : 0;
        case FEQ:       		
        case FGT:       
        case FGE:            
        	// Float comparisons are rejected on longs. The double overload handles them instead.
        	throw new AssertionError("Float operations should never be used for longs.");
        case WIDEN:
        case NARROW:
        case JOIN: 
        case MEET: 
        	// A single concrete value has no range, so the lattice operators require equal
        	// operands and return that value. The check runs only when assertions are enabled, and
        	// SUBSETEQ reduces to equality.
        	assert(a == b);
            return a;
        case SUBSETEQ: return (a == b) ? 1: 0;
		default: throw new AssertionError();
		}
	}
	
	public static final double unary_operation(final OP1 op, final double a) {
		switch(op) {
        case NEG:         return -a;
        // -0.0 compares equal to 0.0 and gives 1. NaN is unequal to 0.0 and gives 0.
        case LNOT:        return (a != 0.0) ? 0 : 1;
		case BNOT:        throw new AssertionError();
		// MIN and MAX round outward, so 2.3 gives a lower bound of 2.0 and an upper bound of 3.0.
		case MIN:         return Math.floor(a); // Lower bound.
		case MAX:         return Math.ceil(a); // Upper bound.
		// Rounds toward zero: -2.7 gives -2.0 and 2.7 gives 2.0.
		case TRUNC:       return (a < 0) ? Math.ceil(a) : Math.floor(a);
		case CEIL:        return Math.ceil(a);
		case FLOOR:       return Math.floor(a);
		// Math.round returns a long that widens back to double. Halves round up, so 2.5 gives 3.0
		// and -2.5 gives -2.0.
		case ROUND:       return Math.round(a);
		case INT_TO_REAL:   return a;
		case REAL_TO_INT:   throw new AssertionError();
		default:            throw new AssertionError();
		}
	}
	
	public static final double binary_operation(final double a, final OP2 op, final double b) {
		switch(op) {
        case ADD:     return a+b;
        case SUB:     return a-b;
        case MUL:     return a*b;
        // Floating division by zero gives an infinity or NaN instead of throwing. The % remainder
        // takes the sign of a, so -7.5 % 2 is -1.5.
        case DIV:     return a/b;
        case MOD:     return a%b;
        case AND:     throw new AssertionError(); 
        case OR:      throw new AssertionError(); 
        case XOR:     throw new AssertionError(); 
        case EQ:      
        case GT:   
        // Integer comparisons are rejected on doubles, so callers must use FEQ, FGT or FGE here.
        case GE: 	  throw new AssertionError("Float operations should never be used for longs.");
        case FEQ:     return (a==b) ? 1 : 0;
        case FGT:     return (a>b) ? 1 : 0;
        case FGE:     return (a>=b) ? 1 : 0;
        case WIDEN:
        case NARROW:
        case JOIN: 
        case MEET: 
        	assert(a == b);
            return a;
        case SUBSETEQ: return (a == b) ? 1: 0;
		default: throw new AssertionError();
		}
	}
	
	/**
	 * Each wrapper calls the first operand's binary_operation with a fixed operator and the second
	 * operand.
	 */
	public static final AbstractValue AND(final AbstractValue av1, final AbstractValue av2) { return av1.binary_operation(OP2.AND, av2); }
	public static final AbstractValue EQUALS(final AbstractValue av1, final AbstractValue av2) { return av1.binary_operation(OP2.EQ, av2); }	
	public static final AbstractValue GREATER_EQUAL(final AbstractValue av1, final AbstractValue av2) { return av1.binary_operation(OP2.GE, av2); }
	public static final AbstractValue GREATER_THAN(final AbstractValue av1, final AbstractValue av2) { return av1.binary_operation(OP2.GT, av2); }
	/**
	 * a < b is computed as NOT (a >= b), and LESS_EQUAL as NOT (a > b), so OP2 needs no less-than
	 * operators.
	 */
	public static final AbstractValue LESS_THAN(final AbstractValue av1, final AbstractValue av2) { return AbstractOperation.LNOT(AbstractOperation.GREATER_EQUAL(av1, av2)); }
	public static final AbstractValue LESS_EQUAL(final AbstractValue av1, final AbstractValue av2) { return AbstractOperation.LNOT(AbstractOperation.GREATER_THAN(av1, av2)); }
	public static final AbstractValue OR(final AbstractValue av1, final AbstractValue av2) { return av1.binary_operation(OP2.OR, av2); }
	public static final AbstractValue XOR(final AbstractValue av1, final AbstractValue av2) { return av1.binary_operation(OP2.XOR, av2); }
	public static final AbstractValue LNOT(final AbstractValue av) { return av.unary_operation(OP1.LNOT); }
	public static final AbstractValue BNOT(final AbstractValue av) { return av.unary_operation(OP1.BNOT); }
	public static final AbstractValue ADD(final AbstractValue av1, final AbstractValue av2) { return av1.binary_operation(OP2.ADD, av2); }
	public static final AbstractValue SUB(final AbstractValue av1, final AbstractValue av2) { return av1.binary_operation(OP2.SUB, av2); }
	/**
	 * LOWER and UPPER map to MIN and MAX. On a double these floor and ceil the value, and on a
	 * long they leave it unchanged.
	 */
	public static final AbstractValue LOWER(final AbstractValue av) { return av.unary_operation(OP1.MIN); }
	public static final AbstractValue UPPER(final AbstractValue av) { return av.unary_operation(OP1.MAX); }
}
