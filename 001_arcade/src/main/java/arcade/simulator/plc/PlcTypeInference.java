package arcade.simulator.plc;

import arcade.simulator.plc.abstractiondomain.AbstractOperation;

/**
 * Simple type inference for uncertain types
 */
public class PlcTypeInference {
    /**
     * types are gathered bottom-up from the leaves of the abstract syntax tree, however, for some results the operation
     * itself defines the type of the result, for example a comparison results in a boolean and not the type of the compared values
     *
     * @param op the operation that is performed on the operands (of the given type)
     * @param type   the result type (propagated bottom up)
     * @return the type of the result of the operation
     */
    public static PlcType typeInference(AbstractOperation.OP2 op, PlcType type) {
        assert type != null;
        // The listed comparisons always yield BOOL whatever the operand type; every other operator
        // passes the propagated operand type through unchanged.
        switch (op) {
            case EQ:
            case GT:
            case GE:
            case FEQ:
            case FGT:
            case FGE:
                return PlcType.fromElementaryType(PlcElementaryType.BOOL);
        }
        return type;
    }

    /**
     * @param op    the operation that is performed on the operands
     * @param type1 the type of the first operand
     * @param type2 the type of the second operand
     * @return the common type of both operands; unknown operand types are unified with the other side first
     */
    public static PlcType commonType(AbstractOperation.OP2 op, PlcType type1, PlcType type2) {
        // t1 and t2 start as the declared elementary types and are replaced by the resolved
        // underlying types when a side is UNKNOWN.
        PlcElementaryType t1 = type1.getElementaryType();
        PlcElementaryType t2 = type2.getElementaryType();
        // Unknown sides are resolved by mutating the shared PlcUnknownType objects. An elementary
        // type of UNKNOWN is assumed to mean the object is a PlcUnknownType, otherwise the cast
        // fails.
        if (type1.getElementaryType() == PlcElementaryType.UNKNOWN) {
            PlcUnknownType unknownType1 = (PlcUnknownType) type1;
            // With both sides unknown, both are narrowed to ANY_NUM, and further to boolean for
            // AND/OR. With one known side, the unknown adopts that type.
            if (type2.getElementaryType() == PlcElementaryType.UNKNOWN) {
                PlcUnknownType unknownType2 = (PlcUnknownType) type2;
                unknownType1.shouldBeClass(PlcUnknownType.UnknownTypeClass.ANY_NUM);
                unknownType2.shouldBeClass(PlcUnknownType.UnknownTypeClass.ANY_NUM);
                switch (op) {
                    case AND:
                    case OR:
                        unknownType1.shouldBeBoolean();
                        unknownType2.shouldBeBoolean();
                        break;
                }
            } else {
                unknownType1.unifyWith(type2);
            }
            t1 = unknownType1.getUnderlyingElementaryType();
        }
        // This runs after type1 is resolved, so when both were unknown, type2 unifies with the
        // already constrained type1.
        if (type2.getElementaryType() == PlcElementaryType.UNKNOWN) {
            PlcUnknownType unknownType2 = (PlcUnknownType) type2;
            unknownType2.unifyWith(type1);
            t2 = unknownType2.getUnderlyingElementaryType();
        }
        // Enums combine only with the identical type instance, and only under EQ. A mismatch or
        // another operator prints a message and returns type1 rather than failing.
        if (t1 == PlcElementaryType.ENUM || t2 == PlcElementaryType.ENUM) {
            if (type1 != type2) {
                System.out.println("cannot combine " + type1.getIdentifierName() + " and " + type2.getIdentifierName());
                return type1;
            } else {
                switch (op) {
                    case EQ:
                        return type1;
                    default:
                        System.out.println("operation " + op + " not allowed for enums");
                        return type1;
                }
            }
        }
        // This tests the declared types, not t1/t2. Two pointers recurse on their pointee types
        // and wrap the result in a new anonymous pointer.
        if ((type1.getElementaryType() == PlcElementaryType.POINTER) && (type2.getElementaryType() == PlcElementaryType.POINTER)) {
            PlcTypePointer pType1 = (PlcTypePointer) type1;
            PlcTypePointer pType2 = (PlcTypePointer) type2;
            PlcType ptType1 = pType1.getPointeeType();
            PlcType ptType2 = pType2.getPointeeType();
            PlcType commonPointeeType = commonType(op, ptType1, ptType2);
            return new PlcTypePointer(commonPointeeType);
        } else {
            // Everything else is settled on elementary types and mapped back to a shared type
            // instance.
            PlcElementaryType common = commonType(op, t1, t2);
            PlcType result = PlcType.fromElementaryType(common);
            assert (result != null) : "cannot transform elementary type " + common + " to type";
            return result;
        }
    }

    /**
     * BOOL rules come before the identical-type shortcut, so BOOL + BOOL yields INT and BOOL = x
     * yields BOOL.
     */
    public static PlcElementaryType commonType(AbstractOperation.OP2 op, PlcElementaryType type1, PlcElementaryType type2) {
        switch (op) {
            case ADD:
            case SUB:
                if (type1 == PlcElementaryType.BOOL || type2 == PlcElementaryType.BOOL) {
                    return PlcElementaryType.INT;
                }
                break;
            case EQ:
                if (type1 == PlcElementaryType.BOOL || type2 == PlcElementaryType.BOOL) {
                    return PlcElementaryType.BOOL;
                }
                break;
        }
        if (type1 == type2) {
            assert type1 != null;
            return type1;
        }
        // Mixed bit/integer operands are first cast to one family: numeric for arithmetic, bit for
        // AND/OR/XOR. determineNextDataType then picks the common type.
        if (type1.isAnyBitOrInt() && type2.isAnyBitOrInt()) {
            // implicit cast non-num to num
            switch (op) {
                case ADD:
                case SUB:
                case MUL:
                case DIV:
                case MOD:
                    type1 = type1.bitOrNumToNum();
                    type2 = type2.bitOrNumToNum();
                    break;
                case AND:
                case OR:
                case XOR:
                    type1 = type1.bitOrNumToBit();
                    type2 = type2.bitOrNumToBit();
                    break;
            }
        }
        PlcElementaryType result = type1.determineNextDataType(type2);
        assert (result != null) : "no common type of " + type1 + " and " + type2;
        // An UNKNOWN result falls back to INT with a printed message instead of an error.
        if (result == PlcElementaryType.UNKNOWN) {
            System.out.println("no common type of " + type1 + " and " + type2);
            result = PlcElementaryType.INT;
        }
        assert (result != PlcElementaryType.UNKNOWN) : "no common type of " + type1 + " and " + type2;
        return result;
    }
}
