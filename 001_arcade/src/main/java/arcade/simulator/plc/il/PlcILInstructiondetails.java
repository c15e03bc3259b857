/*
 * Holds the parsed text of one IL program line (command, optional label, modifier, operand text
 * and its index pc among the POU's program lines) and turns it into an executable PlcILInstruction
 * through createInstruction. The subclasses Details, DetailsCall and DetailsJump cover ordinary
 * operators and standard functions, function and function-block calls, and jumps. Each
 * createInstruction rebuilds the line's display text with getViewRepresentation, finds the command
 * and operand columns in it, and counts labelled entries up to pc to derive the source line. It
 * then stores a PlcSourcePosition and switches on the operation to build the instruction. The
 * POU's program-lines vector must already hold this entry and every earlier one, since indices
 * 0..pc are read.
 */
package arcade.simulator.plc.il;

import arcade.exceptions.PlcFileException;
import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.il.Literalparser.Literalparser;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperand.LValue;
import arcade.simulator.plc.PlcOperand.Label;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.PlcVariable.StructuredVariable;
import arcade.simulator.plc.il.PlcILInstruction.*;
import arcade.simulator.plc.il.PlcILProgramOrganizationUnit.FunctionBlockIL;
import arcade.util.ArrayUtil;
import arcade.util.StringUtil;

import java.util.Vector;

/**
 * stores the necessary information of the instructions to access them during
 * their creation and their display
 * 
 */
public abstract class PlcILInstructiondetails {

	/**
	 * Operation decoded from the command text; cmdName keeps the raw text, which is needed to
	 * locate the command in the view and to read ANY_TO_ANY conversion types.
	 */
	private PlcILOperation cmd;
	private PlcILInstruction instr;
	private String cmdName;
	private String label;
	private Modifier modifier;
	/**
	 * Index of this entry in the POU's program lines; it drives the computed source line, the
	 * lookups in the program-lines vector and the prefix of error messages.
	 */
	protected int pc;
	/**
	 * Stays the internal position until a createInstruction call replaces it with the computed
	 * line and columns.
	 */
	private PlcSourcePosition sourcePosition;
	
	public PlcILInstructiondetails (String cmd, String label,
			Modifier modifier, int pc2) {
		this.cmd = PlcILOperation.transformStringIntoOp(cmd);
		cmdName = cmd;
		this.label = label;
		this.modifier = modifier;
		this.pc = pc2;
		sourcePosition = PlcSourcePosition.internalSourcePosition;
	}

	public abstract PlcILInstruction createInstruction(PlcProgram prog,
			FunctionBlockIL pou) throws PlcFileException;

	/**
	 * Always throws, so code after a call is reached only if no exception occurs; the prefix is
	 * the instruction index pc, not the source line.
	 */
	protected void instructionError (String msg) throws PlcFileException {
		throw new PlcFileException (null, "line " + pc + ": " + msg);
	}

	public PlcSourcePosition getSourcePosition () {
		return sourcePosition;
	}

	public void setSourcePosition (PlcSourcePosition sourcePosition) {
		this.sourcePosition = sourcePosition;
	}
	
	/**
	 * Splits only at the first dot and recurses on the rest, upper-casing each segment before
	 * lookup. For example, "a.b.c" looks up "A" in structure, then resolves "b.c" inside it. An
	 * unknown segment, or a remaining path under a member that is not a StructuredVariable, raises
	 * a PlcFileException.
	 */
	protected PlcVariable walkQualifiedVariable (StructuredVariable structure, String qualifiedString) throws PlcFileException {
		String[] parts = qualifiedString.split ("\\.", 2);
		PlcVariable first = structure.getMemberByName(parts[0].toUpperCase());
		if (first == null)
			instructionError ("unknown variable '" + parts[0] + "'");
		if (parts.length == 1)
			return first;
		
		if (!(first instanceof StructuredVariable))
			instructionError ("variable '" + parts[0] + "' has no members");
		
		return walkQualifiedVariable ((StructuredVariable)first, parts[1]);
	}
	
