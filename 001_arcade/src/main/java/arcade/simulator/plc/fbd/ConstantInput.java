package arcade.simulator.plc.fbd;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;

@XStreamAlias("constantinput")
/**
 * Placeholder-element in the FBD whcih represents a constant value.
 */
public class ConstantInput extends FunctionBlockDiagramNode {
  /**
   * The string representation of the constant.
   */
  String value = "0.0"; // default value
  /**
   * A identifier to distinguish multiple constants.
   */
  String identifier;

  /**
   * Constructor; only sets the identifier.
   * @param identifier A unqiue identifier for this constant.
   */
  public ConstantInput(String identifier) {
    this.identifier = identifier;
  }

  public String getValue() {
    return value;
  }

  /**
   * Sets the string representation of the constant to value and triggers update subroutines.
   * @param v The new string representation of the constant.
   */
  public void setValue(String v) {
    value = v;
    // Change listeners receive the property name "value", matching getValue.
    firePropertyChange("value");
  }

  @Override
  public String getIdentifierName() {
    return identifier;
  }

  public void setIdentifierName(String name) {
    identifier = name;
    firePropertyChange("identifierName");
  }

  /**
   * Always returns the only value forward.
   * @param name ignored
   * @return The only and only value forward.
   */
  @Override
  public VariableForward getVariableForwardOf(String name) {
    // The name is ignored: the first source connection is returned, and an empty list throws
    // IndexOutOfBoundsException.
    return sourceConnections.get(0);
  }

  /**
   * Needed to properly re-create the object via deserialization. Typically, connections between different
   * FBD elements is XStream-Omitted to avoid saving them multiple times.
   * @return
   */
  private Object readResolve() {
    // Connection lists come back from deserialization unset, so empty lists are created before the
    // object is returned.
    sourceConnections = new ArrayList<VariableForward>();
    targetConnections = new ArrayList<VariableForward>();
    return this;
  }

}
