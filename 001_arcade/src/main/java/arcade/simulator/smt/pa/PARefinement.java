package arcade.simulator.smt.pa;

import arcade.simulator.smt.SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation;
import arcade.simulator.smt.SMTConcreteVariable;
import arcade.util.ArrayPair;
import arcade.util.Pair;
import arcade.util.StructPair;
import arcade.util.solvers.z3.Const;
import arcade.util.solvers.z3.Context;
import arcade.util.solvers.z3.Goal;
import arcade.util.solvers.z3.Solver;
import arcade.util.solvers.z3.Sort;
import arcade.util.solvers.z3.Tactic;
import arcade.util.solvers.z3.Term;

import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Base for refinement techniques. The counterexample and error fields are set only while
 * apply(List, Term) runs, so the protected helpers that read them are usable only from apply() and
 * what it calls.
 */
public abstract class PARefinement
{

	// Z3 context
	private final Context context;

	// the abstract program
	private final PAAbstractProgram program;

	// The solver
	private final Solver solver;

	// The counterexample currently being analyzed
	private List<PAAbstractState> counterexample;

	// The error to reach during the analysis
	private Term<Sort.Bool> error = null;

	// The set of concrete starting states
	private final List<Term<arcade.util.solvers.z3.Sort.Bool>> start;

	// A Z3 goal for internal use
	private Goal goal;

	// Tactic used to compute the DNF of the concretization of the outgoing set
	// of a line transition relation
	private final Tactic dnfTactic;

	// The line of the loop header of the loop that is being abstracted
	private final Pair<Integer, Integer> loop;


	/**
	 * Builds the commons for the implementation of the {@link PARefinement}
	 * interface.
	 *
	 * @param context the Context of the program
	 * @param program the abstract program
	 */
	public PARefinement(PAContext context, PAAbstractProgram program)
	{
		// The solver, the goal and the tactics below all belong to this one Z3 context, so terms
		// passed in must come from the same context.
		this.context = context.z3Context();
		this.program = program;
		this.solver = this.context.mkSolver();
		goal = this.context.mkGoal(false, false, false);
		goal.add(program.initialStates().getConcrete().formula());
		// Simplifying the initial-state formula yields the starting states as one list of
		// conjuncts. Only the first subgoal is kept, and the goal is then cleared for reuse by
		// formula(transition).
		start = this.context.mkTactic("simplify").apply(goal).get(0);
		goal.clear();
		// Splits disjunctions repeatedly until no clause splits. Falling back to skip keeps the
		// loop from failing once split-clause no longer applies. Each resulting subgoal is one
		// disjunct of the DNF.
		dnfTactic = this.context.mkTactic("split-clause").orElse(this.context.skipTactic()).repeat(Integer.MAX_VALUE).then(this.context.mkTactic("simplify"));
		// Takes the first transition leaving the initial line, then the first transition preceding
		// it. This throws NoSuchElementException if either set is empty. The pair's right is the
		// loop start line and its left is the loop end line.
		loop = program.states().getOutgoing(program.initialStates().line()).iterator().next().previous().iterator().next().lineTransition();
	}

	/**
	 * STANDARD FUNCTION
	 * <p>
	 * Applies this refinement technique.
	 *
	 * @param counterexample the counterexample to refine
	 * @param error          the error location to reach
	 */
	public void apply(List<PAAbstractState> counterexample, Term<Sort.Bool> error)
	{
		// Both fields are cleared after apply() so that accessors used outside a run fail instead
		// of reading a previous counterexample.
		this.counterexample = counterexample;
		this.error = error;
		apply();
		this.counterexample = null;
		this.error = null;
	}

	/**
	 * STANDARD FUNCTION
	 * <p>
	 * Returns true if and only if the counterexample given as input of {@link
	 * #apply(List, Term)} is feasible.
	 * <p>
	 * This methods SHALL NOT be invoked outside of {@link #apply(List, Term)}
	 *
	 * @return true if and only if the counterexample is feasible
	 */
	public boolean counterexampleFound()
	{
		// A null result means the subclass could not decide. With assertions disabled, the
		// negation below unboxes null and throws NullPointerException.
		Boolean spurious = isSpurious();
		assert spurious != null;
		return !spurious;
	}

