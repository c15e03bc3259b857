/*
 * Represents the abstract transition relation of a predicate abstraction without ever building it:
 * successors and concretizations are found by solver enumeration on demand. image takes a single
 * abstract state and lazily enumerates its abstract successors through ImageEnumerator.
 * intersection takes a single abstract transition and yields a set whose concretize view
 * enumerates, through Concretizator, the concrete line transitions that realize it. Both
 * enumerators walk the source state's outgoing concrete transitions, which must be sorted by line,
 * and query the solver with abstractFormula, the concrete transition formula joined to the
 * equalities of the predicates enabled before and after. All other relation operations throw
 * UnsupportedOperationException.
 */
package arcade.simulator.smt.pa;

import arcade.simulator.smt.SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation;
import arcade.simulator.smt.SMTEnumerator;
import arcade.simulator.smt.SMTFormulae.SMTTime;
import arcade.simulator.smt.SMTStateSet;
import arcade.simulator.smt.SMTStateSet.SMTExtensionalStateSet;
import arcade.simulator.smt.SMTTransitionRelation.SMTIntensionalTransitionRelation;
import arcade.util.Pair;
import arcade.util.solvers.z3.Context;
import arcade.util.solvers.z3.Model;
import arcade.util.solvers.z3.Sort;
import arcade.util.solvers.z3.Sort.Bool;
import arcade.util.solvers.z3.Term;
import arcade.util.solvers.z3.Term.And;
import arcade.util.solvers.z3.Term.Not;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;

