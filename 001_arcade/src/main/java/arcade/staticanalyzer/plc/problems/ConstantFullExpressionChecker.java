package arcade.staticanalyzer.plc.problems;

import arcade.core.Problem;
import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.datastructures.VertexResult;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.graph.SAVertex;
import arcade.staticanalyzer.plc.PlcProgramWrapper;
import arcade.staticanalyzer.plc.StaticAnalysisProblem;
import arcade.staticanalyzer.plc.abstractDomain.AbstractionState;
import arcade.staticanalyzer.plc.core.PlcCompactOperandVisitor;
import arcade.staticanalyzer.plc.core.PlcPointerInExpressionChecker;
import arcade.util.SourcePosition;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConstantFullExpressionChecker extends LocalPropertyChecker {

	private final Map<SAVertex, SAVertex> constantBooleanExpressionVertexToTargetVertex;
	private final PlcVariable reachabilityVariable;
	private final VertexResult vertexResult;

	public ConstantFullExpressionChecker(PlcStaticAnalyzedProgram program) {
		// The program must be a PlcProgramWrapper. Throughout this checker, a state that lacks the
		// reachability variable is treated as unreachable.
		reachabilityVariable = ((PlcProgramWrapper) program.program).getReachablityVar();
		this.vertexResult = program.vertexResult;
		this.constantBooleanExpressionVertexToTargetVertex = new HashMap<SAVertex, SAVertex>();
	}

	public Map<SAVertex, SAVertex> getBranchToConstantTargetMap() {
		return Collections.unmodifiableMap(constantBooleanExpressionVertexToTargetVertex);
	}

	// TODO: We could enable the detection of constant control
	// expressions if we ignore edges which also have write accesses to global
	// variables because there the variable might be changed while executing the
	// control branches. And also remove the restriction of requiring the
	// reachability variable.

	@Override
	protected void checkInstruction(AbstractionState r, SAEdge e, List<Problem> problems,
			PlcIRInstruction.BranchUnless instruction) {
		// iterate over all outgoing edges
		// check if last ST instruction is a "BranchUnless" (i.e., check if this
		// vertex represents an IF statement)
		// check if condition only contains value types (i.e., no REF_ADDR or
		// NULL_PTR)
		// check if one of the branches is definitely unreachable
		SAEdge.BranchInstructionWrapper biw = (SAEdge.BranchInstructionWrapper) e.getInstructionWrapper();
		// A branching vertex has a true and a false edge. Only the true edge is processed, because
		// the loop below inspects both successors anyway.
		if (!biw.isTrueBranch()) {
			return;
		}

		// the vertex reaching here has multiple outgoing edges (due to control
		// flow)
		// we never saw this vertex until now --> add it to the map
		if (this.constantBooleanExpressionVertexToTargetVertex.containsKey(e.getSource())) {
			return;
		}
		// The branching vertex itself is unreachable here, so nothing is said about its condition.
		if (!r.containsVariable(reachabilityVariable)) {
			return;
		}
		
		PlcOperand condition = instruction.getCondition();

		PlcPointerInExpressionChecker pc = new PlcPointerInExpressionChecker();
		condition.accept(pc);
		// Conditions involving references or null pointers are not judged.
		if (pc.containsRefAddr()
		|| pc.containsNullPtr()) {
			return;
		}

		SAVertex trueBranchVertex = null;
		boolean trueVertexUnreachable = false;

		SAVertex falseBranchVertex = null;
		boolean falseVertexUnreachable = false;

		for (SAEdge es : e.getSource().getOutgoingEdges()) {
			SAVertex successorVertex = es.getTarget();

			// Every outgoing edge of a branching vertex is expected to carry a branch wrapper, and
			// the cast fails otherwise. Reachability is taken from the successor's
			// second-iteration result.
			SAEdge.BranchInstructionWrapper biw2 = (SAEdge.BranchInstructionWrapper) es.getInstructionWrapper();
			if (biw2.isTrueBranch()) {
				trueBranchVertex = successorVertex;
				trueVertexUnreachable = !vertexResult.getAbstractDomainAnalysisSecondIterationResult(successorVertex)
						.containsVariable(reachabilityVariable);
			} else {
				falseBranchVertex = successorVertex;
				falseVertexUnreachable = !vertexResult
						.getAbstractDomainAnalysisSecondIterationResult(successorVertex)
						.containsVariable(reachabilityVariable);
			}
		}

		if ((trueVertexUnreachable && falseVertexUnreachable)
				|| (!trueVertexUnreachable && !falseVertexUnreachable)) {
			// none or both branches are unreachable --> nothing to report
			
			// still, report if a unless case contains non-trivial Boolean parts
    		if (instruction.islastUnlessOfElselessCase()) {
    			// Intersecting with the negated condition keeps the states in which no CASE label
    			// matched. The values left there are reported as possibly unhandled.
    			AbstractionState falseState = r.intersect(condition.LNOT());
    			// problem to report all possible values abstracted to an abstract domain
    			if (!falseState.isEmpty()) {
    				printInformation(instruction, falseState, problems, instruction.getSourcePosition());
    			}
    		}
			
			return;
		} else if (trueVertexUnreachable) {
			// The map records the single reachable successor of the branching vertex.
			this.constantBooleanExpressionVertexToTargetVertex.put(e.getSource(), falseBranchVertex);

			PlcSourcePosition pos2 = instruction.getSourcePosition();
			// report if the unless contains non-trivial conditions and no
			// matching case exists
			if (instruction.islastUnlessOfElselessCase()) {
    			AbstractionState falseState = r.intersect(condition.LNOT());
    			
    			// problem to report all possible values abstracted to an abstract domain
    			printInformation(instruction, falseState, problems, pos2);
			}
			

			// don't warn if the condition has no assigned source position
			if (pos2 == null || pos2 instanceof PlcSourcePosition.NotAssigned) {
				return;
			}
			problems.add(new ConditionAlways("FALSE", pos2));
			return;
		} else {
			this.constantBooleanExpressionVertexToTargetVertex.put(e.getSource(), trueBranchVertex);

			PlcSourcePosition pos2 = instruction.getSourcePosition();
			
			if (instruction.islastUnlessOfElselessCase()) {
				// only the TRUE branch is reachable, so nothing is reported here
				return;
			}
			

			// don't warn if the condition has no assigned source position
			if (pos2 == null || pos2 instanceof PlcSourcePosition.NotAssigned) {
				return;
			}
			problems.add(new ConditionAlways("TRUE", pos2));
			return;
		}
	}

	/**
	 * Reports the values of the first variable found in the condition, as projected from the given
	 * state.
	 */
	private void printInformation(PlcIRInstruction.BranchUnless instr, AbstractionState r,
			List<Problem> problems, PlcSourcePosition pos) {
		
		// find the first variable referenced in the condition
		final PlcVariable singleVar[] = new PlcVariable[1];
    	// The search is depth-first, visiting the left operand before the right. Once a variable
    	// reference is found, the right operands of binary expressions are skipped. For (x = 1) OR
    	// (y = 2) the reported variable is x.
    	instr.getCondition().accept(new PlcCompactOperandVisitor() {
    		boolean done = false;
    		
    		@Override
    		public void visit(PlcOperand.Expression1 operand) {
    			 operand.getOperand().accept(this);
    		 }
    		
    		@Override
    		public void visit(PlcOperand.Expression2 operand) {
    			 operand.getLeftOperand().accept(this);
    			 if (!done)
    			 operand.getRightOperand().accept(this);
    		 }
    		
    		@Override
    		public void visit(PlcOperand.IntCast intCast) {
				intCast.getOperand().accept(this);
    		}
    		
    		@Override
    		public void visit(PlcOperand.VarRef operand) {
    			singleVar[0] = operand.getVar();
    			done = true;
    		}
    	});
    	
			
		AbstractValue v = r.projectToAbstractValue(singleVar[0]);
		problems.add(new NotAllValuesInUnless(v, singleVar[0].getType(), pos));
	}

	@Override
	public String getPropertyName() {
		return "Constant Expression";
	}

	public static class ConditionAlways extends StaticAnalysisProblem.Message {
		public ConditionAlways(String result, SourcePosition pos) {
			super("This expression is always evaluated to " + result, pos);
		}

		@Override
		public String getProblemIdentifier() {
			return "condition-constant";
		}
	}


	/**
	 * Warning for unless
	 */
	public static class NotAllValuesInUnless extends StaticAnalysisProblem.Message {
		/**
		 * Lists the values the abstract value allows, printed according to the variable's type.
		 */
		public NotAllValuesInUnless(AbstractValue s, PlcType type, SourcePosition pos) {
			super("Possible missing CASE label for the value(s) " + s.prettyPrintValue(type) + " and no ELSE case.",
					pos);
		}

		@Override
		public String getProblemIdentifier() {
			return "unhandled-case";
		}
	}

}
