package arcade.simulator.plc.st.smt.cbmc.sim;

import arcade.modelchecker.Counterexample;
import arcade.modelchecker.FormulaStatus;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.simulator.plc.st.smt.cbmc.PlcCycleBmcHardware;
import arcade.statespace.CounterExampleStateSpace;

/**
 * An abstract bounded model checker for a PLC.
 */
public abstract class PlcBmcSimulator extends PlcGenericSimulator {

    /**
     * Creates a PLC bounded model checker.
     *
     * @param plc the PLC to check
     * @param parameters the simulator parameters
     */
    public PlcBmcSimulator(PlcCycleBmcHardware plc, PlcSimulatorParameters parameters) {
        super(plc, parameters);
    }

    /**
     * Checks whether the given property is true in every cycle of the given number of cycles.
     *
     * @param property a CTL formula to check as a safety property
     * @param cycleBound number of cycles for which to check the property
     * @return whether the property holds
     */
    public abstract FormulaStatus check(CtlFormula property, int cycleBound);

    /**
     * The counterexample holds only the initial state, recorded as its own successor. No solver
     * model is used to build it.
     */
    public Counterexample extractCounterexample(CtlFormula formula) {
        final CounterExampleStateSpace cexss = new CounterExampleStateSpace(this);
        cexss.initializeStateSpace(this.getInitialState());
        cexss.addCounterExampleState(this.getInitialState(), this.getInitialState());
        return new Counterexample(cexss, this, formula, false);
    }
}
