package arcade.simulator.plc;

import arcade.exceptions.PlcFileException;
import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.util.ArrayUtil;

import java.util.Iterator;
import java.util.Vector;

/**
 * ARRAY type with one or more inclusive index ranges, stored linearly with the last dimension
 * varying fastest.
 */
public class PlcTypeArray extends PlcType {
    private PlcType ofType;
    private Vector<Range> dimensions;
    private int linearSize;
    private boolean hasDummyRange; // used for type inference if size not known (e.g., implicitly declared array)

    /**
     * Both ends are inclusive. The constructor asserts from <= to.
     */
    public static class Range {
        public long from;
        public long to;

        public Range(long from, long to) {
            assert from <= to;

            this.from = from;
            this.to = to;
        }

        public long length() {
            // Example: 1..10 gives 10, and 0..0 gives 1.
            return to - from + 1;
        }

        @Override
        public String toString() {
            return from + ".." + to;
        }
    }

    public PlcTypeArray(String name, Vector<Range> dim, PlcType ofType, PlcSourcePosition position,
                        boolean dimensionsContainsDummyRange) {
        super(PlcElementaryType.ARRAY, name, position);
        assert dim.size() > 0;
        this.ofType = ofType;
        this.dimensions = dim;
        // Product of all range lengths, e.g. [1..3, 0..4] gives 15. The compound *= narrows the
        // long to int, so oversized products wrap.
        this.linearSize = 1;
        this.hasDummyRange = dimensionsContainsDummyRange;

        for (Range range : dim) {
            this.linearSize *= range.length();
        }
    }

    // Creates an anonymous array type without dimensions.
    public PlcTypeArray(PlcType ofType) {
        // dimensions stays null and linearSize 0. Methods that read dimensions must not be called
        // on such an instance.
        super(PlcElementaryType.ARRAY, null, PlcSourcePosition.internalSourcePosition);
        this.ofType = ofType;
    }

    public int getLinearSize() {
        return linearSize;
    }

    public Range getDimension(int i) {
        // An out-of-range dimension number yields null instead of throwing.
        if (i < 0 || i >= dimensions.size()) {
            return null;
        }
        return dimensions.get(i);
    }

    public int getDimensions() {
        return dimensions.size();
    }

    @Override
    public String getAnonymousIdentifierName() {
        return "ARRAY [" + ArrayUtil.join(dimensions, ", ") + "] OF " + ofType.getIdentifierName();
    }

    public PlcType getTypeOfElements() {
        return ofType;
    }

    @Override
    public int getByteSize() {
        // FIXME: byte alignment
        return linearSize * getTypeOfElements().getByteSize();
    }

    /**
     * Check if the index given is a valid index within this array.
     *
     * @param index the multidimensional index to check
     * @return true iff the index has one entry per dimension and each entry lies within its range
     */
    public boolean isValidIndex(Vector<Long> index) {
        if (dimensions.size() != index.size()) {
            return false;
        }
        Iterator<Long> it = index.iterator();
        for (Range range : dimensions) {
            long i = it.next();
            if (i < range.from || i > range.to) {
                return false;
            }
        }

        return true;
    }

    /**
     * <b>PRECONDITION</b>: <code>isValidIndex(index)</code>
     *
     * @param index the multidimensional index to convert to a linear one. The given index has to be within the bounds
     *              that this array object manages.
     *
     * @return the mapped index to a linear index in one-dimensional memory, with the last dimension varying fastest
     */
    public int indexToLinearOffset(Vector<Long> index) {
        assert isValidIndex(index);

        int result = 0;
        int dimProduct = 1;

        // Example with ranges [1..3, 0..4] and index (2, 3): 1*(3-0) + 5*(2-1) = 8.
        for (int dim = index.size() - 1; dim >= 0; dim--) {
            Range range = dimensions.get(dim);

            result += dimProduct * (index.get(dim) - (range.from));
            dimProduct *= range.length();
        }

        return result;
    }

    // Pretty-prints a memory offset as an index; only supported for one-dimensional arrays
    public String prettyPrintLinearOffset(int offset) {
        if (dimensions.size() == 1) {
            // Adds back the lower bound: with range 1..10, offset 0 prints "1".
            return "" + (offset + dimensions.get(0).from);
        } else {
            System.out.println("FIXME: prettyPrintLinearOffset in " + this.getClass());
            return "?,?";
        }
    }

    @Override
    public PlcOperand.RValue getDefaultValue() {
        // initializing the array with the same default value in every element.

        Vector<PlcOperand.RValue> rvalues = new Vector<>();

        // The same default object is placed in every slot, not a copy per element.
        PlcOperand.RValue ofTypeDefaultValue = ofType.getDefaultValue();

        for (int i = 0; i < linearSize; i++) {
            rvalues.add(ofTypeDefaultValue);
        }

        return new PlcOperand.Array(this, rvalues);
    }

    /**
     * Indicate if the dimensions of this array are not known and only contain dummy values.
     * @return true if this array shall only be used to infer the dimensions
     */
    public boolean containsDummyRange() {
        return hasDummyRange;
    }

    /**
     * Extends the single dimension of this array so that it contains the given index.
     * A dummy range is replaced by a range containing only the index.
     *
     * @param index the index that exceeds the current range
     * @return false if this array has more than one dimension, true otherwise
     */
    public boolean extendsRange(long index) {
        // A dummy range becomes [index..index]. The checks below then leave it unchanged.
        if (hasDummyRange) {
            dimensions.clear();
            Range r = new Range(index, index);
            dimensions.add(r);
            hasDummyRange = false;
        }

        // Arrays with several dimensions cannot be extended.
        if (dimensions.size() != 1) return false;

        Range r = dimensions.iterator().next();

        // The range is replaced rather than mutated, and only one of these two branches can apply.
        if (index < r.from) {
            dimensions.clear();
            dimensions.add(new Range(index, r.to));
        }
        if (index > r.to) {
            dimensions.clear();
            dimensions.add(new Range(r.from, index));
        }

        linearSize = (int) dimensions.get(0).length();
        return true;
    }

    @Override
    public PlcOperand.RValue parseLiteral(String literal) throws PlcFileException {
        throw new AssertionError();
    }

    @Override
    public PlcVariable createInstance(PlcGenericHardware hardware, String instanceName, PlcSourcePosition pos) {
        return new PlcVariable.ArrayVariable(hardware, instanceName, this, pos);
    }

    @Override
    public PlcType createAlias(String aliasName, PlcSourcePosition pos) {
        // The alias gets its own copy of the dimensions Vector, so extendsRange on one type does not change the other.
        return new PlcTypeArray(aliasName, new Vector<>(dimensions), ofType, pos, hasDummyRange);
    }
}
