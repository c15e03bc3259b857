/*
 * Error-localization exception whose message puts a fixed note, that a state lacks an intermediate
 * trace to its successor, before the given text.
 */
package arcade.simulator.plc.errorlocalizationRef.exceptions;

public class NoIntermediateTraceException extends ErrorLocException {

  private static final long serialVersionUID = 8691906171449109406L;

  public NoIntermediateTraceException(String message) {
    super("Encountered a State that does not provide an intermediate Trace to it's successor in: " + message);
  }

}
