package arcade.simulator.plc.st.smt.cbmc.sim;

import arcade.errors.NotImplementedError;
import arcade.modelchecker.FormulaStatus;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.simulator.plc.PlcElementaryType;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("deprecation")
public class PlcStdBmcSimulator extends PlcBmcSimulator
{
	/**
	 * Every expression in this class belongs to this one context; expressions from another context
	 * cannot be mixed in.
	 */
	private final com.microsoft.z3.Context ctx = new Context();
	private final Map<PlcVariable,Expr> varExprs;
	private final Map<PlcVariable,Expr> postVarExprs;
	private final Expr pcExpr, postPcExpr;
	private final Expr cycleExpr, postCycleExpr;

	public PlcStdBmcSimulator(PlcCycleBmcHardware plc, PlcSimulatorParameters parameters)
	{
		super(plc, parameters);
		
		// Only the integer encoding is handled. The pc and cycle instances below are built with
		// mkIntConst, which matches that.
		if (parameters.useBvEncoding)
			throw new NotImplementedError("Bitvectors not supported yet in standard BMC");
		
		// Create variable expressions
		varExprs = new HashMap<>();
		postVarExprs = new HashMap<>();
		pcExpr = ctx.mkConst("pc", EncodingManager.sortFor(PlcElementaryType.INT, ctx, parameters.useBvEncoding));
		postPcExpr = ctx.mkConst("pc'", EncodingManager.sortFor(PlcElementaryType.INT, ctx, parameters.useBvEncoding));
		cycleExpr = ctx.mkConst("cyc", EncodingManager.sortFor(PlcElementaryType.INT, ctx, parameters.useBvEncoding));
		postCycleExpr = ctx.mkConst("cyc'", EncodingManager.sortFor(PlcElementaryType.INT, ctx, parameters.useBvEncoding));
		for (PlcVariable var : plc.getAddressMap()) {
			// The address map can hold null slots; these get no expression.
			if (var == null)
				continue;
			Expr varExpr = ctx.mkConst(var.getFullyQualifiedName(), EncodingManager.sortFor(var.getElementaryType(), ctx, parameters.useBvEncoding));
			varExprs.put(var, varExpr);
			// The post-state copy of each variable has the same name plus a trailing apostrophe,
			// for example "x" and "x'".
			Expr postVarExpr = ctx.mkConst(var.getFullyQualifiedName() + "'", EncodingManager.sortFor(var.getElementaryType(), ctx, parameters.useBvEncoding));
			postVarExprs.put(var, postVarExpr);
		}
	}
	
	private BoolExpr constructInitAssertion()
	{		
		// Restore initial state
		plc.restore(getInitialState());
		
		// Create init formula
		OperandEncoder opEnc = new OperandEncoder(ctx, varExprs, getParameters().useBvEncoding);
		List<BoolExpr> initAssertions = new ArrayList<>(varExprs.size() + 2); // One for each variable, plus pc and cycle
		// Variables: var = init value
		for (var e : varExprs.entrySet()) {
			PlcVariable var = e.getKey();
			PlcOperand.RValue initValue = var.makeRValue();
			// Encode init value
			initValue.accept(opEnc);
			Expr initValueExpr = opEnc.getExpr();
			Expr varExpr = varExprs.get(var);
			BoolExpr eqExpr = ctx.mkEq(varExpr, initValueExpr);
			initAssertions.add(eqExpr);
		}
		// pc: pc = init pc
		int initLoc = ((PlcCycleBmcHardware) plc).getMainCfg().getExit();
		BoolExpr initPcEq = ctx.mkEq(pcExpr, ctx.mkInt(initLoc));
		initAssertions.add(initPcEq);
		// cycle: cyc = 0
		BoolExpr initCycleEq = ctx.mkEq(cycleExpr, ctx.mkInt(0));
		initAssertions.add(initCycleEq);
		
		return ctx.mkAnd(initAssertions.toArray(new BoolExpr[initAssertions.size()]));
	}
	
