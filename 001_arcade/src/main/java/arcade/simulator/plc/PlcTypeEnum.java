/*
 * Defines an enumerated PLC type whose named values map to integers. Values are added through
 * insertEnumValue, which rejects duplicate names, indexes each value by upper-cased name and by
 * integer, and keeps insertion order. The first value inserted becomes the default, and each
 * insert sets the next auto-increment number. Literal parsing, printing and alias creation read
 * these indexes, while size and bounds come from the underlying type given at construction.
 */
package arcade.simulator.plc;

import arcade.exceptions.PlcFileException;
import arcade.parser.plc.ParserError;
import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.abstractiondomain.IntValue;
import arcade.simulator.plc.generic.PlcGenericHardware;

import java.util.HashMap;
import java.util.Vector;
import java.util.function.Consumer;

public class PlcTypeEnum extends PlcType.IntegralType {
    private PlcType underlyingType;

    /**
     * Keyed by integer value. When two names share an integer, the later insert replaces the
     * earlier one here, so valueToString prints the later name, while both stay in values and
     * identifierToValue.
     */
    private HashMap<Integer, PlcEnumValue> intToValue = new HashMap<>();
    private HashMap<String, PlcEnumValue> identifierToValue = new HashMap<>();
    private Vector<PlcEnumValue> values = new Vector<>();
    private PlcEnumValue defaultValue = null;
    /**
     * One more than the value of the last insert, not the largest value so far. After A=0, B=5,
     * C=1, an auto-numbered D gets 2.
     */
    private int nextEnumValue = 0;
    /**
     * Both fields start at 0 and only widen, so values 3 and 5 give 0..5. The overridden
     * lowerBound() and upperBound() use the underlying type instead.
     */
    private int lowerBound = 0;
    private int upperBound = 0;

    public PlcTypeEnum(String name, PlcType underlyingType, PlcSourcePosition position) {
        super(PlcElementaryType.ENUM, name, position);
        this.underlyingType = underlyingType;
    }

    /**
     * Adds a newly created enum value to the set of allowed values
     *
     * @param enumvalue the enumvalue to add
     * @return the enum value that was given to the function
     * @throws ParserError.IdentifierAlreadyInUse iff there is another enum value with the same name in this enum
     */
    public PlcEnumValue insertEnumValue(PlcEnumValue enumvalue) {
        // The duplicate check runs before any map changes, so a rejected value leaves the enum
        // untouched. Names that differ only in case count as duplicates.
        PlcEnumValue declared = identifierToValue.get(enumvalue.getIdentifierName().toUpperCase());

        if (declared != null) {
            throw new ParserError.IdentifierAlreadyInUse(enumvalue.getIdentifierName(),
                    declared.getSourcePosition(), enumvalue.getSourcePosition());
        }

        identifierToValue.put(enumvalue.getIdentifierName().toUpperCase(), enumvalue);

        if (defaultValue == null) {
            defaultValue = enumvalue;
        }

        if (enumvalue.getValue() < lowerBound) {
            lowerBound = enumvalue.getValue();
        }

        if (enumvalue.getValue() > upperBound) {
            upperBound = enumvalue.getValue();
        }

        values.add(enumvalue);
        intToValue.put(enumvalue.getValue(), enumvalue);
        nextEnumValue = enumvalue.getValue() + 1;
        return enumvalue;
    }

    public PlcEnumValue insertEnumValue(String name, int value, PlcSourcePosition pos) {
        return insertEnumValue(new PlcEnumValue(this, name, value, pos));
    }

    // Insert without providing an explicit integer value. It is used to auto increment the integer value
    public PlcEnumValue insertEnumValue(String name, PlcSourcePosition pos) {
        return insertEnumValue(name, nextEnumValue, pos);
    }

    @Override
    public PlcOperand.RValue getDefaultValue() {
        // The default is the first value inserted, so RED=2 followed by GREEN=0 gives 2. The
        // assert requires at least one value.
        assert defaultValue != null;
        return new PlcOperand.Int(defaultValue.getValue());
    }

    @Override
    public long lowerBound() {
        return this.underlyingType.lowerBound();
    }

    @Override
    public long upperBound() {
        return this.underlyingType.upperBound();
    }

    @Override
    public int getByteSize() {
        return this.underlyingType.getByteSize();
    }

    @Override
    public int getBitSize() {
        return this.underlyingType.getBitSize();
    }

    public PlcEnumValue getEnumValueByInt(long value) {
        // The long is narrowed to int for the lookup, so only its low 32 bits matter.
        return intToValue.get((int) value);
    }

    /**
     * A null literal looks up the null key, which insertEnumValue never stores, so the result is
     * null.
     */
    public PlcEnumValue getEnumValueByString(String literal) {
        // names are stored in upper case
        return identifierToValue.get(literal == null ? null : literal.toUpperCase());
    }

    public String valueToString(long value) {
        PlcEnumValue enumValue = getEnumValueByInt(value);

        if (enumValue == null) {
            // An integer with no name prints as the type name followed by the number in
            // parentheses, e.g. Color(7).
            return getIdentifierName() + "(" + value + ")";
        } else {
            return enumValue.getIdentifierName();
        }
    }

    public void forEachEnumValue(Consumer<PlcEnumValue> action) {
        values.forEach(action);
    }

    @Override
    public PlcOperand.RValue parseLiteral(String literal) throws PlcFileException {
        // The lookup ignores case, so "red" and "RED" give the same integer.
        PlcEnumValue value = getEnumValueByString(literal);
        if (value != null) {
            return new PlcOperand.Int(value.getValue());
        } else {
            assert false;
            throw new PlcFileException(null, "");
        }
    }

    @Override
    public String prettyPrintValue(long value) {
        return valueToString(value);
    }

    @Override
    public PlcVariable.AbstractValueVariable createInstance(PlcGenericHardware hardware, String instanceName, PlcSourcePosition pos) {
        assert intToValue.size() > 0;
        // The storage class is null here, unlike IntegralType's INPUT. The initial abstract value
        // is 0 whether or not 0 names an enum value.
        return new PlcVariable.AbstractValueVariable(instanceName, this, null, new IntValue(0), pos);
    }

    @Override
    public PlcType createAlias(String aliasName, PlcSourcePosition pos) {
        // Values are re-inserted in their original order, so the alias gets the same default
        // value, bounds and next auto number. Its PlcEnumValue objects are new and belong to the
        // alias.
        PlcTypeEnum enumType = new PlcTypeEnum(aliasName, this.underlyingType, pos);

        this.forEachEnumValue(ev -> {
            enumType.insertEnumValue(ev.getIdentifierName(), ev.getValue(), ev.getSourcePosition());
        });

        return enumType;
    }
}
