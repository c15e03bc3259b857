/*
 * After its children are visited, rewrites an extensible-input assignment whose left side is a
 * variable expression. A plain identifier becomes a named input assignment, and an identifier with
 * exactly one integer-constant subscript becomes an AExtensibleInParamAssignment that carries the
 * index literal. Other left sides that are variables throw a SyntaxError and abort the walk. Left
 * sides that are not variable expressions are left unchanged.
 */
package arcade.parser.plc.st;

import arcade.parser.plc.ParserError;
import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.st.analysis.DepthFirstAdapter;
import arcade.parser.plc.st.node.AArrayVariable;
import arcade.parser.plc.st.node.AConstantExpression;
import arcade.parser.plc.st.node.AExtensibleInExpressionParamAssignment;
import arcade.parser.plc.st.node.AExtensibleInParamAssignment;
import arcade.parser.plc.st.node.AIdentifierVariable;
import arcade.parser.plc.st.node.AInParamAssignment;
import arcade.parser.plc.st.node.AIntConstant;
import arcade.parser.plc.st.node.AVariableExpression;
import arcade.parser.plc.st.node.PConstant;
import arcade.parser.plc.st.node.PExpression;
import arcade.parser.plc.st.node.PVariable;
import arcade.parser.plc.st.node.TIdentifier;
import arcade.parser.plc.st.node.TIntegerLiteral;
import arcade.util.SourceDescriptor;

import java.util.LinkedList;

public class ParameterAssignmentRewriter extends DepthFirstAdapter {
	private SourceDescriptor sourceDescription;

	
	public ParameterAssignmentRewriter(SourceDescriptor sourceDescription) {
		this.sourceDescription = sourceDescription;
	}
	
	
	
	@Override
	public void outAExtensibleInExpressionParamAssignment(AExtensibleInExpressionParamAssignment node) {
		PExpression expr = node.getExpr1();
		if (expr instanceof AVariableExpression) {
			PVariable var = ((AVariableExpression) expr).getVar();
			if (var instanceof AIdentifierVariable) {
				AIdentifierVariable ivar = (AIdentifierVariable) var;
				// The right-hand side may be absent; when present it is cloned so the new node
				// owns its own copy.
				PExpression expr2 = null;
				if (node.getExpr2() != null) {
					expr2 = (PExpression) node.getExpr2().clone();
				}
				node.replaceBy(new AInParamAssignment(
						new TIdentifier(ivar.getName().getText(), ivar.getName().getLine(), ivar.getName().getPos()),
						expr2));
			} else if (var instanceof AArrayVariable) {
				AArrayVariable avar = (AArrayVariable) var;
				PVariable thevar = avar.getName();
				// The array's base must itself be a plain identifier, or a SyntaxError is thrown
				// positioned at that base.
				if (!(thevar instanceof AIdentifierVariable)) {
					throw new ParserError.SyntaxError("parameter variable expected here",
							new PlcSourcePosition(sourceDescription, thevar));
				}
				AIdentifierVariable ivar = (AIdentifierVariable) thevar;
				
				LinkedList<PExpression> subscripts = avar.getSubscripts();
				// Exactly one subscript is allowed, so a form such as x[1,2] is rejected.
				if (subscripts.size() != 1) {
					throw new ParserError.SyntaxError("Can only have one subscript here",
							new PlcSourcePosition(sourceDescription, node));
				}
				PExpression index = subscripts.get(0);
				// A computed subscript such as x[i] is rejected, because the index must be known
				// while the tree is rewritten.
				if (!(index instanceof AConstantExpression)) {
					throw new ParserError.SyntaxError("Can only have a constant subscript here",
							new PlcSourcePosition(sourceDescription, node));
				}
				AConstantExpression constExpr = (AConstantExpression) index;
				PConstant constant = constExpr.getValue();
				if (!(constant instanceof AIntConstant)) {
					throw new ParserError.SyntaxError("Can only have an integer constant here",
							new PlcSourcePosition(sourceDescription, node));
				}
				AIntConstant intConst = (AIntConstant) constant;
				
				// For IN[3] := v this yields identifier IN, integer literal 3 and expression v,
				// with the literal and expression cloned.
				node.replaceBy(new AExtensibleInParamAssignment(
						new TIdentifier(ivar.getName().getText(), ivar.getName().getLine(), ivar.getName().getPos()),
						(TIntegerLiteral)intConst.getValue().clone(),
						node.getExpr2() == null ? null : (PExpression)node.getExpr2().clone()));
			} else {
				// Any other variable kind on the left side cannot name a parameter and throws.
				throw new ParserError.SyntaxError("Cannot assign to expression",
						new PlcSourcePosition(sourceDescription, node));
			}
		}
	}
}
