/*
 * Builds the CFA of the main program organization unit and prepares it for Horn-clause encoding
 * through an ordered chain of passes. Calls to the listed block types are inlined, call parameters
 * become assignments and redundant skips are removed. Mode spaces are optionally computed on this
 * single-edge CFA before LargeBlockPass merges edges into blocks, which the mode-space visitor
 * rejects.
 */
package arcade.simulator.plc.st.smt.chc;

import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.st.smt.cfa.CFA;
import arcade.simulator.plc.st.smt.cfa.CFAFactory;
import arcade.simulator.plc.st.smt.cfa.CFAPass;
import arcade.staticanalyzer.datastructures.StaticAnalysisResult;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PlcChcHardware extends PlcGenericHardware {
    private CFA main;
    private Map<String, ModeSpace> determinedModeSpaces;

    public PlcChcHardware(
            PlcSimulatorParameters parameters,
            PlcProgram program,
            StaticAnalysisResult saResult
    ) {
        super(parameters, program, saResult);

        this.mapVariablesToMem(parameters.entryPoint);

        this.main = CFAFactory.createCFA(this.getMainProgramOrganizationInstance());

        // Calls to these block types, matched by type name, are inlined instead of kept as calls.
        Set<String> typesToInline = new HashSet<>();
        typesToInline.add("UNKNOWN_BOOL");
        typesToInline.add("R_TRIG");
        typesToInline.add("F_TRIG");
        typesToInline.add("TONX");
        new CFAPass.InlineCallsPass(typesToInline).applyTo(this.main);

        (
            new CFAPass.CallParams2AssignsPass()
        ).applyTo(this.main);

        (
            new CFAPass.RemoveRedundantSkipPass()
        ).applyTo(this.main);

        // When useModeSpace is false the field stays null, and getDeterminedModeSpaces returns
        // null.
        if (parameters.useModeSpace) {
            this.determinedModeSpaces = ModeSpaceAnalyzer.determineModeSpaces(this.main, parameters);
        }

        new CFAPass.LargeBlockPass().applyTo(this.main);
    }

    public CFA getMain() {
        return this.main;
    }

    public Map<String, ModeSpace> getDeterminedModeSpaces() {
        return this.determinedModeSpaces;
    }
}
