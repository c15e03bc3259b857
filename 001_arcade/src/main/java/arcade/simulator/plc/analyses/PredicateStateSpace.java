/*
 * Checks an invariant formula on a PLC program by predicate abstraction, refining the abstraction
 * whenever a violating path turns out to be spurious. A tree of state predicates under root sorts
 * concrete hardware states into leaves, and a breadth-first search from the initial predicate
 * steps the simulator over those leaves, evaluating the formula on each newly found one. A
 * violating path is replayed backwards, and the first step for which the simulator reports a lemma
 * is split, after which the search is rerun. A path with no lemma, found by a search from the real
 * initial state, is copied into the state space as the counterexample. The simulator's hardware is
 * shared: each conversion overwrites it, so a state must be restored before a lookup.
 */
package arcade.simulator.plc.analyses;

import arcade.core.Ternary;
import arcade.errors.ModelCheckingError;
import arcade.modelchecker.Formula;
import arcade.modelchecker.FormulaStatus;
import arcade.modelchecker.atomics.Atomic;
import arcade.modelchecker.onthefly.ModelChecker;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.parser.ctl.parsetree.CtlSubformula;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.simulator.plc.splitter.Lemmata;
import arcade.simulator.plc.splitter.PlcSplitter;
import arcade.simulator.plc.splitter.Predicate;
import arcade.simulator.plc.splitter.RefineReason;
import arcade.statespace.StateSpace;
import arcade.statespace.elements.State;
import arcade.util.ArrayUtil;
import arcade.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class PredicateStateSpace implements ModelChecker<CtlFormula> {
    /**
     * Tree of predicates that every lookup, split, clean-up and traversal goes through, so
     * refinements made in one round stay in effect for later rounds.
     */
    StatePredicate root = null;
    StatePredicate initialStatePredicate;
    /**
     * Concrete start state; a search that begins here is the only kind whose spurious-free path is
     * accepted as real.
     */
    State initialState;
    PlcGenericSimulator sim;
    AbstractValue abstractionDomain;
    Formula formula;
    StateSpace stateSpace;

    public PredicateStateSpace(StateSpace stateSpace, PlcGenericSimulator sim, Formula formula) {
        this.sim = sim;
        // Atomics are evaluated in this domain, which decides whether a predicate settles them or
        // needs a split.
        abstractionDomain = sim.getHardware().getAbstractionDomain();
        root = new StatePredicate.Root();
        this.formula = formula;
        this.stateSpace = stateSpace;
    }

    /**
     * Links a visited predicate to the one it was reached from, so a path can be rebuilt by
     * following predecessors back to the null at the search start.
     */
    private class StatePredicateWithPredecessor {
        StatePredicate statePredicate;
        StatePredicateWithPredecessor predecessor;

        public StatePredicateWithPredecessor(StatePredicate statePredicate, StatePredicateWithPredecessor predecessor) {
            this.statePredicate = statePredicate;
            this.predecessor = predecessor;
        }
    }


    // Returns null, if no counterexample exists.
    // Otherwise, the counterexample will be returned, starting at the initial state predicate
    private LinkedList<StatePredicate> checkInvariant(StatePredicate initialStatePredicate, boolean onlyCounterexample) {
        // Despite its name this is a FIFO queue, so predicates are expanded level by level from
        // the start predicate.
        Queue<StatePredicateWithPredecessor> stack = new LinkedList<StatePredicateWithPredecessor>();
        stack.add(new StatePredicateWithPredecessor(initialStatePredicate, null));

        // The whole formula tree is evaluated on each successor, so it may only contain NOT, AND
        // and atomic nodes, or check throws.
        CtlSubformula node = ((CtlFormula) formula).getCTLTreeRootNode();

        while (!stack.isEmpty()) {
            StatePredicateWithPredecessor current = stack.remove();
            // Stepping works on concrete hardware, so the abstract predicate is first written into
            // the hardware and snapshotted.
            State currentState = statePredicateToState(current.statePredicate);

            ArrayList<StatePredicate.LookupResult> successors = 
                sim.stepPredicationAbstraction(currentState, this, node, false); 

            for (int index = successors.size() - 1; index >= 0; --index) {
                StatePredicate.LookupResult succ = successors.get(index);

                switch (succ.result) {
                    // Known predicates are neither queued nor rechecked, which keeps the search
                    // finite over the finite set of leaves.
                    case FOUND_OLD:
                        break;
                    case FOUND_NEW:
                        // With onlyCounterexample set, only predicates marked during refinement
                        // are followed; doModelChecking always passes false.
                        if (onlyCounterexample && !succ.statePredicate.isMarkedForCounterexample()) {
                            break;
                        }
                        stack.add(new StatePredicateWithPredecessor(succ.statePredicate, current));
                        // The formula is checked only when a predicate is first found, using the
                        // subformula values computed during its lookup.
                        if (check(succ.subformulae, node).isFalse()) {
                            addTransition(current.statePredicate, succ.statePredicate);
                            
                            LinkedList<StatePredicate> ce = new LinkedList<>();

                            // Wrapping the violating successor lets one walk build the path in
                            // order; for A reaching B reaching C, addFirst yields [A, B, C].
                            current = new StatePredicateWithPredecessor(succ.statePredicate, current); 
                            while (current != null) {
                                ce.addFirst(current.statePredicate);
                                current = current.predecessor;
                            }
                            System.out.println(ArrayUtil.join(ce, " -- > "));
                            return ce;
                        }
                        break;
                    case INCONSISTENT:
                        System.out.println("INCONSISTENT");
                        throw new AssertionError();
                }
                addTransition(current.statePredicate, succ.statePredicate);
            }
        }

        // Every reachable leaf satisfied the formula.
        return null;
    }

    /**
     * Replays a violating path backwards, skipping its last predicate, stepping each earlier one
     * in analysis mode; the first step yielding a lemma has its predicate split, and the
     * predecessor of that predicate is returned as the restart point, or the initial state if it
     * was the first. For [A, B, C], B is stepped first; a lemma there splits B and returns A's
     * state. Null means no step produced a lemma.
     */
    private State analyseCounterexample(LinkedList<StatePredicate> counterexample) {
        System.out.println("begin analyse");
        Iterator<StatePredicate> iterator = counterexample.descendingIterator();
        // The last predicate is the violating one; it has no successor on the path to analyse.
        StatePredicate src = iterator.next();

        while (iterator.hasNext()) {
            src = iterator.next();
            System.out.println("state: " + src);

            State srcState = statePredicateToState(src);
            // A null formula node and true flag make this an analysis step whose findings are read
            // back through getLemmata.
            sim.stepPredicationAbstraction(srcState, this, null, true);

            ArrayList<Lemmata.Lemma> lemma = sim.getLemmata();

            if (lemma.size() > 0) {
                // The analysis step changed the hardware, so src's state is put back before the
                // lemma is applied.
                sim.restore(srcState);
                System.out.println(lemma.get(0).apply().successorsToString());

                // Only the first lemma is used; its splitter becomes a subtree that takes src's
                // place in the tree.
                StatePredicate newSp = lemma.get(0).apply().toStatePredicate(null, 0);

                newSp.markForCounterexample();

                src.replaceWith(newSp);

                System.out.println("end analyse");
                // Restarting one step earlier lets the next search reach the refined predicate
                // again.
                if (iterator.hasNext()) {
                    src = iterator.next();
                    System.out.println("restart at "+src);
                    return statePredicateToState(src);
                } else {
                    System.out.println("restart at beginning");
                    return initialState;
                }
            }
        }
        return null;
    }

    private void dump(String msg, StatePredicate sp) {
        System.out.println(msg + sp);
    }

    /**
     * Prints the predicate tree indented two spaces per level, with null for empty slots.
     */
    private void dumpAll(String msg) {
        System.out.println(msg);

        root.traverse(new StatePredicate.PredicateVisitor() {
            public void visit(int level, Predicate p, StatePredicate sp) {
                if (sp != null) {
                    System.out.println(StringUtil.spaces(level * 2) + p + " " + sp);
                } else {
                    System.out.println(StringUtil.spaces(level * 2) + "null");
                }
            }
        });
    }

    /**
     * Checks the value of the CTL-Formula for given subformulae values
     *
     * @param subformulae the dependent subformulae values
     * @param node        the node to be checked
     * @return the FormulaStatus TRUE or FALSE of the node
     * @throws ModelCheckingError if node type is invalid
     * @throws ModelCheckingError if cannot determine value with given subformulae values
     */
    public static FormulaStatus check(FormulaStatus[] subformulae, CtlSubformula node) {

        // Only propositional nodes are handled; for NOT(AND(a, b)) with a TRUE and b FALSE, the
        // AND gives FALSE and the NOT gives TRUE.
        switch (node.type) {
            case NOT:
                return checkNot(subformulae, node);
            case AND:
                return checkAnd(subformulae, node);
            case ATOMIC: {
                FormulaStatus formulaValue = subformulae[node.formulaElementID];
                if (formulaValue.isKnown()) {
                    return formulaValue;
                } else {
                    throw new ModelCheckingError("Atomic Node visited and formula value not known.");
                }
            }
            default:
                throw new ModelCheckingError("Invalid CTL-Node type: "
                        + node.type.toString());
        }
    }

    /**
     * Helper function for <code>check</code> to check node of type NOT
     *
     * @param subformulae the dependent subformulae values
     * @param node        the node to be checked
     * @return the FormulaStatus TRUE or FALSE of the node
     * @throws ModelCheckingError if cannot determine value with given subformulae values
     */
    private static FormulaStatus checkNot(FormulaStatus[] subformulae, CtlSubformula node) {
        CtlSubformula child = node.leftChild;
        // check on the child returns TRUE or FALSE or throws, so the else branch covers exactly
        // FALSE.
        FormulaStatus formulaValue = check(subformulae, child);
        if (formulaValue.isTrue()) {
            return FormulaStatus.FALSE;
        } else {
            return FormulaStatus.TRUE;
        }
    }

    /**
     * Helper function for <code>check</code> to check conjunction node
     *
     * @param subformulae the dependent subformulae values
     * @param node        the node to be checked
     * @return the FormulaStatus TRUE or FALSE of the node
     * @throws ModelCheckingError if cannot determine value with given subformulae values
     */
    private static FormulaStatus checkAnd(FormulaStatus[] subformulae, CtlSubformula node) {
        // The right child is skipped when the left is FALSE, so an unknown atomic on the right
        // raises no error in that case.
        FormulaStatus formulaValue = check(subformulae, node.leftChild);
        if (formulaValue.isFalse()) {
            return FormulaStatus.FALSE;
        }

        formulaValue = check(subformulae, node.rightChild);
        if (formulaValue.isFalse()) {
            return FormulaStatus.FALSE;
        }

        return FormulaStatus.TRUE;
    }

    /**
     * Evaluates the associated {@link arcade.simulator.plc.abstractiondomain.AbstractValue} for
     * each atomic and sets its subformula to TRUE or FALSE
     *
     * @param atomics the atomics to evaluate
     * @param result  the subformulae values to fill in
     * @return null, if all atomics could be determined; a new splitter to be used for refinement
     *         otherwise
     */
    protected final PlcSplitter checkAtomics(Atomic[] atomics,
            FormulaStatus[] result) {
        // Entries are written as atomics are decided; on the first MAYBE the loop stops, leaving
        // later entries untouched.
        for (Atomic atomic : atomics) {
            AbstractValue av = atomic.getAbstractValue(abstractionDomain);
            Ternary evaluation = av.toTernary();
            
            switch (evaluation) {
            case NIL:
                throw new AssertionError("should not be reachable: NIL value");
            case FALSE:
                result[atomic.formulaElementID] = FormulaStatus.FALSE;
                break;
            case TRUE:
                result[atomic.formulaElementID] = FormulaStatus.TRUE;
                break;
            case MAYBE:
                // The predicate does not fix this atomic, so a splitter on a single value of it is
                // returned for refinement.
                return av.refine(Predicate.singleValue, new RefineReason.Formula());
            }
        }
        return null;
    }


    /**
     * Maps a concrete start state to the predicate leaf containing it, splitting leaves until
     * every atomic is decided there.
     */
    public StatePredicate initialStateToStatePredicate(State initial, Formula formula) {
        assert (initial != null);
        assert (formula != null);
        // A fresh array per call, so subformula values from one lookup never leak into another.
        FormulaStatus subFormulae[] = FormulaStatus.getNewArray(formula.getNumberOfFormulaElements());
        assert subFormulae != null;

        sim.restore(initial);

        StatePredicate.LookupResult result = stateToStatePredicate(initial, formula.getAtomics(), subFormulae);

        assert (result.result != StatePredicate.LookupResult.Result.INCONSISTENT) : "The initial state should only contain concrete values";

        return result.statePredicate;
    }



    /**
     * Repeats lookup until it lands on a leaf that decides every atomic: each new leaf that leaves
     * an atomic at MAYBE is replaced by its split subtree and the lookup is retried. The first
     * lookup takes no state argument, so the caller must already have restored state into the
     * hardware.
     */
    public StatePredicate.LookupResult stateToStatePredicate(State state, Atomic[] formulaAtomics, FormulaStatus[] subFormulae) {
        StatePredicate.LookupResult result = new StatePredicate.LookupResult();

        lookup(result);

        while (true) {
            switch (result.result) {
                case FOUND_OLD:
                    return result;
                case FOUND_NEW:
                    // fill in values of hardware from the state predicate and compute subformulas
                    statePredicateToState(result.statePredicate);
                    PlcSplitter splitter = checkAtomics(formulaAtomics, subFormulae);

                    if (splitter == null) {
                        result.subformulae = subFormulae;
                        return result;
                    } else {
                        dumpAll("before replace");

                        // it needs refinement
                        StatePredicate sp = splitter.toStatePredicate(null,0);
                        dump("replacing: ", result.statePredicate);
                        dump("with: ", sp);
                        result.statePredicate.replaceWith(sp);

                        dumpAll("now");
                    }

                    break;
                case INCONSISTENT:
                    return result;
            }
            // The hardware still holds the predicate from the previous pass, so the concrete state
            // is restored before looking up again.
            sim.restore(state);
            lookup(result);
        }
    }

    /**
     * Resets the hardware to the top state first, so values the predicate does not constrain come
     * from that state and not from earlier contents.
     */
    private State statePredicateToState(StatePredicate sp) {
        sim.restore(sim.getTopState());
        sp.toState();
        return State.fromHardware(sim.getHardware(), null, sim.compressor);
    }

    public void lookup(StatePredicate.LookupResult result) {
        root.lookup(result);
    }

    public void addTransition(StatePredicate src, StatePredicate dest) {
    }


    static class Counter {
        public int count;
    }

    /**
     * Counts leaf predicates below start; used only for the statistics printed at the end.
     */
    private int countLeafs(StatePredicate start) {
        final Counter c = new Counter();

        start.traverse(new StatePredicate.PredicateVisitor() {
            public void visit(int level, Predicate p, StatePredicate node) {
                if (node instanceof StatePredicate.Leaf) {
                    c.count++;
                }
            }
        });

        return c.count;
    }

    /**
     * Builds a linear chain in the state space from the path, giving each state a fresh status
     * array whose invariant entry is TRUE except on the last state, where it is FALSE; for [A, B,
     * C] that is TRUE, TRUE, FALSE. Each added state is read back as the first successor of the
     * previous source.
     */
    private void copyCounterexampleToStateSpace(LinkedList<StatePredicate> ce, int invariantID) {
        Iterator<StatePredicate> i = ce.iterator();

        StatePredicate src;
        State srcState;
        // One-element array because addStatesToStateSpace takes an array of destinations.
        State[] dstStates = new State[1];
        FormulaStatus subFormulae[];
        
        src = i.next();
        stateSpace.initializeStateSpace(statePredicateToState(src));
        srcState = stateSpace.getInitialState();
        subFormulae = FormulaStatus.getNewArray(formula.getNumberOfFormulaElements());
        dstStates[0] = srcState;

        dstStates[0].setFormulaStatus(subFormulae);
        if (i.hasNext()) {
            dstStates[0].setFormulaStatus(invariantID, FormulaStatus.TRUE);
        } else {
            dstStates[0].setFormulaStatus(invariantID, FormulaStatus.FALSE);
        }
        
        while (i.hasNext()) {
            StatePredicate dst = i.next();

            dstStates[0] = statePredicateToState(dst);
            subFormulae = FormulaStatus.getNewArray(formula.getNumberOfFormulaElements());
            dstStates[0].setFormulaStatus(subFormulae);
            if (i.hasNext()) {
                dstStates[0].setFormulaStatus(invariantID, FormulaStatus.TRUE);
            } else {
                dstStates[0].setFormulaStatus(invariantID, FormulaStatus.FALSE);
            }
            stateSpace.addStatesToStateSpace(srcState, dstStates);

            srcState = stateSpace.getState(srcState.getSuccessors()[0]);
        }
    }

    @Override
    public FormulaStatus doModelChecking() throws InterruptedException {
        LinkedList<StatePredicate> ce = null;
        boolean haveCounterexample;
        int restarts = 0;
        int analysedCE = 0;
        State restartState;

        haveCounterexample = false;
        initialState = sim.getInitialState();
        restartState = initialState;

        while (true) {
            System.out.println("= " + restarts + " =========================================================================================================");

            // Reset each round, so the printed count covers only the last search.
            sim.createdStates = 0;

            ce = checkInvariant(initialStateToStatePredicate(restartState, formula), false);

            if (ce == null) {
                if (haveCounterexample) {
                    System.out.println("COUNTEREXAMPLE WAS SPURIOUS");
                    restartState = initialState;
                    haveCounterexample = false;
                    restarts++;
                    continue;
                } else {
                    break;
                }
            }

            analysedCE++;

            State newRestartState = analyseCounterexample(ce);
            if (newRestartState == null) {
                // Compared by identity: only a round that started from the initial state itself
                // can report a real counterexample.
                if (restartState == initialState) {
                    // no more refinement took place, found the real counterexample
                    System.out.println("==========================================================================================================");
                    dumpAll("found real counterexample after " + restarts + " restarts");
                    System.out.println(ArrayUtil.join(ce, " -- > "));
                    System.out.println("\nNumber of created states: " + sim.createdStates);
                    System.out.println("\nNumber of leafs: " + countLeafs(root));
                    System.out.println("\nNumber of analyzed CE: " + analysedCE);

                    // The invariant's status is stored under the formula root's element id.
                    copyCounterexampleToStateSpace(ce, ((CtlFormula) formula).getCTLTreeRootNode().formulaElementID);

                    sim.getInitialState();

                    return FormulaStatus.FALSE;
                }
                restartState = initialState;
            } else {
                restartState = newRestartState;
            }

            // Cleans the tree before the next round; the predicate splits are kept.
            root.clean();

            root.clearCounterexampleFlag();

            haveCounterexample = true;
            restarts++;
        }

        dumpAll("final");

        System.out.println("FORMULA IS TRUE");
        System.out.println("\nNumber of created states: " + sim.createdStates);
        System.out.println("\nNumber of leafs: " + countLeafs(root));
        System.out.println("\nNumber of analyzed CE: " + analysedCE);

        return FormulaStatus.TRUE;
    }
}
