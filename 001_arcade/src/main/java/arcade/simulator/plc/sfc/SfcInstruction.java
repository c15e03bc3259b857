/*
 * Holds one action instruction: an IEC 61131 action qualifier, optional qualifier details such as
 * a time, and the instruction text. Each setter fires a property change so that views can follow
 * edits, and the two string forms join qualifier and text for display and for Graphviz.
 */
package arcade.simulator.plc.sfc;

import arcade.util.AbstractModelObject;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * 
 * Class that represents the concrete instructions mentioned within an action in an SFC.
 * It has the qualifiers explained in IEC 61131
 *
 */

@XStreamAlias("instruction")
public class SfcInstruction extends AbstractModelObject {

	/**
	 * The first ten values are the standard IEC 61131 qualifiers; the CODESYS_ values mark the
	 * active, entry and exit actions.
	 */
	public enum SFC_ACTION_QUALIFIER {
		N, R, S, D, L, SD, DS, SL, P0, P1, CODESYS_ACTIVE, CODESYS_ENTRY, CODESYS_EXIT
	}

	private SFC_ACTION_QUALIFIER qualifier;
	private String instructionText;
	private String qualifierDetails;

	/**
	 * A new instruction starts with qualifier N, placeholder text, and details that
	 * setQualifierDetails turns into a single space.
	 */
	public SfcInstruction() {
		this.setQualifier(SFC_ACTION_QUALIFIER.N);
		this.setInstructionText("test");
		this.setQualifierDetails("");
	}

	public SfcInstruction(SFC_ACTION_QUALIFIER q, String qD, String iT) {
		this.setQualifier(q);
		this.setInstructionText(iT);
		this.setQualifierDetails(qD);
	}

	public String getInstructionText() {
		return instructionText;
	}

	public void setInstructionText(String instructionText) {
		this.instructionText = instructionText;
		firePropertyChange("instructionText");
	}

	public SFC_ACTION_QUALIFIER getQualifier() {
		return qualifier;
	}

	public void setQualifier(SFC_ACTION_QUALIFIER qualifier) {
		this.qualifier = qualifier;
		firePropertyChange("qualifier");
	}

	/**
	 * An empty string is stored as one space, so the details are never empty; a null argument
	 * throws NullPointerException at length().
	 */
	public void setQualifierDetails(String qualifierDetails) {
		if (qualifierDetails.length() < 1) {
			qualifierDetails = " ";
		}
		this.qualifierDetails = qualifierDetails;
		firePropertyChange("qualifierDetails");
	}


	public String getQualifierDetails() {
		return qualifierDetails;
	}

	public String toString() {
		return qualifier + " " + instructionText;
	}

	public String toDot() {
		return qualifier + "-" + instructionText;
	}
}
