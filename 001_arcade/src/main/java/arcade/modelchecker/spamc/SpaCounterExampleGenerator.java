/*
 * Searches the product of the model's state space and all inner automata of a conjunction spec
 * automaton depth-first for a path ending in a stopping product state, then replays that path
 * through a simulator into a counterexample state space. A product state pairs a model state name
 * with the combined active-state bitset from getOriginalActiveStates, and translatedActiveStates
 * splits it back into one bitset per automaton. Successor active states are the targets of
 * outgoing transitions whose propositions hold in the successor, keeping only those of least
 * priority. The bitset of each path state is kept for later lookup.
 */
package arcade.modelchecker.spamc;

import arcade.modelchecker.FormulaStatus;
import arcade.modelchecker.onthefly.CounterExampleGenerator;
import arcade.parser.ctl.parsetree.CtlSubformula;
import arcade.simulator.Simulator;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.StateSpace;
import arcade.statespace.elements.State;

import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class SpaCounterExampleGenerator extends CounterExampleGenerator {
    /**
     * Maps each counterexample state name, as given by stateNamesMap, to the combined active-state
     * bitset of the product state it was built from; filled only by generateCounterexample.
     */
    private Map<Long, BitSet> statesOfProductTrace = new HashMap<>();
    private ConjunctionSpecAutomaton specAutomaton;

    public SpaCounterExampleGenerator(final StateSpace stateSpace, final ConjunctionSpecAutomaton automaton) {
        super(stateSpace);
        specAutomaton = automaton;
    }

    /**
     * Generate a counterexample using the given hardware simulator.
     * 
     * @param sim
     *            Simulator instance to generate counterexample
     * @return counterexample Counter Example State Space
     */
    @Override
    public CounterExampleStateSpace generateCounterexample(final Simulator sim) {
        CounterExampleStateSpace counterExampleStateSpace = new CounterExampleStateSpace(sim);

        // Holds open product states; an entry stays here while it is on the current path, so the
        // top is also the deepest path element.
        final Stack<AbstractMap.SimpleEntry<Long, BitSet>> stack = new Stack<>();
        // Holds the current path from the initial product state; backtracking trims its tail in
        // step with the stack.
        final ArrayDeque<AbstractMap.SimpleEntry<Long, BitSet>> counterExampleQueue = new ArrayDeque<>();

        AbstractMap.SimpleEntry<Long, BitSet> syncProductState;
        long[] successorNames;
        State sourceState;

        // Entries compare by model state name and bitset, so one model state may be visited once
        // per distinct set of active automaton states.
        final HashSet<AbstractMap.SimpleEntry<Long, BitSet>> visitedStates = new HashSet<>();
        boolean done = false;

        List<SpecAutomaton> automatas = specAutomaton.getInnerAutomata();

        // init current spa states from initial state
        BitSet[] currentSpaStates = new BitSet[automatas.size()];
        // Each automaton starts in all of its initial states, before any model state is read.
        for (int i = 0; i < automatas.size(); i++) {
            final SpecAutomaton automaton = automatas.get(i);
            currentSpaStates[i] = new BitSet(automaton.getNumberOfStates());

            for (int j = 0; j < automaton.getInitialStates().size(); j++) {
                currentSpaStates[i].set(automaton.getInitialStates().get(j));
            }
        }

        State state = stateSpace.getInitialState();
        // The initial product state uses the targets of enabled least-priority transitions out of
        // those initial states, judged on the initial model state.
        BitSet[] activeSpaStates = computeActiveSpaStates(currentSpaStates, state);

        syncProductState = new AbstractMap.SimpleEntry<>(state.getName(),
                specAutomaton.getOriginalActiveStates(activeSpaStates));
        stack.push(syncProductState);

        while (!stack.empty() && !done) {
            // Peek rather than pop: the entry leaves the stack only when backtracking removes it
            // together with the path tail.
            syncProductState = stack.peek();
            state = getState(syncProductState.getKey());

            counterExampleQueue.add(syncProductState);

            boolean backtrack = true;
            successorNames = state.getSuccessors();

            // Transitions come from the current product state's active states before
            // activeSpaStates is reassigned per successor, so every successor steps from the same
            // source sets.
            activeSpaStates = specAutomaton.translatedActiveStates(syncProductState.getValue());
            List<List<SpecTransition>> transitions = getTransitions(activeSpaStates);

            // check termination condition
            if (specAutomaton.isUniversal()) {
                // Universal case: stop once any automaton has no active state left or reaches an
                // alarm state.
                done = false;
                for (int i = 0; i < automatas.size(); i++) {
                    final SpecAutomaton automaton = automatas.get(i);
                    done |= activeSpaStates[i].isEmpty()
                            || automaton.getAlarmStatesBitSet().intersects(activeSpaStates[i]);
                }
            } else {
                // Otherwise stop when every automaton has an accepting state active, or when any
                // automaton has no active state.
                done = true;
                boolean dead = false;
                for (int i = 0; i < automatas.size(); i++) {
                    done &= automatas.get(i).getAcceptingStatesBitSet().intersects(activeSpaStates[i]);
                    dead |= activeSpaStates[i].isEmpty();
                }
                if (dead) {
                    done = true;
                }
            }

            if (!done) {
                for (long successorName : successorNames) {
                    final State successorState = getState(successorName);
                    for (int i = 0; i < automatas.size(); i++) {
                        final SpecAutomaton automaton = automatas.get(i);
                        activeSpaStates[i] = new BitSet(automaton.getNumberOfStates());
                    }
                    activeSpaStates = computeActiveSpaStates(successorState, transitions);

                    AbstractMap.SimpleEntry<Long, BitSet> succSyncProductState = new AbstractMap.SimpleEntry<>(
                            successorState.getName(), specAutomaton.getOriginalActiveStates(activeSpaStates));

                    // Outside the universal case, a successor with no active automaton state at
                    // all is never pushed or marked visited.
                    final boolean ignoreSuccSyncProductState = !specAutomaton.isUniversal()
                            && succSyncProductState.getValue().isEmpty();
                    if (!visitedStates.contains(succSyncProductState) && !ignoreSuccSyncProductState) {
                        visitedStates.add(succSyncProductState);
                        stack.push(succSyncProductState);
                        backtrack = false;
                    }
                }

                // No unvisited successor was pushed: pop every stack entry equal to the path's
                // last element. Example: stack [A,B,C] and path [A,C]; C leaves both, giving stack
                // [A,B] and path [A], and B is appended next.
                if (backtrack) {
                    while (stack.size() > 0 && stack.peek().equals(counterExampleQueue.getLast())) {
                        stack.pop();
                        counterExampleQueue.removeLast();
                    }
                }
            }
        }

        State destState;
        sourceState = null;
        Map<Long, Long> stateNamesMap = new HashMap<>();
        // Walks the path in order; the first call gets a null source, then each step links the
        // previous model state to the next.
        for (AbstractMap.SimpleEntry<Long, BitSet> aCounterExampleQueue : counterExampleQueue) {
            destState = stateSpace.getState(aCounterExampleQueue.getKey());
            addCounterExamplePath(counterExampleStateSpace, sim, stateNamesMap, sourceState, destState, -1);
            sourceState = destState;

            // Keyed by the name stateNamesMap holds for the model state after
            // addCounterExamplePath, not by the original name.
            statesOfProductTrace.put(stateNamesMap.get(aCounterExampleQueue.getKey()),
                    aCounterExampleQueue.getValue());
        }

        return counterExampleStateSpace;
    }

    public Map<Long, BitSet> getStatesOfProductTrace() {
        return statesOfProductTrace;
    }

    /*
     * Helper function
     */
    private BitSet[] computeActiveSpaStates(final BitSet[] currentSpaStates, final State state) {
        return computeActiveSpaStates(state, getTransitions(currentSpaStates));
    }

    /**
     * Returns one bitset per inner automaton; an automaton none of whose transitions hold in state
     * gets an empty set.
     */
    private BitSet[] computeActiveSpaStates(final State state, final List<List<SpecTransition>> transitions) {
        final List<SpecAutomaton> automata = specAutomaton.getInnerAutomata();
        BitSet[] activeSpaStates = new BitSet[automata.size()];

        for (int i = 0; i < automata.size(); i++) {
            final SpecAutomaton automaton = automata.get(i);

            // First pass finds the least priority among transitions whose proposition root is true
            // in state, read from the state's stored subformula status rather than evaluated.
            // Example: true transitions with priorities 2, 0 and 0 give 0, so the second pass
            // keeps only the two with priority 0.
            int priority = Integer.MAX_VALUE;
            for (final SpecTransition transition : transitions.get(i)) {
                final CtlSubformula node = transition.getProposition().getCTLTreeRootNode();
                final FormulaStatus result = state.getSubformulaStatus(automaton.getNewSubformulaID(node));
                if (result.isTrue()) {
                    priority = Math.min(priority, automaton.getPriority(transition.getProposition()));
                }
            }

            // Collect all enabled transitions with smallest priority
            activeSpaStates[i] = new BitSet(automaton.getNumberOfStates());
            for (final SpecTransition transition : transitions.get(i)) {
                final CtlSubformula node = transition.getProposition().getCTLTreeRootNode();
                final FormulaStatus result = state.getSubformulaStatus(automaton.getNewSubformulaID(node));
                if (result.isTrue() && automaton.getPriority(transition.getProposition()) == priority) {
                    activeSpaStates[i].set(transition.getTarget().getIndex());
                }
            }
        }

        return activeSpaStates;
    }

    /**
     * Lists, per inner automaton, the outgoing transitions of the states set in that automaton's
     * bitset; index i of the result matches index i of the input.
     */
    private List<List<SpecTransition>> getTransitions(final BitSet[] currentSpaStates) {
        final List<SpecAutomaton> automata = specAutomaton.getInnerAutomata();

        List<List<SpecTransition>> transitions = new ArrayList<>(automata.size());
        for (int i = 0; i < automata.size(); i++) {
            transitions.add(new ArrayList<>());
        }

        for (int i = 0; i < automata.size(); i++) {
            transitions.set(i, automata.get(i).getOutgoingTransitions(currentSpaStates[i]));
        }

        return transitions;
    }
}
