package arcade.commandline;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the command line program as its users do, in a JVM of its own ({@code java -cp ...
 * arcade.commandline.Main args}), and returns what it printed.
 */
public final class MainRun {

    private MainRun() {
    }

    /** Writes a source file of the given name into a fresh temporary folder. */
    public static Path source(String name, String text) throws IOException {
        Path file = Files.createTempDirectory("arcade").resolve(name);
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Runs the given main class with the arguments; stdout and stderr together. */
    public static String runClass(String mainClass, Object... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-Djava.library.path=" + System.getProperty("java.library.path"));
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass);
        for (Object arg : args) {
            command.add(arg.toString());
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (!process.waitFor(5, TimeUnit.MINUTES)) {
            process.destroyForcibly();
        }
        return new String(output, StandardCharsets.UTF_8);
    }

    /** Runs {@code arcade.commandline.Main} with the arguments. */
    public static String run(Object... args) throws IOException, InterruptedException {
        return runClass(Main.class.getName(), args);
    }

    /** Model-checks entry point main of the file explicitly (exportMcJob false), with the extra options. */
    public static String mc(Path file, String formula, String... options) throws IOException, InterruptedException {
        Object[] args = new Object[options.length + 7];
        args[0] = "mc";
        args[1] = formula;
        args[2] = "main";
        args[3] = "PlcSimulatorParameters.exportMcJob";
        args[4] = "false";
        System.arraycopy(options, 0, args, 5, options.length);
        args[args.length - 2] = "--";
        args[args.length - 1] = file;
        return run(args);
    }
}
