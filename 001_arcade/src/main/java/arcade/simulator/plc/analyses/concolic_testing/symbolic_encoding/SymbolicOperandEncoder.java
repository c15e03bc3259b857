/*
 * Translates PLC operand trees into Z3 terms for concolic testing. Each visit writes its result
 * into lastExpr. Compound operands first accept their children, keeping the left result in a local
 * before the right child overwrites lastExpr. Variables are looked up in the ConcolicContext by
 * address, and every term is built through the Z3 Context, so setContext and setSymbolicContext
 * must both be called before any operand is accepted. Along the way, divisions add
 * divisor-not-zero conditions to intermediateConstraints, and multiplications, divisions and
 * modulos with symbolic leaves on both sides add those leaves to nonLinearities; unsupported
 * operands are logged and recorded in exceptions.
 */
package arcade.simulator.plc.analyses.concolic_testing.symbolic_encoding;

import arcade.core.MessageService;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperandVisitor;
import arcade.simulator.plc.analyses.concolic_testing.exceptions.BadTypedException;
import arcade.simulator.plc.analyses.concolic_testing.exceptions.UnsupportedOperandException;
import arcade.simulator.plc.analyses.concolic_testing.states.ConcolicContext;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.Z3Exception;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A caller runs operand.accept(encoder) and then reads getExpr. The constraint and non-linearity
 * state builds up across calls until it is reset explicitly.
 */
public class SymbolicOperandEncoder implements PlcOperandVisitor {

	private static final String UNSUPPORTED_OP_PREFIX = "Visited unsupported Operand: ";
	private static final String Z3_EXCEPTION_PREFIX = "Z3 Exception: ";
	private static final String BAD_TYPE_PREFIX = "Bad Typed Expressions: ";

	/**
	 * Source of the symbolic term for each variable, read only by the VarRef and NegatedVar
	 * visits; it must be set before any variable reference is visited.
	 */
	private ConcolicContext context;
	/**
	 * Conjunction of side conditions produced while encoding; only DIV adds to it. It stays empty
	 * until the first division and keeps growing over later encodings until
	 * resetIntermediateConstraints is called.
	 */
	private Optional<BoolExpr> intermediateConstraints;

	/**
	 * Output register of the visitor. Every successful visit overwrites it, and compound visits
	 * read it immediately after accepting a child.
	 */
	private Expr lastExpr;

	/**
	 * Z3 factory used for every numeral, operator and comparison built here; it must be set
	 * through setSymbolicContext before visiting.
	 */
	private Context ctx;
	
	/**
	 * Accumulates over every encoding until resetNonLinearSymbolics. addAll does not deduplicate,
	 * so the same leaf can appear once per product, quotient or modulo it takes part in.
	 */
	private List<Expr> nonLinearities;
	
	/**
	 * Problems are appended here instead of thrown, so when assertions are disabled the encoding
	 * carries on past a failure.
	 */
	private List<Exception> exceptions = new ArrayList<>();

	public SymbolicOperandEncoder() {
		// An empty Optional makes hasIntermediateConstraints false until a division is encoded.
		intermediateConstraints = Optional.ofNullable(null);
		nonLinearities = new ArrayList<>();
	}
	
	
	/**
	 * return non linear expression encountered
	 */
	public List<Expr> getNonLinearSymbolics() {
		// Returns the field itself, so a caller that keeps this list sees later additions and the
		// clearing done by resetNonLinearSymbolics.
		return nonLinearities;
	}
	
	/**
	 * reset the list of all non linear expression
	 */
	public void resetNonLinearSymbolics() {
		// Empties the list in place, which also empties any list previously returned by
		// getNonLinearSymbolics.
		nonLinearities.clear();
	}

	@Override
	public void visit(PlcOperand.Void operand) {
		// The pattern for unsupported operands is to log the class name, record the exception and
		// assert. lastExpr is not touched, so getExpr still returns the previous visit's result.
		MessageService.println(UNSUPPORTED_OP_PREFIX + operand.getClass().getName());
		exceptions.add(
				new UnsupportedOperandException(operand));
		assert (false);
		return;
	}

	@Override
	public void visit(PlcOperand.Namespace operand) {
		MessageService.println(UNSUPPORTED_OP_PREFIX + operand.getClass().getName());
		exceptions.add(
				new UnsupportedOperandException(operand));
		assert (false);
		return;
	}

