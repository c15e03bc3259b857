/*
 * Checks a safety property by bounded unrolling on one incremental Z3 solver. An abstract state
 * maps each PLC variable to its current expression instance and carries a Boolean assumption
 * literal. Encoding a state makes its literal imply the literal of at least one predecessor.
 * cycleStep walks the main CFG from exit to exit in decreasing topological index, folding states
 * that share a location into a MergeState with fresh instances and guarded equalities. After each
 * cycle, check asks the solver, under assumptions, whether the exit literal and a guarded bad
 * formula can hold together.
 */
package arcade.simulator.plc.st.smt.cbmc.sim;

import arcade.errors.ShouldNotBeReachableError;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Bounded model checker that guards each reached location with an assumption literal
 * and merges states that reach the same location.
 */
public class PlcDlbeBmcSimulator extends PlcBmcSimulator {
	/**
	 * A location, the expression instance of each PLC variable there, the literal that stands for
	 * control reaching it, and the states it was reached from.
	 */
	public static class AbstractState {
		public final int pc;

		protected final Map<PlcVariable, Expr> varExprs;

		protected final BoolExpr assLit;

		/**
		 * An empty set, as for the start state built in check, makes encode add no constraint.
		 */
		protected final Set<AbstractState> predBBs;

		/**
		 * Set on the first encode so a state's constraints enter the solver once, even when merges
		 * and cycleStep both encode it.
		 */
		private boolean isEncoded;

		public AbstractState(int pc, Map<PlcVariable, Expr> varExprs, BoolExpr assLit, Set<AbstractState> predBBs) {
			this.pc = pc;
			this.varExprs = varExprs;
			this.assLit = assLit;
			this.predBBs = predBBs;
			this.isEncoded = false;
		}

		public Map<PlcVariable, Expr> getVarInstances() {
			return this.varExprs;
		}

		public Expr getVarInstance(PlcVariable var) {
			return this.varExprs.get(var);
		}

		@Override
		public String toString() {
			return new StringBuilder()
				.append("pc: ")
				.append(this.pc)
				.append(",\n")
				.append(this.varExprs)
				.append("\nAss.Lit.:\n")
				.append(this.assLit)
				.toString();
		}

		public BoolExpr getAssumptionLiteral() {
			return this.assLit;
		}

		/**
		 * Adds assLit -> predecessor literal, or assLit -> Or of all predecessor literals when
		 * there are several. The single-predecessor implication is skipped when both are the same
		 * literal object, since it would say nothing.
		 */
		public void encode(Context ctx, Solver s) {
			if (this.isEncoded) {
				return;
			} else {
				this.isEncoded = true;
			}
			if (this.predBBs.size() == 1) {
				BoolExpr predAssLit = this.predBBs.iterator().next().getAssumptionLiteral();
				if (this.assLit != predAssLit) {
					BoolExpr expr = ctx.mkImplies(this.assLit, predAssLit);
					s.add(expr);
				}
			} else if (this.predBBs.size() > 1) {
				BoolExpr[] predAssLits = this.predBBs.stream()
					.map((pred) -> pred.getAssumptionLiteral())
					.toArray((i) -> new BoolExpr[i]);
				BoolExpr expr = ctx.mkImplies(this.assLit, ctx.mkOr(predAssLits));
				s.add(expr);
			}
		}
	}

	/**
	 * An inner class because the sort of each fresh constant depends on the enclosing simulator's
	 * useBvEncoding.
	 */
	public class MergeState extends AbstractState {

		private final Set<PlcVariable> varsToMerge = new HashSet<PlcVariable>();

		public MergeState(Set<AbstractState> states, Context ctx) {
			// The location and starting map come from any one state, since pickNextState groups
			// only states with equal pc. The map is copied so the replacements below leave that
			// state untouched, and a fresh literal named BB stands for reaching the merge.
			super(
				states.iterator().next().pc,
				new HashMap<>(states.iterator().next().varExprs),
				(BoolExpr) ctx.mkFreshConst("BB", ctx.getBoolSort()),
				states);

			// A variable is merged only when the states disagree. If A maps x to x1 and y to y0
			// and B maps x to x2 and y to y0, only x gets a fresh constant x3, and y keeps y0.
			for (PlcVariable var: this.varExprs.keySet()) {
				Set<Expr> varExprs = states.stream()
					.map((pred) -> pred.getVarInstance(var))
					.collect(Collectors.toSet());
				if (varExprs.size() > 1) {
					varsToMerge.add(var);
				}
			}

			for (PlcVariable var: varsToMerge) {
				Expr commonVarExpr = ctx.mkFreshConst(
					var.getFullyQualifiedName(),
					EncodingManager.sortFor(var.getElementaryType(), ctx, getParameters().useBvEncoding));
				this.varExprs.replace(var, commonVarExpr);
			}
		}

