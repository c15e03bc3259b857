/*
 * Describes a pointer type by its base type, printed as POINTER TO followed by that type.
 */
package arcade.simulator.plc.plcopen.xml;

public class Pointer {
	public DataType baseType;
	public Pointer() {
		this.baseType = new DataType();
	}
	@Override
	public String toString() {
		return "POINTER TO " + this.baseType.toString();
	}
}
