/*
 * Groups the enums that classify formula parse-tree nodes: operators, child sides, the CTL class
 * of a formula, node kinds, address forms and data types. NodeType covers every kind of node the
 * parser can build, including comparisons, arithmetic, bitwise operators and atomic leaves.
 * CTLNodeType keeps only the temporal and boolean connectives and folds everything else into
 * ATOMIC. translateToCTLNode maps the first enum onto the second.
 */
package arcade.parser.ctl.parsetree;

public class Labels {
	public enum Operator {
	    AND,
	    OR,
	    IMPL,
	    EQUIV
	}

	public enum ChildPosition {
	    LEFT,
	    RIGHT
	}

	public enum CtlClass {
	    BOTH("ACTL and ECTL"),
	    ACTL("ACTL"),
	    ECTL("ECTL"),
	    NONE("Neither");

	    /**
	     * Display text that toString returns in place of the constant name, e.g. BOTH prints as
	     * "ACTL and ECTL".
	     */
	    String name;

	    CtlClass(String name) {
	        this.name = name;
	    }

	    public String toString() {
	        return name;
	    }
	}

	/**
	 * toString yields the symbol or word given with each constant, so NOT prints as "!" and LOE as
	 * "<=".
	 */
	public enum NodeType {
	    AU("AU"),
	    EU("EU"),
	    AX("AX"),
	    EX("EX"),
	    AF("AF"),
	    EF("EF"),
	    AG("AG"),
	    EG("EG"),
	    AW("AW"),
	    EW("EW"),
	    AR("AR"),
	    ER("ER"),
	    NOT("!"),
	    AND("And"),
	    OR("Or"),
	    IMPL("Impl"),
	    EQUIV("Equiv"),
	    EQUALS("="),
	    NEQUALS("!="),
	    LESS("<"),
	    LOE("<="),
	    GREATER(">"),
	    GOE(">="),
	    ADD("+"),
	    SUBTRACT("-"),
	    MULTIPLY("*"),
	    DIVIDE("/"),
	    TRUE("True"),
	    FALSE("False"),
	    ADDRESS("Address"),
	    VARIABLE("Variable"), // a plc language variable
	    VALUE("Value"), // a bool or number value
	    BITOPERATOR("Bits"),
	    ARRAYINDEX("ArrayIndex"),
	    BITWISE_AND("&"),
	    BITWISE_OR("|"),
	    BITWISE_SHL("<<"),
	    BITWISE_SHR(">>");

	    String name;

	    NodeType(String name) {
	        this.name = name;
	    }

	    @Override
	    public String toString() {
	        return name;
	    }
	}

	/**
	 * Same temporal and boolean constants with the same display strings as NodeType, plus ATOMIC
	 * for any subformula that has no CTL connective at its root.
	 */
	public enum CTLNodeType {
	    AU("AU"),
	    EU("EU"),
	    AX("AX"),
	    EX("EX"),
	    AF("AF"),
	    EF("EF"),
	    AG("AG"),
	    EG("EG"),
	    AW("AW"),
	    EW("EW"),
	    AR("AR"),
	    ER("ER"),
	    NOT("!"),
	    AND("And"),
	    OR("Or"),
	    IMPL("Impl"),
	    EQUIV("Equiv"),
	    ATOMIC("Atomic");

	    private String name;

	    private CTLNodeType(String name) {
	        this.name = name;
	    }

	    public String toString() {
	        return this.name;
	    }
	}

	public enum AddressType {
	    NORMAL,
	    PLUS,
	    PLUSPLUS
	}

	public enum DataType {
	    BOOLEAN,
	    NUMBER
	}

	/**
	 * Maps each temporal or boolean NodeType to the CTLNodeType of the same name. Every other
	 * kind, e.g. LESS, ADD, VARIABLE or BITWISE_AND, falls to the default and becomes ATOMIC. A
	 * null argument makes the switch throw NullPointerException.
	 */
	public static CTLNodeType translateToCTLNode(NodeType nType) {
	    switch(nType) {
	        case AU:
	            return CTLNodeType.AU;
	        case EU:
	            return CTLNodeType.EU;
	        case AX:
	            return CTLNodeType.AX;
	        case EX:
	            return CTLNodeType.EX;
	        case AF:
	            return CTLNodeType.AF;
	        case EF:
	            return CTLNodeType.EF;
	        case AG:
	            return CTLNodeType.AG;
	        case EG:
	            return CTLNodeType.EG;
	        case AW:
	            return CTLNodeType.AW;
	        case EW:
	            return CTLNodeType.EW;
	        case AR:
	            return CTLNodeType.AR;
	        case ER:
	            return CTLNodeType.ER;
	        case NOT:
	            return CTLNodeType.NOT;
	        case AND:
	            return CTLNodeType.AND;
	        case OR:
	            return CTLNodeType.OR;
	        case IMPL:
	            return CTLNodeType.IMPL;
	        case EQUIV:
	            return CTLNodeType.EQUIV;
	        default:
	            return CTLNodeType.ATOMIC;
	    }
	}
}
