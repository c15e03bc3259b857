package arcade.simulator.plc.analyses.concolic_testing;

import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.analyses.concolic_testing.simulator.BreakReason;
import arcade.simulator.plc.analyses.concolic_testing.simulator.ConcreteSymbolicIRSimulator;
import arcade.simulator.plc.analyses.concolic_testing.states.ConcolicContext;
import arcade.simulator.plc.analyses.concolic_testing.states.ConcreteState;
import arcade.simulator.plc.analyses.concolic_testing.states.ContextStorage;
import arcade.simulator.plc.analyses.concolic_testing.symbolic_encoding.SymbolicSimulator;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.graph.SAGraph;
import arcade.staticanalyzer.graph.SAVertex;
import arcade.staticanalyzer.plc.PlcStaticAnalyzer;
import arcade.staticanalyzer.plc.abstractDomain.AbstractionState;
import arcade.util.ProgressMonitor;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Z3Exception;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Runs a concolic search over the main program's branches. It returns the BranchUnless decisions
 * that no explored path reached.
 */
public class SymbolicExecutionController {
    /**
     * Flag for whether the symbolic part of the overall algorithm is used.
     */
    public static boolean doSymbolic;

    /**
     * Used to communicate with Z3
     */
    private SymbolicSimulator symSim;

    /**
     * Branch decisions that are skipped during exploration.
     */
    public static List<BranchUnlessPair> bupsFromSymbolic = new ArrayList<>();

    /**
     * Determines whether unreachable Branches are to be removed from the test suite.
     */
    private static final boolean REMOVE_SA_UNREACHABLE_BRANCHES = true;

    /**
     * Determines whether boundary values are to be added to the test suite.
     */
    private static final boolean ADD_SA_BOUNDARIES = true;

    /**
     * Used to simulate the hardware - it has to be reset after every cycle
     */
    PlcGenericHardware hardware;

    /**
     * Contains all storages of intermediate contexts
     */
    ContextStorage contexts;

    /**
     * Contains the result of the static analyzer
     */
    AbstractionState abstractState;

    /**
     * The static analyzer.
     */
    private PlcStaticAnalyzer staticAnalyzer;

    /**
     * The first instruction of the cycle.
     */
    private PlcIRInstruction firstInstruction;

    /**
     * A list of all instructions inside the cycle
     */
    private List<PlcIRInstruction> allInstructions;

    /**
     * The initial state.
     */
    private ConcreteState initialState;

    /**
     * All BranchUnlessPairs of the program.
     * Pairs that are reached during exploration are removed.
     */
    private List<BranchUnlessPair> allInstances;

    /**
     * The progress monitor.
     */
    private Optional<ProgressMonitor> monitor;

    /**
     * To resolve BUPs that cannot be reached because of the intervall analysis.
     */
    private Map<SAVertex, SAVertex> saBranchres;

    /**
     * The static analyzer's control flow graph.
     */
    private SAGraph saGraph;

    /**
     * A list of SAVertices that are unreachable by static iterval analysis.
     */
    private ArrayList<SAVertex> unreachableSAVertices;

    /**
     * A list of inputs which are fixed.
     */
    private List<PlcOperand> restrictions;

    /**
     * Creates a new instance of this class.
     * 
     * @param sa The static analyzer
     * @param hw The generic hardware
     */
    public SymbolicExecutionController(PlcStaticAnalyzer sa, PlcGenericHardware hw) {
        this.hardware = hw;
        this.saBranchres = sa.getADAEvaluator().getConstantBranchToTargetMap();
        this.saGraph = sa.getProgram().getGraph();
        this.abstractState = sa.getProgram().vertexResult
                .getAbstractDomainAnalysisSecondIterationResult(sa.getProgram().getGraph().getMain().getEntry());

        // This assumes the main instance is a GenericIRFunctionBlock with at least one
        // instruction. Otherwise the cast or get(0) fails.
        this.firstInstruction = ((PlcVariable.GenericIRFunctionBlock) this.hardware.getMainProgramOrganizationInstance())
                .getInstructions().get(0);
        // The initial state is taken from the hardware once, when the controller is built.
        this.initialState = ConcreteState.fromHardware(this.hardware);
        this.allInstructions = new ArrayList<PlcIRInstruction>();

        this.staticAnalyzer = sa;

        this.restrictions = new ArrayList<PlcOperand>();
        // There is no monitor until setMonitor is called, so the loop cannot be cancelled before
        // that.
        this.monitor = Optional.ofNullable(null);
    }

