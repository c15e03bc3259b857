/*
 * Represents a program's transition relation as a graph of per-line relations. Each
 * SMTConcreteLineTransitionRelation holds a Boolean formula for one source/target line pair, its
 * symbol domain, the instructions it covers, and links to its predecessor and successor line
 * relations. The outer relation keeps only the set of entry line relations and the entry offset.
 * Neither class computes images, intersections or enumerations; those calls throw
 * UnsupportedOperationException. Callers therefore walk entry() and next() and read each formula()
 * directly. SMTEncoder's factory methods build both classes.
 */
package arcade.simulator.smt;

import arcade.simulator.Instruction;
import arcade.util.Pair;
import arcade.util.solvers.z3.Sort;
import arcade.util.solvers.z3.Term;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Representation of the transition relation between two sets of {@code ProgramState}s.
 * <p>
 * The intended meaning of the formula is the following:
 * {@literal
 * [[ av = av' + bz ]]_ 10 -- > 10 = {
 *   ({ (av, bz) | av = 3, bz = 7; }, { (av) | av' = 10 })
 * }}
 *
 */
public final class SMTConcreteTransitionRelation
extends AbstractSet<Pair<SMTState, SMTState>>
implements SMTTransitionRelation.SMTIntensionalTransitionRelation<SMTState> {

	/**
     * Specific transition relation between two lines.
     */
    public static final class SMTConcreteLineTransitionRelation
    extends AbstractSet<Pair<SMTState, SMTState>>
    implements SMTTransitionRelation.SMTLineTransitionRelation<SMTState>, SMTTransitionRelation.SMTIntensionalTransitionRelation<SMTState> {

		/**
		 * The source and target lines of this transition relation
		 */
		private final Pair<Integer, Integer> lineTransition;

	    /**
	     * The symbol domain of this transition relation
	     */
	    private final Set<? extends SMTConcreteVariable<?>> symbolDomain;

	    /**
	     * Control flow predecessor with their relation formulas.
	     */
	    private final Set<SMTConcreteLineTransitionRelation> previous;

	    /**
	     * Formula representing the symbolic transition between lines.
	     */
	    private final Term<Sort.Bool> formula;

	    /**
	     * Control flow next with their relation formulas.
	     */
	    private final Set<SMTConcreteLineTransitionRelation> next;

	    /**
	     * Instructions of this transition paired with their offsets.
	     */
	    private final List<? extends Pair<Integer, ? extends Instruction>> instructions;

	    /* Package level constructors */

	    SMTConcreteLineTransitionRelation(SMTContext encoder,
	    								  SMTConcreteStateDomain stateDomain,
	    								  Pair<Integer, Integer> lineTransition,
	    								  Set<? extends SMTConcreteVariable<? extends Sort>> domain,
	                                      Set<SMTConcreteLineTransitionRelation> previous,
	    								  Term<Sort.Bool> formula,
	                                      Set<SMTConcreteLineTransitionRelation> next,
	    								  List<? extends Pair<Integer,? extends Instruction>> instructions) {
    		// The previous and next sets are stored as given, not copied, so edges added to those
    		// sets after construction are visible through previous() and next().
    		this.lineTransition = lineTransition;
            this.symbolDomain = domain;
            this.previous = previous;
            this.formula = formula;
            this.next = next;
            this.instructions = instructions;
	    }

	    /* Abstract Set */

	    @Override
	    public Iterator<Pair<SMTState, SMTState>> iterator() { throw new UnsupportedOperationException("Concrete line transition relation is usually too big to enumerate"); }

	    /**
	     * AbstractCollection builds isEmpty, contains and toArray on size() or iterator(), so
	     * those inherited methods throw here as well.
	     */
	    @Override
	    public int size() { throw new UnsupportedOperationException("Concrete line transition relation is usually too big to cardinalize"); }

	    /* Abstract Line Transition Relation */

	    @Override
	    public SMTConcreteStateSet image(Set<SMTState> state) { throw new UnsupportedOperationException("There is no implementation for concrete line transition relation"); }

	    /**
	     * All image and inverse-image variants throw, so the successor or predecessor state sets
	     * must be built by the caller from formula() and the variables' pre and post constants.
	     */
	    @Override
	    public SMTConcreteStateSet inverseImage(Set<SMTState> image) { throw new UnsupportedOperationException("There is no implementation for concrete line transition relation"); }

		@Override
		public SMTConcreteStateSet image(SMTState state) { throw new UnsupportedOperationException("There is no implementation for concrete line transition relation"); }

		@Override
		public SMTConcreteStateSet inverseImage(SMTState image) { throw new UnsupportedOperationException("There is no implementation for concrete line transition relation"); }

		@Override
		public SMTConcreteStateSet image() { throw new UnsupportedOperationException("There is no implementation for concrete line transition relation"); }

		@Override
		public SMTConcreteStateSet inverseImage() { throw new UnsupportedOperationException("There is no implementation for concrete line transition relation"); }

		/**
		 * Set intersection is not available either, unlike the per-line state sets, which conjoin
		 * their formulas.
		 */
		@Override
		public Set<Pair<SMTState, SMTState>> intersection(Set<Pair<SMTState, SMTState>> set) { throw new UnsupportedOperationException("There is no implementation for concrete transition relation"); }

	    @Override
	    public Pair<Integer, Integer> lineTransition() {
	        return lineTransition;
	    }

	    @Override
	    @SuppressWarnings("rawtypes")
	    public Set<SMTConcreteVariable<?>> variables() {
			// The stored domain has a wildcard element type, and the raw-type suppression lets it
			// be wrapped as the declared return type; the view is read-only but tracks the
			// underlying set.
			return Collections.unmodifiableSet(symbolDomain);
		}

	    @Override
	    public Term<Sort.Bool> formula() {
	        return formula;
	    }

	    @Override
	    public Set<SMTConcreteLineTransitionRelation> previous() {
	        // This is a read-only view over the live set, so predecessors linked later still
	        // appear here.
	        return Collections.unmodifiableSet(previous);
	    }

	    @Override
    	public Set<SMTConcreteLineTransitionRelation> next() {
    	    return Collections.unmodifiableSet(next);
    	}

	    @Override
	    public String toString() {
	        return new StringBuilder().append("[[ line=").append(lineTransition.left()).append(" and line'=")
	        								 .append(lineTransition.right()).append(" and ").append(formula.toString()).append(" ]]").toString();
	    }

	    @Override
	    public boolean equals(Object obj) {
	        if(!(obj instanceof SMTConcreteLineTransitionRelation)) {
	            return false;
	        }

	        final SMTConcreteLineTransitionRelation other = (SMTConcreteLineTransitionRelation) obj;
	        // Only the line pair and the formula decide equality; domain, neighbours and
	        // instructions are ignored, so two relations over the same lines with equal formulas
	        // are interchangeable even if their links differ.
	        return lineTransition.equals(other.lineTransition) && formula.equals(other.formula);
	    }

	    @Override
	    public int hashCode() {
	        // The hash combines the same two fields that equals compares, which keeps the
	        // equals/hashCode contract and makes the HashSet from newSet behave consistently.
	        return lineTransition.hashCode() ^ formula.hashCode();
	    }

	    /**
	     * Lists the instructions of this transition relation.
	     *
	     * @return a list of pairs of instruction offsets and instructions
	     */
	    public List<Pair<Integer, ? extends Instruction>> instructions() {
	        // Collections.unmodifiableList accepts a list of a subtype, which is how the stored
	        // wildcard list is returned as a plain list of pairs.
	        return Collections.unmodifiableList(instructions);
	    }

	    /* Package level utils */

	    static Set<SMTConcreteLineTransitionRelation> newSet() {
	        // Membership in this HashSet uses the equals above, so adding a second relation for
	        // line pair (10, 11) with an equal formula leaves the set at one element.
	        return new HashSet<>();
	    }

	    static <V> Map<SMTConcreteLineTransitionRelation, V> newMap() {
	        return new HashMap<>();
	    }

	}

    /* Entry line transitions of this transition relation */
    private final Set<SMTConcreteLineTransitionRelation> entry;

    /**
     * Offset reported by offset(); it takes no part in equals or hashCode.
     */
    private final Integer entryOffset;

    /* Package level constructors */

    SMTConcreteTransitionRelation(Set<SMTConcreteLineTransitionRelation> entry, Integer offset) {
    	// The entry set is kept by reference, and entry() exposes it read-only.
    	this.entry = entry;
    	entryOffset = offset;
    }

    /* AbstractRelation */

    @Override
    public SMTConcreteStateSet image(Set<SMTState> state) {
    	// Like the line relations, the whole relation offers no image computation; callers work on
    	// individual line relations instead.
    	throw new UnsupportedOperationException("There is no implementation for concrete transition relation");
    }

    @Override
    public SMTConcreteStateSet inverseImage(Set<SMTState> image) {
    	throw new UnsupportedOperationException("There is no implementation for concrete transition relation");
    }

    @Override
	public SMTConcreteStateSet image(SMTState state) {
		throw new UnsupportedOperationException("There is no implementation for concrete transition relation");
	}

	@Override
	public SMTConcreteStateSet inverseImage(SMTState image) {
		throw new UnsupportedOperationException("There is no implementation for concrete transition relation");
	}

	@Override
	public SMTConcreteStateSet image() { throw new UnsupportedOperationException("There is no implementation for concrete transition relation"); }

	@Override
	public SMTConcreteStateSet inverseImage() { throw new UnsupportedOperationException("There is no implementation for concrete transition relation"); }

	@Override
	public Set<Pair<SMTState, SMTState>> intersection(Set<Pair<SMTState, SMTState>> set) { throw new UnsupportedOperationException("There is no implementation for concrete transition relation"); }

	/* Intensional Relation */

	@Override
	public Term<Sort.Bool> formula() { throw new UnsupportedOperationException("Concrete transition relation is usually too big to intensionalize (it is a big disjunction)"); }

	/**
	 * Like formula(), the combined domain is unavailable; callers read variables() on each line
	 * relation reached from entry().
	 */
	@Override
	public Set<SMTConcreteVariable<?>> variables() { throw new UnsupportedOperationException("The domain of a concrete transition relation is usually too hard to compute (need linear closure)"); }

	/* Abstract Set */

	@Override
    public Iterator<Pair<SMTState, SMTState>> iterator() { throw new UnsupportedOperationException("Concrete transition relation is usually too big to enumerate"); }

    /**
     * Because size() and iterator() throw, inherited isEmpty and contains also throw on this
     * relation.
     */
    @Override
    public int size() { throw new UnsupportedOperationException("Concrete transition relation is usually too big to cardinalize"); }

    /* Concrete Transition Relation */

    public Set<SMTConcreteLineTransitionRelation> entry() {
        // Starting point for traversal: from each entry relation, next() reaches the rest of the
        // graph.
        return Collections.unmodifiableSet(entry);
    }

    @Override
    public boolean equals(Object obj) {
    	if(!(obj instanceof SMTConcreteTransitionRelation))
    		return false;

    	SMTConcreteTransitionRelation other = (SMTConcreteTransitionRelation) obj;
    	// Equality delegates to the entry sets, which compare line relations by line pair and
    	// formula; the entry offset is not compared.
    	return entry.equals(other.entry);
    }

    @Override
	public int hashCode() {
    	return entry.hashCode();
	}

    @Override
    public String toString() {
        // Prints a fixed name only, so no formulas are rendered when the relation is logged.
        return "SMTConcreteTransitionRelation";
    }

	/**
     * @return the offset of the entry of this relation
     */
	public Integer offset() {
		// Value passed to the constructor as offset, unchanged.
		return entryOffset;
	}

}
