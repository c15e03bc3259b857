/*
 * Models the types of PLC programs. Each type wraps a PlcElementaryType tag, gives a default
 * value, turns source literals into operands, creates simulator variables, reports sizes and value
 * bounds, and can make a renamed copy of itself. A static table, built once when the class loads,
 * maps standard type names to shared instances, and fromElementaryType reads from that table.
 * sameType compares two types by their tag and, for structs, arrays and function blocks, recurses
 * into member or element types. The size and bound methods throw AssertionError unless a subclass
 * overrides them.
 */
package arcade.simulator.plc;

import arcade.exceptions.PlcFileException;
import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.st.ParseConstantLiteral;
import arcade.simulator.Program;
import arcade.simulator.plc.abstractiondomain.FloatInterval;
import arcade.simulator.plc.abstractiondomain.IntValue;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public abstract class PlcType extends PlcIdentifier {
    /**
     * Covers the integer, bit, boolean, time and date types, all held as long values. RealType and
     * PlcTypeEnum extend it and inherit whatever they do not override.
     */
    public static class IntegralType extends PlcType {
        public IntegralType(PlcElementaryType type, String name, PlcSourcePosition position) {
            super(type, name, position);
        }

        @Override
        public PlcVariable.AbstractValueVariable createInstance(PlcGenericHardware hardware, String instanceName, PlcSourcePosition pos) {
            // New variables start as the abstract integer value 0 with storage class INPUT,
            // independent of what getDefaultValue returns.
            return new PlcVariable.AbstractValueVariable(instanceName, this, StorageClass.INPUT, new IntValue(0), pos);
        }

        @Override
        public PlcType createAlias(String aliasName, PlcSourcePosition pos) {
            // The alias keeps the elementary type, so sameType reports it equal to this type even
            // though its name differs.
            return new IntegralType(this.getElementaryType(), aliasName, pos);
        }

        @Override
        public PlcOperand.RValue getDefaultValue() {
            return new PlcOperand.Int(0);
        }

        // Pretty-prints a value of this type; overridden by enums
        public String prettyPrintValue(long value) {
            return this.getElementaryType().prettyPrintValue(value);
        }

        @Override
        public long lowerBound() {
            return this.getElementaryType().lowerBound();
        }

        @Override
        public long upperBound() {
            return this.getElementaryType().upperBound();
        }

        @Override
        public int getByteSize() {
            return elementaryType.getByteSize();
        }

        @Override
        public int getBitSize() {
            return elementaryType.getBitSize();
        }

        @Override
        public PlcOperand.RValue parseLiteral(String literal) throws PlcFileException {

            // TRUE and FALSE are accepted in any letter case and become 1 and 0. The position
            // passed to PlcFileException is null, so the error carries no source location.
            if (elementaryType.isBool()) {
                literal = literal.toUpperCase();

                if (literal.equals("TRUE")) {
                    return new PlcOperand.Int(1);
                } else if (literal.equals("FALSE")) {
                    return new PlcOperand.Int(0);
                } else {
                    throw new PlcFileException(null, "unknown boolean initializer: '" + literal + "'");
                }
            } else if (elementaryType.isAnyBitOrInt()) {

                try {
                    // The cleaned literal is parsed as a double and then truncated toward zero by
                    // longValue, so a literal that parses as 12.9 yields 12. Integers beyond the
                    // exact range of a double lose low digits before the conversion.
                    long lvalue = Double.valueOf(StringUtil.removeUnderscoreAndSharp(literal)).longValue();
                    return new PlcOperand.Int(lvalue);
                } catch (NumberFormatException e) {
                    throw new PlcFileException(null, "cannot parse '" + literal + "': " + e);
                }
            } else if (elementaryType == PlcElementaryType.TIME) {
                System.out.println("warning: parse time");
                return new PlcOperand.Int(0);
            } else {
                System.out.println(this + " --- " + literal);
                throw new AssertionError();
            }
        }
    }

    /**
     * Filled by init() when the class loads. Keys are type names, and each maps to the single
     * shared instance of that standard type.
     */
    protected static Map<String, PlcType> stdTypes = init();
    PlcElementaryType elementaryType;

    private static Map<String, PlcType> init() {
        // The field is assigned here, before any put, because putStandardType writes through
        // stdTypes, which is still null while its own initializer runs. Without this line the
        // first put would throw NullPointerException.
        stdTypes = new HashMap<>();

        putStandardType(PlcElementaryType.INT);
        putStandardType(PlcElementaryType.SINT);
        putStandardType(PlcElementaryType.DINT);
        putStandardType(PlcElementaryType.USINT);
        putStandardType(PlcElementaryType.UINT);
        putStandardType(PlcElementaryType.UDINT);
        putStandardType(PlcElementaryType.BOOL);
        putStandardType(PlcElementaryType.BYTE);
        putStandardType(PlcElementaryType.WORD);
        putStandardType(PlcElementaryType.DWORD);
        putStandardType(PlcElementaryType.LWORD);
        putStandardType(PlcElementaryType.TIME);
        putStandardType(PlcElementaryType.TOD);

        // dates
        stdTypes.put("DT", new IntegralType(PlcElementaryType.DT, "DT", PlcSourcePosition.internalSourcePosition));
        stdTypes.put("DATE_AND_TIME", new IntegralType(PlcElementaryType.DT, "DATE_AND_TIME", PlcSourcePosition.internalSourcePosition));
        stdTypes.put("DATE", new IntegralType(PlcElementaryType.DATE, "DATE", PlcSourcePosition.internalSourcePosition));

        stdTypes.put("STRING", new StringType("STRING", PlcSourcePosition.internalSourcePosition));

        stdTypes.put("REAL", new RealType(PlcElementaryType.REAL, "REAL", PlcSourcePosition.internalSourcePosition));
        stdTypes.put("LREAL", new RealType(PlcElementaryType.LREAL, "LREAL", PlcSourcePosition.internalSourcePosition));

        // special types
        stdTypes.put("VOID", new VoidType());
        stdTypes.put("ANYTYPE", new AnyType());

        return stdTypes;
    }

    private static void putStandardType(PlcElementaryType type) {
        // The key is the elementary type's toString(), which is the same key fromElementaryType
        // looks up.
        stdTypes.put(type.toString(), new IntegralType(type, type.toString(), PlcSourcePosition.internalSourcePosition));
    }

    // Returns the PLC type from the global types.
    public static PlcType fromElementaryType(PlcElementaryType type) {
        // Only types that init() registered are found. For any other elementary type the assert
        // fails, or null is returned when assertions are disabled.
        PlcType res = stdTypes.get(type.toString());
        assert res !=  null : type.toString();
        return res;
    }

    /**
     * Two PLC types are the same iff they are the same elementary type
     * and contain the same member types in case of structured types.
     *
     * @param t1 the first type
     * @param t2 the second type
     * @return true, iff t1 and t2 are the same and false iff t1 and t2 are sure to be different
     */
    public static boolean sameType(PlcType t1, PlcType t2) {
        // Both arguments must be non-null. Members are matched by position only, so member names
        // never affect the result.
        PlcElementaryType et1 = t1.getElementaryType();
        PlcElementaryType et2 = t2.getElementaryType();

        if (et1 != et2) {
            return false;
        }

        // For these tags, equal elementary types are enough. So an INT and an alias of INT compare
        // equal, and so do VOID and ANYTYPE.
        if (et1.isAnyInt() || et1.isAnyBit() || et1.isAnyReal()
                || et1 == PlcElementaryType.TIME || et1 == PlcElementaryType.DATE
                || et1 == PlcElementaryType.STRING || et1 == PlcElementaryType.VOID) {
            return true;
        }

        // Unknown types are compared by their underlying elementary type, and differing underlying
        // types give false.
        if (et1 == PlcElementaryType.UNKNOWN) {
            PlcUnknownType ut1 = (PlcUnknownType) t1;
            PlcUnknownType ut2 = (PlcUnknownType) t2;
            PlcElementaryType uet1 = ut1.getUnderlyingElementaryType();
            PlcElementaryType uet2 = ut2.getUnderlyingElementaryType();

            if (uet1 != uet2) return false;
            assert false;
        }

        if (et1 == PlcElementaryType.STRUCT) {
            PlcTypeStruct st1 = (PlcTypeStruct) t1;
            PlcTypeStruct st2 = (PlcTypeStruct) t2;
            // Struct members are compared by count first, then pairwise in declaration order
            // through a recursive call. For example, {INT, BOOL} against {INT, REAL} fails at
            // index 1.
            if (st1.members.size() != st2.members.size()) {
                return false;
            }

            for (int i = 0; i < st1.members.size(); i++) {
                PlcType smt1 = st1.members.get(i).getType();
                PlcType smt2 = st2.members.get(i).getType();

                if (!sameType(smt1, smt2)) {
                    return false;
                }
            }
            return true;
        }

        if (et1 == PlcElementaryType.ARRAY) {
            PlcTypeArray at1 = (PlcTypeArray) t1;
            PlcTypeArray at2 = (PlcTypeArray) t2;

            if (!sameType(at1.getTypeOfElements(), at2.getTypeOfElements())) return false;

            // FIXME: we ignore the dimension of the arrays
            return true;
        }

        if (et1 == PlcElementaryType.FUNCTIONBLOCK) {
            // Function blocks are compared the same way as structs: member count first, then each
            // member's type in order.
            ProgramOrganizationUnit pou1 = (ProgramOrganizationUnit) t1;
            ProgramOrganizationUnit pou2 = (ProgramOrganizationUnit) t2;

            if (pou1.members.size() != pou2.members.size()) {
                return false;
            }

            for (int i = 0; i < pou1.members.size(); i++) {
                PlcType smt1 = pou1.members.get(i).getType();
                PlcType smt2 = pou2.members.get(i).getType();

                if (!sameType(smt1, smt2)) {
                    return false;
                }
            }
            return true;
        }

        assert false;
        return true;
    }

    /**
     * void type
     */
    public static class VoidType extends PlcType {
        /**
         * Has no default value (null) and no literal syntax. Its instances are VoidVariable
         * objects, and it reports a size of 1 byte, 0 bits and bounds 0..0.
         */
        public VoidType() {
            super(PlcElementaryType.VOID, "VOID", PlcSourcePosition.internalSourcePosition);
        }

        @Override
        public PlcOperand.RValue getDefaultValue() {
            return null;
        }

        @Override
        public PlcOperand.RValue parseLiteral(String literal) throws PlcFileException {
            throw new AssertionError("parseLiteral is not implemented for " + this.getClass());
        }

        @Override
        public PlcVariable createInstance(PlcGenericHardware hardware, String instanceName, PlcSourcePosition pos) {
            return new PlcVariable.VoidVariable(instanceName, this, pos);
        }

        @Override
        public PlcType createAlias(String aliasName, PlcSourcePosition pos) {
            throw new AssertionError("createAlias is not implemented for " + this.getClass());
        }

        @Override
        public long lowerBound() {
            return 0;
        }

        @Override
        public long upperBound() {
            return 0;
        }

        @Override
        public int getByteSize() {
            return 1;
        }

        @Override
        public int getBitSize() {
            return 0;
        }
    }

    /**
     * the type ANYTYPE, which can represent anything.
     * It is represented with the elementary type VOID.
     */
    public static class AnyType extends PlcType {
        /**
         * Behaves like VoidType in every method and differs only in its name, ANYTYPE.
         */
        public AnyType() {
            super(PlcElementaryType.VOID, "ANYTYPE", PlcSourcePosition.internalSourcePosition);
        }

        @Override
        public PlcOperand.RValue getDefaultValue() {
            return null;
        }

        @Override
        public PlcOperand.RValue parseLiteral(String literal) throws PlcFileException {
            throw new AssertionError("parseLiteral is not implemented for " + this.getClass());
        }

        @Override
        public PlcVariable createInstance(PlcGenericHardware hardware, String instanceName, PlcSourcePosition pos) {
            return new PlcVariable.VoidVariable(instanceName, this, pos);
        }

        @Override
        public PlcType createAlias(String aliasName, PlcSourcePosition pos) {
            throw new AssertionError("createAlias is not implemented for " + this.getClass());
        }

        @Override
        public long lowerBound() {
            return 0;
        }

        @Override
        public long upperBound() {
            return 0;
        }

        @Override
        public int getByteSize() {
            return 1;
        }

        @Override
        public int getBitSize() {
            return 0;
        }
    }

    /**
     * Because it extends IntegralType, it inherits prettyPrintValue, which formats a value as a
     * long through the elementary type.
     */
    public static class RealType extends IntegralType {
        public RealType(PlcElementaryType type, String name, PlcSourcePosition position) {
            super(type, name, position);
        }

        @Override
        public PlcOperand.RValue getDefaultValue() {
            return new PlcOperand.Real(0.0, this);
        }

        @Override
        public int getByteSize() {
            return elementaryType.getByteSize();
        }

        @Override
        public int getBitSize() {
            return elementaryType.getBitSize();
        }

        @Override
        public PlcOperand.RValue parseLiteral(String literal) throws PlcFileException {

            // Parsing is delegated to ParseConstantLiteral.parseToDouble. The result is built with
            // the one-argument Real constructor, whereas getDefaultValue also passes this type.
            return new PlcOperand.Real(ParseConstantLiteral.parseToDouble(literal));
        }

        @Override
        public PlcVariable.AbstractValueVariable createInstance(PlcGenericHardware hardware, String instanceName, PlcSourcePosition pos) {
            return new PlcVariable.AbstractValueVariable(instanceName, this, StorageClass.INPUT, new FloatInterval(0.0, 0.0, false, false), pos);
        }

        @Override
        public PlcType createAlias(String aliasName, PlcSourcePosition pos) {
            return new RealType(this.getElementaryType(), aliasName, pos);
        }

        @Override
        public long lowerBound() {
            // Bounds are integer limits taken from the bit size. A signed type with 32 bits uses
            // 31, giving -2147483648..2147483647. An unsigned type uses the full width, and its
            // lower bound is -(2^bits).
            int realBitsize = this.elementaryType.isSigned() ? (this.getBitSize() - 1) : this.getBitSize();
            return -(1L << realBitsize);
        }

        @Override
        public long upperBound() {
            int realBitsize = this.elementaryType.isSigned() ? (this.getBitSize() - 1) : this.getBitSize();
            return (1L << realBitsize) - 1;
        }
    }

    /**
     * Strings get StringVariable instances and default to the empty string. getByteSize reports 1,
     * while the bit size and bounds fall through to the base methods, which throw AssertionError.
     */
    public static class StringType extends PlcType{

        public StringType(String name, PlcSourcePosition position) {
            super(PlcElementaryType.STRING, name, position);
        }

        @Override
        public PlcVariable createInstance(PlcGenericHardware hardware, String instanceName, PlcSourcePosition pos) {
            return new PlcVariable.StringVariable(this, instanceName, StorageClass.INPUT, pos);
        }

        @Override
        public PlcType createAlias(String aliasName, PlcSourcePosition pos) {
            return new StringType(aliasName, pos);
        }

        @Override
        public PlcOperand.RValue getDefaultValue() {
            return new PlcOperand.StringOp("");
        }

        @Override
        public PlcOperand.RValue parseLiteral(String literal) {
            throw new AssertionError();
        }

        @Override
        public int getByteSize() {
            return 1;
        }
    }

    /**
     * The elementary type is fixed here, and the name and source position are passed to
     * PlcIdentifier.
     */
    public PlcType(PlcElementaryType type, String name, PlcSourcePosition position) {
        super(name, position);
        this.elementaryType = type;
    }

    public PlcElementaryType getElementaryType() {
        return this.elementaryType;
    }

    @Override
    public IdentifierClass getIdentifierClass() {
        return IdentifierClass.TYPE;
    }

    public abstract PlcOperand.RValue getDefaultValue();

    public abstract PlcOperand.RValue parseLiteral(String literal) throws PlcFileException;

    public String getTypeName() {
        return getIdentifierName();
    }

    public abstract PlcVariable createInstance(PlcGenericHardware hardware, String instanceName, PlcSourcePosition pos);

    public abstract PlcType createAlias(String aliasName, PlcSourcePosition pos);


    /**
     * These base versions throw AssertionError, so every type whose size or bounds may be queried
     * must override them.
     */
    public int getByteSize() {throw new AssertionError("getByteSize() unimplemented for " + this.getClass());}
    public int getBitSize() {throw new AssertionError("getBitSize() unimplemented for " + this.getClass());}

    public long lowerBound() {throw new AssertionError("lowerBound() unimplemented for " + this.getClass());}
    public long upperBound() {throw new AssertionError("upperBound() unimplemented for " + this.getClass());}

    /**
     * A structured type contains members
     */
    public abstract static class StructuredType extends PlcType {
        /**
         * Starts at 0, and getByteSize returns it as stored, so it stays 0 unless a subclass
         * assigns it.
         */
        protected int byteSize = 0;

        public StructuredType(PlcElementaryType type, String name, PlcSourcePosition position) {
            super(type, name, position);
        }

        @Override
        public int getByteSize() {
            return byteSize;
        }

        /**
         * Return the type of the member with the given name.
         *
         * @param name the name of the member we are interested in
         * @return the type of that member, or null if the given member does not exist
         */
        public PlcType getMemberTypeByName(String name) {

            // Relies on getMemberIndexByName returning a negative number for an unknown name. Any
            // non-negative index is passed on to getMemberTypeByIndex.
            int idx = getMemberIndexByName(name);
            if (idx < 0) {
                return null;
            }

            return getMemberTypeByIndex(idx);
        }

        public abstract PlcType getMemberTypeByIndex(int index);

        public abstract int getMemberIndexByName(String name);

        public abstract Map<String, Program.IdentifierKind> getAllIdentifiers();

        public abstract void forEachMember(BiConsumer<PlcType, String> action);
    }

    @Override
    public String toString() {
        return "PlcType " + getIdentifierName() + " (" + elementaryType +")";
    }
}
