/*
 * Represents a state in a counterexample trace whose identity covers both the compressed data and
 * the array of formula statuses, unlike the base State, which compares data alone. It keeps its
 * own growing array of indirect successors in place of the base no-op. It also maps each target
 * state to the intermediate states recorded on the way there. calcHash and equals both fold in the
 * statuses, so two states with equal data but different statuses stay distinct.
 */
package arcade.statespace.elements;

import arcade.modelchecker.FormulaStatus;
import arcade.statespace.HashStructure;
import arcade.util.StateCompressor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CounterExampleState extends State {

  public CounterExampleState(FormulaStatus[] formula, StateCompressor compressor, byte[] compressedData) {
    super(formula, compressor, compressedData);
  }

  /**
   * Starts empty. addIndirectSuccessor copies into an array one slot longer on every call, so n
   * additions cost O(n²) element copies, and duplicates are kept.
   */
  private long[] indirectSuccessors = new long[0];
  /**
   * Lookups go through State.hashCode, which hashes data only, and then through the overridden
   * equals, so a key must also match the formula statuses.
   */
  private Map<State, List<IntermediateState>> intermediateTraces = new HashMap<State, List<IntermediateState>>();

  @Override
  public void addIndirectSuccessor(long successor) {
    long[] temparray = new long[indirectSuccessors.length + 1];
    System.arraycopy(indirectSuccessors, 0, temparray, 0, indirectSuccessors.length);
    temparray[indirectSuccessors.length] = successor;
    indirectSuccessors = temparray;
  }

  @Override
  public final long[] getIndirectSuccessors() {
    return indirectSuccessors;
  }

  @Override
  public boolean hasIndirectSuccessor(long successor) {
    for (long succname : indirectSuccessors) {
      if (succname == successor) {
        return true;
      }
    }
    return false;
  }

  @Override
  public long calcHash() {
    // Each status becomes one byte holding its enum ordinal, and these bytes are then mixed into
    // the hash of the data.
    byte[] formulaStatus = new byte[getFormulaStatus().length];
    for (int i = 0; i < getFormulaStatus().length; i++) {
      formulaStatus[i] = (byte) getFormulaStatus()[i].ordinal();
    }
    return HashStructure.calcHash(HashStructure.calcHash(getCompressedData()), formulaStatus);
  }

  /*
   * (non-Javadoc)
   * 
   * @see arcade.statespace.elements.State#equals(arcade.statespace.elements.State)
   */
  @Override
  public boolean equals(State other) {
    if (Arrays.equals(getCompressedData(), other.getCompressedData()) && sameFormulaStatus(other.getFormulaStatus())) {
      return true;
    }
    return false;
  }

  private boolean sameFormulaStatus(FormulaStatus[] other) {
    // Compares by reference over this state's length only, so other must be at least as long; any
    // extra entries in other are ignored.
    for (int i = 0; i < getFormulaStatus().length; i++) {
      if (getFormulaStatus()[i] != other[i]) {
        return false;
      }
    }
    return true;
  }

  public boolean isIntermediate() {
    return false;
  }

  /**
   * Returns null when no trace was recorded for s2.
   */
  public List<IntermediateState> getIntermediateTraceTo(State s2) {
    return intermediateTraces.get(s2);
  }

  public boolean removeIntermediateTraceTo(State s2) {
    if (intermediateTraces.remove(s2) != null) {
      return true;
    }
    return false;
  }

  public void addIntermediateTrace(State target, List<IntermediateState> curIntermediateTrace) {
    intermediateTraces.put(target, curIntermediateTrace);
  }

}
