/*
 * Runs the command-line front end: main splits the arguments into mode words, an optional formula,
 * an entry point name, option pairs and file paths. It then loads the files as one PlcProgram and
 * looks up the entry point. createModelCheckerParameters merges defaults with the option pairs
 * into one ModelCheckerParameters, which drives model checking, static analysis or both, with
 * model checking first. After static analysis, prettyFormatCodeAnnotations groups and sorts the
 * program's problems by source and uses prettyFormatCodePiece to print each one with its code
 * lines underlined by carets. Each usage or input error goes through printHelpAndExit, which ends
 * the process.
 */
package arcade.commandline;

import arcade.core.MessageService;
import arcade.core.Problem;
import arcade.exceptions.PlcFileException;
import arcade.exceptions.ReportableException;
import arcade.modelchecker.ModelCheckerController;
import arcade.modelchecker.ModelCheckerParameters;
import arcade.simulator.EntryPoint;
import arcade.simulator.Program;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.staticanalyzer.StaticAnalyzer;
import arcade.staticanalyzer.StaticAnalyzerParameters;
import arcade.util.SourceDescriptor;
import arcade.util.SourcePosition;
import arcade.util.parameters.MapParameterSource;
import arcade.util.parameters.ParameterSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The main class of the CLI version of Arcade.
 *
 */
public class Main {

    /**
     * Prints the usage text and terminates the JVM with exit status -1; callers treat a call as
     * the end of their control flow.
     */
    private static void printHelpAndExit() {
        System.out.println("Usage: [sa | mc] <formula> <entrypoint name> [Options] -- file(s) ");
        System.out.println("Specify formula only when doing modelchecking (mc)");
        System.out.println("Options have form: Option-Identifier Value");
        System.exit(-1);
    }

    /**
     * Use as much default parameters as possible but overwrite them with the passed options, if there is a
     * parameter with the option's name.
     */
    private static ModelCheckerParameters createModelCheckerParameters(EntryPoint<?> entryPoint, String formula,
            List<List<String>> options) {
        // Keys take the form ClassName.field, as the explicit puts below show, so the defaults of
        // the three parameter classes sit side by side in one map.
        MapParameterSource parameters = new MapParameterSource();

        parameters.putAll(ParameterSource.getDefaults(ModelCheckerParameters.class));
        parameters.putAll(ParameterSource.getDefaults(PlcSimulatorParameters.class));
        parameters.put("PlcSimulatorParameters.entryPoint", entryPoint);
        parameters.putAll(ParameterSource.getDefaults(StaticAnalyzerParameters.class));

        // Each option is a [name, value] pair from main. A known name has its string converted to
        // the runtime class of the value already stored; for example, if that value is an Integer,
        // "500" becomes 500. An unknown name is reported and ignored, and the loop goes on with
        // the next pair.
        for (List<String> option : options) {
            if (parameters.contains(option.get(0))) {
                Object value = parameters.get(option.get(0));
                Object newValue = ParameterSource.convertStringToType(option.get(1), value.getClass());
                parameters.put(option.get(0), newValue);
            } else {
                System.out.println("Specified option " + option.get(0) + " does not exist.");
            }
        }

        // The nested simulator and static analyzer parameter objects are built only after the
        // options are applied, so overrides reach them. The simulator parameter class is taken
        // from the program, so the set matching that program's simulator is built.
        parameters.put("ModelCheckerParameters.simulatorParameters",
                parameters.createParameters(entryPoint.getProgram().getSimulatorParametersClass()));
        parameters.put("ModelCheckerParameters.staticAnalyzerParameters",
                parameters.createParameters(StaticAnalyzerParameters.class));
        // The formula is set last and does not come from the defaults; when only static analysis
        // runs, main passes the empty string.
        parameters.put("ModelCheckerParameters.formula", formula);
        return parameters.createParameters(ModelCheckerParameters.class);
    }

    /**
     * Returns the contents of the file in a stringList
     */
    private static List<String> getFileAsLines(final File file) {
        Objects.requireNonNull(file);
        final List<String> strings;
        try {
            // Reads the whole file with the platform default charset; on failure the stack trace
            // is printed and the process exits.
            strings = Files.readAllLines(file.toPath(), Charset.defaultCharset());
        } catch (final IOException e) {
            System.err.println("Error in getFileAsLines, file: '" + file.toString() + "':");
            e.printStackTrace();
            printHelpAndExit();
            // This return only satisfies the compiler, which cannot see that printHelpAndExit ends
            // the JVM.
            return null;
        }

        return strings;
    }

    /**
     * Appends s n times; for n of zero or below the loop body never runs.
     */
    private static void appendN(StringBuilder builder, String s, int n) {
        for (int i = 0; i < n; i++) {
            builder.append(s);
        }
    }

