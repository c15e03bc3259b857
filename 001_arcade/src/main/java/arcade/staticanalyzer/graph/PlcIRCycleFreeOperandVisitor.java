package arcade.staticanalyzer.graph;

import arcade.errors.NotImplementedError;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperandVisitor;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;

import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;

/**
 * Builds Z3 expressions from PLC operands. Each visit leaves its result in expr rather than
 * returning it, so one instance must not build two expressions at once. Operand kinds and
 * operators without a translation throw NotImplementedError.
 */
public class PlcIRCycleFreeOperandVisitor implements PlcOperandVisitor {
	private int step;
	private Context context;
	private Expr expr;

	public PlcIRCycleFreeOperandVisitor(Context ctx) {
		this.context = ctx;
	}

	/* Returns the Z3 expression of op, with variables suffixed by step */
	public Expr buildExpressionCode(PlcOperand op, int step) {
		// The visit methods take no extra argument, so step is kept in a field. Nested calls pass
		// the same step, so every variable in one expression gets the same suffix.
		this.step = step;
		op.accept(this);
		return this.expr;
	}

	/*************************************************************************/
	// Some operands types are not supported

	@Override
	public void visit(PlcOperand.Void operand) {
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcOperand.Namespace operand) {
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcOperand.Label operand) {
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcOperand.Int operand) {
		this.expr = operand.getType().getElementaryType().isBool() ? context.mkBool(operand.asLong() != 0)
				: context.mkBV(operand.asLong(), operand.getType().getBitSize());
	}

	@Override
	public void visit(PlcOperand.AbstractValueOp operand) {
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcOperand.StringOp operand) {
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcOperand.Real operand) {
		throw new NotImplementedError();
	}

	/*************************************************************************/
	// Structured types are not supported.

	@Override
	public void visit(PlcOperand.Structured operand) {
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcOperand.Struct operand) {
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcOperand.FunctionBlock operand) {
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcOperand.Array operand) {
		throw new NotImplementedError();
	}

	/*************************************************************************/

	@Override
	public void visit(PlcOperand.VarRef operand) {
		// Appending the step makes the same variable at different steps a distinct Z3 constant,
		// e.g. at step 3 the name gets "@3" appended. The width is the operand type's bit size.
		this.expr = context.mkBVConst(
				operand.getVar().getFullyQualifiedName() + "@" + step,
				operand.getType().getBitSize());
		// A BOOL variable is a 1-bit vector read as the Bool the logical operators expect.
		if (operand.getType().getElementaryType().isBool())
			this.expr = context.mkEq(this.expr, context.mkBV(1, 1));
	}

	@Override
	public void visit(PlcOperand.NegatedVar operand) {
		throw new NotImplementedError();
	}

	/*************************************************************************/

	@Override
	public void visit(PlcOperand.Reference operand) {
		throw new NotImplementedError();
	}

	/*************************************************************************/
	/* Call inner build method */
	@Override
	public void visit(PlcOperand.Expression1 operand) {
		// The operand must be built first because the recursive call overwrites this.expr. The
		// result is only assigned after it returns.
		Expr arg = buildExpressionCode(operand.getOperand(), step);
		switch (operand.getOperator()) {
		case TRUNC:
		case NEG:
		case BNOT:
			throw new NotImplementedError();
		case MAX:
		case MIN:
			throw new NotImplementedError();
		case LNOT:
			this.expr = this.context.mkNot((BoolExpr) arg);
			break;
		case CEIL:
		case FLOOR:
		case INT_TO_REAL:
		case REAL_TO_INT:
		case ROUND:
			throw new NotImplementedError();
		}
	}

