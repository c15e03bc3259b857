/*
 * Describes a named variable with a textual value, extra output and nested child variables.
 */
package arcade.simulator.variables;

import java.util.List;

public interface Variable {
    public String getName();

    public String getValueRepresentation();

    public String getAdditionalOutput();

    public List<Variable> getChildren();
}