    private static String prettyFormatCodePiece(final String message, final SourcePosition codePosition,
            List<String> viewRepresentation) {
        if (viewRepresentation == null) {
            viewRepresentation = getFileAsLines(new File(codePosition.getAbsolutePath()));
        }
        final StringBuilder builder = new StringBuilder();

        builder.append("  ");
        builder.append("Line ");
        builder.append(codePosition.getLine());
        if (codePosition.getEndLine() != codePosition.getLine()) {
            builder.append("-" + codePosition.getEndLine());
        }
        builder.append(", Col ");
        builder.append(codePosition.getColumn() + "-" + codePosition.getEndColumn());
        builder.append(": ");

        builder.append(message);
        builder.append(":\n");

        // Lines and columns are 1-based and endColumn is exclusive. On the first line the carets
        // are indented by column - 1. The last line stops at endColumn - 1. Lines in between are
        // underlined in full. Example: one line, column 4, endColumn 9 gives 3 spaces and
        // 9 - 1 - 3 = 5 carets. A negative count appends nothing.
        for (int line = codePosition.getLine(); line <= codePosition.getEndLine(); line++) {
            builder.append("    ");
            // Lines are 1-based, so line n is list index n - 1.
            String codeLine = viewRepresentation.get(line - 1);
            // Each tab becomes one space so that caret offsets, which count characters, line up
            // with the printed text.
            codeLine = codeLine.replaceAll("\t", " ");
            builder.append(codeLine);
            // Lines from readAllLines carry no terminator, so a newline is added; a line that
            // already ends in one does not get a second one.
            if (!codeLine.endsWith("\n")) {
                builder.append("\n");
            }
            builder.append("    ");
            int symbolCount = codeLine.length();
            if (line == codePosition.getEndLine()) {
                symbolCount = codePosition.getEndColumn() - 1;
            }
            if (line == codePosition.getLine()) {
                symbolCount -= codePosition.getColumn() - 1;
                appendN(builder, " ", codePosition.getColumn() - 1);
            }
            appendN(builder, "^", symbolCount);
            builder.append("\n");
        }

        return builder.toString();
    }

    /**
     * Returns a report of every problem in the program, grouped by source descriptor. Sources come
     * out in HashMap iteration order, which is not defined. Problems within one source are sorted
     * by position.
     */
    public static String prettyFormatCodeAnnotations(Program<?, ?> program) {
        final StringBuilder builder = new StringBuilder();
        if (program.getProblems().isEmpty()) {
            return "No Problems found!\n";
        }
        Map<SourceDescriptor, List<Problem>> problemsPerSource = new HashMap<>();
        for (Problem p : program.getProblems()) {
            // A problem whose position has no source descriptor stops here with a
            // NullPointerException instead of forming a null group.
            SourceDescriptor sd = Objects.requireNonNull(p.getSourcePosition().getSourceDescriptor());
            // The group list is created the first time a descriptor is seen; later problems with
            // an equal descriptor are appended to it.
            if (problemsPerSource.get(sd) == null) {
                problemsPerSource.put(sd, new ArrayList<>());
            }
            problemsPerSource.get(sd).add(p);
        }
        builder.append("Found Warnings:\n");
        for (Map.Entry<SourceDescriptor, List<Problem>> problemsInSource : problemsPerSource.entrySet()) {
            SourceDescriptor sd = problemsInSource.getKey();
            // For PLC programs, problems in built-in library sources, and in sources the program
            // holds no lines for, are left out of the report.
            if (program instanceof PlcProgram) {
                PlcProgram plc = (PlcProgram) program;
                if (sd instanceof SourceDescriptor.InternalLibSourceDescriptor
                        || plc.getProgramSources().get(sd) == null) {
                    // dont print problems from this source
                    continue;
                }
            }
            builder.append("In " + sd + "\n");
            Collections.sort(problemsInSource.getValue(), new Comparator<Problem>() {

                @Override
                public int compare(Problem first, Problem second) {
                    SourcePosition s1 = first.getSourcePosition();
                    SourcePosition s2 = second.getSourcePosition();
                    if (s1.getLine() < s2.getLine()) {
                        return -1;
                    }
                    if (s2.getLine() < s1.getLine()) {
                        return 1;
                    }

                    if (s1.getEndLine() < s2.getEndLine()) {
                        return -1;
                    }
                    if (s2.getEndLine() < s1.getEndLine()) {
                        return 1;
                    }

                    if (s1.getColumn() < s2.getColumn()) {
                        return -1;
                    }
                    if (s2.getColumn() < s1.getColumn()) {
                        return 1;
                    }

                    if (s1.getEndColumn() < s2.getEndColumn()) {
                        return -1;
                    }
                    if (s2.getEndColumn() < s1.getEndColumn()) {
                        return 1;
                    }

                    return 0;
                }
            });
            // The in-memory lines of this source are used when present; when get returns null,
            // prettyFormatCodePiece reads the file from disk instead.
            List<String> viewRepresentation = null;
            viewRepresentation = program.getProgramSources().get(sd);
            for (Problem p : problemsInSource.getValue()) {
                builder.append(prettyFormatCodePiece(p.getMessage(), p.getSourcePosition(), viewRepresentation));
            }
            builder.append("\n");
        }
        return builder.toString();
    }



