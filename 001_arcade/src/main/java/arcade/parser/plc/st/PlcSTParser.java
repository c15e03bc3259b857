package arcade.parser.plc.st;

import arcade.exceptions.PlcFileException;
import arcade.parser.plc.ParserError;
import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.st.lexer.Lexer;
import arcade.parser.plc.st.lexer.LexerException;
import arcade.parser.plc.st.node.AAssumeStatement;
import arcade.parser.plc.st.node.ABody;
import arcade.parser.plc.st.node.AProgramLibraryElementDeclaration;
import arcade.parser.plc.st.node.AStart;
import arcade.parser.plc.st.node.AStatementList;
import arcade.parser.plc.st.node.Node;
import arcade.parser.plc.st.node.PExpression;
import arcade.parser.plc.st.node.PStatement;
import arcade.parser.plc.st.node.Start;
import arcade.parser.plc.st.node.TEndprogram;
import arcade.parser.plc.st.node.TFunction;
import arcade.parser.plc.st.node.TFunctionblock;
import arcade.parser.plc.st.node.TIdentifier;
import arcade.parser.plc.st.node.TPragma;
import arcade.parser.plc.st.node.TProgram;
import arcade.parser.plc.st.node.Token;
import arcade.parser.plc.st.parser.Parser;
import arcade.parser.plc.st.parser.ParserException;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcUnknownType;
import arcade.simulator.plc.testgen.ProgramOrganizationUnitWithScope;
import arcade.util.SourceDescriptor;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for Structured Text program source code
 */
public class PlcSTParser {
	/**
	 * A customized lexer that handles pragmas in the form {@code {@PRAGMA_NAME ARGS}},
	 * masks dialect-specific keywords as identifiers and attaches collected pragmas
	 * to the following FUNCTION, FUNCTION_BLOCK or PROGRAM token.
	 */
	private static class STLexer extends Lexer {
		Dialect dialect;
		ArrayList<Pragma> pragmas = null;
		Map<Token, ArrayList<Pragma>> pragmaMap;
		SourceDescriptor sourceDescription;
		final int lineOffset, columnOffset;
		
		Pattern pragmaRegEx = Pattern.compile("\\{\\s*@(\\w+)\\s+(.*)\\}", Pattern.DOTALL);
		Pattern checkRegEx = Pattern.compile("(\\w+)\\s+(.*)", Pattern.DOTALL);
		
		STLexer(SourceDescriptor sourceDescription, int lineOffset, int columnOffset, Dialect dialect,
				Map<Token, ArrayList<Pragma>> pragmaMap,
				PushbackReader in) {
			super(in);
			this.dialect = dialect;
			this.pragmaMap = pragmaMap;
			this.sourceDescription = sourceDescription;
			this.lineOffset = lineOffset;
			this.columnOffset = columnOffset;
		}
		
		private Optional<Boolean> stringToBoolean(String s) {
			switch (s.toUpperCase(Locale.ENGLISH)) {
			case "TRUE": return Optional.of(true);
			case "FALSE": return Optional.of(false);
			}
			return Optional.empty(); 
		}	
		