	/**
	 * returns the line of the program as a string 
	 * [label]: [command] [modifier][parameter]
	 */
	public String getViewRepresentation () {
		// An empty label means no label line is emitted; a label gets its own line above the
		// instruction, which is why callers strip the first line before searching for columns.
		String label = this.getLabel();
		String current = "";
		if (!label.isEmpty()) {
			// if there is a label
			current += "\t " + label + ":" + "\n";
		}
		// add command an parameter
		current += "\t\t " + StringUtil.leftJustify(this.getCMDName(), ' ', 8)
				+  "\t\t" + this.getModifier() + this + "\n";
		return current;
	}


	/**
	 * parses the parameter strings into operands and adds them to the given vector
	 * 
	 * @throws PlcFileException
	 */
	protected void parseOperands (PlcProgram program,
			FunctionBlockIL pou, String[] par, Vector<PlcOperand> operands) throws PlcFileException {
		// Operands are appended in the order of par, so index 0 in the vector is the first written
		// operand.
		Literalparser parser = new Literalparser();
		for (String element2 : par) {
			String element = element2;
			// The literal parser's classification decides the operand kind; text it does not
			// recognise as a literal comes back as UNKNOWN and is treated as a variable path
			// below.
			PlcElementaryType type = parser.check(element);
			// The view is rebuilt for each operand, and the label line is cut off so indexOf
			// searches only the instruction line.
			String rep = getViewRepresentation();
			if (this.getLabel() != null && !this.getLabel().equals("")) {
				rep = rep.substring(rep.indexOf('\n') + 1);
			}
			PlcILProgramOrganizationUnit ppou = (PlcILProgramOrganizationUnit) pou.getType();
			Vector<PlcILInstructiondetails> details = ppou.getProgramLines();
			// The POU's instruction view starts at the first line of its body range in the program
			// source. Each label is shown on its own line above its instruction, so the source line
			// adds one for every labelled entry at or before pc. For example, with the body at line
			// 1, pc = 2 and labels on entries 0 and 2, offset is 2 and the line is 5.
			int offset = ppou.getBodyRange().getLine() - 1;
			for (int realPc = 0; realPc <= pc; realPc++) {
				PlcILInstructiondetails detail = details.get(realPc);
				if (detail.getLabel() != null && !detail.getLabel().equals("")) {
					offset += 1;
				}
			}
			// Lines and columns are 1-based. The column is the first match of the operand text
			// on the instruction's own line of the view representation.
			PlcSourcePosition position = new PlcSourcePosition (pou.getSourcePosition().getSourceDescriptor(),
					pc + offset + 1,
					rep.indexOf(element) + 1,
					pc + offset + 1,
					rep.indexOf(element) + element.length() + 1);
			switch (type) {
			case LINT:
				// The text passes through StringUtil.removeUnderscoreAndSharp before Long.valueOf;
				// a result that is not a valid long raises NumberFormatException rather than
				// PlcFileException.
				long lvalue = Long.valueOf (StringUtil.removeUnderscoreAndSharp(element));
				operands.add(new PlcOperand.Int (lvalue, position));
				break;
			case BOOL:
				// Boolean.valueOf yields true only for "true" in any letter case, and the value is
				// stored as an Int of 1 or 0 typed BOOL.
				Boolean b = Boolean.valueOf(element);
				operands.add(new PlcOperand.Int ((b) ? 1 : 0, PlcType.fromElementaryType(PlcElementaryType.BOOL), position));
				break;
			case STRING:
				operands.add(new PlcOperand.StringOp (element, position));
				break;
			case REAL:
				Double dvalue = new Double (element);
				operands.add(new PlcOperand.Real (dvalue, position));
				break;
			case TIME:
				// Time literals become integer values typed TIME through
				// PlcElementaryType.timeValueToInt.
				operands.add(new PlcOperand.Int (PlcElementaryType.timeValueToInt (element), PlcType.fromElementaryType(PlcElementaryType.TIME), position));
				break;

			// Date, time-of-day and date-and-time literals are rejected with a PlcFileException.
			case DATE:
			case TOD:
			case DT:
				instructionError ("unsupported literal '" + element + "'");
				assert (false);
				break;
			case UNKNOWN:
				// The POU itself is the root structure, so plain names resolve to its members and
				// dotted names walk nested structured members.
				PlcVariable var = walkQualifiedVariable (pou, element);
				operands.add(new PlcOperand.VarRef (var, position));
				break;
			default:
				assert (false);
				break;
			}
		}
	}

