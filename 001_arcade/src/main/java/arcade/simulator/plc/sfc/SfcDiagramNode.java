/*
 * Base class for every SFC graph node: it holds a name whose changes are announced to listeners.
 * It also has show/hide hooks that do nothing unless a subclass needs to track hidden connections.
 * Each subclass supplies its own Graphviz label.
 */
package arcade.simulator.plc.sfc;

import arcade.util.model.AbstractDiagramNode;

import java.util.ArrayList;

@SuppressWarnings("serial")
public abstract class SfcDiagramNode extends AbstractDiagramNode<SfcConnection> {

	protected String name;
	
	public SfcDiagramNode(String name) {
		this.name = name;
		firePropertyChange("name");
	}

	public String getName() {
		return name;
	}
	
	/**
	 * After XStream loads a node, its connection lists start empty instead of being restored from
	 * the stored XML.
	 */
	private Object readResolve() {
		sourceConnections = new ArrayList<>();
		targetConnections = new ArrayList<>();
		return this;
	}

	public void setName(String n) {
		this.name = n;
		firePropertyChange("name");
	}
	
	/* Making Sub-Classes overriding these method optional */
	public void showSourceConnection(SfcConnection sfcConnection) {
	}
	public void showTargetConnection(SfcConnection sfcConnection) {
	}
	public void hideSourceConnection(SfcConnection sfcConnection) {
	}
	public void hideTargetConnection(SfcConnection sfcConnection) {
	}

	/**
	 * Returns a quoted node identifier used by the diagram's Graphviz export.
	 */
	public abstract String toDot();
}
