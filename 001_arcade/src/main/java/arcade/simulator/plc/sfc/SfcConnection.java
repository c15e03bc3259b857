package arcade.simulator.plc.sfc;

import arcade.util.model.AbstractDiagramConnection;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("connection")
public class SfcConnection extends AbstractDiagramConnection<SfcDiagramNode> {
	
	public SfcConnection(SfcDiagramNode source, SfcDiagramNode target) {
		super(source, target);
	}
	
	private Boolean visible = true;
	
	/**
	 * XStream calls readResolve() when this class is deserialized.
	 * @return this connection, reconnected to its nodes
	 */
	private Object readResolve() {
		// The flag is cleared so connect() registers this connection with both nodes again.
		// Otherwise a restored isConnected of true would turn connect() into a no-op. The flag is
		// transient, so a hidden action block's connection is recognised by its block instead.
		isConnected = false;
		if (!(source instanceof SfcActionBlock) || ((SfcActionBlock) source).getIsVisible()) {
			connect();
		}
		return this;
	}
	
	@Override
	public void connect() {
		// The isConnected guard means repeated calls add or remove this connection on each node
		// only once.
		if (!isConnected) {
			source.addSourceConnection(this);
			target.addTargetConnection(this);
			isConnected = true;
		}
	}
	
	@Override
	public void disconnect() {
		if (isConnected) {
			source.removeSourceConnection(this);
			target.removeTargetConnection(this);
			isConnected = false;
		}
	}
	public void setVisible(Boolean b) {
		visible = b;
		firePropertyChange("visible");
	}
	
	public Boolean getVisible() {
		return visible;
	}
	
	public void globalPrioritiesUpdated() {
		firePropertyChange("priorities-global");
	}
	
	@Override
	public String toString() {
		return "(" + source + ", " + target + ")";
	}
	
	public String toDot() {
		return source.toDot() + " -> " + target.toDot() + ";";
	}
	
}
