/*
 * Decides, for each pair of consecutive line transitions in an SMT program, whether the closure
 * merges them: close returns true to merge. Each subclass delegates to one of the inherited
 * closeGraph, closeTree or closeLinear checks, or for extended basic blocks checks that the target
 * transition has a single predecessor. Every variant refuses to merge when either transition ends
 * at the encoder's entry line, so jumps back to the program start stay separate transitions.
 */
package arcade.simulator.plc.st.smt_old;

import arcade.simulator.smt.SMTConcreteClosure;
import arcade.simulator.smt.SMTContext;
import arcade.simulator.smt.SMTState;
import arcade.simulator.smt.SMTTransitionRelation;

public abstract class PlcSMTClosure extends SMTConcreteClosure {

	protected PlcSMTClosure(SMTContext context) {
		super(context);
	}
	
	/**
	 * A transition counts as a loop when its target line is PlcSMTEncoder.ENTRYLINE, the jump back
	 * to the start of the program.
	 */
	protected boolean isLoop(@SuppressWarnings("rawtypes") SMTTransitionRelation.SMTLineTransitionRelation<SMTState> transition) {
		if (transition.lineTransition().right() == PlcSMTEncoder.ENTRYLINE) {
			return true;
		}
		return false;
	}
	
	public static final class PlcSMTBasicBlockEncoding extends PlcSMTClosure {

		public PlcSMTBasicBlockEncoding(SMTContext context) {
			super(context);
		}
		
		@Override
		protected boolean close(@SuppressWarnings("rawtypes") SMTTransitionRelation.SMTLineTransitionRelation<SMTState> from, @SuppressWarnings("rawtypes") SMTTransitionRelation.SMTLineTransitionRelation<SMTState> to) {
			// Merges only when the graph check passes and neither side re-enters the entry line.
			if (closeGraph(from,to)
					&& !isLoop(from)
					&& !isLoop(to)) {
				return true;
			}
			return false;
		}
		
	}
	
	public static final class PlcSMTTreeClosure extends PlcSMTClosure {

		public PlcSMTTreeClosure(SMTContext context) {
			super(context);
		}
		
		@Override
		protected boolean close(@SuppressWarnings("rawtypes") SMTTransitionRelation.SMTLineTransitionRelation<SMTState> from, @SuppressWarnings("rawtypes") SMTTransitionRelation.SMTLineTransitionRelation<SMTState> to) {
			// Same guard as the graph variant, but uses the tree check.
			if (closeTree(from,to)
					&& !isLoop(from)
					&& !isLoop(to)) {
				return true;
			}
			return false;
		}
		
	}
	
	public static final class PlcSMTLinearClosure extends PlcSMTClosure {

		public PlcSMTLinearClosure(SMTContext context) {
			super(context);
		}
		
		@Override
		protected boolean close(@SuppressWarnings("rawtypes") SMTTransitionRelation.SMTLineTransitionRelation<SMTState> from, @SuppressWarnings("rawtypes") SMTTransitionRelation.SMTLineTransitionRelation<SMTState> to) {
			// Same guard as the graph variant, but uses the linear check.
			if (closeLinear(from,to)
					&& !isLoop(from)
					&& !isLoop(to)) {
				return true;
			}
			return false;
		}
		
	}
	
	public static final class PlcSMTExtendedBasicBlockEncoding extends PlcSMTClosure {

		public PlcSMTExtendedBasicBlockEncoding(SMTContext context) {
			super(context);
		}

		@Override
		protected boolean close(@SuppressWarnings("rawtypes") SMTTransitionRelation.SMTLineTransitionRelation<SMTState> from, @SuppressWarnings("rawtypes") SMTTransitionRelation.SMTLineTransitionRelation<SMTState> to) {
			// Merges any transition into a target with exactly one predecessor. For example, a
			// target reached from two branches is never merged, while a straight-line successor is
			// merged unless it re-enters the entry line.
			if (to.previous().size() == 1
					&& !isLoop(from) 
					&& !isLoop(to)) {
				return true;
			}
			return false;
		}
	}

}
