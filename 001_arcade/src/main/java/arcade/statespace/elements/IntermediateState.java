/*
 * Represents a counterexample state pinned to one position in the program: besides data and
 * formula statuses it carries the current IR instruction, a pc and an entry offset. Two such
 * states are equal only when data, statuses, pc and offset all match. calcHash instead hashes the
 * data with pc and offset appended and leaves the statuses out. isIntermediate returns true so
 * callers can tell these states apart from plain counterexample states.
 */
package arcade.statespace.elements;

import arcade.modelchecker.FormulaStatus;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.statespace.HashStructure;
import arcade.util.StateCompressor;

import java.util.Arrays;

public class IntermediateState extends CounterExampleState {

  private PlcIRInstruction instruction;
  private int offset;
  private int pc;
  private boolean isErrorState;

  public IntermediateState(FormulaStatus[] formula, StateCompressor compressor, byte[] compressedData,
          PlcIRInstruction instr, int pc, int entryOffset) {
    super(formula, compressor, compressedData);
    this.instruction = instr;
    this.pc = pc;
    this.offset = entryOffset;
  }

  /**
   * get label
   */
  public String getLabel() {
    return instruction.toString();
  }

  public void setInstruction(PlcIRInstruction intr) {
    this.instruction = intr;
  }

  /*
   * (non-Javadoc)
   * 
   * @see arcade.statespace.elements.CounterExampleState#equals(arcade.statespace.elements.State)
   */
  @Override
  public boolean equals(State s) {
    // A state that is not an IntermediateState never compares equal here, whatever its data.
    if (s instanceof IntermediateState) {
      if (super.equals(s) && pc == ((IntermediateState) s).getPc()
              && offset == ((IntermediateState) s).getOffset()) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  public PlcIRInstruction getInstr() {
    return instruction;
  }

  public int getPc() {
    return pc;
  }

  public int getOffset() {
    return offset;
  }

  @Override
  public boolean isIntermediate() {
    return true;
  }

  public void setPc(int pc) {
    this.pc = pc;
  }

  /*
   * (non-Javadoc)
   * 
   * @see arcade.statespace.elements.CounterExampleState#calcHash()
   */
  @Override
  public long calcHash() {
    // Appends pc and then offset as four little-endian bytes each; for example, pc 258 contributes
    // 02 01 00 00.
    byte[] data = Arrays.copyOf(getCompressedData(), getCompressedData().length + 8);
    for (int i = 0; i < 4; i++) {
      data[getCompressedData().length + i] = (byte) (this.pc >>> (i * 8));
    }
    for (int i = 4; i < 8; i++) {
      data[getCompressedData().length + i] = (byte) (this.offset >>> ((i - 4) * 8));
    }
    return HashStructure.calcHash(data);
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }

  public boolean isErrorState() {
    return isErrorState;
  }

  public void setErrorState(boolean isErrorState) {
    this.isErrorState = isErrorState;
  }
}
