package arcade.simulator;

import arcade.modelchecker.atomics.AbstractAtomicFactory;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.variables.VariablesSet;
import arcade.staticanalyzer.datastructures.StaticAnalysisResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Simulated machine state that is saved and restored as one byte array, built from the registered
 * Saveables in registration order.
 */
public abstract class Hardware
{
	public final PlcSimulatorParameters								parameters;
	public final StaticAnalysisResult									saResult;
	private final HardwareDependentExpressionResolver	expressionResolver;
	private boolean																		pcInFormula;

	/**
	 * The registration order is the byte layout. save and restore walk this same list, so every
	 * instance must register the same objects in the same order.
	 */
	protected final List<Saveable>										saveables	= new ArrayList<>();

	public Hardware(final PlcSimulatorParameters parameters, final StaticAnalysisResult saResult)
	{
		this.parameters = parameters;
		// This runs inside the constructor, before subclass fields are set, so an override must
		// not rely on them.
		expressionResolver = createHardwareDependentExpressionResolver();
		if (saResult != null)
		{
			this.saResult = saResult;
		}
		else
		{
			// A null result becomes the empty result, so saResult is never null.
			this.saResult = StaticAnalysisResult.emptyResult;
		}
		pcInFormula = false;
	}

	public abstract HardwareDependentExpressionResolver createHardwareDependentExpressionResolver();

	public abstract int getRegisterAddress(final String name);
	public abstract String getRegisterName(final int value);
	public abstract Program<?, ?> getProgram();

	/**
	 * Returns the address of the <em>next</em> instruction to be executed. In
	 * most cases, this is equal to {@link #getCurrentInstructionAddress}.
	 *
	 * @see #getCurrentInstructionAddress()
	 */
	public abstract int getProgramCounter();

	/**
	 * Returns the address of the <em>actual</em> instruction that is
	 * currently executed. By default, this is equal to {@link #getProgramCounter}.
	 *
	 * @see #getProgramCounter()
	 */
	public int getCurrentInstructionAddress()
	{
		return getProgramCounter();
	}

	protected void registerSaveable(final Saveable saveable)
	{
		saveables.add(saveable);
	}

	public byte[] save()
	{
		// TODO: get rid of the temporary array!
		int storageSize = 0;
		for (final Saveable s : saveables)
		{
			storageSize += s.getStorageByteCount();
		}
		// The array size is the sum of all counts. For example, counts of 2 and 4 give 6 bytes,
		// and the second object writes from index 2.
		final byte[] result = new byte[storageSize];
		int index = 0;
		for (final Saveable s : saveables)
		{
			index = s.save(result, index);
		}
		// Every save must advance the index by exactly its own getStorageByteCount; this is
		// checked only when assertions are enabled.
		assert index == result.length : "Expected " + result.length + ", but received " + index;
		return result;
	}

	public void restore(final byte[] uncompressedData)
	{
		int index = 0;
		for (final Saveable s : saveables)
		{
			// Expects the layout that save produced for the same saveables; a shorter array makes
			// a Saveable read past its end.
			index = s.restore(uncompressedData, index);
		}
		assert index == uncompressedData.length : "Expected " + uncompressedData.length + ", but received " + index;
	}

	public final boolean isPCInFormula()
	{
		return pcInFormula;
	}

	public final void setPCInFormula(final boolean value)
	{
		pcInFormula = value;
	}

	/**
	 * Checks if this hardware state is "entailed by" the provided state.
	 * Not implemented by default.
	 *
	 * @param uncompressedState
	 *          The (uncompressed) state to perform a subset check on.
	 * @return <code>true</code> iff this hardware's system state is included in
	 *         the provided state or if both states are equal.
	 */
	public boolean stateIsEntailedBy(final byte[] uncompressedState)
	{
		// Subclasses that support entailment must override this; the base method always throws.
		throw new AssertionError("implement me");
	}

	/**
	 * Joins this {@linkplain Hardware} object's state with the provided
	 * uncompressed state. Not implemented by default.
	 *
	 * @param uncompressedState
	 *          the (uncompressed) state to join with the current state
	 */
	public void joinState(final byte[] uncompressedState)
	{
		// Subclasses that support joining must override this; the base method always throws.
		throw new AssertionError("implement me");
	}

	public abstract AbstractAtomicFactory getAtomicFactory();

	public final HardwareDependentExpressionResolver getHardwareDependentExpressionResolver()
	{
		return expressionResolver;
	}

	/**
	 * may return the name of the instruction that was last executed. There may be
	 * a special name for the first instruction. may contain the instruction mnemonic
	 * of the instruction currently being executed.
	 */
	public abstract String getInstructionName();

	/**
	 * returns the content of variables, that were set in the C source
	 */
	public abstract List<VariablesSet> getVariablesSets();

	/**
	 * returns a mapping from memory section names to the memory representations
	 * that describe the whole memory or parts of it.
	 */
	public abstract Map<String, List<MemoryRepresentation>> getMemoryRepresentations();

}
