/*
 * Walks the subtree in reverse depth-first order, so the first token it meets is the last token of
 * the subtree. It aborts by throwing that token and returns it, or returns null when the subtree
 * holds no token.
 */
package arcade.parser.plc.st;

import arcade.parser.plc.st.analysis.ReversedDepthFirstAdapter;
import arcade.parser.plc.st.node.Node;
import arcade.parser.plc.st.node.Token;

/**
 * Returns the last token of a simple AST subtree.
 */
public class LastTokenFromTree extends ReversedDepthFirstAdapter {
	private LastTokenFromTree() {
	}
	
	public static Token apply(Node node) {
		try {
			node.apply(new LastTokenFromTree());
		} catch (ExitWithToken e) {
			return e.token;
		}
		return null;
	}
	
	private static class ExitWithToken extends RuntimeException {
		private static final long serialVersionUID = 4729277250509223537L;
		public Token token;
		
		ExitWithToken(Token token) {
			this.token = token;
		}
	}
	
	@Override
	public void defaultCase(Node node) {
		if (node instanceof Token) {
			// Throwing ends the reversed walk at once, so earlier tokens are never visited.
			throw new ExitWithToken((Token)node);
		}
	}
}
