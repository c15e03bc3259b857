package arcade.simulator;

import arcade.core.Problem;
import arcade.core.ProblemSeverity;
import arcade.core.ProblemType;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.staticanalyzer.StaticAnalyzer;
import arcade.staticanalyzer.StaticAnalyzerParameters;
import arcade.staticanalyzer.datastructures.StaticAnalysisResult;
import arcade.util.AbstractModelObject;
import arcade.util.CollectionUtils;
import arcade.util.SourceDescriptor;
import arcade.util.parameters.ParameterSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A loaded program that occupies programStart to programEnd in program memory. It also creates
 * matching hardware, simulators and static analyzers, and collects the problems found.
 */
public abstract	class Program<H extends Hardware, S extends Simulator> extends AbstractModelObject
{
	protected int programStart;
	protected int programEnd;
	private long modificationStamp;

	public static enum IdentifierKind
	{
		VARIABLE("Variable"),
		INPUT_VARIABLE("Input Variable"),
		OUTPUT_VARIABLE("Output Variable"),
		INOUT_VARIABLE("Input/Output Variable"),
		GLOBAL_VARIABLE("Global Variable"),
		LABEL("Label"),
		REGISTER("Register");

		private String text;

		private IdentifierKind(final String text)
		{
			this.text = text;
		}

		@Override
		public String toString()
		{
			return text;
		}
	}

	public long getModificationStamp()
	{
		return modificationStamp;
	}

	public void setModificationStamp(final long modificationStamp)
	{
		this.modificationStamp = modificationStamp;
	}

	public final int getProgramSize()
	{
		// For example, a start of 256 and an end of 384 give 128.
		return programEnd - programStart;
	}

	public final int getProgramStart()
	{
		return programStart;
	}

	public final int getProgramEnd()
	{
		return programEnd;
	}

	/**
	 * Add a program source from which the program has been composed. Sources are
	 * identified by a {@link SourceDescriptor}.
	 *
	 * @param source the source description
	 * @param lines the lines composing the source
	 */
	public abstract void setSource(SourceDescriptor source, Vector<String> lines);

	/**
	 * Retrieve all source files that have contributed to this program.
	 * The names are the keys in the returned Map, the corresponding values are
	 * vectors containing the file contents line by line.
	 *
	 * @return a Map containing all sources
	 */
	public abstract Map<SourceDescriptor, Vector<String>> getProgramSources();

	/**
	 * Initializes the program and sets the start and end index, i.e. the
	 * program's region in a (maybe) larger program memory (not simulator memory!).
	 */
	public void initializeProgram(final int programStart, final int programEnd)
	{
		// Stored without checks; getProgramSize takes end minus start.
		this.programStart = programStart;
		this.programEnd = programEnd;
	}

	/**
	 * Reads an instruction from program memory.
	 * @param address	the address to read from
	 * @return the instruction read
	 */
	public abstract Instruction readInstruction(int address);

	/**
	 *
	 * @return the entry point of this program, by default the first address of
	 *         this program.
	 * @see #getProgramStart()
	 */
	public int getProgramEntry()
	{
		return getProgramStart();
	}

	/**
	 * Entry points are subroutines that are *not* called by the program itself.
	 * @return all entry points of this Program
	 */
	public abstract List<EntryPoint<?>> getAllEntryPoints();

	/**
	 * Returns only those entry points that are public for users.
	 */
	public abstract List<EntryPoint<?>> getEntryPoints();

	public EntryPoint<?> findEntryPoint(final String entryPointName)
	{
		// Searches all entry points, not only the public ones. The first one whose name matches
		// wins, the result is null if none matches, and a null name never matches.
		final List<EntryPoint<?>> entryPoints = getAllEntryPoints();
		for (final EntryPoint<?> entryPoint : entryPoints)
		{
			if (entryPoint.getEntryPointName().equals(entryPointName))
			{
				return entryPoint;
			}
		}
		return null;
	}

	public abstract H createHardware(PlcSimulatorParameters parameters, StaticAnalysisResult saResult);
	public abstract S createSimulator(PlcSimulatorParameters parameters, StaticAnalysisResult saResult);
	public abstract StaticAnalyzer createStaticAnalyzer(final PlcSimulatorParameters simParams, final StaticAnalyzerParameters saParams);

	public Class<PlcSimulatorParameters> getSimulatorParametersClass()
	{
		return PlcSimulatorParameters.class;
	}

	public S createSimulator(final ParameterSource parameterSource, final StaticAnalysisResult saResult)
	{
		return createSimulator(parameterSource.createParameters(this.getSimulatorParametersClass()), saResult);
	}

	public S createSimulator(final ParameterSource parameterSource)
	{
		// Passes a null analysis result; Hardware turns null into the empty result.
		return createSimulator(parameterSource, null);
	}

	public StaticAnalyzer createStaticAnalyzer(final ParameterSource parameterSource)
	{
		assert parameterSource != null;
		// The simulator parameters class comes from getSimulatorParametersClass, so a subclass can
		// supply its own parameter type.
		return createStaticAnalyzer(parameterSource.createParameters(this.getSimulatorParametersClass()), parameterSource.createParameters(StaticAnalyzerParameters.class));
	}

	private final Collection<Problem> problems = new ArrayList<>();

	public Collection<Problem> getProblems()
	{
		// Returns the live collection itself; changes made through it fire no "problems" event.
		return problems;
	}

	public void addProblem(final Problem problem)
	{
		problems.add(problem);
		firePropertyChange("problems");
	}

	public void addProblems(final Collection<Problem> probs)
	{
		problems.addAll(probs);
		// Fires even when probs is empty.
		firePropertyChange("problems");
	}

	public Collection<Problem> getProblemsOfType(final ProblemType type)
	{
		final Collection<Problem> typeProblems = new ArrayList<>();

		CollectionUtils.filter(getProblems(), typeProblems, new Predicate<Problem>()
		{
			@Override
			public boolean test(final Problem obj)
			{
				if (obj.getType() == type)
				{
					return true;
				}
				return false;
			}
		});
		// A separate, unmodifiable collection. removeProblemsOfType relies on it not being the
		// problems collection it removes from.
		return Collections.unmodifiableCollection(typeProblems);
	}

	public Collection<Problem> getProblemsOfSeverity(final ProblemSeverity severity)
	{
		final Collection<Problem> typeProblems = getProblems().stream().filter(

			problem -> problem.getSeverity() == severity

		).collect(Collectors.toList());

		return Collections.unmodifiableCollection(typeProblems);
	}

	public void removeProblemsOfType(final ProblemType type)
	{
		// removeAll matches by equals, so any problem equal to one of this type is removed as
		// well.
		getProblems().removeAll(getProblemsOfType(type));
		firePropertyChange("problems");
	}

}
