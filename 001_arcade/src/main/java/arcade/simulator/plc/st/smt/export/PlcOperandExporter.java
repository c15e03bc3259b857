/*
 * Translates a PLC operand tree into one SMT-LIB2 term string by visiting it depth-first.
 * exportOperand stores the caller's variable-to-term map, resets a string stack and starts the
 * visit. Each leaf visit pushes one term, and each operator visit pops its children's terms and
 * pushes the combined term, so the finished tree leaves one string on the stack. Variables become
 * the terms found in the map, and constants become Bool or Int literals according to the sort that
 * ChcExporter.getSort gives their elementary type. The map and the stack are instance fields
 * replaced on each call, so one exporter cannot run two exports at the same time.
 */
package arcade.simulator.plc.st.smt.export;

import arcade.errors.NotImplementedError;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperand.AbstractValueOp;
import arcade.simulator.plc.PlcOperand.Array;
import arcade.simulator.plc.PlcOperand.Expression1;
import arcade.simulator.plc.PlcOperand.Expression2;
import arcade.simulator.plc.PlcOperand.FunctionBlock;
import arcade.simulator.plc.PlcOperand.Int;
import arcade.simulator.plc.PlcOperand.IntCast;
import arcade.simulator.plc.PlcOperand.Label;
import arcade.simulator.plc.PlcOperand.Namespace;
import arcade.simulator.plc.PlcOperand.NegatedVar;
import arcade.simulator.plc.PlcOperand.Nullptr;
import arcade.simulator.plc.PlcOperand.Real;
import arcade.simulator.plc.PlcOperand.RefAddr;
import arcade.simulator.plc.PlcOperand.Reference;
import arcade.simulator.plc.PlcOperand.StringOp;
import arcade.simulator.plc.PlcOperand.Struct;
import arcade.simulator.plc.PlcOperand.Structured;
import arcade.simulator.plc.PlcOperand.VarRef;
import arcade.simulator.plc.PlcOperand.Void;
import arcade.simulator.plc.PlcOperandVisitor;
import arcade.simulator.plc.PlcVariable;

import java.util.Map;
import java.util.Stack;

public class PlcOperandExporter implements PlcOperandVisitor {

	// Map from PLC variables to SMT-LIB2 expressions
	private Map<PlcVariable,String> curVarMap; 

	// The visit methods return nothing, so results are passed on a stack
	private Stack<String> exprStack;
	
	/**
	 * Every variable in the operand must be a key in curVarMap. For example, x + 1 with x mapped
	 * to "x_0" returns "(+ x_0 1)".
	 */
	public String exportOperand(PlcOperand operand, 
			Map<PlcVariable,String> curVarMap) {
		this.curVarMap = curVarMap;
		// A new stack on each call keeps terms left over from an earlier export that threw partway
		// from leaking into this result.
		exprStack = new Stack<>();
		operand.accept(this);
		// Each visit pops its children and pushes one term, so a whole tree nets exactly one
		// entry. The assert is checked only when assertions are enabled.
		assert exprStack.size() == 1;
		return exprStack.pop();
	}
	
	@Override
	public void visit(Void operand) {
		throw new NotImplementedError(
				"Operand " + operand + " not supported (in this configuration) yet");
	}

	@Override
	public void visit(Namespace operand) {
		throw new NotImplementedError(
				"Operand " + operand + " not supported (in this configuration) yet");
	}

	@Override
	public void visit(Label operand) {
		throw new NotImplementedError(
				"Operand " + operand + " not supported (in this configuration) yet");
	}

	@Override
	public void visit(Int operand) {
		encodeConstant(operand.asLong(), operand.getElementaryType());
	}

	@Override
	public void visit(AbstractValueOp operand) {
		assert operand.isConstant();
		encodeConstant(operand.asLong(), operand.getElementaryType());
	}
	
	/**
	 * For the Bool sort, any nonzero value gives "true" (2 gives "true", 0 gives "false"). For the
	 * Int sort, the value is written in decimal, so 42 gives "42".
	 */
	private void encodeConstant(long value, PlcElementaryType elemType) {
		String sort = ChcExporter.getSort(elemType);
		final String res;
		if (sort == "Bool") {
			if (value != 0)
				res = "true";
			else
				res = "false";
		} else if (sort == "Int") {
			res = value + ""; 
		} else {
			throw new NotImplementedError();
		}
		exprStack.push(res);
	}

	@Override
	public void visit(StringOp operand) {
		throw new NotImplementedError(
				"Operand " + operand + " not supported (in this configuration) yet");
	}

	@Override
	public void visit(Real operand) {
		throw new NotImplementedError(
				"Operand " + operand + " not supported (in this configuration) yet");
	}

	@Override
	public void visit(Structured operand) {
		throw new NotImplementedError(
				"Operand " + operand + " not supported (in this configuration) yet");
	}

	@Override
	public void visit(Struct operand) {
		throw new NotImplementedError(
				"Operand " + operand + " not supported (in this configuration) yet");
	}

	@Override
	public void visit(FunctionBlock operand) {
		throw new NotImplementedError(
				"Operand " + operand + " not supported (in this configuration) yet");
	}

	@Override
	public void visit(Array operand) {
		throw new NotImplementedError(
				"Operand " + operand + " not supported (in this configuration) yet");
	}

