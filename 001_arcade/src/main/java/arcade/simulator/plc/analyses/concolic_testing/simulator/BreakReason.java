package arcade.simulator.plc.analyses.concolic_testing.simulator;

public enum BreakReason {
	CYCLE_END,       /* End of @execute@ cycle */
	REACHED_BRANCH,  /* At a branching point (for investigation of execution path) */
	/**
	 * The concrete step hit a division by zero, and the context stops there.
	 */
	DIV_BY_ZERO
}
