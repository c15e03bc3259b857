/*
 * Rewrites calls whose name is a keyword function or a variable path into a plain
 * AFunctionExpression with a list of identifiers. The keyword form uses the first token of the
 * name as a single identifier, and the variable form gathers every identifier in the name in visit
 * order. Arguments and the closing parenthesis are cloned, so the new node gets its own children
 * rather than taking them from the node it replaces.
 */
package arcade.parser.plc.st;

import arcade.parser.plc.ParserError;
import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.st.analysis.DepthFirstAdapter;
import arcade.parser.plc.st.node.AFunctionExpression;
import arcade.parser.plc.st.node.AFunctionkwExpression;
import arcade.parser.plc.st.node.AFunctionvarExpression;
import arcade.parser.plc.st.node.Node;
import arcade.parser.plc.st.node.PKeywordFunction;
import arcade.parser.plc.st.node.PParamAssignment;
import arcade.parser.plc.st.node.TIdentifier;
import arcade.parser.plc.st.node.TRightParen;
import arcade.parser.plc.st.node.Token;
import arcade.util.SourceDescriptor;

import java.util.Collection;
import java.util.LinkedList;

public class FunctionKeywordRewriter extends DepthFirstAdapter {
	private Collection<ParserError> errors;
	private SourceDescriptor sourceDescription;

	
	public FunctionKeywordRewriter(Collection<ParserError> errors, SourceDescriptor sourceDescription) {
		this.sourceDescription = sourceDescription;
		this.errors = errors;
	}
	
	@Override
	public void outAFunctionkwExpression(AFunctionkwExpression node) {
		PKeywordFunction var = node.getName();
		Token name = FirstTokenFromTree.apply(var);
		LinkedList<PParamAssignment> args = new LinkedList<PParamAssignment>();
		for (PParamAssignment p : node.getArgs()) {
			args.add((PParamAssignment) p.clone());
		}
		LinkedList<TIdentifier> names = new LinkedList<TIdentifier>();
			// The new identifier copies the keyword token's text, line and position, so the call
			// looks like one to a function of that name.
			names.add(new TIdentifier(
				name.getText(),
				name.getLine(),
				name.getPos()));
		node.replaceBy(new AFunctionExpression(names, args,
				(TRightParen) node.getRightParen().clone()));
	}

	@Override
	public void outAFunctionvarExpression(AFunctionvarExpression node) {
		// Gathered names keep tree order, and a name that contains non-identifier nodes still
		// yields whatever identifiers it has, with errors recorded.
		LinkedList<TIdentifier> names = GatherIdentifier.gatherFrom(node.getName(), errors, sourceDescription);
		LinkedList<PParamAssignment> args = new LinkedList<PParamAssignment>();
		for (PParamAssignment p : node.getArgs()) {
			args.add((PParamAssignment) p.clone());
		}
		node.replaceBy(new AFunctionExpression(names, args,
				(TRightParen) node.getRightParen().clone()));
	}

	private static class GatherIdentifier extends DepthFirstAdapter {
		private Collection<ParserError> errors;
		private SourceDescriptor sourceDescription;
		private LinkedList<TIdentifier> names = new LinkedList<TIdentifier>();
		
		public GatherIdentifier(Collection<ParserError> errors, SourceDescriptor sourceDescription) {
			this.sourceDescription = sourceDescription;
			this.errors = errors;
		}
		
		static LinkedList<TIdentifier> gatherFrom(Node node, Collection<ParserError> errors, SourceDescriptor sourceDescription) {
			GatherIdentifier gather = new GatherIdentifier(errors, sourceDescription);
			node.apply(gather);
			return gather.names;
		}
		
		@Override
		public void defaultCase(Node node) {
			// Records a SyntaxError naming the visited node's class without stopping the walk;
			// identifiers never get here because caseTIdentifier handles them.
			errors.add(new ParserError.SyntaxError("unexpected token "+node.getClass().toString(),
					PlcSourcePosition.fromTree(sourceDescription, node)));
		}
		
		@Override
		public void caseTIdentifier(TIdentifier identifier) {
			// The identifier is cloned so the original token stays in the tree being replaced.
			names.add((TIdentifier) identifier.clone());
		}
	}
}
