package arcade.modelchecker;

import arcade.exceptions.ExpressionResolverException;
import arcade.exceptions.ParserException;
import arcade.modelchecker.atomics.Atomic;
import arcade.parser.ctl.parsetree.FormulaTreeNode;
import arcade.simulator.Hardware;
import arcade.util.AbstractModelObject;

import java.util.List;

/**
 * Abstract class for representing formulae used in the Model Checker in Arcade.PLC.
 */
public abstract class Formula extends AbstractModelObject {

  /** Original (user-provided) formula from the temporal logic. */
  private String formulaString;

  /**
   * Returns the formula string.
   * 
   * @return the formula.
   */
  public String getFormulaString() {
    // Stays null until setFormulaString is called.
    return formulaString;
  }

  /**
   * Sets the formula string.
   * 
   * @param formulaString a temporal-logical formula in a string representation
   */
  public void setFormulaString(String formulaString) {
    this.formulaString = formulaString;
  }

  /**
   * Resolve addresses and create tree.
   * 
   * @param hardware the hardware to run the formula on
   * @throws ParserException in case of a syntax error
   */
  public abstract void resolveAddrAndCreateTree(Hardware hardware) throws ParserException,
      ExpressionResolverException;

  /**
   * Returns the tree.
   * 
   * @return the tree
   */
  public abstract FormulaTreeNode getTree();

  /**
   * Fills the caller's list instead of returning a new one.
   */
  public abstract void gatherIdentifierNames(List<String> identifierNames); 

  /**
   * Atomic propositions used in this formula.
   */
  public abstract Atomic[] getAtomics();
  
  /**
   * Returns the number of elements in this formula. Counts each
   * identifier, number, and atomic proposition as one element.
   * 
   * @return the number of elements in this formula.
   */
  public abstract int getNumberOfFormulaElements();
  
}
