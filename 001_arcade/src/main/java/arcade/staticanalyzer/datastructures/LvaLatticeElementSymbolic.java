/*
 * Abstract lattice element for the symbolic live-variable analysis, seen as a set of register ids
 * that subclasses maintain through add, remove and addEverything. Both text forms are built from
 * that set sorted by id.
 */
package arcade.staticanalyzer.datastructures;

import arcade.core.Constants;
import arcade.simulator.Hardware;

import java.util.Arrays;
import java.util.Set;

/** The class LvaLatticeElementSymbolic represents one element of the lattice for the symbolic Live-Variable Analysis. */
public abstract class LvaLatticeElementSymbolic extends Property {

	@Override
	public abstract Object clone();

	public abstract boolean containsRegister(int regId);

	public abstract void add(int regId);

	public abstract void remove(int regId);

	public abstract void addEverything();

	public String toString(Hardware hardware) {
		String string = new String();
		// Copies the registers into an array and sorts it so names appear in ascending id order
		// whatever the set's order. Each name ends with a newline, and one more newline ends the
		// text.
		Integer[] keys = new Integer[getRegisters().size()];
		getRegisters().toArray(keys);
		Arrays.sort(keys);
		for (Integer reg : keys) {
			string += hardware.getRegisterName(reg);
			string += Constants.NEWLINE;
		}
		string += Constants.NEWLINE;
		return string;
	}

	@Override
	public String toString() {
		Integer[] keys = new Integer[getRegisters().size()];
		getRegisters().toArray(keys);
		Arrays.sort(keys);
		return Arrays.toString(keys);
	}

	public abstract Set<Integer> getRegisters();

	public String getDetail(int index) {
		return null;
	}

}