    /**
     * Returns all unreachable vertices.
     * 
     * @return The vertices found by resolveUnreachableSAVertices()
     */
    public List<SAVertex> getUnreachableVertices() {
        // This is null until resolveUnreachableSAVertices has run.
        return this.unreachableSAVertices;
    }

    /**
     * The main function in a global sense. Runs the concolic exploration.
     * 
     * @return The branch decisions that were not reached.
     * @throws Z3Exception If the Z3 solver encountered an error.
     */
    public List<BranchUnlessPair> conduct() throws Z3Exception {
        return conductMerge();
    }

    /**
     * Explores the program by alternating concrete simulation and solving
     * the symbolic constraints at branches until no context is left.
     * 
     * @return A list of all BranchUnless decisions which were not reached.
     */
    public List<BranchUnlessPair> conductMerge() {
        // The storage and the pair list are rebuilt on each call. allInstructions is not cleared.
        this.contexts = new ContextStorage();
        this.allInstances = new ArrayList<>();
        // Each BranchUnless adds a BTRUE pair and a BFALSE pair. A pair is removed when its
        // outcome is reached, and the leftover pairs are the result.
        this.hardware.forEachIRInstruction(i -> {
            this.allInstructions.add(i);
            if (i instanceof PlcIRInstruction.BranchUnless) {
                this.allInstances.add(new BranchUnlessPair((PlcIRInstruction.BranchUnless) i, BranchUnlessValue.BTRUE));
                this.allInstances.add(new BranchUnlessPair((PlcIRInstruction.BranchUnless) i, BranchUnlessValue.BFALSE));
            }
        });

        bupsFromSymbolic = this.evaluateSaResult();

        // prepareCycle uses symSim, so it must be created before that call.
        this.symSim = new SymbolicSimulator(this.hardware);
        ConcreteSymbolicIRSimulator concreteSimulator = new ConcreteSymbolicIRSimulator(this.hardware, this.symSim);
        concreteSimulator.setHardware(this.hardware);

        // This stores a first context, so the loop condition finds the storage non-empty.
        prepareCycle();

        ConcolicContext curContext;
        while (!this.CheckLocalTermination()) {
            if (this.monitor.isPresent() && this.monitor.get().isCanceled()) {
                break;
            } else {
                curContext = this.contexts.getNext();
                // A non-initial context waits on a decision that needs solver-made inputs. An
                // initial context can be simulated directly.
                while (!curContext.isInitial()) {
                    this.symSim.setContext(curContext);
                    PlcIRInstruction nextInstr = curContext.getNextInstruction();
                    BranchUnlessValue nextDecision = curContext.getNexDecision();

                    boolean skipBranch = false;

                    // Decisions listed in bupsFromSymbolic are matched like the pairs (instruction
                    // text and decision) and are never solved. They stay in the returned list.
                    if (curContext.getReason().equals(BreakReason.REACHED_BRANCH)) {
                        for (BranchUnlessPair bu : bupsFromSymbolic) {
                            if (bu.equals(new BranchUnlessPair((PlcIRInstruction.BranchUnless) nextInstr, nextDecision))) {
                                skipBranch = true;
                                break;
                            }
                        }
                        if (skipBranch) {
                            if (this.contexts.isEmpty()) {
                                curContext = null;
                                break;
                            }
                            curContext = this.contexts.getNext();
                            continue;
                        }
                    }

                    // On SAT the solved state is installed and the pending decision counts as
                    // reached. On UNSAT the context is dropped and the next one is tried.
                    if (updateContextWithSymbolicResult(this.symSim.callSolver(), curContext)) {
                        if (curContext.getReason().equals(BreakReason.REACHED_BRANCH)) {
                            this.allInstances.remove(new BranchUnlessPair(
                                    (PlcIRInstruction.BranchUnless) curContext.getNextInstruction(),
                                    curContext.getNexDecision()));
                        }
                        concreteSimulator.singleStep(curContext);
                        // Marking the context initial ends the inner loop so concrete simulation
                        // can resume.
                        curContext.setInitial(true);
                    } else if (this.contexts.isEmpty()) {
                        curContext = null;
                        break;
                    } else {
                        curContext = this.contexts.getNext();
                    }

                }
                // Null means every remaining context was UNSAT.
                if (curContext == null) {
                    break;
                }
                // Runs concretely until cycle end, division by zero or the next branch.
                curContext = concreteSimulator.stepUntilBreak(curContext);

                switch (curContext.getReason()) {
                    // The context is not stored again, so this path ends here.
                    case CYCLE_END:
                        continue;

                    // The context is stored as non-initial, so the solver handles it on its next
                    // turn.
                    case DIV_BY_ZERO:
                        this.addContext(curContext);
                        curContext.setBreak(false);
                        curContext.setInitial(false);
                        continue;

                    case REACHED_BRANCH:
                        // The copy is taken before stepping so it can be steered to the opposite
                        // outcome of this branch.
                        ConcolicContext saveContext = curContext.copy();
                        PlcIRInstruction.BranchUnless bu = (PlcIRInstruction.BranchUnless) curContext
                                .getNextInstruction();
                        curContext = concreteSimulator.singleStep(curContext);

                        handleBranch(curContext, saveContext, bu);

                        // The order of these statements is important!
                        saveContext.setInitial(false);
                        // The copy goes back non-initial so it is solved for the flipped decision.
                        // curContext goes back initial and continues concretely.
                        this.addContext(saveContext);
                        saveContext.setBreak(false);

                        this.addContext(curContext);
                        curContext.setBreak(false);
                        curContext.setInitial(true);

                        continue;

                    default:
                        // The assert only fires with -ea. Without it, the context is not stored
                        // again.
                        assert (false);
                        continue;
                }
            }
        }

        // The live list is returned, not a copy.
        return this.allInstances;

    }