public class PAAbstractTransitionRelation
    extends AbstractSet<Pair<PAAbstractState, PAAbstractState>>
    implements SMTIntensionalTransitionRelation<PAAbstractState> {

  private final Context context;
  private final Set<PAAbstractVariable> domain;

  /**
   * Enumerates the outgoing concrete transitions of the left state that lead to the right state's
   * line and whose abstract formula is satisfiable together with the left pre formula and the
   * right post formula.
   */
  private final class Concretizator extends
  SMTEnumerator<SMTConcreteLineTransitionRelation, SMTConcreteLineTransitionRelation> {

    private final Pair<PAAbstractState, PAAbstractState> transition;
    private final Iterator<SMTConcreteLineTransitionRelation> inputs;

    private SMTConcreteLineTransitionRelation nextInput = null;
    private SMTConcreteLineTransitionRelation currentInput = null;
    private SMTConcreteLineTransitionRelation currentOutput = null;

    Concretizator(final Pair<PAAbstractState, PAAbstractState> transition) {
      super(PAAbstractTransitionRelation.this.ctx(), "QF_BV");
      this.transition = transition;

      assert transition.left().getOutgoing() instanceof SortedSet
      && ((SortedSet<?>) transition.left().getOutgoing()).comparator().equals(PAContext.LINETRANSITIONORDER) : "The image enumerator is optimized with outgoing transitions sorted by line";

      inputs = transition.left().getOutgoing().iterator();

      // Prefetches the first transition whose target line matches the right state's line; a null
      // nextInput means no candidate is left.
      while (nextInput == null && inputs.hasNext()) {
        final SMTConcreteLineTransitionRelation next = inputs.next();
        if (next.lineTransition().right().equals(transition.right().line())) {
          nextInput = next;
        }
      }
    }

    @Override
    protected Set<Term<Sort.Bool>> knowledge() {
      final Set<Term<Sort.Bool>> knowledge = new HashSet<>();
      knowledge.add(transition.left().preFormula());
      knowledge.add(transition.right().postFormula());
      return knowledge;
    }

    @Override
    protected boolean hasInput() {
      if (nextInput != null) {
        return true;
      }
      return false;
    }

    @Override
    protected SMTConcreteLineTransitionRelation nextInput() {
      if (nextInput == null) {
        throw new NoSuchElementException();
      }
      currentInput = nextInput;
      nextInput = null;
      while (nextInput == null && inputs.hasNext()) {
        final SMTConcreteLineTransitionRelation next = inputs.next();
        if (next.lineTransition().right().equals(transition.right().line())) {
          nextInput = next;
        }
      }

      return currentInput;
    }

    @Override
    protected Set<Term<Sort.Bool>> knowledge(final SMTConcreteLineTransitionRelation input) {
      assert input == currentInput;
      return Collections.singleton(PAAbstractTransitionRelation.this.abstractFormula(
          transition.left().getDomain(),
          currentInput,
          transition.left().getEnabled(),
          transition.right().getEnabled()));
    }

    @Override
    protected Term<Sort.Bool> learn(final Model model) {
      currentOutput = currentInput;
      return PAAbstractTransitionRelation.this.ctx().TRUE;
    }

    @Override
    protected boolean hasOutput() {
      if (currentOutput != null) {
        return true;
      }
      return false;
    }

    @Override
    protected SMTConcreteLineTransitionRelation nextOutput() {
      final SMTConcreteLineTransitionRelation output = currentOutput;
      currentOutput = null;
      return output;
    }

  }

  /**
   * Enumerates the abstract successors of one state, one outgoing concrete transition at a time,
   * grouping transitions that share a target line.
   */
  private final class ImageEnumerator
      extends SMTEnumerator<SMTConcreteLineTransitionRelation, PAAbstractState> {

    private final PAAbstractState from;
    private final Iterator<SMTConcreteLineTransitionRelation> inputs;

    /**
     * The same set object is returned by knowledge(input) and then mutated: it holds the abstract
     * formula of the current transition plus the negated post formulas of every state already
     * produced for the current target line.
     */
    private Set<Term<Bool>> learned = new HashSet<>();

    private Integer currentPostLine = null;
    private Set<SMTConcreteLineTransitionRelation> currentOutgoing = null;
    private Term<Bool> currentAbstractInput = null;
    private PAAbstractState currentOutput = null;
    private boolean[] currentPostEnabled = null;

    ImageEnumerator(final PAAbstractState from) {
      super(PAAbstractTransitionRelation.this.ctx(), "QF_BV");
      this.from = from;

      assert from.getOutgoing() instanceof SortedSet
      && ((SortedSet<?>) from.getOutgoing()).comparator().equals(PAContext.LINETRANSITIONORDER) : "The image enumerator is optimized with outgoing transitions sorted by line";

      inputs = from.getOutgoing().iterator();
    }

    @Override
    protected Set<Term<Bool>> knowledge() {
      return Collections.singleton(from.preFormula());
    }

    @Override
    protected boolean hasInput() {
      return inputs.hasNext();
    }

    @Override
    protected SMTConcreteLineTransitionRelation nextInput() {
      return inputs.next();
    }

    @Override
    protected Set<Term<Bool>> knowledge(final SMTConcreteLineTransitionRelation input) {
      if (input.lineTransition().right().equals(currentPostLine)) {
        learned.remove(currentAbstractInput);
      } else {
        learned.clear();
        currentPostLine = input.lineTransition().right();
        currentPostEnabled = from.getDomain().enabledOf(currentPostLine);
      }
      // The transitions returned by input.next() are attached to any state produced from this
      // input.
      currentOutgoing = input.next();
      currentAbstractInput =
          PAAbstractTransitionRelation.this.abstractFormula(from.getDomain(), input,
              from.getEnabled(), currentPostEnabled);
      learned.add(currentAbstractInput);
      return learned;
    }

    @Override
    protected Term<Bool> learn(final Model model) {
      currentOutput =
          PAAbstractState.modelToState(ctx(), model, SMTTime.POST, currentPostLine,
              from.getDomain(), currentPostEnabled, currentOutgoing);
      final Term<Bool> formula = currentOutput.postFormula();
      learned.add(new Not(formula));
      return formula;
    }

    @Override
    protected boolean hasOutput() {
      if (currentOutput != null) {
        return true;
      }
      return false;
    }

    @Override
    protected PAAbstractState nextOutput() {
      final PAAbstractState next = currentOutput;
      currentOutput = null;
      return next;
    }
  }

  PAAbstractTransitionRelation(final Context context, final Set<PAAbstractVariable> domain) {
    this.context = context;
    this.domain = domain;
  }

  @Override
  public SMTStateSet<PAAbstractState> image(final Set<PAAbstractState> domain) {
    assert domain != null;
    assert domain.size() == 1 : "Image supportes only singleton domain";
    return new SMTExtensionalStateSet<PAAbstractState>() {

      @Override
      public Iterator<PAAbstractState> iterator() {
        return new ImageEnumerator(domain.iterator().next());
      }

      @Override
      public int size() {
        throw new UnsupportedOperationException(
            "Cardinality computation of the image is not directly supported. Enumerate and count instead.");
      }
    };
  }

  @Override
  public Set<Pair<PAAbstractState, PAAbstractState>> intersection(
      final Set<Pair<PAAbstractState, PAAbstractState>> set) {
    // Only one transition is taken; whether it actually holds is decided later by concretizing it.
    assert set.size() == 1 : "Only intersection with single transitions is supported";
    final Pair<PAAbstractState, PAAbstractState> transition = set.iterator().next();
    return new PAConcretizableAbstractTransitionRelation(transition);
  }

  @Override
  public SMTStateSet<PAAbstractState> inverseImage(final Set<PAAbstractState> image) {
    throw new UnsupportedOperationException(
        "There is no implementation for abstract transition relation");
  }

  @Override
  public SMTStateSet<PAAbstractState> image() {
    throw new UnsupportedOperationException(
        "There is no implementation for abstract transition relation");
  }

  @Override
  public SMTStateSet<PAAbstractState> image(final PAAbstractState element) {
    throw new UnsupportedOperationException(
        "There is no implementation for abstract transition relation");
  }

  @Override
  public SMTStateSet<PAAbstractState> inverseImage() {
    throw new UnsupportedOperationException(
        "There is no implementation for abstract transition relation");
  }

  @Override
  public SMTStateSet<PAAbstractState> inverseImage(final PAAbstractState element) {
    throw new UnsupportedOperationException(
        "There is no implementation for abstract transition relation");
  }

  @Override
  public Set<PAAbstractVariable> variables() {
    return domain;
  }

  @Override
  public Term<Sort.Bool> formula() {
    throw new UnsupportedOperationException(
        "Formula synthesys of abstract transition relation is not supported");
  }

  @Override
  public Iterator<Pair<PAAbstractState, PAAbstractState>> iterator() {
    throw new UnsupportedOperationException(
        "Enumeration not supported. To implement in case of symbolic model checking");
  }

  @Override
  public int size() {
    throw new UnsupportedOperationException(
        "Cardinality computation of abstract transition relation is not directly supported. Enumerate and count instead.");
  }

  Term<Bool> abstractFormula(final PAAbstractSymbolDomain domain,
      final SMTConcreteLineTransitionRelation transition, final boolean[] preEnabled,
      final boolean[] postEnabled) {
    // The array has room for a pre and a post equality per predicate plus the transition formula,
    // and j counts the filled slots. Example: three predicates, preEnabled {true, false, true} and
    // postEnabled {false, false, true} give [pre0, pre2, post2, formula] with j = 3, so the
    // sublist 0..4 keeps all four.
    final Term[] and = new Term[domain.size() * 2 + 1];

    int j = 0;
    for (int i = 0; i < domain.size(); i++) {
      if (preEnabled[i]) {
        and[j++] = domain.getPreEquality(i);
      }

      if (postEnabled[i]) {
        and[j++] = domain.getPostEquality(i);
      }

    }

    and[j] = transition.formula();
    // The sublist stops at j + 1 so the conjunction holds exactly the filled slots, including the
    // transition formula at position j.
    return new And((java.util.List) Arrays.asList(and).subList(0, j + 1));
  }

  Context ctx() {
    return context;
  }

  /**
   * Wraps one abstract transition whose existence is unknown until concretized; iteration and size
   * therefore throw.
   */
  class PAConcretizableAbstractTransitionRelation
      extends AbstractSet<Pair<PAAbstractState, PAAbstractState>> {

    private final Pair<PAAbstractState, PAAbstractState> singleton;

    PAConcretizableAbstractTransitionRelation(
        final Pair<PAAbstractState, PAAbstractState> singleton) {
      this.singleton = singleton;
    }

    @Override
    public Iterator<Pair<PAAbstractState, PAAbstractState>> iterator() {
      throw new UnsupportedOperationException("This is just a singleton");
    }

    @Override
    public int size() {
      throw new UnsupportedOperationException(
          "Can be either 1 or 0. Concretize and enumerate to check");
    }

    /**
     * Each iteration of the returned set starts a new Concretizator for the wrapped transition.
     */
    public Set<SMTConcreteLineTransitionRelation> concretize() {
      final Pair<PAAbstractState, PAAbstractState> singletonToPass = this.singleton;
      return new AbstractSet<SMTConcreteLineTransitionRelation>() {

        @Override
        public Iterator<SMTConcreteLineTransitionRelation> iterator() {
          return new Concretizator(singletonToPass);
        }

        @Override
        public int size() {
          throw new UnsupportedOperationException(
              "Cardinalization of the concrete transition relation is not supported. Enumerate and count");
        }

      };
    }

  }

}