	@Override
	public void visit(VarRef operand) {
		PlcVariable var = operand.getVar();
		// The variable is not turned into a name here. The term comes from the caller's map, which
		// may hold a versioned or renamed symbol.
		assert curVarMap.containsKey(var) : var + " not in map " + curVarMap;
		String expr = curVarMap.get(var);
		exprStack.push(expr);
	}

	@Override
	public void visit(NegatedVar operand) {
		throw new NotImplementedError(
				"Operand " + operand + " not supported (in this configuration) yet");
	}

	@Override
	public void visit(Reference operand) {
		throw new NotImplementedError(
				"Operand " + operand + " not supported (in this configuration) yet");
	}

	@Override
	public void visit(Expression1 operand) {
		// Visit the single operand, then process the newly pushed expression
		operand.getOperand().accept(this);
		// The child visit pushed exactly one term, so a single pop retrieves it.
		String childExpr = exprStack.pop();
		
		switch (operand.getOperator()) {
		// NEG is arithmetic negation of an Int term; LNOT negates a Bool term.
		case NEG: {
			String expr = String.format("(- %s)", childExpr);
			exprStack.push(expr);
			return;
		}
		case LNOT: {
			String expr = String.format("(not %s)", childExpr);
			exprStack.push(expr);
			return;
		}
		default:
			throw new NotImplementedError(
					"Operand " + operand + " not supported (in this configuration) yet");
		}
	}

	@Override
	public void visit(Expression2 operand) {
		// The left operand is visited first, so the right term ends up on top and is popped first.
		// For a - b this yields "(- a b)", not "(- b a)".
		operand.getLeftOperand().accept(this);
		operand.getRightOperand().accept(this);
		String rhsExpr = exprStack.pop();
		String lhsExpr = exprStack.pop();
		
		switch (operand.getOperator()) {
		case ADD: {
			String expr = String.format("(+ %s %s)", lhsExpr, rhsExpr);
			exprStack.push(expr);
			break;
		}
		case SUB: {
			String expr = String.format("(- %s %s)", lhsExpr, rhsExpr);
			exprStack.push(expr);
			break;
		}
		case MUL: {
			String expr = String.format("(* %s %s)", lhsExpr, rhsExpr);
			exprStack.push(expr);
			break;
		}
		case DIV: {
			// "div" is the SMT-LIB integer division operator on Int terms.
			String expr = String.format("(div %s %s)", lhsExpr, rhsExpr);
			exprStack.push(expr);
			break;
		}
		// and, or and xor expect Bool terms. The operands are passed through unchanged, without
		// any conversion from Int.
		case AND: {
			String expr = String.format("(and %s %s)", lhsExpr, rhsExpr);
			exprStack.push(expr);
			break;
		}
		case OR: {
			String expr = String.format("(or %s %s)", lhsExpr, rhsExpr);
			exprStack.push(expr);
			break;
		}
		case XOR: {
			String expr = String.format("(xor %s %s)", lhsExpr, rhsExpr);
			exprStack.push(expr);
			break;
		}
		// "=" serves both Int and Bool operands, because the two terms only need to share a sort.
		case EQ: {
			String expr = String.format("(= %s %s)", lhsExpr, rhsExpr);
			exprStack.push(expr);
			break;
		}
		case GT: {
			String expr = String.format("(> %s %s)", lhsExpr, rhsExpr);
			exprStack.push(expr);
			break;
		}
		case GE: {
			String expr = String.format("(>= %s %s)", lhsExpr, rhsExpr);
			exprStack.push(expr);
			break;
		}
		default: {
			throw new NotImplementedError(
					"Operand " + operand + " not supported (in this configuration) yet");
		}
		}
	}

	@Override
	public void visit(IntCast intCast) {
		// The choice depends on the elementary types of the target and of the operand, and only
		// conversions into or out of BOOL change the term.
		intCast.getOperand().accept(this);
		String childExpr = exprStack.pop();
		// Take care of casting from/to Boolean
		if ((intCast.getType().getElementaryType() == PlcElementaryType.BOOL) &&
				(intCast.getOperand().getElementaryType() != PlcElementaryType.BOOL)) {
			// Int of something else to Bool ... 0 becomes false, everything else true
			String expr = String.format("(not (= %s 0))", childExpr);
			exprStack.push(expr);
		} else if ((intCast.getType().getElementaryType() != PlcElementaryType.BOOL) &&
				(intCast.getOperand().getElementaryType() == PlcElementaryType.BOOL)) {
			// Bool to Integer ... false becomes 0 and true becomes 1
			String expr = String.format("(ite %s %s %s)", childExpr, 1, 0);
			exprStack.push(expr);
		} else {
			// Casts between two non-BOOL types, or from BOOL to BOOL, push the child's term
			// unchanged.
			exprStack.push(childExpr);
		}
	}

	@Override
	public void visit(RefAddr refAddr) {
		throw new NotImplementedError(
				"Operand " + refAddr + " not supported (in this configuration) yet");
	}

	@Override
	public void visit(Nullptr nullptr) {
		throw new NotImplementedError(
				"Operand " + nullptr + " not supported (in this configuration) yet");
	}

}
