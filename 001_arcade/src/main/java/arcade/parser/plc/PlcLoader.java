/*
 * Loads a PLC source file into a PlcProgram using the ST, IL, S7 or PLCopen XML reader. load first
 * classifies the file. The .fbd, .st, .exp and .xml extensions decide directly. Otherwise the file
 * is trial-parsed as ST, IL and then S7, and if all three fail, the dialects are ranked by how far
 * each parser got, with chooseFileType still honouring other extensions. load then parses the file
 * again into the caller's program with the chosen reader.
 */
package arcade.parser.plc;

import arcade.errors.ShouldNotBeReachableError;
import arcade.exceptions.PlcFileException;
import arcade.parser.plc.il.PlcILParser;
import arcade.parser.plc.s7.PlcS7Parser;
import arcade.parser.plc.st.Dialect;
import arcade.parser.plc.st.PlcSTParser;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.fbd_deprecated.FunctionBlockDiagramWrapper;
import arcade.simulator.plc.plcopen.loader.PlcOpenLoader;
import arcade.simulator.plc.plcopen.xml.PlcOpenProject;
import arcade.util.SourceDescriptor;
import arcade.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Optional;

public class PlcLoader {

    /**
     * determineFileType never yields NotAssigned, so load has no branch for it.
     */
    public enum PlcFileType {
        ST,
        IL,
        S7,
        FBD,
        NotAssigned,
        XML
    }

    /**
     * Extensions still meaningful after trial parsing win (.poe gives IL, .awl gives S7);
     * otherwise the first candidate is taken, so [ST, IL] with .txt gives ST.
     */
    private static PlcFileType chooseFileType(PlcFileType []types, String extension){
        if (extension.equalsIgnoreCase(".st")) {
            return PlcFileType.ST;
        } else if (extension.equalsIgnoreCase(".exp")) {
            return PlcFileType.ST;
        } else if (extension.equalsIgnoreCase(".poe")){
            return PlcFileType.IL;
        } else if (extension.equalsIgnoreCase(".awl")){
            return PlcFileType.S7;
        } else if (extension.equalsIgnoreCase(".xml")) {
            return PlcFileType.XML;
        }
        return types[0];
    }

    /**
     * Each check opens and reads the file again; true if either the ST or the S7 syntax check
     * accepts it.
     */
    private static boolean hasCorrectSyntax(File file) throws IOException {
        if (hasCorrectSTSyntax(file) || hasCorrectS7Syntax(file))
            return true;
        return false;
    }

    private static boolean hasCorrectSTSyntax(File file) throws IOException {
        try (FileReader reader = new FileReader(file)) {
            return PlcSTParser.hasCorrectSyntax(reader);
        }
    }

    private static boolean hasCorrectS7Syntax(File file) throws IOException {
        try (FileReader reader = new FileReader(file)) {
            return PlcS7Parser.hasCorrectSyntax(reader);
        }
    }

    private static PlcFileType determineFileType(File file,String extension) throws IOException {

        if (extension.equalsIgnoreCase(".fbd")) {
            return PlcFileType.FBD;
        } else if (extension.equalsIgnoreCase(".st")) {
            return PlcFileType.ST;
        } else if (extension.equalsIgnoreCase(".exp")) {
            return PlcFileType.ST;
        } else if (extension.equalsIgnoreCase(".xml")) {
            return PlcFileType.XML;
        }

        // Every attempt fills a fresh PlcProgram so a failed attempt leaves nothing in the next
        // one; the filled program is dropped, since load parses again into the caller's program.
        PlcProgram program = new PlcProgram();
        try {
            loadST(file, Dialect.IEC61131_2013, program);
        }catch (PlcFileException e) {
            // The failure line acts as a score: the parser that got furthest is taken as the
            // likeliest dialect.
            int stFailedInLine = e.getSourcePosition().getLine();
            try {
                program = new PlcProgram();
                loadIL(file, program);
            } catch (PlcFileException e1) {
                int ilFailedInLine = e1.getSourcePosition().getLine();
                try {
                    program = new PlcProgram();
                    loadS7(file, program);
                } catch (PlcFileException e2) {
                    int s7FailedInLine = e2.getSourcePosition().getLine();
                    int i = 0;
                    PlcFileType[] mostProbable = new PlcFileType[3];
                    // A file the ST syntax check accepts is preferred even though its full load
                    // failed; otherwise the largest failure line wins and ties add several
                    // candidates, e.g. ST at 5, IL at 5, S7 at 2 gives [ST, IL]. Slot 0 is always
                    // filled, since either a syntax check passes or some line is the largest.
                    if (hasCorrectSTSyntax(file) ||
                            (!hasCorrectSyntax(file) && (stFailedInLine >= ilFailedInLine && stFailedInLine >= s7FailedInLine))) {
                        mostProbable[i] = PlcFileType.ST;
                        i += 1;
                    }
                    if (!hasCorrectSyntax(file) && (ilFailedInLine >= stFailedInLine && ilFailedInLine >= s7FailedInLine)) {
                        mostProbable[i] = PlcFileType.IL;
                        i += 1;
                    }
                    if (hasCorrectS7Syntax(file) ||
                            (!hasCorrectSyntax(file) && (s7FailedInLine >= ilFailedInLine && s7FailedInLine >= stFailedInLine))) {
                        mostProbable[i] = PlcFileType.S7;
                        i += 1;
                    }
                    return chooseFileType(mostProbable, extension);
                }
                /* if no error occurred using loadS7 */
                return PlcFileType.S7;
            }
            /* if no error occurred using loadIL */
            return PlcFileType.IL;
        }

        /* if no error occurred using loadST */
        return PlcFileType.ST;
    }