	private BoolExpr constructTransitionRelation(int cycleBound)
	{
		Cfg cfg = ((PlcCycleBmcHardware) plc).getMainCfg();
		
		// Create transition relation
		List<BoolExpr> transitionAssertions = new ArrayList<>(cfg.getInstructions().entrySet().size() + 1);
		
		// Abstract-value inputs are treated as non-deterministic by the encoder
		Set<PlcVariable> inputVars = new HashSet<>();
		// These inputs are passed to the encoder, which leaves them unconstrained on each
		// transition.
		plc.getMainProgramOrganizationInstance().forEachAbstractValueInput(var -> inputVars.add(var));
		CfgInstructionStdBmcEncoder instrEnc = new CfgInstructionStdBmcEncoder(cfg.getEntry(), inputVars, ctx, varExprs, postVarExprs, pcExpr, postPcExpr, cycleExpr, postCycleExpr, cycleBound);
		
		// The edges of the "real" CFG
		for (CfgInstruction instr : cfg.getInstructions().values()) {
			instr.accept(instrEnc);
			BoolExpr transitionAssertion = instrEnc.getExpr();
			
			transitionAssertions.add(transitionAssertion);
		}
		
		// A single conjunction of all per-instruction assertions. The encoder gets the pc and
		// cycle expressions for both states, so each instruction can constrain them.
		return ctx.mkAnd(transitionAssertions.toArray(new BoolExpr[transitionAssertions.size()]));
	}

