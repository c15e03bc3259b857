/*
 * A directed CFA edge from a source node to a destination node, labelled with one instruction. The
 * copy constructor places an edge in another CFA by mapping both end nodes and cloning the label,
 * so the copy gets its own instruction object.
 */
package arcade.simulator.plc.st.smt.cfa;

import java.util.Map;

public class CFAEdge {
    private CFANode src;
    private CFAInstruction instr;
    private CFANode dst;

    public CFAEdge(CFANode src, CFAInstruction instr, CFANode dst) {
        this.src = src;
        this.instr = instr;
        this.dst = dst;
    }

    /**
     * Any end node missing from the map becomes null, because Map.get returns null for absent
     * keys.
     */
    public CFAEdge(CFAEdge other, Map<CFANode, CFANode> otherNode2thisNodeMap) {
        this.src = otherNode2thisNodeMap.get(other.getSrc());
        this.instr = other.getInstr().clone();
        this.dst = otherNode2thisNodeMap.get(other.getDst());
    }

    public void setSrc(CFANode node) {
        src = node;
    }

    public void setDst(CFANode node) {
        dst = node;
    }

    public CFANode getSrc() {
        return src;
    }

    public CFANode getDst() {
        return dst;
    }

    public CFAInstruction getInstr() {
        return instr;
    }

    public String toString() {
        return instr.toString();
    }
}
