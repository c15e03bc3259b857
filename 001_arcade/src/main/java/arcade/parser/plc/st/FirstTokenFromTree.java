/*
 * Walks the subtree depth-first and aborts at the first token visited by throwing an exception
 * that carries it; apply catches it and returns the token, or null when the walk finishes without
 * one.
 */
package arcade.parser.plc.st;

import arcade.parser.plc.st.analysis.DepthFirstAdapter;
import arcade.parser.plc.st.node.Node;
import arcade.parser.plc.st.node.Token;

/**
 * Returns the first token of a simple AST subtree.
 */
public class FirstTokenFromTree extends DepthFirstAdapter {
	private FirstTokenFromTree() {
	}
	
	public static Token apply(Node node) {
		try {
			node.apply(new FirstTokenFromTree());
		} catch (ExitWithToken e) {
			return e.token;
		}
		return null;
	}
	
	private static class ExitWithToken extends RuntimeException {
		private static final long serialVersionUID = -990811890838478255L;
		public Token token;
		
		ExitWithToken(Token token) {
			this.token = token;
		}
	}
	
	@Override
	public void defaultCase(Node node) {
		if (node instanceof Token) {
			// Throwing unwinds the whole traversal at once, so no later node is visited.
			throw new ExitWithToken((Token)node);
		}
	}
}
