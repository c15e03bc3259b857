package arcade.staticanalyzer.plc.abstractDomain;

import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.AbstractValue;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A helper class for the result of an abstract domain analysis. Basically,
 * it has a set of constant unwritten variables, and whenever these
 * constants are want to be accessed, they first are intercepted by
 * this class to return the correct value.
 *
 */
public class PlcAbstractDomainResultExtended extends PlcAbstractDomainResult {
	/**
	 * This is the map passed to the constructor, held by reference. It is shared with every result
	 * made by createEmptyResult, so put_forTimers removals affect all of them.
	 */
	private Map<Integer, AbstractValue> constantUnwrittenVariables;
	
	/**
	 * Creates an extended version of the abstract domain result, with set of constants
	 * that must be correctly fed through by the program.
	 * @param domain the domain in use
	 * @param pointerTargets a map of pointers to their potential targets
	 * @param constantVariables a map of constant variable addresses to their values
	 */
	public PlcAbstractDomainResultExtended(
			AbstractValue domain, 
			Map<PlcVariable.Pointer, Set<PlcVariable>> pointerTargets,
			final Map<Integer, AbstractValue> constantVariables) {
		super(domain, pointerTargets);
		this.constantUnwrittenVariables = constantVariables;
	}
	
	@Override
	public PlcAbstractDomainResult createEmptyResult() {
		return new PlcAbstractDomainResultExtended(this.domain, this.pointerToPotentialTargetsMap, this.constantUnwrittenVariables);
	}
	
	/**
	 * Returns a copy of the current result
	 */
	@Override
	public PlcAbstractDomainResult copy() {
		PlcAbstractDomainResult r = createEmptyResult();
		// super.keySet() lists only stored entries, which excludes constants. Copying through put
		// keeps constants out of the copy's state.
		for (final int i : super.keySet()) {
			r.put(i, this.get(i));
		}
		return r;
	}
	
	
	/**
	 * Creates a fresh abstract domain result object that meets two 
	 * AbstractDomainResultExtends together and ensures it respects the constants.
	 * @param other AbstractDomainResult with which to meet this one
	 * @return the meet of this and other
	 */
	@Override
	public PlcAbstractDomainResult intersect(PlcAbstractDomainResult other) {
		final PlcAbstractDomainResult result = createEmptyResult();
		
		Collection<Integer> variables = new TreeSet<Integer>();
		variables.addAll(this.keySet());
		variables.addAll(other.keySet());
		// Constants are excluded from the meet; get() always answers them from the constant map.
		variables.removeAll(this.constantUnwrittenVariables.keySet());
		
		for (int i : variables) {
			AbstractValue v1 = get(i);
			AbstractValue v2 = other.get(i);
			AbstractValue resultV = v1.binary_operation(AbstractOperation.OP2.MEET, v2);
			result.put(i, resultV);
		}
		return result;
	}
	
	@Override
	public void put(int address, AbstractValue value) {
		// Ordinary writes to a constant are ignored so it keeps its pre-analysis value.
		if (this.constantUnwrittenVariables.containsKey(address)) {
			return;
		}
		
		super.put(address, value);
	}
	
	@Override
	public void put_forTimers(int address, AbstractValue value) {
		// A timer write removes the constant from the shared map, so reads of this address then
		// come from the stored state.
		this.constantUnwrittenVariables.remove(address);
		super.put(address, value);
	}
	
	@Override
	public AbstractValue get(int address) {
		// A constant takes precedence over any stored value for the same address.
		if (this.constantUnwrittenVariables.containsKey(address)) {
			return this.constantUnwrittenVariables.get(address);
		} else {
			return super.get(address);
		}
	}
	
	@Override
	public Set<Integer> keySet() {
		// A new set is built on each call; changing it does not change this result.
		Set<Integer> returnset = new HashSet<>();
		returnset.addAll(super.keySet());
		returnset.addAll(this.constantUnwrittenVariables.keySet());
		return returnset; 
	}
	
	@Override
	public Set<Map.Entry<Integer, AbstractValue>> entrySet() {
		Set<Map.Entry<Integer, AbstractValue>> returnSet = new HashSet<>();
		returnSet.addAll(super.entrySet());
		
		for (Map.Entry<Integer, AbstractValue> e : this.constantUnwrittenVariables.entrySet()) {
			if (!returnSet.contains(e)) {
				returnSet.add(e);
			}
		}
		return returnSet;
	}
	
	@Override
	public boolean containsKey(int address) {
		if (super.containsKey(address) ||
				this.constantUnwrittenVariables.containsKey(address)) {
			return true;
		} else {
			return false;
		}
		
	}
	
	
	
	@Override
	public String toString() {
		String s = "Unwritten Constants:\n";
		TreeSet<Integer> set = new TreeSet<Integer>();
		set.addAll(this.constantUnwrittenVariables.keySet());
		
		for (int i : set) {
			s += i + ": " + this.constantUnwrittenVariables.get(i) + ",\n";
		}
		
		s += "\n Written Variables: \n";
		return s += super.toString();		
	}
}