    /**
     * Identifies any branches that are unreachable
     * and puts them into a list for later output
     */
    public void resolveUnreachableSAVertices() {
        // This reads allInstances, so conductMerge must have run first.
        this.unreachableSAVertices = new ArrayList<>();
        for (SAEdge edge : saGraph.getEdges()) {
            if (edge.getInstructionWrapper() != null
                    && edge.getInstruction() instanceof PlcIRInstruction.BranchUnless) {
                boolean unreachable = this.allInstances.stream().anyMatch(bup -> {
                    if (bup.left().getSourcePosition().equals(edge.getInstruction().getSourcePosition())) {
                        // A BTRUE pair matches the true edge and a BFALSE pair matches the false
                        // edge, at the same source position.
                        if (bup.right().equals(BranchUnlessValue.BTRUE) == ((SAEdge.BranchInstructionWrapper) edge
                                .getInstructionWrapper()).isTrueBranch()) {
                            return true;
                        }
                    }
                    return false;
                });

                if (unreachable) {
                    getSubgraph(edge);
                }
            }
        }
    }

    /**
     * Put all SAVertices into the global list of unreachable vertices
     * from a given source.
     * 
     * @param source
     *            The given starting point.
     */
    private void getSubgraph(SAEdge source) {
        // The edge's target is always marked unreachable.
        List<SAVertex> queue = new ArrayList<>();
        if (!this.unreachableSAVertices.contains(source.getTarget())) {
            this.unreachableSAVertices.add(source.getTarget());
        }
        queue.addAll(source.getTarget().getSuccessors());

        while (!queue.isEmpty()) {
            // Removing from the front makes this breadth-first.
            SAVertex cur = queue.remove(0);

            // A vertex joins only when all of its predecessors are unreachable. A join point that
            // is also entered from reachable code stays out.
            if (!this.unreachableSAVertices.contains(cur)
                    && this.unreachableSAVertices.containsAll(cur.getPredecessors())) {
                this.unreachableSAVertices.add(cur);
                queue.addAll(cur.getSuccessors().stream().filter(v -> !this.unreachableSAVertices.contains(v))
                        .collect(Collectors.toList()));
            }
        }
    }

    /**
     * Parses the results of the static interval analysis and connects them
     * to BranchUnlessPairs in order to identify unreachable values.
     * 
     * @return A list of all branches that are unreachable
     */
    private List<BranchUnlessPair> evaluateSaResult() {
        // Each map entry is a branch vertex and the target the analysis found it always takes. The
        // opposite decision becomes the unreachable pair.
        List<BranchUnlessPair> result = new ArrayList<>();
        BranchUnlessPair bup;
        for (Map.Entry<SAVertex, SAVertex> e : this.saBranchres.entrySet()) {
            // get() throws if the key has no edge to the value vertex.
            SAEdge.BranchInstructionWrapper biw = (SAEdge.BranchInstructionWrapper) e.getKey()
                    .getOutgoingEdge(e.getValue()).get().getInstructionWrapper();
            // If the fixed edge is the true side, BFALSE can never happen, and the reverse.
            if (biw.isTrueBranch()) {
                bup = new BranchUnlessPair((PlcIRInstruction.BranchUnless) biw.getInstruction(),
                        BranchUnlessValue.BFALSE);
            } else {
                bup = new BranchUnlessPair((PlcIRInstruction.BranchUnless) biw.getInstruction(), BranchUnlessValue.BTRUE);
            }
            result.add(bup);
        }
        return result;
    }

