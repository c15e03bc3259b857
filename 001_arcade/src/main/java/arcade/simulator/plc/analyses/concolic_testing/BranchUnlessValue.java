package arcade.simulator.plc.analyses.concolic_testing;

/**
 * Represents the decision taken at a branch.
 *
 */
public enum BranchUnlessValue {
    /**
     * These are the only two outcomes. The controller tracks one pair per value for every
     * BranchUnless.
     */
    BTRUE,
    BFALSE;
}