		/**
		 * Handles the supported pragmas.
		 * 
		 * @param pragmaString The name of the pragma
		 * @param parameter The parameter of the pragma
		 * @param curLine Line of the pragma parameter
		 * @param curPos Column of the pragma parameter
		 * @return The resulting pragma object, or null if the pragma is a simple command 
		 * 	 (such as a warning off); a condition that cannot be parsed throws a syntax error
		 */
		private Pragma doPragma(String pragmaString, String parameter, int curLine, int curPos) {
			boolean checked = true;
			switch (pragmaString.toUpperCase(Locale.ENGLISH)) {
			// Falls through into CHECK with checked set to false; both share one parameter format.
			case "UNCHECKED" :
				checked = false;
				//$FALL-THROUGH$
			case "CHECK" : {
				Matcher matcher = checkRegEx.matcher(parameter);
				if (matcher.matches()) {
					String field = matcher.group(1).toUpperCase(Locale.ENGLISH);
					String condition = matcher.group(2);
					PExpression expression;
					try {
						// The nested lexer adds lineOffset to every line and columnOffset to
						// line-1 columns, both 1-based, hence the -1s. With the condition at
						// column 20, the offset is 19 here and 9 after removing the 10-char
						// "__assume (" prefix, so the condition's first char, at column 11 of the
						// wrapped text, maps back to 20.
						expression = parseExpression(condition, curLine - 1, curPos + matcher.start(2) - 1, sourceDescription, dialect);
					}
					catch (IOException | ParserException | LexerException e) {
						e.printStackTrace();
						throw new ParserError.SyntaxError("Syntax error in pragma condition: " + e.getMessage(),
								new PlcSourcePosition(sourceDescription, token));
					}
					 switch (field) {
					 case "PRECONDITION":
						 return new Pragma.PreCondition(checked, expression);
					 case "POSTCONDITION":
						 return new Pragma.PostCondition(checked, expression);
					 }
				}
				// A parameter without "FIELD condition", or with a field other than
				// PRECONDITION/POSTCONDITION, falls out to Unknown.
				break;
			}
			case "ARCADE" : {
				// Needs exactly one colon, so a value that itself contains ':' is rejected and
				// becomes Unknown.
				String[] res = parameter.split(":");
				if (res.length == 2) {
					String key = res[0].trim().toUpperCase(Locale.ENGLISH);
					String value = res[1].trim();
					switch (key) {
					case "CONTEXT-SENSITIVE": {
						Optional<Boolean> contextSensitive = stringToBoolean(value);
						if (contextSensitive.isPresent()) 
							return new Pragma.ContextSensitive(contextSensitive.get()); 
					}
					}
				}
				break;
			}
			case "DEPRECATED":
				return new Pragma.Deprecated();
			case "DIALECT":
				String[] res = parameter.split("\\s");
				if (res.length > 0) {
					Dialect newDialect = Dialect.fromString(res[0].toUpperCase(Locale.ENGLISH));
					if (newDialect != null) {
						dialect = newDialect;
						return new Pragma.SetDialect(newDialect);
					}
				}
				break;
			// These return null, so nothing is recorded, not even Unknown.
			case "ERROR": // TODO: error handling 
			case "NO_WARNING":
			case "WARNING":
				return null;
			}
			// Keeps the raw TPragma token being filtered, for names not handled above.
			return new Pragma.Unknown(token);
		}
		

		
		/**
		 * If token is a pragma, do this pragma; otherwise mask dialect keywords
		 * and attach pending pragmas to POU tokens.
		 */
		@Override
		protected void filter() throws LexerException, IOException {
			// Identifiers pass through unchanged.
			if (token instanceof TIdentifier) {

			}
			else if (token instanceof TPragma) {
				Matcher matcher = pragmaRegEx.matcher(token.getText());
				if (matcher.matches()) {
					String pragmaString = matcher.group(1);
					String parameter = matcher.group(2);
					Pragma pragma = doPragma(pragmaString, parameter, token.getLine(), token.getPos() + matcher.start(2));
					if (pragma != null) {
						if (pragmas == null) pragmas = new ArrayList<>();
						pragmas.add(pragma);
					}
				}
				token = null;
			}
			else {
				
				String text = token.getText().toUpperCase(Locale.ENGLISH);
				if (dialect.isMaskedKeyword(text)) {
					token = new TIdentifier(token.getText(), token.getLine(), token.getPos());
				}
				if (token instanceof TFunction || token instanceof TFunctionblock || token instanceof TProgram) {
					pragmaMap.put(token, pragmas);
					pragmas = null;
				}
			}
		}
		
		protected Token getToken() throws IOException, LexerException {
    	   Token token = super.getToken();
    	   int line = token.getLine();
    	   // Only the first line gets the column shift; later lines of an embedded expression keep
    	   // their own columns.
    	   if (line == 1) token.setPos(token.getPos() + columnOffset);
    	   token.setLine(line + lineOffset);
    	   return token;
       }
		 

	}

	/**
	 * Applies various tree rewriting in a given node.
	 * Note that these are not performed in {@link #rewriteTopLevelStructuredText(Start)}.
	 * @param node Node for which the rewriting is applied.
	 * @param sourceDescription Source Description for the creation of internal errors.
	 * @param errors Parser errors encountered in this node.
	 */
	public static void applyAstRewriter(Node node,  SourceDescriptor sourceDescription, Collection<ParserError> errors) {
		node.apply(new ParameterAssignmentRewriter(sourceDescription));
		node.apply(new FunctionKeywordRewriter(errors, sourceDescription));
	}
	
	public static void parseProgram(File file, Dialect dialect, PlcProgram program)
			throws PlcFileException, IOException {
		// FileReader uses the platform default charset; the reader is closed by the overload
		// below.
		parseProgram(new FileReader(file), new SourceDescriptor.FileSourceDescriptor(file.getAbsolutePath()), dialect, program);
	}
	
