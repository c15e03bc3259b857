/*
 * Turns PLC variables and constant operands into Z3 expressions for concolic testing, and adds
 * type-range constraints to a ConcolicContext. Variables become named Z3 constants whose sort
 * follows the elementary type: BOOL maps to boolean, REAL to real and the other handled types to
 * integer. The indexed overload adds a "_i" suffix to the name. The range helpers AND lower and
 * upper bounds onto the context's constraint. checkTimeLimited runs a solver check on a worker
 * thread (SolverCall), polls until it finishes or time runs out, then interrupts the context and
 * joins the thread.
 */
package arcade.simulator.plc.analyses.concolic_testing.symbolic_encoding;

import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.analyses.concolic_testing.states.ConcolicContext;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;
import com.microsoft.z3.Z3Exception;

import java.util.concurrent.atomic.AtomicBoolean;

public class SymbolicUtils {

	/**
	 * Every expression built here belongs to this Z3 context, so it can only be combined with
	 * expressions and solvers from the same context.
	 */
	private Context symbolicCtx;
	
	public SymbolicUtils(Context ctx) {
		this.symbolicCtx = ctx;
	}

	/**
	 * Builds an equality between the variable's unsuffixed constant and value; for example, an INT
	 * named main.x with value 5 gives main.x = 5. Any exception from mkEq makes the method return
	 * null instead of throwing.
	 */
	public BoolExpr makeExpressionFromMapping(PlcVariable key, Expr value) throws Z3Exception {
		Expr keyExpr = null;
		
		// Types without a case here, such as USINT, UINT, UDINT and DATE, leave keyExpr null.
		switch(key.getElementaryType()) {
		case INT:
			keyExpr = this.symbolicCtx.mkIntConst(key.getFullyQualifiedName());
			break;
		case DINT:
			keyExpr = this.symbolicCtx.mkIntConst(key.getFullyQualifiedName());
			break;
			
		case LINT:
			keyExpr = this.symbolicCtx.mkIntConst(key.getFullyQualifiedName());
			break;
			
		case BOOL:
			keyExpr = this.symbolicCtx.mkBoolConst(key.getFullyQualifiedName());
			break;

		case BYTE:
			keyExpr = this.symbolicCtx.mkIntConst(key.getFullyQualifiedName());
			break;
		case WORD:
			keyExpr = this.symbolicCtx.mkIntConst(key.getFullyQualifiedName());
			break;
		case DWORD:
			keyExpr = this.symbolicCtx.mkIntConst(key.getFullyQualifiedName());
			break;
		case REAL:
			keyExpr = this.symbolicCtx.mkRealConst(key.getFullyQualifiedName());
			break;
		case TIME:
			keyExpr = this.symbolicCtx.mkIntConst(key.getFullyQualifiedName());
			break;
		default:
			break;	
		}
		
		try {		
			return this.symbolicCtx.mkEq(keyExpr, value);
		} catch (Exception e) {
			return null;
		}	
	}

	
	/**
	 * Names the constant as the full name plus "_" plus i, so main.x with i = 3 becomes main.x_3
	 * and each index gets its own constant for the same variable. Types without a case return
	 * null.
	 */
	public Expr mkConstExpr(PlcVariable v, int i) {
		Expr expr = null;
		
		switch(v.getElementaryType()) {
		case INT:
			expr = this.symbolicCtx.mkIntConst(v.getFullyQualifiedName() + "_" + i);
			break;
		case DINT:
			expr = this.symbolicCtx.mkIntConst(v.getFullyQualifiedName() + "_" + i);
			break;
			
		case LINT:
			expr = this.symbolicCtx.mkIntConst(v.getFullyQualifiedName() + "_" + i);
			break;
			
		case BOOL:
			expr = this.symbolicCtx.mkBoolConst(v.getFullyQualifiedName() + "_" + i);
			break;
		case BYTE:
			expr = this.symbolicCtx.mkIntConst(v.getFullyQualifiedName() + "_" + i);
			break;
		case WORD:
			expr = this.symbolicCtx.mkIntConst(v.getFullyQualifiedName() + "_" + i);
			break;
		case DWORD:
			expr = this.symbolicCtx.mkIntConst(v.getFullyQualifiedName() + "_" + i);
			break;
		case REAL:
			expr = this.symbolicCtx.mkRealConst(v.getFullyQualifiedName() + "_" + i);
			break;
		case TIME:
			expr = this.symbolicCtx.mkIntConst(v.getFullyQualifiedName() + "_" + i);
			break;
		default:
			break;	
		}
		
		return expr;
	}
	
	/**
	 * Uses the same type-to-sort mapping without a suffix, so it yields the same-named constant
	 * that makeExpressionFromMapping compares against.
	 */
	public Expr mkConstExpr(PlcVariable v) {
		Expr expr = null;
		
		switch(v.getElementaryType()) {
		case INT:
			expr = this.symbolicCtx.mkIntConst(v.getFullyQualifiedName());
			break;
		case DINT:
			expr = this.symbolicCtx.mkIntConst(v.getFullyQualifiedName());
			break;
			
		case LINT:
			expr = this.symbolicCtx.mkIntConst(v.getFullyQualifiedName());
			break;
			
		case BOOL:
			expr = this.symbolicCtx.mkBoolConst(v.getFullyQualifiedName());
			break;

		case BYTE:
			expr = this.symbolicCtx.mkIntConst(v.getFullyQualifiedName());
			break;
		case WORD:
			expr = this.symbolicCtx.mkIntConst(v.getFullyQualifiedName());
			break;
		case DWORD:
			expr = this.symbolicCtx.mkIntConst(v.getFullyQualifiedName());
			break;
		case REAL:
			expr = this.symbolicCtx.mkRealConst(v.getFullyQualifiedName());
			break;
		case TIME:
			expr = this.symbolicCtx.mkIntConst(v.getFullyQualifiedName());
			break;
			
		default:
			break;	
		}
		
		return expr;
	}
	
