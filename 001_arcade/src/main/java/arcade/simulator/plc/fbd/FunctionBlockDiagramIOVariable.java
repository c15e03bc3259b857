/*
 * Describes an input, output or in/out variable node of a function block diagram, with a name, an
 * optional PLC type and initial value text. The type can be set directly or by an index into the
 * parallel TYPES and INTERNAL_TYPES tables, where index 0 (null) stands for an inferred type. Each
 * setter fires a property-change event, so listeners see changes to the name, type, typeIndex and
 * initialValue.
 */
package arcade.simulator.plc.fbd;

import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcType;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;

@XStreamAlias("iovariable")
public class FunctionBlockDiagramIOVariable extends FunctionBlockDiagramNode  {
    private String variableName;

    public static enum IOType {
	INPUT,
	OUTPUT,
	INOUT
    }

    public static String[] TYPES = {
	"Inferred Type",
	"INT",
	"BOOL"
    };

    /**
     * Kept in step with TYPES by position: entry i here is the PlcType for the label TYPES[i].
     */
    private static PlcType[] INTERNAL_TYPES = {
	null,
	PlcType.fromElementaryType(PlcElementaryType.INT),
	PlcType.fromElementaryType(PlcElementaryType.BOOL),
    };

    private IOType ioType;
    private PlcType type;
    private String initialValueString;

    public FunctionBlockDiagramIOVariable(String variableName, IOType ioType) {
	this.variableName = variableName;
	this.ioType = ioType;
	this.type = null;
    }

    public void setVariableName(String variableName) {
	this.variableName = variableName;
	firePropertyChange("variableName");
    }

    public IOType getIOType() {
	return ioType;
    }

    public PlcType getType() {
	return type;
    }

    public void setType(PlcType type) {
	this.type = type;
	firePropertyChange("type");
	firePropertyChange("typeIndex");
    }


    /**
     * Compares by reference, so -1 comes back for any type object that is not one of the
     * INTERNAL_TYPES instances; a null type gives 0.
     */
    public Integer getTypeIndex() {
	for (int i = 0; i < INTERNAL_TYPES.length; i++) {
	    if (INTERNAL_TYPES[i] == type) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * An index outside 0..2 throws ArrayIndexOutOfBoundsException, and a null Integer fails on
     * unboxing.
     */
    public void setTypeIndex(Integer i) {
	setType(INTERNAL_TYPES[i]);
    }

    @Override
    public String getIdentifierName() {
	return variableName;
    }

    public String getVariableName() {
	return variableName;
    }

    /**
     * An unset value reads as the empty string rather than null.
     */
    public String getInitialValueString() {
	return initialValueString == null ? "" : initialValueString;
    }

    public void setInitialValueString(String initialValueString) {
	this.initialValueString = initialValueString;
	firePropertyChange("initialValue");
    }

    @Override
    public VariableForward getVariableForwardOf(String name) {
	if (!targetConnections.isEmpty()) {
	    return targetConnections.get(0);
	}
	return null;
    }

    /**
     * After XStream deserialization both connection lists start empty and are filled again by
     * VariableForward.readResolve calling connect.
     */
    private Object readResolve() {
	sourceConnections = new ArrayList<VariableForward>();
	targetConnections = new ArrayList<VariableForward>();
	return this;
    }
}
