package arcade.staticanalyzer.datastructures;

import arcade.simulator.Hardware;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents a lattice element for the RDA static analyzer extension
 *
 * Data structure: Map of (Register -> Map of (Adress -> Definition))
 */
public class RdaLatticeElement extends Property implements Cloneable {

	/**
	 * Holds one register's definitions as a map from address to definition. The address
	 * constructor and put(address) map an address to itself.
	 */
	public class RegisterWithDefinitions  implements Cloneable{
		final HashMap<Integer, Integer> definitions;
		public final int register;

		public RegisterWithDefinitions(int register){
			this.register = register;
			this.definitions = new HashMap<Integer, Integer>();
		}

		public RegisterWithDefinitions(int register, int address){
			this.register = register;
			this.definitions = new HashMap<Integer, Integer>();
			this.definitions.put(address,address);
		}

		public RegisterWithDefinitions(int register, HashMap<Integer,Integer> definitions){
			this.register = register;
			this.definitions = definitions;
		}

		/**
		 * Clone constructor
		 * @param toCopy
		 */
		public RegisterWithDefinitions(RegisterWithDefinitions toCopy){
			// Copies the entries into a new map, so later puts on either side stay separate.
			this.register = toCopy.register;
			this.definitions = new HashMap<Integer, Integer>();

			for(Map.Entry<Integer, Integer> e : toCopy.definitions.entrySet()){
				this.definitions.put(e.getKey(), e.getValue());
			}
		}

		@Override
		public RegisterWithDefinitions clone(){
			// HashMap.clone gives a new table, and the Integer keys and values are immutable, so
			// the copy does not share state with this entry.
			return new RegisterWithDefinitions(this.register, (HashMap<Integer, Integer>) this.definitions.clone());
		}

		public boolean containsAddressInDefinitions(int address){
			return this.definitions.keySet().contains(address);
		}

		/**
		 * Get a definition
		 * @param address address, where the original definition of the corresponding action comes from
		 * @return
		 */
		public int get(int address){
			// The address must be present. For an absent key the null result fails on unboxing
			// with a NullPointerException.
			return this.definitions.get(address);
		}

		public void remove(int address){
			this.definitions.remove(address);
		}

		//returns the mapped definitions addresses
		public Collection<Integer> getLocalDefinitionAddresses(){

			// Returns the map's live values view, not its keys, so removing through it changes
			// this entry.
			return this.definitions.values();
		}

		public ArrayList<Integer> getDefinitionAddresses(){
			return getDefinitions();
		}

		/**
		 * Returns the definitions managed in this
		 * @return
		 */
		public ArrayList<Integer> getDefinitions(){
			ArrayList<Integer> ret = new ArrayList<Integer>();

			for(Map.Entry<Integer, Integer> entry : definitions.entrySet()){
				ret.add(entry.getValue());
			}

			return ret;
		}

		public void put(int address, int definition){
			this.definitions.put(address, definition);
		}

		public void put(int address){
			this.definitions.put(address, address);
		}

		public int size(){
			return this.definitions.size();
		}

		@Override
		public String toString(){
			boolean first = true;
			StringBuilder string = new StringBuilder();

			for(Map.Entry<Integer, Integer> entry : this.definitions.entrySet()){
				if(first){
					string.append(entry.getValue());
					first = false;
				}
				else {
					string.append(", ");
					string.append(entry.getValue());
				}
			}

			return string.toString();
		}
	}

	protected Map<Integer, RegisterWithDefinitions> all = new HashMap<Integer, RegisterWithDefinitions>();



	/**
	 * Add definition to map
	 * @param register register that is modified or used
	 * @param address address of the PLC-IR statement that uses/defines the register. Actually this is a sub-address within the instruction
	 * pointed to by the address
	 */
	public void add(int register, int address){

		// The first definition of a register creates its entry. Later ones are added to it, and a
		// repeated address is stored once.
		if(!all.containsKey(register)){
			this.all.put(register, new RegisterWithDefinitions(register, address));
		}
		else {
			RegisterWithDefinitions myDefs = this.all.get(register);

			myDefs.put(address);
		}
	}

	@Override
	public Object clone(){
		RdaLatticeElement other;
		try{
			// super.clone copies only the map reference, so the map and each entry are rebuilt to
			// keep the copy independent.
			other = (RdaLatticeElement) super.clone();
			other.all = new HashMap<Integer, RegisterWithDefinitions>();

			//copy all fields
			for(int key : this.all.keySet()){
				other.all.put(key, new RegisterWithDefinitions(this.all.get(key)));
			}

			return other;
		}catch(CloneNotSupportedException e){
			e.printStackTrace();
		}

		// Only reached on CloneNotSupportedException, which Object.clone does not raise for this
		// Cloneable class.
		return null;
	}

