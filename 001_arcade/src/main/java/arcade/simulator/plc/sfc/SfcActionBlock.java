/*
 * Holds the ordered instructions attached to an SFC step's action block and ties the block's
 * visibility to its connection. Changing visibility connects or disconnects that connection when
 * one is set. Adding an instruction or changing visibility fires a property change.
 */
package arcade.simulator.plc.sfc;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;

@XStreamAlias("action")
public class SfcActionBlock extends SfcDiagramNode {
	private ArrayList<SfcInstruction> instructions = new ArrayList<>();
	private Boolean isVisible;
	private SfcConnection connection;

	public SfcActionBlock(Boolean isVisible) {
		super("action");
		setIsVisible(isVisible);
	}

	public ArrayList<SfcInstruction> getInstructions() {
		return instructions;
	}

	public void addInstruction(SfcInstruction i) {
		instructions.add(i);
		firePropertyChange("instructions");
	}

	public void deleteInstruction(SfcInstruction i) {
		instructions.remove(i);
	}

	public Boolean getIsVisible() {
		return isVisible;
	}

	/**
	 * In the constructor, connection is still null, so only the flag is stored; later, true
	 * reconnects the connection and false disconnects it.
	 */
	public void setIsVisible(Boolean isVisible) {
		if (connection != null) {
			if (isVisible && connection != null)
				connection.connect();
			else
				connection.disconnect();
		}
		this.isVisible = isVisible;
		firePropertyChange("isVisible");
	}

	public SfcConnection getConnection() {
		return connection;
	}

	public void setConnection(SfcConnection connection) {
		this.connection = connection;
	}

	/**
	 * Edits apply only to instructions already in this block; any other instruction is left
	 * unchanged.
	 */
	public void setQuantifierOfInstruction(SfcInstruction instruction, SfcInstruction.SFC_ACTION_QUALIFIER q) {
		if (instructions.contains(instruction))
			instruction.setQualifier(q);
	}

	public void setInstructionTextOfInstruction(SfcInstruction instruction, String t) {
		if (instructions.contains(instruction))
			instruction.setInstructionText(t);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		instructions.stream().forEach(i -> sb.append(i + "\n"));
		return sb.toString();
	}
	
	@Override
	public String toDot() {
		StringBuilder sb = new StringBuilder();
		sb.append("\""+ hashCode());
		instructions.stream().forEach(i -> sb.append(i.toDot() + "-"));
		sb.append("\"");
		return sb.toString();
	}
}
