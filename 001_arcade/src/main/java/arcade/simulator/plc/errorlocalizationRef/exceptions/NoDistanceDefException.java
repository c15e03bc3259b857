/*
 * ComparisonException subclass that forwards its message unchanged, so handlers catching
 * ComparisonException also receive it.
 */
package arcade.simulator.plc.errorlocalizationRef.exceptions;

public class NoDistanceDefException extends ComparisonException {

  private static final long serialVersionUID = 5697974327189746817L;

  public NoDistanceDefException(String message) {
    super(message);
  }

}
