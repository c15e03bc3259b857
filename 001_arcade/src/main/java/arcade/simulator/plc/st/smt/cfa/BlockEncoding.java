package arcade.simulator.plc.st.smt.cfa;

/**
 *
 * Block encoding strategy for CFAs.
 *
 */
public enum BlockEncoding {
	/**
	 * Renaming a constant changes what name() returns and what valueOf() accepts.
	 */
	SBE,
	BBE,
	LBE
}