	@Override
	public void visit(PlcOperand.Label operand) {
		MessageService.println(UNSUPPORTED_OP_PREFIX + operand.getClass().getName());
		exceptions.add(
				new UnsupportedOperandException(operand));
		assert (false);

	}

	public BoolExpr getIntermediateConstraints() {
		// Optional.get throws NoSuchElementException when no division has been encoded, so check
		// hasIntermediateConstraints first.
		return intermediateConstraints.get();
	}

	@Override
	public void visit(PlcOperand.Int operand) {
		try {
			// Integer-like elementary types become unbounded Z3 integer numerals, not bit-vectors.
			// BOOL is the one case that yields a boolean term.
			switch (operand.getElementaryType()) {
			case SINT:
				lastExpr = ctx.mkInt((int) operand.getValue());
				break;
			case INT:
				lastExpr = ctx.mkInt((int) operand.getValue());
				break;
			case DINT:
				lastExpr = ctx.mkInt((int) operand.getValue());
				break;
			case LINT:
				// LINT and ULINT go through the long overload of mkInt, while the narrower types
				// go through the int overload.
				lastExpr = ctx.mkInt((long) operand.getValue());
				break;
			case USINT:
				lastExpr = ctx.mkInt((int) operand.getValue());
				break;
			case UINT:
				lastExpr = ctx.mkInt((int) operand.getValue());
				break;
			case ULINT:
				lastExpr = ctx.mkInt((long) operand.getValue());
				break;
			case BOOL:
				// Any positive value counts as true, so 1 gives true and 0 gives false.
				lastExpr = ctx.mkBool(operand.getValue() > 0);
				break;
			case BYTE:
				lastExpr = ctx.mkInt((int) operand.getValue());
				break;
			case WORD:
				lastExpr = ctx.mkInt((int) operand.getValue());
				break;
			case TIME:
				lastExpr = ctx.mkInt((int) operand.getValue());
				break;
			// Any other elementary type leaves lastExpr as the previous visit left it.
			default:
				break;
			}
		} catch (Z3Exception e) {
			e.printStackTrace();
			MessageService.println(Z3_EXCEPTION_PREFIX + e);
			exceptions.add(e);
			assert (false);
			return;

		}
	}

	@Override
	public void visit(PlcOperand.AbstractValueOp operand) {
		MessageService.println(UNSUPPORTED_OP_PREFIX + operand.getClass().getName());
		exceptions.add(
				new UnsupportedOperandException(operand));
		assert (false);
		return;
	}

	@Override
	public void visit(PlcOperand.StringOp operand) {
		MessageService.println(UNSUPPORTED_OP_PREFIX + operand.getClass().getName());
		exceptions.add(
				new UnsupportedOperandException(operand));
		assert (false);
		return;
	}

	@Override
	public void visit(PlcOperand.Real operand) {
		try {
			// Passing the value's string form lets Z3 parse it as an exact rational, for example
			// "2.5" becomes 5/2.
			lastExpr = ctx.mkReal(String.valueOf(operand.getValue()));
		} catch (Z3Exception e) {
			exceptions.add(e);
			assert (false);
		}

	}

	@Override
	public void visit(PlcOperand.Structured operand) {
		MessageService.println(UNSUPPORTED_OP_PREFIX + operand.getClass().getName());
		exceptions.add(
				new UnsupportedOperandException(operand));
		assert (false);
		return;
	}

	@Override
	public void visit(PlcOperand.Struct operand) {
		MessageService.println(UNSUPPORTED_OP_PREFIX + operand.getClass().getName());
		exceptions.add(
				new UnsupportedOperandException(operand));
		assert (false);
		return;
	}

	@Override
	public void visit(PlcOperand.FunctionBlock operand) {
		MessageService.println(UNSUPPORTED_OP_PREFIX + operand.getClass().getName());
		exceptions.add(
				new UnsupportedOperandException(operand));
		assert (false);
		return;
	}

	@Override
	public void visit(PlcOperand.Array operand) {
		MessageService.println(UNSUPPORTED_OP_PREFIX + operand.getClass().getName());
		exceptions.add(
				new UnsupportedOperandException(operand));
		assert (false);
		return;
	}

