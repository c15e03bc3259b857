package arcade.simulator.plc.plcopen.loader;

import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.plcopen.xml.PlcOpenProject;
import arcade.simulator.plc.plcopen.xml.Variable;

/**
 * Turns PlcOpen variable declarations into name, type and initial value, resolving types through
 * its own type loader.
 */
public class PlcVariableLoader {
    private final PlcTypeLoader typeLoader;

    /**
     * Creates a new PlcOpenVariable loader.
     * @param program The program to which the variables belong.
     */
    public PlcVariableLoader(PlcProgram program) {
        typeLoader = new PlcTypeLoader(program);
    }

    public PlcTypeLoader getTypeLoader() { return typeLoader; }

    /**
     * Immutable result of loading one variable.
     */
    public static class PlcOpenVariable {
        public final String name;
        public final PlcType type;
        public final PlcOperand.RValue initialValue;

        public PlcOpenVariable(String name, PlcType type, PlcOperand.RValue initialValue) {
            this.name = name;
            this.type = type;
            this.initialValue = initialValue;
        }
    }


    /**
     * Loads a PlcOpen variable from XML.
     * @param var The xml related to the plc variable
     * @return The resulting plc open variable.
     */
    public PlcOpenVariable loadVariable(Variable var) {
        // User-defined type names resolve only after loadTypes has filled the type loader's map.
        PlcType t = typeLoader.loadVariableType(var.type);
        PlcOperand.RValue initialValue = typeLoader.loadRValue(t, var.initialValue);
        return new PlcOpenVariable(var.name, t, initialValue);
    }

    /**
     * Loads type definitions for a program.
     * @param t the Plc Types XML.
     */
    public void loadTypes(PlcOpenProject.Types.DataTypes t) {
        typeLoader.loadTypeDefinitions(t);
    }

}
