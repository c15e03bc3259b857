/*
 * Lazily created singleton that maps a CTL subformula's operator type to the matching direct
 * localization job. createDirectJob sends AU and EU to DirectEUJob and sends AX, NOT, AND and
 * ATOMIC to their own job classes. Any other type throws FormulaTypeNotSupportedException.
 * createDirectInvariantJob always builds a DirectInvariantJob rooted at the state space's initial
 * state, with both flags off. Both static entry points go through getInstance, so every caller
 * shares the one private instance.
 */
package arcade.simulator.plc.errorlocalizationRef.deprecated_tech.direct;

import arcade.parser.ctl.parsetree.CtlSubformula;
import arcade.simulator.plc.errorlocalizationRef.deprecated_tech.CTLErrorLocalizationJob;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocException;
import arcade.simulator.plc.errorlocalizationRef.exceptions.FormulaTypeNotSupportedException;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.elements.CounterExampleState;

public class CTLLocalizationJobFactory {

	private static CTLLocalizationJobFactory instance;

	private CTLLocalizationJobFactory() {

	}

	private CTLErrorLocalizationJob createDirectJob_intern(CtlSubformula phi, CounterExampleStateSpace ces, CounterExampleState origin, boolean inverted, boolean inLoop) throws ErrorLocException {
		switch (phi.type) {
		// AU is handled by the same job as EU, and the shown DirectEUJob never looks at the
		// operator type.
		case AU:
		case EU:
			return new DirectEUJob(ces, phi, origin, inverted, inLoop);
		case AX:
			return new DirectAXJob(ces, phi, origin, inverted, inLoop);
		case NOT:
			return new DirectNOTJob(ces, phi, origin, inverted, inLoop);
		case AND:
			return new DirectANDJob(ces, phi, origin, inverted, inLoop);
		case ATOMIC:
			return new DirectSingleAtomicJob(ces, phi, origin, inverted, inLoop);
		default:
			// The formula's text is the exception message, so the caller can see which operator
			// was rejected.
			throw new FormulaTypeNotSupportedException(phi.toString());
		}

	}

	public static CTLErrorLocalizationJob createDirectJob(CtlSubformula phi, CounterExampleStateSpace ces, CounterExampleState origin, boolean inverted, boolean inLoop) throws ErrorLocException {
		return getInstance().createDirectJob_intern(phi, ces, origin, inverted, inLoop);
	}

	private static CTLLocalizationJobFactory getInstance() {
		// The instance is created on the first call and reused on every later call.
		if (instance == null) {
			instance = new CTLLocalizationJobFactory();
		}
		return instance;
	}
	
	public static CTLErrorLocalizationJob createDirectInvariantJob(CtlSubformula formula, CounterExampleStateSpace ceStateSpace) {
		return getInstance().createDirectInvariantJob_intern(formula, ceStateSpace);
	}

	private CTLErrorLocalizationJob createDirectInvariantJob_intern(CtlSubformula formula, CounterExampleStateSpace ceStateSpace) {
		// The initial state is cast to CounterExampleState. With notMode false, the invariant job
		// expects TRUE along the path from that state.
		return new DirectInvariantJob(ceStateSpace, formula, (CounterExampleState) ceStateSpace.getInitialState(), false, false);
	}

}