    /**
     * Expects, in order: one or more mode words (mc, sa), the formula if mc was given, the entry
     * point name, Option-Identifier and Value pairs, then "--" and the file paths.
     */
    public static void main(String[] args) {
        // Enables assertions by default for classes the system class loader loads after this call.
        ClassLoader.getSystemClassLoader().setDefaultAssertionStatus(true);
        // Routes MessageService text to the console and shows each throwable by its message only.
        MessageService.getInstance().addMessageStream(new ConsoleMessageStream());
        MessageService.getInstance().addExceptionPresenter(t -> System.out.println(t.getMessage()));

        boolean doStaticAnalysis = false;
        boolean doModelchecking = false;
        // check parameters

        if (args.length < 3) {
            // Fewer than three arguments cannot hold a mode word, an entry point name and a file.
            printHelpAndExit();
        }

        // files
        final List<File> files = new ArrayList<>();
        // i is declared outside the loops because each parsing stage continues at the index where
        // the previous stage stopped.
        int i = 0;
        // mode flags
        for (i = 0; i < args.length; i++) {
            // Mode words may repeat and come in any order; the first other argument ends this
            // stage and is left at index i.
            if (args[i].equals("mc")) {
                doModelchecking = true;
            } else if (args[i].equals("sa")) {
                doStaticAnalysis = true;
            } else {
                break;
            }
        }

        if (!doStaticAnalysis && !doModelchecking) {
            System.out.println("Specify whether you like to run Modelchecking [mc] or Static Analysis [sa].");
            printHelpAndExit();
        }

        String formula = ""; // empty formula suites for no mc
        if (doModelchecking) {
            // The formula is the argument right after the mode words and is read only in mc mode.
            formula = args[i++];
        }
        // Entry point name
        String entrypointName = args[i];
        // options
        List<List<String>> options = new ArrayList<>();
        // Reads pairs until "--"; the bound length - 1 keeps args[i + 1] in range. Trace for "sa
        // main Opt 5 -- f.st": the entry point is at index 1, the pair (Opt, 5) is read at i = 2,
        // the loop breaks on "--" at i = 4, and the file loop starts at 5.
        for (++i; i < args.length - 1; i += 2) {
            if (args[i].equals("--")) {
                break;
            }

            List<String> option = new ArrayList<>(2);
            option.add(args[i]);
            if (args[i + 1].equals("--")) { // so specified option without
                                            // specifying a value
                System.out.println("Please specify a value for parameter " + args[i]);
                printHelpAndExit();
            } else {
                option.add(args[i + 1]);
                options.add(option);
            }
        }

        // files, skipping the "--" separator
        for (++i; i < args.length; i++) {
            files.add(new File(args[i]));
        }

        if (files.size() == 0) {
            System.out.println("Please specify a program file.");
            printHelpAndExit();
        }

        Program<?, ?> program = null;
        try {
            // All files are parsed together into one PLC program. An I/O error ends the run, and
            // so does a PlcFileException, after its offending code is printed from disk.
            program = new PlcProgram(files);
        } catch (IOException e) {
            e.printStackTrace();
            printHelpAndExit();

        } catch (PlcFileException e) {

            System.out.println(prettyFormatCodePiece(e.getMessage(), e.getSourcePosition(), null));
            printHelpAndExit();
        }
        assert program != null;

        // Resolves the name against the loaded program; null means no entry point matched.
        EntryPoint<?> entryPoint = program.findEntryPoint(entrypointName);
        if (entryPoint == null) {
            System.out.println("Could not find the specified entry point.");
            printHelpAndExit();
        }

        // The parameters are built once and shared by both modes, so every option applies to model
        // checking and static analysis alike.
        ModelCheckerParameters parameters = createModelCheckerParameters(entryPoint, formula, options);

        if (doModelchecking) {
            // When both modes are given, model checking runs here before static analysis.
            ModelCheckerController.runModelChecking(parameters, false);
        }

        if (doStaticAnalysis) {
            // The analyzer gets the nested parameter objects built in
            // createModelCheckerParameters, so options given for the simulator or the static
            // analyzer take effect here.
            StaticAnalyzer analyzer = program.createStaticAnalyzer(parameters.simulatorParameters,
                    parameters.staticAnalyzerParameters);
            try {
                // Runs the analysis and generation, then sets every boolean annotation option to
                // true before buildCodeAnnotations, so annotations are built with all options
                // enabled.
                analyzer.doStaticAnalysis();
                analyzer.runGenerateAll();
                for (Map.Entry<String, Boolean> option : analyzer.getBooleanAnnotationOptions().entrySet()) {
                    option.setValue(true);
                }
                analyzer.buildCodeAnnotations();
            } catch (InterruptedException | ReportableException e) {
                // Interruption or a reportable failure prints a short note and exits before any
                // results are printed.
                System.out.println("\nStatic analysis failed.");
                printHelpAndExit();
            }
            System.out.println("\nStatic Analysis Results:");
            // Prints the vertex results of the analyzer's program, then the problem report of the
            // loaded program.
            System.out.println(analyzer.getProgram().vertexResult.toString());
            System.out.println(prettyFormatCodeAnnotations(program));
        }

    }

}
