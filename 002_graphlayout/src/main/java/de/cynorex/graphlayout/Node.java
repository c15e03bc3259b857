/*
 * Contract for a node that can be laid out: it has readable and settable position and size, an
 * attached LayoutData object, and its incoming and outgoing edges.
 */
package de.cynorex.graphlayout;

import java.util.List;

/**
 * Interface for graph nodes to be represented graphically.
 */
public interface Node {

	int getX();
	int getY();
	int getWidth();
	int getHeight();
	LayoutData getLayoutData();

	void setLocation(int x, int y);
	void setSize(int width, int height);
	void setLayoutData(LayoutData layoutData);
	
	List<? extends Edge> getOutgoingEdges();
	List<? extends Edge> getIncomingEdges();
	
}
