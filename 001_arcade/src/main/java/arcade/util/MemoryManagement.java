/*
 * Forces repeated garbage collection, taking used heap as total minus free memory after each
 * round; the constructor runs four passes of the extensive variant.
 */
package arcade.util;

/**
 * Class that helps managing the memory.
 *
 */
public class MemoryManagement
{
	private static final Runtime s_runtime = Runtime.getRuntime();

	/**
	 * Requests to clean up memory 
	 */
	public MemoryManagement()
	{
		runGCExtensive();
	}

	public static final void runGC()
	{
		for (int r = 0; r < 2; r++) { _runGC(); }
	}

	private static final void _runGC()
	{
		long usedMem1 = usedMemory(), usedMem2 = Long.MAX_VALUE;
		// Stops once used memory no longer shrinks, or after 100 rounds; usedMem2 starts at
		// Long.MAX_VALUE so the first round always runs.
		for (int i = 0; (usedMem1 < usedMem2) && (i < 100);)
		{
			s_runtime.runFinalization();
			s_runtime.gc();
			Thread.yield();

			usedMem2 = usedMem1;
			usedMem1 = usedMemory();

			i++;
		}
	}

	private static final void runGCExtensive()
	{
		for (int r = 0; r < 4; r++) { _runGCExtensive(); }
	}

	private static final void _runGCExtensive()
	{
		long usedMem1 = usedMemory(), usedMem2 = Long.MAX_VALUE;
		// Repeats until two consecutive readings differ by at most 1000 bytes, capped at 1000
		// rounds.
		for (int i = 0; (Math.abs(usedMem2 - usedMem1) > 1000L) && (i < 1000);)
		{
			s_runtime.runFinalization();
			s_runtime.gc();
			Thread.yield();

			usedMem2 = usedMem1;
			usedMem1 = usedMemory();

			i++;
		}
	}

	private static final long usedMemory() { return s_runtime.totalMemory() - s_runtime.freeMemory(); }
}
