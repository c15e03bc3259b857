/*
 * A directed edge from a named variable on one diagram node to a named variable on another.
 * connect and disconnect add the edge to, or remove it from, the source's source list and the
 * target's target list. The isConnected flag makes repeated calls have no further effect.
 */
package arcade.simulator.plc.fbd;

import arcade.util.model.AbstractDiagramConnection;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("forward")
public class VariableForward extends AbstractDiagramConnection<FunctionBlockDiagramNode> {
	private String sourceVariableName;
	private String targetVariableName;

	public VariableForward(FunctionBlockDiagramNode source, FunctionBlockDiagramNode target, String sourceVariableName, String targetVariableName) {
		super(source, target);
		this.sourceVariableName = sourceVariableName;
		this.targetVariableName = targetVariableName;
	}

	public String getSourceVariableName() {
		return sourceVariableName;
	}

	public String getTargetVariableName() {
		return targetVariableName;
	}

	public void setSourceVariableName(String sourceVariableName) {
		this.sourceVariableName = sourceVariableName;
	}

	public void setTargetVariableName(String targetVariableName) {
		this.targetVariableName = targetVariableName;
	}

	/**
	 * Forces isConnected to false so that, after deserialization, connect adds the edge to both
	 * endpoints again whatever flag value was stored.
	 */
	private Object readResolve() {
		isConnected = false;
		connect();
		return this;
	}

	@Override
	public void connect() {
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
}
