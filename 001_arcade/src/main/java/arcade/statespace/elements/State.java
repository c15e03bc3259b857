/*
 * Represents a node of the state space: a compressed snapshot of hardware memory, an optional
 * array of formula statuses, a numeric name and the names of its successors. Successors are stored
 * as long names rather than references. Base equality and hashCode use only the compressed data,
 * while calcHash adds the statuses when they are present. The indirect-successor methods here fall
 * back to the direct successors, and addIndirectSuccessor does nothing.
 */
package arcade.statespace.elements;

import arcade.modelchecker.FormulaStatus;
import arcade.simulator.Hardware;
import arcade.statespace.HashStructure;
import arcade.util.StateCompressor;

import java.util.Arrays;

public class State {

  /**
   * Shared empty array, so new states start without successors and without allocating;
   * areSuccessorStatesCreated reads length zero as "not yet created".
   */
  private static final long[] EMPTY_DUMMY = new long[0];
  private FormulaStatus[] formula = null;
  private byte[] compressedData;

  private long name;

  private long[] successors = EMPTY_DUMMY;

  public static State fromHardware(Hardware hardware, FormulaStatus[] labelFormula, StateCompressor compressor) {
    // hardware.save() yields the raw memory image, which is compressed before storing;
    // getUncompressedData later reverses it with the same compressor.
    return new State(labelFormula, compressor, compressor.compress(hardware.save()));
  }

  private StateCompressor compressor;

  public State(FormulaStatus[] formula, StateCompressor compressor, byte[] compressedData) {
    super();
    this.compressedData = compressedData;
    this.formula = formula;
    this.compressor = compressor;
  }

  public void addIndirectSuccessor(long successor) {
  }

  public final void setSuccessors(long[] successors) {
    this.successors = successors;
  }

  /**
   * Replaces the successor at successorIndex with the first count entries of
   * newRefinedSuccNames.
   */
  public final void addRefinedSuccessors(long[] newRefinedSuccNames, int count, int successorIndex) {

    // Example: successors [a,b,c], successorIndex 1 and count 2 of [x,y] give [a,x,y,c].
    // successorIndex must lie within successors, and newRefinedSuccNames must hold at least count
    // entries.
    long[] tmp = new long[successors.length - 1 + count];

    System.arraycopy(successors, 0, tmp, 0, successorIndex);
    System.arraycopy(newRefinedSuccNames, 0, tmp, successorIndex, count);
    System.arraycopy(successors, successorIndex + 1, tmp, successorIndex + count,
            successors.length - 1 - successorIndex);

    this.successors = tmp;
  }


  public final boolean areSuccessorStatesCreated() {
    // A state whose successor list ended up empty also reads as not created.
    if (successors.length != 0) {
      return true;
    } else {
      return false;
    }
  }

  public long calcHash() {
    // Without formula statuses, only the data is hashed.
    if (formula == null) {
      return HashStructure.calcHash(getCompressedData());
    } else {
      byte[] formulaStatus = new byte[getFormulaStatus().length];
      for (int i = 0; i < getFormulaStatus().length; i++) {
        formulaStatus[i] = (byte) getFormulaStatus()[i].ordinal();
      }
      return HashStructure.calcHash(HashStructure.calcHash(getCompressedData()), formulaStatus);
    }
  }

  @Override
  public int hashCode() {
    // Keeps the low 32 bits of the 64-bit data hash; formula statuses are ignored, as in equals.
    return (int) HashStructure.calcHash(getCompressedData());
  }

  public final byte[] getCompressedData() {
    return compressedData;
  }

  public final byte[] getUncompressedData() {
    return compressor.decompress(compressedData);
  }

  public final FormulaStatus[] getFormulaStatus() {
    return formula;
  }

  public final long getName() {
    return name;
  }

  /**
   * Overloads rather than overrides; equals(Object) forwards here, so subclass overrides of this
   * method also govern lookups in collections.
   */
  public boolean equals(State other) {
    return Arrays.equals(compressedData, other.compressedData);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof State)) {
      return false;
    }
    return equals((State) o);
  }

  public final FormulaStatus getSubformulaStatus(int index) {
    return formula[index];
  }

  public final long[] getSuccessors() {
    return successors;
  }

  public long[] getIndirectSuccessors() {
    return getSuccessors();
  }

  public final boolean hasSuccessor(long successor) {
    for (long succname : successors) {
      if (succname == successor) {
        return true;
      }
    }
    return false;
  }

  public final void setFormulaStatus(FormulaStatus[] values) {
    formula = values;
  }

  public final void setFormulaStatus(int index, FormulaStatus value) {
    formula[index] = value;
  }

  public final void setName(long name) {
    this.name = name;
  }

  @Override
  public String toString() {
    String output = new String();
    output += "Name: " + name;

    output = "<html>" + output + "</html>";

    return output;
  }

  public final int clearSuccessors() {
    int nrOfTransitions = successors.length;
    // Returns the previous count, for example 3 when three successor names are dropped.
    successors = new long[0];
    return nrOfTransitions;
  }

  public boolean hasIndirectSuccessor(long successor) {
    return hasSuccessor(successor);
  }

  public long getSizeInMemory() {
    // Rough byte estimate: data bytes, 8 per successor, 4 per formula status and a fixed 100 of
    // overhead; formula must not be null here.
    return compressedData.length + successors.length * 8 + 90 + 8 + formula.length * 4 + 2;
  }

  public StateCompressor getCompressor() {
    return compressor;
  }

}
