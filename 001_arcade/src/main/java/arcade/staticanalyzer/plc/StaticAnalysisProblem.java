/*
 * Base for static-analysis problems: severity is always WARNING and type is always
 * STATIC_ANALYSIS. Two problems entail each other when their identifiers and source positions are
 * equal, which the analyzer uses to drop duplicates. Message stores a fixed text and position.
 */
package arcade.staticanalyzer.plc;

import arcade.core.Problem;
import arcade.core.ProblemSeverity;
import arcade.core.ProblemType;
import arcade.util.SourcePosition;

public abstract class StaticAnalysisProblem implements Problem
{
	@Override
	public ProblemSeverity getSeverity()
	{
		return ProblemSeverity.WARNING;
	}

	@Override
	public ProblemType getType() 
	{
		return ProblemType.STATIC_ANALYSIS;
	}
	
	public abstract String getProblemIdentifier();

	
	@Override
	public boolean isEntailedBy(Problem p)
	{
		// A problem of any other kind never entails this one.
		if(!(p instanceof StaticAnalysisProblem)) return false;
		
		// Both must match. For example, the same identifier on a different line does not count as
		// entailment.
		if(this.getProblemIdentifier().equals(((StaticAnalysisProblem)p).getProblemIdentifier()) && p.getSourcePosition().equals(this.getSourcePosition()))
		{
			return true;
		}
		return false;
	}

	public abstract static class Message extends StaticAnalysisProblem
	{
		String message;
		SourcePosition pos;
		
		public Message(String message, SourcePosition pos)
		{
			super();
			this.message = message;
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
			return message;
		}
	}
}
