/*
 * Computes the successor abstract states of one CFG instruction, where each state pairs a program
 * counter with one predicate over the current variable expressions. A caller builds one encoder
 * per state, lets an instruction accept it, then reads getSuccessors; before any visit the result
 * is an empty set. Assignments use strongest-postcondition style: the target's old value is
 * renamed to a fresh constant in both the predicate and the right-hand side. Branches conjoin the
 * condition or its negation. A return goes back to entryPc with the input variables forgotten.
 */
package arcade.simulator.plc.st.smt.cbmc.sim;

import arcade.errors.ShouldNotBeReachableError;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.st.smt.cbmc.EncodingManager;
import arcade.simulator.plc.st.smt.cbmc.OperandEncoder;
import arcade.simulator.plc.st.smt.cbmc.sim.PlcAbeBmcSimulator.AbstractState;
import arcade.simulator.plc.st.smt.cfg.CfgInstruction;
import arcade.simulator.plc.st.smt.cfg.CfgInstructionVisitor;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CfgInstructionAbeBmcEncoder implements CfgInstructionVisitor {
    private final PlcAbeBmcSimulator.AbstractState from;

    final Context ctx;
    final Map<PlcVariable, Expr> varExprs;
    final Set<PlcVariable> inputVars;
    final int entryPc;

    /* Result */
    private Set<PlcAbeBmcSimulator.AbstractState> successors = null;

    /**
     * Operands are encoded over varExprs with bit-vector encoding off, matching the sorts
     * mkFreshConst uses.
     */
    final OperandEncoder opEnc;

    public CfgInstructionAbeBmcEncoder(AbstractState from,
                                       Context ctx, Map<PlcVariable, Expr> varExprs, Set<PlcVariable> inputVars,
                                       int entryPc) {
        this.from = from;

        this.ctx = ctx;
        this.varExprs = varExprs;
        this.inputVars = inputVars;
        this.entryPc = entryPc;

        successors = Collections.emptySet();

        opEnc = new OperandEncoder(ctx, varExprs, false);
    }

    public Set<AbstractState> getSuccessors() {
        return successors;
    }

    /**
     * Fresh constants are named after the variable's fully qualified name, and Z3 makes each one
     * distinct.
     */
    private Expr mkFreshConst(PlcVariable var) {
        return ctx.mkFreshConst(var.getFullyQualifiedName(), EncodingManager.sortFor(var.getElementaryType(), ctx, false));
    }

    @Override
    public void visit(CfgInstruction.Skip instr) {
        successors = Collections.singleton(new AbstractState(instr.getDstPc(), from.expr));
    }

    @Override
    public void visit(CfgInstruction.Assign instr) {
        // TODO: replace this assertion with if that leads to an error or important warning
        assert instr.getLhs() instanceof PlcOperand.VarRef;
        PlcVariable var = ((PlcOperand.VarRef) (instr.getLhs())).getVar();

        Expr varExpr = varExprs.get(var);
        assert varExpr != null;
        Expr freshVarExpr = mkFreshConst(var);

        instr.getRhs().accept(opEnc);
        Expr rhsExpr = opEnc.getExpr();

        // A Boolean target with an arithmetic right-hand side is compared against zero to keep the
        // equation well-sorted: a value of 3 yields true, and 0 yields false.
        if (instr.getLhs().getElementaryType().isBool() && rhsExpr instanceof ArithExpr) {
            rhsExpr = ctx.mkNot(ctx.mkEq(rhsExpr, ctx.mkInt(0)));
        }

        // The new predicate states that the variable equals the right-hand side, where the
        // right-hand side's references to the variable mean the old value. Everything the old
        // predicate said about the variable is moved onto that old value. Example: from x > 0,
        // executing x := x + 1 gives x = x0 + 1 and x0 > 0.
        BoolExpr succPredicate = ctx.mkAnd(ctx.mkEq(varExpr, rhsExpr.substitute(varExpr, freshVarExpr)),
                (BoolExpr) from.expr.substitute(varExpr, freshVarExpr));

        successors = Collections.singleton(new AbstractState(instr.getDstPc(), succPredicate));
    }

    @Override
    public void visit(CfgInstruction.AssignTop instr) {
        // TODO: replace this assertion with if that leads to an error or important warning
        assert instr.getLhs() instanceof PlcOperand.VarRef;
        PlcVariable var = ((PlcOperand.VarRef) (instr.getLhs())).getVar();

        Expr varExpr = varExprs.get(var);
        assert varExpr != null;
        Expr freshVarExpr = mkFreshConst(var);

        // Renaming the variable in the predicate drops every constraint on its current value and
        // adds none, so the value becomes arbitrary.
        BoolExpr succPredicate = (BoolExpr) from.expr.substitute(varExpr, freshVarExpr);
        successors = Collections.singleton(new AbstractState(instr.getDstPc(), succPredicate));
    }

    @Override
    public void visit(CfgInstruction.Branch instr) {
        instr.getCondition().accept(opEnc);
        Expr conditionExpr = opEnc.getExpr();
        assert conditionExpr.isBool();

        // Both sides are kept without a satisfiability check, so a successor's predicate may be
        // unsatisfiable.
        AbstractState trueSucc = new AbstractState(instr.getDstPcTrue(),
                ctx.mkAnd(from.expr, (BoolExpr) conditionExpr));
        AbstractState falseSucc = new AbstractState(instr.getDstPcFalse(),
                ctx.mkAnd(from.expr, ctx.mkNot((BoolExpr) conditionExpr)));

        // set-comprehension to remove potential duplicates
        successors = Stream.of(trueSucc, falseSucc).collect(Collectors.toSet());
    }

    @Override
    public void visit(CfgInstruction.Call instr) {
        throw new ShouldNotBeReachableError("Calls should have been inlined");
    }

    @Override
    public void visit(CfgInstruction.Return instr) {
        // Get input var exprs and fresh input var exprs
        Expr[] inputVarExprs = new Expr[inputVars.size()];
        Expr[] freshInputVarExprs = new Expr[inputVars.size()];
        int i = 0;
        for (PlcVariable var : inputVars) {
            inputVarExprs[i] = varExprs.get(var);
            assert inputVarExprs[i] != null;
            freshInputVarExprs[i] = mkFreshConst(var);
            ++i;
        }

        // All input variables are renamed in one substitution, so inputs are free in the next
        // cycle while the other variables keep their constraints across the cycle boundary.
        BoolExpr succPredicate = (BoolExpr) from.expr.substitute(inputVarExprs, freshInputVarExprs);
        successors = Collections.singleton(new AbstractState(entryPc, succPredicate));
    }
}
