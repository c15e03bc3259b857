package arcade.simulator.plc.plcopen.loader;

import arcade.errors.ShouldNotBeReachableError;
import arcade.exceptions.PlcFileException;
import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcTypeArray;
import arcade.simulator.plc.PlcTypeEnum;
import arcade.simulator.plc.PlcTypePointer;
import arcade.simulator.plc.PlcTypeStruct;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.plcopen.xml.DataType;
import arcade.simulator.plc.plcopen.xml.PlcOpenProject;
import arcade.simulator.plc.plcopen.xml.Value;
import arcade.simulator.plc.plcopen.xml.Variable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;

public class PlcTypeLoader {

    /**
     * The program whose global namespace receives the loaded types
     * and whose POUs are looked up for derived types.
     */
    private final PlcProgram program;

    /**
     * Creates a new PlcOpen type loader for a program. Initialize with the given program to provide a namespace for all loaded types.
     * @param program - the program for which types are loaded.
     */
    public PlcTypeLoader(PlcProgram program) {
        this.program = program;
    }

    /**
     * Maps from name to type.
     * Should map from the user defined type names to their corresponding types.
     */
    private Map<String, PlcType> nameToTypeMap = new HashMap<>();

    /**
     * Copies the values from a map into the currently managed map.
     * @param nameToTypeMap the values to copy.
     */
    public void copyValues(Map<String, PlcType> nameToTypeMap) {
        // Entries with an existing name overwrite the current mapping.
        this.nameToTypeMap.putAll(nameToTypeMap);
    }

    /**
     * Resets the mapping name -> type.
     */
    public void reset() {
        this.nameToTypeMap.clear();
    }

    /**
     * @return the currently managed map.
     */
    public Map<String, PlcType> getMap() { return this.nameToTypeMap; }

    /**
     * Creates a type from a PlcOpen data type.
     * @param type The PlcOpen data type.
     * @return the created type.
     */
    public PlcType loadVariableType(DataType type) {

        return buildType(type);
    }

    public PlcOperand.RValue loadRValue(PlcType type, Value initialValue) {
        // No initial value means the type's default value.
        if(initialValue == null) {
            return type.getDefaultValue();
        }
        return buildInitialValue(type, initialValue);
    }


    /**
     * Loads the type definitions into the namespace of a program.
     * @param datatypes the data types defined by the user. Already created.
     */
    public void loadTypeDefinitions(PlcOpenProject.Types.DataTypes datatypes) {
        // Replaces the whole map, discarding anything added earlier through copyValues.
        nameToTypeMap = new HashMap<>();

        if(datatypes == null) return;
        // Types are built in list order, so a derived reference finds only POUs and types already
        // put in the map. An unknown name yields null.
        datatypes.dataTypes.stream().forEach(a -> {
            PlcType type;
            type = buildType(a.baseType, (a.baseType.enumm != null || a.baseType.struct != null) ? Optional.of(a.name) : Optional.empty());

            nameToTypeMap.put(a.name, type);
            program.getGlobalNamespace().addType(a.name, type);
        } );
    }

    private PlcTypeStruct.StructMember buildStructMember(Variable var) {
        PlcType memberType = buildType(var.type);
        if (var.initialValue != null) {
            return new PlcTypeStruct.StructMember(memberType,
                    var.name, buildInitialValue(memberType, var.initialValue),
                    PlcSourcePosition.internalSourcePosition);
        } else {
            return new PlcTypeStruct.StructMember(memberType, var.name, memberType.getDefaultValue(), PlcSourcePosition.internalSourcePosition);
        }
    }