	/**
	 * This annotation precedes the javadoc but still covers the cast of counterexample.right()
	 * below.
	 */
	@SuppressWarnings("unchecked")
	/**
	 * STANDARD FUNCTION
	 * <p>
	 * If the refinement technique discovers that the counterexample is feasible,
	 * this method computes an input that leads the program from an concrete
	 * initial state to a concrete error state.
	 * <p>
	 * This method SHALL NOT be invoked if the counterexample is not feasible
	 *
	 * @return an input that leads the program to an error state
	 */
	public Pair<List<Map<SMTConcreteVariable<?>, Object>>, List<SMTConcreteLineTransitionRelation>> concreteCounterexample()
	{
		Pair<List<Map<Const<?>, Object>>, List<SMTConcreteLineTransitionRelation>> counterexample = counterexample();
		List<Map<Const<?>, Object>> states = counterexample.left();
		// A lazy view with no copying: each get(index) wraps the subclass's map at that index, and
		// keys are translated on every iteration.
		List<Map<SMTConcreteVariable<?>, Object>> result = new AbstractList<Map<SMTConcreteVariable<?>, Object>>()
		{
			public Map<SMTConcreteVariable<?>, Object> get(final int index)
			{
				return new AbstractMap<SMTConcreteVariable<?>, Object>()
				{

					Map<Const<?>, Object> m = states.get(index);

					public Set<Entry<SMTConcreteVariable<?>, Object>> entrySet()
					{
						return new AbstractSet<Entry<SMTConcreteVariable<?>, Object>>()
						{

							@Override
							public Iterator<Entry<SMTConcreteVariable<?>, Object>> iterator()
							{
								return new Iterator<Entry<SMTConcreteVariable<?>, Object>>()
								{
									private Iterator<Entry<Const<?>, Object>> i = m.entrySet().iterator();

									public boolean hasNext()
									{
										return i.hasNext();
									}

									public Entry<SMTConcreteVariable<?>, Object> next()
									{
										Entry<Const<?>, Object> e = i.next();
										SMTConcreteVariable<?> var = domain().getConcreteVariable(e.getKey());
										Object val = e.getValue();
										return new SimpleImmutableEntry<SMTConcreteVariable<?>, Object>(var, val);
									}

									// Removing through the view removes the entry from the
									// subclass's underlying map.
									public void remove()
									{
										i.remove();
									}
								};
							}

							@Override
							public int size()
							{
								return m.size();
							}
						};
					}

					@Override
					public Object get(Object key)
					{
						// Lookup goes through the variable's pre() constant, which are the keys of
						// the underlying map. Any other key type yields null.
						if (key instanceof SMTConcreteVariable)
						{
							return m.get(((SMTConcreteVariable<?>) key).pre());
						}
						return null;
					}
				};
			}

			@Override
			public int size()
			{
				return states.size();
			}
		};
		return new StructPair<List<Map<SMTConcreteVariable<?>, Object>>, List<SMTConcreteLineTransitionRelation>>(result, counterexample.right());
	}


	/**
	 * STANDARD FUNCTION
	 * <p>
	 * Returns the set of discovered predicates. Each predicate is paired with
	 * the position of the transition where it is discovered.
	 * <p>
	 * This method SHALL NOT be called if the counterexample given as input
	 * {@link #apply(List, Term)} is not spurious.
	 *
	 * @return the set of discovered predicates
	 */
	public Set<PAPredicate> discoveredPredicates()
	{
		// This calls isSpurious() a second time. The check runs only with assertions enabled.
		assert isSpurious() : "Discover predicates only wirh spurious counterexamples";
		Set<PAPredicate> result = PAPredicate.newSet();
		for (Pair<Pair<Integer, Integer>, Term<Sort.Bool>> predicate : predicates())
		{
			// Each predicate is stored in both pre and post form, together with the position pair
			// where it was found.
			result.add(new PAPredicate(domain().concretize(), predicate.right(), toPost(predicate.right()), predicate.left()));
		}
		return result;
	}

	/**
	 * NON-STANDARD FUNCTION
	 *
	 * @return the error to reach during the analysis
	 */
	protected Term<Sort.Bool> error()
	{
		assert error != null;
		return error;
	}

	/**
	 * NON-STANDARD FUNCTION
	 *
	 * @return The initial state of the counterexample contain in {@link
	 * #counterexample}
	 */
	protected PAAbstractState first()
	{
		return counterexample.get(0);
	}

