/*
 * Static bit helpers: sign extension of narrow fields, set-bit and hex-digit counts, all-ones
 * masks of a given width, a test for whether a mask's set bits form one unbroken run, and setting
 * or clearing single bits in a long.
 */
package arcade.util;

public class BitUtil {
    
    public static long signExtend(long value, int numberOfBits) {
        long MSB = 1L << (numberOfBits - 1);
        // If the field's top bit is set, every bit above it is set. Example: 0xFF with 8 bits
        // gives -1, and 0x7F is left unchanged.
        if ((value & MSB) != 0) {
            value |= (0xFFFF_FFFF_FFFF_FFFFL & ~(MSB - 1));
        }
        return value;
    }
    
    public static int signExtend(int value, int numberOfBits) {
        int MSB = 1 << (numberOfBits - 1);
        if ((value & MSB) != 0) {
            // The mask is built as a long, and the compound |= narrows it back to int.
            value |= (0xFFFF_FFFF_FFFF_FFFFL & ~(MSB - 1));
        }
        return value;
    }

    /**
     * counts set bits by summing adjacent bit groups of doubling width
     */
    public static int popCount(int x) {
        // Example 0xFF: this step gives 0xAA, the next gives 0x44, the next gives 8, and the rest
        // leave 8.
        x = (x >>> 1 & 0x55555555) + (x     & 0x55555555);
        x = (x >>> 2 & 0x33333333) + (x     & 0x33333333);
        x = (x >>> 4 & 0x0f0f0f0f) + (x     & 0x0f0f0f0f);
        x = (x >>> 8 & 0x00ff00ff) + (x     & 0x00ff00ff);
        x = (x >>> 16 & 0x0000ffff) + (x    & 0x0000ffff);
        return x;
    }

    public static int popCount(long x) {
        return popCount((int)x) + popCount((int)(x >>> 32));
    }
    
    public static int hexCount(int i) {
        // The position k of the top bit gives k/4 + 1 digits. Example: 0x1234 has k = 12, giving
        // 4. For 0, bitCount(-1) is 32, so 32 >>> 2 is 8, and masking with 0b111 turns that into
        // 0, giving 1 digit. Negative values give 8.
        i = Integer.highestOneBit(i);
        i = Integer.bitCount(i - 1);
        i >>>= 2;
        i &= 0b111;
        return i + 1;
    }
    
    public static int getFullMask(int width) {
        // Java takes int shift counts modulo 32, so 1 << 32 is 1 and would yield 0; width 32 is
        // handled separately.
        if (width == 32) {
            return 0xFFFFFFFF;
        }
        return (1 << width) - 1;
    }
    
    public static long getFullLongMask(int width) {
        // Long shift counts are taken modulo 64, so width 64 needs its own case.
        if (width == 64) {
            return 0xFFFFFFFFFFFFFFFFL;
        }
        long result = 1L;
        return (result << width) - 1;
    }
    
    public static boolean isMaskMess(int mask) {
        if (mask == 0) return false;
        int numBits = Integer.bitCount(mask);
        int highestBitPosition = Integer.numberOfTrailingZeros(Integer.highestOneBit(mask));
        int lowestBitPosition = Integer.numberOfTrailingZeros(Integer.lowestOneBit(mask));
        // The set bits form one run when their count equals the span from the lowest to the
        // highest set bit. Example: 0b0110 spans 2 and holds 2 bits, so it is false; 0b0101 spans
        // 3 and holds 2 bits, so it is true. Zero gives false.
        int expectedNumBits = highestBitPosition - lowestBitPosition + 1;
        if (expectedNumBits == numBits) return false;
        return true;
    }

    public final static long clearBit(long number, long bitToClear) {
        return number & ~(1L << bitToClear); // Clear it
    }

    public final static long setBit(long number, long bitToSet) {
        return number | (1L << bitToSet);
    }

}
