package arcade.simulator.plc.st.smt.chc;

import arcade.simulator.plc.PlcOperand;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This is a class storing the determined mode space of a function block type.
 * Each mode space consists of:
 * - A string modeVar containing the name of the mode variable.
 * - A map modeTransitions from PlcOperand to a set of PlcOperand, which describes the possible transitions.
 *   For enumerations, the PlcOperand.Int operands are used.
 */
public class ModeSpace {
    public final String modeVar;
    public final Map<PlcOperand, Set<PlcOperand>> modeTransitions;

    /**
     * The map is stored as given, so the caller and this object share it.
     */
    public ModeSpace(String modeVar, Map<PlcOperand, Set<PlcOperand>> modeTransitions) {
        this.modeVar = modeVar;
        this.modeTransitions = modeTransitions;
    }

    public ModeSpace(String modeVar) {
        this.modeVar = modeVar;
        this.modeTransitions = new HashMap<>();
    }

    /**
     * A source mode may be added only once; a second call for the same operand does not merge
     * targets.
     */
    public void addTransition(PlcOperand from, Set<PlcOperand> to) {
        assert !this.modeTransitions.containsKey(from);
        this.modeTransitions.put(from, to);
    }

    @Override
    public String toString() {
        StringBuilder strBldr = new StringBuilder();
        strBldr.append(new StringBuilder().append("Var: ").append(this.modeVar).toString());
        for (Map.Entry<PlcOperand, Set<PlcOperand>> e : this.modeTransitions.entrySet()) {
            // Values are printed in hex through asLong. Target order is unspecified because they
            // are collected into a set. ModeSpaceAnalyzer compares the length of this output to
            // choose between mode spaces.
            String from = Long.toHexString(e.getKey().asLong());
            String to = String.join(
                ", ",
                e.getValue()
                    .stream()
                    .map(expr -> Long.toHexString(expr.asLong()))
                    .collect(Collectors.toSet())
            );
            strBldr.append(new StringBuilder().append("\n").append(from).append(" -> ").append(to).toString());
        }
        return strBldr.toString();
    }
}
