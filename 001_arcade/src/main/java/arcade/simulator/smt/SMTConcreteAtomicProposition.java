/*
 * Atomic proposition over concrete variables, holding a domain and pre-state and post-state
 * Boolean terms; equality, hashing and printing use only the pre-state term.
 */
package arcade.simulator.smt;

import arcade.util.solvers.z3.Sort;
import arcade.util.solvers.z3.Sort.Bool;
import arcade.util.solvers.z3.Term;

import java.util.Collections;
import java.util.Set;

public final class SMTConcreteAtomicProposition implements SMTAtomicProposition {

	private final Set<? extends SMTConcreteVariable<? extends Sort>> domain;
	private final Term<Bool> pre;
	private final Term<Bool> post;

	SMTConcreteAtomicProposition(
			final Set<? extends SMTConcreteVariable<? extends Sort>> domain,
			final Term<Bool> pre, final Term<Bool> post) {
		this.domain = domain;
		this.pre = pre;
		this.post = post;
	}

	@Override
	public Set<SMTConcreteVariable<?>> domain() {
		// Returns a read-only view over the stored domain set.
		return Collections.unmodifiableSet(domain);
	}

	@Override
	public Term<Bool> pre() {
		return pre;
	}

	@Override
	public Term<Bool> post() {
		return post;
	}

	@Override
	public String toString() {
		return pre.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof SMTConcreteAtomicProposition) {
			final SMTConcreteAtomicProposition other = (SMTConcreteAtomicProposition) obj;
			return pre.equals(other.pre);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return pre.hashCode();
	}
	
	
}