	/* Call inner build method on each side and combine the results */
	@Override
	public void visit(PlcOperand.Expression2 operand) {
		// Both sides are built before the switch because each recursive call overwrites this.expr.
		Expr lhs = buildExpressionCode(operand.getLeftOperand(), step);
		Expr rhs = buildExpressionCode(operand.getRightOperand(), step);

		switch (operand.getOperator()) {
		case XOR:
			// XOR, ADD, SUB, MUL, DIV, MOD and the orderings expect bit vectors, while OR and AND
			// expect booleans (BOOL operands are Bool). An operand of the other kind fails the cast.
			this.expr = lhs.isBool() ? this.context.mkXor((BoolExpr) lhs, (BoolExpr) rhs)
					: this.context.mkBVXOR((BitVecExpr) lhs, (BitVecExpr) rhs);
			break;
		case OR:
			this.expr = this.context.mkOr((BoolExpr) lhs, (BoolExpr) rhs);

			break;
		case AND:
			this.expr = this.context.mkAnd((BoolExpr) lhs, (BoolExpr) rhs);
			break;
		case ADD:
			this.expr = this.context.mkBVAdd((BitVecExpr) lhs, (BitVecExpr) rhs);
			break;
		case SUB:
			this.expr = this.context.mkBVSub((BitVecExpr) lhs, (BitVecExpr) rhs);
			break;
		case MUL:
			this.expr = this.context.mkBVMul((BitVecExpr) lhs, (BitVecExpr) rhs);
			break;
		case DIV:
			// The expression type's signedness picks signed or unsigned division.
			if (operand.getType().getElementaryType().isSigned())
				this.expr = this.context.mkBVSDiv((BitVecExpr) lhs,
						(BitVecExpr) rhs);
			else
				this.expr = this.context.mkBVUDiv((BitVecExpr) lhs,
						(BitVecExpr) rhs);
			break;
		case MOD:
			if (operand.getType().getElementaryType().isSigned())
				this.expr = this.context.mkBVSRem((BitVecExpr) lhs, (BitVecExpr) rhs);
			else
				this.expr = this.context.mkBVURem((BitVecExpr) lhs, (BitVecExpr) rhs);
			break;
		case EQ:
			this.expr = this.context.mkEq(lhs, rhs);
			break;
		case GE:
			// The left operand type's signedness picks signed or unsigned comparison.
			if (operand.getLeftOperand().getType().getElementaryType().isSigned())
				this.expr = this.context.mkBVSGE((BitVecExpr) lhs, (BitVecExpr) rhs);
			else this.expr = this.context.mkBVUGE((BitVecExpr) lhs, (BitVecExpr) rhs);
			break;
		case GT:
			if (operand.getLeftOperand().getType().getElementaryType().isSigned())
				this.expr = this.context.mkBVSGT((BitVecExpr) lhs, (BitVecExpr) rhs);
			else this.expr = this.context.mkBVUGT((BitVecExpr) lhs, (BitVecExpr) rhs);
			break;
		case FEQ:
		case FGE:
		case FGT:
		case JOIN:
		case MEET:
		case NARROW:
		case SUBSETEQ:
		case WIDEN:
			throw new NotImplementedError();
		}

	}

	// Widening casts extend the bit vector, all other casts truncate it
	@Override
	public void visit(PlcOperand.IntCast intCast) {
		int targetBW = intCast.getElementaryType().getBitSize();
		int sourceBW = intCast.getOperand().getElementaryType().getBitSize();
		Expr op = buildExpressionCode(intCast.getOperand(), step);
		// A BOOL operand is Bool; as a number it is the 1-bit vector 1 or 0.
		BitVecExpr arg = (BitVecExpr) (op.isBool() ? this.context.mkITE((BoolExpr) op, this.context.mkBV(1, 1), this.context.mkBV(0, 1)) : op);
		// Widening adds the width difference, e.g. 8 to 16 bits extends by 8, using sign extension
		// for signed sources and zero extension otherwise.
		if (targetBW > sourceBW) {
			if (intCast.getOperand().getElementaryType().isSigned())
				this.expr = this.context.mkSignExt(targetBW - sourceBW, arg);
			else
				this.expr = this.context.mkZeroExt(targetBW - sourceBW, arg);
		} else {
			// Keeps the low targetBW bits, e.g. 32 to 16 extracts bits 15..0. Equal widths keep
			// the whole vector.
			this.expr = this.context.mkExtract(targetBW - 1, 0, arg);
		}
	}

	@Override
	public void visit(PlcOperand.RefAddr refAddr) {
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcOperand.Nullptr nullptr) {
		throw new NotImplementedError();
	}

}
