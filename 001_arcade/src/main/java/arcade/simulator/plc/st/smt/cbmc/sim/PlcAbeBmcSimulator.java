/*
 * Checks a safety property on a PLC by bounded unrolling, with one Z3 constant per PLC variable
 * that every cycle's formula is stated over. An initial formula fixes each variable to its initial
 * value. cycleStep then executes the main CFG symbolically, from the exit location around to the
 * exit again; formulas of paths that meet at a location are joined by disjunction. check negates
 * the property and tests it against the initial formula. It then feeds each cycle's exit formula
 * into the next cycleStep and tests again, stopping at the first satisfiable cycle.
 */
package arcade.simulator.plc.st.smt.cbmc.sim;

import arcade.errors.NotImplementedError;
import arcade.modelchecker.FormulaStatus;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.st.smt.cbmc.EncodingManager;
import arcade.simulator.plc.st.smt.cbmc.OperandEncoder;
import arcade.simulator.plc.st.smt.cbmc.PlcCycleBmcHardware;
import arcade.simulator.plc.st.smt.cfg.Cfg;
import arcade.simulator.plc.st.smt.cfg.CfgInstruction;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public class PlcAbeBmcSimulator extends PlcBmcSimulator {
  /**
   * All constants, formulas and solvers built here come from this one context, so they can be
   * mixed freely.
   */
  private final Context                 ctx;

  /**
   * Expressions that track the values of PLC variables.
   */
  private final Map<PlcVariable, Expr>  varExprs;

  public PlcAbeBmcSimulator(PlcCycleBmcHardware plc, PlcSimulatorParameters parameters) {
    super(plc, parameters);
    this.ctx = new Context();

    // Rejected before any constants are made, so every sort built below and in the encoders has
    // bitvector encoding off.
    if (parameters.useBvEncoding) {
      throw new NotImplementedError("Bitvectors not supported yet in ABE-based BMC");
    }

    // Create a CBMC counter expression for all PLC variables.
    this.varExprs = new HashMap<>();
    // Null entries in the address map are skipped. Each remaining variable gets one constant named
    // by its fully qualified name, reused for every cycle.
    for (PlcVariable var : plc.getAddressMap()) {
      if (var != null) {
        Expr varExpr = this.ctx.mkConst(var.getFullyQualifiedName(),
                EncodingManager.sortFor(var.getElementaryType(), this.ctx, parameters.useBvEncoding));
        this.varExprs.put(var, varExpr);
      }
    }
  }

  /**
   * The PLC is restored to its initial state before the rvalues are taken, and each variable is
   * asserted equal to its encoded rvalue. With variables a and b the result is And(a == a0, b ==
   * b0).
   */
  private BoolExpr constructInitAssertion() {
    this.plc.restore(this.getInitialState());
    OperandEncoder opEnc = new OperandEncoder(this.ctx, this.varExprs, this.getParameters().useBvEncoding);
    List<BoolExpr> initAssertions = new ArrayList<>(this.varExprs.size());
    for (Map.Entry<PlcVariable, Expr> e : this.varExprs.entrySet()) {
      PlcVariable var = e.getKey();
      PlcOperand.RValue initValue = var.makeRValue();
      initValue.accept(opEnc);
      Expr initValueExpr = opEnc.getExpr();
      Expr varExpr = this.varExprs.get(var);
      BoolExpr eqExpr = this.ctx.mkEq(varExpr, initValueExpr);
      initAssertions.add(eqExpr);
    }
    return this.ctx.mkAnd(initAssertions.toArray(new BoolExpr[initAssertions.size()]));
  }

  @Override
  public FormulaStatus check(CtlFormula formula, int cycleBound) {
    // Build initial assertion
    BoolExpr initAssertion = constructInitAssertion();

    // Negate the invariant to obtain the bad states
    PlcOperand invar = formula.toOperand();
    // Bad states are those where the property's operand is false, so a satisfiable check means a
    // reachable violation.
    PlcOperand bad = invar.LNOT();
    System.out.println(new StringBuilder().append("Checking reachability of: ").append(bad).append(" up to cycle ")
            .append(cycleBound).toString());

    // Encode invariant formula: "bad" assertion is true if "invar" is violated
    OperandEncoder opEnc = new OperandEncoder(this.ctx, this.varExprs, this.getParameters().useBvEncoding);
    bad.accept(opEnc);
    // The cast assumes the negated operand encodes to a Boolean expression; badExpr is over the
    // shared constants, so it can be paired with any cycle's formula.
    BoolExpr badExpr = (BoolExpr) opEnc.getExpr();

    // Encode unfolded formula: initAssertion -> T1 -> T2 -> ...
    BoolExpr curExpr = initAssertion;
    Solver s = this.ctx.mkSolver();

    // Base case
    s.add(curExpr);
    // Cycle 0 is the initial formula alone; if it already meets bad, the property fails without
    // any unrolling.
    s.add(badExpr);
    if (s.check() == Status.SATISFIABLE) {
      System.out.println("Violation at end of cycle 0");
      return FormulaStatus.FALSE;
    }

    // Unroll cycle by cycle
    for (int curCycle = 1; curCycle <= cycleBound; curCycle++) {
      curExpr = this.cycleStep(curExpr);
      // A new solver per cycle holds only this cycle's formula and bad, so assertions from earlier
      // cycles do not carry over.
      Solver s1 = this.ctx.mkSolver();
      s1.add(curExpr);
      s1.add(badExpr);
      if (s1.check() == Status.SATISFIABLE) {
        System.out.println(new StringBuilder().append("Violation at end of cycle ").append(curCycle).toString());
        return FormulaStatus.FALSE;
      }
    }
    System.out.println(new StringBuilder().append("Safe until end of cycle ").append(cycleBound).toString());
    // Reached only when no check up to the bound was satisfiable, so TRUE means no violation
    // within cycleBound cycles.
    return FormulaStatus.TRUE;
  }

  /**
   * Represents an abstract state during ABE execution.
   *
   * <p>
   * An abstract state pairs a program counter location with a formula that
   * describes the states possible when control is at this program location.
   */
  public static class AbstractState {
    /**
     * The program location of this abstract state.
     */
    public final int pc;

    /**
     * The formula describing the symbolic values of the PLC variables at this location.
     */
    public final BoolExpr expr;

    /**
     * Creates an abstract state.
     *
     * @param pc location of the state
     * @param expr symbolic state
     */
    public AbstractState(int pc, BoolExpr expr) {
      this.pc = pc;
      this.expr = expr;
    }

    @Override
    public String toString() {
      return new StringBuilder().append("[").append(this.pc).append("] ").append(this.expr).toString();
    }
  }

  /**
   * The disjunction admits every valuation either path allows; the assertion rejects states at
   * different locations.
   */
  private AbstractState mergeStates(AbstractState s1, AbstractState s2) {
    assert s1.pc == s2.pc;

    return new AbstractState(s1.pc, this.ctx.mkOr(s1.expr, s2.expr));
  }

  /**
   * Returns the formula at the exit location after one cycle, starting from initExpr placed at
   * that same exit location.
   */
  private BoolExpr cycleStep(BoolExpr initExpr) {
    final Cfg cfg = ((PlcCycleBmcHardware) this.plc).getMainCfg();
    final Map<Integer, Integer> topologicalOrdering = cfg.getTopologicalOrdering();
    final Map<Integer, AbstractState> reached = new HashMap<>();
    final PriorityQueue<AbstractState> waitlist = new PriorityQueue<>(new Comparator<AbstractState>() {
      @Override
      public int compare(AbstractState s1, AbstractState s2) {
        int topId1 = topologicalOrdering.get(s1.pc);
        int topId2 = topologicalOrdering.get(s2.pc);
        // A negative result when s1 has the larger topological index means states leave the queue
        // in decreasing index: a state at index 5 is polled before one at index 2.
        return topId2 - topId1;
      }
    });
    final Set<PlcVariable> inputVars = new HashSet<>();
    // The abstract-value inputs of the main program instance are collected once and passed to the
    // encoder for every instruction.
    this.plc.getMainProgramOrganizationInstance().forEachAbstractValueInput((var) -> {
      inputVars.add(var);
    });
    // The start state is never put in reached, so the exit check below lets it through once; any
    // later state at the exit is not stepped past.
    AbstractState initState = new AbstractState(cfg.getExit(), initExpr);
    waitlist.add(initState);
    while (!waitlist.isEmpty()) {
      AbstractState curState = waitlist.poll();
      CfgInstruction curInstr = cfg.getInstruction(curState.pc);
      if (curState.pc == cfg.getExit() && reached.containsKey(cfg.getExit())) {
        // The exit location ends the cycle; do not step past it
        continue;
      }

      CfgInstructionAbeBmcEncoder succEnc = new CfgInstructionAbeBmcEncoder(curState, this.ctx, this.varExprs,
              inputVars, cfg.getEntry());
      curInstr.accept(succEnc);
      Set<AbstractState> successors = succEnc.getSuccessors();
      for (AbstractState succ : successors) {
        // A repeat location is merged with the stored state, and its pending entry is swapped for
        // the merged one. Every add is either a new location or follows such a removal, so the
        // waitlist holds at most one state per location.
        AbstractState reachedState = reached.get(succ.pc);
        if (reachedState != null) {
          AbstractState mergedState = this.mergeStates(reachedState, succ);
          reached.replace(succ.pc, mergedState);
          waitlist.removeIf((s) -> s.pc == succ.pc);
          waitlist.add(mergedState);
        } else {
          reached.put(succ.pc, succ);
          waitlist.add(succ);
        }
      }
    }
    // The exit's entry in reached always comes from a successor, never from initState.
    assert reached.containsKey(cfg.getExit());
    return reached.get(cfg.getExit()).expr;
  }
}