    /**
     * Parses IL text from a reader, tagging positions with sourceDescription, without any
     * file-type detection.
     */
    public static void loadIL(Reader reader, SourceDescriptor sourceDescription, PlcProgram plc) throws IOException, PlcFileException {
        PlcILParser ilparser = new PlcILParser();
        ilparser.parseProgram(reader, sourceDescription, plc);

    }

    public static String load(File file, PlcProgram plc, Optional<Dialect> stDialect) throws IOException, PlcFileException {

        String ext = StringUtil.getExtension(file.getAbsoluteFile().getName());

        PlcFileType type = determineFileType(file, ext);

        if (type == PlcFileType.ST) {
            // Callers must supply a dialect whenever the file may be ST; an empty Optional throws
            // ShouldNotBeReachableError.
            loadST(file, stDialect.orElseThrow(ShouldNotBeReachableError::new), plc);
        } else if (type == PlcFileType.IL) {
            try {
                loadIL(file, plc);
            } catch (PlcFileException e) {
                // The failure is recorded on the program and also rethrown to the caller.
                plc.addProblem(e);
                throw e;
            }
        } else if (type == PlcFileType.S7){
            loadS7(file, plc);
        } else if (type == PlcFileType.FBD) {
            loadXml(file, plc);
        } else if (type == PlcFileType.XML) {
            loadXml(file, plc);
        }

        return file.getAbsolutePath();
    }

    private static void loadXml(File file, PlcProgram plc) throws IOException {
        // loadPlcOpen is called before the XML is deserialized through XStream and passed to
        // PlcOpenLoader; finally closes the stream even when reading throws.
        plc.loadPlcOpen();
        InputStream in = new FileInputStream(file);
        try {
            PlcOpenProject project = (PlcOpenProject) PlcOpenProject.createProjectXStream(false).fromXML(in);
            PlcOpenLoader loader = new PlcOpenLoader(plc, project);
            loader.load();
        } finally {
            in.close();
        }
    }

    private static void loadST(File file, Dialect dialect, PlcProgram plc) throws IOException, PlcFileException {
        PlcSTParser.parseProgram(file, dialect, plc);
    }

    /**
     * Reader-based ST entry point; the dialect is given explicitly instead of being detected.
     */
    public static void loadST(Reader reader, SourceDescriptor sourceDescription, Dialect dialect, PlcProgram plc) throws PlcFileException, IOException {
        PlcSTParser.parseProgram(reader, sourceDescription, dialect, plc);
        
    }

    private static void loadS7(File file, PlcProgram plc) throws IOException, PlcFileException {
        PlcS7Parser.parseProgram(file, plc);
    }

    private static void loadIL(File file, PlcProgram plc) throws PlcFileException, IOException {
        PlcILParser ilParser = new PlcILParser();
        ilParser.parseProgram(file, plc);
    }

    private static void loadFbd(File file, PlcProgram plc) throws IOException {
        plc.loadPlcOpen();
        InputStream in = new FileInputStream(file);
        try {
            FunctionBlockDiagramWrapper.createWrapperFromStream(in).generateProgram(plc, new SourceDescriptor.FileSourceDescriptor(file.getAbsolutePath()));
        } finally {
            in.close();
        }
    }
}
