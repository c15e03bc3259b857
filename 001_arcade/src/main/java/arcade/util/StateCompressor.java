/*
 * Run-length encodes byte arrays behind a 4-byte length header and decodes them back, but only
 * when compression is enabled; otherwise both methods return their argument unchanged. Runs of
 * three or more equal bytes, and every occurrence of the marker byte, become marker, count, byte,
 * while other bytes are copied as they are. decompress depends on that escaping, because it treats
 * any marker it meets as the start of a run.
 */
package arcade.util;

public class StateCompressor {
	private final static byte magicByte = (byte)0x55;
	
	private boolean doCompression;
	
	public StateCompressor(boolean doCompression) {
		this.doCompression = doCompression;
	}
	
	public final byte[] compress(byte[] data) {
		if(!doCompression) return data;
		// A lone marker byte grows to three output bytes, so the buffer allows for output longer
		// than the input.
		byte[] result = new byte[2*data.length + 1];
		int dataIndex = 0;
		int resultIndex = 0;
		while(dataIndex < data.length) {
			// run-length encoding: the magic byte or a run of at least three equal bytes
			// is written as magic byte, counter and the repeated byte
			if(data[dataIndex] == magicByte || (dataIndex + 2 < data.length && data[dataIndex] == data[dataIndex+1] && data[dataIndex] == data[dataIndex+2])) {
				int counter = dataIndex+1;
				while(counter < data.length && data[dataIndex] == data[counter]) counter++;
				// Turns the end index of the run into its length; for example, {7,7,7,7,1} gives
				// 4, encoded as marker, 4, 7, followed by a literal 1.
				counter = counter - dataIndex;
				if(counter > 254) {
					if(counter > 508) {
						// long run - counter 255 is followed by a 4 byte integer counter
						result[resultIndex++] = magicByte;
						// Count byte 255 (written as -1) tells decompress that a 4-byte count
						// follows; short runs stay at 254 or less, so that value never clashes.
						result[resultIndex++] = -1;
						ArrayUtil.writeIntToByteArray(counter,result,resultIndex);
						resultIndex += 4;
						result[resultIndex++] = data[dataIndex];
					} else {
						// medium run - 254 repetitions followed by the rest
						result[resultIndex++] = magicByte;
						// -2 reads back as 254 through the 0xff mask; for example, 300 bytes of 7
						// become marker, 254, 7, marker, 46, 7.
						result[resultIndex++] = -2;
						result[resultIndex++] = data[dataIndex];
						// A leftover run of the marker byte must still be escaped, even when it is
						// only one or two bytes long.
						if(data[dataIndex] == magicByte) {
							result[resultIndex++] = magicByte;
							result[resultIndex++] = (byte)(counter-254);
							result[resultIndex++] = magicByte;
						} else {
							int rest = counter-254;
							if(rest > 2) {
								result[resultIndex++] = magicByte;
								result[resultIndex++] = (byte)(rest);
							} else if(rest == 2) {
								result[resultIndex++] = data[dataIndex];
							}
							result[resultIndex++] = data[dataIndex];
						}
					}
				} else {
					// short run - counter fits into a single byte
					result[resultIndex++] = magicByte;
					result[resultIndex++] = (byte)counter;
					result[resultIndex++] = data[dataIndex];
				}
				dataIndex += counter;
			} else {
				result[resultIndex++] = data[dataIndex++];
			}
		}
		// The original length goes in front so that decompress can size its output before
		// decoding.
		byte[] actualResult = new byte[resultIndex+4];
		ArrayUtil.writeIntToByteArray(data.length, actualResult, 0);
		System.arraycopy(result, 0, actualResult, 4, resultIndex);
		return actualResult;
	}
	
	public void printTotals() {
	}
	
	public final byte[] decompress(byte[] data) {
		if(!doCompression) return data;
		int length = ArrayUtil.readIntFromByteArray(data, 0);
		byte[] result = new byte[length];
		int dataIndex = 4;
		int resultIndex = 0;
		while(dataIndex < data.length) {
			if(data[dataIndex] == magicByte) {
				dataIndex++;
				// The mask reads the count as unsigned, 0 to 255.
				int counter = (data[dataIndex] & 0x000000ff);
				dataIndex++;
				if(counter == 255) {
					counter = ArrayUtil.readIntFromByteArray(data, dataIndex);
					dataIndex += 4;
				}
				for(int i = 0; i < counter; i++) {
					result[resultIndex++] = data[dataIndex];
				}
				dataIndex++;
			} else {
				result[resultIndex++] = data[dataIndex++];
			}
		}
		return result;
	}
}
