package arcade.statespace;

import arcade.util.FnvHashFunction;

/**
 * Splits a 64-bit state name into node, thread and part ID fields above a low hash part. Each ID
 * is reduced modulo its configured count.
 */
public class HashStructure {
    /**
     * Number of bits of the whole hash we use as node ID.
     */
    private final int nodeIDBits = 10;

    /**
     * Number of bits of the whole hash we use as thread ID.
     */
    private final int threadIDBits = 10;

    /**
     * Number of bits of the whole hash we use as part ID.
     */
    private final int partIDBits = 10;

    private int numberOfNodes;
    private int numberOfThreads;
    private int numberOfParts;

    private final long nodeIDShift = 54L;
    private final long threadIDShift = 44L;
    private final long partIDShift = 34L;

    private final long nodeIDMask = -18014398509481984L;
    private final long threadIDMask = 17996806323437568L;
    private final long partIDMask = 17575006175232L;

    private final long fieldsMask = -17179869184L;
    private final long hashMask = 17179869183L;

    public HashStructure() {
        setNumberOfNodes(1);
        setNumberOfThreads(1);
        setNumberOfParts(1);
    }

    public HashStructure(int numberOfNodes, int numberOfThreads, int numberOfParts) {
        setNumberOfNodes(numberOfNodes);
        setNumberOfThreads(numberOfThreads);
        setNumberOfParts(numberOfParts);
    }

    public int getNumberOfNodes() {
        return this.numberOfNodes;
    }

    public int getNumberOfThreads() {
        return this.numberOfThreads;
    }

    public int getNumberOfParts() {
        return this.numberOfParts;
    }

    public void setNumberOfNodes(int numberOfNodes) {
        this.numberOfNodes = numberOfNodes;
        check();
    }

    public void setNumberOfThreads(int numberOfThreads) {
        this.numberOfThreads = numberOfThreads;
        check();
    }

    public void setNumberOfParts(int numberOfParts) {
        this.numberOfParts = numberOfParts;
        check();
    }

    /**
     * The field is shifted down unsigned before the cast, so the int is non-negative. A count of
     * zero throws ArithmeticException.
     */
    public final int getNodeID(long name) {
        return (int) ((name & nodeIDMask) >>> nodeIDShift) % numberOfNodes;
    }

    public final int getThreadID(long name) {
        return (int) ((name & threadIDMask) >>> threadIDShift) % numberOfThreads;
    }

    public final int getPartID(long name) {
        return (int) ((name & partIDMask) >>> partIDShift) % numberOfParts;
    }

    /**
     * Precedence groups this as (name & fieldsMask) | (((name & hashMask) + probe) & hashMask), so
     * the ID fields stay and the hash part wraps around. Callers pass probe 1, 2, 3 against the
     * previous result, giving offsets h+1, h+3, h+6.
     */
    public final long probeNext(long name, int probe) {
        // keep the ID fields, advance only the hash part
        long hashValue = name & fieldsMask | (name & hashMask) + probe & hashMask;
        // A zero name would equal INVALID_STATE, so probing restarts from zero with the next step.
        if (hashValue == 0) {
            return probeNext(hashValue, probe + 1);
        } else {
            return hashValue;
        }
    }

    /**
     * Takes the FNV hash of the data, remapped to 1 when it would equal INVALID_STATE.
     */
    public static long calcHash(byte[] data) {
        long hash = FnvHashFunction.getHash(data);
        // the invalid state must not be used for real states
        if (hash == StateSpace.INVALID_STATE) {
            return StateSpace.INVALID_STATE + 1;
        }
        return hash;
    }

    public static long calcHash(long hash, byte[] data) {
        hash = FnvHashFunction.getHash(hash, data);
        // the invalid state must not be used for real states
        if (hash == StateSpace.INVALID_STATE) {
            return StateSpace.INVALID_STATE + 1;
        }

        return hash;
    }

    private final void check() {
        if (!isPowerOfTwo(numberOfNodes)) {
        }
    }

    private boolean isPowerOfTwo(int i) {
        // i & -i keeps only the lowest set bit; this also returns true for 0.
        if ((i & -i) == i) {
            return true;
        }
        return false;
    }

}