	@Override
	public void visit(PlcOperand.VarRef operand) {
		// Lookup is by address, so two references to the same address produce the same symbolic
		// term.
		lastExpr = context.getExpr(operand.getVar().getAddress());
	}

	@Override
	public void visit(PlcOperand.NegatedVar operand) {
		// Reuses the plain variable lookup to load the stored term into lastExpr, which is then
		// replaced by its negation.
		visit((PlcOperand.VarRef) operand);
		if (!( lastExpr instanceof BoolExpr)) {
			exceptions.add(
					new BadTypedException(operand));
			assert (false);
		}
		try {
			lastExpr = ctx.mkNot((BoolExpr) lastExpr);
		} catch (Z3Exception e) {
			MessageService.println(Z3_EXCEPTION_PREFIX + e);
			e.printStackTrace();
			exceptions.add(e);
			assert (false);
		}
	}

	@Override
	public void visit(PlcOperand.Reference operand) {
		MessageService.println(UNSUPPORTED_OP_PREFIX + operand.getClass().getName());
		exceptions.add(
				new UnsupportedOperandException(operand));
		assert (false);
		return;
	}

	@Override
	public void visit(PlcOperand.Expression1 operand) {
		switch (operand.getOperator()) {
		
		case NEG:
			// The operand is encoded first, and negation is then built as multiplication by the
			// numeral -1, so x becomes x * -1.
			operand.getOperand().accept(this);
			if (!( lastExpr instanceof ArithExpr)) {
				MessageService.println(BAD_TYPE_PREFIX + lastExpr.toString() + " should " + "Arith");
				exceptions.add(
						new BadTypedException(operand));
				assert (false);
			}
			try {
				ArithExpr negExp = ctx.mkInt(-1);
				lastExpr = ctx.mkMul((ArithExpr) lastExpr, negExp);
			} catch (Z3Exception e) {
				MessageService.println(Z3_EXCEPTION_PREFIX + e);
				exceptions.add(e);
				e.printStackTrace();
				assert (false);

			}
			break;
		case LNOT:
			operand.getOperand().accept(this);
			try {
				// Boolean negation of the operand's term.
				lastExpr = ctx.mkNot((BoolExpr) lastExpr);
			} catch (Z3Exception e) {
				e.printStackTrace();
				MessageService.println(Z3_EXCEPTION_PREFIX + e);
				assert (false);
			}
			break;
		case BNOT:
			operand.getOperand().accept(this);
			if (!( lastExpr instanceof BitVecExpr)) {
				MessageService.println(BAD_TYPE_PREFIX + lastExpr.toString() + " should " + "BitVec");
				exceptions.add(
						new BadTypedException(operand));
				assert (false);
			}
			try {
				// Bitwise complement, which applies only to bit-vector terms.
				lastExpr = ctx.mkBVNot((BitVecExpr) lastExpr);
			} catch (Z3Exception e) {
				e.printStackTrace();
				MessageService.println(Z3_EXCEPTION_PREFIX + e);
				assert (false);
			}
			break;
		case CEIL:
			assert (false) : "ceil encoding not yet implemented";
			operand.getOperand().accept(this);
			if (!( lastExpr instanceof ArithExpr)) {
				MessageService.println(BAD_TYPE_PREFIX + lastExpr.toString() + " should " + "Arith");
				exceptions.add(
						new BadTypedException(operand));
				assert (false);
			}

			break;
		case FLOOR:
			// Recorded as unsupported, and lastExpr keeps whatever the previous visit produced.
			exceptions.add(
					new UnsupportedOperandException(operand));
			assert (false) : "floor encoding not yet implemented";
			break;
		case INT_TO_REAL:
			exceptions.add(
					new UnsupportedOperandException(operand));
			assert (false) : "cast encoding not yet implemented";
			break;
		case MAX:
			exceptions.add(new UnsupportedOperandException(operand));
			break;
		case MIN:
			exceptions.add(
					new UnsupportedOperandException(operand));
			break;
		case REAL_TO_INT:
			exceptions.add(
					new UnsupportedOperandException(operand));
			assert (false);
			break;
		case ROUND:
			exceptions.add(
					new UnsupportedOperandException(operand));
			assert (false);
			break;
		case TRUNC:
			exceptions.add(
					new UnsupportedOperandException(operand));
			assert (false);
			break;
		default:
			break;

		}

	}

