package arcade.simulator.plc;

// This stores all parameters to the abstraction techniques.
public class PlcAbstractionTechniques {
  /** true, if simulation should be based on equivalence relation for PLC's, and not bitwise data. */
  public boolean abstractSimulation;
  /** Normally, the counter examples contain only those variables that have been moved to the compressed part because
   *  they have been refined.
   *  If this flag is set, all variables that are not const are stored, which has a huge impact on memory demand!
   **/
  public boolean refineAllVariables;
  /** If the method does not instantiate any splitter, it must store the inputs to be able to generate the successor.
  *  If this flag is set, these inputs are not stored.
  **/
  public boolean doNotStoreInputs;
  /** true, if Boolean Abstraction is applied to the code.
   **/
  public boolean booleanAbstraction;

  /** Constructor.
   * 
   * @param abstractSimulation  Abstract simulation should be used or not?
   * @param refineAllVariables  Whether all variables should be stored in every state. This has a high impact on overall memory usage.
   * @param doNotStoreInputs  Whether inputs are not stored.
   * @param booleanAbstraction  Whether Boolean Abstraction is applied.
   */
  public PlcAbstractionTechniques(boolean abstractSimulation, boolean refineAllVariables, boolean doNotStoreInputs, boolean booleanAbstraction) {
    // All four parameters are boolean, so swapped arguments still compile. Call sites must keep
    // this order.
    this.abstractSimulation = abstractSimulation;
    this.refineAllVariables = refineAllVariables;
    this.doNotStoreInputs = doNotStoreInputs;
    this.booleanAbstraction = booleanAbstraction;
  }
  
  /**
   * Copies every flag. A flag added to this class must also be copied here, or copies silently get
   * false.
   */
  public PlcAbstractionTechniques(PlcAbstractionTechniques old) {
    this.abstractSimulation = old.abstractSimulation;
    this.refineAllVariables = old.refineAllVariables;
    this.doNotStoreInputs = old.doNotStoreInputs;
    this.booleanAbstraction = old.booleanAbstraction;
  }
}
