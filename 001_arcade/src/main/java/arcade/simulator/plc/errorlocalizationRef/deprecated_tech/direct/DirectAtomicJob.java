/*
 * Abstract intermediate type for jobs that handle atomic subformulas. It adds nothing beyond
 * passing its constructor arguments up to DirectErrorLocalizationJob.
 */
package arcade.simulator.plc.errorlocalizationRef.deprecated_tech.direct;

import arcade.parser.ctl.parsetree.CtlSubformula;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.elements.CounterExampleState;

public abstract class DirectAtomicJob extends DirectErrorLocalizationJob {

	public DirectAtomicJob(CounterExampleStateSpace stateSpace, CtlSubformula formula, CounterExampleState origin, boolean notMode, boolean inLoop) {
		super(stateSpace, formula, origin, notMode, inLoop);
	}

}
