package arcade.modelchecker;

import arcade.modelchecker.spamc.SpecTransition;
import arcade.util.StringUtil;

import java.util.Map;
import java.util.Set;

/**
 * Collects counts, times and flags of one model checking run and formats them for output.
 */
public class ModelcheckingStatisticsModel {

	/**
	 * These fields are transient, so a serialized copy keeps only the flags, counts and times.
	 */
	private transient ModelCheckerParameters parameters;
	/**
	 * Both stay null until their setters run, and their getters then return null.
	 */
	private transient Map<SpecTransition, Boolean> spaTransitionUsage = null;
	private transient Set<Integer> specAutomatonUnreachableStates = null;
	private boolean generatedCounterExample = false;
	/**
	 * May stay null. formattedOutput then leaves out the result line instead of printing "null".
	 */
	private FormulaStatus modelCheckingResult;
	
	/**
	 * Counterexample counts are printed only when generatedCounterExample is true, whatever their
	 * values.
	 */
	private long numberOfCounterExampleStates = 0;
	private long numberOfCounterExampleTransitions = 0;
	/**
	 * Maximum opened states, open states and state space size are not printed by formattedOutput.
	 * They are only reachable through getters.
	 */
	private long numberOfMaximumStatesOpened;
	private long numberOfRevisits;
	private long numberOfStatesCreated;
	private long numberOfStatesOpen;
	private long numberOfStatesStored;
	private long numberOfTransitions;
	private long sizeOfStateSpace;
	
	/**
	 * Times are only shown through StringUtil.formatTime; nothing here converts or checks them.
	 */
	private long timeCounterexampleGenerator;
	private long timeModelChecker;
	private long timeStaticAnalysis;
	
	/**
	 * Defaults to false until setBuildSuccesfully is called.
	 */
	private boolean buildSuccesfully;

	
	/**
	 * Creates a new instance of the ModelcheckingStatisticsModel.
	 * @param parameters Parameters of the model checking run
	 */
	public ModelcheckingStatisticsModel(ModelCheckerParameters parameters) {
		// Only the parameters are set here. All counts and times start at 0 and all flags at
		// false.
		this.parameters = parameters;
	}
	/**
	 * @return the parameters
	 */
	public ModelCheckerParameters getParameters() {
		return parameters;
	}
	/**
	 * @return the spaTransitionUsage
	 */
	public Map<SpecTransition, Boolean> getSpaTransitionUsage() {
		// Returns the stored map itself, not a copy, so changes by the caller are visible here.
		return spaTransitionUsage;
	}
	
	/**
	 * @return the timeCounterexampleGenerator
	 */
	public final long getTimeCounterexampleGenerator() {
		return timeCounterexampleGenerator;
	}

	/**
	 * @return the timeModelChecker
	 */
	public final long getTimeModelChecker() {
		return timeModelChecker;
	}

	/**
	 * @return the timeStaticAnalysis
	 */
	public final long getTimeStaticAnalysis() {
		return timeStaticAnalysis;
	}

	/**
	 * @return the modelCheckingResult
	 */
	public final FormulaStatus getModelCheckingResult() {
		return modelCheckingResult;
	}

	/**
	 * @return the numberOfCounterExampleStates
	 */
	public long getNumberOfCounterExampleStates() {
		return numberOfCounterExampleStates;
	}

	/**
	 * @return the numberOfCounterExampleTransitions
	 */
	public long getNumberOfCounterExampleTransitions() {
		return numberOfCounterExampleTransitions;
	}

	/**
	 * @return the numberOfMaximumStatesOpened
	 */
	public long getNumberOfMaximumStatesOpened() {
		return numberOfMaximumStatesOpened;
	}

	/**
	 * @return the numberOfRevisits
	 */
	public long getNumberOfRevisits() {
		return numberOfRevisits;
	}

	/**
	 * @return the numberOfStatesCreated
	 */
	public long getNumberOfStatesCreated() {
		return numberOfStatesCreated;
	}

	/**
	 * @return the numberOfStatesOpen
	 */
	public long getNumberOfStatesOpen() {
		return numberOfStatesOpen;
	}

	/**
	 * @return the numberOfStatesStored
	 */
	public long getNumberOfStatesStored() {
		return numberOfStatesStored;
	}

	/**
	 * @return the numberOfTransitions
	 */
	public long getNumberOfTransitions() {
		return numberOfTransitions;
	}

	/**
	 * @return the sizeOfStateSpace
	 */
	public long getSizeOfStateSpace() {
		return sizeOfStateSpace;
	}

	/**
	 * @return the buildSuccesfully
	 */
	public boolean isBuildSuccesfully() {
		return buildSuccesfully;
	}

	/**
	 * @return the generatedCounterExample
	 */
	public boolean isGeneratedCounterExample() {
		return generatedCounterExample;
	}

	public void setSpaTransitionUsage(Map<SpecTransition, Boolean> value) {
		// Keeps the caller's reference, so later changes to the map show up in these statistics.
		this.spaTransitionUsage = value;
		
	}
	
	public void setAutomatonUnreachableStates(Set<Integer> unreachable) {
		// Keeps the caller's set as given; null clears it.
		this.specAutomatonUnreachableStates = unreachable;
	}
	
	public Set<Integer> getAutomatonUnreachableStates() {
		return specAutomatonUnreachableStates;
	}