	/**
	 * NON-STANDARD FUNCTION
	 *
	 * @return The last state of the counterexample contained in {@link
	 * #counterexample}
	 */
	protected PAAbstractState last()
	{
		return counterexample.get(counterexample.size() - 1);
	}

	/**
	 * NON-STANDARD FUNCTION
	 *
	 * @return The state of the counterexample contained in {@link
	 * #counterexample} in the position "position" (initial reference = 0)
	 */
	protected PAAbstractState state(int position)
	{
		return counterexample.get(position);
	}

	/**
	 * NON-STANDARD FUNCTION
	 * <p>
	 * Retrieve the line within the <code>position</code>-th state of the
	 * counterexample contained in {@link #counterexample}
	 *
	 * @return line
	 */
	protected Integer line(int position)
	{
		return state(position).line();
	}

	/**
	 * NON-STANDARD FUNCTION
	 * <p>
	 * Return the formula encoding the abstract values in the abstract state.
	 *
	 * @param state the state for which it is desired to retrieve the formula
	 *              encoding its abstract values
	 * @return The formula encoding the abstract values in the abstract state.
	 */
	protected List<Term<Sort.Bool>> formula(PAAbstractState state)
	{
		// Returns one literal per abstract variable, in the iteration order of variables(), so the
		// list lines up index by index with concretization(state). For example, with variables b1,
		// b2 and label {b1}, the result is [b1, not b2].
		@SuppressWarnings("unchecked")
		Term<Sort.Bool>[] result = new Term[program.states().variables().size()];
		Set<PAAbstractVariable> label = state.label();
		int i = 0;
		for (PAAbstractVariable var : program.states().variables())
		{
			if (label.contains(var))
			{
				result[i] = var.pre();
			}
			else
			{
				result[i] = (new Term.Not(var.pre()));
			}
			i++;
		}
		return Arrays.asList(result);
	}

	/**
	 * NON-STANDARD FUNCTION
	 * <p>
	 * Return the formula encoding the concretization of abstract values in the
	 * abstract state
	 * <p>
	 * For all abstract values, the adopted predicates (with pre() annotations)
	 * are added
	 * <p>
	 *
	 * @param state the state for which it is desired to retrieve the formula
	 *              encoding its concrete values
	 * @return The formula encoding the concrete values in the abstract state.
	 */
	protected List<Term<Sort.Bool>> concretization(PAAbstractState state)
	{
		// Same shape as formula(state), but each variable's predicate is used in place of the
		// boolean variable itself.
		@SuppressWarnings("unchecked")
		Term<Sort.Bool>[] result = new Term[program.states().variables().size()];
		Set<PAAbstractVariable> label = state.label();
		int i = 0;
		for (PAAbstractVariable var : program.states().variables())
		{
			if (label.contains(var))
			{
				result[i] = var.getPredicate().pre();
			}
			else
			{
				result[i] = (new Term.Not(var.getPredicate().pre()));
			}
			i++;
		}
		return Arrays.asList(result);
	}

	/**
	 * NON-STANDARD FUNCTION
	 * <p>
	 * Represents the set of initial states
	 *
	 * @return the set of initial states
	 */
	protected List<Term<arcade.util.solvers.z3.Sort.Bool>> start()
	{
		return start;
	}

	/**
	 * NON-STANDARD FUNCTION
	 *
	 * @return A list of pairs (sequences of two) describing two subsequent
	 * states of the counterexample contained in {@link #counterexample}
	 * starting from the last one (reverse order)
	 */
	protected Iterable<Pair<PAAbstractState, PAAbstractState>> backward()
	{
		// The list is captured now, so an iterator keeps working even after apply clears the
		// field. An empty counterexample makes iterator() throw, and a single state yields no
		// pairs.
		final List<PAAbstractState> counterexample = this.counterexample;
		return new Iterable<Pair<PAAbstractState, PAAbstractState>>()
		{
			@Override
			public Iterator<Pair<PAAbstractState, PAAbstractState>> iterator()
			{
				return new Iterator<Pair<PAAbstractState, PAAbstractState>>()
				{
					private PAAbstractState last = counterexample.get(counterexample.size() - 1);
					// Starting at size-1 makes the first previous() return the second-to-last
					// state. For states s0, s1, s2, the pairs are (s1, s2) and then (s0, s1).
					private ListIterator<PAAbstractState> i = counterexample.listIterator(counterexample.size() - 1);

					@Override
					public void remove()
					{
						throw new UnsupportedOperationException();
					}

					@Override
					public Pair<PAAbstractState, PAAbstractState> next()
					{
						if (i.hasPrevious())
						{
							Pair<PAAbstractState, PAAbstractState> next = new ArrayPair<PAAbstractState>(i.previous(), last);
							last = next.left();
							return next;
						}
						throw new NoSuchElementException();
					}

					@Override
					public boolean hasNext()
					{
						return i.hasPrevious();
					}
				};
			}
		};
	}

