/*
 * Holds the ordered list of abstract predicate variables for one predicate abstraction, together
 * with fixed arrays of the concrete variables it abstracts and a line-reachability map. Each added
 * variable gets two cached equalities (its pre and post constant equal to its predicate's pre and
 * post formula), stored at the same position as the variable. The transition relation reads these
 * equalities by index and combines them with the per-line enabled flags computed by enabledOf.
 * Variables must be added in index order through add(int, element), and public variables are kept
 * as a sorted subset.
 */
package arcade.simulator.smt.pa;

import arcade.simulator.smt.SMTConcreteVariable;
import arcade.util.Function;
import arcade.util.Pair;
import arcade.util.Views;
import arcade.util.solvers.z3.Const;
import arcade.util.solvers.z3.Context;
import arcade.util.solvers.z3.Term;
import arcade.util.solvers.z3.Term.Eq;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;

class PAAbstractSymbolDomain extends AbstractSet<PAAbstractVariable> implements List<PAAbstractVariable> {

  /**
   * Position i holds the variable whose getIndex() is i, because add asserts the index equals the
   * current size; preEqualities and postEqualities are kept aligned with these positions.
   */
  private final List<PAAbstractVariable> domain = new ArrayList<>();
  private final Set<SMTConcreteVariable<?>> concrete;
  /**
   * The four arrays share one ordering, the iteration order of the concrete set at construction
   * time. For n concrete variables, concretePrePostFree holds the pre constants at 0..n-1 and the
   * post constants at n..2n-1, so entries i and n+i belong to the same variable.
   */
  private final SMTConcreteVariable<?>[] concreteArray;
  private final Const<?>[] concretePreFree;
  private final Const<?>[] concretePostFree;
  private final Const<?>[] concretePrePostFree;

  private final List<Term.Eq> preEqualities = new ArrayList<>();
  private final List<Term.Eq> postEqualities = new ArrayList<>();

  private final Set<PAAbstractVariable> publicVariables = PAAbstractVariable.newSet();

  /**
   * Both the pre and the post constant of every concrete variable map to that variable, so
   * getConcreteVariable resolves either time frame.
   */
  private final Map<Const<?>, SMTConcreteVariable<?>> varMap = new HashMap<>();

  /**
   * Maps a line to the set of lines it reaches; reaches(from, to) also treats each line as
   * reaching itself.
   */
  private final Map<Integer, Set<Integer>> reachability;

  PAAbstractSymbolDomain(final Context context, final Set<SMTConcreteVariable<?>> concreteDomain,
      final Map<Integer, Set<Integer>> reachability) {
    this.concrete = concreteDomain;

    final int variablesNumber = concreteDomain.size();
    this.concreteArray = new SMTConcreteVariable<?>[variablesNumber];
    this.concretePreFree = new Const[variablesNumber];
    this.concretePostFree = new Const[variablesNumber];
    this.concretePrePostFree = new Const[variablesNumber * 2];

    int i = 0;
    for (final SMTConcreteVariable<?> var : concreteDomain) {
      this.concreteArray[i] = var;
      this.concretePreFree[i] = var.pre();
      this.concretePostFree[i] = var.post();
      this.concretePrePostFree[i] = var.pre();
      this.concretePrePostFree[variablesNumber + i] = var.post();
      this.varMap.put(var.pre(), var);
      this.varMap.put(var.post(), var);
      i++;
    }

    this.reachability = reachability;
  }

  @Override
  public Iterator<PAAbstractVariable> iterator() {
    return domain.iterator();
  }

  @Override
  public int size() {
    return domain.size();
  }

  @Override
  public Spliterator<PAAbstractVariable> spliterator() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void add(final int index, final PAAbstractVariable element) {
    // These assertions are checked only when assertions are enabled; without them, duplicates or
    // out-of-order indices go in silently.
    assert !domain.contains(element) : "Adding " + element + " twice in the abstract domain";
    assert element.getIndex() == size() : "Inconsistent index";

    // The equalities are inserted at the same index as the variable so that getPreEquality(i) and
    // getPostEquality(i) match get(i).
    preEqualities.add(index, new Eq(element.pre(), element.getPredicate().pre()));
    postEqualities.add(index, new Eq(element.post(), element.getPredicate().post()));
    domain.add(index, element);
  }