		@Override
		public void encode(Context ctx, Solver s) {
			super.encode(ctx, s);
			// Each predecessor is encoded first, then its literal is made to imply that every
			// merged variable equals its instance, e.g. bA -> x3 == x1 and bB -> x3 == x2. With
			// nothing to merge, the conjunction is empty and the implication holds trivially.
			for (AbstractState predecessor: this.predBBs) {
				predecessor.encode(ctx, s);
				BoolExpr[] instanceEqs = this.varsToMerge.stream()
					.map((var) -> ctx.mkEq(this.varExprs.get(var), predecessor.getVarInstance(var)))
					.toArray((i) -> new BoolExpr[i]);
				BoolExpr mergeExpr = ctx.mkImplies(predecessor.getAssumptionLiteral(), ctx.mkAnd(instanceEqs));
				s.add(mergeExpr);
			}
		}
	}

	/**
	 * Encoding context
	 */
	private final Context ctx;

	/**
	 * Expressions that track the values of PLC variables.
	 */
	private final Map<PlcVariable, Expr> initVarExprs;

	/**
	 * Creates, sets up and initializes the bounded model checker.
	 *
	 * @param plc the PLC to simulate and then model check
	 * @param parameters the simulator parameters
	 */
	public PlcDlbeBmcSimulator(PlcCycleBmcHardware plc, PlcSimulatorParameters parameters) {
		super(plc, parameters);
		this.ctx = new Context();

		// Create a CBMC counter expression for all PLC variables.
		this.initVarExprs = new HashMap<>();
		for (PlcVariable var : plc.getAddressMap()) {
			if (var != null) {
				// Fresh constants get distinct names even where a prefix repeats, as with the
				// fresh constants made for merges in later cycles.
				Expr varExpr = this.ctx.mkFreshConst(
					var.getFullyQualifiedName(),
					EncodingManager.sortFor(var.getElementaryType(), this.ctx, parameters.useBvEncoding));
				this.initVarExprs.put(var, varExpr);
			}
		}
	}

	/**
	 * Goes through all the relevant PLC variables and adds an initialization as an assertion
	 *
	 * @return	CBMC formula capturing the valuations of all the variables at the beginning right after initialization
	 * 			with init values.
	 */
	private BoolExpr constructInitAssertion(Map<PlcVariable, Expr> varExprs) {
		// The PLC is restored first, then each variable in the given map is asserted equal to its
		// encoded initial rvalue. Passing the initial instances pins cycle 0 to the initial
		// values.
		this.plc.restore(this.getInitialState());
		OperandEncoder opEnc = new OperandEncoder(this.ctx, varExprs, this.getParameters().useBvEncoding);
		List<BoolExpr> initAssertions = new ArrayList<>(varExprs.size());
		for (Map.Entry<PlcVariable, Expr> e : varExprs.entrySet()) {
			PlcVariable var = e.getKey();
			PlcOperand.RValue initValue = var.makeRValue();
			initValue.accept(opEnc);
			Expr initValueExpr = opEnc.getExpr();
			Expr varExpr = varExprs.get(var);
			BoolExpr eqExpr = this.ctx.mkEq(varExpr, initValueExpr);
			initAssertions.add(eqExpr);
		}
		return this.ctx.mkAnd(initAssertions.toArray(new BoolExpr[initAssertions.size()]));
	}

