package arcade.simulator.smt;

import arcade.util.StackSet;
import arcade.util.solvers.z3.Const;
import arcade.util.solvers.z3.Sort;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Concrete implementation of a symbol. This class is splitted in two different constants
 * to represent the pre-value of a variable and the post-value of a variable.
 *
 */
public final class SMTConcreteVariable<S extends Sort> implements SMTVariable<S> {

	/**
	 * Total order comparator based on the alphabetical order of variable identifiers.
	 */
    private static final Comparator<SMTConcreteVariable<?>> ALPHABETICALORDER =
    		new Comparator<SMTConcreteVariable<?>>() {
       @Override
       public int compare(SMTConcreteVariable<?> o1, SMTConcreteVariable<?> o2) {
           // The order is by identifier first. Ties are broken by the pre constant's id, so two
           // variables with the same name but different constants stay distinct in tree sets and
           // maps.
           int cmp = o1.identifier().compareTo(o2.identifier()); // ascending in name
           if(cmp == 0) {
           	return o1.pre().id().compareTo(o2.pre().id()); // ascending in id
           }
       	return cmp;
       }
       };

    /**
     * Identifier of the variable.
     */
    private final String identifier;

    /**
     * Pre-value of the symbol. The pre-value of a symbol represents a
     * program state before the execution of an instruction, while
     * its post-value corresponds to the program state after the execution
     */
    private final Const<S> pre;

    /**
     * Post-value of the symbol. The post-value of a symbol represents a
     * program state after the execution of an instruction, while
     * its pre-value corresponds to the program state before the execution.
     */
    private final Const<S> post;

    /**
     * Constructs a variable from its identifier and its pre and post constants.
     */
    SMTConcreteVariable(String identifier, Const<S> pre, Const<S> post) {
        this.identifier = identifier;
        this.pre = pre;
        this.post = post;
        // This runs after the fields are set and only when assertions are enabled. A sort mismatch
        // otherwise goes unnoticed.
        assert pre.sort().equals(post.sort()) : "Pre and post have different sort";
    }

    public String identifier() {
        return identifier;
    }

    @Override
    public Const<S> pre() {
        return pre;
    }

    @Override
    public Const<S> post() {
        return post;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof SMTConcreteVariable)) {
            return false;
        }
        final SMTConcreteVariable<?> other = (SMTConcreteVariable<?>) obj;
        // The post constant is not part of equality.
        return identifier.equals(other.identifier) &&
        		pre.equals(other.pre);
    }

    @Override
    public int hashCode() {
        // Hashing the pre constant alone agrees with equals, since equal variables always share
        // the same pre constant.
        return pre.hashCode();
    }

    @Override
    public String toString() {
        return identifier;
    }

	@Override
	public S sort() {
		return pre.sort();
	}

	/* Package level utils */

    static <S extends Sort> Set<SMTConcreteVariable<S>> newSet() {
        // Tree-based collections use ALPHABETICALORDER instead of equals. For example, "eax" sorts
        // before "ebx", and iteration follows that order.
        return new TreeSet<>(ALPHABETICALORDER);
    }

    static <S extends Sort, V> Map<SMTConcreteVariable<S>, V> newMap() {
        return new TreeMap<>(ALPHABETICALORDER);
    }

    static <S extends Sort> StackSet<SMTConcreteVariable<S>> newStackSet() {
        return new StackSet.Tree<>(ALPHABETICALORDER);
    }

}
