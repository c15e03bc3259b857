package arcade.simulator.plc;

import arcade.exceptions.SimulatorException;
import arcade.simulator.plc.splitter.PlcSplitter;
import arcade.simulator.plc.splitter.RefineReason;

import java.util.ArrayDeque;

/** The class that manages all splitters to split a PLC state into single successors.
 * 
 */
public abstract class PlcDeterminizer {
  /**
   * 10^8 is well below Integer.MAX_VALUE (2147483647), so any count that passes the check fits in
   * an int.
   */
  final static int maxSuccessors = 100000000;
  
  private final PlcHardware plc;

  public PlcDeterminizer(PlcHardware plc) {
    this.plc = plc;
  }

  /** Sets the determinizer back to initial state to restart splitting. */
  abstract public void reset();

  /** Prepares the next step to perform.
   * 
   * @return  True, if another step can be performed, false, if everything has been done. */
  public final boolean prepareNext() {
    // prepareNextInternal is called only when hasNext holds, so subclasses need not guard against
    // stepping past the end.
    if (hasNext()) {
      prepareNextInternal();
      return true;
    } else
      return false;
  }
  
  /** @return True, if another step can be performed. False if everything has been done. */
  abstract protected boolean hasNext();
  /** Prepares the next step of the determinism. */
  abstract protected void prepareNextInternal();
  /** Resets all inputs. */
  abstract public void resetInputs();

  /** Adds another splitter to this, managing the determinizer. */
  abstract public void addSplitter(PlcSplitter s);
  
  /** @return The list of all splitters contained in this determinizer. */
  abstract protected ArrayDeque<PlcSplitter> getSplitters();
  
  /*************** functions to check/compute the number of successors *****/

  /** This function checks that the given number of successors is no more than maxSuccessors.
   *  If this is not the case, it reports an error at the reason's source position as simulator error.
   *  Otherwise, it returns the number of successors to be represented as integer.
   *  
   * @param count  The number of successors.
   * @param message  Message to show, if the check fails.
   * @param reason  Refine reason to report against, if the check fails.
   * @return   The number of successors to a maximum of maxSuccessors.
   */
  private final static int checkedSuccessorCountToIntWithError(long count, String message, RefineReason reason) {
    // A count equal to maxSuccessors still passes. The reason is optional, and without one the
    // error carries no source position.
    if (count > maxSuccessors) {
      if (reason != null) {
        message = message + "\n\nReason:\n" + reason.getMessage();
        throw new SimulatorException("Generating more than "+maxSuccessors+" successors "+message, reason.getSourcePosition());
      } else {
        throw new SimulatorException("Generating more than "+maxSuccessors+" successors "+message);
      }
    } else {
      return (int)count;
    }
  }

  /** This function checks that the given number of successors is no more than Integer.MAX_VALUE.
   *  If this is not the case, it is set to that maximum value. 
   *  Otherwise, it returns the number of successors to be represented as integer.
   *  
   * @param count  The number of successors.
   * @return        The number of successors to a maximum of Integer.MAX_VALUE.
   */
  public final static int checkedSuccessorCountToIntWithSaturation(long count) {
    // Unlike the check against maxSuccessors, this clamps instead of throwing.
    if (count > (long)Integer.MAX_VALUE)
      return Integer.MAX_VALUE;
    else
      return (int)count;
  }

  /** @return The total number of (theoretical) successors for the given PLC,
   *  assuming all determinizers would insert non-redundant successors.
   *  
   *  @throws SimulatorException if there are too many successors to be reported.
   */
  public int getNumberOfSuccessors() {
    // The result is the product of all splitters' counts, and 1 when there are no splitters.
    long succ = 1;
    for (PlcSplitter s : getSplitters()) {
      long oldsucc = succ;
      succ *= s.getNumberOfSuccessors(false);
      // The branch only changes the message, adding the count reached before this splitter.
      if (oldsucc > 1) {
        // Checking after every multiplication reports the splitter that crossed the limit, e.g.
        // 1000 × 200000 fails at the second splitter. It also keeps each intermediate value at or
        // below 10^8, so the final cast to int keeps the value.
        checkedSuccessorCountToIntWithError(succ, "already having "+oldsucc+" successors and instantiating "+s.successorsToString(), s.getReason());
      } else {
        checkedSuccessorCountToIntWithError(succ, "instantiating "+s.successorsToString(), s.getReason());
      }
    }
    return (int)succ;
  }

}
