/*
 * Integer subrange type: it keeps the elementary type of the integral base type it is derived from
 * and adds inclusive lower and upper bounds, which aliases copy unchanged.
 */
package arcade.simulator.plc;

import arcade.parser.plc.PlcSourcePosition;

public class PlcTypeRange extends PlcType.IntegralType {
    private final long lowerBound;
    private final long upperBound;
    PlcType derivedFrom;

    /**
     * Assertions require an integer base type and lower <= upper.
     */
    public PlcTypeRange(String name, PlcType derivedFrom, long lower, long upper, PlcSourcePosition position) {
        super(derivedFrom.getElementaryType(), name, position);
        assert (derivedFrom.getElementaryType().isAnyInt());
        assert (lower <= upper);
        lowerBound = lower;
        upperBound = upper;
        this.derivedFrom = derivedFrom;
    }

    @Override
    public PlcType createAlias(String aliasName, PlcSourcePosition pos) {
        return new PlcTypeRange(aliasName, derivedFrom, lowerBound, upperBound, pos);
    }

    @Override
    public PlcOperand.RValue getDefaultValue() {
        // The default is the lower bound rather than zero, so a range 5..10 starts at 5 and stays
        // inside its bounds.
        return new PlcOperand.Int(lowerBound);
    }

    @Override
    public long lowerBound() {
        return lowerBound;
    }

    @Override
    public long upperBound() {
        return upperBound;
    }

    @Override
    public int getByteSize() {
        // Storage is fixed at 4 bytes (32 bits) whatever the base type.
        return 4;
    }

    @Override
    public int getBitSize() {
        return 32;
    }

    @Override
    public String getAnonymousIdentifierName() {
        return derivedFrom.getIdentifierName() + "(" + lowerBound + ".." + upperBound + ")";
    }
}
