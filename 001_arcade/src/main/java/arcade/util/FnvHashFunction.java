/*
 * Computes a 64-bit FNV-1a hash: each byte is XORed in, then the hash is multiplied by the 64-bit
 * prime; the two-argument form continues from an earlier hash.
 */
package arcade.util;

/**
 * Fowler-Noll-Vo hash function.
 */
public final class FnvHashFunction 
{
	public static final long MASK_8_BIT        = 0xFFl;
    public static final long PRIME_32_BIT      = 16777619L;
    public static final long PRIME_64_BIT      = 1099511628211L;
	public static final long OFFSET_BASIS_32_BIT = 2166136261L;
    public static final long OFFSET_BASIS_64_BIT = -3750763034362895579L;

	public static final long getHash(byte []array)
	{
		return getHash(OFFSET_BASIS_64_BIT, array);
	}
	
	public static final long getHash(long hash, byte []array)
	{
        for (byte element : array)
        {
            // The mask turns a signed byte such as -1 into 255 before the XOR.
            hash ^= (element & MASK_8_BIT);

            hash *= PRIME_64_BIT;
        }

		return hash;
	}
}