  @Override
  public boolean addAll(final int index, final Collection<? extends PAAbstractVariable> c) {
    throw new UnsupportedOperationException("Cannot add a collection of variables in the abstract domain. It is unsupported");
  }

  @Override
  public PAAbstractVariable get(final int index) {
    return domain.get(index);
  }

  @Override
  public int indexOf(final Object o) {
    return domain.indexOf(o);
  }

  @Override
  public int lastIndexOf(final Object o) {
    return domain.lastIndexOf(o);
  }

  @Override
  public ListIterator<PAAbstractVariable> listIterator() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ListIterator<PAAbstractVariable> listIterator(final int index) {
    throw new UnsupportedOperationException();
  }

  @Override
  public PAAbstractVariable remove(final int index) {
    throw new UnsupportedOperationException();
  }

  @Override
  public PAAbstractVariable set(final int index, final PAAbstractVariable element) {
    assert index == size() : "Can set only in the last position";
    return domain.set(index, element);
  }

  @Override
  public List<PAAbstractVariable> subList(final int fromIndex, final int toIndex) {
    return domain.subList(fromIndex, toIndex);
  }

  Eq getPreEquality(final int index) {
    return preEqualities.get(index);
  }

  Eq getPostEquality(final int index) {
    return postEqualities.get(index);
  }

  PAPredicate getPredicate(final int index) {
    return this.get(index).getPredicate();
  }

  /**
   * Returns the set given to the constructor itself, not a copy.
   */
  Set<SMTConcreteVariable<?>> concretize() {
    return concrete;
  }

  Set<PAAbstractVariable> getPublicVariables() {
    return publicVariables;
  }

  /**
   * publicVariables is a set ordered by index, so making a variable public twice has no effect.
   */
  void makePublic(final PAAbstractVariable variable) {
    assert domain.contains(variable) : "This variable is not in this domain";
    publicVariables.add(variable);
  }

  Const<?>[] getConcretePreFree() {
    return concretePreFree;
  }

  Const<?>[] getConcretePostFree() {
    return concretePostFree;
  }

  Const<?>[] getConcretePrePostFree() {
    return concretePrePostFree;
  }

  SMTConcreteVariable<?>[] getConcrete() {
    return concreteArray;
  }

  Set<PAPredicate> predicates() {
    // A live view backed by domain: its size and iteration reflect variables added later.
    return new AbstractSet<PAPredicate>() {

      @Override
      public Iterator<PAPredicate> iterator() {
        final Iterator<PAAbstractVariable> i = domain.iterator();
        return new Iterator<PAPredicate>() {

          @Override
          public void remove() {
            i.remove();
          }

          @Override
          public PAPredicate next() {
            return i.next().getPredicate();
          }

          @Override
          public boolean hasNext() {
            return i.hasNext();
          }
        };
      }

      @Override
      public int size() {
        return domain.size();
      }

    };
  }

  List<PAPredicate> predicatesList() {
    return Views.iterate(domain, new Function<PAAbstractVariable, PAPredicate>() {

      @Override
      public PAPredicate of(final PAAbstractVariable input) {
        return input.getPredicate();
      }

    });
  }

  SMTConcreteVariable<?> getConcreteVariable(final Const<?> var) {
    return varMap.get(var);
  }

  /**
   * The assertion requires an entry for from; without it enabled, an unknown from makes get return
   * null and the contains call throws.
   */
  boolean reaches(final Integer from, final Integer to) {
    assert reachability.containsKey(from);
    if (from.equals(to) || reachability.get(from).contains(to)) {
      return true;
    }
    return false;
  }

  /**
   * Returns the stored set itself, or null for a line that has no entry.
   */
  Set<Integer> reaches(final Integer from) {
    return reachability.get(from);
  }

  boolean[] enabledOf(final Integer line) {
    final boolean[] enabled = new boolean[this.size()];
    for (int i = 0; i < enabled.length; i++) {
      final Pair<Integer, Integer> section = this.getPredicate(i).section();
      enabled[i] = reaches(section.left(), line) && reaches(line, section.right());
    }
    return enabled;
  }

}