	@Override
	public void visit(PlcOperand.Expression2 operand) {
		switch (operand.getOperator()) {
		case ADD:
			// The left result is copied into a local because visiting the right operand overwrites
			// lastExpr.
			operand.getLeftOperand().accept(this);
			ArithExpr expLeft = (ArithExpr) lastExpr;
			operand.getRightOperand().accept(this);
			try {
				lastExpr = ctx.mkAdd(expLeft, (ArithExpr) lastExpr);
			} catch (Z3Exception e) {
				MessageService.println(Z3_EXCEPTION_PREFIX + e);
				exceptions.add(e);
				e.printStackTrace();
				assert (false);

			}
			break;
		case SUB:
			// Each arithmetic and comparison case below follows the same order: encode left, check
			// its sort, save it, encode right, check its sort, then combine.
			operand.getLeftOperand().accept(this);
			if (!( lastExpr instanceof ArithExpr)) {
				MessageService.println(BAD_TYPE_PREFIX + lastExpr.toString() + " should " + "Arith");
				exceptions.add(
						new BadTypedException(operand));
				assert (false);
			}
			expLeft = (ArithExpr) lastExpr;
			operand.getRightOperand().accept(this);
			if (!( lastExpr instanceof ArithExpr)) {
				MessageService.println(BAD_TYPE_PREFIX + lastExpr.toString() + " should " + "Arith");
				exceptions.add(
						new BadTypedException(operand));
				assert (false);
			}
			
			try {
				lastExpr = ctx.mkSub(expLeft, (ArithExpr) lastExpr);
			} catch (Z3Exception e) {
				MessageService.println(Z3_EXCEPTION_PREFIX + e);
				exceptions.add(e);
				e.printStackTrace();
				assert (false);

			}
			break;
		case MUL:
			operand.getLeftOperand().accept(this);
			if (!( lastExpr instanceof ArithExpr)) {
				MessageService.println(BAD_TYPE_PREFIX + lastExpr.toString() + " should " + "Arith");
				exceptions.add(
						new BadTypedException(operand));
				assert (false);
			}
			expLeft = (ArithExpr) lastExpr;
			operand.getRightOperand().accept(this);
			if (!( lastExpr instanceof ArithExpr)) {
				MessageService.println(BAD_TYPE_PREFIX + lastExpr.toString() + " should " + "Arith");
				exceptions.add(
						new BadTypedException(operand));
				assert (false);
			}
			// Recorded before the product is built. For x * y both y and x are added, while for x
			// * 3 nothing is added because numerals are skipped.
			nonLinearities.addAll(findNonLinearities( expLeft, lastExpr));
			try {
				lastExpr = ctx.mkMul(expLeft, (ArithExpr) lastExpr);
			} catch (Z3Exception e) {
				MessageService.println(Z3_EXCEPTION_PREFIX + e);
				exceptions.add(e);
				e.printStackTrace();
				assert (false);

			}
			break;
		case DIV:
			// The divisor-not-zero condition is added whatever the divisor is, including when it
			// is a numeral.
			operand.getLeftOperand().accept(this);
			if (!( lastExpr instanceof ArithExpr)) {
				MessageService.println(BAD_TYPE_PREFIX + lastExpr.toString() + " should " + "Arith");
				assert (false);
			}
			expLeft = (ArithExpr) lastExpr;
			operand.getRightOperand().accept(this);
			// the divisor must not be zero
			if (hasIntermediateConstraints()) {
				// Conjoins with any earlier condition, so a / b followed by c / d leaves (b != 0)
				// and (d != 0) in intermediateConstraints.
				intermediateConstraints = Optional.of(ctx.mkAnd(intermediateConstraints.get(),
						ctx.mkNot(ctx.mkEq(lastExpr, ctx.mkInt(0)))));
			} else {
				intermediateConstraints = Optional.of(ctx.mkNot(ctx.mkEq(lastExpr, ctx.mkInt(0))));
			}

			if (!( lastExpr instanceof ArithExpr)) {
				MessageService.println(BAD_TYPE_PREFIX + lastExpr.toString() + " should " + "Arith");
				exceptions.add(
						new BadTypedException(operand));
				assert (false);
			}
			nonLinearities.addAll(findNonLinearities( expLeft, lastExpr));
			try {
				// In Z3, mkDiv on integer terms is integer division and on real terms is real
				// division.
				lastExpr = ctx.mkDiv(expLeft, (ArithExpr) lastExpr);
			} catch (Z3Exception e) {
				MessageService.println(Z3_EXCEPTION_PREFIX + e);
				exceptions.add(e);

				e.printStackTrace();
				assert (false);

			}
			break;
		case MOD:
			// Z3 defines mod only on integers, so both sides must be IntExpr rather than just
			// ArithExpr.
			operand.getLeftOperand().accept(this);
			if (!( lastExpr instanceof IntExpr)) {
				MessageService.println(BAD_TYPE_PREFIX + lastExpr.toString() + " should " + "Integer");
				exceptions.add(
						new BadTypedException(operand));
				assert (false);
			}
			IntExpr left = (IntExpr) lastExpr;
			operand.getRightOperand().accept(this);
			if (!( lastExpr instanceof IntExpr)) {
				MessageService.println(BAD_TYPE_PREFIX + lastExpr.toString() + " should " + "Integer");
				exceptions.add(
						new BadTypedException(operand));
				assert (false);
			}
			nonLinearities.addAll(findNonLinearities( left, lastExpr));
			try {
				lastExpr = ctx.mkMod(left, (IntExpr) lastExpr);
			} catch (Z3Exception e) {
				MessageService.println(Z3_EXCEPTION_PREFIX + e);
				exceptions.add(e);
				e.printStackTrace();
				assert (false);

			}
			break;
		case AND:

			// Logical conjunction of boolean terms, not a bitwise operation on integers.
			operand.getLeftOperand().accept(this);
			if (!( lastExpr instanceof BoolExpr)) {
				MessageService.println(BAD_TYPE_PREFIX + lastExpr.toString() + " should " + "Bool");
				exceptions.add(
						new BadTypedException(operand));
				assert (false);
			}
			BoolExpr leftExp = (BoolExpr) lastExpr;
			operand.getRightOperand().accept(this);
			if (!( lastExpr instanceof BoolExpr)) {
				MessageService.println(BAD_TYPE_PREFIX + lastExpr.toString() + " should " + "Bool");
				exceptions.add(
						new BadTypedException(operand));
				assert (false);
			}
			try {
				lastExpr = ctx.mkAnd(leftExp, (BoolExpr) lastExpr);
			} catch (Z3Exception e) {
				MessageService.println(Z3_EXCEPTION_PREFIX + e);
				exceptions.add(e);
				e.printStackTrace();
				assert (false);

			}

			break;
		case OR:
			operand.getLeftOperand().accept(this);
			if (!( lastExpr instanceof BoolExpr)) {
				MessageService.println(BAD_TYPE_PREFIX + lastExpr.toString() + " should " + "Bool");
				exceptions.add(
						new BadTypedException(operand));
				assert (false);
			}
			BoolExpr boolLeft = (BoolExpr) lastExpr;
			operand.getRightOperand().accept(this);

			if (!( lastExpr instanceof BoolExpr)) {
				MessageService.println(BAD_TYPE_PREFIX + lastExpr.toString() + " should " + "Bool");
				exceptions.add(
						new BadTypedException(operand));
				assert (false);
			}

			try {
				lastExpr = ctx.mkOr(boolLeft, (BoolExpr) lastExpr);
			} catch (Z3Exception e) {
				MessageService.println(Z3_EXCEPTION_PREFIX + e);
				exceptions.add(e);
				e.printStackTrace();
				assert (false);

			}

			break;
		case XOR:

			operand.getLeftOperand().accept(this);
			if (!( lastExpr instanceof BoolExpr)) {
				MessageService.println(BAD_TYPE_PREFIX + lastExpr.toString() + " should " + "Bool");
				exceptions.add(
						new BadTypedException(operand));
				assert (false);
			}
			boolLeft = (BoolExpr) lastExpr;
			operand.getRightOperand().accept(this);

			if (!( lastExpr instanceof BoolExpr)) {
				MessageService.println(BAD_TYPE_PREFIX + lastExpr.toString() + " should " + "Bool");
				exceptions.add(
						new BadTypedException(operand));
				assert (false);
			}

			try {
				// Exclusive or of two boolean terms; the result is true when exactly one side is
				// true.
				lastExpr = ctx.mkXor(boolLeft, (BoolExpr) lastExpr);
			} catch (Z3Exception e) {
				MessageService.println(Z3_EXCEPTION_PREFIX + e);
				exceptions.add(e);
				e.printStackTrace();
				assert (false);

			}

			break;

		// No sort check is done, so any two terms may be compared. If their sorts differ, Z3
		// rejects the term and the exception is handled in the catch below.
		case EQ:
		case FEQ:
			operand.getLeftOperand().accept(this);
			Expr expL = lastExpr;
			operand.getRightOperand().accept(this);
			try {
				lastExpr = ctx.mkEq(expL,  lastExpr);
			} catch (Z3Exception e) {
				MessageService.println(Z3_EXCEPTION_PREFIX + e);
				exceptions.add(e);
				e.printStackTrace();
				assert (false);

			}
			break;
		// GE and FGE share one encoding, since Z3 arithmetic comparison covers both integer and
		// real terms.
		case GE:
		case FGE:
			operand.getLeftOperand().accept(this);
			if (!( lastExpr instanceof ArithExpr)) {
				MessageService.println(BAD_TYPE_PREFIX + lastExpr.toString() + " should " + "Arith");
				exceptions.add(
						new BadTypedException(operand));
				assert (false);
			}
			expLeft = (ArithExpr) lastExpr;
			operand.getRightOperand().accept(this);
			if (!( lastExpr instanceof ArithExpr)) {
				MessageService.println(BAD_TYPE_PREFIX + lastExpr.toString() + " should " + "Arith");
				exceptions.add(
						new BadTypedException(operand));
				assert (false);
			}
			try {
				lastExpr = ctx.mkGe(expLeft, (ArithExpr) lastExpr);
			} catch (Z3Exception e) {
				MessageService.println(Z3_EXCEPTION_PREFIX + e);
				exceptions.add(e);
				e.printStackTrace();
				assert (false);
			}
			break;
		// Strict comparison, encoded the same way as GE with mkGt in place of mkGe.
		case GT:
		case FGT:
			operand.getLeftOperand().accept(this);
			if (!( lastExpr instanceof ArithExpr)) {
				MessageService.println(BAD_TYPE_PREFIX + lastExpr.toString() + " should " + "Arith");
				exceptions.add(
						new BadTypedException(operand));
				assert (false);
			}
			expLeft = (ArithExpr) lastExpr;
			operand.getRightOperand().accept(this);
			if (!( lastExpr instanceof ArithExpr)) {
				MessageService.println(BAD_TYPE_PREFIX + lastExpr.toString() + " should " + "Arith");
				exceptions.add(
						new BadTypedException(operand));
				assert (false);
			}
			try {
				lastExpr = ctx.mkGt(expLeft, (ArithExpr) lastExpr);
			} catch (Z3Exception e) {
				MessageService.println(Z3_EXCEPTION_PREFIX + e);
				exceptions.add(e);
				e.printStackTrace();
				assert (false);

			}
			break;
	
		case JOIN:
			// Recorded as unsupported; the log line names the Expression2 class rather than the
			// operator.
			MessageService.println(UNSUPPORTED_OP_PREFIX + operand.getClass().getName());
			exceptions.add(
					new UnsupportedOperandException(operand));
			assert (false);
			break;
		case MEET:
			MessageService.println(UNSUPPORTED_OP_PREFIX + operand.getClass().getName());
			exceptions.add(
					new UnsupportedOperandException(operand));
			assert (false);
			break;
		case NARROW:
			MessageService.println(UNSUPPORTED_OP_PREFIX + operand.getClass().getName());
			exceptions.add(
					new UnsupportedOperandException(operand));
			assert (false);
			break;
		case SUBSETEQ:
			MessageService.println(UNSUPPORTED_OP_PREFIX + operand.getClass().getName());
			exceptions.add(
					new UnsupportedOperandException(operand));
			assert (false);
			break;
		case WIDEN:
			MessageService.println(UNSUPPORTED_OP_PREFIX + operand.getClass().getName());
			exceptions.add(
					new UnsupportedOperandException(operand));
			assert (false);
			break;
		// Any operator not listed leaves lastExpr as set by the previous visit.
		default:
			break;
		}

	}

