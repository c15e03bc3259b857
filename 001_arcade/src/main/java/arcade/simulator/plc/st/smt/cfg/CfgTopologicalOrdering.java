/*
 * Numbers the reachable pcs in depth-first post-order starting from the entry, so a node's id is
 * higher than its successors' ids except along loop back edges. For 8 → 9 → 10 (Return), pc 10
 * gets 0, pc 9 gets 1 and pc 8 gets 2. Unreachable pcs get no entry.
 */
package arcade.simulator.plc.st.smt.cfg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CfgTopologicalOrdering {
    private final Cfg cfg;
    private final ArrayList<Integer> visited;
    private int curMaxId = 0;
    private final Map<Integer, Integer> pcOrder;

    public CfgTopologicalOrdering(Cfg cfg) {
        this.cfg = cfg;
        this.visited = new ArrayList<>();
        this.pcOrder = new HashMap<>();
        startFrom(cfg.getEntry());
    }

    public Map<Integer, Integer> getOrdering() {
        return pcOrder;
    }

    private void startFrom(final int pc) {
        visited.add(pc);
        for (int dstPc: cfg.getInstruction(pc).getDstPcs()) {
            if (! visited.contains(dstPc)) {
                startFrom(dstPc);
            }
        }
        pcOrder.put(pc, curMaxId);
        ++curMaxId;
    }
}
