package arcade;

import arcade.commandline.MainRun;
import arcade.modelchecker.ModelCheckerParameters;
import arcade.modelchecker.spamc.ConjunctionSpecAutomaton;
import arcade.simulator.EntryPoint;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.staticanalyzer.StaticAnalyzerParameters;
import arcade.util.parameters.MapParameterSource;
import arcade.util.parameters.ParameterSource;

import java.util.List;

/**
 * Builds what a library caller needs, the way the command line tool does: a PlcProgram from ST
 * text, its entry point and ModelCheckerParameters from the defaults with options
 * ("SimpleClassName.field", value, ...) laid over them.
 */
public final class LibraryRun {

    private LibraryRun() {
    }

    /** Writes the text to a temporary file of the given name and loads it as a PlcProgram. */
    public static PlcProgram program(String fileName, String text) throws Exception {
        return new PlcProgram(List.of(MainRun.source(fileName, text).toFile()));
    }

    /** Parameters for the entry point of the program; automaton may be null. */
    public static ModelCheckerParameters parameters(PlcProgram program, String entryPointName, String formula,
            ConjunctionSpecAutomaton automaton, Object... options) {
        EntryPoint<?> entryPoint = program.findEntryPoint(entryPointName);
        if (entryPoint == null) {
            throw new IllegalArgumentException("no entry point " + entryPointName);
        }
        MapParameterSource parameters = new MapParameterSource();
        parameters.putAll(ParameterSource.getDefaults(ModelCheckerParameters.class));
        parameters.putAll(ParameterSource.getDefaults(PlcSimulatorParameters.class));
        parameters.put("PlcSimulatorParameters.entryPoint", entryPoint);
        parameters.putAll(ParameterSource.getDefaults(StaticAnalyzerParameters.class));
        for (int i = 0; i < options.length; i += 2) {
            String key = options[i].toString();
            Object value = options[i + 1];
            if (value instanceof String && parameters.get(key) != null) {
                value = ParameterSource.convertStringToType((String) value, parameters.get(key).getClass());
            }
            parameters.put(key, value);
        }
        parameters.put("ModelCheckerParameters.simulatorParameters",
                parameters.createParameters(entryPoint.getProgram().getSimulatorParametersClass()));
        parameters.put("ModelCheckerParameters.staticAnalyzerParameters",
                parameters.createParameters(StaticAnalyzerParameters.class));
        parameters.put("ModelCheckerParameters.formula", formula);
        parameters.put("ModelCheckerParameters.automaton", automaton);
        return parameters.createParameters(ModelCheckerParameters.class);
    }

    /** Loads the ST text and builds parameters for its entry point. */
    public static ModelCheckerParameters parameters(String stText, String entryPointName, String formula,
            Object... options) throws Exception {
        return parameters(program("a.st", stText), entryPointName, formula, null, options);
    }
}