    /**
     * Checks whether the search space has been fully explored.
     * 
     * @return True if the search space has been fully explored
     */
    private boolean CheckLocalTermination() {
        return this.contexts.isEmpty();
    }

    /**
     * Prepares the next cycle
     * Uses the merged context if there is one, otherwise creates the initial context.
     */
    private void prepareCycle() {
        // A merged context starts the next cycle. Otherwise a fresh first context is built.
        if (this.contexts.hasMerge()) {
            ConcolicContext next = this.contexts.getMerge();
            this.initializeNextCycle(next);
            this.contexts.store(next);
            this.symSim.pushBackup(next);
            this.contexts.clearMerge();
        } else {
            this.initializeContext();
        }
    }

    /**
     * Puts the concrete state returned by the solver into the context.
     * 
     * @param cs The solver's result, null if UNSAT
     * @param cc The context to update
     * @return True if SAT, false otherwise
     */
    private boolean updateContextWithSymbolicResult(ConcreteState cs, ConcolicContext cc) {
        if (cs != null) {
            cc.setConcreteState(cs);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Initializes the first context's attributes.
     * @throws Z3Exception If the Z3 solver encountered an error.
     */
    private void initializeContext() throws Z3Exception {
        // Inputs are drawn at random on top of the state captured at construction, and replaced
        // below by the solver's values for the static-analysis and restriction constraints.
        ConcreteState cs = this.generateRandomSuccessor(this.initialState);
        PlcVariable.GenericIRFunctionBlock fb = ((PlcVariable.GenericIRFunctionBlock) this.hardware
                .getMainProgramOrganizationInstance());
        ConcolicContext initContext = new ConcolicContext(cs, this.firstInstruction);
        initContext.pushBlock(fb);

        this.symSim.initializeSymbolicState(initContext);

        initContext.setInitial(true);
        initContext.pushReturnAddress(0);

        // Static-analysis constraints, and then any restrictions, are added before the single
        // simplify below.
        this.symSim.generateStaticAnaylzerConstraints(initContext, this.staticAnalyzer);
        if(!this.restrictions.isEmpty()) {
            this.symSim.setRestrictions(this.restrictions, initContext);
        }
        initContext.setConstraints((BoolExpr) initContext.getConstraints().simplify());
        this.symSim.setContext(initContext);
        this.updateContextWithSymbolicResult(this.symSim.callSolver(), initContext);
        this.symSim.pushBackup(initContext);
        this.addContext(initContext);
    }

    /**
     * Stores the last decision into the saved context and removes it from the set of branches.
     * Creates a constraint for the new decision made.
     * 
     * @param curContext The last context
     * @param saveContext The second-to-last context
     * @param bu The instruction found at the branch
     */
    private void handleBranch(ConcolicContext curContext, ConcolicContext saveContext, PlcIRInstruction.BranchUnless bu) {
            // For example, if the concrete run took BFALSE, then BFALSE is marked reached, and the
            // copy is set to BTRUE and guarded to true. Any other value changes nothing.
            if (curContext.getLastDecision().equals(BranchUnlessValue.BFALSE)) {
                this.allInstances.remove(new BranchUnlessPair(bu, BranchUnlessValue.BFALSE));
                saveContext.setNextDecision(BranchUnlessValue.BTRUE);
                this.symSim.assignGuard(saveContext, saveContext.getNexDecision().equals(BranchUnlessValue.BTRUE));
            } else if (curContext.getLastDecision().equals(BranchUnlessValue.BTRUE)) {
                this.allInstances.remove(new BranchUnlessPair(bu, BranchUnlessValue.BTRUE));
                saveContext.setNextDecision(BranchUnlessValue.BFALSE);
                this.symSim.assignGuard(saveContext, saveContext.getNexDecision().equals(BranchUnlessValue.BTRUE));
            }
    }

    /**
     * Prepares the context for the next cycle by increasing a counter,
     * introducing random values, metadata and setting the reason to initial.
     * 
     * @param curContext
     *            The current context
     * @throws Z3Exception If the Z3 solver encounters a problem.
     */
    private void initializeNextCycle(ConcolicContext curContext) throws Z3Exception {
        int countCycle = curContext.getCycleNum();
        // The cycle counter grows by one per cycle started from a merge.
        curContext.setCycleNum(countCycle + 1);

        // The previous cycle's state is loaded into the hardware before new inputs are drawn.
        curContext.getConcreteState().restoreHardware(hardware);
        ConcreteState s = this.generateRandomSuccessor(curContext.getConcreteState());
        curContext.setConcreteState(s);

        curContext.setNextInstruction(this.firstInstruction);

        curContext.pushReturnAddress(0);
        curContext.pushBlock((PlcVariable.GenericIRFunctionBlock) this.hardware.getMainProgramOrganizationInstance());
        // Symbolic variable and timer expressions restart for the new cycle.
        this.symSim.resetSymbolicVariableExpressions(curContext);
        this.symSim.resetTimersQExpressions(curContext);
        curContext.setInitial(true);
    }

    /**
     * Adds a new context to be tracked and eventually worked on.
     * 
     * @param cc
     *            The new context
     * 
     * @return True when successfully added
     */
    private boolean addContext(ConcolicContext cc) {
        this.contexts.store(cc);
        return true;
    }

    /**
     * Builds a state with random INPUT and INOUT values. Null slots in the variable map stay
     * unset.
     */
    public ConcreteState generateRandomSuccessor(ConcreteState s) {
        PlcVariable[] vars = hardware.getVariableMap();
        ConcreteState result = new ConcreteState(vars.length);
        // s is loaded first, so makeRValue for non-input variables is taken with s in the
        // hardware.
        s.restoreHardware(hardware);
        for (int i = 0; i < vars.length; i++)
            if (vars[i] != null) {
                result.set(i, this.generateRandomValue(vars[i]));
            }

        return result;
    }

    public void setMonitor(ProgressMonitor m) {
        this.monitor = Optional.of(m);
    }

    /**
     * Generate a random value for the given variable
     * 
     * @param v
     *            the variable
     * @return the generated value
     */
    private PlcOperand.RValue generateRandomValue(PlcVariable v) {
        // Only INPUT and INOUT variables get random values. All values are non-negative, and types
        // not listed give null.
        if (v.getStorageType().equals(StorageClass.INPUT) || v.getStorageType().equals(StorageClass.INOUT)) {
            PlcOperand.RValue rv = null;
            double r = 0;
            switch (v.getElementaryType()) {
                case INT:
                    // Math.random() lies in [0, 1), but rounding can still reach the top value.
                    // For example, 0.99999 * 32767 rounds to 32767, so the range is 0..32767.
                    r = Math.random() * (double) Short.MAX_VALUE;
                    rv = new PlcOperand.Int(Math.round(r));
                    break;
                case DINT:
                    // The range is 0..2147483647. Negative DINT values are never drawn.
                    r = Math.random() * (double) Integer.MAX_VALUE;
                    rv = new PlcOperand.Int(Math.round(r));
                    break;
                case BOOL:
                    // r >= 1 holds half the time, so 0 and 1 are equally likely.
                    r = Math.random() * 2d;
                    rv = new PlcOperand.Int(r >= 1d ? 1 : 0);
                    break;
                case BYTE:
                    // The range is 0..255.
                    r = Math.random() * (double) 255;
                    rv = new PlcOperand.Int(Math.round(r));
                    break;
                case WORD:
                    r = Math.random() * (double) Short.MAX_VALUE;
                    rv = new PlcOperand.Int(Math.round(r));
                    break;
                case TIME:
                    r = Math.random() * (double) Integer.MAX_VALUE;
                    rv = new PlcOperand.Int(Math.round(r));
                    break;
            }
            return rv;
        } else {
            return v.makeRValue();
        }
    }

    /**
     * Sets the inputs that are to remain constant during the execution.
     * 
     * @param restrOperands The list of chosen operands.
     */
    public void setRestrictions(Set<PlcOperand> restrOperands) {
        // Restrictions accumulate and are applied only when the first context is built. They must
        // be set before conductMerge.
        this.restrictions.addAll(restrOperands);
    }
}
