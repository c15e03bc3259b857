/*
 * Models an area of a SPA diagram as an AbstractSpaNode that starts with an empty formula and is
 * never marked hierarchical.
 */
package arcade.modelchecker.spamc;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The class representing an area in a SPA diagram.
 *
 */
@XStreamAlias("area")
public class SpaArea extends AbstractSpaNode {

	/**
	 * Constructor.
	 */
	public SpaArea() {
		super();
		setFormula(""); //$NON-NLS-1$
	}

	@Override
	public AbstractSpaNode copy() {
		SpaArea copy = new SpaArea();
		copy.setFormula(getFormula());
		copy.setIsAccepting(isIsAccepting());
		copy.setIsActive(isIsActive());
		copy.setIsAlarmState(isIsAlarmState());
		copy.setDiagCode(getDiagCode());

		copy.setHierarchical(false);

		copy.setLocation(getX(), getY());
		copy.setSize(getWidth(), getHeight());
		copy.setId(getId());

		return copy;
	}
}
