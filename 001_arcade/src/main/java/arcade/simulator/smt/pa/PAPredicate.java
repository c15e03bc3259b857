package arcade.simulator.smt.pa;

import arcade.simulator.smt.SMTAtomicProposition;
import arcade.simulator.smt.SMTConcreteVariable;
import arcade.util.Pair;
import arcade.util.solvers.z3.Sort;
import arcade.util.solvers.z3.Term;

import java.util.HashSet;
import java.util.Set;

/**
 * Predicate generated from the abstraction/refinement
 */
public class PAPredicate implements SMTAtomicProposition {

	/**
	 * Precondition of the predicate
	 */
	private final Term<Sort.Bool> pre;
	
	/**
	 * Postcondition of the predicate
	 */
	private final Term<Sort.Bool> post;
	
	/**
	 * Concrete variables of the predicate
	 */
	private final Set<SMTConcreteVariable<?>> domain;
	
	/**
	 * View of the predicate
	 * If the predicate is derived from an atomic proposition if that is still correct
	 * If the predicate is manually provided a whole program view will be extracted
	 */
	private final Pair<Integer, Integer> section;
	
	/**
	 * On the concrete-level variable 
	 * @param domain Concrete variables of the predicate
	 * @param pre Condition to satisfy before the transition relation
	 * @param post Condition to satisfy after the transition relation
	 * @param section View of the predicate
	 */
	PAPredicate(Set<SMTConcreteVariable<?>> domain, Term<Sort.Bool> pre, Term<Sort.Bool> post, Pair<Integer, Integer> section) {
		// The arguments are stored as given, without copies.
		this.domain = domain;
		this.pre = pre;
		this.post = post;
		this.section = section;
	}
	
	@Override
	public Term<Sort.Bool> pre() {
		return pre;
	}

	@Override
	public Term<Sort.Bool> post() {
		return post;
	}
	
	@Override
	public Set<SMTConcreteVariable<?>> domain() {
		return domain;
	}
	
	/**
	 * Shows only the section and the precondition.
	 */
	@Override
	public String toString() {
		return "("+section.left()+" -< l -< "+section.right()+") => "+pre.toString();
	}
	
	/**
	 * Hash and equality use only the precondition and the section, so predicates differing only in
	 * post or domain count as the same predicate.
	 */
	@Override
	public int hashCode() {
		return pre.hashCode() ^ section.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof PAPredicate) {
			PAPredicate other = (PAPredicate)obj;
			if(section.equals(other.section) && pre.equals(other.pre))
				return true;
			else
				return false;
		} else
			return false;
	}
	
	public Pair<Integer, Integer> section() {
		return section;
	}
	
	/**
	 * Duplicates are removed according to the equality defined above.
	 */
	static Set<PAPredicate> newSet() {
		return new HashSet<PAPredicate>();
	}
}
