/*
 * Runs an invariant check as a bounded check: the formula and a cycle bound fixed at construction
 * are handed, in one call, to the simulator's check, whose status becomes the result.
 */
package arcade.modelchecker.onthefly.ctl;

import arcade.modelchecker.FormulaStatus;
import arcade.modelchecker.onthefly.ModelChecker;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.simulator.plc.st.smt.cbmc.sim.PlcBmcSimulator;

public class BmcInvariantChecker implements ModelChecker<CtlFormula> {
    final PlcBmcSimulator simulator;
    final CtlFormula formula;
    /**
     * Passed unchanged to the simulator on every check; no range check is made here.
     */
    final int cycleBound;
    
	

    public BmcInvariantChecker(PlcBmcSimulator simulator, CtlFormula formula, int bmcCycleBound) {
        super();
        this.simulator = simulator;
        this.formula = formula; 
        cycleBound = bmcCycleBound;
    }

    @Override
    public FormulaStatus doModelChecking() throws InterruptedException {
        return simulator.check(formula, cycleBound);
    }
}
