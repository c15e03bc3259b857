package arcade.util.model;

import arcade.util.AbstractModelObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Generic class for a connection of two nodes in a state graph or an interaction diagram.
 * Connections are directed (<tt>source -&gt; target</tt>).
 */
public abstract class AbstractDiagramConnection<NodeType extends AbstractDiagramNode<?>> extends AbstractModelObject {
    
    /** 2D point */
    public static class Bendpoint {
        public final int x, y;
        public Bendpoint(int x, int y) {
            this.x  = x;
            this.y  = y;
        }
    }
    
    /**
     * Transient: not kept when the connection is serialized.
     */
    protected transient boolean isConnected;
    protected NodeType source;
    protected NodeType target;
    protected List<Bendpoint> bendpoints;

    public AbstractDiagramConnection(NodeType source, NodeType target) {
        this.bendpoints = new ArrayList<Bendpoint>();
        this.source = source;
        this.target = target;
    }
    
    /**
     * @return the source node of the connection 
     */
    public NodeType getSource() {
        return source;
    }

    // --------------------------------------------------------------------------
    // Getters & Setters
    // --------------------------------------------------------------------------
    
    /**
     * @return the target node of the connection 
     */
    public NodeType getTarget() {
        return target;
    }
    
    /**
     * reconnect connection to another source and target node 
     * @param newSource the new source node of the connection
     * @param newTarget the new target node of the connection
     */
    public void reconnect(NodeType newSource, NodeType newTarget) {
        // Must run before source and target change, so disconnect detaches from the old nodes and
        // connect attaches to the new ones.
        disconnect();
        source = newSource;
        target = newTarget;
        connect();
    }
    
    /**
     * Adds a connection to the source and target node
     */
    public abstract void connect();
    
    /**
     * Removes the connection from the source and target node
     */
    public abstract void disconnect();
    
    public List<Bendpoint> getBendpoints() {
        // Read-only live view, so every change goes through the methods below and fires
        // "bendpoints".
        return Collections.unmodifiableList(bendpoints);
    }
    
    public void addBendpoint(int screenX, int screenY) {
        bendpoints.add(new Bendpoint(screenX, screenY));
        firePropertyChange("bendpoints");
    }
    
    public void insertBendpoint(int index, int screenX, int screenY) {
        // index may be 0..size; outside that range an IndexOutOfBoundsException is thrown and no
        // event fires.
        bendpoints.add(index, new Bendpoint(screenX, screenY));
        firePropertyChange("bendpoints");
    }

    public void replaceBendpoint(int index, int screenX, int screenY) {
        // Bendpoint is immutable, so a replacement is a new object; index must be 0..size-1.
        bendpoints.set(index, new Bendpoint(screenX, screenY));
        firePropertyChange("bendpoints");
    }
    
    public void removeBendpoint(int index) {
        // Removes by position; index must be 0..size-1.
        bendpoints.remove(index);
        firePropertyChange("bendpoints");
    }

    public void clearBendpoints() {
        bendpoints.clear();
        firePropertyChange("bendpoints");
    }
}
