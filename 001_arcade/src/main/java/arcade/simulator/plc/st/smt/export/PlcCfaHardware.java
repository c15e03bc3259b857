package arcade.simulator.plc.st.smt.export;

import arcade.core.MessageService;
import arcade.errors.ShouldNotBeReachableError;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.st.smt.cfa.CFA;
import arcade.simulator.plc.st.smt.cfa.CFAFactory;
import arcade.simulator.plc.st.smt.cfa.CFAPass;
import arcade.simulator.plc.st.smt.chc.ModeSpace;
import arcade.simulator.plc.st.smt.chc.ModeSpaceAnalyzer;
import arcade.staticanalyzer.datastructures.StaticAnalysisResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builds the main CFA once, picks one representative CFA per type, and normalizes it through a
 * fixed sequence of passes.
 */
public class PlcCfaHardware extends PlcGenericHardware {

    private CFA main;
    private Map<String, CFA> typeRepresentativeCfas = new HashMap<>();

    private Map<String, ModeSpace> determinedModeSpaces;

    public PlcCfaHardware(PlcSimulatorParameters parameters, PlcProgram program, StaticAnalysisResult saResult) {
        super(parameters, program, saResult);
        mapVariablesToMem(parameters.entryPoint);

        // Create the CFA of the main program organization instance
        main = CFAFactory.createCFA(getMainProgramOrganizationInstance());

        // Determine representative instances for each used type
        for (CFA cfa : main.getCfasRecursively().values()) {
            // The first CFA met for a type name becomes its representative, and later instances of
            // the same type are ignored.
            String typeName = cfa.getOriginalFB().getType().getIdentifierName();
            if (!typeRepresentativeCfas.containsKey(typeName))
                typeRepresentativeCfas.put(typeName, cfa);
        }

        // Inline calls of stateless functions, then turn call parameters into assignments
        Set<String> typesToInline = getFunctions().stream()
            .map(f -> f.getType().getIdentifierName())
            .collect(Collectors.toSet());
        System.out.println(
            "Functions are stateless and will be inlined: " + (typesToInline.isEmpty() ? "None" : String.join(", ", typesToInline)));

        // Stateless function calls are inlined before the remaining calls have their parameters
        // turned into assignments.
        new CFAPass.InlineCallsPass(typesToInline).applyTo(main);

        new CFAPass.CallParams2AssignsPass().applyTo(main);

        new CFAPass.RemoveRedundantSkipPass().applyTo(main);

        // Mode spaces are computed before block encoding merges edges. When useModeSpace is false,
        // determinedModeSpaces stays null.
        if (parameters.useModeSpace) {
            MessageService.println("Computing mode spaces");
            determinedModeSpaces = ModeSpaceAnalyzer.determineModeSpaces(main, parameters);
        } else {
            MessageService.println("Skipping mode space approximation");
        }

        System.out.println("Block Encoding: " + parameters.blockEncoding);

        // SBE leaves the CFA as it is, and any unlisted encoding throws.
        switch (parameters.blockEncoding) {
            case SBE:
                break;
            case LBE:
                new CFAPass.LargeBlockPass().applyTo(main);
                break;
            case BBE:
                new CFAPass.BasicBlockPass().applyTo(main);
                break;
            default:
                throw new ShouldNotBeReachableError();
        }
    }

    /**
     * @return The CFA of the main program organization instance. It also contains the CFAs
     * of other instances used within the overall program.
     */
    public CFA getMain() {
        return main;
    }

    /**
     * @return A mapping of function block names to abstractions approximating their
     * reachable mode space, or null if mode spaces were not computed.
     */
    public Map<String, ModeSpace> getDeterminedModeSpaces() {
        return determinedModeSpaces;
    }

    /**
     * Get the representative CFA for the type of a given CFA. Asserts that such a representative exists.
     *
     * @param cfa local CFA
     * @return representative CFA
     */
    public CFA getTypeRepresentativeCFA(CFA cfa) {
        // The check runs only with assertions enabled. Without them, an unknown type yields null.
        assert typeRepresentativeCfas.containsKey(cfa.getOriginalFB().getType().getIdentifierName());
        return typeRepresentativeCfas.get(cfa.getOriginalFB().getType().getIdentifierName());
    }

    /**
     * @return A mapping of type identifiers to representative CFAs.
     */
    public Map<String, CFA> getTypeRepresentativeCFAs() {
        // The internal map itself is returned, so changes to it affect lookups.
        return typeRepresentativeCfas;
    }
}
