package arcade.statespace;

import arcade.errors.StateSpaceError;
import arcade.modelchecker.FormulaStatus;
import arcade.simulator.Simulator;
import arcade.statespace.elements.State;
import arcade.statespace.storage.MemoryStorage;
import arcade.statespace.storage.StateSpaceStorage;
import arcade.util.AbstractModelObject;

/**
 * Stores states keyed by name, where a name is a state hash resolved by probing, and keeps
 * exploration statistics.
 */
public class StateSpace extends AbstractModelObject {

    /**
     * Name 0 means "no state"; calcHash and probeNext keep real names away from it.
     */
    public static final long     INVALID_STATE = 0;

    protected long                initialStateName = INVALID_STATE;
    protected StateSpaceStorage storage;
    
    protected long              nrOfMaximumStatesOpened;
    protected long              nrOfRevisits;
    protected long              nrOfStatesCreated;
    protected long              nrOfStatesOpen;
    protected long              nrOfStatesStored;
    protected long              nrOfTransitions;
    protected long              sizeOfStateSpace;

    private SuccessorBuilder    successorBuilder;

    public Simulator            simulator;

    protected HashStructure     hashStructure;

    /**
     * Uses one node and one thread; only the part count is configurable. Successors come from
     * single simulator steps.
     */
    public StateSpace(Simulator simulator, int nrOfHashstructureParts) {
        this.simulator = simulator;
        hashStructure = new HashStructure();
        hashStructure.setNumberOfParts(nrOfHashstructureParts);
        this.storage = new MemoryStorage(hashStructure);
        this.successorBuilder = new SuccessorBuilderSingle();
    }

    public final boolean areSuccessorStatesCreated(long stateName) {
        return getState(stateName).areSuccessorStatesCreated();
    }

    /**
     * clears all States in the State Space. Use with care.
     */
    public void clearStates() {
        // The statistics counters are not reset here.
        storage.clearStates();
        this.initialStateName=INVALID_STATE;
    }

    
    public void doMemTest() {
        sizeOfStateSpace = storage.getStateSpaceSize();
    }

    /**
     * changes the initial state to the refined one
     * 
     * @param refinedInitialStateName
     *            the new name of the initial state
     */
    public void changeInitialStateToRefinedOne(long refinedInitialStateName) {
        // The name is not checked against storage.
        this.initialStateName = refinedInitialStateName;
    }

    /**
     * Successors are built at most once per state; later calls return the stored names.
     */
    public long[] generateAndGetSuccessors(long stateName) {

    	State s=this.getState(stateName);
    	if (!s.areSuccessorStatesCreated()){
    		addStatesToStateSpace(s,successorBuilder.buildSuccessors(simulator, s));
    	}
        
    	return s.getSuccessors();
    }
    
   

    final public State[] generateSuccessors(State state) {
        return successorBuilder.buildSuccessors(simulator, state);
    }

    /**
     * Before initialization this falls back to the simulator's initial state, which is not stored.
     */
    public State getInitialState() {
        if (initialStateName != INVALID_STATE) {
            return this.getState(initialStateName);
        }
        return simulator.getInitialState();
    }

    public final long getInitialStateName(){
        return this.initialStateName;
    }
    
    public final long getNumberOfMaximumStatesOpened() {
        return nrOfMaximumStatesOpened;
    }

    public final long getNumberOfRevisits() {
        return nrOfRevisits;
    }

    public final long getNumberOfStatesCreated() {
        return nrOfStatesCreated;
    }

    public final long getNumberOfStatesOpen() {
        return nrOfStatesOpen;
    }

    public final long getNumberOfStatesStored() {
        return nrOfStatesStored;
    }

    public final long getNumberOfTransitions() {
        return nrOfTransitions;
    }

    public final long getSizeOfStateSpace() {
        return sizeOfStateSpace;
    }

    public State getState(long name) {
        return storage.getState(name);
    }

    public final FormulaStatus getSubformulaStatus(long stateName,
            int formulaIndex) {

        return getState(stateName).getSubformulaStatus(formulaIndex);
    }

