package arcade.simulator.plc.errorlocalizationRef;

import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.errorlocalizationRef.comparison.distanceFunctions.TraceEditOperation;
import arcade.statespace.elements.CounterExampleState;

import java.util.List;
import java.util.Optional;

/**
 * This is a little more than a struct - the result of an error localization computation.
 * Thus, it contains all computed informations.
 *
 *
 */
public class ErrorLocResult {


    //////////////////////////////// MAIN RESULT //////////////

    // errorstates are projected here via getErrorStates()
    private boolean                                 isAtomic;
    /**
     * Null until setErrorStates is called.
     */
    private List<CounterExampleState>               errorStates;          // the error states,

    private Optional<List<List<TraceEditOperation>>>    correction;           // the list of traceopertations which would have contructed the correct trace
    private Optional<List<CounterExampleState>>         nearestNeighbor;      // the (un)modified nearest neighbor for each said trace (if present)
    private Optional<List<PlcVariable>>                 respVariables;        // the list of responsible variables


    //////////////////////////////// SECONDARY RESULTS //////////////
    private boolean nnWithDistZero = false; // true if a nearestNeighbor was found with zero edit distance (meaning, that there is a  trace, which looks already like the correct one)

    /**
     * Default constructor
     */
	public ErrorLocResult() {
		// The Optional fields start empty. Their getters call get() and throw
		// NoSuchElementException until the matching setter has run, so check hasCorrection,
		// hasNearestNeighbor or definesResponsibleVariables first.
		this.correction = Optional.empty();
		this.respVariables = Optional.empty();
        this.nearestNeighbor = Optional.empty();
	}

    /**
     * If true, then there is a list of traceoperations that describe the edit corrections.
     */
    public boolean hasCorrection() {return this.correction.isPresent();}


    /**
     * If true, then there exists a nearestNeighbor with edit-Distance zero.
     */
    public boolean nnWithDistZeroExists () { return nnWithDistZero; }
    public void setNnWithDistZero (boolean b) {nnWithDistZero = b; }


	public boolean definesResponsibleVariables() {
		// A present but empty list counts as not defining responsible variables.
		return (respVariables.isPresent() && !respVariables.get().isEmpty());
	}

	public void setVariables(List<PlcVariable> vars) {
		// Optional.of throws on a null list, so null cannot be stored.
		this.respVariables = Optional.of(vars);
	}
	
	public List<PlcVariable> getResponsibleVariables() {
		// Throws unless setVariables was called. The list may still be empty.
		return respVariables.get();
	}
	
	// get the error states of this result
	public List<CounterExampleState> getErrorStates () {
		return errorStates;
	}

	/**
	 * Set the error states of this result.
	 * @param errorStates The error states.
	 */
    public void setErrorStates (List<CounterExampleState> errorStates) {
		this.errorStates = errorStates;
	}
    
	public List<List<TraceEditOperation>> getCorrection() {
    	return correction.get();
    }

	public void setCorrection(List<List<TraceEditOperation>> correction) {
    	// Optional.of throws on null.
    	this.correction = Optional.of(correction);
    }

	public List<CounterExampleState>
	getNearestNeighbor()
	{
		return nearestNeighbor.get();
	}

	public void setNearestNeighbor (List<CounterExampleState>  list) {
		// Optional.of throws on null.
		this.nearestNeighbor = Optional.of(list);
	}

	public boolean hasNearestNeighbor () {
		return nearestNeighbor.isPresent();
	}
	

	
	public boolean isAtomic () 
	{
		// Defaults to false unless setAtomic is called.
		return isAtomic;
	}

	public void setAtomic (boolean isAtomic) {
	    this.isAtomic = isAtomic;
    }
	
}
