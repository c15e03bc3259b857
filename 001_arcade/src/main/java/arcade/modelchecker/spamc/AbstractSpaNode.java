package arcade.modelchecker.spamc;

import arcade.util.model.AbstractDiagramNode;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract class representing a node (state) in a SPA diagram.
 */

public abstract class AbstractSpaNode extends AbstractDiagramNode<SpaConnection> {

	/**
	 * The invariant (CTL state formulas) of the state in the SPA. In hierarchical SPAs this
	 * attribute is used for gathering state formulas for transitions that are targeting a
	 * hierarchical SPA node.
	 */
	private String formula;

	/** Is this state an accepting state? */
	private boolean isAccepting;

	/** is this state active while model checking? */
	private transient boolean isActive;

	/** The diagnosis code of this state. */
	private String diagCode = "";

	/** Is this state a hierarchical node? */
	private boolean hierarchical;

	/** Is this state an alarm state? */
	private boolean isAlarmState;

	/** The ID of this state. */
	private transient int id;

	/**
	 * DOTALL lets ".*" span line breaks, and matches() needs the whole formula to match. Because
	 * the leading ".*" is greedy, the last "DiagCode = <word>" wins: for "AG a\nDiagCode = 0x1F"
	 * the group is "0x1F".
	 */
	private static Pattern diagCodePattern = Pattern.compile(".*DiagCode\\s*=\\s*(\\w+).*",
			Pattern.DOTALL); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Reinitializes the node after deserialization.
	 *
	 * @return This instance of the node
	 */
	protected Object readResolve() {
		// for each new instance set active to false
		sourceConnections = new ArrayList<SpaConnection>();
		// Connections are not restored here; both lists start empty and must be rebuilt after
		// loading.
		targetConnections = new ArrayList<SpaConnection>();
		isActive = false;
		// A null code only appears in loaded data. It is replaced with "" so the field is never
		// left null after readResolve.
		if (diagCode == null) {
			diagCode = ""; //$NON-NLS-1$
			// if we don't have a diagCode, try to parse it from the invariant
			if (formula != null) {
				Matcher matcher = diagCodePattern.matcher(formula);
				if (matcher.matches()) {
					String formulaDiagCode = matcher.group(1);
					// Only a lowercase "0x" prefix is stripped, so "0x1F" becomes "1F" while
					// "0X1F" is kept as is.
					if (formulaDiagCode.startsWith("0x")) { //$NON-NLS-1$
						formulaDiagCode = formulaDiagCode.substring(2);
					}
					diagCode = formulaDiagCode;
				}
			}
		}
		return this;
	}

	/**
	 * Sets the id attribute of the state.
	 *
	 * @param id the ID to set
	 */
	public void setId(int id) {
		// id is transient, so a deserialized node holds 0 until this is called again.
		this.id = id;
	}

	/**
	 * Getter for the id attribute of the state.
	 *
	 * @return Returns the ID of the state
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * Creates a copy of this node.
	 *
	 * @return the copy
	 */
	public abstract AbstractSpaNode copy();

	/**
	 * Returns the formula (state invariant) of the state.
	 *
	 * @return the formula
	 */
	public String getFormula() {
		return formula;
	}

	/**
	 * Sets the formula (state invariant) of the state.
	 *
	 * @param formula the formula to set
	 */
	public void setFormula(String formula) {
		this.formula = formula;
		firePropertyChange("invariant"); //$NON-NLS-1$
	}

	/**
	 * Checks whether the state is an accepting state.
	 *
	 * @return true, if the state is an accepting state, false otherwise.
	 */
	public boolean isIsAccepting() {
		return isAccepting;
	}

	/**
	 * Sets the accepting state flag of the state.
	 *
	 * @param isAccepting whether the state should be an accepting state.
	 */
	public void setIsAccepting(boolean isAccepting) {
		this.isAccepting = isAccepting;
		firePropertyChange("isAccepting"); //$NON-NLS-1$
	}

	/**
	 * Checks whether the state is active during displaying the counterexample.
	 *
	 * @return true, if the state is active, false otherwise.
	 */
	public boolean isIsActive() {
		return isActive;
	}

	/**
	 * Sets whether the state is active in displaying the counterexample.
	 *
	 * @param isActive whether the state should be active
	 */
	public void setIsActive(boolean isActive) {
		this.isActive = isActive;
		firePropertyChange("isActive"); //$NON-NLS-1$
	}

	/**
	 * Returns the diagnosis code assigned to this state.
	 *
	 * @return the diagCode
	 */
	public String getDiagCode() {
		return diagCode;
	}

	/**
	 * Sets the diagnosis code assigned to this state.
	 *
	 * @param diagCode the diagCode to set
	 */
	public void setDiagCode(String diagCode) {
		this.diagCode = diagCode;
		firePropertyChange("diagCode"); //$NON-NLS-1$
	}

	/**
	 * Checks whether this state is a hierarchical state.
	 *
	 * @return true, if it is a hierarchical state
	 */
	public boolean isHierarchical() {
		return hierarchical;
	}

	/**
	 * Sets whether this state is a hierarchical state.
	 *
	 * @param hierarchical the value to set
	 */
	public void setHierarchical(boolean hierarchical) {
		// Unlike the other setters, this one fires no property change.
		this.hierarchical = hierarchical;
	}

	/**
	 * Checks whether this state is an alarm state.
	 *
	 * @return true, if it is an alarm state
	 */
	public boolean isIsAlarmState() {
		return this.isAlarmState;
	}

	/**
	 * Sets whether this state is an alarm state.
	 *
	 * @param isAlarmState the value to set
	 */
	public void setIsAlarmState(boolean isAlarmState) {
		this.isAlarmState = isAlarmState;
		firePropertyChange("isAlarmState"); //$NON-NLS-1$
	}

}
