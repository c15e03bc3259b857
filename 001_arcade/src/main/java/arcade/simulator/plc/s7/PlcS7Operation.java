/*
 * Enumerates the S7 operations the simulator distinguishes and maps an operation's text to its
 * constant, with UNKNOWN as the fallback for any text that matches no constant name.
 */
package arcade.simulator.plc.s7;

public enum PlcS7Operation {
	A, AN, O, ON, X, XN, A_NO, AN_NO, O_NO, ON_NO, X_NO, XN_NO, NC, ASSIGN, R, S, NOT, SET, CLR, SAVE, FN, FP, EQ_I, EQ_D, EQ_R, NEQ_I, NEQ_D, NEQ_R, GT_I, GT_D, GT_R, LT_I, LT_D, LT_R, GE_I, GE_D, GE_R, LE_I, LE_D, LE_R, BTI, ITB, BTD, ITD, DTB, INVI, INVD, NEGI, NEGD, CAW, CAD, FR, LC, R_COUNTER, S_COUNTER, CU, CD, JU, JL, JC, JCN, JCB, JNB, JBI, JNBI, JO, JOS, JZ, JN, JP, JM, JPZ, JMZ, JUO, LOOP, ADD_I, ADD_D, SUB_I, SUB_D, MUL_I, MUL_D, DIV_I, DIV_D, ADD, MOD, L, L_STW, LAR1_AR2, LAR1_D, LAR1, LAR2_D, LAR2, T, T_STW, TAR1_AR2, TAR1_D, TAR1, TAR2_D, TAR2, CAR, BE, BEC, BEU, CALL, CC, UC, MCRO, MCRC, MCRA, MCRD, SSI, SSD, SLW, SRW, SLD, SRD, RLD, RRD, RLDA, RRDA, AW, OW, XOW, AD, OD, XOD, TAK, PUSH, POP, ENT, LEAVE, INC, DEC, ADD_AR1, ADD_AR2, BLD, NOP_0, NOP_1, UNKNOWN;	public static final PlcS7Operation transformStringIntoOp(String op) {
		// Linear scan over all constants with exact, case-sensitive name comparison: "A_NO" yields
		// A_NO, but "a_no" falls through to UNKNOWN. A null argument throws NullPointerException
		// at op.equals.
		for (PlcS7Operation type : PlcS7Operation.values()) {
			if (op.equals(type.toString())) {
				return type;
			}
		}
		
		return UNKNOWN;
	}
	
}
