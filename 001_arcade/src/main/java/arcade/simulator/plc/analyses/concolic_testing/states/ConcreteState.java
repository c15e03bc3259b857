/*
 * Fixed-size array of concrete PLC values indexed by variable-map slot, with null marking a slot
 * that has no value. Values are captured from hardware and written back, and hashing, equality and
 * hashCode compare them through asLong.
 */
package arcade.simulator.plc.analyses.concolic_testing.states;

import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.statespace.HashStructure;

import java.util.Arrays;

public class ConcreteState {
	
	PlcOperand.RValue[] values;
	
	public ConcreteState(int valueRange) {
		values = new PlcOperand.RValue[valueRange]; 
	}

	public PlcOperand.RValue get(int i) {
		return values[i];
	}
	
	public void set(int i, PlcOperand.RValue v) {
		values[i] = v;
	}

	public ConcreteState copy() {
		ConcreteState cs = new ConcreteState(values.length); 
		// Arrays.copyOf copies references only, so both states share the same RValue objects.
		cs.setAllValues(Arrays.copyOf(values, values.length));
		return cs;
	}
	
	private void setAllValues(PlcOperand.RValue[] values) {
		this.values = values;
	}

	/**
	 * Eight bytes per slot, low byte first; a null slot leaves zeros, so null and a value of 0
	 * hash the same. A value of 1 in slot 0 gives 01 followed by seven zeros.
	 */
	public long calcHash() {
		byte[] data = new byte[values.length * Long.BYTES];
		for(int i = 0; i < values.length; i++) {
			if(values[i] != null) {
				for(int j = 0; j < Long.BYTES; j++) {
					data[i*Long.BYTES + j] = (byte) (values[i].asLong() >>> (j*8));
				}
			}
		}
		return HashStructure.calcHash(data);
	}
	
	public static ConcreteState fromHardware(PlcGenericHardware hardware) {
		PlcVariable[] map = hardware.getVariableMap(); 
		// Slot count equals the hardware map length, and null map entries stay null.
		ConcreteState res = new ConcreteState(map.length);
		for(int i = 0; i < map.length;i++) {
			if(map[i] != null) {
				res.set(i,map[i].makeRValue());
			}
		}	
		return res;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == null) {return false;}
		if(!(o instanceof ConcreteState)) {
			return false;
		}
		ConcreteState c = (ConcreteState) o;
		// Iterates over this state's slots, so c must have at least as many. Two nulls count as
		// equal, a single null as unequal, and otherwise the asLong values decide.
		for(int i = 0; i < this.values.length; i++) {
			
			if(! (this.values[i] == null || c.values[i] == null)) {
				if (this.values[i].asLong() !=  c.values[i].asLong()) {
					return false;
				}
			} else {
				if((this.values[i] == null) ^ (c.values[i] == null)) {
					return false;
				}				
			}
		}
		
		return true;
	}
	
	public void restoreHardware(PlcGenericHardware hardware) {
		PlcVariable[] map = hardware.getVariableMap(); 
		for(int i = 0; i < map.length; i++) {
			// Only slots that are non-null on both sides are assigned; the other hardware
			// variables keep their current values.
			if(map[i] != null && values[i] != null) {
				map[i].assignValue(values[i]);
			}
		}

	}
	
	@Override
	public int hashCode() {
		// Built from the same asLong values and null rule as equals, so equal states give equal
		// hash codes.
		int h = 1;
		for(PlcOperand.RValue v : values) {
			h = 31 * h + (v == null ? 0 : Long.hashCode(v.asLong()));
		}
		return h;
	}
	
	@Override
	public String toString() {
		String res = "";
		
		for(PlcOperand.RValue v : values) {
			res = res + v;
		}
		
		return res;
	}

}
