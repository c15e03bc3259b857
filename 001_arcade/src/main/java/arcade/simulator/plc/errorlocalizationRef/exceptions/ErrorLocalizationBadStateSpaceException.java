package arcade.simulator.plc.errorlocalizationRef.exceptions;

/**
 * An exception indicating a bad state space of error localization.
 */
public class ErrorLocalizationBadStateSpaceException extends ErrorLocException {

  private static final long serialVersionUID = 5080351820834174573L;

  /**
   * Constructor of the bad state space exception.
   *
   * @param message
   *          an explanation message.
   */
  public ErrorLocalizationBadStateSpaceException(String message) {
    // Raised when the state space explored for error localization cannot be used.
    super(message);
  }

}
