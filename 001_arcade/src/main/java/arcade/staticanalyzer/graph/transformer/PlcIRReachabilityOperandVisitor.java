/*
 * Turns a PLC operand tree into a Z3 expression for one step of an unrolled program, so each
 * variable gets a separate integer constant per step. buildExpressionCode stores the step,
 * dispatches through accept to the matching visit method, and returns the shared expr field that
 * the visit method set. Compound operands call buildExpressionCode again on their children and
 * keep each child result in a local before building their own. Integer literals, variable
 * references, logical NOT, integer casts and a subset of binary arithmetic, logic and comparison
 * operators are translated, while the other visit methods and operator cases shown throw
 * NotImplementedError. Sums, differences and products are reduced to the bit width and signedness
 * of their elementary type.
 */
package arcade.staticanalyzer.graph.transformer;

import arcade.errors.NotImplementedError;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperandVisitor;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;

import java.math.BigInteger;

/**
 * Z3 expression code generator that processes {@link arcade.simulator.plc.PlcOperand}s.
 * 
 */
public class PlcIRReachabilityOperandVisitor implements PlcOperandVisitor
{
	/**
	 * Step index appended to variable names; set by each buildExpressionCode call and passed on
	 * unchanged to child operands, so a whole operand tree belongs to one step.
	 */
	private int step;
	private Context context;
	/**
	 * Result slot written by each visit method and read back by buildExpressionCode; nested calls
	 * overwrite it, so a caller must take the return value before building another operand.
	 */
	private Expr expr;
	
