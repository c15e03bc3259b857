/*
 * Names the Instruction List operations a parser can produce and maps operator text to them.
 * getOperationAsString gives each constant's text form. transformStringIntoOp first checks for a
 * type conversion such as X_TO_Y via getAnyToAnyParams, then compares the text with each
 * constant's form in declaration order, falling back to UNKNOWN.
 */
package arcade.simulator.plc.il;

import arcade.simulator.plc.PlcElementaryType;

public enum PlcILOperation {
	ADD,
	SUB,
	MUL,
	DIV,
	MOD,
	
	LD,
	ST,
	
	NOT,
	
	AND,
	OR,
	XOR,	
	
	GT,
	GE,
	EQ,
	LE,
	LT,
	NE,	
	
	SHL,
	SHR,
	ROL,
	ROR,
	
	LDN,
	STN,
	
	ANDN,
	
	ORN,
	
	XORN,
	
	JMP,
	JMPC,
	JMPCN,
	
	S,
	R,
	
	MOVE,
	
	ABS,
	SQRT,
	
	LN,
	LOG,
	EXP,
	EXPT,
	
	SIN,
	COS,	
	TAN,

	ASIN,
	ACOS,
	ATAN,
	
	SEL,
	MAX,
	MIN,
	LIMIT,
	MUX,
	
	ANY_TO_ANY,
	
	LEN,
	LEFT,
	RIGHT,
	MID,

	CONCAT,
	INSERT,
	DELETE,
	REPLACE,	
	FIND,
	
	EMPTY,
	SIZEOF,
	
	TRUNC,
	ADR,
	
	// only for parsing the operations
	NESTING,
	FUNCTIONCALL,

	CAL,
	RET,
	RETC,
	RETCN,
	TIME,
	
	// a not parsed operation
	UNKNOWN;

	/**
	 * NESTING is the only constant whose text differs from its name, so a closing parenthesis
	 * parses to NESTING.
	 */
	public static final String getOperationAsString(PlcILOperation type) {
		switch(type) {
		case NESTING:
			return ")";
		default:
			return type.toString();
		}
	}
	
	/**
	 * For "A_TO_B", the pair {A, B} is returned only when both halves resolve to known elementary
	 * types and the two differ. Otherwise null is returned, including for "A_TO_A" or text without
	 * "_TO_". Any text after a second "_TO_" is ignored.
	 */
	public final static PlcElementaryType[] getAnyToAnyParams(String op) {
		if (op.contains("_TO_")) {
			final String[] types = op.split("_TO_");
			
			final PlcElementaryType from = PlcElementaryType.stringToElementaryType(types[0]);
			final PlcElementaryType to = PlcElementaryType.stringToElementaryType(types[1]);
			
			if (from != PlcElementaryType.UNKNOWN && to != PlcElementaryType.UNKNOWN && from != to)  {
				return new PlcElementaryType[] {from, to};
			}
		}
		
		return null;
	}
	
	/**
	 * An exact, case-sensitive match is required. Text that matches nothing returns UNKNOWN.
	 */
	public final static PlcILOperation transformStringIntoOp(String op) {
		if (getAnyToAnyParams(op) != null) {
			return ANY_TO_ANY;
		}
		
		for (PlcILOperation type : values()) {
			if (op.compareTo(getOperationAsString(type)) == 0) {
				return type;
			}
		}
		
		return UNKNOWN;
	}
}
