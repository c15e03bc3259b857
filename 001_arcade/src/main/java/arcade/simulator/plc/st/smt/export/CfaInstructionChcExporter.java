package arcade.simulator.plc.st.smt.export;

import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.st.smt.cfa.CFA;
import arcade.simulator.plc.st.smt.cfa.CFAInstruction;
import arcade.simulator.plc.st.smt.cfa.CFAInstructionVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

/**
 * An exporter that encodes CFA instructions like Assignments, Calls or Sequences of
 * CFA instructions into SMT-LIB2 expressions.
 */
public class CfaInstructionChcExporter implements CFAInstructionVisitor {

    /**
     * The CHC-encoded CFA used to create fresh variable instances
     */
    private final ChcExporter.ChcEncodedCFA encMan;

    /** Hardware used to look up the type representative CFA of a callee */
    private final PlcCfaHardware plc;

    /** CFA exporter for {@link PlcOperand}s */
    private final PlcOperandExporter opExp;

    /** Represents the stack of current return values */
    private final Stack<String> assertionStack;
    /** Represents the {@link PlcVariable} instances valid before the exported instruction. */
    private final Map<PlcVariable, String> srcVarMap;
    /** Represents the {@link PlcVariable} instances valid at the current point of the exported instruction. */
    private final Map<PlcVariable, String> curVarMap;
    /** Represents the set of {@link PlcVariable}s that have been modified by evaluating the current instruction */
    private final Set<PlcVariable> modifiedVars;


    public CfaInstructionChcExporter(ChcExporter.ChcEncodedCFA chcEncodedCFA, Map<PlcVariable, String> srcVarMap,
            PlcCfaHardware plc) {
        this.encMan = chcEncodedCFA;
        this.plc = plc;
        this.srcVarMap = srcVarMap;

        opExp = new PlcOperandExporter();
        curVarMap = new HashMap<>();
        assertionStack = new Stack<>();
        modifiedVars = new HashSet<>();
    }


    // =========================================================================
    // INSTRUCTION EXPORTS
    // =========================================================================

    public static class InstrExpRes {
        public String encoding;
        public Map<PlcVariable, String> varMap;

        public InstrExpRes(String encoding, Map<PlcVariable, String> dstVarMap){
            this.encoding = encoding;
            this.varMap = dstVarMap;
        }
    }

    public InstrExpRes encodeInstr(CFAInstruction instr) {
        assertionStack.clear();
        modifiedVars.clear();
        curVarMap.clear();
        // srcVarMap is only copied, never changed, so the same source state can be reused for
        // several instructions.
        curVarMap.putAll(srcVarMap);

        instr.accept(this);

        // Every visit pushes exactly one assertion, and composite visits pop their children's
        // assertions. This leaves a single entry for the top instruction.
        assert assertionStack.size() == 1;
        // The returned varMap is curVarMap itself, which the next encodeInstr clears and refills.
        // A caller that keeps it must copy it first.
        return new InstrExpRes(assertionStack.pop(), curVarMap);
    }


    /**
     * Generates a fresh variable instatiation for the given {@link PlcVariable}, inserts it into the current
     * {@link PlcVariable} mapping and returns the encoding variable name as a string.
     */
    private String mkFreshBoundVar(PlcVariable var) {
        String varExpr = encMan.mkFresh(var);
        // A fresh instance may only replace a variable that is already mapped, starting from
        // srcVarMap.
        assert curVarMap.containsKey(var) : var + " not in varMap";

        curVarMap.put(var, varExpr);
        return varExpr;
    }

    // =========================================================================
    // INSTRUCTION VISITORS
    // =========================================================================


    /**
     * Encodes an assignment as an equality between a fresh instance of the assigned variable and the right-hand side.
     */
    @Override
    public void visit(CFAInstruction.Assign instr) {
        PlcOperand rhs = instr.getRhs();
        // The right-hand side is exported before the left-hand side gets a fresh instance, so in x
        // := x + 1 the right side still reads the old instance and the result is (= x_new (+ x_old
        // 1)).
        String rhsExpr = opExp.exportOperand(rhs, curVarMap);

        PlcOperand.LValue lhs = instr.getLhs();
        assert lhs instanceof PlcOperand.Var;
        PlcVariable lhsVar = ((PlcOperand.Var) lhs).getVar();
        String lhsExpr = mkFreshBoundVar(lhsVar);

        modifiedVars.add(lhsVar);

        String effect = String.format("(= %s %s)", lhsExpr, rhsExpr);
        assertionStack.push(effect);
    }

    /**
     * Encodes a nondeterministic assignment: the fresh instance is only bounded by the range of its type.
     */
    @Override
    public void visit(CFAInstruction.AssignTop instr) {
        PlcOperand.LValue lhs = instr.getLhs();
        assert lhs instanceof PlcOperand.Var;
        PlcVariable lhsVar = ((PlcOperand.Var) lhs).getVar();
        String lhsExpr = mkFreshBoundVar(lhsVar);

        modifiedVars.add(lhsVar);

        long lower = lhsVar.getType().lowerBound();
        long upper = lhsVar.getType().upperBound();
        String effect;
        // BOOL gets no range constraint. Pushing "true" still keeps the one-entry-per-instruction
        // rule.
        if (lhsVar.getElementaryType() != PlcElementaryType.BOOL) {
            // For bounds 0 and 255 this yields (and (<= 0 v) (<= v 255)).
            effect = String.format("(and (<= %s %s) (<= %s %s))", lower, lhsExpr, lhsExpr, upper);
            assertionStack.push(effect);
        }else{
            assertionStack.push("true");
        }
    }

