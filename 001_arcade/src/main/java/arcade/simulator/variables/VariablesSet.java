/*
 * Groups variables under a name and holds them as a read-only list.
 */
package arcade.simulator.variables;

import java.util.Collections;
import java.util.List;

public class VariablesSet {

    private String name;
    private List<Variable> variables;

    public VariablesSet(String name, List<? extends Variable> variables) {
        this.name = name;

        // Null becomes an empty list, so getVariables never returns null; otherwise the list is
        // wrapped as a read-only view, not copied.
        if(variables != null) {
            this.variables = Collections.unmodifiableList(variables);
        } else {
            this.variables = Collections.emptyList();
        }
    }

    public String getName() {
        return name;
    }

    public List<Variable> getVariables() {
        return variables;
    }
}
