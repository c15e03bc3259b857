/*
 * Computes, for function block types, which values of the variable named DiagCode can follow each
 * other across one run of the block. It runs the program's static value-set analysis, then takes
 * each entry value of each DiagCode variable from the summary state. Each such value is pushed
 * alone through the type's CFA by a worklist fixpoint (computeExitState), and the variable's value
 * set at the exit node gives the successor values. SaCfaInstructionVisitor moves an abstract state
 * across one edge and recurses into callees. It rejects Sequence and Choice, so it works only on
 * CFAs whose edges have not yet been merged into blocks.
 */
package arcade.simulator.plc.st.smt.chc;

import arcade.errors.ShouldNotBeReachableError;
import arcade.exceptions.ReportableException;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.abstractiondomain.AbstractValueProduct;
import arcade.simulator.plc.st.smt.cfa.CFA;
import arcade.simulator.plc.st.smt.cfa.CFAEdge;
import arcade.simulator.plc.st.smt.cfa.CFAInstruction;
import arcade.simulator.plc.st.smt.cfa.CFAInstructionVisitor;
import arcade.simulator.plc.st.smt.cfa.CFANode;
import arcade.staticanalyzer.StaticAnalyzerParameters;
import arcade.staticanalyzer.plc.PlcStaticAnalyzer;
import arcade.staticanalyzer.plc.abstractDomain.AbstractionState;
import arcade.staticanalyzer.plc.abstractDomain.PlcAbstractDomainAnalysisEvaluator;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

public class ModeSpaceAnalyzer {

    /**
     * Analyze the main program and all program organization units to determine their mode spaces.
     *
     * @param mainCfa The main program the analysis starts off of.
     * @return A map for innerCfa.type.name -> modeSpace.
     */
    public static Map<String, ModeSpace> determineModeSpaces(CFA mainCfa, PlcSimulatorParameters plcSimParams) {
        Map<String, ModeSpace> modeSpaceDb = new HashMap<>();

        // Type name to CFA, used to pick the CFA for each mode variable's owning block type.
        Map<String, CFA> cfaOfType = mainCfa.getCfasRecursively();

        // Analysis
        Instant start = Instant.now();

        // Static analysis
        StaticAnalyzerParameters saParams = new StaticAnalyzerParameters();
        PlcStaticAnalyzer staticAnalyzer = (PlcStaticAnalyzer) plcSimParams.entryPoint
                                                                           .getProgram()
                                                                           .createStaticAnalyzer(
                                                                               plcSimParams,
                                                                               saParams
                                                                           );
        // A ReportableException is printed and no mode spaces are returned.
        try {
            // The analysis must finish before the evaluator's summary is read below. On a
            // ReportableException an empty map is returned.
            staticAnalyzer.runGenerateAll();
        } catch (ReportableException e) {
            e.printStackTrace();
            return modeSpaceDb;
        }

        Instant end = Instant.now();
        System.out.println("Value set analysis took: " + Duration.between(start, end).toMillis() + "ms");

        start = Instant.now();

        PlcAbstractDomainAnalysisEvaluator adaEval = staticAnalyzer.getADAEvaluator();
        {
            // Mode variables are chosen only by the identifier name DiagCode. Several instances,
            // even of one type, may match.
            Set<PlcVariable> modeVars = adaEval.getSummary()
                                               .getVariables()
                                               .stream()
                                               .filter(var -> var.getIdentifierName().equals("DiagCode"))
                                               .collect(Collectors.toSet());
            if (!modeVars.isEmpty()) {
                // Mode space extraction
                AbstractionState entryState = adaEval.getSummary();
                for (PlcVariable modeVar : modeVars) {
                    ModeSpace modeSpace = new ModeSpace(modeVar.getIdentifierName());

                    // The owning function block instance's type name selects the CFA and keys the
                    // result.
                    assert modeVar.getParent() instanceof PlcVariable.FunctionBlock;
                    String cfaTypeName =
                        ((PlcVariable.FunctionBlock) modeVar.getParent()).getType().getIdentifierName();
                    CFA cfa = cfaOfType.get(cfaTypeName);

                    AbstractValue aVal = entryState.projectToAbstractValue(modeVar);
                    assert aVal instanceof AbstractValueProduct;
                    // Each concrete entry value becomes one transition source. Only the mode
                    // variable is fixed to that value, while the other variables keep their
                    // summary values.
                    for (Long entryModeVal : ((AbstractValueProduct) aVal).toValueSet()) {
                        PlcOperand fromValue = new PlcOperand.Int(entryModeVal, modeVar.getType());
                        AbstractionState from = entryState.assign(modeVar, fromValue);
                        AbstractionState to = ModeSpaceAnalyzer.computeExitState(from, cfa);

                        AbstractValue toAValue = to.projectToAbstractValue(modeVar);
                        Set<PlcOperand> toValues = new HashSet<>();
                        assert toAValue instanceof AbstractValueProduct;
                        for (Long val : ((AbstractValueProduct) toAValue).toValueSet()) {
                            toValues.add(new PlcOperand.Int(val, modeVar.getType()));
                        }
                        modeSpace.addTransition(fromValue, toValues);
                    }

                    // When several instances of one type yield mode spaces, the one with the
                    // longest printed form is kept. On a tie the later one wins; for example, 30
                    // characters against 30 replaces the stored one.
                    if (
                        !modeSpaceDb.containsKey(cfaTypeName)
                        ||
                        modeSpaceDb.get(cfaTypeName).toString().length() <= modeSpace.toString().length()
                    ) {
                        modeSpaceDb.put(cfaTypeName, modeSpace);
                    }
                }

                end = Instant.now();
                System.out.println("Mode space analysis took: " + Duration.between(start, end).toMillis() + "ms");

                for (Map.Entry<String, ModeSpace> e : modeSpaceDb.entrySet()) {
                    System.out.println(
                        new StringBuilder().append("Mode space of ")
                                           .append(e.getKey())
                                           .append("\n")
                                           .append(e.getValue())
                                           .append("\n")
                                           .toString()
                    );
                }

            } else {
                System.out.println("Mode space analysis not executed - no mode variables");
            }
            return modeSpaceDb;
        }
    }

