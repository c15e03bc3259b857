package arcade.simulator.plc.fbd;

import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.StorageClass;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("call")
/**
 * A Node which reprensents a call of another POU.
 */
public class FunctionBlockCall extends FunctionBlockDiagramNode {
  /**
   * The FunctionBlock which is called.
   */
  protected ProgramOrganizationUnit template;

  /**
   * The namespace in which the template is accessible.
   */
  protected String namespaceIdentifier;

  /**
   * The type of the pou that this node represents.
   */
  protected String functionBlockType;

  /**
   * An identifier for this node.
   */
  protected String identifierName;

  /**
   * The list of names of all input variables.
   */
  protected List<String> inputVariableNames = new ArrayList<String>();

  /**
   * The list of names of all output variables.
   */
  protected List<String> outputVariableNames = new ArrayList<String>();


  /**
   * Creates a call node for the given template.
   * @param namespaceIdentifier
   * @param template
   * @param id
   */
  public FunctionBlockCall(String namespaceIdentifier, ProgramOrganizationUnit template, int id) {
    // namespaceIdentifier and functionBlockType are set before setTemplate, whose assertions
    // compare against them.
    this.namespaceIdentifier = namespaceIdentifier;
    this.functionBlockType = template.getTypeName();
    // Parts are joined without a separator, e.g. namespace "Lib", type "TON", id 3 gives
    // "LibTON_3".
    this.identifierName = namespaceIdentifier + template.getTypeName() + "_" + id;
    setTemplate(namespaceIdentifier, template);
  }

  /**
   * Leaves template and namespace unset; getVarType needs a template, and setTemplate's assertions
   * expect namespace and type to already match.
   */
  public FunctionBlockCall() {
    this.functionBlockType = "";
    this.identifierName = "";
  }

  /**
   * Sets the template, its namespace and prepares name variables.
   * @param namespaceIdentifier
   * @param template
   */
  public void setTemplate(String namespaceIdentifier, ProgramOrganizationUnit template) {
    // With assertions enabled, set the namespace and function block type to matching values before
    // calling this.
    assert(namespaceIdentifier.equals(this.namespaceIdentifier));
    assert(template.getTypeName().equals(functionBlockType));
    this.template = template;
    this.namespaceIdentifier = namespaceIdentifier;

    // remove all excessive input parameters, except IN1 (and it is regarded as connection to previous block)
    if (template instanceof ProgramOrganizationUnit.InlineFunctorN) {
      // This removes IN2 through IN31 from the template object itself, so every user of that
      // template sees the reduced interface.
      for (int i = 2; i < 32; ++i) {
        template.removeIO("IN" + i);
      }
    }

    // Fresh lists replace the old ones, so lists returned earlier by the getters keep the previous
    // names.
    inputVariableNames = new ArrayList<String>();
    outputVariableNames = new ArrayList<String>();
    for (ProgramOrganizationUnit.POUMember member : template.members) {
      // An INOUT member matches this branch, so it is listed only among the inputs.
      if (member.getStorage() == StorageClass.INPUT || member.getStorage() == StorageClass.INOUT) {
        inputVariableNames.add(member.getName());
      } else if (member.getStorage() == StorageClass.OUTPUT || member.getStorage() == StorageClass.INOUT) {
        outputVariableNames.add(member.getName());
      }
    }
  }

  public ProgramOrganizationUnit getTemplate() {
    return template;
  }

  private Object readResolve() {
    sourceConnections = new ArrayList<VariableForward>();
    targetConnections = new ArrayList<VariableForward>();
    return this;
  }

  public void setFunctionBlockType(String functionBlockType) {
    this.functionBlockType = functionBlockType;
    assert(template == null || template.getTypeName().equals(functionBlockType));
  }

  public void setNamespaceIdentifier(String namespace) {
    this.namespaceIdentifier = namespace;
  }

  public void setIdentifierName(String identifierName) {
    this.identifierName = identifierName;
    firePropertyChange("identifierName");
  }

  public String getNamespaceIdentifier() {
    return namespaceIdentifier;
  }

  @Override
  public VariableForward getVariableForwardOf(String name) {
    // Searches incoming edges by their target variable name; returns null if none matches.
    for(VariableForward edge : getTargetConnections()) {
      if (edge.getTargetVariableName().equals(name)) {
        return edge;
      }
    }
    return null;
  }

  @Override
  public String getIdentifierName() {
    return identifierName;
  }

  public String getFunctionBlockType() {
    return functionBlockType;
  }

  public List<String> getInputVariableNames() { return inputVariableNames; }

  public List<String> getOutputVariableNames() { return outputVariableNames; }

  public PlcType getVarType(String name) {
    return template.getMemberTypeByName(name);
  }

  @Override
  public String toString() {
    return getIdentifierName();
  }

}
