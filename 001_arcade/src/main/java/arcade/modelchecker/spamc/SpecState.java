/*
 * Holds one automaton state: its index, parsed invariant, initial/accepting/alarm/hot flags, and
 * the transitions touching it. The transition lists are filled only by the SpecTransition
 * constructor. The getters hand out the live lists, so callers see and can change the state's real
 * edges.
 */
package arcade.modelchecker.spamc;

import arcade.parser.ctl.parsetree.CtlFormula;

import java.util.ArrayList;

public class SpecState {
    private ArrayList<SpecTransition> incomingTransitions;
    private ArrayList<SpecTransition> outgoingTransitions;
    
    private int index;
    private boolean isInitial = false;
    private boolean isAccepting = false;
    private boolean isAlarm = false;
    private boolean isHot = false;

    /**
     * Parsed invariant formula. SpecAutomaton also stores the source text on it.
     */
    private CtlFormula invariant = null;

    public SpecState(int index, CtlFormula invariant) {
        this.incomingTransitions = new ArrayList<SpecTransition>();
        this.outgoingTransitions = new ArrayList<SpecTransition>();
        this.index = index;
        this.invariant = invariant;
    }

    public void addIncomingTransition(SpecTransition transition) {
        this.incomingTransitions.add(transition);
    }

    public void addOutgoingTransition(SpecTransition transition) {
        this.outgoingTransitions.add(transition);
    }

    public ArrayList<SpecTransition> getIncomingTransitions() {
        return this.incomingTransitions;
    }

    /**
     * Returns the list itself, not a copy. SpecAutomaton.getOutgoingTransitions depends on it
     * holding every edge created from this state.
     */
    public ArrayList<SpecTransition> getOutgoingTransitions() {
        return this.outgoingTransitions;
    }

    public boolean isInitial() {
        return isInitial;
    }

    public void setInitial(boolean isInitial) {
        this.isInitial = isInitial;
    }

    public boolean isAccepting() {
        return isAccepting;
    }

    public void setAccepting(boolean isAccepting) {
        this.isAccepting = isAccepting;
    }

    public boolean isAlarm() {
        return isAlarm;
    }

    public void setAlarm(boolean isAlarm) {
        this.isAlarm = isAlarm;
    }
    
    public boolean isHot() {
        return isHot;
    }
    
    /**
     * isHot defaults to false and changes only through this setter.
     */
    public void setHot(boolean isHot) {
        this.isHot = isHot;
    }

    public int getIndex() {
        return index;
    }

    public CtlFormula getInvariant() {
        return invariant;
    }
}
