/*
 * Wraps one concrete double, never top or bottom, so requests for those throw AssertionError and
 * the element count is one. It stores as the eight raw IEEE 754 bytes, most significant first.
 * REAL_TO_INT leaves the float domain for IntValue, and getTrue and getFalse also answer with
 * IntValue 1 and 0.
 */
package arcade.simulator.plc.abstractiondomain;

import arcade.core.Ternary;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;

/**
 * Abstract float value class.
 */
public class FloatValue extends AbstractConcreteValue {

    private final double v;

    public FloatValue(double value){
        v=value;
    }

    @Override
    public AbstractValue getTopElement(PlcVariable var) {
        throw new AssertionError();
    }

    @Override
    public AbstractValue getTopElement(PlcType type) {
        throw new AssertionError();
    }

    @Override
    public boolean isTopElement(PlcType type) {
        return false;
    }

    @Override
    public AbstractValue getBottomElement(PlcVariable var) {
        throw new AssertionError();
    }

    @Override
    public boolean isBottomElement() {
        return false;
    }

    @Override
    public int getStorageByteCount() {
        return 8;
    }

    @Override
    public AbstractValue load(byte[] array, int index, PlcVariable var) {
        long temp = 0L;
        // Reassembles eight big-endian bytes from index into the raw bit pattern written by store.
        for (int i = 0; i < 8; i++) {
                temp <<= 8;
                temp |= (long) (array[index++] & 0xFF);
        }
        return new FloatValue(Double.longBitsToDouble(temp));
    }

    @Override
    public int store(byte[] array, int index) {
        // Raw bits keep any NaN payload as stored.
        long temp = Double.doubleToRawLongBits(v);

        for(int i=56; i>=0; i-=8)
                array[index++] =  (byte)(temp>>>i);
        return index;
    }

    @Override
    public long numberOfElements() {
        return 1L; 
    }

    @Override
    public AbstractValue restrict(boolean signed, int bits) {
        /* Bit restriction does not apply to floating point values. */
        return this;
    }

    @Override
    public long toLong() {
        // Java's cast truncates toward zero, so 2.9 gives 2, and NaN gives 0.
        return (long) v;
    }

    @Override
    public double toDouble() {
        return v;
    }

    @Override
    public Ternary toTernary() {
        // Both 0.0 and -0.0 are false; NaN compares unequal to 0, so it is true.
        if (v==0)
            return Ternary.FALSE;
        else return Ternary.TRUE;
    }

    @Override
    public AbstractValue unary_operation(AbstractOperation.OP1 op) {
        // The conversion truncates like toLong, so 2.9 becomes IntValue 2.
        if(op == AbstractOperation.OP1.REAL_TO_INT)
            return new IntValue((long) v);
        else
            return new FloatValue(AbstractOperation.unary_operation(op,v));
    }


    @Override
    public FloatValue binary_operation( final FloatValue b, final AbstractOperation.OP2 op) {
            // b.v is passed first as the left operand, so this method evaluates b op this.
            return new FloatValue(AbstractOperation.binary_operation(b.v, op, v));
    }

    @Override
    public String toString() {
        return "" + v;
    }

    @Override
    public String prettyPrintValue(PlcType type) {
        return String.valueOf(v);
    }

    @Override
    protected AbstractValue getTrue() {
        return new IntValue(1L);
    }
    @Override
    protected AbstractValue getFalse() {
        return new IntValue(0L);
    }
    @Override
    public AbstractValue getBottomElement() {
        throw new AssertionError();
    }

    @Override
    public AbstractValue binary_operation(AbstractOperation.OP2 op, AbstractValue b) {
        // Calls the other value's typed overload with this as argument, which evaluates this op b.
        return b.binary_operation(this, op);
    }
    @Override
    public AbstractValue binary_operation(AbstractValue b, AbstractOperation.OP2 op) {
        return b.binary_operation(op, this);
    }
    @Override
    public FloatValue binary_operation(AbstractOperation.OP2 op, FloatValue b) {
        return b.binary_operation(this, op);
    }

    @Override
    public boolean isSingleFloat() {
        return true;
    }

    @Override
    public boolean isSingleInteger() {
        return false;
    }

}
