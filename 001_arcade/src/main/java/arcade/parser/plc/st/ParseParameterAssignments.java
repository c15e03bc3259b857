/*
 * Builds the argument vector for a call to a POU from the call's parameter assignment nodes. Each
 * argument expression is compiled by the shared Compile visitor and its result popped as an
 * rvalue. Non-formal arguments are appended in order after paramOffset null slots. Formal ones are
 * placed at the index of the named member. Whichever style appears first fixes the style, and
 * assignments of the other style are then skipped. The vector is read through getParamsAssignment
 * after the nodes have been applied.
 */
package arcade.parser.plc.st;

import arcade.parser.plc.ParserError;
import arcade.parser.plc.st.analysis.DepthFirstAdapter;
import arcade.parser.plc.st.node.AExprParamAssignment;
import arcade.parser.plc.st.node.AExtensibleInParamAssignment;
import arcade.parser.plc.st.node.AInParamAssignment;
import arcade.parser.plc.st.node.AOutParamAssignment;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.util.SourceDescriptor;

import java.util.Vector;

public class ParseParameterAssignments extends DepthFirstAdapter {
	ProgramOrganizationUnit fb;
	Compile compiler;
	Vector<PlcOperand> currentParamsAssignment;
	boolean formalParameters;
	boolean nonformalParameters;
	private SourceDescriptor sourceDescription;

	public ParseParameterAssignments(ProgramOrganizationUnit fb, Compile compiler, int paramOffset, SourceDescriptor sourceDescription) {
		this.fb = fb;
		this.compiler = compiler;
		this.sourceDescription = sourceDescription;
		this.currentParamsAssignment = new Vector<>();
		// Reserves the leading slots, so with paramOffset 1 the first non-formal argument lands at
		// index 1.
		for (int i = 0; i < paramOffset; ++i)
			currentParamsAssignment.add(null);
		formalParameters = false;
		nonformalParameters = false;
	}

	public Vector<PlcOperand> getParamsAssignment() {
		return currentParamsAssignment;
	}

	// non-formal parameter: expr
	@Override
	public void caseAExprParamAssignment(AExprParamAssignment node) {
		if (formalParameters)
			return; // mixed with formal parameters: ignored

		nonformalParameters = true;
		node.getExpression().apply(compiler);
		currentParamsAssignment.add(compiler.popCurrentResultAsRValue());
	}

	// formal input parameter: IDENT := expr
	@Override
	public void caseAInParamAssignment(AInParamAssignment node) {
		// A formal input with no expression leaves its slot untouched.
		if (node.getExpression() == null)
			return;
		if(nonformalParameters)  // mixed with non-formal parameters: ignored
			return;
		formalParameters= true;

		// A negative index means the POU has no such member; this throws instead of collecting an
		// error.
		int i = fb.getMemberIndexByName(node.getIdentifier().getText());
		if (i < 0) {
			throw new ParserError.UnknownIdentifier("unknown input identifier '%s' of '" + fb.getIdentifierName() + "'", node.getIdentifier(), sourceDescription);
		}

		node.getExpression().apply(compiler);
		// setSize pads with nulls, so with size 1 and index 3 the size becomes 4 and slots 1 and 2
		// stay null until assigned.
		if (i >= currentParamsAssignment.size())
			currentParamsAssignment.setSize(i + 1);
		PlcOperand value = compiler.popCurrentResultAsRValue();
		currentParamsAssignment.set(i, value);
	}

	// extensible input parameter
	@Override
	public void caseAExtensibleInParamAssignment(AExtensibleInParamAssignment node) {
		System.out.println("unimplmented caseAExtensibleInParamAssignment");
	}

	// formal output parameter, optionally inverted
	@Override
	public void caseAOutParamAssignment(AOutParamAssignment node) {
		if (node.getVariable() == null)
			return;
		if(nonformalParameters)
			return;
		formalParameters = true;

		int i = fb.getMemberIndexByName(node.getIdentifier().getText());
		if (i < 0) {
			throw new ParserError.UnknownIdentifier("unknown output identifier '%s' of '" + fb + "'", node.getIdentifier(), sourceDescription);
		}
		node.getVariable().apply(compiler);
		if (i >= currentParamsAssignment.size())
			currentParamsAssignment.setSize(i + 1);

		PlcOperand op = compiler.popCurrentResultAsRValue();
		// For an inverted output, the compiled operand is cast to a variable reference and
		// replaced by a negated reference to the same variable.
		if (node.getInvert() != null) {
			PlcOperand.Var vref = (PlcOperand.Var) op;
			op = new PlcOperand.NegatedVar(vref.getVar());
		}

		currentParamsAssignment.set(i, op);
	}
}