	public PlcIRReachabilityOperandVisitor(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Because step and expr live in the instance, one visitor handles one tree at a time; it can
	 * be reused one call after another with different steps.
	 */
	public Expr buildExpressionCode(PlcOperand op, int step)
	{
		this.step = step;
		op.accept(this);
		return expr;
	}
	
	@Override
	public void visit(PlcOperand.Void operand)
	{
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcOperand.Namespace operand)
	{
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcOperand.Label operand)
	{
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcOperand.Int operand)
	{
		// Literals become Z3 integer numerals from the operand's long value and do not depend on
		// the step.
		expr = context.mkInt(operand.asLong());
	}

	@Override
	public void visit(PlcOperand.AbstractValueOp operand)
	{
		throw new NotImplementedError();
	}
	
	@Override
	public void visit(PlcOperand.StringOp operand)
	{
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcOperand.Real operand)
	{
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcOperand.Structured operand)
	{
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcOperand.Struct operand)
	{
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcOperand.FunctionBlock operand)
	{
		throw new NotImplementedError();
	}
	
	@Override
	public void visit(PlcOperand.Array operand)
	{
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcOperand.VarRef operand)
	{
		// Every variable becomes an integer constant named by its fully qualified name with "@" and
		// the step appended, so "x" at step 3 becomes "x@3". This gives each step its own copy of the
		// variable.
		expr = context.mkIntConst(operand.getVar().getFullyQualifiedName() + "@" + step);
	}
	
	@Override
	public void visit(PlcOperand.NegatedVar operand)
	{
		throw new NotImplementedError();
	}
	
	@Override
	public void visit(PlcOperand.Reference operand)
	{
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcOperand.Expression1 operand)
	{
		// The child is built at the same step, and its expression is returned before expr is
		// overwritten below.
		Expr arg = buildExpressionCode(operand.getOperand(), step);
		
		switch (operand.getOperator())
		{
		case NEG:
			throw new NotImplementedError();
		case LNOT:
			// The cast fails with ClassCastException if the child did not produce a Boolean
			// expression.
			expr = context.mkNot((BoolExpr) arg);
			break;
		case BNOT:
			throw new NotImplementedError();
		case MIN:
			throw new NotImplementedError();
		case MAX:
			throw new NotImplementedError();
		case TRUNC:
			throw new NotImplementedError();
		case CEIL:
			throw new NotImplementedError();
		case FLOOR:
			throw new NotImplementedError();
		case ROUND:
			throw new NotImplementedError();
		case INT_TO_REAL:
			throw new NotImplementedError();
		case REAL_TO_INT:
			throw new NotImplementedError();
		}
	}

	@Override
	public void visit(PlcOperand.Expression2 operand)
	{
		// Both sides are held in locals because building the right operand overwrites the shared
		// expr field.
		Expr lhs = buildExpressionCode(operand.getLeftOperand(), step);
		Expr rhs = buildExpressionCode(operand.getRightOperand(), step);
		// Set only for ADD, SUB and MUL, the cases that can leave the range of the result type and
		// are wrapped after the switch.
		boolean mayOverflow = false;
		
		switch (operand.getOperator())
		{
		case ADD:
			expr = context.mkAdd((ArithExpr) lhs, (ArithExpr) rhs);
			mayOverflow = true;
			break;
		case SUB:
			expr = context.mkSub((ArithExpr) lhs, (ArithExpr) rhs);
			mayOverflow = true;
			break;
		case MUL:
			expr = context.mkMul((ArithExpr) lhs, (ArithExpr) rhs);
			mayOverflow = true;
			break;
		case DIV:
			// DIV and MOD leave mayOverflow false, so their results are not reduced to the type's
			// width.
			expr = context.mkDiv((ArithExpr) lhs, (ArithExpr) rhs);
			break;
		case MOD:
			// The remainder takes the dividend's sign, e.g. -7 MOD 2 = -1; Z3's mod never is negative.
			expr = context.mkITE(context.mkGe((ArithExpr) lhs, context.mkInt(0)), context.mkMod((IntExpr) lhs, (IntExpr) rhs),
					context.mkUnaryMinus(context.mkMod((IntExpr) context.mkUnaryMinus((IntExpr) lhs), (IntExpr) rhs)));
			break;
			
		case AND:
			expr = context.mkAnd((BoolExpr) lhs, (BoolExpr) rhs);
			break;
		case OR:
			expr = context.mkOr((BoolExpr) lhs, (BoolExpr) rhs);
			break;
		case XOR:
			expr = context.mkXor((BoolExpr) lhs, (BoolExpr) rhs);
			break;
			
		case EQ:
			// mkEq accepts operands of any matching sort, so EQ compares Booleans and integers
			// alike, unlike GT and GE, which cast to arithmetic expressions.
			expr = context.mkEq(lhs, rhs);
			break;
		case GT:
			expr = context.mkGt((ArithExpr) lhs, (ArithExpr) rhs);
			break;
		case GE:
			expr = context.mkGe((ArithExpr) lhs, (ArithExpr) rhs);
			break;
		case FEQ:
			throw new NotImplementedError();
		case FGT:
			throw new NotImplementedError();
		case FGE:
			throw new NotImplementedError();
		case JOIN:
			throw new NotImplementedError();
		case MEET:
			throw new NotImplementedError();
		case SUBSETEQ:
			throw new NotImplementedError();
		case WIDEN:
			throw new NotImplementedError();
		case NARROW:
			throw new NotImplementedError();
		}
		
		if (mayOverflow)
		{
			// Add wrap-around of over-/underflow
			long bitSize = operand.getElementaryType().getBitSize();
			boolean signed = operand.getElementaryType().isSigned();
			// The modulus is built as a BigInteger power of two and passed as a decimal string, so
			// a 64-bit width does not overflow a Java long.
			ArithExpr modConst = context.mkInt(BigInteger.ONE.shiftLeft((int) bitSize).toString());
			expr = context.mkMod((IntExpr) expr, (IntExpr) modConst);	// mod 2^8
			// For unsigned types the mod result in 0..2^n-1 is final, e.g. 8 bits: 200 + 100 =
			// 300, and 300 mod 256 = 44.
			if (signed)
			{
				// Worked example for a signed 16-bit type: 30000 + 10000 = 40000; 40000 mod 65536
				// = 40000, which is at least 32768, so the result becomes 40000 - 65536 = -25536.
				ArithExpr sMaxConst = context.mkInt(BigInteger.ONE.shiftLeft((int) (bitSize - 1)).toString());	// 2^7
				expr = context.mkITE(context.mkGe((ArithExpr) expr, sMaxConst), // if (x mod 2^8) >= 2^7
						context.mkSub((ArithExpr) expr, modConst),				//   then (x mod 256) - 256
						expr);													//   else x mod 256
			}
		}
	}

	@Override
	public void visit(PlcOperand.IntCast intCast)
	{
		// A cast adds nothing: building the operand leaves its expression in expr, which becomes
		// this visit's result.
		buildExpressionCode(intCast.getOperand(), step);
	}

	@Override
	public void visit(PlcOperand.RefAddr refAddr)
	{
		throw new NotImplementedError();
	}
	
	@Override
	public void visit(PlcOperand.Nullptr nullptr)
	{
		throw new NotImplementedError();
	}

}
