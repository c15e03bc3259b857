/*
 * A hidden or visible bar that joins one transition to several steps or several steps to one
 * transition. The diagram creates one above and one below each transition, and sets each branch's
 * link to that transition. The branch also keeps separate lists of up and down connections that
 * can be connected or disconnected together. The show and hide hooks edit the inherited connection
 * lists and announce the change.
 */
package arcade.simulator.plc.sfc;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

/***
 * Structure facilitating parallel execution
 * Parallel steps and transitions are connected through this.
 *
 */
@XStreamAlias("parallelBranch")
public class SfcParallelBranch extends SfcDiagramNode {

	private Boolean visible;
	
	private SfcConnection upTransitionConnection;
	private SfcConnection downTransitionConnection;
	private List<SfcConnection> downConnections;
	private List<SfcConnection> upConnections;
	
	/**
	 * The transition links are still null here, so setVisible only stores the flag; the 100x10
	 * size is the bar's drawn extent.
	 */
	public SfcParallelBranch(boolean show) {
		super("parallelBranch");
		downConnections = new ArrayList<SfcConnection>();
		upConnections = new ArrayList<SfcConnection>();
		setVisible(show);
		setSize(100, 10);
	}
	
	public Boolean getVisible() {
		return visible;
	}
		
	/**
	 * Incoming links follow the visibility only once an up-transition link exists, and outgoing
	 * links only once a down-transition link exists.
	 */
	public void setVisible(Boolean visible) {
		
		if (upTransitionConnection != null) {
			upTransitionConnection.setVisible(visible);
			for (SfcConnection conn : targetConnections) {
				conn.setVisible(visible);
			}
		}
		
		if (downTransitionConnection != null) {
			downTransitionConnection.setVisible(visible);
			for (SfcConnection conn : sourceConnections) {
				conn.setVisible(visible);
			}
		}
		this.visible = visible;
		firePropertyChange("visible");
	}

	public SfcConnection getUpConnection() {
		return upTransitionConnection;
	}

	public void setUpConnection(SfcConnection upConnection) {
		this.upTransitionConnection = upConnection;
	}
	
	public SfcConnection getDownConnection() {
		return downTransitionConnection;
	}

	public void setDownConnection(SfcConnection downConnection) {
		this.downTransitionConnection = downConnection;
	}

	public void connectDownSteps() {
		
		for (SfcConnection con : downConnections) {
			con.connect();
		}
	}
	
	public void disconnectDownSteps() {
		
		for (SfcConnection con : downConnections) {
			con.disconnect();
		}
	}
	public void addDownConnection(SfcConnection con) {
		downConnections.add(con);
	}
	
	public void removeDownConnection(SfcConnection con) {
		downConnections.remove(con);
	}
	
	public void addUpConnection(SfcConnection con) {
		upConnections.add(con);
	}
	
	public void removeUpConnection(SfcConnection con) {
		upConnections.remove(con);
	}
	
	public void connectUpSteps() {
		
		// This loops over upConnections and connects each of them.
		for (SfcConnection con : upConnections) {
			con.connect();
		}
	}
	
	public void disconnectUpSteps() {
	}
	
	/**
	 * Unlike the base class's empty hook, this adds the link back to the source list so that
	 * connection counts include it again.
	 */
	public void showSourceConnection(SfcConnection con) {
		sourceConnections.add(con);
		firePropertyChange("sourceConnections");
	}
	public void showTargetConnection(SfcConnection con) {
		targetConnections.add(con);
		firePropertyChange("targetConnections");
	}
	
	public void hideSourceConnection(SfcConnection con) {
		sourceConnections.remove(con);
		firePropertyChange("sourceConnections");
	}
	public void hideTargetConnection(SfcConnection con) {
		targetConnections.remove(con);
		firePropertyChange("targetConnections");
	
	}
	
	/**
	 * The identity hash code serves as the Graphviz node id, so the same branch always gets the
	 * same label within one run.
	 */
	public String toDot() {
		return "\"" + this.hashCode() + "\"";
	}

}
