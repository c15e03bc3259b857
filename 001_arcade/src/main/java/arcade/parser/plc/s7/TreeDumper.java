package arcade.parser.plc.s7;

import arcade.parser.plc.s7.analysis.DepthFirstAdapter;
import arcade.parser.plc.s7.node.Node;
import arcade.parser.plc.s7.node.Token;

import java.io.PrintWriter;

/**
 * Debug printer: writes a tree one node per line, indented by depth, with the class name of each
 * node and the text of each token. Line breaks in a token's text (the line end tokens) are written
 * as \r and \n. The writer is flushed when the node the dumper was applied to is done, and is not
 * closed.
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
        String text = ((Token)node).getText().replace("\r", "\\r").replace("\n", "\\n");
        out.println(node.getClass().getSimpleName() + " '" + text + "'");
        if(depth == 0)
            out.flush();
    }
}
