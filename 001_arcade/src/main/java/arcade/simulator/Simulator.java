package arcade.simulator;

import arcade.core.Ternary;
import arcade.errors.NotImplementedError;
import arcade.modelchecker.Counterexample;
import arcade.modelchecker.FormulaStatus;
import arcade.modelchecker.atomics.Atomic;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.statespace.elements.State;
import arcade.util.StateCompressor;

import java.util.List;
import java.util.Vector;

/**
 * Computes successor states from the hardware. When prepared for model checking, it also records
 * how the formula atomics evaluate.
 */
public abstract class Simulator
{
	private final PlcSimulatorParameters parameters;

	public final StateCompressor				compressor;

	protected boolean										doModelChecking;

	protected int														formulaSize;

	/**
	 * One byte per atomic. save writes currentEval, whose length matches atomics after
	 * prepareForModelChecking.
	 */
	protected static class Atomics implements Saveable
	{
		public Atomic[]	atomics;
		/** the <em>current</em> evaluation of the atomics in this formula */
		public byte[]		currentEval;

		@Override
		public int getStorageByteCount()
		{
			return atomics.length;
		}

		@Override
		public int restore(final byte[] arr, final int index)
		{
			return index + currentEval.length;
		}

		@Override
		public int save(final byte[] arr, int index)
		{
			for (final byte b : currentEval)
			{
				arr[index++] = b;
			}
			return index;
		}
	}

	/**
	 * Null until prepareForModelChecking; getFormulaElementId and equalAtomicTruthValues need it
	 * set.
	 */
	protected Atomics	atomics;

	public Simulator(final PlcSimulatorParameters parameters, final boolean compressStates)
	{
		this.parameters = parameters;
		compressor = new StateCompressor(compressStates);
		atomics = null;
		doModelChecking = false;
	}

	public PlcSimulatorParameters getParameters()
	{
		return parameters;
	}

	public String getDescription()
	{
		return parameters.entryPoint.getSourcePosition().getSourceDescriptor().toString();
	}

	public void determineHardwareDependentAPs()
	{
	}

	/**
	 * @deprecated Do not use in final code, mostly used for debugging.
	 */
	@Deprecated
	public Hardware getHardwareWithState(final State state)
	{
		// TODO: check if it's really necessary to create a new Hardware object?!
		final Hardware hardware = parameters.entryPoint.getProgram().createHardware(parameters, null);

		// Restores into a new Hardware, so the simulator's own hardware keeps its state.
		hardware.restore(state.getUncompressedData());
		return hardware;
	}

	public Vector<String> getMcuStateForVariableNames(final List<String> variableNames)
	{
		final Vector<String> res = new Vector<>();
		res.add("please implement getMcuStateForVariableNames() for " + getClass());
		return res;
	}

	public int getCurrentPC()
	{
		return getHardware().getCurrentInstructionAddress();
	}

	public abstract State getInitialState();

	public abstract Hardware getHardware();

	public Program<?, ?> getProgram()
	{
		return getHardware().getProgram();
	}

	/**
	 * Returns true if <code>state0</code> is entailed by <code>state1</code>'s state.
	 * Please be aware that the Simulator's current state may be changed by this.
	 */
	public boolean stateIsEntailedBy(final State state0, final State state1)
	{
		// state0 is loaded into the shared hardware and stays there after the call.
		getHardware().restore(state0.getUncompressedData());
		return getHardware().stateIsEntailedBy(state1.getUncompressedData());
	}

	/**
	 * Returns a new state that contains <code>state0</code>+<code>state1</code>.
	 * Please be aware that the Simulator's current state may be changed by this.
	 */
	public State joinStates(final State state0, final State state1)
	{
		getHardware().restore(state0.getUncompressedData());
		getHardware().joinState(state1.getUncompressedData());
		// The result is built from the hardware after the join, and the hardware keeps the joined
		// state.
		return State.fromHardware(getHardware(), null, compressor);
	}

	/**
	 * @return <code>true</code> iff a state could be refined
	 */
	public boolean refine(final Counterexample counterexample)
	{
		return false;
	}

	public void restore(final State state)
	{
		getHardware().restore(state.getUncompressedData());
	}

	public State[] refine(final State state, final int ap)
	{
		throw new NotImplementedError();
	}

	/**
	 * Calculates all successor states.
	 *
	 * @return the list of successor states
	 */
	public abstract State[] step(final State state);

	/**
	 * Calculates successor states until a loop state is detected or
	 * an {@link Atomic} changes its truth value.
	 * @return all successor states
	 */
	public State[] stepUntilLoopStateOrChangedAtomic(final State state)
	{
		return null;
	}

	/**
	 * @return the ID of the atomic's corresponding formula element
	 */
	public final int getFormulaElementId(final int apID)
	{
		return atomics.atomics[apID].formulaElementID;
	}

	public void prepareForModelChecking(final Atomic[] formulaAtomics, final int numberOfFormulaElements)
	{
		atomics = new Atomics();
		atomics.atomics = formulaAtomics;
		// formulaAtomics is kept as passed in; currentEval gets one byte per atomic.
		atomics.currentEval = new byte[atomics.atomics.length];
		doModelChecking = true;
		// Sizes the arrays that checkAtomics returns; every formulaElementID must be below it.
		formulaSize = numberOfFormulaElements;
	}

	protected FormulaStatus[] checkAtomics()
	{
		if (!doModelChecking)
		{
			// Null when not model checking; both truth-value comparisons treat null as unequal.
			return null;
		}
		final FormulaStatus[] result = FormulaStatus.getNewArray(formulaSize);
		for (final Atomic atomic : atomics.atomics)
		{
			final Ternary evaluation = atomic.getEvaluation();
			// Only positions that belong to atomics are written here.
			result[atomic.formulaElementID] = FormulaStatus.fromTernary(evaluation);
		}
		return result;
	}

	public static boolean equalSubformulaeTruthValues(final FormulaStatus[] status1, final FormulaStatus[] status2)
	{
		if (status1 == null || status2 == null)
		{
			return false;
		}
		// Checked only with assertions enabled; a shorter status2 throws an index exception
		// instead.
		assert status1.length == status2.length : "Internal error: different number of atomics!";

		// Compares every position, including those of non-atomic formula elements.
		for (int i = 0; i < status1.length; i++)
		{
			/*
			 * TODO: This looks quite slow... Can we optimize this? Note: If we save the
			 * truth values of the atomics, fix saving of the truth values, too.
			 */
			if (status1[i] != status2[i])
			{
				return false;
			}
		}
		return true;
	}

	public boolean equalAtomicTruthValues(final FormulaStatus[] status1, final FormulaStatus[] status2)
	{
		if (status1 == null || status2 == null)
		{
			return false;
		}
		assert status1.length == status2.length : "Internal error: different number of atomics!";

		// Compares only the positions of atomics, so differences in other subformulae are ignored.
		for (final Atomic atomic : atomics.atomics)
		{
			if (status1[atomic.formulaElementID] != status2[atomic.formulaElementID])
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * returns a descriptive label describing the program counter and instruction of <code>source</code>
	 */
	public String getTransitionLabel(final Hardware source, final Hardware destination)
	{
		// Built from source only, for example "PC=12: ADD".
		return "PC=" + source.getProgramCounter() + ": " + source.getInstructionName();
	}

}
