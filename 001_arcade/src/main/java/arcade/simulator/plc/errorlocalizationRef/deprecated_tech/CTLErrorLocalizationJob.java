/*
 * Abstract base for an error-localization job. It holds a counterexample state space and a CTL
 * subformula and exposes the formula. Subclasses implement conduct() to return an ErrorLocResult
 * or throw an ErrorLocException.
 */
package arcade.simulator.plc.errorlocalizationRef.deprecated_tech;

import arcade.parser.ctl.parsetree.CtlSubformula;
import arcade.simulator.plc.errorlocalizationRef.ErrorLocResult;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocException;
import arcade.statespace.CounterExampleStateSpace;

public abstract class CTLErrorLocalizationJob {
	protected CounterExampleStateSpace states;
	protected CtlSubformula phi;
	
	public CTLErrorLocalizationJob(CounterExampleStateSpace stateSpace, CtlSubformula formula) {
		this.states = stateSpace;
		this.phi = formula;
	}

	public CtlSubformula getFormula() {
		return phi;
	}
	
	public abstract ErrorLocResult conduct() throws ErrorLocException;
}
