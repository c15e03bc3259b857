/*
 * Models a guarded transition node in a chart diagram. It holds a condition string, the
 * connections above and below it, and one parallel-branch node on each side. Connections added or
 * removed through the source/target methods are mirrored into the down/up lists. The show/hide
 * methods change only the inherited source/target lists, so the down/up lists keep the full set.
 * validateParallel uses the down/up list sizes to show or hide each branch, while setUpParallel
 * and setDownParallel toggle a branch and hide or reveal the plain connections on that side.
 */
package arcade.simulator.plc.sfc;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("transition")
public class SfcTransition extends SfcDiagramNode {

    /**
     * Holds every incoming connection registered through addTargetConnection, and keeps it even
     * after hideTargetConnection drops it from targetConnections; downConnections does the same
     * for outgoing ones.
     */
    private List<SfcConnection> upConnections = new ArrayList<>();
    private List<SfcConnection> downConnections = new ArrayList<>();

    
    /**
     * The constructor creates both. setUpParallel, setDownParallel and validateParallel
     * dereference them, so a replacement passed to the setters must not be null.
     */
    private SfcParallelBranch upParallelBranch;
    private SfcParallelBranch downParallelBranch;

    /**
     * Guard string for simple transitions.
     */
    private String condition = "true";
    /**
     * Both are null only until the constructor's setDownParallel(false) and setUpParallel(false)
     * calls assign them.
     */
    private Boolean downParallel;
    private Boolean upParallel;

    public SfcTransition() {
        super("transition");
        setSize(80, 30);
        // Each branch is assigned before its flag setter runs, because that setter calls
        // setVisible on it. The flag is still null here, so passing false counts as a change and
        // hides the branch.
        setUpParallelBranch(new SfcParallelBranch(true));
        setUpParallel(false);
        setDownParallelBranch(new SfcParallelBranch(true));
        setDownParallel(false);
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
        
        firePropertyChange("condition");
    }

    public SfcParallelBranch getDownParallelBranch() {
        return downParallelBranch;
    }

    public void setDownParallelBranch(SfcParallelBranch downParallelBranch) {
        
        this.downParallelBranch = downParallelBranch;
    }

    public SfcParallelBranch getUpParallelBranch() {
        return upParallelBranch;
    }

    public void setUpParallelBranch(SfcParallelBranch upParallelBranch) {
        
        this.upParallelBranch = upParallelBranch;
    }

    public Boolean getDownParallel() {
        return downParallel;
    }

    public Boolean getUpParallel() {
        return upParallel;
    }

    public void setUpParallel(Boolean upParallel) {
        // The body runs only when the flag differs from the stored one, so repeating the current
        // value leaves visibility and the branch position unchanged.
        if (upParallel != this.upParallel) {
            
            upParallelBranch.setVisible(upParallel);
            for (SfcConnection conn : targetConnections) {
                // Special Connection is always visible.
                if (conn.getSource() != upParallelBranch) {
                    conn.setVisible(!upParallel);
                }
            }
            // Places the branch 30 left of and 50 above the transition: a transition at (100, 200)
            // puts it at (70, 150). setDownParallel uses 50 below instead, giving (70, 250).
            upParallelBranch.setLocation(x - 30, y - 50);
            this.upParallel = upParallel;
        }
    }

    public void setDownParallel(Boolean downParallel) {
        if (downParallel != this.downParallel) {
            
            // Showing the branch hides every outgoing connection except the one leading into the
            // branch; hiding the branch makes them visible again.
            downParallelBranch.setVisible(downParallel);
            for (SfcConnection conn : sourceConnections) {
                // Special Connection is always visible.
                if (conn.getTarget() != downParallelBranch) {
                    conn.setVisible(!downParallel);
                }
            }
            downParallelBranch.setLocation(x - 30, y + 50);
            this.downParallel = downParallel;
        }
    }

