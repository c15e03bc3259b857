package de.cynorex.graphlayout;

import java.util.List;

/**
 * Interface representing a generic graph model.
 */
public interface Graph {

	List<? extends Node> getNodes();
	List<? extends Edge> getEdges();
	/**
	 * Each constraint pairs a source and a target node. The list may be empty, as it is in the
	 * test graph.
	 */
	List<? extends LayoutConstraint> getConstraints();
	void postLayout();
}
