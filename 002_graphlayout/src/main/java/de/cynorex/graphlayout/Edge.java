/*
 * Directed link between a source and a target node, with an editable list of bendpoints.
 */
package de.cynorex.graphlayout;

public interface Edge {
	Node getSource();
	Node getTarget();
	void clearBendpoints();
	void addBendpoint(int x, int y);
	void insertBendpoint(int index, int x, int y);
}
