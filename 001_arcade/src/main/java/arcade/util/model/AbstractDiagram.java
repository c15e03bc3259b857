package arcade.util.model;

import arcade.util.AbstractModelObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic class for state graph and interaction diagram. 
 */
public abstract class AbstractDiagram<NodeType extends AbstractDiagramNode<EdgeType>, EdgeType extends AbstractDiagramConnection<NodeType>> extends AbstractModelObject {

	/**
	 * Returned directly by getNodes, so changes made through that list fire no property change.
	 */
	protected List<NodeType> states;
	protected List<EdgeType> transitions;
	
	public AbstractDiagram() {
		states = new ArrayList<NodeType>();
		transitions = new ArrayList<EdgeType>();
	}
	
	// --------------------------------------------------------------------------
	// Getters & Setters
	// --------------------------------------------------------------------------
	
	/**
	 * @return the nodes of the state graph or the interaction diagram
	 */
	public List<NodeType> getNodes() {
		return states;
	}
	
	/**
	 * adds a new node to the state graph or the interaction diagram. Materialization and initialization are up to the sub classes
	 * @param v node to be added
	 */
	public void addNode(NodeType v) {
		states.add(v);
		// The event is fired only after the list changed, so listeners read the new state.
		firePropertyChange("states");
	}
	
	/**
	 * removes a node from the state graph or the interaction diagram
	 * @param v node to be removed
	 */
	public void removeNode(NodeType v) {
		// Connections attached to v stay in transitions and on the other nodes; remove them
		// separately.
		states.remove(v);
		firePropertyChange("states");
	}
	
	/**
	 * adds a new connection to the state graph or the interaction diagram. creation is up to the sub classes
	 * @param e connection to be added
	 */
	public void addConnection(EdgeType e) {
		transitions.add(e);
		// The edge is recorded in the diagram before it is attached to its nodes; removeConnection
		// undoes the same two steps in the same order.
		e.connect();
		firePropertyChange("transitions");
	}
	
	/**
	 * removes an existing connection of  the state graph or the interaction diagram
	 * @param e connection to be removed
	 */
	public void removeConnection(EdgeType e) {
		transitions.remove(e);
		e.disconnect();
		firePropertyChange("transitions");
	}
	
	/**
	 * @return <code>true</code> if multiple connections between one source node and a target node are allowed
	 */
	public boolean isMultipleConnectionsBetweenNodesAllowed() {
		// addConnection does not check this; callers creating connections are expected to consult
		// it.
		return false;
	}
	
	/**
	 * Builds and returns a new connection object between the source and the target node.
	 * @param source source node of the connection
	 * @param target target node of the connection
	 * @return a connection object between the source and the target node
	 */
	public abstract EdgeType createAndAddConnection(NodeType source, NodeType target, boolean isCreateStartPort);
	
	public abstract EdgeType createAndAddConnection(NodeType source, NodeType target);
	
}
