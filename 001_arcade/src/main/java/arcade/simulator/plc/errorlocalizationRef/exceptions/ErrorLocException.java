package arcade.simulator.plc.errorlocalizationRef.exceptions;

/**
 * Non-specific exception of error localization algorithm.
 */
public class ErrorLocException extends Exception {

  private static final long serialVersionUID = 1L;

  /** Message describing the exception. */
  String message;

  /**
   * Instantiates a new error localization exception.
   *
   * @param message
   *          the message
   */
  public ErrorLocException(String message) {
    // The text is kept in this class's own field. getMessage is overridden so this text is what
    // callers and toString see.
    this.message = message;
  }

  @Override
  public String getMessage() {
    return this.message;
  }

}
