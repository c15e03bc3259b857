package arcade.modelchecker.spamc;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Represents a state of a specification - or transition monitor automata.
 */
@XStreamAlias("state")
public class SpaNode extends AbstractSpaNode {
	private boolean isInitialState;

	/** Hash code of the node this one was copied from. */
	int parenthc;


	/**
	 * Default constructor creates a non-accepting, non-initial, inactive state
	 * with the formula TT.
	 */
	public SpaNode() {
		super();

		setFormula("TT"); //$NON-NLS-1$
		setIsAccepting(false);
		setIsInitialState(false);
		setIsActive(false);
		setIsAlarmState(false);
		setDiagCode("0000"); //$NON-NLS-1$
		setHierarchical(false);
	}

	public boolean isIsInitialState() {
		return isInitialState;
	}

	public void setIsInitialState(boolean isInitialState) {
		this.isInitialState = isInitialState;
		// Listeners receive the event under the name "isStartState", not "isInitialState".
		firePropertyChange("isStartState"); //$NON-NLS-1$
	}

	@Override
	public SpaNode copy() {
		SpaNode node = new SpaNode();
		node.setFormula(getFormula());
		node.setIsAccepting(isIsAccepting());
		node.setIsInitialState(isIsInitialState());
		node.setIsActive(isIsActive());
		node.setIsAlarmState(isIsAlarmState());
		node.setDiagCode(getDiagCode());
		// A copy is never hierarchical, whatever the source is.
		node.setHierarchical(false);
		// Keeps the source node's hash code so the copy can be linked back to it. The id is copied
		// too, so both nodes share it.
		node.parenthc = hashCode();
		node.setId(getId());
		node.setLocation(getX(), getY());
		return node;
	}
}
