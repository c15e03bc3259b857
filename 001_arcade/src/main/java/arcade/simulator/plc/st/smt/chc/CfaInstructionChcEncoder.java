/*
 * Translates one CFA edge instruction into a Z3 formula that relates the values of PLC variables
 * before the instruction (taken from srcVarMap) to fresh bound variables standing for their values
 * afterwards. encodeInstr resets the per-instruction state and dispatches through the visitor.
 * Each visit method pushes exactly one formula onto assertionStack, and Sequence and Choice pop
 * and combine their children's formulas. Every write replaces the variable's entry in curVarMap,
 * so later sub-instructions read the newest version, while modifiedVars records which variables
 * Choice must merge.
 */
package arcade.simulator.plc.st.smt.chc;

import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.st.smt.cfa.CFA;
import arcade.simulator.plc.st.smt.cfa.CFAInstruction;
import arcade.simulator.plc.st.smt.cfa.CFAInstructionVisitor;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Expr;
import com.microsoft.z3.FuncDecl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class CfaInstructionChcEncoder implements CFAInstructionVisitor {
    /**
     * Result of encoding one instruction: the formula, and for each variable the expression
     * holding its value after the instruction.
     */
    public static class InstrEncRes {
        public BoolExpr encoding;
        public Map<PlcVariable, Expr> var2Map;

        /**
         * The map is stored as given: encodeInstr passes the encoder's own curVarMap, which the
         * next encodeInstr call clears and refills, so a caller that keeps it across calls must
         * copy it.
         */
        public InstrEncRes(BoolExpr encoding, Map<PlcVariable, Expr> dstVarMap) {
            this.encoding = encoding;
            this.var2Map = dstVarMap;
        }
    }

    /** The encoding manager (context, variable declarations, etc..) */
    private final EncodingManager encMan;

    /** Map from original program variable to current X expr */
    private final Map<PlcVariable, Expr> srcVarMap;

    private final PlcOperandEncoder opEnc;

    /**
     * Version of each variable at the current point of encoding; starts as a copy of srcVarMap and
     * is updated on every write.
     */
    private final Map<PlcVariable, Expr> curVarMap;

    /**
     * Each visit pushes exactly one formula, so after a whole instruction exactly one remains.
     */
    private final Stack<BoolExpr> assertionStack;

    /**
     * Variables written anywhere in the current instruction so far, including writes made before a
     * Choice is reached.
     */
    private final Set<PlcVariable> modifiedVars;

    public CfaInstructionChcEncoder(
            EncodingManager encodingManager,
            Map<PlcVariable, Expr> srcVarMap
    ) {
        this.encMan = encodingManager;
        this.srcVarMap = srcVarMap;
        this.opEnc = new PlcOperandEncoder(this.encMan);

        this.curVarMap = new HashMap<>();

        this.assertionStack = new Stack<>();
        this.modifiedVars = new HashSet<>();
    }

    /**
     * The three structures are reset because one encoder is reused for many instructions.
     */
    public InstrEncRes encodeInstr(CFAInstruction instr) {
        this.assertionStack.clear();
        this.modifiedVars.clear();
        this.curVarMap.clear();
        this.curVarMap.putAll(srcVarMap);

        instr.accept(this);
        assert this.assertionStack.size() == 1;

        return new InstrEncRes(this.assertionStack.pop(), this.curVarMap);
    }

    /**
     * Creates a new bound variable of the variable's sort and makes it the current version. The
     * assertion requires the variable to be known from srcVarMap already.
     */
    private Expr mkFreshBoundVar(PlcVariable var) {
        Expr varExpr = this.encMan.mkBound(this.encMan.getSort(var.getElementaryType()));
        assert this.curVarMap.containsKey(var);
        this.curVarMap.put(var, varExpr);
        return varExpr;
    }

    @Override
    public void visit(CFAInstruction.Assign instr) {
        PlcOperand rhs = instr.getRhs();
        // The right-hand side is encoded before the fresh variable is made, so x := x + 1 with x
        // mapped to x0 yields x1 = x0 + 1.
        Expr rhsExpr = this.opEnc.encodeOperand(rhs, this.curVarMap);

        PlcOperand.LValue lhs = instr.getLhs();
        assert lhs instanceof PlcOperand.Var;

        PlcVariable lhsVar = ((PlcOperand.Var) lhs).getVar();
        Expr lhsExpr = this.mkFreshBoundVar(lhsVar);
        this.modifiedVars.add(lhsVar);

        BoolExpr effect = this.encMan.ctx.mkEq(lhsExpr, rhsExpr);
        this.assertionStack.push(effect);
    }

    @Override
    public void visit(CFAInstruction.AssignTop instr) {
        PlcOperand.LValue lhs = instr.getLhs();
        assert lhs instanceof PlcOperand.Var;

        PlcVariable lhsVar = ((PlcOperand.Var) lhs).getVar();
        Expr lhsExpr = this.mkFreshBoundVar(lhsVar);
        this.modifiedVars.add(lhsVar);

        // For a non-BOOL type with bounds 0 and 255 the havoc becomes 0 <= x1 and x1 <= 255. BOOL
        // gets no range constraint, only true.
        long lower = lhsVar.getType().lowerBound();
        long upper = lhsVar.getType().upperBound();

        if (lhsVar.getElementaryType() != PlcElementaryType.BOOL) {
            BoolExpr effect = this.encMan.ctx.mkAnd(
                this.encMan.ctx.mkLe(this.encMan.ctx.mkInt(lower), (ArithExpr) lhsExpr),
                this.encMan.ctx.mkLe((ArithExpr) lhsExpr, this.encMan.ctx.mkInt(upper))
            );
            this.assertionStack.push(effect);

        } else {
            this.assertionStack.push(this.encMan.ctx.mkTrue());
        }
    }

    @Override
    public void visit(CFAInstruction.Assume instr) {
        // The condition is read under the current versions and changes no variable.
        Expr effect = this.opEnc.encodeOperand(instr.getCondition(), this.curVarMap);
        assert effect instanceof BoolExpr;
        this.assertionStack.push((BoolExpr) effect);
    }

    @Override
    public void visit(CFAInstruction.Call instr) {
        // The callee is encoded before its predicate declaration is looked up with getDecl.
        this.encMan.encodeCFA(instr.getCallee());

        CFA callee = instr.getCallee();
        FuncDecl cfaDecl = this.encMan.getDecl(callee);
        PlcVariable[] flatInterface = this.encMan.getFlatInterfaceWithFunctionVars(callee.getOriginalFB());

        // Layout for an interface of 3 variables (length 8): index 0 entry node id, 1 to 3 current
        // values, 4 exit node id, 5 to 7 fresh post-call values. Node ids come from the type's
        // representative CFA.
        Expr[] params = new Expr[2 * flatInterface.length + 2];

        params[0] = this.encMan.ctx.mkInt(this.encMan.getTypeRepresentativeCFA(instr.getCallee()).getEntryNode().getId());
        int paramIdx = 1;
        for (PlcVariable var : flatInterface) {
            params[paramIdx] = this.curVarMap.get(var);
            paramIdx++;
        }

        params[paramIdx] = this.encMan.ctx.mkInt(this.encMan.getTypeRepresentativeCFA(instr.getCallee()).getExitNode().getId());
        paramIdx++;
        for (PlcVariable var : flatInterface) {
            params[paramIdx] = this.mkFreshBoundVar(var);
            this.modifiedVars.add(var);
            paramIdx++;
        }

        // Applying the callee's predicate summarizes the whole call as a relation between pre-call
        // and post-call values.
        BoolExpr callSummary = (BoolExpr) cfaDecl.apply(params);
        this.assertionStack.push(callSummary);
    }

    @Override
    public void visit(CFAInstruction.Skip instr) {
        this.assertionStack.push(this.encMan.ctx.mkTrue());
    }

    @Override
    public void visit(CFAInstruction.Sequence instr) {
        // Children share curVarMap and run in order, so each reads the versions its predecessors
        // wrote. Their formulas are conjoined.
        List<BoolExpr> assertions = new ArrayList<>(instr.getInstructions().size());
        for (CFAInstruction childInstr : instr.getInstructions()) {
            childInstr.accept(this);
            assertions.add(this.assertionStack.pop());
        }

        BoolExpr effect = this.encMan.ctx.mkAnd(assertions.toArray(new BoolExpr[assertions.size()]));
        this.assertionStack.push(effect);
    }

    @Override
    public void visit(CFAInstruction.Choice instr) {
        // First, encode the left branch
        Map<PlcVariable, Expr> preVarVariant = new HashMap<>(this.curVarMap);
        // The snapshot lets the right branch start from the same versions as the left.
        instr.getLeft().accept(this);
        List<BoolExpr> leftAssertions = new ArrayList<>(this.srcVarMap.size());
        leftAssertions.add(this.assertionStack.pop());
        Map<PlcVariable, Expr> leftVarVariants = new HashMap<>(this.curVarMap);

        // Conversely, encode the right branch
        this.curVarMap.clear();
        this.curVarMap.putAll(preVarVariant);
        instr.getRight().accept(this);
        List<BoolExpr> rightAssertions = new ArrayList<>(this.srcVarMap.size());
        rightAssertions.add(this.assertionStack.pop());
        Map<PlcVariable, Expr> rightVarVariants = new HashMap<>(this.curVarMap);

        // Finally, put the versions of both branches together
        for (PlcVariable var : this.modifiedVars) {
            Expr curVarExpr = this.mkFreshBoundVar(var);
            BoolExpr leftEq = this.encMan.ctx.mkEq(curVarExpr, leftVarVariants.get(var));
            leftAssertions.add(leftEq);
            BoolExpr rightEq = this.encMan.ctx.mkEq(curVarExpr, rightVarVariants.get(var));
            rightAssertions.add(rightEq);
        }

        BoolExpr effect = this.encMan.ctx.mkOr(
            this.encMan.ctx.mkAnd(leftAssertions.toArray(new BoolExpr[leftAssertions.size()])),
            this.encMan.ctx.mkAnd(rightAssertions.toArray(new BoolExpr[rightAssertions.size()]))
        );
        this.assertionStack.push(effect);
    }
}