	/**
	 * Parses the given {@code Reader} and adds its contents to the given {@link PlcProgram}.
	 * 
	 * @param reader Reader to input ST Code.
	 * @param sourceDescription Description of file name of source code, Filename or "Internal Source" etc. for internal errors.
	 * @param dialect ST Dialect that should be parsed.
	 * @param program Program that receives the parsed source and library elements.
	 * @throws PlcFileException If a syntax error was encountered or a regular IO error occurred.
	 * @throws IOException If a IO error occurred when reading the given {@code reader}
	 */
	public static void parseProgram(Reader reader, SourceDescriptor sourceDescription, Dialect dialect, PlcProgram program)
			throws PlcFileException, IOException {
		
		
		// Reads the whole input into memory and closes the reader, so callers must not reuse it.
		char[] arr = new char[1024];
	    StringBuilder buffer = new StringBuilder();
	    int numCharsRead = 0;
	    while ((numCharsRead = reader.read(arr, 0, arr.length)) != -1)
	        buffer.append(arr, 0, numCharsRead);
	    reader.close();
	     
	    String fileText = buffer.toString();
	    // The lookbehind split keeps each line's terminator: "a\r\nb" gives ["a\r\n", "b"]. Error
	    // reporting below indexes this list by token line.
	    program.setSource(sourceDescription, new Vector<>(Arrays.asList(fileText.split("(?<=\\r?\\n)"))));

		Map<Token, ArrayList<Pragma>> pragmaMap = new HashMap<>();
			
		Parser parser = new Parser(new STLexer(sourceDescription, 0, 0, dialect, pragmaMap,
				new PushbackReader(new StringReader(fileText), 1024)));
		try {
			
			Vector<ParserError> errors = new Vector<>();
			Start start = parser.parse();
			// Runs before the rewriters and library-element passes, so bare top-level statements
			// are handled as an ordinary program.
			rewriteTopLevelStructuredText(start);
			
			
			applyAstRewriter(start, sourceDescription, errors);
			
			/* Parse the library elements */
			ParseLibraryElements p = new ParseLibraryElements(sourceDescription, program, dialect, pragmaMap, errors);
			start.apply(p);
			// Needs the first traversal done; it runs over what apply collected.
			p.pass2();
			
			program.getGlobalNamespace().forEachType(
					type -> {if (type instanceof PlcUnknownType) {
						System.out.println("unknown type " + type);
						System.out.println(((PlcUnknownType)type).createTextRepresentation());
					}});
			
			return;
		} catch (AssertionError e) {
			e.printStackTrace();
			PlcFileException ex = new PlcFileException(sourceDescription,
					"Parse error(assertion): " + e.getMessage());
			program.addProblem(ex);
			throw ex;
		} catch (ParserError e) {
			e.printStackTrace();
			program.addProblem(e);
			PlcSourcePosition position = e.getSourcePosition();
			throw new PlcFileException("Parse error: " + e.getMessage(), position);
		} catch (ParserException e) {
			PlcSourcePosition position = new PlcSourcePosition(sourceDescription, e.getToken());
			String errorMessage = e.getMessage();
			// Token lines are 1-based; the list is 0-based.
			int index =  e.getToken().getLine() - 1;
			List<String> codeLines = program.getProgramSources().get(sourceDescription);
			if (codeLines != null && index < codeLines.size()) {
				String line = codeLines.get(index);
				if (line.endsWith("\n"))
					line = line.substring(0, line.length() - 1);
				errorMessage = e.getMessage() + " in the following line: '" + line + "'";
			}
			program.addProblem(new ParserError.SyntaxError(errorMessage, position));
			throw new PlcFileException("Parse error: " + errorMessage, position);
		} catch (LexerException e) {
			// Position comes from the lexer's message text; unlike the parser branches, nothing is
			// added to the program's problems.
			PlcSourcePosition position = PlcSourcePosition.getPositionFromMessage(e.getMessage(), sourceDescription);
			throw new PlcFileException("Parse error: " + e.getMessage(), position);

		} catch (IOException e) {
			// The read error gives no location, so all position fields are zero.
			PlcSourcePosition position = new PlcSourcePosition(sourceDescription, 0, 0, 0, 0);
			throw new PlcFileException("Parse error: " + e.getMessage(), position);
		}

	}
	
