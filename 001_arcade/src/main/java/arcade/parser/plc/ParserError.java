/*
 * Defines the problems the PLC parser reports as unchecked exceptions that also implement Problem,
 * so each one can be thrown and still be handled as a Problem with a position, severity and type.
 * The base class stores the source position and the severity. Nested subclasses fix the severity
 * (FATAL, ERROR or WARNING) and the problem type (syntax or semantic), and many build their
 * message from a Token and a SourceDescriptor. Subclasses that do not override getType report
 * PARSER_SEMANTIC.
 */
package arcade.parser.plc;

import arcade.core.Problem;
import arcade.core.ProblemSeverity;
import arcade.core.ProblemType;
import arcade.parser.plc.st.node.Token;
import arcade.util.SourceDescriptor;

/**
 * All Problems that the parser reports.
 */
public abstract class ParserError extends RuntimeException implements Problem {
	private static final long serialVersionUID = -1756198200051308783L;

	/**
	 * Returned by getSourcePosition; stored exactly as given.
	 */
	private final PlcSourcePosition position;
	private final ProblemSeverity severity;

	public ParserError(ProblemSeverity severity, String msg, PlcSourcePosition pos) {
		super(msg);
		this.position = pos;
		this.severity = severity;
	}

	/**
	 * Shorthand for the common case, with severity set to ERROR.
	 */
	public ParserError(String msg, PlcSourcePosition pos) {
		this(ProblemSeverity.ERROR, msg, pos);
	}

	@Override
	public PlcSourcePosition getSourcePosition() {
		return position;
	}

	@Override
	public ProblemSeverity getSeverity() {
		return severity;
	}

	/**
	 * Default for every subclass that does not override it, so IdentifierAlreadyInUse,
	 * UnknownIdentifier and IncorrectType count as semantic problems.
	 */
	@Override
	public ProblemType getType() {
		return ProblemType.PARSER_SEMANTIC;
	}

	/**
	 * Fatal syntax problem with FATAL severity and PARSER_SYNTAX type; both nested subclasses
	 * inherit these.
	 */
	public static class SyntaxFatal extends ParserError {
		public SyntaxFatal(String msg, PlcSourcePosition pos) {
			super(ProblemSeverity.FATAL, msg, pos);
		}

		private static final long serialVersionUID = -6291065250611845862L;

		@Override
		public ProblemType getType() {
			return ProblemType.PARSER_SYNTAX;
		}

		/**
		 * Prefixes the message, so "x" becomes "internal error: x"; severity and type stay those
		 * of SyntaxFatal.
		 */
		public static class InternalError extends SyntaxFatal {
			private static final long serialVersionUID = -2326469001610919157L;

			public InternalError(String msg, PlcSourcePosition position) {
				super("internal error: " + msg, position);
			}
		}

		/**
		 * Has the same simple name and prefix as SyntaxWarning.UnsupportedError, but FATAL instead
		 * of WARNING severity, so callers must pick the right outer class.
		 */
		public static class UnsupportedError extends SyntaxFatal {
			private static final long serialVersionUID = -2326469001610919157L;

			public UnsupportedError(String msg, PlcSourcePosition position) {
				super("unsupported: " + msg, position);
			}
		}
	}

	/**
	 * Semantic problem with WARNING severity; its getType gives the same value as the base
	 * default.
	 */
	public static class SemanticWarning extends ParserError {
		private static final long serialVersionUID = -6197207599097887295L;

		public SemanticWarning(String msg, PlcSourcePosition pos) {
			super(ProblemSeverity.WARNING, msg, pos);
		}

		@Override
		public ProblemType getType() {
			return ProblemType.PARSER_SEMANTIC;
		}

		public static class SwitchCasesWarning extends SemanticWarning {
			private static final long serialVersionUID = -1263578398637047319L;

			public SwitchCasesWarning(String msg, PlcSourcePosition position) {
				super(msg, position);
			}

			/**
			 * Builds the position from the token and source descriptor, then delegates.
			 */
			public SwitchCasesWarning(String msg, Token token, SourceDescriptor sourceDescriptor) {
				this(msg, new PlcSourcePosition(sourceDescriptor, token));
			}
		}
	}

	/**
	 * Non-fatal syntax problem with ERROR severity and PARSER_SYNTAX type. The two subclasses tell
	 * the cases apart only by their class.
	 */
	public static class SyntaxError extends ParserError {
		private static final long serialVersionUID = 4119232343959091771L;

		public SyntaxError(String msg, PlcSourcePosition pos) {
			super(ProblemSeverity.ERROR, msg, pos);
		}

		@Override
		public ProblemType getType() {
			return ProblemType.PARSER_SYNTAX;
		}

		public static class SwitchSyntaxError extends SyntaxError {
			private static final long serialVersionUID = -3338320676713754908L;

			public SwitchSyntaxError(String msg, PlcSourcePosition position) {
				super(msg, position);
			}
		}

		public static class ExitContinueSyntaxError extends SyntaxError {
			private static final long serialVersionUID = -7616949031663545065L;

			public ExitContinueSyntaxError(String msg, PlcSourcePosition position) {
				super(msg, position);
			}
		}
	}

	/**
	 * Syntax problem reported with WARNING severity and not as an error.
	 */
	public static class SyntaxWarning extends ParserError {
		private static final long serialVersionUID = 573819680883150492L;

		public SyntaxWarning(String msg, PlcSourcePosition pos) {
			super(ProblemSeverity.WARNING, msg, pos);
		}

		@Override
		public ProblemType getType() {
			return ProblemType.PARSER_SYNTAX;
		}