	@Override
	public FormulaStatus check(CtlFormula formula, int cycleBound)
	{
		BoolExpr initAssertion = constructInitAssertion();
		BoolExpr transitionRelation = constructTransitionRelation(cycleBound);

		Cfg cfg = ((PlcCycleBmcHardware) plc).getMainCfg();
		
		Solver s = ctx.mkSolver();
		
		// Create X instance
		Expr[] X = createXInstance(false);
		Expr[] postX = createXInstance(true);
		
		int curStep = 0;
		int curCycle = 0;
		
		// Assert init assertion instantiated at step0
		Expr[] curX = createXInstance(curStep);
		BoolExpr I = (BoolExpr) initAssertion.substitute(X, curX);
		s.add(I);
		
		// Encode invar
		PlcOperand invar = formula.toOperand(); // This method only works for a "state" formula
		PlcOperand bad = invar.LNOT();
		System.out.println("Checking reachability of: " + bad + " up to cycle " + cycleBound);
		
		// Init assertion (bad assertion) at step 0
		OperandEncoder opEnc0 = new OperandEncoder(ctx, varExprs, getParameters().useBvEncoding);
		bad.accept(opEnc0);
		BoolExpr badExpr0 = (BoolExpr) opEnc0.getExpr();
		BoolExpr pcEq0 = ctx.mkEq(pcExpr, ctx.mkInt(cfg.getExit()));
		BoolExpr badAtInitExpr = ctx.mkAnd(pcEq0, badExpr0);
		BoolExpr B = (BoolExpr) badAtInitExpr.substitute(X, curX); // At step 0, doesn't matter if we use pc instead of pc'; we explicitly put pc here so it's a bit more clear if we'd decide to change the value
		// The bad condition is guarded by a fresh assumption literal, and the solver is checked
		// under that literal only. Asserting its negation afterwards retracts the condition for
		// good, so the solver can be reused for later steps.
		BoolExpr assLit = (BoolExpr) ctx.mkFreshConst("ass", ctx.getBoolSort());
		s.add(ctx.mkImplies(assLit, B));
		if (s.check(assLit) == Status.SATISFIABLE) {
			System.out.println("Violation at step " + curStep + " (cycle " + curCycle + ")");
			return FormulaStatus.FALSE;
		}
		s.add(ctx.mkNot(assLit));
		
		// Prepare bad expression instantiated at step i+1 to avoid computing badAtExitExpr i times		
		OperandEncoder opEnc = new OperandEncoder(ctx, postVarExprs, getParameters().useBvEncoding);
		bad.accept(opEnc);
		BoolExpr badExpr = (BoolExpr) opEnc.getExpr();
		BoolExpr postPcEq = ctx.mkEq(postPcExpr, ctx.mkInt(cfg.getExit()));
		BoolExpr badAtExitExpr = ctx.mkAnd(postPcEq, badExpr);
		
		curStep = 1;
		
		// Steps are unrolled until the cycle counter passes cycleBound. A cycle may take any
		// number of steps, so the step count is not bounded directly.
		while (curCycle <= cycleBound) {
		
			// Create next step (step1)
			Expr[] nextX = createXInstance(curStep);
			
			// Add instantiated transition for (curStep -> nextStep): TRANS(X_i,X_{i+1})
			BoolExpr T = (BoolExpr) transitionRelation.substitute(X, curX).substitute(postX, nextX);
			s.add(T);
			
			// Assert badAtExit instantiated at step1
			BoolExpr B1 = (BoolExpr) badAtExitExpr.substitute(postX, nextX);
			
			BoolExpr assLit1 = (BoolExpr) ctx.mkFreshConst("ass", ctx.getBoolSort());
			s.add(ctx.mkImplies(assLit1, B1));
			
			Status status = s.check(assLit1);
			if (status == Status.UNKNOWN)
				throw new IllegalStateException("Solver returned unknown: " + s.getReasonUnknown());
			
			// If bad is reachable, return
			if (status == Status.SATISFIABLE) {
				System.out.println("Violation at step " + curStep + " (at end of cycle " + curCycle + ")");
				return FormulaStatus.FALSE;
			}
			s.add(ctx.mkNot(assLit1));

			// Update cycle counter			
			BoolExpr C = ctx.mkEq(nextX[1], ctx.mkInt(curCycle)); // cyc = curCycle
			
			BoolExpr CAssLit = (BoolExpr) ctx.mkFreshConst("ass", ctx.getBoolSort());
			s.add(ctx.mkImplies(CAssLit, C));
			// curCycle only moves on once no path can still be in that cycle at this step.
			Status cycStatus = s.check(CAssLit);
			if (cycStatus == Status.UNKNOWN)
				throw new IllegalStateException("Solver returned unknown: " + s.getReasonUnknown());
			if (cycStatus == Status.UNSATISFIABLE) // If cyc = curCycle can no longer occur, move on to the next cycle
				curCycle++;		
			s.add(ctx.mkNot(CAssLit));
			
			curX = nextX;
			curStep++;
		}
		
		System.out.println("Safe until step " + curStep + " (cycle " + curCycle + ")");
		
		// Safe up to the cycle bound
		return FormulaStatus.TRUE;
	}
	
	/**
	 * Returns the shared pre-state or post-state constants in template order.
	 */
	private Expr[] createXInstance(boolean isPost)
	{
		Expr[] X = new Expr[2 + varExprs.size()];// At each level we have pc, cycle counter and one expression per variable
		X[0] = isPost ? postPcExpr : pcExpr;
		X[1] = isPost ? postCycleExpr : cycleExpr;
		int i = 2;
		for (var e : isPost ? postVarExprs.entrySet() : varExprs.entrySet()) {
			X[i] = e.getValue();
			i++;
		}
		return X;
	}
	
	/**
	 * Names carry the step number. At step 2 these are "pc2", "cyc2" and each variable name
	 * followed by 2.
	 */
	private Expr[] createXInstance(int instanceNum)
	{
		Expr[] X = new Expr[2 + varExprs.size()];// At each level we have pc, cycle counter and one expression per variable
		X[0] = ctx.mkIntConst("pc" + instanceNum);
		X[1] = ctx.mkIntConst("cyc" + instanceNum);
		int i = 2;
		for (var e : varExprs.entrySet()) {
			PlcVariable var = e.getKey();
			Expr expr = ctx.mkConst(var.getFullyQualifiedName() + instanceNum, EncodingManager.sortFor(var.getElementaryType(), ctx, getParameters().useBvEncoding));
			X[i] = expr;
			i++;
		}
		return X;
	}
}