	/**
	 * Parses a given expression with the given position information.
	 * This is intended to be used for parsing pragmas. 
	 * 
	 * @param expression The expression to be parsed
	 * @param lineOffset Line offset
	 * @param columnOffset Column offset for first line of expression.
	 * @param sourceDescription Description of file name of source code, Filename or "Internal Source" etc. for internal errors.
	 * @return The expression, parsed by wrapping it in a {@link AAssumeStatement} ("__assume" statement), or {@code null}.
	 * @throws ParserException 
	 * @throws LexerException 
	 * @throws IOException 
	 */
	public static PExpression parseExpression(String expression, int lineOffset, int columnOffset, SourceDescriptor sourceDescription, Dialect dialect) throws ParserException, LexerException, IOException {

		Map<Token, ArrayList<Pragma>> pragmaMap = new HashMap<>();
		String prefix = "__assume (";
        // Wrapping in an __assume statement lets the statement grammar accept a bare expression.
        expression = prefix + expression + ");";
		Parser parser = new Parser(new STLexer(sourceDescription, lineOffset, columnOffset - prefix.length(), dialect, pragmaMap,
				new PushbackReader(new StringReader(expression), 1024)));
		AStart start = (AStart)parser.parse().getPStart();
		applyAstRewriter(start, sourceDescription, new Vector<>());
				
	    // Returns null unless the wrapped text parsed to exactly one assume statement, e.g. when
	    // the condition text closes the statement early.
	    if (start.getStatement() != null && start.getStatement().size() == 1) {
	    	PStatement statement = start.getStatement().getFirst();
	    	if (statement instanceof AAssumeStatement) {
	    		AAssumeStatement astatement = (AAssumeStatement) statement;
	    		return astatement.getExpression();
	    	}
	    }
	
		return null;
		
	}

	/**
	 * Rewrites top level structured text into a user program.
	 * @param s Parsed start node.
	 */
	private static void rewriteTopLevelStructuredText(Start s) {
		AStart start = (AStart)s.getPStart();
	    // With no top-level statements, the tree is left untouched.
	    if (start.getStatement() != null && start.getStatement().size() > 0) {
			LinkedList<PStatement> statements = new LinkedList<PStatement>();
			for (PStatement statement : start.getStatement())
				statements.add((PStatement) statement.clone());
			
			ABody body = new ABody(new AStatementList(statements));
			// The synthetic program is always named PLC_PRG, placed at line 1, column 1, with no
			// variable declarations.
			AProgramLibraryElementDeclaration program = new AProgramLibraryElementDeclaration(
					new TProgram("PROGRAM"), 
					new TIdentifier("PLC_PRG",1,1), 
					new LinkedList<>(), 
					new LinkedList<>(), 
					body, 
					new TEndprogram("END_PROGRAM") 
					);
			
			LinkedList<AProgramLibraryElementDeclaration> programs = new LinkedList<AProgramLibraryElementDeclaration>();
			programs.add(program);
			start.setPrograms(programs);
			start.setStatement(new LinkedList<PStatement>());
			
			program.setBody(body);		
	    }
	}

	/**
	 * Returns whether a given program has correct structured text syntax.
	 */
	public static boolean hasCorrectSyntax(Reader reader) {
		Parser parser = new Parser(new Lexer(new PushbackReader(reader, 1024)));
		try {
			parser.parse();
			return true;
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * Uses the plain Lexer and the CODESYS dialect and skips top-level statement wrapping; errors
	 * gathered in the list are never thrown.
	 */
	public static Start parseString(String s, PlcProgram prog, ProgramOrganizationUnitWithScope pou) {
		StringReader sr = new StringReader(s);
		Parser parser = new Parser(new Lexer(new PushbackReader(sr, 1024)));
		List<ParserError> errors = new ArrayList<>();
		try {
			Start a = parser.parse();
			
				Map<Token, ArrayList<Pragma>> pragmaMap = new HashMap<>();
				
				ParseLibraryElements p = new ParseLibraryElements(new SourceDescriptor.InternalSourceDescriptor(), prog, Dialect.CODESYS, pragmaMap, errors);
				a.apply(p);
				p.pass2();
				
				
				prog.getGlobalNamespace().forEachType(
						type -> {if (type instanceof PlcUnknownType) {
							System.out.println("unknown type " + type);
							System.out.println(((PlcUnknownType)type).createTextRepresentation());
						}});
						
			
			SourceDescriptor internalSourceDescriptor = new SourceDescriptor.InternalSourceDescriptor();
			a.apply(new ParameterAssignmentRewriter(internalSourceDescriptor));
			// Enum resolution uses the scope of the given POU, so pou must be non-null.
			a.apply(new EnumRewriter(pou.getNamespaceScope(), pou));
			a.apply(new SwitchRewriter(errors, false, internalSourceDescriptor));
			a.apply(new FunctionKeywordRewriter(errors, new SourceDescriptor.InternalSourceDescriptor()));
			
			return a;
		} catch (ParserException| LexerException| IOException e){
			e.printStackTrace();
			// Parse failures surface as an AssertionError with no message; the stack trace is only
			// printed.
			throw new AssertionError();
		}
	}

	
}
