package arcade.modelchecker.spamc;

import arcade.errors.ModelCheckingError;
import arcade.modelchecker.FormulaStatus;
import arcade.modelchecker.onthefly.ModelChecker;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.parser.ctl.parsetree.CtlSubformula;
import arcade.statespace.StateSpace;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Checks the conjunction of SPAs against a system model.
 * 
 */
public class SpaBasedModelChecker implements ModelChecker<CtlFormula> {

    private final StateSpace stateSpace;
    private final ConjunctionSpecAutomaton specAutomaton;
    /**
     * Maps each fired, non-implicit-self-loop transition to true. Unfired ones get false only when
     * the search runs to exhaustion; an early TRUE or FALSE return leaves them absent.
     */
    private Map<SpecTransition, Boolean> transitionUsage;

    /**
     * Creates a new model checker from a state space and a SPA.
     * 
     * @param stateSpace
     *            never {@code null}.
     * @param specAutomaton
     *            never {@code null}.
     */
    public SpaBasedModelChecker(final StateSpace stateSpace, final ConjunctionSpecAutomaton specAutomaton) {
        this.specAutomaton = specAutomaton;
        this.stateSpace = stateSpace;

        this.transitionUsage = new HashMap<>();
    }

    /**
     * Helper method to avoid running multiple times over available transitions.
     * 
     * @param state
     * @param transitions
     * @param activeSpaStates
     * @param automaton
     */
    private void computeActiveSpaSates(long state, List<SpecTransition> transitions, BitSet activeSpaStates,
            SpecAutomaton automaton) {
        // A lower number takes precedence. If no proposition holds, priority stays
        // Integer.MAX_VALUE and no bit is set. Example: enabled transitions with priorities 1, 1
        // and 3 set only the two priority-1 targets.
        int priority = Integer.MAX_VALUE;

        // compute the priority of active transitions for automaton
        for (SpecTransition transition : transitions) {
            final CtlSubformula node = transition.getProposition().getCTLTreeRootNode();
            // check stores NOT and AND results in the state space, so the second pass mostly reads
            // child values stored by the first.
            final FormulaStatus result = check(state, node, automaton);
            if (result.isTrue()) {
                priority = Math.min(priority, automaton.getPriority(transition.getProposition()));
            }
        }

        // active states are the ones with smallest priority fulfilled
        for (SpecTransition transition : transitions) {
            final CtlSubformula node = transition.getProposition().getCTLTreeRootNode();
            final FormulaStatus result = check(state, node, automaton);
            if (result.isTrue() && automaton.getPriority(transition.getProposition()) == priority) {
                // Bits are only ever set here, never cleared, so callers must pass a fresh or
                // empty bitset.
                activeSpaStates.set(transition.getTarget().getIndex());
                if (!transition.isImplicitSelfLoop() && !transitionUsage.containsKey(transition)) {
                    transitionUsage.put(transition, true);
                }
            }
        }
    }

