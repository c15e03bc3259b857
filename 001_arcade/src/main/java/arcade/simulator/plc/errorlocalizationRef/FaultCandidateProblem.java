/*
 * Wraps a source position as a Problem that marks that line as a fault candidate, with a fixed
 * message, warning severity and the correction problem type.
 */
package arcade.simulator.plc.errorlocalizationRef;

import arcade.core.Problem;
import arcade.core.ProblemSeverity;
import arcade.core.ProblemType;
import arcade.util.SourcePosition;

/**
 * This class reports a fault candidate line as a Problem object.
 */
public class FaultCandidateProblem implements Problem
{
    private final String FAULT_CAND_MESSAGE = "Line is an Error-Candidate";

    /**
     * Stored as given and handed back unchanged by getSourcePosition, null included.
     */
    private SourcePosition pos;

	public FaultCandidateProblem(SourcePosition pos)
	{
		this.pos = pos;
	}

	@Override
	public SourcePosition getSourcePosition()
	{
		return pos;
	}

	@Override
	public String getMessage()
	{
		return FAULT_CAND_MESSAGE;
	}

	@Override
	public ProblemSeverity getSeverity() {
		return ProblemSeverity.WARNING;
	}

	@Override
	public ProblemType getType()
	{
		return ProblemType.CORRECTION;
	}
}
