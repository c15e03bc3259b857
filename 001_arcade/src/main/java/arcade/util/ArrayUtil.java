/*
 * Static helpers that join arrays and collections into strings, test membership, and read or write
 * fixed-width integers, floats, doubles and length-prefixed strings in a byte array at a given
 * offset. Big-endian and little-endian variants are both provided, and the width dispatchers
 * choose a variant by bit count. There is no bounds checking beyond Java's own, so an offset too
 * near the end throws ArrayIndexOutOfBoundsException. writeIntToByteArray and
 * writeStringToByteArray return the next free offset, which lets writes be chained.
 */
package arcade.util;

import arcade.errors.ShouldNotBeReachableError;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;

/**
 * these are a bunch of hackies to get byte/word manipulation on bytearrays
 */
public class ArrayUtil {
	public static final boolean contains(int[] arr, int val) {
		if (arr == null) return false;
		for (int i: arr) {
			if (i == val) {
				return true;
			}
		}
		return false;
	}
    
    public static <T> boolean contains(T[] arr, T val) {
        // A null val throws NullPointerException because equals is called on it; null elements in
        // arr are fine.
        return Arrays.stream(arr).anyMatch(t -> val.equals(t));
    }
	
	public static final String join(Object[] array, String delim) {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Object o: array) {
			if (first) first = false;
			else result.append(delim);
			// A null element throws NullPointerException here, unlike the Collection overload.
			// Example: {1, 2, 3} with ", " gives "1, 2, 3", and an empty array gives "".
			result.append(o.toString());
		}
		return result.toString();
	}
	
    public static final String join(int[] array, String delim) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (int o: array) {
            if (first) first = false;
            else result.append(delim);
            result.append(o);
        }
        return result.toString();
    }
    
    /**
     * nulls are written as "null"
     */
    public static final String join(Collection<? extends Object> array, String delim) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Object o: array) {
            if (first) first = false;
            else result.append(delim);
            if (o != null) {
                result.append(o.toString());
            } else {
                result.append("null");
            }
        }
        return result.toString();
    }
	
	public static final short readShortFromByteArray(byte[] b, int offset) {
		// Masking with 0xFF stops the byte's sign from spreading before the shift, while the cast
		// to short keeps the sign of the high byte. Example: bytes FF FE give -2.
		short result = (short)((b[offset++] & 0xFF) << 8);
		result |= (b[offset] & 0xFF);
		return result;
	}
	
	public static final int read24BitWordFromByteArray(byte[] b, int offset) {
		// The result is unsigned, from 0 to 0xFFFFFF, and is not sign-extended. Example: 01 02 03
		// gives 66051.
		int result = ((b[offset++] & 0xFF) << 16);
		result |= ((b[offset++] & 0xFF) << 8);
		result |= (b[offset] & 0xFF);
		return result;
	}
	
	public static final int readIntFromByteArray(byte[] b, int offset) {
		int result = ((b[offset++] & 0xFF) << 24);
		result |= ((b[offset++] & 0xFF) << 16);
		result |= ((b[offset++] & 0xFF) << 8);
		result |= (b[offset] & 0xFF);
		return result;
	}
    
    public static final long readLongFromByteArray(byte[] b, int offset) {
        // The mask 0xFFL widens each byte to long before shifting, because an int shift by 56
        // would wrap modulo 32.
        long result = ((b[offset++] & 0xFFL) << 56);
        result |= ((b[offset++] & 0xFFL) << 48);
        result |= ((b[offset++] & 0xFFL) << 40);
        result |= ((b[offset++] & 0xFFL) << 32);
        result |= ((b[offset++] & 0xFFL) << 24);
        result |= ((b[offset++] & 0xFFL) << 16);
        result |= ((b[offset++] & 0xFFL) << 8);
        result |= (b[offset++] & 0xFFL);
        return result;
    }
	
	public static final int readUnsignedShortFromByteArray(byte[] b, int offset) {
		// Kept in an int, so bytes FF FE give 65534 instead of -2.
		int result = ((b[offset++] & 0xFF) << 8);
		result |= (b[offset] & 0xFF);
		return result;
	}
	
	public static final int readUnsignedLittleEndianShortFromByteArray(byte[] b, int offset) {
		// The low byte comes first. Example: 34 12 gives 0x1234 = 4660.
		int result = (b[offset++] & 0xFF);
		result |= ((b[offset++] & 0xFF) << 8);
		return result;
	}
	
	public static final int readUnsignedLittleEndian20BitWordFromByteArray(byte[] b, int offset) {
		int result = (b[offset++] & 0xFF);
		result |= ((b[offset++] & 0xFF) << 8);
		// Only the low 4 bits of the third byte are used, giving 20 bits. Example: FF FF FF gives
		// 0xFFFFF = 1048575.
		result |= ((b[offset] & 0xF) << 16);
		return result;
	}
    
	public static final int readLittleEndian24BitWordFromByteArray(byte[] b, int offset) {
        int result = ((b[offset++] & 0xFF));
        result |= ((b[offset++] & 0xFF) << 8);
        result |= ((b[offset] & 0xFF) << 16);
        return result;
	}
    
	public static final int readLittleEndianIntFromByteArray(byte[] b, int offset) {
        int result = (b[offset++] & 0xFF);
        result |= ((b[offset++] & 0xFF) << 8);
        result |= ((b[offset++] & 0xFF) << 16);
        result |= ((b[offset] & 0xFF) << 24);
        return result;
	}
    
    public static final int readFromByteArray(byte[] b, int offset, int numBits) {
        // Only the 8- and 16-bit cases are sign-extended; the 24-bit case returns 0 to 0xFFFFFF.
        // Any other width throws.
        switch (numBits) {
            case 8:
                return b[offset];
            case 16:
                return readShortFromByteArray(b, offset);
            case 24:
                return read24BitWordFromByteArray(b, offset);
            case 32:
                return readIntFromByteArray(b, offset);
            default:
                throw new ShouldNotBeReachableError();
        }
    }
    
    public static final int readUnsignedFromByteArray(byte[] b, int offset, int numBits) {
        // The 32-bit case cannot fit above 2^31-1 in an int, so bytes FF FF FF FF come back as -1.
        switch (numBits) {
            case 8:
                return b[offset] & 0xFF;
            case 16:
                return readUnsignedShortFromByteArray(b, offset);
            case 24:
                return read24BitWordFromByteArray(b, offset);
            case 32:
                return readIntFromByteArray(b, offset);
            default:
                throw new ShouldNotBeReachableError();
        }
    }
    
    public static final int readUnsignedLittleEndianFromByteArray(byte[] b, int offset, int numBits) {
        // Unlike the big-endian readers, this one also accepts a 20-bit width; every result is
        // zero-extended except the 32-bit case.
        switch (numBits) {
            case 8:
                return b[offset] & 0xFF;
            case 16:
                return readUnsignedLittleEndianShortFromByteArray(b, offset);
			case 20:
				return readUnsignedLittleEndian20BitWordFromByteArray(b, offset);
            case 24:
                return readLittleEndian24BitWordFromByteArray(b, offset);
            case 32:
                return readLittleEndianIntFromByteArray(b, offset);
            default:
                throw new ShouldNotBeReachableError();
        }
    }
    
    public static final float readFloatFromByteArray(byte[] b, int offset) {
        int result = readIntFromByteArray(b, offset);
        // The bits are reinterpreted, not converted. Example: 3F 80 00 00 gives 1.0f.
        return Float.intBitsToFloat(result);
    }
    
    public static final double readDoubleFromByteArray(byte[] b, int offset) {
        long result = readLongFromByteArray(b, offset);
        // Bits are reinterpreted. Example: 3F F0 followed by six zero bytes gives 1.0.
        return Double.longBitsToDouble(result);
    }
	
	public static final void writeShortToByteArray(short value, byte[] b, int offset) {
        // The byte cast keeps the low 8 bits. Example: 0x1234 is written as 12 34.
        b[offset++] = (byte)(value >>> 8);
        b[offset] = (byte)value;
	}
	
	public static final void write24BitWordToByteArray(int value, byte[] b, int offset) {
        // Only the low 24 bits are written; the top byte of value is dropped.
        b[offset++] = (byte)(value >>> 16);
        b[offset++] = (byte)(value >>> 8);
        b[offset++] = (byte)(value);
	}
	
    public static final int writeIntToByteArray(int value, byte[] b, int offset) {
        b[offset++] = (byte)(value >>> 24);
        b[offset++] = (byte)(value >>> 16);
        b[offset++] = (byte)(value >>> 8);
        b[offset++] = (byte)(value);
        // Returns offset + 4, the position just after the written int.
        return offset;
    }
	
	public static final void writeLittleEndianShortToByteArray(short value, byte[] b, int offset) {
		// Low byte first. Example: 0x1234 is written as 34 12.
		b[offset++] = (byte)value;
        b[offset] = (byte)(value >>> 8);
	}
	
	public static final void writeLittleEndian24BitWordToByteArray(int value, byte[] b, int offset) {
		b[offset++] = (byte)value;
        b[offset++] = (byte)(value >>> 8);
        b[offset++] = (byte)(value >>> 16);
	}
    
    public static final void writeLittleEndianIntToByteArray(int value, byte[] b, int offset) {
    	b[offset++] = (byte)value;
        b[offset++] = (byte)(value >>> 8);
        b[offset++] = (byte)(value >>> 16);
        b[offset++] = (byte)(value >>> 24);
    }
    
    public static final void writeLongToByteArray(long value, byte[] b, int offset) {
        b[offset++] = (byte)(value >>> 56);
        b[offset++] = (byte)(value >>> 48);
        b[offset++] = (byte)(value >>> 40);
        b[offset++] = (byte)(value >>> 32);
        b[offset++] = (byte)(value >>> 24);
        b[offset++] = (byte)(value >>> 16);
        b[offset++] = (byte)(value >>> 8);
        b[offset] = (byte)(value);
    }
    
    public static final void writeToByteArray(int value, byte[] b, int offset, int numBits) {
        // The 16-bit case drops the upper half of value through the short cast; any width not
        // listed throws.
        switch (numBits) {
            case 8:
                b[offset] = (byte)(value & 0xFF);
                break;
            case 16:
                writeShortToByteArray((short)value, b, offset);
                break;
            case 24:
                write24BitWordToByteArray(value, b, offset);
                break;
            case 32:
                writeIntToByteArray(value, b, offset);
                break;
            default:
                throw new ShouldNotBeReachableError();
        }
    }
	
	public static final void writeLittleEndianToByteArray(int value, byte[] b, int offset, int numBits) {
		// Accepts 8, 16, 24 and 32 bits only; the 20-bit width that the little-endian reader
		// accepts is rejected here.
		switch (numBits) {
			case 8:
                b[offset] = (byte)(value & 0xFF);
				break;
            case 16:
                writeLittleEndianShortToByteArray((short)value, b, offset);
                break;
            case 24:
                writeLittleEndian24BitWordToByteArray(value, b, offset);
                break;
            case 32:
                writeLittleEndianIntToByteArray(value, b, offset);
                break;
			default:
				throw new ShouldNotBeReachableError();
		}
	}
    
    public static final void writeFloatToByteArray(float value, byte[] b, int offset) {
        // floatToIntBits turns every NaN into one standard NaN bit pattern before writing.
        int result = Float.floatToIntBits(value);
        writeIntToByteArray(result, b, offset);
    }
    
    public static final void writeDoubleToByteArray(double value, byte[] b, int offset) {
        long result = Double.doubleToLongBits(value);
        writeLongToByteArray(result, b, offset);
    }
	
	public static final int savedStringLength(String s, String charset) throws UnsupportedEncodingException {
        // The byte count writeStringToByteArray will use: a 4-byte length prefix plus the encoded
        // bytes. Example: "abc" in UTF-8 needs 7. A null string counts as zero-length.
        return 4 + (s != null ? s : "").getBytes(charset).length;
    }
    
    public static final int writeStringToByteArray(String s, byte[] b, int offset, String charset) throws UnsupportedEncodingException {
        byte[] saveableBytes = (s != null ? s : "").getBytes(charset);
        // A 4-byte big-endian length is written, then the bytes. Example: "hi" in UTF-8 at offset
        // 10 fills 10..15 and returns 16. The caller must size b, for example with
        // savedStringLength.
        offset = writeIntToByteArray(saveableBytes.length, b, offset);
        System.arraycopy(saveableBytes, 0, b, offset, saveableBytes.length);
        return offset + saveableBytes.length;
    }
    
    public static final Pair<String, Integer> readStringFromByteArray(byte[] b, int offset, String charset) throws UnsupportedEncodingException {
        int length = readIntFromByteArray(b, offset);
        offset += 4;
        // Returns the decoded string paired with the offset just after it. A negative stored
        // length makes copyOfRange throw, and a length that runs past the end gives zero-padded
        // bytes.
        byte[] stringBytes = Arrays.copyOfRange(b, offset, offset + length);
        return new VariablesPair<String, Integer>(new String(stringBytes, charset), offset + length);
    }
}
