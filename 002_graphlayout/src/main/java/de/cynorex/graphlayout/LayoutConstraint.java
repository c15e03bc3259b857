/*
 * Mutable pairing of a source and a target node, where either end can be replaced after creation.
 */
package de.cynorex.graphlayout;

public interface LayoutConstraint {
	public Node getSource();
	public Node getTarget();
	public void setSource(Node newNode);
	public void setTarget(Node newNode);
}
