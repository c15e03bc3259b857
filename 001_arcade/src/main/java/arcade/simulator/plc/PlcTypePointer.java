package arcade.simulator.plc;

import arcade.exceptions.PlcFileException;
import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.generic.PlcGenericHardware;

/**
 * type instances are shared between all variables of that type.
 * Types can be arranged in a tree structure to represent structs or unions (composite types).
 * The elementary types are used as leaves in that tree structure.
 */
public class PlcTypePointer extends PlcType {
    PlcType pointee;

    public PlcTypePointer(String name, PlcType pointee, PlcSourcePosition position) {
        super(PlcElementaryType.POINTER, name, position);
        this.pointee = pointee;
    }
    /**
     * Anonymous pointer with a null name; its displayed name comes from getAnonymousIdentifierName
     * as "POINTER TO <pointee>".
     */
    public PlcTypePointer(PlcType pointee) {
        super(PlcElementaryType.POINTER, null, PlcSourcePosition.internalSourcePosition);
        this.pointee = pointee;
    }

    /**
     * Shared null-pointer type with an empty name and VOID pointee.
     */
    public static final PlcTypePointer nullptrType = new PlcTypePointer("", PlcType.fromElementaryType(PlcElementaryType.VOID), PlcSourcePosition.internalSourcePosition);

    public PlcType getPointeeType() {
        return pointee;
    }

    @Override
    public PlcType createAlias(String aliasName, PlcSourcePosition pos) {
        return new PlcTypePointer(aliasName, pointee, pos);
    }

    /**
     * The default value is a Void operand, not a value of the pointee type.
     */
    @Override
    public PlcOperand.RValue getDefaultValue() {
        return new PlcOperand.Void();
    }

    @Override
    public String getAnonymousIdentifierName() {
        return "POINTER TO " + pointee.getTypeName();
    }

    /**
     * Size is fixed at 1 byte / 8 bits regardless of the pointee type.
     */
    @Override
    public int getByteSize() {
        return 1;
    }
    @Override
    public  int getBitSize() {
        return 8;
    }

    @Override
    public PlcOperand.RValue parseLiteral(String literal) throws PlcFileException {
        return null;
    }

    @Override
    public PlcVariable.Pointer createInstance(PlcGenericHardware hardware, String instanceName, PlcSourcePosition pos) {
        return new PlcVariable.Pointer(instanceName, this, pos);
    }
}
