/*
 * Turns a single constant-literal node from the Structured Text syntax tree into a simulator
 * operand, keeping the literal's source position. The static `parse` entry point runs one visitor
 * over the node, and the matching `case…` method stores its operand in `value`. Integer, bit,
 * boolean, real and duration text is split on '#' into an optional type prefix, an optional base
 * and digits, then decoded by the static helpers. Date and time-of-day literals are printed with
 * `TreeDumper` and become zero-valued operands of their type. String literals become empty-text
 * operands.
 */
package arcade.parser.plc.st;

import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.st.analysis.DepthFirstAdapter;
import arcade.parser.plc.st.node.ABitConstant;
import arcade.parser.plc.st.node.ABoolConstant;
import arcade.parser.plc.st.node.ADateConstant;
import arcade.parser.plc.st.node.ADtConstant;
import arcade.parser.plc.st.node.ADurationConstant;
import arcade.parser.plc.st.node.AIntConstant;
import arcade.parser.plc.st.node.ANegintConstant;
import arcade.parser.plc.st.node.ANegrealConstant;
import arcade.parser.plc.st.node.ANullptrConstant;
import arcade.parser.plc.st.node.ARealConstant;
import arcade.parser.plc.st.node.AStringConstant;
import arcade.parser.plc.st.node.ATodConstant;
import arcade.parser.plc.st.node.AWstringConstant;
import arcade.parser.plc.st.node.Node;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcType;
import arcade.util.SourceDescriptor;

