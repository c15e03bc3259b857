package arcade.simulator.plc.analyses.coverage_testgen.results;

/**
 * This exception is thrown when an analysis exceeds its time limit.
 *
 */
public class TimeExceededException extends Exception {

    /**
     * Fixed so that serialized instances stay readable while the class itself is unchanged.
     */
    private static final long serialVersionUID = 6369198120472901799L;

}
