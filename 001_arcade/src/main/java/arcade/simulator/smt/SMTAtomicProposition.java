/*
 * Declares an atomic proposition usable in both LTL and CTL properties, given by a variable domain
 * and Boolean pre-state and post-state terms.
 */
package arcade.simulator.smt;

import arcade.util.TemporalProperty;
import arcade.util.solvers.z3.Sort.Bool;
import arcade.util.solvers.z3.Term;

import java.util.Set;

public interface SMTAtomicProposition extends SMTTemporalProperty.LTL, SMTTemporalProperty.CTL,
		TemporalProperty.LTL.AtomicProposition, TemporalProperty.CTL.AtomicProposition {
	public Set<? extends SMTVariable<?>> domain();
	public Term<Bool> pre();
	public Term<Bool> post();
}