	/**
	 * Converts a constant operand to a Z3 literal. This switch covers USINT, UINT, UDINT and DATE
	 * but not REAL, so unlisted types fall through to null.
	 */
	public Expr makeRValueExpr(PlcOperand.RValue v) {
		// This check runs only when JVM assertions are enabled.
		assert(v.isConstant());
		Expr novas;
		switch(v.getElementaryType()) {
			case INT:
				novas = symbolicCtx.mkInt(v.asLong());
				return novas;
			case DINT:
				novas = symbolicCtx.mkInt(v.asLong());
				return novas;	
			case LINT:
				novas = symbolicCtx.mkInt(v.asLong());
				return novas;
			case USINT:
				novas = symbolicCtx.mkInt(v.asLong());
				return novas;
			case UINT:
				novas = symbolicCtx.mkInt(v.asLong());
				return novas;
			case UDINT:
				novas = symbolicCtx.mkInt(v.asLong());
				return novas;		
			case BOOL:
				// Any positive value becomes true; zero and negative values become false.
				novas = symbolicCtx.mkBool(v.asLong() > 0? true : false);
				return novas;
			case BYTE:
				novas = symbolicCtx.mkInt(v.asLong());
				return novas;
			case WORD:
				novas = symbolicCtx.mkInt(v.asLong());
				return novas;
			case DWORD:
				novas = symbolicCtx.mkInt(v.asLong());
				return novas;
			case TIME:
				novas = symbolicCtx.mkInt(v.asLong());
				return novas;
			case DATE:
				novas = symbolicCtx.mkInt(v.asLong());
				return novas;
		}
		return null;
	}

	/**
	 * The caller-supplied ctx is the one interrupted, not symbolicCtx, so it must be the context
	 * the solver was created from.
	 */
	public Status checkTimeLimited(Solver solver, Context ctx, long timeLimit) {
		SolverCall solverCall = new SolverCall();
		solverCall.setSolver(solver);
		Thread t = new Thread(solverCall);
		t.start();
		
	
		long timebef = System.currentTimeMillis();
		// Polls every 5 ms, with timeLimit in milliseconds. If timeLimit is zero or negative, the
		// loop body never runs and the interrupt is sent at once.
		while(System.currentTimeMillis() - timebef < timeLimit) {
			try {
				if(!solverCall.finished.get()) {
					Thread.sleep(5);
				} else {
					break;
				}
			} catch (InterruptedException e) {
				// keep waiting until the time limit is reached
			}		
		}
		
		// The interrupt is sent even if the check already finished. It makes a still-running check
		// return so the join below can complete.
		ctx.interrupt();
		
		try {
			// The join waits for the worker to store its result and makes that write visible to
			// this thread before result is read.
			t.join();
		} catch(InterruptedException e) {}
	
		return solverCall.result;
	}
	
	/**
	 * adds constraints keeping the named variable within the range of the variable type
	 */
	public void generateRangeConstraints(PlcVariable v, ConcolicContext curContext, String name) {
		// Seeding the constraint with true gives mkAnd a left operand on the first call.
		if (!curContext.hasConstraints()) {
			curContext.setConstraints(symbolicCtx.mkBool(true));
		}

		// The name always becomes an integer constant, whatever v's type. The bounds come from v's
		// elementary type.
		BoolExpr eLow = makeLowerBound(symbolicCtx.mkIntConst(name), v.getElementaryType().lowerBound());
		BoolExpr eUp = makeUpperBound(symbolicCtx.mkIntConst(name), v.getElementaryType().upperBound());

		curContext.setConstraints(symbolicCtx.mkAnd(curContext.getConstraints(), eLow, eUp));
		
	}

	/**
	 * The cast throws ClassCastException for a non-arithmetic expression, such as a boolean one.
	 */
	private BoolExpr makeUpperBound(Expr e, long upperBound) {
		return symbolicCtx.mkLe((ArithExpr) e, symbolicCtx.mkInt(upperBound));
	}

	private BoolExpr makeLowerBound(Expr e, long lowerBound) {
		return symbolicCtx.mkGe((ArithExpr) e, symbolicCtx.mkInt(lowerBound));
	}

	/**
	 * Like generateRangeConstraints, but it bounds an existing expression e, which must be
	 * arithmetic.
	 */
	public void makeRangeBoundaries(PlcVariable var, Expr e, ConcolicContext context) {
		if (!context.hasConstraints()) {
			context.setConstraints(symbolicCtx.mkBool(true));
		}

		BoolExpr eLow = makeLowerBound(e, var.getElementaryType().lowerBound());
		BoolExpr eUp = makeUpperBound(e, var.getElementaryType().upperBound());

		context.setConstraints(symbolicCtx.mkAnd(context.getConstraints(), eLow, eUp));
	}
	
	
	// runs the solver check on its own thread so it can be time-limited
	class SolverCall implements Runnable {
		Solver solver;
		public void setSolver(Solver s) {
			this.solver = s;
		}
		
		/**
		 * Atomic so the polling thread sees completion without locking; result is a plain field
		 * and is read only after the join.
		 */
		public AtomicBoolean finished = new AtomicBoolean();
		public Status result;

		@Override
		public void run() {
			// Reset at the start of each run, so a reused instance reports unfinished until check
			// returns.
			finished.set(false);
			result  = solver.check();
			finished.set(true);
		}	
	}
	
}
