/*
 * Presents PLC variable tables, where each row is a String array, as a GUI state. The constructor
 * hands fixed values to the superclass, keeps the three tables and wraps each one in a named
 * VariablesSet built by mapVariables, which the GUI then reads through getVariablesSets.
 */
package arcade.simulator.plc;

import arcade.simulator.GuiMcuRepresentation;
import arcade.simulator.variables.Variable;
import arcade.simulator.variables.VariablesSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class GuiPlcRepresentation extends GuiMcuRepresentation {
  private String inputs = "";
  private final Vector<String[]> vars;
  private final Vector<String[]> inputvars;
  private final Vector<String[]> outputvars;
  private final List<VariablesSet> variablesSets;

  public GuiPlcRepresentation(String inputs, Vector<String[]> variables, Vector<String[]> input_variables, Vector<String[]> output_variables, String tp) {
    super(0, StateType.Normal, inputs, Collections.emptyMap(), "");
    this.vars = variables;
    this.inputvars = input_variables;
    this.outputvars = output_variables;
    this.inputs = inputs;

    // The set order is fixed as variables, inputs, outputs; Arrays.asList gives a fixed-size list,
    // so adding or removing sets later throws.
    this.variablesSets = Arrays.asList(
      new VariablesSet("PLC Variables",       mapVariables(variables)),
      new VariablesSet("PLC Inputs",          mapVariables(input_variables)),
      new VariablesSet("PLC Outputs",         mapVariables(output_variables))
    );
  }

  private List<Variable> mapVariables(Vector<String[]> variables) {
    List<Variable> list = new ArrayList<>();
    for (final String[] var : variables) {
      // Each row becomes a Variable that reads index 1 as its name and index 2 as its value each
      // time it is asked; a row shorter than three elements fails only when a getter runs.
      list.add(new Variable() {
        public String getName() {
          return var[1];
        }

        public String getValueRepresentation() {
          return var[2];
        }

        public String getAdditionalOutput() {
          return null;
        }

        public List<Variable> getChildren() {
          return null;
        }
      });
    }

    return list;
  }

  @Override
  public List<VariablesSet> getVariablesSets() {
    return variablesSets;
  }

  @Override
  public String getCVariablesAsString()  {
    return "n/a";
  }

  public final String getInputs() { return inputs; }
  public final Vector<String[]> getVars() { return vars; }
  public final Vector<String[]> getInputVars() { return inputvars; }
  public final Vector<String[]> getOutputVars() { return outputvars; }
}
