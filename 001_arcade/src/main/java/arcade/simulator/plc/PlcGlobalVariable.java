/*
 * Holds a global variable declaration, with its type and optional initializer, and builds its
 * runtime variable on the given hardware through createInstance. The type creates the instance,
 * then the declaration's attributes, any initial value and the GLOBAL storage class are applied to
 * it.
 */
package arcade.simulator.plc;

import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.generic.PlcGenericHardware;

/**
 * Global Variable.
 */
public class PlcGlobalVariable extends PlcIdentifier
{
	private PlcType type;	
	private PlcOperand.RValue init;

	public PlcGlobalVariable(String identifierName, PlcType type, PlcOperand.RValue init, PlcSourcePosition position) 
	{
		super(identifierName, position);
		this.type = type;
		this.init = init;
	}

	@Override
	public IdentifierClass getIdentifierClass() 
	{
		return IdentifierClass.GLOBAL_VARIABLE;
	}

	public PlcOperand.RValue getInit()
	{
		return init;
	}

	/**
	 * Create a version suitable for instantiation in a simulator image with global data registers.
	 */
	public PlcVariable createInstance(PlcGenericHardware hardware)
	{
		PlcVariable var = type.createInstance(hardware, getIdentifierName(), getSourcePosition());
		// setAttributes ORs bits in, so flags the type already set on the instance are kept.
		var.setAttributes(getAttributes());
		// With a null init, the instance keeps whatever value the type's createInstance gave it.
		if(init != null) {
			var.setAttributes(PlcVariable.ATTR_EXPLICIT_INITIALIZATION);
			var.assignValue(init);
		}
		var.setStorageType(StorageClass.GLOBAL);
		return var;
	}

	public PlcType getType() {
		return type;
	}
}