    /**
     * Encodes an assumption as its condition over the current variable instances.
     */
    @Override
    public void visit(CFAInstruction.Assume instr) {

        // An assumption creates no fresh instance and marks nothing as modified.
        String effect = opExp.exportOperand(instr.getCondition(), curVarMap);

        assertionStack.push(effect);
    }

    /**
     * Encodes a call as an application of the callee's exit relation to the current and fresh instances
     * of its flattened interface variables.
     */
    @Override
    public void visit(CFAInstruction.Call instr) {

        // All callees of one type share the exit relation of their representative CFA.
        CFA reprCallee = plc.getTypeRepresentativeCFA(instr.getCallee());
        String relName = ChcExporter.relName(reprCallee, reprCallee.getExitNode());

        // curVarMap holds the variable instances valid at the call site of the function
        PlcVariable[] flatInterface = ChcExporter.getFlatInterfaceWithFunctionVars(instr.getCallee().getOriginalFB(), encMan.funcVars);


        Vector<String> srcVars = new Vector<>(flatInterface.length);
        Vector<String> dstVars = new Vector<>(flatInterface.length);

        for (PlcVariable var : flatInterface) {

            assert curVarMap.containsKey(var);
            // The call-site instance must be read before mkFreshBoundVar replaces it in curVarMap
            // on the next line.
            srcVars.add(curVarMap.get(var));
            dstVars.add(mkFreshBoundVar(var));

            modifiedVars.add(var);
        }

        // The relation takes all pre-call instances, then all post-call instances, each in
        // flat-interface order.
        String callStr = String.format("(%s %s %s)", relName, String.join(" ", srcVars), String.join(" ", dstVars));
        assertionStack.push(callStr);
    }


    /**
     * Encodes a skip instruction as {@code true}.
     */
    @Override
    public void visit(CFAInstruction.Skip skip) {
        assertionStack.push("true");
    }

    /**
     * Encodes a sequence as the conjunction of its encoded instructions.
     */
    @Override
    public void visit(CFAInstruction.Sequence sequence) {

        List<String> assertions = new ArrayList<>(sequence.getInstructions().size());

        for (var childInstr : sequence.getInstructions()) {
            childInstr.accept(this);
            // Each child's assertion is popped right away, so the stack never grows beyond one per
            // open sequence.
            assertions.add(assertionStack.pop());
        }

        String effect = String.format("(and %s)", String.join(" ", assertions));
        assertionStack.push(effect);
    }

    /**
     * Encodes a choice as the disjunction of both encoded branches, joined by fresh instances
     * of the modified variables.
     */
    @Override
    public void visit(CFAInstruction.Choice choice) {

        Map<PlcVariable, String> preVarVariant = new HashMap<>(curVarMap);

        // First we export the left choice as is.
        choice.getLeft().accept(this);

        // Keep track of the assertions generated by this choice instruction, either branch
        List<String> leftAssertions = new ArrayList<>(srcVarMap.size());
        leftAssertions.add(assertionStack.pop());

        // For each branch, variables have very likely been instansiated.
        // To combine both branches, we need to tie them back together by
        // referencing the last variable state of each branch as an assertion.
        // So we store the variable state in a copy of the current variable map
        // and reset it before rerunning the encoding using the left-over
        // pre-variable instansiation.
        Map<PlcVariable, String> leftVarVariants = new HashMap<>(curVarMap);
        // This resets to the pre-choice instances so the right branch reads the same inputs as the
        // left branch and not the left branch's results.
        curVarMap.clear();
        curVarMap.putAll(preVarVariant);

        choice.getRight().accept(this);
        List<String> rightAssertions = new ArrayList<>(srcVarMap.size());
        rightAssertions.add(assertionStack.pop());

        Map<PlcVariable, String> rightVarVariants = new HashMap<>(curVarMap);

        // As both branches have been processed, we know which variables have been modified.
        // If a single branch modifies a variable the non-modified branch inherits its
        // modified state. Inserted references are generated by building a copy of both vartions
        // from the above branch processing and create an new variablle instansiation here
        // that ties both branches back together.
        for (PlcVariable var : modifiedVars) {

            // fresh instance joining both branches
            String curVarExpr = mkFreshBoundVar(var);


            // If only the right branch modified var, this map still holds the pre-choice instance,
            // so the left disjunct keeps the old value. modifiedVars covers the whole exported
            // instruction, so variables modified before this choice are also re-joined, with both
            // sides equal to their current instance.
            String leftEq = String.format("(= %s %s)", curVarExpr, leftVarVariants.get(var));
            leftAssertions.add(leftEq);

            String rightEq = String.format("(= %s %s)", curVarExpr, rightVarVariants.get(var));
            rightAssertions.add(rightEq);
        }


        // The result has the form (or (and L eqL...) (and R eqR...)). After the loop, curVarMap
        // points at the joining instances, so later instructions read one instance per variable
        // whatever branch was taken.
        String effect = String.format("(or %s %s)",
                String.format("(and %s)", String.join(" ", leftAssertions)),
                String.format("(and %s)", String.join(" ", rightAssertions)));
        assertionStack.push(effect);
    }

}
