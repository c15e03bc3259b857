/*
 * Computes successor states of one CFG instruction, where each state holds a version map from
 * variable to current Z3 expression plus an assumption literal guarding its path. Assignments add
 * guarded equations to a shared solver instead of rewriting predicates. The solver therefore
 * accumulates constraints across encoders, and a state only carries which expressions are current
 * and which literal enables its path. Branches query the solver to drop infeasible sides. Each
 * successor records the current state as its single predecessor.
 */
package arcade.simulator.plc.st.smt.cbmc.sim;

import arcade.errors.NotImplementedError;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.st.smt.cbmc.EncodingManager;
import arcade.simulator.plc.st.smt.cbmc.OperandEncoder;
import arcade.simulator.plc.st.smt.cbmc.sim.PlcDlbeBmcSimulator.AbstractState;
import arcade.simulator.plc.st.smt.cfg.CfgInstruction;
import arcade.simulator.plc.st.smt.cfg.CfgInstructionVisitor;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CfgInstructionDlbeBmcEncoder implements CfgInstructionVisitor {
    private final PlcDlbeBmcSimulator.AbstractState curState;

    private final Set<PlcVariable> inputVars;
    private final int entryPc;

    private final Context ctx;
    /**
     * Shared solver: Assign and Branch visits add assertions to it and Branch calls check, so its
     * contents outlive this encoder.
     */
    private final Solver s;

    /* Result */
    private Set<PlcDlbeBmcSimulator.AbstractState> successors;

    private final OperandEncoder opEnc;

    private final boolean useBvEncoding;

    public CfgInstructionDlbeBmcEncoder(AbstractState curState, Set<PlcVariable> inputVars, int entryPc,
                                        Context ctx, Solver s, boolean useBvEncoding) {
        this.curState = curState;

        this.inputVars = inputVars;
        this.entryPc = entryPc;

        this.ctx = ctx;
        this.s = s;

        successors = Collections.emptySet();

        this.useBvEncoding = useBvEncoding;

        // The operand encoder reads the current state's version map, so right-hand sides and
        // conditions refer to each variable's current instance.
        opEnc = new OperandEncoder(ctx, curState.getVarInstances(), useBvEncoding);
    }

    public Set<AbstractState> getSuccessors() {
        return successors;
    }

    private Expr mkFreshConst(PlcVariable var) {
        return ctx.mkFreshConst(var.getFullyQualifiedName(), EncodingManager.sortFor(var.getElementaryType(), ctx, useBvEncoding));
    }

    @Override
    public void visit(CfgInstruction.Skip instr) {
        successors = Collections.singleton(new AbstractState(instr.getDstPc(), curState.getVarInstances(),
                curState.getAssumptionLiteral(), Collections.singleton(curState)));
    }

    @Override
    public void visit(CfgInstruction.Assign instr) {
        // TODO: replace this assertion with if that leads to an error or important warning
        assert instr.getLhs() instanceof PlcOperand.VarRef;
        PlcVariable lhsVar = ((PlcOperand.VarRef) (instr.getLhs())).getVar();

        // The fresh constant becomes the target's new instance; earlier constraints keep referring
        // to the previous one.
        Expr freshLhsVarExpr = mkFreshConst(lhsVar);

        instr.getRhs().accept(opEnc);
        Expr rhsExpr = opEnc.getExpr();

        // A Boolean target with an arithmetic right-hand side becomes "not equal to zero", e.g. 3
        // gives true.
        if (instr.getLhs().getElementaryType().isBool() && rhsExpr instanceof ArithExpr) {
            rhsExpr = ctx.mkNot(ctx.mkEq(rhsExpr, ctx.mkInt(0)));
        }

        // The equation is guarded by the path's assumption literal, so it only constrains the
        // solver when that path is assumed and leaves other paths sharing the solver unaffected.
        BoolExpr expr = ctx.mkImplies(curState.getAssumptionLiteral(), ctx.mkEq(freshLhsVarExpr, rhsExpr));
        s.add(expr);

        // Copies the version map, with only the target pointing to its fresh constant; a target
        // that is not a key of the map gets no entry.
        Map<PlcVariable, Expr> updatedInstances = new HashMap<>();
        for (Map.Entry<PlcVariable, Expr> e : curState.getVarInstances().entrySet()) {
            PlcVariable var = e.getKey();

            if (var == lhsVar) {
                updatedInstances.put(var, freshLhsVarExpr);
            } else {
                updatedInstances.put(var, e.getValue());
            }
        }

        successors = Collections.singleton(new AbstractState(instr.getDstPc(), updatedInstances,
                curState.getAssumptionLiteral(), Collections.singleton(curState)));
    }

    @Override
    public void visit(CfgInstruction.AssignTop instr) {
        // TODO: replace this assertion with if that leads to an error or important warning
        assert instr.getLhs() instanceof PlcOperand.VarRef;
        PlcVariable lhsVar = ((PlcOperand.VarRef) (instr.getLhs())).getVar();

        // No equation is added, so the fresh instance is unconstrained and models an unknown
        // value; put also adds the variable if it was missing.
        Map<PlcVariable, Expr> updatedInstances = new HashMap<>(curState.getVarInstances());

        Expr freshLhsVarExpr = mkFreshConst(lhsVar);
        updatedInstances.put(lhsVar, freshLhsVarExpr);

        successors = Collections.singleton(new AbstractState(instr.getDstPc(), updatedInstances,
                curState.getAssumptionLiteral(), Collections.singleton(curState)));
    }

    @Override
    public void visit(CfgInstruction.Branch instr) {
        instr.getCondition().accept(opEnc);
        Expr conditionExpr = opEnc.getExpr();
        assert conditionExpr.isBool();

        // Each side gets its own fresh Boolean literal that implies the current path literal
        // together with the condition or its negation. Checking the solver under that literal asks
        // whether that side is reachable.
        BoolExpr trueAssLit = (BoolExpr) ctx.mkFreshConst("BB", ctx.mkBoolSort());
        BoolExpr trueExpr = ctx.mkImplies(trueAssLit, ctx.mkAnd(curState.getAssumptionLiteral(), (BoolExpr) conditionExpr));
        s.add(trueExpr);
        BoolExpr falseAssLit = (BoolExpr) ctx.mkFreshConst("BB", ctx.mkBoolSort());
        BoolExpr falseExpr = ctx.mkImplies(falseAssLit, ctx.mkAnd(curState.getAssumptionLiteral(), ctx.mkNot((BoolExpr) conditionExpr)));
        s.add(falseExpr);
        // If the true side is unsatisfiable, only the false side is returned, without checking it.
        // Otherwise the false side is checked and dropped if unsatisfiable. Example: with x = 5
        // asserted on the path and the condition x > 10, only the false successor remains.
        boolean trueSat = s.check(trueAssLit) == Status.SATISFIABLE;
        if (!trueSat) {
            successors = Collections.singleton(new AbstractState(instr.getDstPcFalse(), curState.getVarInstances(),
                    falseAssLit, Collections.singleton(curState)));
        } else {
            boolean falseSat = s.check(falseAssLit) == Status.SATISFIABLE;
            if (!falseSat) {
                successors = Collections.singleton(new AbstractState(instr.getDstPcTrue(), curState.getVarInstances(),
                        trueAssLit, Collections.singleton(curState)));
            } else {
                AbstractState trueSucc = new AbstractState(instr.getDstPcTrue(), curState.getVarInstances(),
                        trueAssLit, Collections.singleton(curState));
                AbstractState falseSucc = new AbstractState(instr.getDstPcFalse(), curState.getVarInstances(),
                        falseAssLit, Collections.singleton(curState));

                // set-comprehension to remove potential duplicates
                successors = Stream.of(trueSucc, falseSucc).collect(Collectors.toSet());
            }
        }
    }

    @Override
    public void visit(CfgInstruction.Call instr) {
        throw new NotImplementedError();
    }

    @Override
    public void visit(CfgInstruction.Return instr) {
        // At the end of a cycle, each input variable in the map gets a fresh, unconstrained
        // instance and the other variables keep their expressions. Control returns to entryPc
        // under the same assumption literal.
        Map<PlcVariable, Expr> updatedInstances = new HashMap<>();
        for (Map.Entry<PlcVariable, Expr> e : curState.getVarInstances().entrySet()) {
            PlcVariable var = e.getKey();

            if (inputVars.contains(var)) {
                Expr freshInputVarExpr = mkFreshConst(var);
                updatedInstances.put(var, freshInputVarExpr);
            } else {
                Expr oldExpr = e.getValue();
                updatedInstances.put(var, oldExpr);
            }
        }

        successors = Collections.singleton(new AbstractState(entryPc, updatedInstances,
                curState.getAssumptionLiteral(), Collections.singleton(curState)));
    }
}