	@Override
	public FormulaStatus check(CtlFormula formula, int cycleBound) {
		// Collect the main CFG representing the PLC's /main cycle/
		final Cfg cfg = ((PlcCycleBmcHardware) this.plc).getMainCfg();

		// Build initial assertion
		BoolExpr initAssertion = this.constructInitAssertion(this.initVarExprs);

		// Negate the invariant to obtain the bad states
		PlcOperand invar = formula.toOperand();
		PlcOperand bad = invar.LNOT();

		// Build first state
		AbstractState curState = new AbstractState(
			cfg.getExit(), this.initVarExprs, this.ctx.mkTrue(), Collections.emptySet());

		// Instantiate a reusable solver object
		Solver s = this.ctx.mkSolver();
		// The solver keeps every constraint across cycles, and each question about a cycle is
		// asked through assumptions instead of a new solver.
		s.add(initAssertion);

		// Encode invariant formula: bad <-> \neg invar
		OperandEncoder opEnc = new OperandEncoder(
			this.ctx, curState.getVarInstances(), this.getParameters().useBvEncoding);
		bad.accept(opEnc);
		BoolExpr badExpr = (BoolExpr) opEnc.getExpr();

		// Guard "bad" with a fresh assumption literal
		BoolExpr assBad = (BoolExpr) this.ctx.mkFreshConst("badLit", this.ctx.getBoolSort());
		// Guarding bad with a fresh literal lets one check assume it and later checks switch it
		// off.
		s.add(this.ctx.mkImplies(assBad, badExpr));

		// Check base case
		Status status = s.check(assBad);
		if (status == Status.SATISFIABLE) {
			System.out.println("Violation at end of cycle 0");
			return FormulaStatus.FALSE;
		}
		// Asserting not assBad makes the guarded implication vacuous, so later checks are not
		// forced into this cycle's bad states.
		s.add(this.ctx.mkNot(assBad));

		// Unroll cycle by cycle
		for (int curCycle = 1; curCycle <= cycleBound; curCycle++) {
			// The returned exit state's variable instances describe the end of this cycle, so bad
			// is encoded again over them.
			curState = this.cycleStep(curState, s);

			OperandEncoder opEnc1 = new OperandEncoder(
				this.ctx, curState.getVarInstances(), this.getParameters().useBvEncoding);
			bad.accept(opEnc1);
			BoolExpr badExpr1 = (BoolExpr) opEnc1.getExpr();

			// Guard "bad" with a fresh assumption literal
			BoolExpr assBad1 = (BoolExpr) this.ctx.mkFreshConst("badLit", this.ctx.getBoolSort());
			s.add(this.ctx.mkImplies(assBad1, badExpr1));

			// assBad1 turns on bad at the new instances. curState.assLit requires the exit to be
			// reached, which the encoded implications tie back through its predecessors.
			Status status1 = s.check(assBad1, curState.assLit);
			if (status1 == Status.SATISFIABLE) {
				System.out.println(new StringBuilder()
		        		.append("Violation at end of cycle ")
		        		.append(curCycle)
		        		.toString());
				return FormulaStatus.FALSE;
			}
			// Switches off this cycle's bad formula before the next cycle adds its own.
			s.add(this.ctx.mkNot(assBad1));
		}
		System.out.println(new StringBuilder()
        		.append("Safe until end of cycle ")
        		.append(cycleBound)
        		.toString());
		return FormulaStatus.TRUE;
	}

	/**
	 * Polls the head, then keeps polling while the head has the same pc. A group of two or more
	 * becomes one MergeState, so those states are expanded only once.
	 */
	private AbstractState pickNextState(PriorityQueue<AbstractState> waitlist) {
		assert !waitlist.isEmpty();
		Set<AbstractState> states = new HashSet<>();
		AbstractState frontState = waitlist.poll();
		states.add(frontState);
		while (!waitlist.isEmpty() && waitlist.peek().pc == frontState.pc) {
			states.add(waitlist.poll());
		}
		if (states.size() == 1) {
			// No need to merge if there is only a single state
			return frontState;
		} else {
			return new MergeState(states, ctx);
		}
	}

	/**
	 * Runs one cycle from initState at the exit location and returns the first state picked at the
	 * exit after the start. Each picked state is encoded into s before its successors are
	 * computed.
	 */
	private AbstractState cycleStep(AbstractState initState, Solver s) {
		final Cfg cfg = ((PlcCycleBmcHardware) this.plc).getMainCfg();
		final Map<Integer, Integer> topologicalOrdering = cfg.getTopologicalOrdering();
		final Set<PlcVariable> inputVars = new HashSet<>();
		this.plc.getMainProgramOrganizationInstance().forEachAbstractValueInput((var) -> {inputVars.add(var);});
		final PriorityQueue<AbstractState> waitlist = new PriorityQueue<>(new Comparator<AbstractState>() {
			@Override
			public int compare(AbstractState s1, AbstractState s2) {
				int topId1 = topologicalOrdering.get(s1.pc);
				int topId2 = topologicalOrdering.get(s2.pc);
				// Negative when s1 has the larger topological index, so the queue yields states in
				// decreasing index, as in the ABE checker.
				return topId2 - topId1;
			}
		});
		waitlist.add(initState);
		// The start state is itself at the exit, so without this flag it would be returned at once
		// and no instruction would run.
		boolean isFirstIteration = true;
		while (!waitlist.isEmpty()) {
			AbstractState curState = pickNextState(waitlist);
			// Encoded before expansion so its literal implications and merge equalities are in the
			// solver when check later assumes the exit literal.
			curState.encode(ctx, s);
			if (curState.pc == cfg.getExit() && !isFirstIteration) {
				return curState;
			}

			CfgInstructionDlbeBmcEncoder succEnc = new CfgInstructionDlbeBmcEncoder(
				curState, inputVars, cfg.getEntry(), this.ctx, s, this.getParameters().useBvEncoding);
			CfgInstruction curInstr = cfg.getInstruction(curState.pc);

			curInstr.accept(succEnc);
			Set<AbstractState> successors = succEnc.getSuccessors();
			// Successors are queued separately; states at the same location are combined only when
			// pickNextState takes them together.
			waitlist.addAll(successors);
			isFirstIteration = false;
		}
		// Reached only if the waitlist empties before any state is picked at the exit after the
		// first iteration.
		throw new ShouldNotBeReachableError("State at exit location should have been returned");
	}
}
