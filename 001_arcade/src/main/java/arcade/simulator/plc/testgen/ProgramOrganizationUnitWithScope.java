/*
 * Abstract base for program organization units that also expose a namespace scope. The
 * constructors only forward their arguments to ProgramOrganizationUnit, and each concrete subclass
 * must supply the scope.
 */
package arcade.simulator.plc.testgen;

import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.PlcNamespace;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.ProgramOrganizationUnit;

public abstract class ProgramOrganizationUnitWithScope extends ProgramOrganizationUnit {
    public ProgramOrganizationUnitWithScope(PlcProgram program, PlcType result, String name, PlcSourcePosition position) {
		super(program, result, name, position);
	}

	public ProgramOrganizationUnitWithScope(PlcProgram program, PlcType result, String name, PlcSourcePosition namePos, PlcSourcePosition position){
    	super(program, result, name, namePos, position);
    }
    public ProgramOrganizationUnitWithScope(PlcProgram program, String name, Type pouType, PlcSourcePosition position) {
		super(program, name, pouType, position);
	}

	/**
	 * Subclasses decide which PlcNamespace.Scope belongs to the unit; nothing here builds or
	 * stores one.
	 */
	public abstract PlcNamespace.Scope getNamespaceScope();
}
