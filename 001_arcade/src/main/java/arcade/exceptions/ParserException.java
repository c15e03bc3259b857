/*
 * Checked parser exception: each constructor prefixes "Parser failed: " to the message, and the
 * position-taking constructor also keeps the unprefixed message and the position, which stay null
 * otherwise. Static factories build messages for a missing child node, wrong operand types and
 * inverted bit-operator bounds, each flagged as not for the user.
 */
package arcade.exceptions;

import arcade.core.Constants;
import arcade.parser.ctl.parsetree.Labels;
import arcade.util.SourcePosition;

public class ParserException extends BaseException
{
	private static final long serialVersionUID = 8170652717699299104L;

	private String shortMessage = null;
	private SourcePosition position = null;

	public ParserException(String _message)
	{
		this(_message, true);
	}

	public ParserException(String _message, SourcePosition pos)
	{
		// Prepends the position text when a position is given, then delegates to the one-argument
		// constructor, which marks the exception as meant for the user.
		this((pos!=null ? pos.toString() + _message : _message));
		shortMessage = _message;
		position = pos;
	}

	public ParserException(String _message, Throwable _cause, boolean forUser)
	{
		super("Parser failed: " + _message, _cause, forUser);
	}

	public ParserException(String _message, boolean forUser)
	{
		super("Parser failed: " + _message, null, forUser);
	}

	public static ParserException createNoChildException(String _nodeName,
			Labels.ChildPosition _pos) {
		return new ParserException("Access to " + _pos.toString().toLowerCase()
				+ " child of node \"" + _nodeName + "\"" + _pos.toString().toLowerCase()
				+ " But child does not exist.", false);
	}

	public static final ParserException createIncorrectTypeException(String operator,
			String expectedType, String type) {
		return new ParserException("The type of the operands of \""
				+ operator + "\" is incorrect. Expected \"" + expectedType + "\", but got \"" + type +"\".", false);
	}

	public static final ParserException createBitOperatorBoundException(String nodeName,
			int lowerBound, int upperBound) {
		// Example: node "x" with lower bound 7 and upper bound 3 reports that upper bound "3" is
		// smaller than lower bound "7".
		return new ParserException("The bit operator bounds of \""
				+ nodeName + "\" are incorrect: " + Constants.NEWLINE + "Upper bound \"" +upperBound + "\" is smaller than the lower bound \"" + lowerBound + "\".", false);
	}

	public String getShortMessage() {
		return shortMessage;
	}

	public SourcePosition getPosition() {
		return position;
	}

}
