/*
 * The checker looks for calls whose callee is named "Assert" and that have at least one parameter.
 * It projects the first parameter into the abstract domain at the current state and adds an
 * "assert-violation" message, placed at that parameter, when the value could be false. Calls
 * without an assigned source position are dropped before the callee name is examined.
 */
package arcade.staticanalyzer.plc.problems;

import arcade.core.Problem;
import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.plc.StaticAnalysisProblem;
import arcade.staticanalyzer.plc.abstractDomain.AbstractionState;
import arcade.util.SourcePosition;

import java.util.List;
import java.util.Vector;

public class AssertionChecker extends LocalPropertyChecker {

	@Override
	protected void checkInstruction(AbstractionState r, SAEdge e, List<Problem> problems, PlcIRInstruction.Call call) {
		Vector<PlcOperand> params = call.getParams();
		PlcSourcePosition pos = call.getSourcePosition();
		// Calls that have no source position (null or NotAssigned) produce no message, even when
		// they are asserts.
		if (pos == null || pos instanceof PlcSourcePosition.NotAssigned) {
			return;
		}

		final String assertClauseIdentifier = "Assert";
		if (call.getCallee().getVar().getIdentifierName().equals(assertClauseIdentifier) && params.size() >= 1) {
			// we found an assert; the first parameter is the asserted expression
			PlcOperand assertion = params.get(0);
			// The report points at the asserted expression rather than at the whole call.
			pos = assertion.getSourcePosition();
			
			// check if the assertion can be violated
			checkAssertion(problems, r, assertion, pos);
		}
	}

	@Override
	public String getPropertyName() {
		return "Assertion Violation";
	}

	private static void checkAssertion(List<Problem> problems, AbstractionState vertexResult, PlcOperand assertion,
			PlcSourcePosition lineNumber) {

		AbstractValue av = vertexResult.projectToAbstractValue(assertion);

		// Only a value that could be false is reported. An assertion that the abstraction shows
		// can only be true adds nothing.
		if (av.toTernary().couldBeFalse()) {
			problems.add(new AssertionViolation(lineNumber));
		}
	}

	public static class AssertionViolation extends StaticAnalysisProblem.Message {
		public AssertionViolation(SourcePosition pos) {
			super("Possible violation of assertion", pos);
		}

		@Override
		public String getProblemIdentifier() {
			return "assert-violation";
		}
	}
}