	/**
	 * Collects the constants of both operands when both sides contain at least one.
	 */
	private List<Expr> findNonLinearities(ArithExpr expLeft, Expr expRight) {
		List<Expr> res = new ArrayList<>();
		List<Expr> varLeft = new ArrayList<Expr>();
		visitDFS(expLeft, varLeft);
		List<Expr> varRight = new ArrayList<Expr>();
		visitDFS(expRight, varRight);
		// Empty unless both sides contain a symbolic leaf. Right-side leaves come first, then
		// left, without duplicates: x * (y + 2) gives [y, x], and 2 * (y + 2) gives [].
		if(!varLeft.isEmpty() && !varRight.isEmpty()) {
			 varRight.forEach(e -> {if(!res.contains(e)) res.add(e);});
			 varLeft.forEach(e -> {if(!res.contains(e)) res.add(e);});
			 return res;
		}
		return res;
		
	}

	/**
	 * Walks the expression tree and appends each distinct leaf that has no arguments. Integer and
	 * real numerals are skipped; every other constant is collected.
	 */
	private void visitDFS(Expr exp, List<Expr> var) {
		// Numerals are skipped, so constant factors such as the 3 in 3 * x never count as
		// non-linear.
		if (exp.isIntNum() || exp.isRatNum()) return;
		// A term with arguments is an application, so the walk recurses into each argument. A
		// zero-argument term is a leaf and is collected.
		if (!exp.isConst()) {
			for (Expr arg : exp.getArgs()) {
				visitDFS(arg, var);
			}
		}
		else {
			// Deduplicates within one list, so x * x collects x only once per side.
			if(!var.contains(exp))
				var.add(exp);
		}
	}