    /**
     *
     * Implements a simple reachability search over the synchronous product of
     * the system model and the specification automata.
     *
     * @return TRUE, if all specifications are satisfied in the system, FALSE if
     *         one ore more specification are violated.
     * @throws InterruptedException
     *             if the model checking thread was interrupted.
     */
    private FormulaStatus simpleReachabilityCheck() throws InterruptedException {
        // Depth-first search over product states, each a pair of model state name and combined
        // active SPA states.
        final Stack<AbstractMap.SimpleEntry<Long, BitSet>> stack = new Stack<>();
        final List<SpecAutomaton> automata = specAutomaton.getInnerAutomata();
        
        // defines a bitset for every SPA
        BitSet[] activeSpaStates = new BitSet[automata.size()];
        
        for (int i = 0; i < automata.size(); i++) {
            activeSpaStates[i] = new BitSet(automata.get(i).getNumberOfStates());
        }

        // list that contains all outgoing transitions for every SPA aka all successor SPA states
        List<List<SpecTransition>> succSpaStates = new ArrayList<>(automata.size());
        for (int i = 0; i < automata.size(); i++) {
            succSpaStates.add(new ArrayList<SpecTransition>());
        }

        long state = stateSpace.initializeStateSpace(stateSpace.getInitialState());

        // The same three tests are repeated for every successor below. For each automaton: in
        // universal mode an active alarm state fails, and an empty active set fails in either
        // mode. If every automaton has an active accepting state, the result is TRUE.
        boolean wereAllStatesAccepting = true;
        for (int i = 0; i < automata.size(); i++) {
            BitSet currentSpaStates = new BitSet(automata.get(i).getNumberOfStates());
            
            for (int j = 0; j < automata.get(i).getInitialStates().size(); j++) {
                currentSpaStates.set(automata.get(i).getInitialStates().get(j));
            }

            // get all outgoing transitions from SPA[i]
            succSpaStates.set(i, automata.get(i).getOutgoingTransitions(currentSpaStates));

            computeActiveSpaSates(state, succSpaStates.get(i), activeSpaStates[i], automata.get(i));

            if (specAutomaton.isUniversal()
                    && automata.get(i).getAlarmStatesBitSet().intersects(activeSpaStates[i])) {
                return FormulaStatus.FALSE;
            }

            if (activeSpaStates[i].isEmpty()) {
                return FormulaStatus.FALSE;
            }

            if (!automata.get(i).getAcceptingStatesBitSet().intersects(activeSpaStates[i])) {
                wereAllStatesAccepting = false;
            }
        }
        if (wereAllStatesAccepting) {
            return FormulaStatus.TRUE;
        }

        // SimpleEntry equality compares both the state name and the bitset, so the visited set
        // distinguishes one model state under different SPA configurations.
        AbstractMap.SimpleEntry<Long, BitSet> syncProductState = new AbstractMap.SimpleEntry<>(
                state, specAutomaton.getOriginalActiveStates(activeSpaStates));
        
        // contains the sync. product state tuple aka [stateName,active SPA states]
        stack.push(syncProductState);
        
        // The initial product state is never added here, so reaching it again pushes it once more.
        final HashSet<AbstractMap.SimpleEntry<Long, BitSet>> visitedStates = new HashSet<>();

        long[] successors;
        while (!stack.empty()) {
            // uses the previously created tuple
            syncProductState = stack.pop();

            // generate successors of the current model state
            successors = stateSpace.generateAndGetSuccessors(syncProductState.getKey());

            // get the last active SPA states aka current states
            activeSpaStates = specAutomaton.translatedActiveStates(syncProductState.getValue());

            // Outgoing transitions depend only on the popped state's SPA states, so they are
            // computed once and shared by all its successors.
            for (int i = 0; i < activeSpaStates.length; i++) {
                succSpaStates.set(i, automata.get(i).getOutgoingTransitions(activeSpaStates[i]));
            }

            // Pushing in reverse leaves the first successor on top, so it is explored first.
            for (int i = successors.length - 1; i >= 0; --i) {
                // Thread.interrupted() clears the flag while checking it.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                // state = successor
                state = successors[i];
                
                for (int j = 0; j < activeSpaStates.length; j++) {
                    final SpecAutomaton automaton = automata.get(j);
                    // Replaced per successor because computeActiveSpaSates only sets bits; reusing
                    // the array would merge successors' results.
                    activeSpaStates[j] = new BitSet(automaton.getNumberOfStates());

                    computeActiveSpaSates(state, succSpaStates.get(j), activeSpaStates[j], automaton);
                }

                AbstractMap.SimpleEntry<Long, BitSet> succSyncProductState = new AbstractMap.SimpleEntry<>(
                        state, specAutomaton.getOriginalActiveStates(activeSpaStates));

                wereAllStatesAccepting = true;
                for (int k = 0; k < automata.size(); k++) {
                    SpecAutomaton automaton = automata.get(k);
                    if (specAutomaton.isUniversal()
                            && automaton.getAlarmStatesBitSet().intersects(activeSpaStates[k])) {
                        return FormulaStatus.FALSE;
                    }

                    if (activeSpaStates[k].isEmpty()) {
                        return FormulaStatus.FALSE;
                    }

                    if (!automaton.getAcceptingStatesBitSet().intersects(activeSpaStates[k])) {
                        wereAllStatesAccepting = false;
                    }
                }
                if (wereAllStatesAccepting) {
                    return FormulaStatus.TRUE;
                }

                // In existential mode an empty combined set is not explored further.
                final boolean ignoreSuccSyncProductState = !specAutomaton.isUniversal()
                        && succSyncProductState.getValue().isEmpty();
                if (!visitedStates.contains(succSyncProductState) && !ignoreSuccSyncProductState) {
                    visitedStates.add(succSyncProductState);
                    stack.push(succSyncProductState);
                }
            }
            // Reports the current frontier size to the state space after each expansion.
            stateSpace.setNumberOfStatesOpen(stack.size());
        }

        // add unused transitions after model checking
        for (SpecAutomaton a : automata) {
            for (SpecTransition t : a.getAllTransitions()) {
                if (!transitionUsage.containsKey(t) && !t.isImplicitSelfLoop()) {
                    transitionUsage.put(t, false);
                }
            }
        }

        // If all states were pushed and none was found accepting from an
        // universal specification, this is a witness
        if (specAutomaton.isUniversal()) {
            return FormulaStatus.TRUE;
        }
        return FormulaStatus.FALSE;
    }

