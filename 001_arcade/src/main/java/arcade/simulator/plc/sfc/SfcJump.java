/*
 * A jump node that points a transition at a step, held both as a step reference and as a target
 * name; only the name is used in Graphviz output.
 */
package arcade.simulator.plc.sfc;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * generalized target for transition
 */

@XStreamAlias("jump")
public class SfcJump extends SfcDiagramNode {
	private SfcStep jumpStep;
	private String jumpString;

	public SfcJump() {
		super("jump");
		setJumpStep(null);
		setJumpString(null);
	}

	public SfcStep getJumpStep() {
		return jumpStep;
	}

	/**
	 * Unlike setJumpString, this fires no property change.
	 */
	public void setJumpStep(SfcStep jumpStep) {
		this.jumpStep = jumpStep;
	}

	public String getJumpString() {
		return jumpString;
	}

	public void setJumpString(String jumpString) {
		this.jumpString = jumpString;
		firePropertyChange("jumpString");
	}

	/**
	 * A null jump name yields "JUMP-null".
	 */
	public String toDot() {
		return "\"JUMP-" + jumpString + "\"";
	}
}