		public static class UnsupportedError extends SyntaxWarning {
			private static final long serialVersionUID = -2326469001610919157L;

			public UnsupportedError(String msg, PlcSourcePosition position) {
				super("unsupported: " + msg, position);
			}
		}
	}

	public static class IdentifierAlreadyInUse extends ParserError {
		private static final long serialVersionUID = 8915061380358879054L;
		private PlcSourcePosition previousDefinition;

		/**
		 * The message cites the earlier definition, e.g. "Identifier 'x' already in use, previous
		 * definition at 3:5", while the reported position is the second definition.
		 * previousDefinition must be non-null, because its getters are called while the message is
		 * built.
		 */
		public IdentifierAlreadyInUse(String name, PlcSourcePosition previousDefinition,
				PlcSourcePosition secondDefinition) {
			super("Identifier '" + name + "' already in use, previous definition at "
					+ previousDefinition.getLine() + ":" + previousDefinition.getColumn(), secondDefinition);
			this.previousDefinition = previousDefinition;
		}

		/**
		 * Takes the name from the token text.
		 */
		public IdentifierAlreadyInUse(Token token, PlcSourcePosition previousDefinition,
				PlcSourcePosition secondDefinition) {
			this(token.getText(), previousDefinition, secondDefinition);
		}

		/**
		 * Gives callers the first definition; getSourcePosition holds the second one.
		 */
		public PlcSourcePosition getPreviousDefinition() {
			return previousDefinition;
		}
	}

	public static class UnknownIdentifier extends ParserError {
		private static final long serialVersionUID = 6409070236011553333L;

		public UnknownIdentifier(Token token, SourceDescriptor sourceDescriptor) {
			super("Unknown identifier '" + token.getText() + "'", new PlcSourcePosition(sourceDescriptor, token));
		}

		public UnknownIdentifier(String msg, PlcSourcePosition position) {
			super(msg, position);
		}

		/**
		 * msg is a String.format pattern filled with the token text, e.g. "Unknown type %s" with
		 * text "T" gives "Unknown type T".
		 */
		public UnknownIdentifier(String msg, Token token, SourceDescriptor sourceDescriptor) {
			super(String.format(msg, token.getText()), new PlcSourcePosition(sourceDescriptor, token));
		}
	}

	/**
	 * Fixed message; only the position varies.
	 */
	public static class TooManyParameters extends ParserError {
		private static final long serialVersionUID = 6409070236011553333L;

		public TooManyParameters(PlcSourcePosition position) {
			super("Too many parameters", position);
		}
	}

	public static class MixedParameters extends ParserError {
		private static final long serialVersionUID = 7414272706433581022L;

		public MixedParameters(PlcSourcePosition position) {
			super("Cannot mix formal and non-formal parameters", position);
		}
	}

	public static class IncorrectType extends ParserError {
		private static final long serialVersionUID = 227537565828871873L;

		public IncorrectType(String msg, PlcSourcePosition position) {
			super(msg, position);
		}

		/**
		 * For token "a", expected "number" and actual "function", the message reads "Identifier
		 * 'a' is not a number but a function".
		 */
		public IncorrectType(Token token, String expectedType, String actual, SourceDescriptor sourceDescriptor) {
			this("Identifier '" + token.getText() + "' is not a " + expectedType + " but a " + actual,
					new PlcSourcePosition(sourceDescriptor, token));
		}

		public IncorrectType(String msg, Token token, SourceDescriptor sourceDescriptor) {
			this(msg, new PlcSourcePosition(sourceDescriptor, token));
		}
	}

	public static class IncorrectStorage extends ParserError {
		private static final long serialVersionUID = -1899559238854633036L;

		public IncorrectStorage(String msg, PlcSourcePosition position) {
			super(msg, position);
		}

		/**
		 * For token "v" and expectedType "X", the message reads "Variable 'v' is not declared as
		 * X".
		 */
		public IncorrectStorage(Token token, String expectedType, SourceDescriptor sourceDescriptor) {
			this("Variable '" + token.getText() + "' is not declared as " + expectedType,
					new PlcSourcePosition(sourceDescriptor, token));
		}
	}

	public static class NotAFunctionBlock extends ParserError {
		private static final long serialVersionUID = 227537565828871873L;

		public NotAFunctionBlock(String msg, PlcSourcePosition position) {
			super(msg, position);
		}

		/**
		 * Message names the token text, with the position taken from the token.
		 */
		public NotAFunctionBlock(Token token, SourceDescriptor sourceDescriptor) {
			this("Identifier '" + token.getText() + "' is not a FUNCTION_BLOCK instance",
					new PlcSourcePosition(sourceDescriptor, token));
		}
	}

	public static class ArrayTypeSpecificationError extends ParserError {
		private static final long serialVersionUID = 5111957344100615348L;

		public ArrayTypeSpecificationError(String msg, PlcSourcePosition pos) {
			super(msg, pos);
		}

		/**
		 * Calls the base constructor directly, building the position from the token.
		 */
		public ArrayTypeSpecificationError(String msg, Token token, SourceDescriptor sourceDescriptor) {
			super(msg, new PlcSourcePosition(sourceDescriptor, token));
		}
	}

	/**
	 * ERROR-severity semantic problem whose message comes from the caller.
	 */
	public static class ConstantExpressionRequired extends ParserError {
		private static final long serialVersionUID = 5111957344100615348L;

		public ConstantExpressionRequired(String msg, PlcSourcePosition position) {
			super(msg, position);
		}
	}
}
