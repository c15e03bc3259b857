/*
 * Checks an invariant formula by handing it, in one call, to the simulator given at construction
 * and returning the status that call reports, with nothing else kept between calls.
 */
package arcade.modelchecker.onthefly.ctl;

import arcade.modelchecker.FormulaStatus;
import arcade.modelchecker.onthefly.ModelChecker;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.simulator.plc.st.smt.chc.PlcChcSimulator;

public class ChcInvariantChecker implements ModelChecker<CtlFormula> {


	final PlcChcSimulator simulator;
	final CtlFormula formula;

	public ChcInvariantChecker(PlcChcSimulator simulator, CtlFormula formula) {
		super();
		this.simulator = simulator;
		this.formula = formula; 
	}

	@Override
	public FormulaStatus doModelChecking() throws InterruptedException {
		return simulator.check(formula);
	}


}
