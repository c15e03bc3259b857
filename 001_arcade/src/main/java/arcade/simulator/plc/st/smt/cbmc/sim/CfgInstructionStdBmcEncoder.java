/*
 * Encodes one CFG instruction as a transition formula over pre-state expressions and primed
 * post-state expressions for standard bounded model checking. Each result has the form: if pc
 * equals the instruction's source pc, then the post pc takes the destination, the changed
 * variables are constrained, and every other variable in varExprs, plus the cycle counter unless
 * it is a return, keeps its value. A caller builds one encoder, lets one instruction accept it and
 * reads getExpr.
 */
package arcade.simulator.plc.st.smt.cbmc.sim;

import arcade.errors.ShouldNotBeReachableError;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.st.smt.cbmc.OperandEncoder;
import arcade.simulator.plc.st.smt.cfg.CfgInstruction;
import arcade.simulator.plc.st.smt.cfg.CfgInstructionVisitor;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CfgInstructionStdBmcEncoder implements CfgInstructionVisitor {
    final int entryPc;
    final Set<PlcVariable> inputVars;

    final Context ctx;
    final Map<PlcVariable, Expr> varExprs;
    /**
     * Post-state expressions; only an assignment's left-hand side is encoded over these, and all
     * reads use varExprs.
     */
    final Map<PlcVariable, Expr> postVarExprs;
    final Expr pcExpr;
    final Expr postPcExpr;
    final Expr cycleExpr;
    final Expr postCycleExpr;
    /**
     * Upper limit on the post-state cycle counter, enforced only on Return transitions.
     */
    final private int cycleBound;

    /* Result */
    private BoolExpr res = null;

    private final OperandEncoder opEnc;
    private final OperandEncoder postOpEnc;

    public CfgInstructionStdBmcEncoder(int entryPc, Set<PlcVariable> inputVars, Context ctx,
                                       Map<PlcVariable, Expr> varExprs, Map<PlcVariable, Expr> postVarExprs,
                                       Expr pcExpr, Expr postPcExpr, Expr cycleExpr, Expr postCycleExpr, int cycleBound) {
        this.entryPc = entryPc;
        this.inputVars = inputVars;

        this.ctx = ctx;
        this.varExprs = varExprs;
        this.postVarExprs = postVarExprs;
        this.pcExpr = pcExpr;
        this.postPcExpr = postPcExpr;
        this.cycleExpr = cycleExpr;
        this.postCycleExpr = postCycleExpr;

        this.cycleBound = cycleBound;

        opEnc = new OperandEncoder(ctx, varExprs, false);
        postOpEnc = new OperandEncoder(ctx, postVarExprs, false);
    }

    /**
     * Valid only after a visit; before that res is null and the assertion fails when assertions
     * are enabled.
     */
    public BoolExpr getExpr() {
        assert res != null;
        return res;
    }

    private BoolExpr mkIdExpr(PlcVariable var) {
        return ctx.mkEq(postVarExprs.get(var), varExprs.get(var));
    }

    /**
     * Builds the frame condition: post equals pre for each variable in varExprs that is not in
     * changedVars, plus cyc' = cyc unless makeCycleVarNd is set. Example: with variables a and b
     * and changedVars {a}, it yields cyc' = cyc and b' = b. Variables appear only if they are keys
     * of varExprs.
     */
    private BoolExpr mkNdExpr(Set<PlcVariable> changedVars, boolean makeCycleVarNd) {
        List<BoolExpr> idExprs = new ArrayList<>(varExprs.size());

        if (!makeCycleVarNd) {
            idExprs.add(ctx.mkEq(postCycleExpr, cycleExpr));
        }

        for (PlcVariable var : varExprs.keySet()) {
            if (!changedVars.contains(var)) {
                idExprs.add(mkIdExpr(var));
            }
        }

        return ctx.mkAnd(idExprs.toArray(new BoolExpr[idExprs.size()]));
    }

    @Override
    public void visit(CfgInstruction.Skip instr) {
        BoolExpr idExpr = mkNdExpr(Collections.emptySet(), false);
        BoolExpr pcEq = ctx.mkEq(pcExpr, ctx.mkInt(instr.getSrcPc()));
        BoolExpr postPcEq = ctx.mkEq(postPcExpr, ctx.mkInt(instr.getDstPc()));
        res = ctx.mkImplies(pcEq, ctx.mkAnd(postPcEq, idExpr));
    }

    @Override
    public void visit(CfgInstruction.Assign instr) {
        instr.getLhs().accept(postOpEnc);
        Expr lhsExpr = postOpEnc.getExpr();

        instr.getRhs().accept(opEnc);
        Expr rhsExpr = opEnc.getExpr();

        // Boolean target with an arithmetic right-hand side: compare with zero, so 0 gives false
        // and any other value true.
        if (instr.getLhs().getElementaryType().isBool() && rhsExpr instanceof ArithExpr) {
            rhsExpr = ctx.mkNot(ctx.mkEq(rhsExpr, ctx.mkInt(0)));
        }

        BoolExpr instrExpr = ctx.mkEq(lhsExpr, rhsExpr);
        // TODO: replace this assertion with if that leads to an error or important warning
        assert instr.getLhs() instanceof PlcOperand.VarRef;
        // Only the assigned variable is exempt from the frame condition, because instrExpr fixes
        // its post value.
        BoolExpr idExpr = mkNdExpr(Collections.singleton(((PlcOperand.VarRef) instr.getLhs()).getVar()), false);
        BoolExpr pcEq = ctx.mkEq(pcExpr, ctx.mkInt(instr.getSrcPc()));
        BoolExpr postPcEq = ctx.mkEq(postPcExpr, ctx.mkInt(instr.getDstPc()));
        res = ctx.mkImplies(pcEq, ctx.mkAnd(postPcEq, instrExpr, idExpr));
    }

    @Override
    public void visit(CfgInstruction.AssignTop instr) {
        // TODO: replace this assertion with if that leads to an error or important warning
        assert instr.getLhs() instanceof PlcOperand.VarRef;
        // The target is exempt from the frame condition and gets no equation, so its post value is
        // unconstrained.
        BoolExpr idExpr = mkNdExpr(Collections.singleton(((PlcOperand.VarRef) instr.getLhs()).getVar()), false);
        BoolExpr pcEq = ctx.mkEq(pcExpr, ctx.mkInt(instr.getSrcPc()));
        BoolExpr postPcEq = ctx.mkEq(postPcExpr, ctx.mkInt(instr.getDstPc()));
        res = ctx.mkImplies(pcEq, ctx.mkAnd(postPcEq, idExpr));
    }

    @Override
    public void visit(CfgInstruction.Branch instr) {
        instr.getCondition().accept(opEnc);
        Expr conditionExpr = opEnc.getExpr();
        assert conditionExpr.isBool();

        BoolExpr idExpr = mkNdExpr(Collections.emptySet(), false);
        BoolExpr pcEq = ctx.mkEq(pcExpr, ctx.mkInt(instr.getSrcPc()));
        // One transition covers both sides: an if-then-else on the condition, evaluated in the
        // pre-state, picks the post pc.
        BoolExpr postPcEq = ctx.mkEq(postPcExpr, ctx.mkITE((BoolExpr) conditionExpr,
                ctx.mkInt(instr.getDstPcTrue()), ctx.mkInt(instr.getDstPcFalse())));
        res = ctx.mkImplies(pcEq, ctx.mkAnd(postPcEq, idExpr));
    }

    @Override
    public void visit(CfgInstruction.Call instr) {
        throw new ShouldNotBeReachableError("Calls should have been inlined");
    }

    @Override
    public void visit(CfgInstruction.Return instr) {
        // A return increments the cycle counter and requires the new value to be at most
        // cycleBound. For example, if cyc starts at 0 and cycleBound is 2, a path can take at most
        // two returns.
        BoolExpr instrExpr = ctx.mkAnd(ctx.mkEq(postCycleExpr, ctx.mkAdd((ArithExpr) cycleExpr, ctx.mkInt(1))),
                ctx.mkLe((ArithExpr) postCycleExpr, ctx.mkInt(cycleBound)));
        // Inputs are exempt so they take arbitrary values in the next cycle. Passing true also
        // omits cyc' = cyc, which would contradict the increment.
        BoolExpr idExpr = mkNdExpr(inputVars, true);
        BoolExpr pcEq = ctx.mkEq(pcExpr, ctx.mkInt(instr.getSrcPc()));
        BoolExpr postPcEq = ctx.mkEq(postPcExpr, ctx.mkInt(entryPc));
        res = ctx.mkImplies(pcEq, ctx.mkAnd(postPcEq, instrExpr, idExpr));
    }
}