	@Override
	public boolean combine(Property property) {
		// Forms the union per register. Returns true when any register or definition was added, so
		// fixpoint loops can stop once nothing changes. Existing entries are never overwritten or
		// removed.
		RdaLatticeElement other = (RdaLatticeElement) property;

		boolean changed = false;

		for(int register : other.all.keySet()){

			//copy the definitions if the register is not present yet
			if(!this.all.containsKey(register)){
				this.all.put(register, new RegisterWithDefinitions(other.all.get(register)));
				changed = true;
			}
			else {
				//get the definitions of the register
				RegisterWithDefinitions myDefs = this.all.get(register);
				RegisterWithDefinitions otherDefs = other.all.get(register);

				//stores the definition addresses of the other element
				Collection<Integer> otherDefinitionAddresses = otherDefs.getLocalDefinitionAddresses();

				//iteration over the definitions
				for(int defAddress : otherDefinitionAddresses){
					// Definition values are used as keys here. This relies on entries mapping each
					// address to itself, as add and put(address) create them.
					if(!myDefs.containsAddressInDefinitions(defAddress)){
						myDefs.put(defAddress, otherDefs.get(defAddress));
						changed = true;
					}
				}
			}
		}

		return changed;
	}

	/**
	 * Special combine for the RDA! This combine simply overwrites existing definitions.
	 * @param property
	 */
	public void combineWithOverwrite(Property property){
		RdaLatticeElement other = (RdaLatticeElement) property;

		for(int register : other.all.keySet()){

			// Each register in other replaces this element's whole entry with a copy. Registers
			// found only in this element are kept. No change flag is returned.
			this.all.put(register, other.all.get(register).clone());
		}
	}

	public RdaLatticeElement reduceTo(HashSet<Integer> varAdresses){
		// Keeps only the listed registers and skips unknown ones. Each definition is re-added
		// through add, so in the result every address maps to itself.
		RdaLatticeElement out = new RdaLatticeElement();
		for(Integer var : varAdresses){
			if(this.containsRegister(var)){
				ArrayList<Integer> defs = this.getRegisterWithDefinitions(var).getDefinitions();
				for(Integer def : defs){
					out.add(var, def);
				}
			}
		}
		return out;
	}

	public boolean containsRegister(int _RegisterAddress){
		return this.all.containsKey(_RegisterAddress);
	}


	@Override
	public void clear() {
		this.all.clear();
	}

	@Override
	public boolean equals(Object other){
		//check if other is of class RdaLatticeElement
		if(!(other instanceof RdaLatticeElement)){
			return false;
		}

		// Equality is mutual inclusion, so the iteration order of the maps does not matter.
		if(((RdaLatticeElement)other).includes(this) && this.includes((RdaLatticeElement) other)){
			return true;
		}
		return false;
	}

	@Override
	public boolean includes(Property property){
		RdaLatticeElement other = (RdaLatticeElement) property;

		//this includes other, if for every register of other, this contains all of its definitions
		for(int register : other.all.keySet()){
			if(!this.all.containsKey(register)){
				return false;
			}
			else {
				//get the definitions of the register
				Collection<Integer> myDefs = this.all.get(register).getLocalDefinitionAddresses();

				Collection<Integer> otherDefs = other.all.get(register).getLocalDefinitionAddresses();

				//iteration over the definitions
				for(int defAddress : otherDefs){
					if(!myDefs.contains(defAddress)){
						return false;
					}
				}
			}
		}

		return true;
	}

	public Set<Integer> getRegisterAddresses(){
		// Returns the live key set, so changes through it alter this element.
		return this.all.keySet();
	}

	/*
	 * Returns an empty entry if the register has no definitions.
	 */
	public RegisterWithDefinitions getRegisterWithDefinitions(int register){
		RegisterWithDefinitions ret;

		// The stored entry is returned live, so changes to it alter this element. The empty
		// fallback is not stored, so changes to it are lost.
		if(this.all.containsKey(register)){
			ret = this.all.get(register);
		}
		else ret = new RegisterWithDefinitions(register);

		return ret;
	}

	public void put(int register, int address){
		// Replaces every earlier definition of the register with this single one, unlike add.
		this.all.put(register, new RegisterWithDefinitions(register, address));
	}

	public void remove(int register){
		if(this.all.containsKey(register)){
			this.all.remove(register);
		}
	}

	@Override
	public String toString(){
		String string = "[";
		Integer[] keys = new Integer[this.all.keySet().size()];
		this.all.keySet().toArray(keys);
		Arrays.sort(keys);

		for(int register : keys){
			// Registers print in ascending order in hex, so register 255 prints as 0xff.
			string += "0x" + Integer.toHexString(register) + " <- ";
			string += this.all.get(register).toString() + "\n";
		}

		return string + "]";
	}

	@Override
	public int hashCode(){
		int hash = 0;
		for(Map.Entry<Integer, RegisterWithDefinitions> entry : this.all.entrySet()){
			hash += entry.getKey() ^ new HashSet<Integer>(entry.getValue().getLocalDefinitionAddresses()).hashCode();
		}
		return hash;
	}

	public String toString(Hardware hardware){
		String string = "";
		Integer[] keys = new Integer[this.all.keySet().size()];
		this.all.keySet().toArray(keys);

		Arrays.sort(keys);

		for(int register : keys){
			string += hardware.getRegisterName(register) + " ";
			string += this.all.get(register).toString() + "\n";
		}

		return string;
	}

	public ArrayList<Integer> getDefinitions(int register){

		// An unknown register yields an empty list.
		RegisterWithDefinitions regWithDefs = getRegisterWithDefinitions(register);

		ArrayList<Integer> ret = new ArrayList<Integer>();
		for(Map.Entry<Integer, Integer> entry : regWithDefs.definitions.entrySet()){
			ret.add(entry.getValue());
		}

		return ret;
	}
}
