package arcade.staticanalyzer;

import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;

import java.util.logging.Logger;

/**
 * This ist the base class for all analyses implemented with arcade.
 * 
 */
public abstract class Analysis {

  private static Logger logger = Logger.getLogger("arcade.staticanalyzer");

  protected static Logger getBaseLogger() {
    return logger;
  }

  /**
   * The Program object to run the analysis on.
   */
  public final PlcStaticAnalyzedProgram program;

  /**
   * The status in which this Analysis currently is.
   * 
   */
  private static enum Status {
    /**
     * <p>
     * The default status for a newly-created Analysis object.
     */
    NOT_YET_EXECUTED,

    /**
     * <p>
     * Set when the attempt to execute the analysis threw an exception.
     */
    FAILED,

    /**
     * <p>
     * Set when the analysis ran successfully, but has not yet been
     * {@link #reset()}.
     */
    SUCCEEDED
  }

  /**
   * The status of this Analysis.
   * 
   * <p>
   * When this Analysis is first constructed, it is NOT_YET_EXECUTED. Once it
   * has been successfully executed, its status changes to SUCCEEDED and can
   * only be reverted by manually {@link #reset() resetting} the analysis. This
   * default behavior ensures that clients can rely on a given Analysis's
   * results not changing unless the client makes an explicit request to start
   * over with the analysis as if it had never been executed.
   */
  public Status status = Status.NOT_YET_EXECUTED;


  /**
   * <p>
   * Creates a new Analysis initialized with the given Program object.
   * 
   * @param program The program under investigation.
   */
  public Analysis(PlcStaticAnalyzedProgram program) {
    this.program = program;
  }

  /**
   * If necessary, invokes {@link #perform()} to run the analysis.
   * 
   * <p>
   * If an exception occurs while executing the analysis, its stack trace is
   * printed, the status is set to FAILED and the exception is rethrown.
   * 
   * @return true if the analysis ran now or had already succeeded; false if it
   *         had already failed.
   */
  public boolean execute() {

    // The measured time is computed but not returned or stored.
    long time = 0;
    switch (status) {
      case NOT_YET_EXECUTED:
        // Execute through to end.
        try {
          time = System.nanoTime();
          perform();
          time = System.nanoTime() - time;
          status = Status.SUCCEEDED;
          return true;
        } catch (Exception e) {
          // Prints the frames to standard output. Because perform declares no checked exceptions,
          // rethrowing the caught Exception compiles, and only unchecked ones arrive here.
          for (int i = 0; i < e.getStackTrace().length; i++) {
            System.out.println(e.getStackTrace()[i]);
          }
          // FAILED is set before rethrowing, so later execute calls return false without running
          // perform again. Only reset leaves this state.
          status = Status.FAILED;
          throw e;
        }
      case FAILED:
        // The analysis already failed; it will never complete successfully.
        return false;
      case SUCCEEDED:
        // The analysis already succeeded; stop here.
        return true;
      // Unreachable with the three current constants; a new constant would silently return false.
      default:
        // Bad status; we don't know how to handle it.
        return false;
    }

  }

  /**
   * <p>
   * Resets this Analysis object to ensure that another request to execute the
   * analysis will succeed.
   * 
   * <p>
   * The default implementation does the following:
   * <ol>
   * <li>Sets {@link #status} to {@link Status#NOT_YET_EXECUTED}.</li>
   * </ol>
   * 
   * <p>
   * To ensure that this method works properly, sub-classes <em>must</em>
   * override this method to do the following:
   * <ol>
   * <li>Call the {@code super.reset()} version of this method.</li>
   * <li>Reset any resources allocated previously during analysis execution.</li>
   * </ol>
   * 
   * @return always true in the default implementation.
   */
  public boolean reset() {
    status = Status.NOT_YET_EXECUTED;
    return true;
  }

  /**
   * Returns true if and only if the analysis has been executed successfully.
   * 
   * @return true if and only if the analysis has been executed successfully.
   */
  public boolean hasResults() {
    if (status == Status.SUCCEEDED) {
      return true;
    }
    return false;
  }

  /**
   * Resets this Analysis and then {@link #execute() executes} it once more.
   */
  public boolean rerun() {
    // A reset returning false skips execution and makes rerun return false. Exceptions from
    // execute still propagate.
    if (reset()) {
      if (execute()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Gets the name of this Analysis
   * 
   * @return A String object containing a user-friendly, descriptive name for
   *         this analysis. This method should always return the same String.
   */
  protected abstract String getName();

  /**
   * Runs this Analysis.
   * 
   * <p>
   * The implementation of this method can do whatever it wants to perform the
   * actual analysis; it is called from {@link #execute()}.
   * 
   * @throws RuntimeException
   *         <p>
   *         This method should throw any spurious exceptions that occur as
   *         {@code RuntimeException} objects or a sub-type thereof. The
   *         {@code execute} method prints their stack trace and rethrows them.
   */
  protected abstract void perform();

}
