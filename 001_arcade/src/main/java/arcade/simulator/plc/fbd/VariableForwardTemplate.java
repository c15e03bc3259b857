/*
 * Records a forward by the local ids of its source and target nodes and the variable name at each
 * end, instead of by node references.
 */
package arcade.simulator.plc.fbd;

public class VariableForwardTemplate {
	public String sourceVariableName;
	public String targetVariableName;
	public int sourceId;
	public int targetId;

	public VariableForwardTemplate(String sourceVariableName, String targetVariableName, int sourceId, int targetId) {
		super();
		this.sourceVariableName = sourceVariableName;
		this.targetVariableName = targetVariableName;
		this.sourceId = sourceId;
		this.targetId = targetId;
	}
	
}
