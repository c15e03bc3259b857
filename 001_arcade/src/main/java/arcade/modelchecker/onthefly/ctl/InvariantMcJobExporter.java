/*
 * Adapts the model-checker interface to an export simulator: doModelChecking passes the stored
 * formula to the simulator's check and returns its status unchanged, so that call is the whole
 * effect of a check.
 */
package arcade.modelchecker.onthefly.ctl;

import arcade.modelchecker.FormulaStatus;
import arcade.modelchecker.onthefly.ModelChecker;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.simulator.plc.st.smt.export.PlcExportSimulator;

public class InvariantMcJobExporter implements ModelChecker<CtlFormula> {

    final PlcExportSimulator simulator;
    final CtlFormula formula;
    

    public InvariantMcJobExporter(PlcExportSimulator simulator, CtlFormula formula) {
        super();
        this.simulator = simulator;
        this.formula = formula; 
    }

    @Override
    public FormulaStatus doModelChecking() throws InterruptedException {
        return simulator.check(formula);
    }

}