    /**
     * Method for (triggering) model checking.
     * 
     * @return the result of the model checking: true if the specification
     *         holds, false otherwise.
     * @throws InterruptedException
     *             if the model checking thread was interrupted by an other
     *             thread.
     */
    @Override
    public FormulaStatus doModelChecking() throws InterruptedException {
        return simpleReachabilityCheck();
    }

    /**
     * Checks an automaton from a certain node and a state name.
     * 
     * @param stateName
     *            the state to check.
     * @param node
     *            never {@code null}.
     * @return the status of the node.
     */
    protected final FormulaStatus check(final long stateName, final CtlSubformula node, final SpecAutomaton automaton) {
        // Only NOT, AND and ATOMIC nodes are supported. Atomic values must already be stored in
        // the state space; otherwise a ModelCheckingError is thrown.
        switch (node.type) {
        case NOT:
            return checkNot(stateName, node, automaton);
        case AND:
            return checkAnd(stateName, node, automaton);
        case ATOMIC: {
            final int subFormulaID = automaton.getNewSubformulaID(node);
            FormulaStatus formulaValue = stateSpace.getSubformulaStatus(stateName, subFormulaID);
            if (formulaValue.isKnown()) {
                return formulaValue;
            }
            throw new ModelCheckingError("Atomic Node visited and formula value not known.");
        }
        default:
            throw new ModelCheckingError("Invalid CTL-Node type: " + node.type.toString());
        }
    }

    /**
     * Uses the stored child status when known and records this node's result under its own
     * subformula ID. Any child value that is not true yields TRUE.
     */
    private FormulaStatus checkNot(final long stateName, final CtlSubformula node, final SpecAutomaton automaton) {
        final CtlSubformula child = node.leftChild;
        final int subFormulaID = automaton.getNewSubformulaID(node);
        final int childSubFormulaID = automaton.getNewSubformulaID(child);
        FormulaStatus formulaValue = stateSpace.getSubformulaStatus(stateName, childSubFormulaID);
        if (!formulaValue.isKnown()) {
            formulaValue = check(stateName, child, automaton);
        }
        if (formulaValue.isTrue()) {
            stateSpace.setFormulaStatus(stateName, subFormulaID, FormulaStatus.FALSE);
            return FormulaStatus.FALSE;
        }
        stateSpace.setFormulaStatus(stateName, subFormulaID, FormulaStatus.TRUE);
        return FormulaStatus.TRUE;
    }

    /**
     * Short-circuits: the right child is neither read nor evaluated when the left child is false.
     */
    private FormulaStatus checkAnd(final long stateName, final CtlSubformula node, final SpecAutomaton automaton) {
        final CtlSubformula leftChild = node.leftChild;
        final int subFormulaID = automaton.getNewSubformulaID(node);
        final int leftChildSubFormulaID = automaton.getNewSubformulaID(leftChild);
        FormulaStatus formulaValue = stateSpace.getSubformulaStatus(stateName, leftChildSubFormulaID);
        if (!formulaValue.isKnown()) {
            formulaValue = check(stateName, leftChild, automaton);
        }
        if (formulaValue.isFalse()) {
            stateSpace.setFormulaStatus(stateName, subFormulaID, FormulaStatus.FALSE);
            return FormulaStatus.FALSE;
        }

        final CtlSubformula rightChild = node.rightChild;
        final int rightChildSubFormulaID = automaton.getNewSubformulaID(rightChild);
        formulaValue = stateSpace.getSubformulaStatus(stateName, rightChildSubFormulaID);
        if (!formulaValue.isKnown()) {
            formulaValue = check(stateName, rightChild, automaton);
        }
        if (formulaValue.isFalse()) {
            stateSpace.setFormulaStatus(stateName, subFormulaID, FormulaStatus.FALSE);
            return FormulaStatus.FALSE;
        }
        stateSpace.setFormulaStatus(stateName, subFormulaID, FormulaStatus.TRUE);
        return FormulaStatus.TRUE;
    }

    /**
     * Returns the live map, which is still filled while checking runs.
     */
    public Map<SpecTransition, Boolean> getTransitionUsage() {
        return transitionUsage;
    }
}
