package arcade.staticanalyzer.plc.abstractDomain;

import arcade.core.Ternary;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.AbstractValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A simple helper class used to hold and manipulate the results of abstract domain analysis
 *
 */
public class PlcAbstractDomainResult  {
	/**
	 * Stores the actual state at a point of the program; an address is absent when no abstract value is assigned
	 */
	private Map<Integer, AbstractValue> state;
	
	/**
	 * A reference to the abstract domain being used in the current analysis.
	 */
	public final AbstractValue domain;

	
	/**
	 * Maps the pointers in a program to a list of all potential variables they could point to throughout the program.
	 */
	protected final Map<PlcVariable.Pointer, Set<PlcVariable>> pointerToPotentialTargetsMap;
	
	/**
	 * Constructs a new result using the given domain to provide default values
	 */
	public PlcAbstractDomainResult(AbstractValue domain, final Map<PlcVariable.Pointer, Set<PlcVariable>> staticPointerTargets) {
		// An address missing from state reads as the domain's bottom element through get().
		this.state = new HashMap<Integer, AbstractValue>();
		this.domain = domain;
		// This map is stored, not copied. Every result made by createEmptyResult shares it, so
		// sets added by getPointerDefinitions are visible to all of them.
		this.pointerToPotentialTargetsMap = staticPointerTargets;
	}
	
	
	
	/**
	 * Clears this result so that it can be reused
	 */
	public void clear() {
		state.clear();
	}
	
	/**
	 * Returns a copy of the current result
	 */
	public PlcAbstractDomainResult copy() {
		// Values are copied by reference into the new state.
		PlcAbstractDomainResult r = createEmptyResult();
		for (int i : state.keySet())
			r.state.put(i, state.get(i));
		return r;
	}
	
	/**
	 * Creates and returns a new empty result referencing the same domain 
	 */
	public PlcAbstractDomainResult createEmptyResult() {
		// Subclasses override this so that copy, widen, narrow and combine return results of their
		// own kind.
		return new PlcAbstractDomainResult(this.domain, this.pointerToPotentialTargetsMap);
	}
	
	/**
	 * This method assigns an abstract value to the operand according to the 
	 * semantics of the IEC PLC language operands. The evaluated value 
	 * will be min/max range captured.
	 *
	 * @param op the PLC operand to evaluate
	 * @return a new AbstractValue corresponding to evaluation
	 */
	public AbstractValue eval(final PlcOperand op) {
		return op.asAbstractValue(this, domain);
	}

	
	/**
	 * Widen both results at once, putting the widened results into a new
	 * object. The behavior differs from other implementations
	 * in that the actual widening of the operator might be based on the domain
	 * at hand, rather than simply doing a = a widen b. In many domains, it'll become
	 * the same, but we try to abstract that here. 
	 * @param other other AbstractDomainResult
	 * @param addressToVariableMap used for deducing the variable's type
	 * @return the widening of this and other
	 */
	public PlcAbstractDomainResult widen(PlcAbstractDomainResult other, PlcVariable[] addressToVariableMap) {
		PlcAbstractDomainResult result = createEmptyResult();
		
		// A TreeSet union visits addresses in ascending order, each address once.
		Collection<Integer> variables = new TreeSet<Integer>();
		variables.addAll(state.keySet());
		variables.addAll(other.state.keySet());
		
		for (int i : variables) {
			// Addresses held only by other are copied unchanged, without widening. For an address
			// held only here, other.get returns bottom in this class.
			if (this.state.keySet().contains(i)) {
				AbstractValue v1 = get(i);
				AbstractValue v2 = other.get(i);
				
				// do the widen here
				AbstractValue resultV = v1.binary_operation(AbstractOperation.OP2.WIDEN, v2);
				
				// restrict the value to a valid type
				PlcType lhsType = addressToVariableMap[i].getType();
				// Only integral types are clamped. A negative lower bound selects signed, and the
				// type's bit size sets the width.
				if (lhsType instanceof PlcType.IntegralType) {
					resultV = resultV.restrict(lhsType.lowerBound() < 0, 
							lhsType.getBitSize());
				}
				
				result.state.put(i, resultV);
			}
			else {
				result.state.put(i, other.state.get(i));
			}
		}
		
		variables.clear();
		return result;
	}
	
