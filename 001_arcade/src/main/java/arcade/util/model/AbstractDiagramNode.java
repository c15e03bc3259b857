package arcade.util.model;

import arcade.util.AbstractModelObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class for a node of a state graph or an interaction diagram.
 */
public abstract class AbstractDiagramNode<EdgeType extends AbstractDiagramConnection<?>> extends AbstractModelObject {

	/**
	 * A new node sits at (0, 0) and is 70 by 70, as set in the constructor.
	 */
	protected int x, y;
	protected int width, height;
	/**
	 * Transient: connection lists are left out when the node is serialized, unlike position and
	 * size.
	 */
	protected transient List<EdgeType> sourceConnections;
	protected transient List<EdgeType> targetConnections;

	public AbstractDiagramNode() {
		x = 0;
		y = 0;
		width = 70;
		height = 70;
		sourceConnections = new ArrayList<EdgeType>();
		targetConnections = new ArrayList<EdgeType>();
	}

	// --------------------------------------------------------------------------
	// Getters & Setters
	// --------------------------------------------------------------------------

	/**
	 * @return a list of all outgoing transition connections
	 */
	public List<EdgeType> getSourceConnections() {
		// Returns a copy, so callers may connect or disconnect while iterating the result.
		return new ArrayList<EdgeType>(sourceConnections);
	}

	/**
	 * @return a list of all incoming state transition connections
	 */
	public List<EdgeType> getTargetConnections() {
		return new ArrayList<EdgeType>(targetConnections);
	}

	/**
	 * Adds a new source connection
	 * @param conn Connection to add
	 */
	public void addSourceConnection(EdgeType conn) {
		sourceConnections.add(conn);
		firePropertyChange("sourceConnections");
	}

	/**
	 * Removes a given source connection
	 * @param conn the connection to remove
	 */
	public void removeSourceConnection(EdgeType conn) {
		// Removes the first equal entry; does nothing if conn is absent, but the event still
		// fires.
		sourceConnections.remove(conn);
		firePropertyChange("sourceConnections");
	}
	
	/**
	 * Adds a new target connection
	 * @param conn Connection to add
	 */
	public void addTargetConnection(EdgeType conn) {
		targetConnections.add(conn);
		firePropertyChange("targetConnections");
	}

	/**
	 * Removes a given target connection
	 * @param conn the connection to remove
	 */
	public void removeTargetConnection(EdgeType conn) {
		targetConnections.remove(conn);
		firePropertyChange("targetConnections");
	}

	/**
	 * @return x coordinate of the node in the diagram
	 */
	public int getX() {
		return x;
	}

	/**
	 * @return y coordinate of the node in the diagram
	 */
	public int getY() {
		return y;
	}

	/**
	 * @return width of the node in the diagram
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @return height of the node in the diagram
	 */
	public int getHeight() {
		return height;
	}

	public void setLocation(int x, int y) {
		this.x = x;
        this.y = y;
		// Both coordinates are assigned before any event, so a listener on "x" already sees the
		// new y.
		firePropertyChange("x");
		firePropertyChange("y");
	}

	public void setSize(int width, int height) {
		this.width = width;
        this.height = height;
		// Both dimensions are set before notifying, as in setLocation.
		firePropertyChange("width");
		firePropertyChange("height");
	}

}
