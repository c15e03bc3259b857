package arcade.simulator.plc.splitter;

import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.abstractiondomain.AbstractValue;

import java.util.Iterator;

/**
 * Splitter that splits for a variable and offers an interface to access the variable
 * 
 */
public abstract class PlcVariableSplitter extends PlcSplitter {

	/**
	 * The variable that should be split on
	 */
	protected PlcVariable input;
	
	/**
	 * Constructs a new {@link PlcVariableSplitter}
	 * @param input Variable that should be split on
	 */
	public PlcVariableSplitter(PlcVariable input) {
		this.input = input;
	}

	/**
	 * Only LOCAL, OUTPUT and GLOBAL variables cause a state split. Every other storage class never
	 * does.
	 */
	@Override
	public boolean needToSplitState() {
		// GLOBAL input is treated as LOCAL input
		boolean validStorageType =
				input.getStorageType() == StorageClass.LOCAL || input.getStorageType() == StorageClass.OUTPUT || input.getStorageType() == StorageClass.GLOBAL;
		
		// Ignore modular abstraction compound variables
		boolean notAModularAbstractionVariable = input.getParent() == null || !input.getParent().getIdentifierName().startsWith("_MA_");
				
		return validStorageType && notAModularAbstractionVariable;
	}
	
	/**
	 * @return PlcVariable that is split by this splitter
	 */
	public PlcVariable getVar() {
		return input;
	}
	
	/**
	 * Enumerates the successor values in the given domain without touching the prepareNext state.
	 */
	public abstract Iterator<AbstractValue> iterator(AbstractValue domain);
}
