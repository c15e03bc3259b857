package arcade.parser.plc.st;

import arcade.parser.plc.st.analysis.DepthFirstAdapter;
import arcade.parser.plc.st.node.Node;
import arcade.parser.plc.st.node.Token;

import java.io.PrintWriter;

/**
 * Debugging aid: prints a syntax tree one node per line, indented by depth. Inner nodes show
 * their class name, tokens their text and position. The writer is flushed after every line, so
 * the output is complete even when the caller fails right after the dump.
 */
public class TreeDumper extends DepthFirstAdapter {
	private final PrintWriter out;
	private int depth = 0;

	public TreeDumper(PrintWriter out) {
		this.out = out;
	}

	private void indent() {
		for (int i = 0; i < depth; i++)
			out.print("  ");
	}

	@Override
	public void defaultIn(Node node) {
		indent();
		out.println(node.getClass().getSimpleName());
		out.flush();
		depth++;
	}

	@Override
	public void defaultOut(Node node) {
		depth--;
	}

	@Override
	public void defaultCase(Node node) {
		indent();
		if (node instanceof Token) {
			Token token = (Token) node;
			out.println(node.getClass().getSimpleName() + " '" + token.getText() + "' [" + token.getLine() + ","
					+ token.getPos() + "]");
		} else {
			out.println(node.getClass().getSimpleName());
		}
		out.flush();
	}
}