	/**
	 * Updated this result so that the abstract values are a narrowing of what they
	 * were before and a given result
	 * @param other other AbstractDomainResult, which MUST be a lesser/equivalent state.
	 * @param addressToVariableMap used for deducing the variable's type
	 * @return the narrowing of this and other
	 */
	public PlcAbstractDomainResult narrow(final PlcAbstractDomainResult other, PlcVariable[] addressToVariableMap) {
		PlcAbstractDomainResult result = createEmptyResult();
		
		Collection<Integer> variables = new TreeSet<Integer>();
		variables.addAll(this.state.keySet());
		variables.addAll(other.state.keySet());
		
		for (int i : variables) {
			if (this.state.keySet().contains(i)) {
				// just take the other
				if (!this.containsKey(i)) {
					AbstractValue v2 = other.get(i);
					
					if (!v2.isBottomElement()) {
						result.state.put(i, v2);
					}
				}
				else if (!other.containsKey(i)) {
					// just take this
					AbstractValue v1 = get(i);	
					
					if (!v1.isBottomElement()) {
						result.state.put(i, v1);
					}
				} else {
					// do the narrow
					AbstractValue v1 = get(i);
					AbstractValue v2 = other.get(i);
					
					AbstractValue resultV = v1.binary_operation(AbstractOperation.OP2.NARROW, v2);
					
					// restrict the value to a valid type
					PlcType lhsType = addressToVariableMap[i].getType();
					if (lhsType instanceof PlcType.IntegralType) {
						resultV = resultV.restrict(lhsType.lowerBound() < 0, 
								lhsType.getBitSize());
					}					
					
					// if not bottom, set the result
					if (!resultV.isBottomElement()) {
						result.state.put(i, resultV);
					}					
				}				
			}
			else  {
				// Addresses held only by other are copied without narrowing.
				result.state.put(i, other.state.get(i));
			}					
		}
		
		variables.clear();
		return result;
	}
	
	/**
	 * Updates the value stored in a register. If overriding a previous value it will be cleared.
	 * @param address memory address of the variable that is being updated
	 * @param value the new value to store in the register
	 */
	public void put(int address, AbstractValue value) {
		if (state.containsKey(address)) {
			state.remove(address);
		}
		
		state.put(address, value);
	}
	
	/**
	 * Note that within this particular class, {@link PlcAbstractDomainResult#put(int, AbstractValue)} and this method
	 * are identical.
	 * @param address memory address of the variable that is being updated
	 * @param value the new value to store in the register
	 */
	public void put_forTimers(int address, AbstractValue value) {
		// Kept separate from put so that subclasses can treat timer writes differently; the
		// extended result does.
		if (state.containsKey(address)) {
			state.remove(address);
		}
		
		state.put(address, value);
	}
	
	/**
	 * Returns the AbstractValue stored at the given address. If a 
	 * non-existent address is requested, it is considered bottom, 
	 * and we return our bottom element. 
	 * @param address The address to retrieve from
	 * @return AbstractValue stored at given address
	 */
	public AbstractValue get(int address) {
		if (state.containsKey(address)) {
			return state.get(address);
		} else {
			return this.domain.getBottomElement();
		}
	}
	
	/**
	 * Remove a variable from the state
	 * @param address Address of variable that is being removed
	 */
	public void remove(int address) {
		if (this.state.containsKey(address)) {
			this.state.remove(address);
		}
	}
	
	/**
	 * Determines if the result contains an addresss
	 * @param address to test
	 * @return true if the result contains a value for this address
	 */
	public boolean containsKey(int address) {
		return state.containsKey(address);
	}
	
	/**
	 * Gets the set of addresses stored in this AbstractDomainResult
	 * @return keySet
	 */
	public Set<Integer> keySet() {
		return state.keySet();
	}
	
	/**
	 * Gives a set of entrySet stored in the current AbstractDomainResult
	 * @return entrySet
	 */
	public Set<Map.Entry<Integer, AbstractValue>> entrySet() {
		return this.state.entrySet();
	}
	
	/**
	 * Determines if this AbstractDomainResult is empty
	 * @return if the result is empty
	 */
	public boolean isEmpty() {
		return state.isEmpty();
	}
	