	public boolean hasIntermediateConstraints() {
		// True once any division has been encoded since construction or the last reset.
		return intermediateConstraints.isPresent();
	}

	public void resetIntermediateConstraints() {
		// Drops all collected side conditions; call this between independent encodings so earlier
		// divisors do not carry over.
		intermediateConstraints = Optional.ofNullable(null);
	}

	@Override
	public void visit(PlcOperand.IntCast intCast) {
		// Encodes the inner operand first, then converts between the boolean and integer sorts as
		// the target type requires.
		intCast.getOperand().accept(this);
		if (intCast.getType().getElementaryType() == PlcElementaryType.BOOL) {
			if (!( lastExpr instanceof BoolExpr)) {
				// A numeric value becomes a boolean by testing whether it is greater than zero, so
				// 5 gives true and both 0 and -3 give false. simplify folds numeral cases such as
				// 5 > 0 down to true.
				lastExpr = ctx.mkGt((ArithExpr) lastExpr, ctx.mkInt(0)).simplify();
			}
		} else {
			if (!( lastExpr instanceof BoolExpr)) {
				// A numeric source cast to a numeric target keeps its term unchanged, because
				// integers are unbounded here and no width is applied.
				return;
			}
			// Booleans become integers through if-then-else, with true mapping to 1 and false to
			// 0.
			lastExpr = ctx.mkITE((BoolExpr) lastExpr, ctx.mkInt(1), ctx.mkInt(0));
		}

	}

	public Expr getExpr() {
		// The term built by the most recent visit; read it right after operand.accept(this
		// encoder).
		return lastExpr;
	}

	public void setContext(ConcolicContext context) {
		// Must be set before visiting any VarRef or NegatedVar.
		this.context = context;
	}

	public void setSymbolicContext(Context symbolicCtx) {
		// Must be set before visiting any operand that builds a Z3 term.
		ctx = symbolicCtx;
	}

	@Override
	public void visit(PlcOperand.RefAddr refAddr) {
		// Address-of operands are recorded as unsupported, and lastExpr is left unchanged.
		MessageService.println(UNSUPPORTED_OP_PREFIX + refAddr.getClass().getName());
		exceptions.add(
				new UnsupportedOperandException(refAddr));
		assert (false);
		return;
	}

	@Override
	public void visit(PlcOperand.Nullptr nullptr) {
		MessageService.println(UNSUPPORTED_OP_PREFIX + nullptr.getClass().getName());
		exceptions.add(
				new UnsupportedOperandException(nullptr));
		assert (false);
		return;

	}

	public boolean hasNonLinearities() {
		// True when any multiplication, division or modulo since the last reset had symbolic
		// leaves on both sides.
		return !nonLinearities.isEmpty();
	}


}
