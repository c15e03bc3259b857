/*
 * Holds the outcome of a model checking run: a status, the collected statistics, and either a
 * counterexample or an exception. Each constructor fills at most one of those two, and the other
 * stays null, so callers must null-check getCounterexample and getException.
 */
package arcade.modelchecker;

/**
 * The result of a model checking process.
 *
 */
public class ModelcheckingResult {

	/**
	 *  The status of the model checking process.
	 */
	public static enum ModelcheckingStatus {
		/**
		 * Cancelled.
		 */
		CANCEL,
		
		/**
		 * Finished.
		 */
		FINISHED
	}
	
	private ModelcheckingStatus status;
	private ModelcheckingStatisticsModel statistics;
	/**
	 * Marked transient, so Java serialization and any serializer that honours the keyword leave
	 * the counterexample out of the stored form.
	 */
	private transient Counterexample counterexample;
	private Exception exception;
	
	public ModelcheckingResult(ModelcheckingStatus status,  ModelcheckingStatisticsModel statistics, Counterexample counterexample) {
		this.status = status;
		this.statistics = statistics;
		this.counterexample = counterexample;
	}
	
	public ModelcheckingResult(ModelcheckingStatus status,  ModelcheckingStatisticsModel statistics) {
		this.status = status;
		this.statistics = statistics;
		this.counterexample = null;
		this.exception = null;
	}
	
	public ModelcheckingResult(ModelcheckingStatus status, ModelcheckingStatisticsModel statistics, Exception exception) {
		this.status = status;
		this.statistics = statistics;
		this.exception = exception;
	}

	public ModelcheckingStatus getStatus() {
		return status;
	}

	public ModelcheckingStatisticsModel getStatistics() {
		return statistics;
	}

	public Counterexample getCounterexample() {
		return counterexample;
	}

	public Exception getException() {
		return exception;
	}
}
