/*
 * Struct type built by appending members one at a time: addMember upper-cases each name, rejects
 * duplicates, records the member's position in memberIdx and adds its byte size to the struct's
 * size. Name lookups go through memberIdx to an index into members, so the two collections must
 * change together. Default values, identifier listings and iteration walk members in declaration
 * order, and aliases are rebuilt by re-adding every member.
 */
package arcade.simulator.plc;

import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.Program;
import arcade.simulator.plc.generic.PlcGenericHardware;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.function.BiConsumer;

/**
 * type instances are shared between all variables of that type.
 * Types can be arranged in a tree structure to represent structs or unions (composite types).
 * The elementary types are used as leaves in that tree structure.
 */
public class PlcTypeStruct extends PlcType.StructuredType {

    /**
     * One member: its type, upper-cased name, optional explicit default and source position.
     */
    public static class StructMember {
        private PlcType type;
        private String name;
        private PlcOperand.RValue defaultValue;
        private PlcSourcePosition position;

        public StructMember(PlcType type, String name, PlcOperand.RValue defaultValue, PlcSourcePosition position) {
            this.type = type;
            this.name = name;
            this.defaultValue = defaultValue;
            this.position = position;
        }

        public String getName() {
            return name;
        }

        public PlcType getType() {
            return type;
        }

        public PlcOperand.RValue getDefaultValue() {
            // A null default falls back to the default of the member's type.
            if (defaultValue != null) return defaultValue;
            return type.getDefaultValue();
        }

        public PlcSourcePosition getSourcePosition() {
            return position;
        }
    }
    /**
     * Position in this vector is the member index; memberIdx maps each upper-case name to that
     * position.
     */
    public Vector<StructMember> members = new Vector<StructMember>();
    public HashMap<String, Integer> memberIdx = new HashMap<>();

    public PlcTypeStruct(String name, PlcSourcePosition position) {
        super(PlcElementaryType.STRUCT, name, position);
    }

    public PlcTypeStruct(String name, Vector<StructMember> members, PlcSourcePosition position) {
        this(name, position);
        // Re-adding through addMember rebuilds memberIdx and the byte size; resolved defaults are
        // passed, so a member without its own default gets its type's default stored explicitly.
        members.forEach(member -> this.addMember(member.getType(), member.getName(), member.getDefaultValue(), member.getSourcePosition()));
    }

    public boolean addMember(PlcType type, String name, PlcOperand.RValue defaultValue, PlcSourcePosition pos) {
        name = name.toUpperCase();
        // A duplicate leaves the struct unchanged and is reported by returning false.
        if (getMemberTypeByName(name) != null) {
            // structs must not have members with the same name
            return false;
        }
        // The index is the count taken before the add, so it points at the new element.
        int idx = members.size();
        memberIdx.put(name, idx);
        members.add(new StructMember(type, name, defaultValue, pos));
        // Size is the plain sum of member sizes, with no padding.
        byteSize += type.getByteSize();
        return true;
    }

    @Override
    public PlcVariable.Struct createInstance(PlcGenericHardware hardware, String instanceName, PlcSourcePosition pos) {
        return new PlcVariable.Struct(hardware, this, instanceName, pos);
    }

    @Override
    public PlcType createAlias(String aliasName, PlcSourcePosition pos) {
        // The alias gets its own member list and index map, filled from this struct's members.
        return new PlcTypeStruct(aliasName, members, pos);
    }

    @Override
    public int getMemberIndexByName(String name) {
        // Lookup is case-insensitive because names are stored upper-cased; -1 marks a missing
        // member.
        Integer idx = memberIdx.get(name.toUpperCase());
        if (idx != null) return idx;
        return -1;
    }

    @Override
    public PlcType getMemberTypeByIndex(int idx) {
        // Out-of-range indexes, including -1 from a failed name lookup, give null.
        if (idx >= 0 && idx < members.size()) {
            return members.get(idx).getType();
        }
        return null;
    }

    public StructMember getStructMemberByName(String name) {
        if (getMemberTypeByName(name) != null) {
            return members.get(getMemberIndexByName(name));
        }
        return null;
    }

    @Override
    public Map<String, Program.IdentifierKind> getAllIdentifiers() {
        Map<String, Program.IdentifierKind> identifiers = new HashMap<>();
        for (StructMember member : members) {
            // Structured members are flattened: a member POS with fields X and Y adds "POS.X" and
            // "POS.Y" but no entry for POS itself.
            if (member.getType() instanceof PlcType.StructuredType) {
                for (Map.Entry<String, Program.IdentifierKind> entry : ((PlcType.StructuredType) member.getType()).getAllIdentifiers().entrySet()) {
                    identifiers.put(member.getName() + "." + entry.getKey(),
                            entry.getValue());
                }
            } else {
                identifiers.put(member.getName(), Program.IdentifierKind.VARIABLE);
            }
        }
        return identifiers;
    }

    @Override
    public PlcOperand.RValue getDefaultValue() {
        Vector<PlcOperand.RValue> rvalues = new Vector<>();
        for (StructMember member : members) {
            rvalues.add(member.getDefaultValue());
        }
        // Values are collected in member order, so the n-th value belongs to member index n.
        return new PlcOperand.Struct(this, rvalues);
    }

    @Override
    public PlcOperand.RValue parseLiteral(String literal) {
        // Structs have no literal form; this always throws.
        throw new AssertionError();
    }

    @Override
    public void forEachMember(BiConsumer<PlcType, String> consumer) {
        for (StructMember member : members) {
            consumer.accept(member.getType(), member.getName());
        }
    }
}
