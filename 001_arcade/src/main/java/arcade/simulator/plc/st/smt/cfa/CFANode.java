/*
 * A CFA vertex with an error flag; the instance initializer gives every node, copies included, the
 * next value of a static counter as its id.
 */
package arcade.simulator.plc.st.smt.cfa;

public class CFANode {
    static int unusedId = 0;
    private int id;
    private boolean error;

    {
        id = unusedId++;
    }

    public CFANode(boolean error) {
        this.error = error;
    }

    public CFANode(CFANode other) {
        this.error = other.error;
    }

    public int getId() {
        return id;
    }

    public boolean isError() {
        return error;
    }

    public String toString() {
        return String.valueOf(id);
    }
}
