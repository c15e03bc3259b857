/*
 * Bundles the settings for one model checking run: the simulator and static analyzer parameters,
 * the formula text, a spec automaton, a hash map count and three flags. Every field is final, so
 * an instance does not change once it is built.
 */
package arcade.modelchecker;

import arcade.modelchecker.spamc.ConjunctionSpecAutomaton;
import arcade.simulator.Simulator;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.staticanalyzer.StaticAnalyzerParameters;
import arcade.staticanalyzer.datastructures.StaticAnalysisResult;
import arcade.util.parameters.DefaultValue;
import arcade.util.parameters.OptionalParameter;

public class ModelCheckerParameters {

	public final PlcSimulatorParameters simulatorParameters;
	public final StaticAnalyzerParameters staticAnalyzerParameters;
	
	public final String formula;
	@OptionalParameter
	public final ConjunctionSpecAutomaton automaton;
	
	@DefaultValue("64")
	public final int stateSpaceHashMaps;
	@DefaultValue("true")
	public final boolean generateCounterexample;
	@DefaultValue("true")
	public final boolean showMemoryConsumption;
	
	@DefaultValue("false")
	public final boolean useExternalChecker;
	
	/**
	 * Copy constructor
	 * @param other Instance to copy
	 */
	public ModelCheckerParameters(ModelCheckerParameters other) {
		// The copy is shallow, so both instances share the same parameter and automaton objects,
		// and a change inside one of those objects shows through both.
		this.simulatorParameters = other.simulatorParameters;
		this.staticAnalyzerParameters = other.staticAnalyzerParameters;
		this.formula = other.formula;
		this.automaton = other.automaton;
		this.stateSpaceHashMaps = other.stateSpaceHashMaps;
		this.generateCounterexample = other.generateCounterexample;
		this.showMemoryConsumption = other.showMemoryConsumption;
		this.useExternalChecker = other.useExternalChecker;
	}

	public Simulator createSimulator(StaticAnalysisResult staticAnalysisResult) {
		// Asks the program behind the simulator entry point to build a simulator from these
		// simulator parameters and the given analysis result.
		return simulatorParameters.entryPoint.getProgram().createSimulator(simulatorParameters, staticAnalysisResult);
	}
	
}