import java.io.PrintWriter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParseConstantLiteral extends DepthFirstAdapter {
	/**
	 * Result slot written by whichever case method matches; it stays null if the node matches none
	 * of them.
	 */
	PlcOperand.RValue value;
	SourceDescriptor sourceDescription;

	public ParseConstantLiteral(SourceDescriptor sourceDescription) {
		this.sourceDescription = sourceDescription;
	}

	/**
	 * Builds a fresh visitor per call, so no state is carried from one literal to the next.
	 */
	public static PlcOperand.RValue parse(Node node, SourceDescriptor sourceDescription) {
		ParseConstantLiteral parser = new ParseConstantLiteral(sourceDescription);
		node.apply(parser);
		return parser.getValue();
	}

	PlcOperand.RValue getValue() {
		return this.value;
	}

	/**
	 * Maps one hex digit, in either case, to its value 0–15; any other character trips the
	 * assertion when assertions are on, and otherwise returns -1.
	 */
	static int charToInt(char c) {
		switch (c) {
			case '0' -> {
				return 0;
			}
			case '1' -> {
				return 1;
			}
			case '2' -> {
				return 2;
			}
			case '3' -> {
				return 3;
			}
			case '4' -> {
				return 4;
			}
			case '5' -> {
				return 5;
			}
			case '6' -> {
				return 6;
			}
			case '7' -> {
				return 7;
			}
			case '8' -> {
				return 8;
			}
			case '9' -> {
				return 9;
			}
			case 'a', 'A' -> {
				return 10;
			}
			case 'b', 'B' -> {
				return 11;
			}
			case 'c', 'C' -> {
				return 12;
			}
			case 'd', 'D' -> {
				return 13;
			}
			case 'e', 'E' -> {
				return 14;
			}
			case 'f', 'F' -> {
				return 15;
			}
			default -> {
				assert false;
				return -1;
			}
		}
	}

	/**
	 * Accumulates digits most-significant first and skips '_' separators, so "1_000" in base 10
	 * gives 1000 and "FF" in base 16 gives 255. A leading sign is only recognised in base 10.
	 */
	public static long parseToLongWithBase(String literal, int base) {
		long result = 0;
		int start = 0;
		int sign = 1;

		if (base == 10) {
			if (literal.charAt(0) == '-') {
				sign = -1;
				start++;
			} else if (literal.charAt(0) == '+') {
				start++;
			}
		}

		for (int i = start; i < literal.length(); i++) {
			if(literal.charAt(i) != '_') {
				result *= base;
				result += charToInt(literal.charAt(i));
			}
		}

		return sign * result;
	}

	/**
	 * Any prefix other than "2", "8" or "16" (for example a type name such as "INT") falls back to
	 * base 10.
	 */
	static int toBase(String literal) {
		if (literal.equals("2")) {
			return 2;
		} else if (literal.equals("8")) {
			return 8;
		} else if (literal.equals("16")) {
			return 16;
		}
		return 10;
	}

	/**
	 * Handles three shapes: "42" is plain decimal, "16#FF" or "INT#5" is prefix plus digits, and
	 * "INT#16#FF" is type, base and digits. For "INT#5", toBase("INT") is 10, giving 5.
	 */
	public static long parseToLong(String literal) {
		String[] parts = literal.split("#");

		if (parts.length == 1) {
			return parseToLongWithBase(parts[0], 10);
		} else if (parts.length == 2) {
			return parseToLongWithBase(parts[1], toBase(parts[0]));
		} else if (parts.length == 3) {
			return parseToLongWithBase(parts[2], toBase(parts[1]));
		} else {
			assert false;
		}
		return 0;
	}

	public static double parseToDoubleDirect(String literal) {
		return Double.parseDouble(literal);
	}

	/**
	 * A leading prefix such as "REAL#" is dropped and only the digits after it are parsed, so
	 * "REAL#1.5" gives 1.5.
	 */
	public static double parseToDouble(String literal) {
		String[] parts = literal.split("#");

		if (parts.length == 1) {
			return parseToDoubleDirect(parts[0]);
		} else if (parts.length == 2) {
			return parseToDoubleDirect(parts[1]);
		} else {
			assert false;
		}
		return 0;
	}

	/**
	 * Accepts TRUE/FALSE in any case; anything else is read as binary digits, so "1" gives 1.
	 */
	static long parseBool1ToLong(String literal) {
		if (literal.equalsIgnoreCase("true")) return 1;
		if (literal.equalsIgnoreCase("false")) return 0;
		return parseToLongWithBase(literal, 2);
	}

	static long parseBoolToLong(String literal) {
		String[] parts = literal.split("#");

		if (parts.length == 1) {
			return parseBool1ToLong(parts[0]);
		} else if (parts.length == 2) {
			return parseBool1ToLong(parts[1]);
		} else {
			assert false;
		}
		return 0;
	}

	@Override
	public void caseABitConstant(ABitConstant node) {
		String text = node.getValue().getText();
		PlcType type = getTypeFromString(text);
		long v = ParseConstantLiteral.parseToLong(text);
		if (type == null) {
			this.value = new PlcOperand.Int(v, new PlcSourcePosition(sourceDescription, node.getValue()));
		} else {
			this.value = new PlcOperand.Int(v, type, new PlcSourcePosition(sourceDescription, node.getValue()));
		}
	}

	@Override
	public void caseABoolConstant(ABoolConstant node) {
		this.value = new PlcOperand.Int(parseBoolToLong(node.getValue().getText()), PlcType.fromElementaryType(PlcElementaryType.BOOL), new PlcSourcePosition(sourceDescription, node.getValue()));
	}

	/**
	 * Returns null for unprefixed text or when the prefix names a non-scalar elementary type, and
	 * the callers then take the untyped path. The prefix is upper-cased with a fixed locale so
	 * that lookup does not depend on the default locale.
	 */
	private PlcType getTypeFromString(String s) {
		String[] parts = s.split("#");
		if (parts.length == 1) {
			return null;
		} else if ((parts.length == 2) || (parts.length == 3)) {
			PlcElementaryType e = PlcElementaryType.stringToElementaryType(parts[0].toUpperCase(Locale.ENGLISH));
			if (e.isAnyScalar()) {
				return PlcType.fromElementaryType(e);
			} else {
				return null;
			}
		} else {
			assert false;
		}
		return null;
	}

	@Override
	public void caseAIntConstant(AIntConstant node) {
		String text = node.getValue().getText();
		PlcType type = getTypeFromString(text);
		long v = ParseConstantLiteral.parseToLong(text);
		if (type == null) {
			this.value = new PlcOperand.Int(v, new PlcSourcePosition(sourceDescription, node.getValue()));
		} else {
			this.value = new PlcOperand.Int(v, type, new PlcSourcePosition(sourceDescription, node.getValue()));
		}
	}

	/**
	 * Negates the magnitude parsed from the token text and never attaches a type, even when the
	 * text carries a prefix.
	 */
	@Override
	public void caseANegintConstant(ANegintConstant node) {
		this.value = new PlcOperand.Int(-ParseConstantLiteral.parseToLong(node.getValue().getText()), new PlcSourcePosition(sourceDescription, node.getValue()));
	}

	@Override
	public void caseARealConstant(ARealConstant node) {
		this.value = new PlcOperand.Real(ParseConstantLiteral.parseToDouble(node.getValue().getText()), new PlcSourcePosition(sourceDescription, node.getValue()));
	}

	@Override
	public void caseANegrealConstant(ANegrealConstant node) {
		this.value = new PlcOperand.Real(-ParseConstantLiteral.parseToDouble(node.getValue().getText()), new PlcSourcePosition(sourceDescription, node.getValue()));
	}

	/**
	 * Scales one duration component to milliseconds; "1.5" with unit "s" takes the fractional
	 * branch and gives 1500. An unknown unit asserts when assertions are on and otherwise returns
	 * -1.
	 */
	private static long convertDuration(String value, String unit) {
		long factor = 0;

		if (unit.equalsIgnoreCase("d")) {
			factor = 86400000;
		} else if (unit.equalsIgnoreCase("h")) {
			factor = 3600000;
		} else if (unit.equalsIgnoreCase("m")) {
			factor = 60000;
		} else if (unit.equalsIgnoreCase("s")) {
			factor = 1000;
		} else if (unit.equalsIgnoreCase("ms")) {
			factor = 1;
		} else {
			assert false;
			return -1;
		}

		if (value.contains(".")) {
			return (long)(factor * Double.parseDouble(value));
		} else {
			return factor * ParseConstantLiteral.parseToLongWithBase(value, 10);
		}
	}

	@Override
	public void caseADurationConstant(ADurationConstant node) {
		String literal = node.getValue().getText();

		// Underscores are removed before splitting so that they cannot break the component regex
		// below.
		literal = literal.replace("_", "");

		/*
		 * strip an optional type prefix such as T# or TIME#.
		 */
		String[] parts = literal.split("#");

		if (parts.length == 1) {
			literal = parts[0];
		} else if (parts.length == 2) {
			literal = parts[1];
		}

		// A single leading '-' negates the whole sum, so "-1h30m" is -(1h30m), not -1h plus 30m.
		long sign = 1;

		if (literal.charAt(0) == '-') {
			sign = -1;
			literal = literal.substring(1);
		}

		// Each match is a number and a run of letters; the letter run is greedy, so "500ms" yields
		// the unit "ms" rather than "m" followed by "s". For "T#1h30m" the matches (1,h) and
		// (30,m) sum to 3600000 + 1800000 = 5400000 ms.
		Pattern p = Pattern.compile("(\\d+(?:\\.\\d+)?)([a-zA-Z]+)");
		Matcher m = p.matcher(literal);

		long ms = 0;
		while (m.find()) {
			ms += ParseConstantLiteral.convertDuration(m.group(1), m.group(2));
		}

		this.value = new PlcOperand.Int(sign * ms, PlcType.fromElementaryType(PlcElementaryType.TIME), new PlcSourcePosition(sourceDescription, node.getValue()));
	}

	@Override
	public void caseATodConstant(ATodConstant node) {
		// Prints the node's subtree to standard output, then stores a TOD operand whose value is
		// 0.
		node.apply(new TreeDumper(new PrintWriter(System.out)));
		this.value = new PlcOperand.Int(0, PlcType.fromElementaryType(PlcElementaryType.TOD), new PlcSourcePosition(sourceDescription, node.getValue()));
	}

	@Override
	public void caseADateConstant(ADateConstant node) {
		node.apply(new TreeDumper(new PrintWriter(System.out)));
		this.value = new PlcOperand.Int(0, PlcType.fromElementaryType(PlcElementaryType.DATE), new PlcSourcePosition(sourceDescription, node.getValue()));
	}

	@Override
	public void caseADtConstant(ADtConstant node) {
		node.apply(new TreeDumper(new PrintWriter(System.out)));
		this.value = new PlcOperand.Int(0, PlcType.fromElementaryType(PlcElementaryType.DT), new PlcSourcePosition(sourceDescription, node.getValue()));
	}

	@Override
	public void caseAStringConstant(AStringConstant node) {
		// The token text is not read; the operand carries empty text and only the source position
		// comes from the node.
		this.value = new PlcOperand.StringOp("", new PlcSourcePosition(sourceDescription, node.getValue()));
	}

	@Override
	public void caseAWstringConstant(AWstringConstant node) {
		this.value = new PlcOperand.StringOp("", new PlcSourcePosition(sourceDescription, node.getValue()));
	}

	@Override
	public void caseANullptrConstant(ANullptrConstant node) {
		this.value = new PlcOperand.Nullptr(new PlcSourcePosition(sourceDescription, node.getValue()));
	}

}