    @Deprecated
    public final long[] getSuccessors(long stateName) {
        State state = getState(stateName);
        return state.getSuccessors();
    }

    public void setFormulaStatus(long stateName, int formulaIndex,
            FormulaStatus value) {
        State state = getState(stateName);
        state.setFormulaStatus(formulaIndex, value);
    }

    /**
     * nrOfMaximumStatesOpened keeps the highest value ever passed in.
     */
    public final void setNumberOfStatesOpen(long open) {
        nrOfStatesOpen = open;
        if (open > nrOfMaximumStatesOpened) {
            nrOfMaximumStatesOpened = open;
        }
    }

    /**
     * Calculates the Hash value of a State and stores the value in the
     * simulatorstate.
     * 
     * @param simState
     *            the State to be hashed
     * @return true if no identical state is found in the state space, false if
     *         the same state is already existing
     */
    protected final boolean calculateHashResult(State simState) {
        return calculateHashResult(simState, simState.calcHash());
    }

    abstract static class SuccessorBuilder {

        abstract State[] buildSuccessors(Simulator simulator, State state);

    }

    static class SuccessorBuilderSingle extends SuccessorBuilder {

        @Override
        State[] buildSuccessors(Simulator simulator, State state) {
            return simulator.step(state);
        }

    }

    static class SuccessorBuilderDynamicPathReduction extends SuccessorBuilder {

        @Override
        State[] buildSuccessors(Simulator simulator, State state) {
            return simulator.stepUntilLoopStateOrChangedAtomic(state);
        }

    }


    /**
     * Only the first call is accepted. The name is settled by probing before the state is stored,
     * so it cannot clash with an existing slot.
     */
    public long initializeStateSpace(State initialState) {
        if (initialStateName == INVALID_STATE) {

            calculateHashResult(initialState);
            this.initialStateName = initialState.getName();

            storage.addState(initialState);

            nrOfStatesStored++;
            nrOfStatesCreated++;
            return initialState.getName();
        }
        throw new StateSpaceError("Second call to initialize state space.");
    }

    /**
     * Precondition: the source's successors are not built yet. Every entry of dataState counts as
     * created and as a transition, duplicates included. An entry equal to an earlier one, even
     * within this same array, counts as a revisit, and its name appears again in successors.
     */
    public void addStatesToStateSpace(State sourceState, State[] dataState) {

        assert !sourceState.areSuccessorStatesCreated();
        long[] successors = new long[dataState.length];

        nrOfStatesCreated += dataState.length;

        int i = 0;
        for (State h : dataState) {

            boolean isNewState = calculateHashResult(h);
            long name = h.getName();


            successors[i++] = name;

            if (isNewState) {
                // Adding a new state means increase stored states and set
                // transitions to this by one
            	storage.addState(h);
            	
                nrOfTransitions++;
                nrOfStatesStored++;

            } else {
                // State is existing, so we can not create a new state only a
                // link to the existing one

                // only increases transition by one
                nrOfTransitions++;
                nrOfRevisits++;
            }
        }
        sourceState.setSuccessors(successors);

    }

    

    /**
     * Calculates the Hash value of a State and stores the value in the
     * simulatorstate.
     * 
     * @param simState
     *            the State to be hashed
     * @param hash
     *            hash value to be used
     * @return true if no identical state is found in the state space, false if
     *         the same state is already existing
     */
    private final boolean calculateHashResult(State simState, long hash) {
        // Open addressing: probes from hash until an equal state is found (its name is reused,
        // returns false) or a slot is empty (the name is free, returns true). Lookup stops at the
        // first empty slot, so slots along a probe chain must stay filled.
        int probe = 0;

        State collidingState = null;
        while ((collidingState = getState(hash)) != null) {

            if (collidingState.equals(simState)) {
                simState.setName(hash);
                return false;
            }
            probe++;
            hash = hashStructure.probeNext(hash, probe);
        }

        simState.setName(hash);
        return true;
    }

}
