/*
 * Reports a suggested correction as a warning-level Problem of type CORRECTION, placed at the
 * source position of the instruction it concerns.
 */
package arcade.simulator.plc.errorlocalizationRef.comparison;

import arcade.core.Problem;
import arcade.core.ProblemSeverity;
import arcade.core.ProblemType;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.util.SourcePosition;

public class CorrectionSuggestion implements Problem{

	private PlcIRInstruction ins;
	private PlcIRInstruction correction;
	private String messagePrefix;
	private String messagePostfix;
	private String instructionText;
	
	public CorrectionSuggestion(PlcIRInstruction instr, PlcIRInstruction corr, String sourceText) {
		ins = instr;
		correction = corr;
		instructionText = sourceText;
	}
	
	public void setMessagePrefix(String m) {
		messagePrefix = m;
	}

	public void setMessagePostfix(String m) {
		messagePostfix = m;
	}


	@Override
	public SourcePosition getSourcePosition() {
		return ins.getSourcePosition();
	}

	@Override
	public String getMessage() {
		// Parts are joined with single spaces: prefix "Replace", text "x := 1" and postfix "here"
		// give "Replace x := 1 here"; with no correction the text is left out, and an unset part
		// prints as "null".
		if(correction == null) return messagePrefix + " " + messagePostfix;
		return messagePrefix + " " + instructionText + " " + messagePostfix;
	}

	@Override
	public ProblemSeverity getSeverity() {
		return ProblemSeverity.WARNING;
	}

	@Override
	public ProblemType getType() {	
		return ProblemType.CORRECTION;
	}

}
