/*
 * Builds and solves Z3 path constraints for concolic testing of PLC programs, keeping one Z3
 * expression per variable slot in the context's symbolic state. The per-cycle setup methods fill
 * those slots with fresh constants named after the variable and cycle number, and give timers
 * fixed expressions. Then the IR visitors rewrite the slots on assignments and calls and conjoin
 * branch guards into the context's constraints. callSolver checks those constraints inside a scope
 * on one shared solver and turns a model into a concrete input state. When the solver gives up, it
 * pins recorded non-linear terms to backed-up concrete values and tries again.
 */
package arcade.simulator.plc.analyses.concolic_testing.symbolic_encoding;

import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperand.Int;
import arcade.simulator.plc.PlcOperand.RValue;
import arcade.simulator.plc.PlcOperand.VarRef;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.PlcVariable.TONTOF;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.abstractiondomain.AbstractValueProduct;
import arcade.simulator.plc.abstractiondomain.Interval;
import arcade.simulator.plc.abstractiondomain.ValueSet;
import arcade.simulator.plc.analyses.concolic_testing.BranchUnlessValue;
import arcade.simulator.plc.analyses.concolic_testing.states.ConcolicContext;
import arcade.simulator.plc.analyses.concolic_testing.states.ConcreteState;
import arcade.simulator.plc.analyses.concolic_testing.states.SymbolicState;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.st.PlcIRInstruction.Alias;
import arcade.simulator.plc.st.PlcIRInstruction.ArrayIndex;
import arcade.simulator.plc.st.PlcIRInstruction.Assign;
import arcade.simulator.plc.st.PlcIRInstruction.AssignTop;
import arcade.simulator.plc.st.PlcIRInstruction.Assume;
import arcade.simulator.plc.st.PlcIRInstruction.BranchUnless;
import arcade.simulator.plc.st.PlcIRInstruction.BranchUnlessOrBooleanAbstraction;
import arcade.simulator.plc.st.PlcIRInstruction.Call;
import arcade.simulator.plc.st.PlcIRInstruction.CallIndirect;
import arcade.simulator.plc.st.PlcIRInstruction.CallSummary;
import arcade.simulator.plc.st.PlcIRInstruction.Jump;
import arcade.simulator.plc.st.PlcIRInstruction.Member;
import arcade.simulator.plc.st.PlcIRInstruction.Return;
import arcade.simulator.plc.st.PlcIRInstruction.TransferFunction;
import arcade.simulator.plc.st.PlcIRInstructionVisitor;
import arcade.staticanalyzer.plc.PlcStaticAnalyzer;
import arcade.staticanalyzer.plc.abstractDomain.AbstractionState;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;
import com.microsoft.z3.Z3Exception;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SymbolicSimulator implements PlcIRInstructionVisitor {
	private final static boolean TIMEBOUND = true;
	/**
	 * Passed to Z3 as the "timeout" parameter, which Z3 reads in milliseconds, so each check may
	 * return UNKNOWN after about five seconds.
	 */
	private final static int TIMEOUT = 5000;

	private ConcolicContext context;
	private SymbolicOperandEncoder opEncoder;
	private Context symbolicCtx;
	private PlcGenericHardware hw;
	private SymbolicUtils utils;
	/**
	 * Maps a variable's fully qualified name to its index in the hardware variable map;
	 * updateExpression uses it to find the slot an assignment writes.
	 */
	private Map<String, Integer> varMap;
	private PlcVariable[] varList;
	/**
	 * Shared across all paths: the constructor opens one scope, and every solver call pops and
	 * pushes again, so path constraints never outlive a single call.
	 */
	private Solver solver;
	private List<PlcVariable> symbolicVariables;

	public SymbolicSimulator(PlcGenericHardware hw) throws Z3Exception {
		Map<String, String> parameters = new HashMap<>();
		parameters.put("model", "true");
		parameters.put("timeout", String.valueOf(TIMEOUT));
		symbolicCtx = new Context(parameters);
		opEncoder = new SymbolicOperandEncoder();
		opEncoder.setSymbolicContext(symbolicCtx);
		varMap = new HashMap<>();
		this.hw = hw;
		solver = symbolicCtx.mkSolver();
		// Opens the base scope that callSolver pops back to after each check.
		solver.push();
		utils = new SymbolicUtils(symbolicCtx);
		symbolicVariables = new ArrayList<>();
		PlcVariable[] variableMap = hw.getVariableMap();
		this.varList = variableMap;
		// Every non-null entry is registered, so the map index, the symbolic-variable list and
		// varList all line up with the same array.
		for (int i = 0; i < variableMap.length; i++) {
			PlcVariable v = variableMap[i];
			if (v != null) {
				symbolicVariables.add(v);
				varMap.put(v.getFullyQualifiedName(), i);
			}
		}

	}

	public boolean isSymbolic(PlcVariable v) {
		return symbolicVariables.contains(v);
	}

	/**
	 * Sets up cycle-start expressions in two passes, and the second pass overwrites what the first
	 * pass stored for plain variables.
	 */
	public void initializeSymbolicState(ConcolicContext curContext) throws Z3Exception {
		List<TONTOF> visitedTimers = new ArrayList<>();
		SymbolicState ss = curContext.getSymbolicState();
		PlcVariable[] vars = hw.getVariableMap();
		for (PlcVariable v : vars) {
			if (v != null) {
				if (v.getParent() instanceof TONTOF) {

					TONTOF tt = (TONTOF) v.getParent();

					// Each timer has several members, so visitedTimers ensures one timer's
					// expressions are built once. QPre and In get fresh boolean constants named by
					// appending the cycle number with no separator, and Q is their conjunction. PT
					// and ET start at 0 and Running starts true.
					if (!visitedTimers.contains(tt)) {
						BoolExpr exQPre = symbolicCtx.mkBoolConst(tt.getQPre().getFullyQualifiedName() + curContext.getCycleNum());
						ss.expressions[tt.getQPre().getAddress()] = exQPre;
						BoolExpr exIn = symbolicCtx.mkBoolConst(tt.getIn().getFullyQualifiedName() + curContext.getCycleNum());
						ss.expressions[tt.getIn().getAddress()] = exIn;
						Expr exQ = symbolicCtx.mkAnd(exIn, exQPre);
						ss.expressions[tt.getQ().getAddress()] = exQ;
						Expr exPT = symbolicCtx.mkInt(0);
						ss.expressions[tt.getMemberByName("PT").getAddress()] = exPT;
						Expr exET = symbolicCtx.mkInt(0);
						ss.expressions[tt.getET().getAddress()] = exET;
						Expr exRunning = symbolicCtx.mkBool(true);
						ss.expressions[tt.getRunning().getAddress()] = exRunning;

						visitedTimers.add(tt);
					}

				} else {
					ss.expressions[v.getAddress()] = null;
				}

				// assign concrete state for RVal
				if (!(v.getParent() instanceof TONTOF) && !v.makeRValue().isConstant())
					assignConcreteValue(curContext, v.getAddress(), 0);

			}
		}
		for (int i = 0; i < ss.expressions.length; i++) {
			PlcVariable v = varList[i];
			if (v != null) {
				String name = "";
				if (isSymbolic(v)) {
					// Produces names like "Main.x_2" for cycle 2; concretize later reads the cycle
					// back from the text after the last underscore.
					name = v.getFullyQualifiedName() + "_" + curContext.getCycleNum();
				} else {
					name = v.getFullyQualifiedName();
				}

				// Checks the parent's variable view, unlike the first pass, so timer members keep
				// the expressions built above.
				if (!(v.getParent().asVariable() instanceof TONTOF)) {
					Expr o = null;
					switch ((v.getElementaryType())) {
					case INT:
					case DINT:
					case LINT:
					case USINT:
					case UINT:
					case UDINT:
					case ULINT:
					case BYTE:
					case WORD:
					case DWORD:
					case TIME:
						o = symbolicCtx.mkIntConst(v.getFullyQualifiedName() + "_" + curContext.getCycleNum());
						break;
					case BOOL:
						o = symbolicCtx.mkBoolConst(v.getFullyQualifiedName() + "_" + curContext.getCycleNum());
						break;
					case REAL:
						o = symbolicCtx.mkRealConst(v.getFullyQualifiedName() + "_" + curContext.getCycleNum());
						break;
					// Types without a case leave o null, which clears the slot, but range
					// constraints are still generated under the chosen name.
					default:
						break;
					}

					ss.expressions[i] = o;
					utils.generateRangeConstraints(v, curContext, name);
				}
			}
		}
	}

	/**
	 * Replaces every slot with a fresh constant for the current cycle. Timer members are named
	 * parentName_memberName_cycle so members of different timers cannot collide. Types with no
	 * case here, such as LINT or the unsigned types, get a null slot.
	 */
	public void resetSymbolicVariableExpressions(ConcolicContext curContext) throws Z3Exception {
		SymbolicState ss = curContext.getSymbolicState();
		for (int i = 0; i < ss.expressions.length; i++) {
			PlcVariable v = varList[i];
			if (v != null) {

				String name = v.getFullyQualifiedName();

				if (v.getParent().asVariable() instanceof TONTOF) {

					name = v.getParent().asVariable().getFullyQualifiedName() + "_" + name;
				}

				Expr o = null;
				switch ((v.getElementaryType())) {
				case INT:
					o = symbolicCtx.mkIntConst(name + "_" + curContext.getCycleNum());
					break;
				case DINT:
					o = symbolicCtx.mkIntConst(name + "_" + curContext.getCycleNum());
					break;
				case BOOL:
					o = symbolicCtx.mkBoolConst(name + "_" + curContext.getCycleNum());
					break;
				case BYTE:
					o = symbolicCtx.mkIntConst(name + "_" + curContext.getCycleNum());
					break;
				case WORD:
					o = symbolicCtx.mkIntConst(name + "_" + curContext.getCycleNum());
					break;
				case DWORD:
					o = symbolicCtx.mkIntConst(name + "_" + curContext.getCycleNum());
					break;
				case REAL:
					o = symbolicCtx.mkRealConst(name + "_" + curContext.getCycleNum());
					break;
				case TIME:
					o = symbolicCtx.mkIntConst(name + "_" + curContext.getCycleNum());
					break;
				default:
					break;
				}

				ss.expressions[i] = o;
			}
		}
	}

	@Override
	public void visit(Assign instr) {
		assert (context != null);
		opEncoder.setContext(context);
		instr.getRhs().accept(opEncoder);
		Expr e = opEncoder.getExpr();
		if (opEncoder.hasIntermediateConstraints()) {
			if (context.hasConstraints()) {
				context.setConstraints(symbolicCtx.mkAnd(context.getConstraints(), opEncoder.getIntermediateConstraints()));
			} else {
				context.setConstraints(opEncoder.getIntermediateConstraints());
			}
			opEncoder.resetIntermediateConstraints();
		}

		if (opEncoder.hasNonLinearities()) {
			context.addNonLinearities(opEncoder.getNonLinearSymbolics());
			opEncoder.resetNonLinearSymbolics();
		}

		if (instr.getLhs() instanceof VarRef) {
			updateExpression(((VarRef) instr.getLhs()).getVar(), e);
			// Booleans are skipped because range boundaries only apply to numeric values.
			if(((VarRef) instr.getLhs()).getVar().getElementaryType() != PlcElementaryType.BOOL)
				utils.makeRangeBoundaries(((VarRef) instr.getLhs()).getVar(), e, context);
		}

	}

	/**
	 * If the variable's name is missing from varMap, unboxing the null index throws
	 * NullPointerException.
	 */
	private void updateExpression(PlcVariable lhs, Expr e) {
		context.setExpr(varMap.get(lhs.getFullyQualifiedName()), e);
	}

	/**
	 * These instruction kinds are rejected only through assertions, so with assertions disabled
	 * each visit returns without changing any state.
	 */
	@Override
	public void visit(Alias instr) {
		assert (false);

	}

	@Override
	public void visit(ArrayIndex instr) {
		assert (false);

	}

	@Override
	public void visit(Member instr) {
		assert (false);

	}

	@Override
	public void visit(Jump instr) {
		assert (false);

	}

	@Override
	public void visit(Return instr) {
		assert (false);

	}

	@Override
	public void visit(Call instr) {
		for (int i = 0; i < instr.getParams().size(); i++) {
			if (instr.getParams().get(i) != null) {
				opEncoder.setContext(context);
				instr.getParams().get(i).accept(opEncoder);
				updateExpression(context.getTopFunctionBlock().getMemberByIndex(i), opEncoder.getExpr());
			}
		}

	}

	@Override
	public void visit(CallIndirect instr) {
		assert (false);

	}

	@Override
	public void visit(CallSummary instr) {
		assert (false);

	}

	@Override
	public void visit(BranchUnless instr) {
		try {
			assignGuard(context, (context.getLastDecision().equals(BranchUnlessValue.BTRUE)));
		} catch (Z3Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void visit(BranchUnlessOrBooleanAbstraction instr) {
		assert (false);

	}

	@Override
	public void visit(TransferFunction transferFunction) {
		assert (false);
	}

	public void setContext(ConcolicContext context) {
		this.context = context;
	}

	/**
	 * Adds the constraints to the current scope and then opens a new one, so later pops in
	 * callSolver keep these constraints.
	 */
	public void pushContextConstraints(ConcolicContext cCtx) {
		solver.add(cCtx.getConstraints());
		solver.push();
	}

	/**
	 * Loops until the check is decided. SAT gives a concrete state and UNSAT gives null. UNKNOWN,
	 * usually a timeout, makes concretize pin one non-linear term and re-add the now stronger
	 * constraints. With nothing left to pin, the result is null. Every exit pops and pushes, which
	 * discards the path constraints and leaves an empty scope open.
	 */
	public ConcreteState callSolver() throws Z3Exception {
		do {
			Status s = null;
			
			solver.add(context.getConstraints());
			s = solver.check();
			switch (s) {
			case UNSATISFIABLE:
				solver.pop();
				solver.push();
				return null;
			case UNKNOWN:
				// on timeout, pin one non-linear term to its concrete value and retry
				if (!concretize(context)) {
					solver.pop();
					solver.push();
					return null;
				}
				solver.pop();
				solver.push();
				solver.add(context.getConstraints());
				break;
			case SATISFIABLE:
				Model model = solver.getModel();
				ConcreteState cs = makeStateFromModel(model);
				solver.pop();
				solver.push();
				return cs;
			}
		} while (true);
	}

	/**
	 * Model completion is requested, so slots whose constants do not appear in the constraints
	 * still evaluate to a value. Booleans become 1 or 0, and other values are parsed from Z3's
	 * printed numeral as a long. Null slots stay unset in the new state.
	 */
	private ConcreteState makeStateFromModel(Model model) throws Z3Exception {
		ConcreteState res = new ConcreteState(hw.getVariableMap().length);
		SymbolicState ss = context.getSymbolicState();
		for (int i = 0; i < ss.expressions.length; i++) {
			if (ss.expressions[i] != null) {
				Expr val = model.evaluate(ss.expressions[i], true);
				RValue rv = null;
				if (val.isBool()) {
					if (val.isTrue()) {
						rv = new Int(1);
					} else {
						rv = new Int(0);
					}
				} else {
					rv = new Int(Long.parseLong(val.toString()));
				}
				res.set(i, rv);
			}
		}
		return res;
	}

	/**
	 * The guard comes from the context's next instruction, which must be a BranchUnless, or the
	 * cast throws ClassCastException. Its condition must encode to a BoolExpr. The guard is
	 * conjoined with the existing constraints, or used alone when there are none, and simplified
	 * so the formula stays small.
	 */
	public void assignGuard(ConcolicContext curContext, boolean evaluation) throws Z3Exception {
		opEncoder.setContext(curContext);
		((BranchUnless) curContext.getNextInstruction()).getCondition().accept(opEncoder);
		if (opEncoder.hasIntermediateConstraints()) {
			context.setConstraints(symbolicCtx.mkAnd(context.getConstraints(), opEncoder.getIntermediateConstraints()));
			opEncoder.resetIntermediateConstraints();
		}
		
		if (opEncoder.hasNonLinearities()) {
			context.addNonLinearities(opEncoder.getNonLinearSymbolics());
			opEncoder.resetNonLinearSymbolics();
		}
		
		BoolExpr e = (BoolExpr) opEncoder.getExpr();
		
		if (!evaluation) {
			e = symbolicCtx.mkNot(e);
		}
		if (curContext.hasConstraints()) {
			BoolExpr constraints = curContext.getConstraints();
			curContext.setConstraints((BoolExpr) symbolicCtx.mkAnd(e, constraints).simplify());
		} else {
			curContext.setConstraints((BoolExpr) e.simplify());
		}
	}

	@Override
	public void visit(AssignTop instr) {
	}

	@Override
	public void visit(Assume instr) {
		
	}
	
	/**
	 * Rebuilds only the QPre, In and Q expressions of each timer for the current cycle; PT, ET and
	 * Running keep their current expressions.
	 */
	public void resetTimersQExpressions(ConcolicContext curContext) {
		PlcVariable[] vars = hw.getVariableMap();
		List<TONTOF> visited = new ArrayList<>();
		for (PlcVariable v : vars) {
			if (v != null) {
				if (v.getParent() instanceof TONTOF) {
					if (!visited.contains(v.getParent())) {
						TONTOF tt = (TONTOF) v.getParent();

						SymbolicState ss = curContext.getSymbolicState();
						BoolExpr exQPre = symbolicCtx.mkBoolConst(tt.getQPre().getFullyQualifiedName() + curContext.getCycleNum());
						ss.expressions[tt.getQPre().getAddress()] = exQPre;
						BoolExpr exIn = symbolicCtx.mkBoolConst(tt.getIn().getFullyQualifiedName() + curContext.getCycleNum());
						ss.expressions[tt.getIn().getAddress()] = exIn;
						Expr exQ = symbolicCtx.mkAnd(exIn, exQPre);
						ss.expressions[tt.getQ().getAddress()] = exQ;

						visited.add(tt);
					}
				}
			}
		}
	}
	
	/**
	 * Adds the constraint that the encoded divisor is not zero to the path constraints. The
	 * encoder is not given a context here, so it uses whichever context it was last set to.
	 */
	public void handleDivByZero(PlcOperand rhs) {
		rhs.accept(opEncoder);
		context.setConstraints(symbolicCtx.mkAnd(context.getConstraints(), symbolicCtx.mkNot(symbolicCtx.mkEq(opEncoder.getExpr(), symbolicCtx.mkInt(0)))));
	}
	/**
	 * Integer-like types get an integer numeral, and BOOL becomes true only for a positive value:
	 * 1 gives true, while 0 and -1 give false. REAL and types with no case leave the slot
	 * unchanged.
	 */
	public void assignConcreteValue(ConcolicContext cc, int address, long value) {
		PlcVariable v = varList[address];
		switch (v.getElementaryType()) {
		case SINT:
			cc.setExpr(address, symbolicCtx.mkInt(value));
			break;
		case INT:
			cc.setExpr(address, symbolicCtx.mkInt(value));
			break;
		case DINT:
			cc.setExpr(address, symbolicCtx.mkInt(value));
			break;
		case LINT:
			cc.setExpr(address, symbolicCtx.mkInt(value));
			break;
		case USINT:
			cc.setExpr(address, symbolicCtx.mkInt(value));
			break;
		case UINT:
			cc.setExpr(address, symbolicCtx.mkInt(value));
			break;
		case UDINT:
			cc.setExpr(address, symbolicCtx.mkInt(value));
			break;
		case ULINT:
			cc.setExpr(address, symbolicCtx.mkInt(value));
			break;
		case BOOL:
			cc.setExpr(address, symbolicCtx.mkBool(value > 0));
			break;
		case BYTE:
			cc.setExpr(address, symbolicCtx.mkInt(value));
			break;
		case WORD:
			cc.setExpr(address, symbolicCtx.mkInt(value));
			break;
		case DWORD:
			cc.setExpr(address, symbolicCtx.mkInt(value));
			break;
		case TIME:
			cc.setExpr(address, symbolicCtx.mkInt(value));
			break;
		default:
			break;
		}
	}

	/**
	 * Takes the oldest recorded non-linear term and reads its cycle number from the text after the
	 * last underscore, so "Main.x_3" gives 3. It then fetches that term's backed-up concrete value
	 * and adds the equality to the constraints. A name with no numeric suffix makes parseInt throw
	 * NumberFormatException.
	 */
	public boolean concretize(ConcolicContext cc) {
		// nothing left to concretize
		if (cc.getNonLinearities().isEmpty())
			return false;
		Expr nl = cc.getNonLinearities().remove(0);
		String name = nl.toString();
		int n = Integer.parseInt(name.substring(name.lastIndexOf("_") + 1));
		Expr val = cc.getBackup(nl, n);
		cc.setConstraints(symbolicCtx.mkAnd(cc.getConstraints(), symbolicCtx.mkEq(nl, val)));
		return true;
	}
	
	/**
	 * Records one map per call from each variable's current symbolic expression to its current
	 * concrete value as a Z3 expression; concretize reads these backups through getBackup.
	 */
	public void pushBackup(ConcolicContext c) {
		Map<Expr, Expr> m = new HashMap<>();
		symbolicVariables.forEach(v -> m.put(c.getSymbolicState().expressions[v.getAddress()], utils.makeRValueExpr(c.getConcreteState().get(v.getAddress()))));
		c.addBackup(m);
	}

	/**
	 * Uses the static analysis result at the main graph's entry vertex to narrow the initial
	 * inputs. A finite, non-empty value set is preferred. For example, {1, 5} becomes c = 1 or c =
	 * 5, where c is the constant utils builds for the variable with argument 0. Otherwise a
	 * bounded interval adds lower <= c <= upper. Variables whose abstract value is not a product
	 * are skipped.
	 */
	public void generateStaticAnaylzerConstraints(ConcolicContext cc, PlcStaticAnalyzer staticAnalyzer) {
		AbstractionState abstractionState = staticAnalyzer.getProgram().vertexResult.getAbstractDomainAnalysisSecondIterationResult(staticAnalyzer.getProgram().getGraph().getMain().getEntry());

		PlcVariable[] variableMap = hw.getVariableMap();

		for (PlcVariable v : variableMap) {

			if (v != null) {
				AbstractValue av = abstractionState.projectToAbstractValue(v);
				if (av instanceof AbstractValueProduct) {
					AbstractValueProduct avp = (AbstractValueProduct) av;
					ValueSet vs = avp.toValueSet();
					Interval interval = avp.toInterval();

					if (!vs.isTopElement(v.getType())&& vs.numberOfElements() != 0) {
						// The lambda cannot assign a local int, so an AtomicInteger serves as the
						// write position while the set is walked.
						AtomicInteger index = new AtomicInteger(0);
						BoolExpr[] eqexp = new BoolExpr[(int) vs.numberOfElements()];
						switch (v.getElementaryType()) {
						case SINT:
						case INT:
						case DINT:
						case LINT:
						case USINT:
						case UINT:
						case UDINT:
						case ULINT:
						case BYTE:
						case WORD:
						case DWORD:
						case LWORD:
						case TIME:
							vs.forEach(val -> {
								// longValue converts each set value to long before it becomes a Z3
								// numeral.
								eqexp[index.getAndIncrement()] = symbolicCtx.mkEq(utils.mkConstExpr(v, 0), symbolicCtx.mkInt(val.longValue()));
							});
							break;					
						case BOOL:
							vs.forEach(val -> {
								eqexp[index.getAndIncrement()] = symbolicCtx.mkEq(utils.mkConstExpr(v, 0), symbolicCtx.mkBool(val.intValue() > 0));
							});
							break;
						default:
							break;
						}
						// The disjunction is conjoined with the existing constraints, which
						// narrows the space rather than replacing what is already known.
						BoolExpr orexp = symbolicCtx.mkOr(eqexp);
											
					
						cc.setConstraints(symbolicCtx.mkAnd(cc.getConstraints(), orexp));									
					} else if (!interval.isTopElement(v.asType()) && interval.numberOfElements() > 0) {
						boolean generateIntervalConstraints = false;
						switch (v.getElementaryType()) {
						case SINT:
							generateIntervalConstraints = true;
							break;
						case INT:
							generateIntervalConstraints = true;
							break;
						case DINT:
							generateIntervalConstraints = true;
							break;
						case LINT:
							generateIntervalConstraints = true;
							break;
						case USINT:
							generateIntervalConstraints = true;
							break;
						case UINT:
							generateIntervalConstraints = true;
							break;
						case UDINT:
							generateIntervalConstraints = true;
							break;
						case ULINT:
							generateIntervalConstraints = true;
							break;
						case BYTE:
							generateIntervalConstraints = true;
							break;
						case REAL:
							generateIntervalConstraints = true;
							break;
						case LREAL:
							generateIntervalConstraints = true;
							break;
						default:
							break;
						}
						if (generateIntervalConstraints) {
							Expr lower = symbolicCtx.mkInt(interval.getLowerBound());
							Expr upper = symbolicCtx.mkInt(interval.getUpperBound());
							// Both bounds and the existing constraints are joined in one
							// conjunction.
							BoolExpr[] ra = {symbolicCtx.mkGe(((ArithExpr)utils.mkConstExpr(v, 0)), (ArithExpr)lower), symbolicCtx.mkLe((ArithExpr)utils.mkConstExpr(v, 0), (ArithExpr)upper), cc.getConstraints()};
							cc.setConstraints(symbolicCtx.mkAnd(ra));
						}
					}

				}
			}
		}

	}
	
	/**
	 * Each restriction operand must encode to a BoolExpr and is conjoined on its own. An empty
	 * list leaves the constraints unchanged.
	 */
	public void setRestrictions(List<PlcOperand> restrictions, ConcolicContext cc) {
		opEncoder.setContext(cc);
		for (PlcOperand op : restrictions) {
			op.accept(opEncoder);
			cc.setConstraints(symbolicCtx.mkAnd(cc.getConstraints(), (BoolExpr)opEncoder.getExpr()));
		}
	}

}
