/*
 * Parses S7 source into a PlcProgram. The file entry point records the raw text as lines, then the
 * reader entry point lexes and parses it and runs a fixed chain of tree passes over the result.
 * The passes print the tree, then normalise case, German mnemonics and symbolic operations, and
 * last build the program units, so each pass sees the text the earlier ones left. Any lexer,
 * parser, I/O or ParserError failure is recorded on the program as a problem and rethrown as
 * PlcFileException with a source position.
 */
package arcade.parser.plc.s7;

import arcade.exceptions.PlcFileException;
import arcade.parser.plc.ParserError;
import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.s7.lexer.Lexer;
import arcade.parser.plc.s7.lexer.LexerException;
import arcade.parser.plc.s7.node.Start;
import arcade.parser.plc.s7.parser.Parser;
import arcade.parser.plc.s7.parser.ParserException;
import arcade.simulator.plc.PlcProgram;
import arcade.util.SourceDescriptor;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.Vector;

/**
 * Primary interface to parsing an SCL file.
 */
public class PlcS7Parser
{

    /**
     * Opens the file twice, once to store its text on the program and once for the parser, because
     * the first read consumes its reader. Each reader is closed in a finally block even if its
     * step fails.
     */
    public static void parseProgram(File file, PlcProgram program)
            throws PlcFileException, IOException
    {

        SourceDescriptor.FileSourceDescriptor sd = new SourceDescriptor.FileSourceDescriptor(file.getAbsolutePath());
        FileReader sourceReader = new FileReader(file);
        try {
            program.setSource( sd, readFileAsString(sourceReader) );
        } finally {
            sourceReader.close();
        }
        FileReader parseReader = new FileReader(file);
        try {
            parseProgram(parseReader, sd, program);
        } finally {
            parseReader.close();
        }
    }

    // splits the input into lines; each line after the first starts with its preceding '\n'
    private static Vector<String> readFileAsString(Reader r) throws IOException
    {
        // For "a\nb\n" the result is "a" and "\nb", because the final lone "\n" is dropped; an
        // empty file gives an empty list.
        StringBuffer buf = new StringBuffer();
        Vector<String> res = new Vector<String>();
        int c;
        do {
            c = r.read();
            if (c != -1 ) {
                if (c == '\n') {
                    res.add(buf.toString());
                    buf = new StringBuffer();
                }
                buf.append((char)c);
            }
        } while (c != -1 );
        // A trailing line that does not end in '\n' is still kept.
        if (buf.length() > 0 && !buf.toString().equals("\n")) {
            res.add(buf.toString());
        }
        return res;
    }

    /**
     * @param reader The source to parse.
     * @param sourceDescription Describes the source for error positions.
     * @param program The PlcProgram to which the parsed program organization units are added.
     * @throws PlcFileException if the source cannot be parsed.
     */
    public static void parseProgram(Reader reader, SourceDescriptor sourceDescription, PlcProgram program)
            throws PlcFileException
    {
    
        // The 1024-character pushback buffer is the most text the lexer can push back onto the
        // reader.
        Parser parser = new Parser(
                new Lexer( new PushbackReader(reader, 1024) )
        );
    
        try {
    
            Start start = parser.parse();
    
            // Writes the raw tree, before any rewriting, to standard output on every parse.
            start.apply( new TreeDumper( new PrintWriter(System.out) ) );
            
            start.apply( new CaseRewriter() );
            
            // Must run before OperationRewriter, whose table only holds the English forms.
            start.apply( new LanguageRewriter() );
    
            start.apply( new OperationRewriter() );
    
            // Runs last, so the units are built from fully rewritten token text.
            start.apply( new ParseLibraryElements(program, sourceDescription) );
            
        } catch (ParserError e) {
    
            PlcSourcePosition position = e.getSourcePosition();
            program.addProblem( e );
            throw new PlcFileException( "Parse error: " + e.getMessage(), position);
            
        } catch (ParserException e) {
    
            // The position comes from the offending token.
            PlcSourcePosition position = new PlcSourcePosition(
                    sourceDescription,
                    e.getToken()
            );
    
            program.addProblem(
                    new ParserError.SyntaxError( e.getMessage(), position )
            );
    
            throw new PlcFileException( "Parse error: " + e.getMessage(), position );
    
        } catch (LexerException e) {
            
            // This exception carries no token, so the position is recovered from its message text.
            PlcSourcePosition position = PlcSourcePosition.getPositionFromMessage(e.getMessage(), sourceDescription);
            
            program.addProblem(
                    new ParserError.SyntaxError(e.getMessage(), position)
            );
            
            throw new PlcFileException("Parse error: " + e.getMessage(), position);
    
        } catch (IOException e) {
    
            // No location is known for a read failure, so an all-zero position is used.
            PlcSourcePosition position = new PlcSourcePosition(sourceDescription, 0, 0, 0, 0);
    
            program.addProblem(new ParserError.SyntaxError(e.getMessage(),position));
    
            throw new PlcFileException( "Parse error: " + e.getMessage(), position);
        }
    }
    
    /**
     * Checks syntax only: none of the rewriting or unit-building passes run, and any exception,
     * not only a parse error, gives false.
     */
    public static boolean hasCorrectSyntax(Reader reader) {
        
        Parser parser = new Parser(
                new Lexer(
                        new PushbackReader(reader, 1024)
                )
        );
        
        try {
            parser.parse();
        } catch (Exception e) {
            return false;
        }
    
        return true;
    }
}