    @Override
    public void addSourceConnection(SfcConnection conn) {
        sourceConnections.add(conn);
        // The mirror copy in downConnections is what validateParallel counts;
        // removeSourceConnection undoes both lists.
        addDownConnection(conn);
        firePropertyChange("sourceConnections");
    }

    @Override
    public void removeSourceConnection(SfcConnection conn) {
        sourceConnections.remove(conn);
        removeDownConnection(conn);
        firePropertyChange("sourceConnections");
    }

    @Override
    public void addTargetConnection(SfcConnection conn) {
        targetConnections.add(conn);
        addUpConnection(conn);
        firePropertyChange("targetConnections");
    }

    @Override
    public void removeTargetConnection(SfcConnection conn) {
        targetConnections.remove(conn);
        removeUpConnection(conn);
        firePropertyChange("targetConnections");
    }

    public List<SfcConnection> getUpConnections() {
        return upConnections;
    }

    public void addUpConnection(SfcConnection con) {
        upConnections.add(con);
    }

    public void removeUpConnection(SfcConnection con) {
        upConnections.remove(con);
    }

    public List<SfcConnection> getDownConnections() {
        return downConnections;
    }

    public void addDownConnection(SfcConnection con) {
        downConnections.add(con);
    }

    public void removeDownConnection(SfcConnection con) {
        downConnections.remove(con);
    }

    /**
     * Two or more connections on a side make that side parallel. With two outgoing connections the
     * lower branch is shown and its steps connected; with one or none it is hidden. The flags are
     * written directly, so unlike the flag setters this neither moves the branches nor changes
     * this node's own connection visibility.
     */
    public void validateParallel() {
        if (downConnections.size() >= 2) {
            downParallelBranch.setVisible(true);
            downParallelBranch.connectDownSteps();
            downParallel = true;
        } else {
            downParallelBranch.setVisible(false);
            downParallelBranch.disconnectDownSteps();
            downParallel = false;
        }
        if (upConnections.size() >= 2) {
            upParallelBranch.setVisible(true);
            upParallelBranch.connectUpSteps();
            upParallel = true;
        } else {
            upParallelBranch.setVisible(false);
            upParallelBranch.disconnectUpSteps();
            upParallel = false;
        }
    }

    /**
     * Sets every down connection visible; the three methods below do the matching hide and the
     * up-side equivalents.
     */
    private void connectDownSteps() {
        for (SfcConnection con : downConnections) {
            con.setVisible(true);
        }
    }

    private void disconnectDownSteps() {
        for (SfcConnection con : downConnections) {
            con.setVisible(false);
        }
    }

    private void connectUpSteps() {
        for (SfcConnection con : upConnections) {
            con.setVisible(true);
        }
    }

    private void disconnectUpSteps() {
        for (SfcConnection con : upConnections) {
            con.setVisible(false);
        }
    }

    @Override
    public void showSourceConnection(SfcConnection con) {
        // Unlike addSourceConnection, this leaves downConnections untouched, so a connection that
        // is hidden and then shown again still appears there only once.
        sourceConnections.add(con);
        firePropertyChange("sourceConnections");
    }

    @Override
    public void showTargetConnection(SfcConnection con) {
        targetConnections.add(con);
        firePropertyChange("targetConnections");
    }

    @Override
    public void hideSourceConnection(SfcConnection con) {
        sourceConnections.remove(con);
        firePropertyChange("sourceConnections");
    }

    @Override
    public void hideTargetConnection(SfcConnection con) {
        targetConnections.remove(con);
        firePropertyChange("targetConnections");
    }

    @Override
    public String toString() {
        return new StringBuilder("Guard: ").append(condition).toString();
    }

    @Override
    public String toDot() {
        // Wraps hashCode and condition in quotes as one identifier; for example, hash 42 and
        // condition x>5 give "42-x>5".
        return new StringBuilder("\"").append(hashCode()).append("-").append(condition).append("\"").toString();
    }
}
