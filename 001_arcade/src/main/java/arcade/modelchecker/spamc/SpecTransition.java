/*
 * A directed, proposition-labelled edge between two SpecStates of one automaton. Constructing it
 * registers the edge in the source's outgoing list and the target's incoming list. The source and
 * target indices start at 0 and are set separately. A null sourceConnection marks the self loop
 * that SpecAutomaton generates itself.
 */
package arcade.modelchecker.spamc;

import arcade.parser.ctl.parsetree.CtlFormula;

public class SpecTransition {
    private SpecState source;
    private SpecState target;
    private CtlFormula proposition;
    private int sourceIndex;
    private int targetIndex;
    private int automatonIndex;
    /**
     * Stays null for generated self loops. Every other transition gets the SpaConnection it was
     * parsed from.
     */
    private SpaConnection sourceConnection = null;

    public SpaConnection getSourceConnection() {
        return sourceConnection;
    }
    public void setSourceConnection(SpaConnection sourceConnection) {
        this.sourceConnection = sourceConnection;
    }
    
    /**
     * Registering with both endpoints here means every constructed transition is immediately
     * reachable from its states, with no separate add call needed.
     */
    public SpecTransition(SpecState source, SpecState target, CtlFormula proposition, int automatonIndex) {
        this.source = source;
        this.target = target;
        this.proposition = proposition;
        this.automatonIndex = automatonIndex;
        
        source.addOutgoingTransition(this);
        target.addIncomingTransition(this);
    }

    public SpecState getSource() {
        return source;
    }

    public SpecState getTarget() {
        return target;
    }

    public CtlFormula getProposition() {
        return proposition;
    }    
    
    /**
     * Compares state objects by reference, so it is true for both explicit and generated self
     * loops.
     */
    public boolean isLoop() {
        if (source == target) {
            return true;
        }
        return false;
    }
    
    public void setSourceIndex (int sourceIndex) {
        this.sourceIndex = sourceIndex;
    }
    
    public void setTargetIndex (int targetIndex) {
        this.targetIndex = targetIndex;
    }
    
    public int getSourceIndex () {
        return sourceIndex;
    }
    
    public int getTargetIndex () {
        return targetIndex;
    }
    
    public int getAutomatonIndex () {
        return automatonIndex;
    }
    
    
    /**
     * Relies on SpecAutomaton setting a source connection on every transition except the generated
     * self loops.
     */
    public boolean isImplicitSelfLoop() {
        if (sourceConnection == null)
            return true;
        return false;
    }
    
    @Override
    public String toString() {
        return toDot();
    }
    
    /**
     * Produces one Graphviz edge line, for example "V0" -> "V1" [label="(x) & (b)"]. It uses the
     * stored indices rather than the state objects.
     */
    public String toDot () {
        return new StringBuilder("\"V").append(this.getSourceIndex()).append("\" -> \"V")
                                            .append(this.getTargetIndex()).append("\" [label=\"")
                                            .append(this.getProposition().getFormulaString()).append("\"]\n")
                                            .toString();
    }
}
