package arcade.simulator.plc.errorlocalizationRef;

import arcade.modelchecker.Counterexample;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocException;
import arcade.util.ProgressMonitor;

import java.util.Optional;

/**
 *  A controller, which conducts the error-localization computation.
 *
 * @param <T> the logic support of this ErrorLocalizationController.
 */
public abstract class ErrorLocalizationController <T extends ErrorLocLogicSupport<?>>
{
    protected Counterexample counterexample; // the counterexample-theory for error-localization
    /**
     * This constructor leaves it null; subclasses must assign it before conduct uses it.
     */
    protected T logicSupport;                // the logicSupport-theory for error-localization

    protected Optional<ProgressMonitor> monitor;

////////////////////////////// PUBLIC CONSTRUCTORS /////////////////////

    /**
     * The basic (blank) constructor setting given counterexample as input.
     * @param counterexample the counterexample to analyze
     */
	public ErrorLocalizationController(Counterexample counterexample) {
        this.counterexample = counterexample;
        // No monitor until setMonitor is called, so subclasses must check isPresent before
        // reporting progress.
        this.monitor = Optional.ofNullable(null);
	}


//////////////////////////////////// SETTERS ///////////////////////////////
//
    /**
     * Sets the progress monitor
     * @param m the progress monitor
     */
    public void setMonitor (ProgressMonitor m) {
        // Optional.of throws NullPointerException for null, so a monitor cannot be cleared this
        // way.
        this.monitor = Optional.of(m);
    }

////////////////////////////// MAIN METHOD ////////////////////////////////
//
    /**
     * Conducts the error localization.
     */
    abstract public ErrorLocResult conduct() throws ErrorLocException;



}
