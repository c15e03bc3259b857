/*
 * Defines a boolean abstraction variable, named by its index, that pairs a pre-time and a
 * post-time solver constant with the predicate it stands for. Equality and hashing use only the
 * index and the pre constant. The static factories build sets, maps and stack sets ordered by
 * index, with ties broken by the pre constant's id, and the rest of the abstraction uses these for
 * sorted collections of variables.
 */
package arcade.simulator.smt.pa;

import arcade.simulator.smt.SMTAtomicProposition;
import arcade.simulator.smt.SMTVariable;
import arcade.util.StackSet;
import arcade.util.solvers.z3.Const;
import arcade.util.solvers.z3.Sort;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class PAAbstractVariable implements SMTVariable<Sort.Bool>, SMTAtomicProposition {

  private static final String PREFIX = "pi";

  /**
   * Orders by index first; two variables with the same index are told apart by their pre
   * constant's id.
   */
  private static final Comparator<PAAbstractVariable> INDEXORDER =
      new Comparator<PAAbstractVariable>() {

        @Override
        public int compare(final PAAbstractVariable o1, final PAAbstractVariable o2) {
          final int cmp = o1.getIndex().compareTo(o2.getIndex());
          if (cmp == 0) {
            return o1.pre().id().compareTo(o2.pre().id());
          }
          return cmp;
        }
      };

  private final Integer index;
  private final Const<Sort.Bool> pre;
  private final Const<Sort.Bool> post;
  private final PAPredicate predicate;

  PAAbstractVariable(final Integer index, final Const<Sort.Bool> pre, final Const<Sort.Bool> post,
      final PAPredicate predicate) {
    this.index = index;
    this.pre = pre;
    this.post = post;
    this.predicate = predicate;
  }

  @Override
  public Set<PAAbstractVariable> domain() {
    // A single variable is its own domain.
    return Collections.singleton(this);
  }

  @Override
  public Const<Sort.Bool> pre() {
    return pre;
  }

  @Override
  public Const<Sort.Bool> post() {
    return post;
  }

  @Override
  public Sort.Bool sort() {
    return pre.sort();
  }

  /**
   * Only the index and the pre constant decide equality; the post constant and the predicate are
   * ignored.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj instanceof PAAbstractVariable) {
      final PAAbstractVariable other = (PAAbstractVariable) obj;
      if (index.equals(other.index) && pre.equals(other.pre)) {
        return true;
      }
      return false;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Combines the same two fields as equals, so equal variables hash alike.
    return index.hashCode() ^ pre.hashCode();
  }

  @Override
  public String toString() {
    return PREFIX + index;
  }

  Integer getIndex() {
    return index;
  }

  PAPredicate getPredicate() {
    return predicate;
  }

  /**
   * These factories all use INDEXORDER, so iteration follows variable index.
   */
  static Set<PAAbstractVariable> newSet() {
    return new TreeSet<>(INDEXORDER);
  }

  static <V> Map<PAAbstractVariable, V> newMap() {
    return new TreeMap<>(INDEXORDER);
  }

  static StackSet<PAAbstractVariable> newStackSet() {
    return new StackSet.Tree<>(INDEXORDER);
  }

}
