/*
 * Lattice element for the live-variable analysis: a set of variable addresses where combine is set
 * union and reports whether the set grew, which drives the worklist in PlcLvaBuilder.
 */
package arcade.staticanalyzer.plc;

import arcade.core.Constants;
import arcade.errors.ShouldNotBeReachableError;
import arcade.exceptions.StaticAnalyzerException;
import arcade.simulator.Hardware;
import arcade.staticanalyzer.datastructures.LvaLatticeElementSymbolic;
import arcade.staticanalyzer.datastructures.Property;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PlcLvaLatticeElement extends LvaLatticeElementSymbolic {

    /**
     * Backing set handed out directly by getRegisters, so changes to the returned set change this
     * element.
     */
    Set<Integer> variables = new HashSet<Integer>();

    @Override
    public void add(int register) {
        variables.add(register);
    }

    @Override
    public void addEverything() {
        throw new StaticAnalyzerException("Not implemented");
    }

    @Override
    public boolean containsRegister(int registerAddress) {
        return variables.contains(registerAddress);
    }

    @Override
    public Set<Integer> getRegisters() {
        return variables;
    }

    @Override
    public void remove(int register) {
        variables.remove(register);
    }

    @Override
    public void clear() {
        variables.clear();
    }

    @Override
    public boolean combine(Property other) {
        assert other instanceof PlcLvaLatticeElement;

        // Returns true only if at least one new address was added; if other is equal to or a
        // subset of this set, it returns false.
        return variables.addAll(((PlcLvaLatticeElement) other).getRegisters());
    }

    @Override
    public boolean includes(Property other) {
        assert other instanceof PlcLvaLatticeElement;

        // True when every address of other is already here, that is, this element is at least as
        // large in the lattice order.
        return variables.containsAll(((PlcLvaLatticeElement) other).getRegisters());
    }

    @Override
    public Object clone() {
        throw new ShouldNotBeReachableError("This method is not used for the R8C");
    }

    @Override
    public String toString(Hardware hardware)
    {
        String string = new String();

        Integer[] keys = new Integer[variables.size()];
        variables.toArray(keys);
        // Addresses are sorted ascending so the output does not depend on hash order; each line
        // shows the address and the hardware's name for it.
        Arrays.sort(keys);
        for (Integer reg : keys) {
            string += "(" + reg + ") " + hardware.getRegisterName(reg);
            string += Constants.NEWLINE;
        }

        string += Constants.NEWLINE;
        return string;
    }
}