	/**
	 * Returns true if there are potential targets in the given pointer dereference.
	 * @param pointer the pointer to search on
	 * @return if there are any potential targets
	 */
	public boolean pointerHasDefinitions(final PlcVariable.Pointer pointer) {
		// An absent pointer and an empty target set both mean no definitions.
		if (this.pointerToPotentialTargetsMap.containsKey(pointer) && !this.pointerToPotentialTargetsMap.get(pointer).isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Gets all definitions of a given pointer, or creates a blank one for it in the map.
	 * @param pointer The pointer in question
	 * @return a potentially modifiable reference to the set
	 */
	public Set<PlcVariable> getPointerDefinitions(final PlcVariable.Pointer pointer) {
		// if the pointer does not have a reference, make a new one
		if (!this.pointerToPotentialTargetsMap.containsKey(pointer)) {
			// The new empty set goes into the shared map, so every result that shares the map sees
			// it.
			this.pointerToPotentialTargetsMap.put(pointer, new HashSet<>());
		}
		
		// return the only reference we have
		return this.pointerToPotentialTargetsMap.get(pointer);
	}
	
	/**
	 * Creates a fresh abstract domain result object that joins two 
	 * AbstractDomainResults together.
	 * @param other 
	 * @return a new AbstractDomainResult object representing the join
	 */
	public PlcAbstractDomainResult combine(PlcAbstractDomainResult other, PlcVariable[] addressToVariableMap) {
		PlcAbstractDomainResult result = createEmptyResult();		
		Collection<Integer> variables = new TreeSet<Integer>();
		variables.addAll(this.state.keySet());
		variables.addAll(other.state.keySet());
		for (int i : variables) {
			
			// Addresses held only by other are copied without joining or clamping.
			if (this.state.keySet().contains(i)) {				
								
				AbstractValue v1 = get(i);
				AbstractValue v2 = other.get(i);
				

				AbstractValue resultV = v1.binary_operation(
						AbstractOperation.OP2.JOIN, v2);
				
				// restrict the value to a valid type
				PlcType lhsType = addressToVariableMap[i].getType();
				if (lhsType instanceof PlcType.IntegralType) {
					resultV = resultV.restrict(lhsType.lowerBound() < 0, 
							lhsType.getBitSize());
				}
				
				result.state.put(i, resultV);
			}
			else  {
				result.state.put(i, other.state.get(i));
			}
		}
		variables.clear();
		return result;
	}
	
	/**
	 * Creates a fresh abstract domain result object that meets two 
	 * AbstractDomainResults together.
	 * @param other AbstractDomainResult with which to meet this one
	 * @return the meet of this and other
	 */
	public PlcAbstractDomainResult intersect(PlcAbstractDomainResult other) {
		PlcAbstractDomainResult result = new PlcAbstractDomainResult(this.domain, this.pointerToPotentialTargetsMap );
		
		Collection<Integer> variables = new TreeSet<Integer>();
		variables.addAll(this.state.keySet());
		variables.addAll(other.state.keySet());
				
		// The meet runs over the union of addresses, so a value missing on either side meets with
		// bottom. Every result is stored, including bottom.
		for (int i : variables) {
			AbstractValue v1 = get(i);
			AbstractValue v2 = other.get(i);
			AbstractValue resultV = v1.binary_operation(AbstractOperation.OP2.MEET, v2);
			result.state.put(i, resultV);
		}
		
		return result;
		
	}
	
	/**
	 * Determines if this result over approximates the other result.
	 * @param other the result for which we want to know if we
	 * over approximate
	 * @return true if this result over approximates the other, false otherwise
	 */
	public boolean includes(PlcAbstractDomainResult other) {
		Collection<Integer> variables = new TreeSet<Integer>();
		
		variables.addAll(this.state.keySet());
		variables.addAll(other.state.keySet());
		
		for (int i : variables)  {
			// Any address known to other but not here means this result does not include other.
			if (!this.state.keySet().contains(i)) {
				return false;
			} else {
				AbstractValue v1 = get(i);
				AbstractValue v2= other.get(i);
				// Only a definite TRUE counts; an uncertain subset test makes this return false.
				if (v2.binary_operation(AbstractOperation.OP2.SUBSETEQ, v1).toTernary() == Ternary.TRUE)
					continue;
				else
					return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Overidden solely for debugging purposes, so that we can print our current status
	 */
	@Override
	public String toString() {
		String s = "";
		TreeSet<Integer> set = new TreeSet<Integer>();
		set.addAll(this.state.keySet());
		
		for (int i : set) {
			s += i + ": " + this.state.get(i) + ",\n";
		}
		
		return s;
	}
}