    /**
     * Forward fixpoint over one CFA. Non-entry nodes start as empty states, and the worklist
     * starts with the entry's outgoing edges. An edge's result is joined into its destination only
     * when it adds something. Then the destination's outgoing edges are queued unless already
     * queued, and the loop ends once no state grows. Returns the exit node's state, which stays
     * empty if the exit is unreachable.
     */
    static AbstractionState computeExitState(AbstractionState entryValue, CFA cfa) {
        Map<CFANode, AbstractionState> saState = new HashMap<>();
        for (CFANode node : cfa.getNodes()) {
            if (node == cfa.getEntryNode()) {
                // The entry node holds a copy of the caller's state, so a back edge to the
                // entry does not change the caller's object.
                AbstractionState entryCopy = entryValue.createEmptyState();
                entryCopy.unifyWithSelf(entryValue);
                saState.put(node, entryCopy);
                continue;
            }
            saState.put(node, entryValue.createEmptyState());
        }

        Queue<CFAEdge> worklist = new ArrayDeque<>(cfa.getEdges().size());
        worklist.addAll(cfa.getOutgoing(cfa.getEntryNode()));

        SaCfaInstructionVisitor visitor = new SaCfaInstructionVisitor();

        while (!worklist.isEmpty()) {
            CFAEdge e = worklist.poll();
            // The source state is read when the edge is polled, so it includes every join made
            // since the edge was queued.
            AbstractionState srcState = saState.get(e.getSrc());
            AbstractionState oldDstState = saState.get(e.getDst());

            visitor.srcState = srcState;
            e.getInstr().accept(visitor);
            AbstractionState newDstState = visitor.res;

            if (!newDstState.isSubset(oldDstState)) {
                oldDstState.unifyWithSelf(newDstState);
                for (CFAEdge newEdge : cfa.getOutgoing(e.getDst())) {
                    if (!worklist.contains(newEdge)) {
                        worklist.add(newEdge);
                    }
                }
            }
        }

        return saState.get(cfa.getExitNode());
    }

    /**
     * The caller sets srcState before accept, and the transfer result is left in res.
     * PlcChcHardware runs this analysis after CallParams2AssignsPass and before LargeBlockPass,
     * which matches the assertions and errors below.
     */
    public static class SaCfaInstructionVisitor implements CFAInstructionVisitor {

        public AbstractionState srcState;
        public AbstractionState res = null;

        @Override
        public void visit(CFAInstruction.Assign instr) {
            PlcVariable lhsVar = ((PlcOperand.Var) instr.getLhs()).getVar();
            this.res = this.srcState.assign(lhsVar, instr.getRhs());
        }

        @Override
        public void visit(CFAInstruction.AssignTop instr) {
            PlcVariable lhsVar = ((PlcOperand.Var) instr.getLhs()).getVar();
            // The variable is set to the top element of its own abstract domain, so it may take
            // any value.
            AbstractValue top = this.srcState.projectToAbstractValue(lhsVar).getTopElement(lhsVar);
            this.res = this.srcState.assign(lhsVar, new PlcOperand.AbstractValueOp(top, lhsVar.getType()));
        }

        @Override
        public void visit(CFAInstruction.Assume instr) {
            // Keeps only the part of the state that satisfies the condition.
            this.res = this.srcState.intersect(instr.getCondition());
        }

        @Override
        public void visit(CFAInstruction.Call instr) {
            assert instr.getPreAssignments().size() == 0;
            assert instr.getPostAssignments().size() == 0;
            // The callee gets its own fixpoint started from the caller's state, and its exit state
            // becomes the edge's result.
            this.res = ModeSpaceAnalyzer.computeExitState(this.srcState, instr.getCallee());
        }

        @Override
        public void visit(CFAInstruction.Skip instr) {
            // Returns the source object itself, not a copy. The entry-node copy made in
            // computeExitState keeps joins into it from reaching the caller's state.
            this.res = this.srcState;
        }

        @Override
        public void visit(CFAInstruction.Sequence instr) {
            throw new ShouldNotBeReachableError("SA not intended to be used with BBE/LBE");
        }

        @Override
        public void visit(CFAInstruction.Choice instr) {
            throw new ShouldNotBeReachableError("SA not intended to be used with BBE/LBE");
        }
    }
}