	/**
	 * @param buildSuccesfully the buildSuccesfully to set
	 */
	public void setBuildSuccesfully(boolean buildSuccesfully) {
		this.buildSuccesfully = buildSuccesfully;
	}

	/**
	 * @param generatedCounterExample the generatedCounterExample to set
	 */
	public void setGeneratedCounterExample(boolean generatedCounterExample) {
		this.generatedCounterExample = generatedCounterExample;
	}

	/**
	 * @param modelCheckingResult the modelCheckingResult to set
	 */
	public final void setModelCheckingResult(FormulaStatus modelCheckingResult) {
		this.modelCheckingResult = modelCheckingResult;
	}

	/**
	 * @param numberOfCounterExampleStates the numberOfCounterExampleStates to set
	 */
	public void setNumberOfCounterExampleStates(long numberOfCounterExampleStates) {
		this.numberOfCounterExampleStates = numberOfCounterExampleStates;
	}

	/**
	 * @param numberOfCounterExampleTransitions the numberOfCounterExampleTransitions to set
	 */
	public void setNumberOfCounterExampleTransitions(long numberOfCounterExampleTransitions) {
		this.numberOfCounterExampleTransitions = numberOfCounterExampleTransitions;
	}

	/**
	 * @param numberOfMaximumStatesOpened the numberOfMaximumStatesOpened to set
	 */
	public void setNumberOfMaximumStatesOpened(long numberOfMaximumStatesOpened) {
		this.numberOfMaximumStatesOpened = numberOfMaximumStatesOpened;
	}

	/**
	 * @param numberOfRevisits the numberOfRevisits to set
	 */
	public void setNumberOfRevisits(long numberOfRevisits) {
		this.numberOfRevisits = numberOfRevisits;
	}

	/**
	 * @param numberOfStatesCreated the numberOfStatesCreated to set
	 */
	public void setNumberOfStatesCreated(long numberOfStatesCreated) {
		this.numberOfStatesCreated = numberOfStatesCreated;
	}

	/**
	 * @param numberOfStatesOpen the numberOfStatesOpen to set
	 */
	public void setNumberOfStatesOpen(long numberOfStatesOpen) {
		this.numberOfStatesOpen = numberOfStatesOpen;
	}

	/**
	 * @param numberOfStatesStored the numberOfStatesStored to set
	 */
	public void setNumberOfStatesStored(long numberOfStatesStored) {
		this.numberOfStatesStored = numberOfStatesStored;
	}

	/**
	 * @param numberOfTransitions the numberOfTransitions to set
	 */
	public void setNumberOfTransitions(long numberOfTransitions) {
		this.numberOfTransitions = numberOfTransitions;
	}

	/**
	 * @param sizeOfStateSpace the sizeOfStateSpace to set
	 */
	public void setSizeOfStateSpace(long sizeOfStateSpace) {
		this.sizeOfStateSpace = sizeOfStateSpace;
	}

	/**
	 * @param timeCounterexampleGenerator the timeCounterexampleGenerator to set
	 */
	public final void setTimeCounterexampleGenerator(long timeCounterexampleGenerator) {
		this.timeCounterexampleGenerator = timeCounterexampleGenerator;
	}

	/**
	 * @param timeModelChecker the timeModelChecker to set
	 */
	public final void setTimeModelChecker(long timeModelChecker) {
		this.timeModelChecker = timeModelChecker;
	}

	/**
	 * @param timeStaticAnalysis the timeStaticAnalysis to set
	 */
	public final void setTimeStaticAnalysis(long timeStaticAnalysis) {
		this.timeStaticAnalysis = timeStaticAnalysis;
	}

	
	/**
	 * Formats the statistics in a human readable way.
	 * @param lineBegin Prefix for every line
	 * @return Formatted statistics
	 */
	public String formattedOutput(String lineBegin) {
		// Every line, including the last, ends with "\n" and starts with lineBegin. For example, "
		// " indents each line by two spaces.
		String retString = "";
		
		if (modelCheckingResult != null) {
			retString += lineBegin + "Model checking result: " + modelCheckingResult.toString() + "\n";
		}
		
		retString += lineBegin + "Number of states stored: " + numberOfStatesStored + "\n" +
				   lineBegin + "Number of states created: " + numberOfStatesCreated + "\n" +
				   lineBegin + "Number of transitions: " + numberOfTransitions + "\n" +
				   lineBegin + "Number of revisits: " + numberOfRevisits + "\n" +
				   lineBegin + "Generated counterexample/witness: " + (generatedCounterExample ? "Yes":"No") + "\n";
		// Counterexample counts appear only when a counterexample was generated.
		if (generatedCounterExample) {
			retString += lineBegin + "Number of counterexample/witness states: " + numberOfCounterExampleStates + "\n" +
					     lineBegin + "Number of counterexample/witness transitions: " + numberOfCounterExampleTransitions + "\n";
		}
		 retString += lineBegin + "Time for static analysis: " + StringUtil.formatTime(timeStaticAnalysis) + "\n" +
				   lineBegin + "Time for model checking: " + StringUtil.formatTime(timeModelChecker) + "\n";
		// The generator time follows the other times and appears only when a counterexample was
		// generated.
		if (generatedCounterExample) {
			retString +=
				    lineBegin + "Time taken to generate counterexample: " + StringUtil.formatTime(timeCounterexampleGenerator) + "\n";
		}
		
		return retString;
	}
	
	@Override
	public String toString() {
		
		// Same output with no line prefix.
		return formattedOutput("");
	}
}