    /**
     * Exactly one of simple, array or struct value is expected. The type must match that shape, or
     * the cast throws ClassCastException.
     */
    private PlcOperand.RValue buildInitialValue(PlcType type, Value initialValue) {
        if (initialValue.simpleValue != null) {
            String literal = initialValue.simpleValue.value;
            try {
                return type.parseLiteral(literal);
            } catch (PlcFileException e) {
                // The original parse exception is not kept in the thrown error.
                throw new AssertionError("Parsing of a literal failed.");
            }
        } else if (initialValue.arrayValue != null) {
            PlcTypeArray arrayType = (PlcTypeArray) type;
            PlcType baseType = arrayType.getTypeOfElements();
            Vector<PlcOperand.RValue> initialMemberValues = new Vector<>();
            // Each element is built recursively with the array's element type, in document order.
            initialValue.arrayValue.values.stream().forEach(val->initialMemberValues.add(buildInitialValue(baseType, val)));
            return new PlcOperand.Array(arrayType, initialMemberValues);
        } else if (initialValue.structValue != null) {
            PlcTypeStruct struct = (PlcTypeStruct) type;
            Vector<PlcOperand.RValue> values = new Vector<>(struct.members.size());
            values.setSize(struct.members.size());
            initialValue.structValue.values.stream().forEach(v -> values.set(struct.getMemberIndexByName(v.member), buildInitialValue(struct.getMemberTypeByName(v.member), v)));
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i) == null && struct.getMemberTypeByIndex(i) != null) {
                    values.set(i, struct.getMemberTypeByIndex(i).getDefaultValue());
                }
            }
            return new PlcOperand.Struct(struct, values);

        } else {
            throw new ShouldNotBeReachableError("A Value must contain one of {simpleValue, arrayValue, structValue}.");
        }
    }


    /************************************************************************************************************
     *                                           Type builder functions                                         *
     ***********************************************************************************************************/

    /**
     * Builds a PlcType from a DataType type.
     * @param t the DataType to build the type from.
     * @return the resulting type.
     */
    private PlcType buildType(DataType t) {
        return buildType(t, Optional.empty());
    }

    /**
     * Builds a PlcType from a DataType type.
     * @param t the DataType to build the type from.
     * @param typeName - optional name of the type; required for enum and struct types.
     * @return the resulting type.
     */
    private PlcType buildType(DataType t, Optional<String> typeName) {
        // Enum and struct types need a name, and Optional.get throws if it is absent, so they can
        // only be built as top-level declarations. The other kinds are asserted to be unnamed.
        if (t.array != null) {
            assert !typeName.isPresent();
            return buildArrayType(t);
        } else if (t.enumm != null) {
            return buildEnumType(t, typeName.get());
        } else if (t.pointer != null) {
            assert !typeName.isPresent();
            return buildPointerType(t);
        } else if (t.struct != null) {
            return buildStructType(t, typeName.get());
        } else if (t.derived != null) {
            assert !typeName.isPresent();
            return buildDerivedType(t);
        } else {
            assert !typeName.isPresent();
            return buildElementaryType(t);
        }
    }

    private PlcType buildDerivedType(DataType t) {
        List<ProgramOrganizationUnit> pous = program.getProgramOrganizationUnits();
        for (ProgramOrganizationUnit pou : pous) {
            // POU names are checked before user types, so a POU hides a user type with the same
            // name.
            if (pou.getIdentifierName().equals(t.derived.name)) {
                return pou;
            }
        }
        return nameToTypeMap.get(t.derived.name);
    }

    private PlcType buildStructType(DataType t, String typeName) {
        // A struct without a variable list becomes a struct with no members.
        if (t.struct.variables == null) {
            return new PlcTypeStruct(typeName, PlcSourcePosition.internalSourcePosition);
        }
        Vector<PlcTypeStruct.StructMember> members = new Vector<>();
        for(Variable var : t.struct.variables) {
            PlcTypeStruct.StructMember s = buildStructMember(var);
            members.add(s);
        }
        return new PlcTypeStruct(typeName, members, PlcSourcePosition.internalSourcePosition);
    }

    /**
     * Builds a Plc Type from a pointer
     * @param t xml object that contains the pointer's base type
     * @return pointer type
     */
    private PlcType buildPointerType(DataType t) {
        PlcType baseType = buildType(t.pointer.baseType);
        return new PlcTypePointer(baseType);
    }

    /**
     * Builds enum type from xml object.
     * @param t xml object that contains base type and enum values
     * @return enum type
     */
    private PlcType buildEnumType(DataType t, String typeName) {
        final PlcType underlyingType = buildType(t.enumm.baseType);
        PlcTypeEnum type = new PlcTypeEnum(typeName, underlyingType, PlcSourcePosition.internalSourcePosition);
        assert(t.enumm.values != null);
        int nextFree = 0;
        Set<Long> usedIndices = new HashSet<>();
        for (DataType.Enum.Values.Value v : t.enumm.values.values) {
            long value;
            if (v.value != null) {
                // Explicit values are parsed as decimal longs. Non-numeric text throws
                // NumberFormatException.
                value = Long.valueOf(v.value);
            } else {
                value = nextFree;
            }
            usedIndices.add(value);
            type.insertEnumValue(v.name, (int) value, PlcSourcePosition.internalSourcePosition);

            // Moves nextFree past every value already taken. For example, after explicit values 0
            // and 1 it ends at 2.
            while(usedIndices.contains((long) nextFree)) {
                nextFree++;
            }
        }

        return type;
    }

    /**
     * Builds an array type from xml object.
     *
     * @param t xml object that contains array base type and dimensions
     * @return array type
     */
    private PlcType buildArrayType(DataType t) {
        PlcType innerType = buildType(t.array.baseType);
        Vector<PlcTypeArray.Range> dimensions = new Vector<>();
        for (DataType.Array.RangeSigned rs : t.array.dimensions) {
            // Null dimension entries are skipped. Each remaining entry gives one range, for
            // example lower 1 and upper 10 give Range(1, 10).
            if (rs == null) {
                continue;
            }
            long lower = Long.valueOf(rs.lower);
            long upper = Long.valueOf(rs.upper);
            // Checked only when assertions are enabled.
            assert(lower <= upper);
            dimensions.add(new PlcTypeArray.Range(lower, upper));
        }
        // Array types built here are anonymous, with an empty name.
        return new PlcTypeArray("", dimensions, innerType, PlcSourcePosition.internalSourcePosition, false);
    }

    /**
     * Builds an elementary Plc Type from a DataType type.
     * @param t - xml object that marks the elementary type
     * @return elementary type
     */
    private PlcType buildElementaryType(DataType t) {
        // The first non-null marker decides the type. A type with none of these markers is
        // rejected.
        if (t.BOOL != null)
            return PlcType.fromElementaryType(PlcElementaryType.BOOL);
        else if (t.BYTE != null) {
            return PlcType.fromElementaryType(PlcElementaryType.BYTE);
        } else if (t.SINT != null) {
            return PlcType.fromElementaryType(PlcElementaryType.SINT);
        } else if (t.USINT != null) {
            return PlcType.fromElementaryType(PlcElementaryType.USINT);
        } else if (t.INT != null) {
            return PlcType.fromElementaryType(PlcElementaryType.INT);
        } else if (t.UINT != null) {
            return PlcType.fromElementaryType(PlcElementaryType.UINT);
        } else if (t.WORD != null) {
            return PlcType.fromElementaryType(PlcElementaryType.WORD);
        } else if (t.DINT != null) {
            return PlcType.fromElementaryType(PlcElementaryType.DINT);
        } else if (t.UDINT != null) {
            return PlcType.fromElementaryType(PlcElementaryType.UDINT);
        } else if (t.DWORD != null) {
            return PlcType.fromElementaryType(PlcElementaryType.DWORD);
        } else if (t.LINT != null) {
            return PlcType.fromElementaryType(PlcElementaryType.LINT);
        } else if (t.LWORD != null) {
            return PlcType.fromElementaryType(PlcElementaryType.LWORD);
        } else if (t.ULINT != null) {
            return PlcType.fromElementaryType(PlcElementaryType.ULINT);
        } else if (t.BOOL != null) {
            return PlcType.fromElementaryType(PlcElementaryType.BOOL);
        } else if (t.REAL != null) {
            return PlcType.fromElementaryType(PlcElementaryType.REAL);
        } else if (t.LREAL != null) {
            return PlcType.fromElementaryType(PlcElementaryType.LREAL);
        } else if (t.TIME != null) {
            return PlcType.fromElementaryType(PlcElementaryType.TIME);
        } else if (t.DATE != null) {
            return PlcType.fromElementaryType(PlcElementaryType.DATE);
        } else if (t.TOD != null) {
            return PlcType.fromElementaryType(PlcElementaryType.TOD);
        } else if (t.DT != null) {
            return PlcType.fromElementaryType(PlcElementaryType.DT);
        } else if (t.string != null) {
            return PlcType.fromElementaryType(PlcElementaryType.STRING);
        }
        throw new AssertionError("Elementary type unknown");
    }

}