	/**
	 * NON-STANDARD FUNCTION
	 *
	 * @return A list of pairs (sequences of two) describing two subsequent
	 * states of the counterexample contained in {@link #counterexample}
	 * starting from the first one (normal order)
	 */
	protected Iterable<Pair<PAAbstractState, PAAbstractState>> forward()
	{
		final List<PAAbstractState> counterexample = this.counterexample;
		return new Iterable<Pair<PAAbstractState, PAAbstractState>>()
		{
			@Override
			public Iterator<Pair<PAAbstractState, PAAbstractState>> iterator()
			{
				return new Iterator<Pair<PAAbstractState, PAAbstractState>>()
				{
					private PAAbstractState last = counterexample.get(0);
					// For states s0, s1, s2, the pairs are (s0, s1) and then (s1, s2). Once
					// exhausted, next() throws NoSuchElementException from the list iterator.
					private ListIterator<PAAbstractState> i = counterexample.listIterator(1);

					@Override
					public void remove()
					{
						throw new UnsupportedOperationException();
					}

					@Override
					public Pair<PAAbstractState, PAAbstractState> next()
					{
						Pair<PAAbstractState, PAAbstractState> next = new ArrayPair<PAAbstractState>(last, i.next());
						last = next.right();
						return next;
					}

					@Override
					public boolean hasNext()
					{
						return i.hasNext();
					}
				};
			}
		};
	}

	/**
	 * NON-STANDARD FUNCTION
	 * <p>
	 * Returns the line transitions that lead from one state of the
	 * counterexample a to the next state of the counterexample and that lead to
	 * a state consistent with the abstract transition.
	 *
	 * @param transition pair of abstract state under investigation
	 * @return the concretization of a transition in the abstract way
	 */
	protected Set<SMTConcreteLineTransitionRelation> concretization(Pair<PAAbstractState, PAAbstractState> transition)
	{
		// This cast assumes that intersecting with a single transition yields a concretizable
		// relation. Otherwise it throws ClassCastException.
		PAAbstractTransitionRelation.PAConcretizableAbstractTransitionRelation concretizable = (PAAbstractTransitionRelation.PAConcretizableAbstractTransitionRelation) program.transitionRelation().intersection(Collections.singleton(transition));
		return concretizable.concretize();
	}

	/**
	 * NON-STANDARD FUNCTION
	 *
	 * @param image elements to intersect with
	 * @return the exists elimination of post-state variables out of transition
	 * formula and formulae in the image
	 */
	protected Term.Exists inverseImage(SMTConcreteLineTransitionRelation transition, Collection<Term<Sort.Bool>> image)
	{
		// The image is renamed into post variables, conjoined with the transition, and the post
		// variables are quantified away, which gives the pre-image over pre variables. For
		// example, with x' = x + 1 and image {x > 0}, the result is ∃x'. x' = x + 1 ∧ x' > 0,
		// which means x > -1.
		@SuppressWarnings("unchecked")
		Term<Sort.Bool> primedImage = (Term<Sort.Bool>) (new Term.And(image)).substitute(domain().getConcretePreFree(), domain().getConcretePostFree());
		return new Term.Exists(domain().getConcretePostFree(),
				new Term.And(transition.formula(), primedImage));
	}

	/**
	 * NON-STANDARD FUNCTION
	 * <p>
	 * Decomposes the formula of the transition in DNF
	 *
	 * @param transition transition
	 * @return the formula of the transition in DNF
	 */
	protected List<? extends List<Term<Sort.Bool>>> formula(SMTConcreteLineTransitionRelation transition)
	{
		// The shared goal is cleared first, so a result from another call must not depend on its
		// contents. Each inner list is one conjunctive disjunct.
		goal.clear();
		goal.add(transition.formula());
		return dnfTactic.apply(goal);
	}

