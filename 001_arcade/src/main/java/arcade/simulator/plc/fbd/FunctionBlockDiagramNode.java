/*
 * Base for diagram nodes joined by VariableForward edges; the local id stays -1 until it is
 * assigned.
 */
package arcade.simulator.plc.fbd;

import arcade.util.model.AbstractDiagramNode;

public abstract class FunctionBlockDiagramNode extends AbstractDiagramNode<VariableForward> {
    protected int localId = -1;

    public int getLocalId() {
	return localId;
    }

    public void setLocalId(int newLocalId) {
	this.localId = newLocalId;
    }

    public abstract String getIdentifierName();
    public abstract VariableForward getVariableForwardOf(String targetVariableName);
}
