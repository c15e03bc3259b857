/*
 * Records an output variable that two edges may both write in one scan cycle. The problem is
 * positioned at the second edge, and its message cites the source line of the first edge.
 */
package arcade.staticanalyzer.plc.problems;

import arcade.simulator.plc.PlcVariable;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.plc.StaticAnalysisProblem;
import arcade.util.SourcePosition;

public class DoubleAccess extends StaticAnalysisProblem {
	public final SAEdge loc1;
	public final SAEdge loc2;
	public final PlcVariable var;
	
	public DoubleAccess(final SAEdge loc1, final SAEdge loc2, final PlcVariable var) {
		this.loc1 = loc1;
		// loc1 must carry an instruction because getMessage reads its source position.
		assert (this.loc1.hasInstruction()) : "loc1: " + loc1.getId() + " - " + "loc2 " + loc2.getId();
		this.loc2 = loc2;
		this.var = var;
	}

	@Override
	public String toString() {
		return "PlcDoubleAccess [loc1=" + loc1 + ", loc2=" + loc2 + ", var=" + var + "]";
	}

	@Override
	public SourcePosition getSourcePosition() {
		return loc2.getInstruction().getSourcePosition();
	}

	@Override
	public String getMessage() {
		return "Potential redefinition of output " + var.getIdentifierName() + " in one cycle, first definition at line " + loc1.getInstruction().getSourcePosition().getLine();
	}

	@Override
	public String getProblemIdentifier() {
		return "output-redef";
	}

}