	/**
	 * Asserts are checked only when assertions are enabled; otherwise any operands present pass
	 * through unchecked.
	 */
	protected void op0 (Vector<PlcOperand> operands) {
		assert(operands.size() == 0);
	}

	/**
	 * With the OPENBRACKET modifier a missing operand returns null without an assertion; any other
	 * wrong count trips the assertion if enabled and also returns null.
	 */
	protected PlcOperand op1 (Vector<PlcOperand> operands) {
		if (operands.size() != 1) {

			if (modifier.equals(Modifier.OPENBRACKET)) {
				return null;
			} else {
				assert (false);
			}
			return null;
		}

		return operands.get(0);
	}

	private PlcOperand op1_bool(Vector<PlcOperand> operands) {
		if (operands.size() != 1) {
			assert(false);
			return null;
		}
		if (operands.get(0).getElementaryType().isAnyInt()) {
			int b = (int)operands.get(0).asLong();
			return new PlcOperand.Int(b, PlcType.fromElementaryType(PlcElementaryType.BOOL));
		} else
			return operands.get(0);
	}

	/**
	 * Requires exactly one operand that reports itself as an lvalue, such as a variable reference;
	 * a literal here fails the assertion or yields null.
	 */
	protected LValue op1_lvalue(Vector<PlcOperand> operands) {
		if (operands.size() != 1 || !operands.get(0).isLValue()) {
			assert(false);
			return null;
		}
		
		return (LValue) operands.get(0);
	}

	protected void op2 (Vector<PlcOperand> operands) {
		assert(operands.size() == 2);
	}

	public PlcILOperation getCMD () {
		return cmd;
	}

	public String getCMDName () {
		return cmdName;
	}

	public PlcILInstruction getInstruction () {
		return instr;
	}

	public String getLabel () {
		return label;
	}

	public Modifier getModifier () {
		return modifier;
	}

	public int getInstructionOffset () {
		return pc;
	}

	public void setLabel (String label) {
		this.label = label;
	}

	/**
	 * Changing pc shifts the computed source line and the vector entries read, so it must match
	 * the entry's index before createInstruction runs.
	 */
	public void setPointer (int i) {
		pc = i;
	}
	
	
	/**
	 * parameterized details for new instructions with a list of class attributes as parameter
	 */
	
	public static class Details extends PlcILInstructiondetails {

		/**
		 * Raw operand strings; null means the line has no operands.
		 */
		String[] par;
		

		public Details (String cmd, String label, Modifier modifier,
				 String[] par, int pc2) {

			super(cmd, label, modifier, pc2);
			this.par = par;
		}

