/*
 * A step node with a start flag and an action block that holds its instructions. The block is
 * placed beside the step when the step is created, and its visibility follows the step's
 * showActions setting. The step's name doubles as its Graphviz label.
 */
package arcade.simulator.plc.sfc;

import arcade.util.StringUtil;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("step")
public class SfcStep extends SfcDiagramNode {

	private Boolean showActions;
	
	private Boolean isInitialStep;
	private SfcActionBlock actionBlock;
	
	public SfcStep() {
		super(null);
		this.isInitialStep = false;
		showActions = false;
		actionBlock = new SfcActionBlock(false);
		// x and y are the inherited position, so the block sits 50 units to the right of wherever
		// the step is at construction.
		actionBlock.setLocation(x + 50, y);
	}
	/**
	 * A name containing whitespace is ignored without notice, and the old name stays.
	 */
	public void setName(String n) {
		if (StringUtil.containsWhitespaces(n)) {
			return;
		} else {
			super.setName(n);
		}
	}
	public boolean isIsInitialStep() {
		return isInitialStep;
	}

	public void setIsInitialStep(boolean markAsStart) {
		this.isInitialStep = markAsStart;
		firePropertyChange("isInitialStep");
	}
	public SfcActionBlock getAction() {
		return actionBlock;
	}
	public void addAction(SfcInstruction instruction) {
		actionBlock.addInstruction(instruction);
	}

	public Boolean getShowActions() {
		return showActions;
	}
	
	/**
	 * Hides or shows the action block before storing the flag and notifying listeners.
	 */
	public void setShowActions(Boolean showActions) {
		actionBlock.setIsVisible(showActions);
		this.showActions = showActions;
		firePropertyChange("showActions");
	}

	public String toString() {
		return this.name + "\n" + actionBlock;
	}
	/**
	 * A step without a name gives the label "null".
	 */
	public String toDot() {
		return "\"" + name + "\"";
	}
	
}