	/**
	 * NON-STANDARD FUNCTION
	 * <p>
	 * Checks if the formula is valid, i.e. its negation is unsatisfiable
	 *
	 * @param formula formula on which validity is checked
	 * @return true iff the formula is valid
	 */
	protected boolean valid(Term<Sort.Bool> formula)
	{
		// Clearing the solver keeps assertions from earlier checks from constraining this one. An
		// unknown answer is null, which trips the assert or, with assertions off, throws on
		// unboxing.
		solver.clear();
		solver.add(new Term.Not(formula));
		Boolean sat = solver.check();
		assert sat != null : "Z3 does not know";
		return !sat;
	}

	/**
	 * NON-STANDARD FUNCTION
	 * <p>
	 * Retrieves the object that wraps the concrete variables.
	 *
	 * @return the domain object
	 */
	protected PAAbstractSymbolDomain domain()
	{
		return program.states().variables();
	}

	/**
	 * NON-STANDARD FUNCTION
	 * <p>
	 * Returns the same formula encoded with the post values associated with the
	 * variable
	 *
	 * @param formula pre Values to substitute
	 * @return post-formula
	 */
	@SuppressWarnings("unchecked")
	protected Term<Sort.Bool> toPost(Term<Sort.Bool> formula)
	{
		// Inverse of toPre(): it renames pre-state constants to their post-state counterparts.
		return (Term<Sort.Bool>) formula.substitute(domain().getConcretePreFree(), domain().getConcretePostFree());
	}

	/**
	 * NON-STANDARD FUNCTION
	 * <p>
	 * Returns the same formula encoded with the pre values associated with the
	 * variable
	 *
	 * @param formula post Values to substitute
	 * @return pre-formula
	 */
	@SuppressWarnings("unchecked")
	protected Term<Sort.Bool> toPre(Term<Sort.Bool> formula)
	{
		return (Term<Sort.Bool>) formula.substitute(domain().getConcretePostFree(), domain().getConcretePreFree());
	}

	/**
	 * NON-STANDARD FUNCTION
	 * <p>
	 * Returns the length of the counterexample currently being analyzed
	 *
	 * @return length of the counterexample currently analyzed
	 */
	protected int counterexampleLength()
	{
		return counterexample.size();
	}

	/**
	 * NON-STANDARD FUNCTION
	 * <p>
	 * Checks if a line associated with a certain label precedes another label.
	 *
	 * @param from label of the transition
	 * @param to   label of the abstract state following the transition
	 * @return true iff the position <code>from</code> reaches
	 * <code>to</code>
	 */
	protected boolean reaches(Integer from, Integer to)
	{
		return domain().reaches(from, to);
	}

	/**
	 * NON-STANDARD FUNCTION
	 * <p>
	 * Retrieves the set of predicates that have been introduced during previous
	 * refinements.
	 *
	 * @return set of previous predicates
	 */
	protected Set<PAPredicate> oldPredicates()
	{
		return domain().predicates();
	}

	/**
	 * NON-STANDARD FUNCTION
	 * <p>
	 * Returns the line of the loop header of the loop that is being abstracted.
	 *
	 * @return natural number that is roughly equivalent to the loop position in
	 * the source code
	 */
	protected Integer startLine()
	{
		// The right element of the loop pair, taken from the preceding transition in the
		// constructor.
		return loop.right();
	}

	/**
	 * NON-STANDARD FUNCTION
	 * <p>
	 * Returns the line of the line where the loop being abstracted loops.
	 *
	 * @return natural number that is roughly equivalent to the line where the
	 * loop being abstracted loops
	 */
	protected Integer endLine()
	{
		return loop.left();
	}

	/**
	 * NON-STANDARD FUNCTION
	 * <p>
	 * The core function of the refinement technique
	 */
	protected abstract void apply();

	/**
	 * NON-STANDARD FUNCTION
	 *
	 * @return true if the counterexample is indeed spurious
	 */
	protected abstract Boolean isSpurious();

	/**
	 * NON-STANDARD FUNCTION
	 *
	 * @return the set of refined predicates
	 */
	protected abstract Collection<Pair<Pair<Integer, Integer>, Term<Sort.Bool>>> predicates();

	/**
	 * NON-STANDARD FUNCTION
	 *
	 * @return the counterexample in the standard input-state representation
	 */
	protected abstract Pair<List<Map<Const<?>, Object>>, List<SMTConcreteLineTransitionRelation>> counterexample();
}
