/*
 * Builds the hardware model for cycle-based bounded model checking. The constructor first maps the
 * entry point's variables to memory. It then builds a control-flow graph for the main program
 * organization instance and inlines its calls recursively, so the graph returned by getMainCfg
 * contains no calls.
 */
package arcade.simulator.plc.st.smt.cbmc;

import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.st.smt.cfg.Cfg;
import arcade.simulator.plc.st.smt.cfg.CfgFactory;
import arcade.staticanalyzer.datastructures.StaticAnalysisResult;

public class PlcCycleBmcHardware extends PlcGenericHardware {
    private Cfg mainCfg;

    public PlcCycleBmcHardware(PlcSimulatorParameters parameters, PlcProgram program, StaticAnalysisResult saResult) {
        super(parameters, program, saResult);

        mapVariablesToMem(parameters.entryPoint);

        mainCfg = CfgFactory.createCfg(getMainProgramOrganizationInstance());
        mainCfg.inlineCallsRecursively();
    }

    public Cfg getMainCfg() {
        return mainCfg;
    }
}
