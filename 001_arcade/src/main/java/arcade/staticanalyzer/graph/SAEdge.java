/*
 * Models one control-flow edge of an SAGraph: its source and target vertices, an id, an optional
 * attached PLC instruction and an optional SAMarking. Edges between vertices of different function
 * subgraphs stand for calls (call vertex to callee entry) and returns (callee exit to return
 * vertex). The two lookup methods step from one of these edges to its partner through the call and
 * return vertices' local neighbours. Equality and hashing use only the endpoints.
 */
package arcade.staticanalyzer.graph;

import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.st.PlcIRInstruction;

import java.util.Optional;

/**
 * Represents a control flow edge between a source and a target node of an
 * SAGraph. These edges can contain PLC instructions, called instruction
 * wrappers.
 */
public class SAEdge {

	/**
	 * The source vertex of this edge.
	 */
	private final SAVertex source;

	/**
	 * The target vertex of this edge.
	 */
	private final SAVertex target;

	/**
	 * The instructionwrapper associated with the edge. Possibly null if the edge has no attached instruction.
	 */
	private InstructionWrapper instructionWrapper;

	/**
	 * The id of the edge.
	 */
	private final int id;

	/**
	 * Empty unless given to the second constructor or set through setMarking; getMarking on an
	 * empty marking throws NoSuchElementException.
	 */
	private Optional<SAMarking> marking;


	public SAEdge(SAVertex source, SAVertex target, int id) {
		this.source = source;
		this.target = target;
		this.instructionWrapper = null;
		this.id = id;
		this.marking = Optional.empty();
	}

	public SAEdge(SAVertex source, SAVertex target, int id, SAMarking marking) {
		this.source = source;
		this.target = target;
		this.instructionWrapper = null;
		this.id = id;
		this.marking = Optional.of(marking);
	}

	public int getId() {
		return this.id;
	}


	/**
	 * Compares the owning subgraphs by identity, so call and return edges that cross into another
	 * function give false.
	 */
	public boolean isIntraprocedural() {
		if(source.getFunction() == target.getFunction()) return true;
		return false;
	}


	public boolean hasInstruction() {
		if(instructionWrapper != null) return true;
		return false;
	}

	public void setInstruction(InstructionWrapper instr) {
		this.instructionWrapper = instr;
	}

	/**
	 * Without an attached wrapper this throws NullPointerException, so check hasInstruction first.
	 */
	public PlcIRInstruction getInstruction() {
		return instructionWrapper.getInstruction();
	}

	public InstructionWrapper getInstructionWrapper() {
		return instructionWrapper;
	}

	public SAVertex getSource() {
		return source;
	}

	public SAVertex getTarget() {
		return target;
	}

	/**
	 * On a callee-exit-to-return edge, the return vertex's first local predecessor is the call
	 * vertex; its outgoing edge into the same function as this edge's exit is the matching call
	 * edge.
	 */
	public SAEdge getCallToEntryEdgeForReturn() {
		assert (target.getType() == SAVertex.VERTEX_TYPE.RETURN && source.getType() == SAVertex.VERTEX_TYPE.EXIT);

		SAVertex callVertex = target.getLocalPredecessors().iterator().next();
		for(SAEdge e : callVertex.getOutgoingEdges()){
			if(e.target.function == this.source.function)
				return e;
		}
		throw new AssertionError("Not finding the respective return edge for a call edge should not be possible");
	}

	/**
	 * Mirror of the lookup above: the call vertex's first local successor is the return vertex,
	 * and its incoming edge from the callee's function is the matching return edge.
	 */
	public SAEdge getExitToReturnEdgeForCall() {
		assert (source.isCall() && target.getType() == SAVertex.VERTEX_TYPE.ENTRY);

		final SAVertex returnVertex = source.getLocalSuccessors().iterator().next();
		for(SAEdge e : returnVertex.getIncomingEdges()){
			if(e.source.function == this.target.function)
				return e;
		}
		throw new AssertionError("Not finding the respective return edge for a call edge should not be possible");
	}


	public static class InstructionWrapper {
		protected final PlcIRInstruction irInstruction;

		public InstructionWrapper(PlcIRInstruction instruction) {
			this.irInstruction = instruction;
		}

		public PlcIRInstruction getInstruction() {
			return this.irInstruction;
		}

		@Override
		public String toString() {
			return irInstruction.toString();
		}
	}

	public static final class BranchInstructionWrapper extends InstructionWrapper {
		private boolean isTrueBranch;

		public BranchInstructionWrapper(PlcIRInstruction instruction, boolean isTrueBranch) {
			super(instruction);
			this.isTrueBranch = isTrueBranch;
		}

		public boolean isTrueBranch() {
			return this.isTrueBranch;
		}

		/**
		 * The instruction must be a BranchUnless, or the cast throws ClassCastException; the
		 * false-branch edge carries the logically negated condition.
		 */
		public PlcOperand getCondition() {
			final PlcOperand condition = ((PlcIRInstruction.BranchUnless) irInstruction).getCondition();
			return isTrueBranch ? condition : condition.LNOT();
		}

		@Override
		public String toString() {
			return getCondition().toString();
		}
	}


	/**
	 * Id, instruction and marking are ignored, so two edges with the same endpoints are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SAEdge))
			return false;
		SAEdge e = (SAEdge) obj;
		if (!source.equals(e.source))
			return false;
		if (!target.equals(e.target))
			return false;
		return true;
	}

	/**
	 * Packs the low 16 bits of each endpoint's hash, e.g. source 0x12345 and target 0xABC give
	 * 0x0ABC2345.
	 */
	@Override
	public int hashCode() {
		return (source.hashCode() & 0x0000FFFF) | ((target.hashCode() & 0x0000FFFF) << 16);
	}


	@Override
	public String toString() {
		if(hasInstruction()) return this.id + "-" + getInstructionWrapper().toString();
		return this.id + "";
	}

	public boolean hasMarking() {
		return marking.isPresent();
	}

	public SAMarking getMarking() {
		return marking.get();
	}

	public void setMarking(SAMarking marking) {
		this.marking = Optional.of(marking);
	}

	public void clearMarking() {
		this.marking = Optional.empty();
	}

}
