package arcade.staticanalyzer.plc.abstractDomain;

import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcIdentifier;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcUnknownType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.abstractiondomain.AbstractValueProduct;
import arcade.simulator.plc.abstractiondomain.BitSet;
import arcade.simulator.plc.abstractiondomain.Interval;
import arcade.simulator.plc.abstractiondomain.ValueSet;
import arcade.simulator.plc.abstractiondomain.intervalsets.IntervalSet;
import arcade.staticanalyzer.Analysis;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.datastructures.VertexResult;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.graph.SAVertex;
import arcade.staticanalyzer.plc.PlcProgramWrapper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The Class PlcAbstractDomainAnalysis.
 */
public abstract class PlcAbstractDomainAnalysis extends Analysis
        implements PlcAbstractDomainAnalysisInstructionVisitor.CopyValues {
    private static final boolean setGlobalVariablesToUnknown = true;

    /**
     * Starting value that resetWideningCounter() puts into wideningMap for every edge.
     */
    protected static final int WIDENING_MAGIC_NUMBER = 5;

    /**
     * True for the first pass. perform() clears it before the RETAIN fixpoint loop, so each init()
     * in that loop keeps the widening counters left by earlier rounds.
     */
    private boolean resetWideningNumber;

    /** The padpa. */
    protected PlcAbstractDomainPreAnalysis padpa;

    /** The current data. */
    protected Map<SAVertex, AbstractionState> currentData;

    /** The new data. */
    protected Map<SAVertex, AbstractionState> newData;

    /** The current property. */
    protected AbstractionState currentProperty;

    /** The current edge. */
    protected SAEdge currentEdge;

    /** The writtenVars variables. */
    public Set<Integer> writtenVars;

    /** The widen. */
    protected boolean widen;

    /** Used for exploration of our variables. */
    protected PlcVariable[] addressToVariableMap;

    /**
     * Reference to the class responsible for executing the instructions for abstracted states.
     */
    protected PlcAbstractDomainAnalysisInstructionVisitor instructionVisitor;

    /**
     * The widening map.
     */
    protected final Map<SAEdge, Integer> wideningMap;

    /**
     * This map can store the intermediate mapping of return instructions to the currently active return edges. If a
     * return instruction is now processed, only the return edges in this set are considered.
     */
    protected final Map<SAVertex, Set<SAEdge>> returnInstructionToActivatedReturnEdge;

    /** The domain. */
    protected AbstractValue domain;

    /** PLC specific input restrictions of the main called by applying it with more precision. */
    private final Set<PlcOperand> inputRestrictions;

    /**
     * When true, initMainEntry also sets integral OUTPUT, LOCAL and INOUT variables to unknown. It
     * only takes effect on the next initMainEntry call.
     */
    private boolean resetOutputsAndStateVariablesForSlicing = false;

    /**
     * Instantiates a new plc abstract domain analysis.
     *
     * @param program
     *            the program
     */
    protected PlcAbstractDomainAnalysis(PlcStaticAnalyzedProgram program, Set<PlcOperand> _inputRestrictions) {
        super(program);
        currentData = new HashMap<>();
        domain = null;
        resetWideningNumber = true;
        writtenVars = new HashSet<>();
        // Requires program.program to be a PlcProgramWrapper; any other type throws
        // ClassCastException.
        addressToVariableMap = ((PlcProgramWrapper) program.program).addressToVariableMap;
        returnInstructionToActivatedReturnEdge = new HashMap<>();
        // The visitor gets the same map instance that getSuccessorEdges() reads, and this object
        // as its CopyValues callback.
        instructionVisitor = new PlcAbstractDomainAnalysisInstructionVisitor(program, addressToVariableMap,
                returnInstructionToActivatedReturnEdge, this);
        wideningMap = new HashMap<>();
        // A null argument becomes an empty mutable set, so addInputRestrictions and initMainEntry
        // need no null check. A non-null set is kept by reference, not copied.
        if (_inputRestrictions == null) {
            inputRestrictions = new HashSet<>();
        } else {
            inputRestrictions = _inputRestrictions;
        }
    }

    public void setResetOutputsForSlicing(boolean b) {
        resetOutputsAndStateVariablesForSlicing = b;
    }

    @Override
    protected String getName() {
        return "PLC Abstract Domain Analysis";
    }

    @Override
    protected void perform() {
        // The first pass always resets the widening counters, even after an earlier perform()
        // cleared the flag.
        resetWideningNumber = true;
        // The first init() builds the domain and runs the pre-analysis. The second init() below
        // reuses both.
        init();
        performFirstStep();
        performWidening();
        if (widen) {
            performNarrowing();
        }
        finish();
        // Post-processing has to run before save(), because save() stores the state objects as
        // they are at that moment.
        new PlcAbstractDomainAnalysisPostProcessing(program, currentData).perform();
        PlcProgramWrapper ppw = (PlcProgramWrapper) program.program;
        save();
        // cleanup() only clears the maps, so the states stored by save() stay intact.
        cleanup();

        // Without RETAIN variables one PLC cycle is enough. The second-iteration result then
        // points to the same state objects as the first.
        if (!ppw.containsRetains()) {
            VertexResult vr = program.vertexResult;

            // store both results, same reference
            for (SAVertex v : program.getGraph().getVertices()) {
                vr.setAbstractDomainAnalysisSecondIterationResult(v, vr.getAbstractDomainAnalysisResult(v));
            }
            return;
        }

        // With RETAIN variables, cycles are repeated and each main exit state seeds the next main
        // entry. The loop stops once no vertex state grows any more.
        init();
        resetWideningNumber = false;
        do {
            performFirstStep();
            performWidening();
            if (widen) {
                performNarrowing();
            }

        } while (compareAndSave());
    }

    private boolean compareAndSave() {
        boolean hasChanged;
        SAVertex mainEntry = program.getGraph().getMain().getEntry();
        SAVertex mainExit = program.getGraph().getMain().getExit();
        VertexResult vr = program.vertexResult;

        // Copies the main exit state into a fresh state first, because finish(), post-processing
        // and init() below replace or alter currentData.
        AbstractionState formerExitState = currentData.get(mainExit);
        AbstractionState nextEntryState = formerExitState.createEmptyState();
        nextEntryState.unifyWithSelf(formerExitState);

        finish();
        new PlcAbstractDomainAnalysisPostProcessing(program, currentData).perform();

        hasChanged = false;

        // First iteration: true, but no overhead!
        if (vr.getAbstractDomainAnalysisSecondIterationResult(mainEntry) == null) {
            for (SAVertex v : program.getGraph().getVertices()) {
                vr.setAbstractDomainAnalysisSecondIterationResult(v, currentData.get(v));
            }
            hasChanged = true;
            // Check, if there was any change in any vertex
        } else {
            new PlcAbstractDomainAnalysisPostProcessing(program, currentData).perform();
            for (SAVertex v : program.getGraph().getVertices()) {
                AbstractionState storedState = vr.getAbstractDomainAnalysisSecondIterationResult(v);
                AbstractionState currentState = currentData.get(v);
                // Any growth is widened into the stored state in place, which changes the result
                // object kept in vertexResult. Widening keeps this loop from running forever.
                if (!currentState.isSubset(storedState)) {
                    hasChanged = true;
                    storedState.widenWithSelf(currentState);
                }
            }
        }
        // init() replaces the map entries rather than clearing the states, so the references
        // stored in vertexResult survive.
        init();
        // Joins (unify) rather than overwrites, and leaves RETAIN variables alone so they keep the
        // values carried over from the previous exit.
        initMainEntry(nextEntryState, true, false, true);
        // Replaces the entry state that init() just prepared, so only the carried-over state is
        // used from here on.
        currentData.put(mainEntry, nextEntryState);
        return hasChanged;
    }

    /**
     * Returns the successor edges of a given node. It is ensured that non-feasible return edges are ignored.
     *
     * @see #returnInstructionToActivatedReturnEdge
     */
    protected Collection<SAEdge> getSuccessorEdges(SAVertex v) {
        // Only exits of non-main functions are filtered to the active return edges. When nothing
        // is recorded, every outgoing edge is used, which is a sound over-approximation.
        if (v.getType() == SAVertex.VERTEX_TYPE.EXIT && program.getGraph().getMain().getExit() != v) {
            Set<SAEdge> returnSet = returnInstructionToActivatedReturnEdge.get(v);
            if (returnSet != null) {
                return returnSet;
            }
            System.err.println("Returnset was null, use all edges as overapproximation.");
        }
        return v.getOutgoingEdges();
    }

    /**
     * Perform first step.
     */
    protected abstract void performFirstStep();

    /**
     * Perform widening.
     */
    protected abstract void performWidening();

    /**
     * Perform narrowing.
     */
    protected abstract void performNarrowing();

    /**
     * Finish.
     */
    protected abstract void finish();

    /**
     * Resets the widening counter of every edge.
     *
     * @see #wideningMap
     * @see #WIDENING_MAGIC_NUMBER
     */
    protected void resetWideningCounter() {
        // When false, the counters keep their current values, so repeated init() calls do not
        // restart widening.
        if (resetWideningNumber) {
            for (SAEdge e : program.getGraph().getEdges()) {
                wideningMap.put(e, WIDENING_MAGIC_NUMBER);
            }
        }
    }

    @Override
    public void copyValuesForTo(SAVertex from, AbstractionState to) {
        // Only `to` is changed; the state of `from` is read and joined into it.
        AbstractionState state = currentData.get(from);
        to.unifyWithSelf(state);
    }

    /**
     * Applies the analysis on one edge.
     *
     * @param currentEdge
     *            the current edge
     */
    protected AbstractionState analyzeEdge(SAEdge currentEdge) {
        SAVertex source = currentEdge.getSource();
        // Create a new state that contains the result of a variable and
        // the result of the pre-analysis
        currentProperty = new PlcAbstractDomainResultAbstractionState(currentData.get(source));

        // call-.>return edge without instruction
        if (currentEdge.getSource().isCall()
                && currentEdge.getTarget().getType() == SAVertex.VERTEX_TYPE.RETURN) {
            // Empty state, no constraints
            AbstractionState finalProperty = currentProperty.createEmptyState();
            // For a call→return edge, the result is the join, over every call edge with an
            // instruction, of the callee exit state merged with the caller state. If no such edge
            // exists, the result stays empty.
            AbstractionState callState = currentData.get(currentEdge.getSource());

            // Compute correct state for every exit-.>return edge.
            for (SAEdge e : currentEdge.getSource().getOutgoingEdges()) {
                // Edges without an instruction are skipped, and this includes the call→return edge
                // itself.
                if (!e.hasInstruction()) {
                    continue;
                }
                SAEdge returnEdge = e.getExitToReturnEdgeForCall();
                AbstractionState returnProperty = new PlcAbstractDomainResultAbstractionState(
                        currentData.get(returnEdge.getSource()));
                // Get the callstate for the callstate we come from
                returnProperty.mergeWith(callState,
                        program.vertexResult.getLvaResult(e.getTarget()).getRegisters());
                // Put this into the final result
                finalProperty.unifyWithSelf(returnProperty);
            }
            return finalProperty;
        }
        // exit-.>return edge
        else if (currentEdge.getSource().getType() == SAVertex.VERTEX_TYPE.EXIT
                && currentEdge.getTarget().getType() == SAVertex.VERTEX_TYPE.RETURN) {
            // For an exit→return edge, the callee exit state is merged with the state at the
            // matching call vertex. Only the registers from the LVA result at the callee entry are
            // used.
            SAVertex callVertex = currentEdge.getTarget().getCallVertex();
            AbstractionState callState = currentData.get(callVertex);
            // Merge exit state with caller state
            currentProperty.mergeWith(callState,
                    program.vertexResult.getLvaResult(currentEdge.getSource().getFunction().getEntry())
                            .getRegisters());
            // An edge without an instruction passes the source state through unchanged.
            return currentProperty;
        } else if (!currentEdge.hasInstruction()) { return currentProperty; }
        // Handle edge with edge visitor
        currentProperty = instructionVisitor.dispatch(currentEdge, currentProperty);
        return currentProperty;
    }

    /**
     * Saves the result of this analysis in {@link #program} (see {@link Analysis#program} )
     */
    private void save() {
        for (SAVertex v : program.getGraph().getVertices()) {
            program.vertexResult.setAbstractDomainAnalysisResult(v, currentData.get(v));
        }
    }

    /**
     * Cleanup.
     */
    protected void cleanup() {
        if (currentData != null) {
            currentData.clear();
        }
        if (newData != null) {
            newData.clear();
        }
        currentProperty = null;
        currentEdge = null;
    }

    /**
     * Inits data structures.
     */
    protected void init() {
        AbstractionState emptyState;
        // The domain is built only once. Every later init() reuses it together with the first
        // pre-analysis result.
        if (domain == null) {
            domain = null;
            AbstractValueProduct ad = AbstractValueProduct.NIL;
            ad = ad.cons(new ValueSet());
            ad = ad.cons(new BitSet(0L)).cons(new Interval(0L, 0L, false, false))
                    .cons(new IntervalSet());
            domain = ad;
            final Map<PlcVariable.Pointer, Set<PlcVariable>> potentialPointerTargets = ((PlcProgramWrapper) program.program)
                    .getUnmodifiablePointerToTargetMap();

            // Do the pre-analysis for this domain
            padpa = new PlcAbstractDomainPreAnalysis(program, domain);
            padpa.execute();
            final PlcAbstractDomainResult emptyPADR = new PlcAbstractDomainResultExtended(domain,
                    potentialPointerTargets, padpa.getConstantUnwrittenVariables());
            emptyState = new PlcAbstractDomainResultAbstractionState(addressToVariableMap, writtenVars,
                    emptyPADR.createEmptyResult(), ((PlcProgramWrapper) program.program).getGlobalVariables());
        } else {
            final PlcAbstractDomainResult emptyPADR = new PlcAbstractDomainResultExtended(domain,
                    ((PlcProgramWrapper) program.program).getUnmodifiablePointerToTargetMap(),
                    padpa.getConstantUnwrittenVariables());
            emptyState = new PlcAbstractDomainResultAbstractionState(addressToVariableMap, writtenVars,
                    emptyPADR.createEmptyResult(), ((PlcProgramWrapper) program.program).getGlobalVariables());
        }

        // start with bottom everywhere
        for (SAVertex v : program.getGraph().getVertices()) {
            // Each vertex gets its own fresh empty (bottom) state, so updating one vertex never
            // changes another.
            currentData.put(v, emptyState.createEmptyState());
        }

        // override mainEntry by starting with complete top
        // or the retain variables from last iteration, if there are any
        AbstractionState initialValues = currentData.get(program.getGraph().getMain().getEntry());
        // Uses assignSelf, which leaves alone any variable that is already in the state, for
        // example one filled by an array merge.
        initMainEntry(initialValues, false, false, false);

        // Must run after the states are built. With resetWideningNumber false it does nothing.
        resetWideningCounter();
    }

    protected void initMainEntry(AbstractionState state, final boolean unify, boolean inputsOnly,
            final boolean dontInitRetains) {
        PlcProgramWrapper ppw = (PlcProgramWrapper) program.program;

        if (!inputsOnly) {
            // Set all values of the MAIN function to any value of their type -inputs only or all
            // variables
            ppw.main.forEach(new Consumer<PlcVariable>() {
                // Nesting depth of enclosing variables that have attribute 4 (RETAIN). It is
                // raised before the children are visited and lowered afterwards, so members of a
                // retain structure count as retain too.
                int isRetain = 0;

                // Walks two variables of the same shape side by side. If `toCheck` is composite,
                // `other` must be composite with at least as many members.
                private void merge(PlcVariable toCheck, PlcVariable other) {
                    if (toCheck instanceof PlcVariable.CompositeVariable) {
                        PlcVariable.CompositeVariable cVar = (PlcVariable.CompositeVariable) toCheck;
                        PlcVariable.CompositeVariable cVar2 = (PlcVariable.CompositeVariable) other;
                        for (int i = 0; i < cVar.getNumberOfMembers(); i++) {
                            merge(cVar.getMemberByIndex(i), cVar2.getMemberByIndex(i));
                        }
                    } else if (toCheck instanceof PlcVariable.AbstractValueVariable) {
                        PlcVariable.AbstractValueVariable aVar = (PlcVariable.AbstractValueVariable) other;
                        // this should be correct, the inner element should always be an
                        // AbstractValueOp
                        PlcOperand.AbstractValueOp rhs = new PlcOperand.AbstractValueOp(
                                aVar.makeRValue().asAbstractValue(PlcAbstractDomainAnalysis.this.domain),
                                aVar.getType());
                        PlcOperand.VarRef lhs = new PlcOperand.VarRef(toCheck);
                        PlcOperand.Expression2 op = new PlcOperand.Expression2(lhs, AbstractOperation.OP2.JOIN, rhs);
                        // This initialization must not add to the write-set. If the address was
                        // not written before, it is removed again.
                        boolean containedBefore = state.getWrittenVars().contains(toCheck.getAddress());
                        if (unify) {
                            state.unifyAssignSelf(toCheck, op);
                        } else {
                            state.assignSelf(toCheck, op);
                        }
                        if (!containedBefore) {
                            state.getWrittenVars().remove(toCheck.getAddress());
                        }
                    }
                }

                @Override
                public void accept(PlcVariable t) {
                    if (t.isCoverageVariable()) { return; }
                    // Handle Variable-Attributes (RETAIN)
                    if (t.testAttribute(PlcIdentifier.ATTR_RETAIN)) {
                        isRetain++;
                    }

                    // "Unroll" Arrays
                    if (t instanceof PlcVariable.ArrayVariable) {
                        PlcVariable.ArrayVariable arr = (PlcVariable.ArrayVariable) t;
                        if (arr.getNumberOfMembers() != 0) {
                            // Only element 0 is initialized. Every other element's range is joined
                            // into element 0, so element 0 covers all of them. Empty arrays are
                            // skipped.
                            accept(arr.getMemberByIndex(0));
                            for (int i = 1; i < arr.getNumberOfMembers(); i++) {
                                merge(arr.getMemberByIndex(0), arr.getMemberByIndex(i));
                            }
                        }
                    } else if (t instanceof PlcVariable.CompositeVariable) {
                        PlcVariable.CompositeVariable cVar = (PlcVariable.CompositeVariable) t;
                        cVar.forEach(this);
                    } else if (t instanceof PlcVariable.AbstractValueVariable) {
                        PlcVariable.AbstractValueVariable v = (PlcVariable.AbstractValueVariable) t;

                        // Check, if the variable is unwritten and constant
                        if (!padpa.getConstantUnwrittenVariables().containsKey(v.getAddress())) {
                            // Retain variables keep their state from the previous cycle if requested
                            if (!(dontInitRetains && isRetain != 0)) {
                                if (unify) {
                                    state.unifyAssignSelf(v, v.makeRValue());
                                } else if (!state.containsVariable(v)) {
                                    // Maybe we already merged and this would override it
                                    state.assignSelf(v, v.makeRValue());
                                    // Do not keep track of previous writtenVars
                                    state.getWrittenVars().remove(v.getAddress());
                                }
                            }
                        }
                    }
                    // Handle Variable-Attributes (RETAIN)
                    if (t.testAttribute(PlcIdentifier.ATTR_RETAIN)) {
                        isRetain--;
                    }
                }
            });
        }
        // Eliminate the input values

        ppw.main.forEachAbstractValueInput(var -> state.eliminate(var));

        // Explicitly enable those variables that start with an undefined value
        ppw.hardware.visitGlobalVariablesDepthFirst(var -> {
            if (var instanceof PlcVariable.AbstractValueVariable) {
                if (var.getType() instanceof PlcType.IntegralType) {
                    PlcVariable.AbstractValueVariable var2 = (PlcVariable.AbstractValueVariable) var;
                    // Initialize to "unknown", represents an undefined "Bottom"
                    state.eliminate(var2);
                }
            }
        });

        // Hard-setting all output and local-variables to "unknown" is better
        // for slicing, but not for all properties, which we should skip
        if (this.resetOutputsAndStateVariablesForSlicing) {
            ppw.hardware.visitVariablesDepthFirst(var -> {
                if (var instanceof PlcVariable.AbstractValueVariable) {
                    if (var.getType() instanceof PlcType.IntegralType) {
                        if (var.getStorageType().equals(StorageClass.OUTPUT)
                                || var.getStorageType().equals(StorageClass.LOCAL)
                                || var.getStorageType().equals(StorageClass.INOUT)) {
                            PlcVariable.AbstractValueVariable var2 = (PlcVariable.AbstractValueVariable) var;
                            // Initialize to "unknown", represents an undefined "Bottom"
                            state.eliminate(var2);
                        }
                    }
                }
            });
        }

        // Intersect all input restrictions
        for (PlcOperand condition : inputRestrictions) {
            // Applied last, so the restrictions narrow the entry state that is finally used.
            state.intersectWithSelf(condition);
        }
    }

    /**
     * Handles missing type delcarations in the program input.
     *
     * @param v
     *            the v
     * @param toType
     *            the to type
     * @return the abstract value
     */
    protected AbstractValue enforceType(AbstractValue v, PlcType toType) {
        // If declared as unknown type, select the best fitting
        if (toType.getElementaryType() == PlcElementaryType.UNKNOWN) {
            // A type whose elementary type is UNKNOWN has to be a PlcUnknownType, or this cast
            // fails.
            PlcUnknownType unknownType = (PlcUnknownType) toType;
            toType = unknownType.selectBestType();
        }
        // Trim to the correct type
        PlcElementaryType elementaryType = toType.getElementaryType();
        // The two checks are independent. A type that is neither integer nor real leaves `v`
        // unchanged.
        if (elementaryType.isAnyInt()) {
            v = v.unary_operation(AbstractOperation.OP1.REAL_TO_INT);
        }
        if (elementaryType.isAnyReal()) {
            v = v.unary_operation(AbstractOperation.OP1.INT_TO_REAL);
        }
        return v;
    }

    /**
     * Adds to the set that every later initMainEntry applies. If the constructor was given a set,
     * that caller's set is changed too.
     */
    public void addInputRestrictions(Set<PlcOperand> inputRestrictions) {
        this.inputRestrictions.addAll(inputRestrictions);
    }

}