		public PlcILInstruction createInstruction (PlcProgram program, FunctionBlockIL pou) throws PlcFileException {
			Vector<PlcOperand> operands = new Vector<PlcOperand>();
			if (par != null)
				parseOperands (program, pou, par, operands);

			// Columns are 1-based: startIndex is the first match of the command name on the
			// instruction line, and the end comes either from the name length or from the last
			// operand's end column.
			String rep = getViewRepresentation();
			if (this.getLabel() != null && !this.getLabel().equals("")) {
				rep = rep.substring(rep.indexOf('\n') + 1);
			}
			int startIndex = rep.indexOf(this.getCMDName()) + 1;
			int endIndex;
			if (operands.isEmpty()) {
				// For example, "ADD" found at index 3 gives startIndex 4 and endIndex 7.
				endIndex = startIndex + this.getCMDName().length();
			} else {
				endIndex = operands.get(operands.size() - 1).getSourcePosition().getEndColumn();
			}
			PlcILProgramOrganizationUnit ppou = (PlcILProgramOrganizationUnit) pou.getType();
			Vector<PlcILInstructiondetails> details = ppou.getProgramLines();
			// Same line calculation as in parseOperands: body start line, plus pc, plus one per
			// labelled entry up to and including this one.
			int offset = ppou.getBodyRange().getLine() - 1;
			for (int realPc = 0; realPc <= pc; realPc++) {
				PlcILInstructiondetails detail = details.get(realPc);
				if (detail.getLabel() != null && !detail.getLabel().equals("")) {
					offset += 1;
				}

			}

			this.setSourcePosition(new PlcSourcePosition (pou.getSourcePosition().getSourceDescriptor(),
					pc + offset + 1,
					startIndex,
					pc + offset + 1,
					endIndex
			));
			// Each case checks the operand count it needs: op1 for one operand, op0 for none, op2
			// for two, op1_lvalue for a store target.
			switch (getCMD ()) {
			case  ADD         :
				return new Add(this, op1(operands));


			case  SUB         :
				return new Sub(this, op1(operands));
			case  MUL         :
				return new Mul(this, op1(operands));
			case  DIV         :
				return new Div(this, op1(operands));
			case  MOD         :
				return new Mod(this, op1(operands));
			case  LD          : return new Load(this, op1(operands));
			case  ST          : return new Store(this, op1_lvalue(operands));
			case  NOT         :
				op0 (operands);
				return new Not(this);
			case  AND         :
				return new And(this, op1(operands));
			case  OR          :
				return new Or(this, op1(operands));
			case  XOR         :
				return new Xor(this, op1(operands));
			case  GT          :
				return new GreaterThan(this, op1(operands));
			case  GE          :
				return new GreaterEqual(this, op1(operands));
			case  EQ          :
				return new Equals(this, op1(operands));
			case  LE          :
				return new LessEqual(this, op1(operands));
			case  LT          :
				return new LessThan(this, op1(operands));
			case  NE          :
				return new NotEqual(this, op1(operands));
			case  SHL         :
				return new ShiftLeft(this, op1(operands));
			case  SHR         :
				return new ShiftRight(this, op1(operands));
			case  ROL         :
				return new RotateLeft(this, op1(operands));
			case  ROR         :
				return new RotateRight(this, op1(operands));
			case  LDN         :
				return new LoadNegative(this, op1(operands));
			case  STN         :
				return new StoreNegative(this, op1_lvalue(operands));
			case  ANDN        :
				return new AndNot(this, op1(operands));
			case  ORN         :
				return new OrNegative(this, op1(operands));
			case  XORN        :
				return new XorNegative(this, op1(operands));
			// Jumps and calls are built by DetailsJump and DetailsCall; here they only fail the
			// assertion and fall through to return null.
			case  JMP         :
			case  JMPC        :
			case  JMPCN       :
			case  FUNCTIONCALL:
			case  CAL         :
			case  UNKNOWN     :
				assert(false);
				break;

				// standard functions
			case  S           : return new Set(this, op1_lvalue(operands));
			case  R           : return new Reset(this, op1_lvalue(operands));
			case  MOVE        :
				op0 (operands);
				return new Move(this);
			case  ABS         :
				op0 (operands);
				return new Absolute(this);
			case  SQRT        :
				op0 (operands);
				return new SquareRoot(this);
			case  LN          :
				op0 (operands);
				return new LogE(this);
			case  LOG         :
				op0 (operands);
				return new Log10(this);
			case  EXP         :
				op0 (operands);
				return new Exp(this);
			case  EXPT        :
				op0 (operands);
				return new Expt(this);
			case  SIN         :
				op0 (operands);
				return new Sin(this);
			case  COS         :
				op0 (operands);
				return new Cos(this);
			case  TAN         :
				op0 (operands);
				return new Tan(this);
			case  ASIN        :
				op0 (operands);
				return new Asin(this);
			case  ACOS        :
				op0 (operands);
				return new Acos(this);
			case  ATAN        :
				op0 (operands);
				return new Atan(this);
			// Both operands are passed in the order they were written.
			case  SEL         :
				op2 (operands);
				return new Select(this, operands.get(0), operands.get(1));
			case  MAX         : return new Max(this, op1(operands));
			case  MIN         : return new Min(this, op1(operands));
			case  LIMIT       :
				op2 (operands);
				return new Limit(this, operands.get(0), operands.get(1));
			// The whole operand vector is passed on with no count check.
			case  MUX         : return new Multiplex(this, operands);
			case  ANY_TO_ANY  : {
				op0 (operands);
				// The source and target types are taken from the command text itself, as types[0]
				// and types[1].
				PlcElementaryType[] types = PlcILOperation.getAnyToAnyParams(getCMDName());
				return new AnyToAny(this, types[0], types[1]);
			}
			case  LEN         :
				op0 (operands);
				return new Length(this);
			case  LEFT        : return new Left(this, op1(operands));
			case  RIGHT       : return new Right(this, op1(operands));
			case  MID         :
				op2 (operands);
				return new Mid(this, operands.get(0), operands.get(1));
			case  CONCAT      : return new Concatenate(this, op1(operands));
			case  INSERT      : return new Insert(this, op1(operands));
			case  DELETE      : return new Delete(this, op1(operands));
			case  REPLACE     : return new Replace(this, op1(operands));
			case  FIND        : return new Find(this, op1(operands));

			case  EMPTY        :
				op0 (operands);
				return new Empty(this);
			case  SIZEOF      :
				op0 (operands);
				return new SizeOf(this);
			case  TRUNC       :
				op0 (operands);
				return new Truncate(this);
			case  ADR         :
				op0 (operands);
				return new Address(this);
			case  NESTING     :
				op0 (operands);
				return new Nesting(this);
			case  RET         :
				op0 (operands);
				return new Return(this);
			case  RETC        :
				op0 (operands);
				return new ReturnConditional(this);
			case  RETCN       :
				op0 (operands);
				return new ReturnConditionalNegative(this);
			case  TIME       :
				op0 (operands);
				return new Time(this);



			}

			// Any operation that no case returns from ends here with null.
			return null;
		}
		
