package arcade.parser.ptltl;

import arcade.parser.ptltl.analysis.DepthFirstAdapter;
import arcade.parser.ptltl.node.Node;
import arcade.parser.ptltl.node.Token;

import java.io.PrintWriter;

/**
 * Debug printer: writes a tree one node per line, indented by depth, with the class name of each
 * node and the text of each token. The writer is flushed when the node the dumper was applied to
 * is done, and is not closed.
 */
public class TreeDumper extends DepthFirstAdapter {
    private PrintWriter out;
    private int depth = 0;

    public TreeDumper(PrintWriter out) {
        this.out = out;
    }

    private void indent() {
        for(int i = 0; i < depth; i++)
            out.print("  ");
    }

    @Override
    public void defaultIn(Node node) {
        indent();
        out.println(node.getClass().getSimpleName());
        depth++;
    }

    @Override
    public void defaultOut(Node node) {
        depth--;
        if(depth == 0)
            out.flush();
    }

    /**
     * Tokens are leaves and are only reached here.
     */
    @Override
    public void defaultCase(Node node) {
        indent();
        out.println(node.getClass().getSimpleName() + " '" + ((Token)node).getText() + "'");
        if(depth == 0)
            out.flush();
    }
}
