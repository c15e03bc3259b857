/*
 * Copies an existing state's statuses array, compressor and data references, but not its name or
 * successors, and makes formula statuses part of identity. calcHash mixes the status ordinals into
 * the data hash, and equals requires both matching data and matching statuses.
 */
package arcade.statespace.elements;

import arcade.modelchecker.FormulaStatus;
import arcade.statespace.HashStructure;

import java.util.Arrays;

public class StateCrossFormulaStatus extends State {

  public StateCrossFormulaStatus(State old) {
    super(old.getFormulaStatus(), old.getCompressor(), old.getCompressedData());
  }

  @Override
  public long calcHash() {
    byte[] formulaStatus = new byte[getFormulaStatus().length];
    for (int i = 0; i < getFormulaStatus().length; i++) {
      formulaStatus[i] = (byte) getFormulaStatus()[i].ordinal();
    }
    return HashStructure.calcHash(HashStructure.calcHash(getCompressedData()), formulaStatus);
  }

  @Override
  public boolean equals(State other) {
    if (Arrays.equals(getCompressedData(), other.getCompressedData()) && sameFormulaStatus(other.getFormulaStatus())) {
      return true;
    }
    return false;
  }

  private boolean sameFormulaStatus(FormulaStatus[] other) {
    // Compares over this state's length only, so other must be at least as long.
    for (int i = 0; i < getFormulaStatus().length; i++) {
      if (getFormulaStatus()[i] != other[i]) {
        return false;
      }
    }
    return true;
  }

}