		/**
		 * Produces the operand text shown in the view, joined with ", ", where parseOperands looks
		 * up each operand's column.
		 */
		public String toString () {
			if(par == null) {
				return "";
			}
			return ArrayUtil.join(par, ", ");
		}
	}
	
	
	/**
	 * parameterized details for call instruction definitions 
	 */
	public static class DetailsCall extends PlcILInstructiondetails {

		String[] par;
		/**
		 * Name of the called function or function-block instance.
		 */
		String fun;

		
		public DetailsCall (String cmd, String label, String fun,  String[] par, int pc2) {

			// Calls never carry a modifier, so the view shows none for them.
			super(cmd, label, Modifier.NONE, pc2);

			this.par = par;
			this.fun = fun;

		}

		/**
		 * The position is computed exactly as in Details, with the last operand's end column
		 * closing the span.
		 */
		public PlcILInstruction createInstruction (PlcProgram program, FunctionBlockIL pou) throws PlcFileException {
			Vector<PlcOperand> operands = new Vector<PlcOperand>();
			if (par != null) {
				operands = new Vector<PlcOperand>();
				parseOperands (program, pou, par, operands);
			}

			String rep = getViewRepresentation();
			if (this.getLabel() != null && !this.getLabel().equals("")) {
				rep = rep.substring(rep.indexOf('\n') + 1);
			}

			PlcILProgramOrganizationUnit ppou = (PlcILProgramOrganizationUnit) pou.getType();
			Vector<PlcILInstructiondetails> details = ppou.getProgramLines();
			int offset = ppou.getBodyRange().getLine() - 1;
			for (int realPc = 0; realPc <= pc; realPc++) {
				PlcILInstructiondetails detail = details.get(realPc);
				if (detail.getLabel() != null && !detail.getLabel().equals("")) {
					offset += 1;
				}
			}
			int startIndex = rep.indexOf(this.getCMDName()) + 1;
			int endIndex;
			if (operands.isEmpty()) {
				endIndex = startIndex + this.getCMDName().length();
			} else {
				endIndex = operands.get(operands.size() - 1).getSourcePosition().getEndColumn();
			}

			this.setSourcePosition(new PlcSourcePosition (pou.getSourcePosition().getSourceDescriptor(),
					pc + offset + 1,
					startIndex,
					pc + offset + 1,
					endIndex
			));
			switch (getCMD ()) {
			// A function is referenced only by name through a Label, with no lookup in this
			// method.
			case  FUNCTIONCALL: return new FunctionCall(this, new Label (fun), operands);
			case  CAL	      :
				// The instance name is upper-cased and must name a POU member whose elementary
				// type is FUNCTIONBLOCK; either failure throws, and that throw is what makes the
				// cast below valid.
				PlcVariable var = pou.getMemberByName(fun.toUpperCase());
				if (var == null) {
					instructionError ("unknown variable '" + fun + "'");
					return null;
				}

				if(! (var.getElementaryType() == PlcElementaryType.FUNCTIONBLOCK)) {
					instructionError ("variable '" + fun + "' is not a function block");

				}

				return new Call(this, (PlcVariable.FunctionBlock) var, operands);
			default:
				// Only FUNCTIONCALL and CAL are built here; any other command fails the assertion
				// and returns null.
				assert(false);
			}

			return null;
		}

