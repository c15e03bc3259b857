/*
 * Storage classes of variables: INOUT counts as both input and output, while LOCAL, GLOBAL and
 * OUTPUT keep their values across cycles.
 */
package arcade.simulator.plc;

public enum StorageClass {
  INPUT,
  OUTPUT,
  INOUT,
  LOCAL,
  GLOBAL,

  /**
   * TEMP is neither input, output nor kept across cycles.
   */
  TEMP;

  public static boolean isInput(StorageClass st) {
    return st == INPUT || st == INOUT;
  }

  public static boolean isOutput(StorageClass st) {
    return st == OUTPUT || st == INOUT;
  }
  
  public static boolean retainsCycle(StorageClass st) { return st == LOCAL || st ==GLOBAL || st == OUTPUT; }

  public boolean isInput() { return isInput(this); }
  public boolean isOutput() { return isOutput(this); }
  public boolean retainsCycle() { return retainsCycle(this); }
}
