/*
 * Abstract base for simulators that decide CTL formulas with Horn clauses. Subclasses implement
 * check, and extractCounterexample builds a counterexample state space holding only the initial
 * state.
 */
package arcade.simulator.plc.st.smt.chc;

import arcade.modelchecker.Counterexample;
import arcade.modelchecker.FormulaStatus;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.statespace.CounterExampleStateSpace;

public abstract class PlcChcSimulator extends PlcGenericSimulator {

    public PlcChcSimulator(PlcChcHardware plc, PlcSimulatorParameters parameters) {
        super(plc, parameters);
    }

    public abstract FormulaStatus check(CtlFormula formula);

    public Counterexample extractCounterexample(CtlFormula formula) {
        CounterExampleStateSpace cexss = new CounterExampleStateSpace(this);
        cexss.initializeStateSpace(this.getInitialState());

        // The initial state is added as its own successor, so the counterexample is a single-state
        // trace.
        cexss.addCounterExampleState(this.getInitialState(), this.getInitialState());

        return new Counterexample(cexss, this, formula, false);
    }
}