		/**
		 * For example, fun "F" with par {"A", "B"} gives "F(A, B)", and a null par gives "F()".
		 */
		public String toString () {
			return fun + "(" + (par == null ? "" : ArrayUtil.join(par, ", ")) + ")";
		}
	}

	
	/**
	 * parameterized details for jump instruction definitions 
	 */
	public static class DetailsJump extends PlcILInstructiondetails {

		/**
		 * Name of the target label, which is also the only operand text shown in the view.
		 */
		String dest;

		
		public DetailsJump (String cmd, String label,  String dest, int pc2) {

			super(cmd, label, Modifier.NONE, pc2);
			this.dest = dest;
		}


		public PlcILInstruction createInstruction (PlcProgram program, FunctionBlockIL pou) throws PlcFileException {
			
			// A negative offset means the label is not defined in the POU, which raises a
			// PlcFileException; the Label operand carries both the name and the resolved offset.
			int offset = pou.getLabelOffest (dest);
			
			if (offset < 0)
				instructionError ("Label '" + dest + "' not found.");
				
			Label operand = new Label (dest, offset);


			String rep = getViewRepresentation();
			if (this.getLabel() != null && !this.getLabel().equals("")) {
				rep = rep.substring(rep.indexOf('\n') + 1);
			}
			int startIndex = rep.indexOf(this.getCMDName()) + 1;
			// The span ends after the first match of the destination name on the instruction line.
			int endIndex = rep.indexOf(dest) + 1 + dest.length();

			// The line is counted as for the other detail types: body start, pc and one per label.
			PlcILProgramOrganizationUnit ppou = (PlcILProgramOrganizationUnit) pou.getType();
			int line = ppou.getBodyRange().getLine() + pc;
			for (int realPc = 0; realPc <= pc; realPc++) {
				// Each entry's label must be non-null, with an empty string meaning none, because
				// equals is called on it directly.
				if (!ppou.getProgramLines().get(realPc).getLabel().equals("")) {
					line += 1;
				}
			}

			this.setSourcePosition(new PlcSourcePosition (pou.getSourcePosition().getSourceDescriptor(),
					line,
					startIndex,
					line,
					endIndex
			));

			// Only the three jump kinds are built here; any other command fails the assertion and
			// returns null.
			switch (getCMD ()) {
			case  JMP   : return new Jump(this, operand );
			case  JMPC   : return new JumpConditional(this, operand );
			case  JMPCN   : return new JumpConditionalNegative(this, operand );
			default:
				assert(false);
			}

			return null;
		}

		public String toString () {
			return dest;
		}
	}
}
