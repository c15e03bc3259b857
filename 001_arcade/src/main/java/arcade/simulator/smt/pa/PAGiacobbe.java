package arcade.simulator.smt.pa;

import arcade.simulator.Instruction;
import arcade.simulator.smt.SMTConcreteTransitionRelation;
import arcade.simulator.smt.SMTConcreteVariable;
import arcade.util.Function;
import arcade.util.HashBinaryRelation;
import arcade.util.HashSpace;
import arcade.util.LexicographicalOrder;
import arcade.util.MapBinaryRelation;
import arcade.util.Pair;
import arcade.util.Space;
import arcade.util.StructPair;
import arcade.util.Views;
import arcade.util.solvers.z3.Const;
import arcade.util.solvers.z3.Context;
import arcade.util.solvers.z3.Goal;
import arcade.util.solvers.z3.Model;
import arcade.util.solvers.z3.Numeral;
import arcade.util.solvers.z3.Solver;
import arcade.util.solvers.z3.Sort;
import arcade.util.solvers.z3.Tactic;
import arcade.util.solvers.z3.Term;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Results are only meaningful after apply(): isSpurious() stays null before it, predicates()
 * reflects the latest spurious run, and counterexample() needs the satisfiable model of the latest
 * run.
 */
public class PAGiacobbe extends PARefinement {
		
	//z3 objects
	private final Context context;
	/**
	 * counterexample makes each transition constraint conditional on both its branch label and its
	 * constraint label, and forces one branch per step; strictCounterexample keeps the same
	 * constraints without the branch guard or the per-step disjunction.
	 */
	private final Solver counterexample, strictCounterexample;
	private final Sort.Bool bool;

	/**
	 * Bound to the counterexample solver, so the cores it enumerates are sets of that solver's
	 * label constants.
	 */
	private final CAMUS camus;
	
	/**
	 * CONDITION constraints mention no post-state variable, ENVIRONMENT ones are frame equalities
	 * from env, and TRANSITION covers the rest; conditions get a c label, the other two share the
	 * tr label.
	 */
	private enum ConstraintClass {CONDITION, TRANSITION, ENVIRONMENT};

	/**
	 * Label caches keyed by (from, to, branch index); entries are created on first request and
	 * reused by every later encoding.
	 */
	private final Space<Const<Sort.Bool>> tr = new HashSpace<>(3);
	private final Space<Const<Sort.Bool>> c = new HashSpace<>(3);
	private final Space<Const<Sort.Bool>> br = new HashSpace<>(3);
	/**
	 * err.get(k) is the label for the (k+1)-th public variable, created in order by err(int).
	 */
	private final List<Const<Sort.Bool>> err = new ArrayList<>();
	/**
	 * variables.get(s) holds the copies of all concrete variables for state s of the unrolled
	 * path.
	 */
	private final List<Const<?>[]> variables = new ArrayList<>();
	/**
	 * Maps each indexed copy back to its concrete variable, so model values can be reported under
	 * the unindexed pre-state constant.
	 */
	private final Map<Const<?>, SMTConcreteVariable<?>> smtConcreteVariableMap = new HashMap<>();
	
	private final Map<Const<Sort.Bool>, Term<Sort.Bool>> constraintMap = new HashMap<>();
	/**
	 * Filled only for branch labels, with their position [from, to, index].
	 */
	private final Map<Const<Sort.Bool>, List<Integer>> positionMap = new HashMap<>();
	/**
	 * Caches the simplified, classified constraints of each concrete line transition, so the
	 * simplify tactic runs once per transition.
	 */
	private final Map<SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation, Map<ConstraintClass, List<Term<Sort.Bool>>>> 
	groupingMap = new HashMap<>();
	/**
	 * orderedConstraints.get(k) lists the c and tr labels of all branches of the step from state k
	 * to k+1, as added by enableAtPosition.
	 */
	private final List<List<Const<Sort.Bool>>> orderedConstraints = new ArrayList<>();
	/**
	 * Branch label to the concrete transition it selects; counterexample() uses it to report the
	 * chosen line per step.
	 */
	private final Map<Const<Sort.Bool>, SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation> branchMap = new HashMap<>(); 
	
	/**
	 * Label to its constraints in unindexed form, so they can be re-indexed to any state by shift
	 * or indicize.
	 */
	final MapBinaryRelation<Const<Sort.Bool>, Term<Sort.Bool>> constraintRelation = new HashBinaryRelation<>();
	/**
	 * Label to its positions: [0] for the start label, [from, to, index] for c and tr labels,
	 * [last state] for err labels; its key set is the full assumption set of the first check.
	 */
	final MapBinaryRelation<Const<Sort.Bool>, List<Integer>> positionRelation = new HashBinaryRelation<>();
	/**
	 * null until apply() runs, then whether the last encoded path was unsatisfiable.
	 */
	private Boolean spurious;
	/**
	 * Each discovered predicate mapped to the sections, pairs of line numbers, where it should be
	 * tracked.
	 */
	private final Map<Term<Sort.Bool>, Set<Pair<Integer, Integer>>> predicates = new HashMap<>();
	/**
	 * Scratch goal shared by constraintClassification and preImage, each of which clears it before
	 * use.
	 */
	private final Goal goal;
	private final Tactic quantifierElemination;
	/**
	 * Frame equalities post = pre for each concrete variable, stored in both orientations so
	 * either form left by the simplify tactic is recognised in constraintGrouping.
	 */
	private final Set<Term<Sort.Bool>> env = new HashSet<>();
	private final Tactic simplify;
	/**
	 * Assumption label guarding the start predicates.
	 */
	private final Const<Sort.Bool> start;
	/**
	 * The err labels of the latest encoding, assumed together by the final prefix check in
	 * discoverPredicates.
	 */
	private Set<Const<Sort.Bool>> error;
	/**
	 * Length of the abstract path as read at the start of apply(): the number of abstract states,
	 * so states run from 0 to counterexampleLength - 1.
	 */
	private int counterexampleLength;
	
	private final Solver errorSolver;
	
	//stats
	private long encodeT = 0, camusT = 0, traceT = 0, 
			conflictsT = 0, extractT = 0;

	/**
	 * Builds the solvers, tactics and the env set once; the per-path encoding happens later in
	 * apply().
	 */
	public PAGiacobbe(PAContext paContext, PAAbstractProgram program) {
		super(paContext, program);
		this.context = paContext.z3Context();
		counterexample = context.mkSolver("QF_BV");
		strictCounterexample = context.mkSolver();
		
		bool = context.BOOL;
		
		camus = new CAMUS(context, counterexample);
		new CAMUS(context, strictCounterexample);

		goal = context.mkGoal(false
				, false, false);
		// QSAT-based elimination: "qe" does not finish on a 16-bit signed remainder (MOD on INT).
		quantifierElemination = context.mkTactic("qe2");
		context.mkSolver();
		// Each variable contributes two equalities, one per orientation.
		for(SMTConcreteVariable var : domain().concretize()) {
			env.add(new Term.Eq(var.post(), var.pre()));
			env.add(new Term.Eq(var.pre(), var.post()));
		}
		simplify = context.mkTactic("simplify");
		start = new Const<>(bool, "s");
		errorSolver = context.mkSolver();
		new CAMUS(context, errorSolver);

	}

	@Override
	protected void apply() {
		// The length is cached before encode so counterexample() uses the value that matches the
		// encoding.
		counterexampleLength = counterexampleLength();
		spurious = null;
		long t = System.currentTimeMillis();
		encode();
		encodeT += (System.currentTimeMillis()-t);
		// Assuming every label at once checks the whole path; a model means one branch per step
		// can be executed concretely from the start predicates into the final abstract state.
		Boolean sat = counterexample.check(positionRelation.inverseImage());
		assert sat != null;
		if(sat) {
			spurious = false;
		}
		else {
			spurious = true;
			// Predicates are rebuilt from scratch for each spurious path; simplify() then drops
			// sections already covered.
			predicates.clear();
			discoverPredicates();
			simplify();

		}
		// The timing fields accumulate across calls, so the printed figures are totals over all
		// refinements of this object.
		System.out.println("============");
		System.out.println("Encode time: "+encodeT+" ms");
		System.out.println("CAMUS time: "+camusT+" ms");
		System.out.println("Trace time: "+traceT+" ms");
		System.out.println("Conflicts time: "+conflictsT+" ms");
		System.out.println("Extract time: "+extractT+" ms");
		System.out.println("Total time: "+(extractT+conflictsT+traceT+camusT+encodeT)+" ms");
	}
	
	@Override
	protected Boolean isSpurious() {
		// Returns null before the first apply().
		return spurious;
	}

	@Override
	protected Collection<Pair<Pair<Integer, Integer>, Term<Sort.Bool>>> predicates() {
		// Lazily flattens predicates into one (section, predicate) pair per section, e.g. p with
		// sections {(3,5),(8,9)} yields ((3,5),p) and ((8,9),p).
		return Views.concatCollections(Views.iterate(predicates.entrySet(), 
				new Function<Map.Entry<Term<Sort.Bool>,Set<Pair<Integer, Integer>>>, Collection<Pair<Pair<Integer, Integer>, Term<Sort.Bool>>>>() {

			@Override
			public Collection<Pair<Pair<Integer, Integer>, Term<Sort.Bool>>> of(
					final Map.Entry<Term<Sort.Bool>, Set<Pair<Integer, Integer>>> entry) {
				return Views.iterate(entry.getValue(), new Function<Pair<Integer,Integer>, Pair<Pair<Integer,Integer>,Term<Sort.Bool>>>() {

					@Override
					public Pair<Pair<Integer, Integer>, Term<Sort.Bool>> of(
							Pair<Integer, Integer> pair) {
						return new StructPair<>(pair, entry.getKey());
					}
				});
				
			}
		}));
	}
	
	@Override
	protected Pair<List<Map<Const<?>, Object>>, List<SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation>> counterexample() {
		  // Reads the model of the last counterexample check, so it must follow an apply() that
		  // found the path satisfiable.
		  Model model = counterexample.model();
		  
		  Map<Const<?>, Integer> varToPos = new HashMap<>();
		  // Records for every indexed variable copy the state it belongs to.
		  for(int s = 0; s< counterexampleLength; s++) 
			  for (int i = 0; i < variables(s).length; i++) {
				  Const<?> decl = variables(s)[i];
		  	      varToPos.put(decl, s);
			  }
		  Map<Const<?>, Object>[] states = new Map[counterexampleLength];
		  	for(int s=0; s<states.length; s++) 
		  		states[s] = new HashMap<Const<?>, Object>();
		  	// One transition between each pair of consecutive states, so n states give n - 1
		  	// entries.
		  	SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation[] transitions = 
		  			new SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation[counterexampleLength-1];
		  	for (Map.Entry<Object,Object> e : model.entrySet()) {
		  	  // Variable assignments fill the state of their index; branch labels set to true fill
		  	  // the step they open.
		  	  if(varToPos.keySet().contains(e.getKey())) 
		  		  states[varToPos.get(e.getKey())].put(unindexed(((Const)e.getKey())), 
		  				  termToObject(((Term)e.getValue())));
		      else if(branchMap.keySet().contains(e.getKey()) 
		    		  && e.getValue() instanceof Term.True) {
		    	  // The first entry of a branch position is its from-state, which is the step
		    	  // index into transitions.
		    	  transitions[positionMap.get(e.getKey()).get(0)] = 
		    			  branchMap.get(e.getKey());
		      }
		  	}
		  	return new StructPair<>(Arrays.asList(states), Arrays.asList(transitions));
	}

	private Const<?> unindexed(Const<?> var) {
		// Returns the pre-state constant of the concrete variable an indexed copy was made from.
		return smtConcreteVariableMap.get(var).pre();
	}

	private void encode() {
		// clearAll must run first because the three encoders only add to the solvers and
		// relations.
		clearAll();
		encodeStart();
		encodeTransitions(); 
		encodeError();
		
	}

	/**
	 * Label caches, variable copies and groupingMap are kept, so repeated encodings reuse the same
	 * constants.
	 */
	private void clearAll() {
		counterexample.clear();
		strictCounterexample.clear();
		constraintMap.clear();
		positionMap.clear();
		constraintRelation.clear();
		positionRelation.clear();
		// The outer list is kept and only its inner lists are emptied, so enableAtPosition appends
		// a new slot only for a step index never reached before.
		for(List<Const<Sort.Bool>> constrs : orderedConstraints) constrs.clear();
		branchMap.clear();
	}
	
	private void encodeStart() {
		// Each start predicate is moved onto the state-0 copies and guarded by the start label, in
		// both solvers.
		for (Term<Sort.Bool> predicate : start()) {
			Term<Sort.Bool> indexedPredicate = 
					(Term<Sort.Bool>) predicate
				.substitute(domain().getConcretePreFree(), variables(0));
			counterexample.add(new Term.Implies(this.start, indexedPredicate));
			strictCounterexample.add(new Term.Implies(this.start, indexedPredicate));
			// The unindexed predicate is recorded so later passes can re-index it.
			constraintRelation.add(this.start, predicate);
		}
		List<Integer> position = Arrays.asList(0);
		positionRelation.add(this.start, position);
	}
	
	private <A, B> Pair<A, B> pair(A left, B right) {
		return new StructPair<>(left, right);
	}
	
	/**
	 * Step s goes from state s-1 to s; concrete line transitions of that step are numbered from 1,
	 * giving labels such as br0-1.2 for the second line of the first step.
	 */
	private void encodeTransitions() {
		List<Const<Sort.Bool>> branches = new ArrayList<>();
		int s = 1;
		for(Pair<PAAbstractState, PAAbstractState> abstractTransition : forward()) {
			branches.clear();
			int i = 1;
			for(SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation concreteTransition : 
				concretization(abstractTransition)) {
				Const<Sort.Bool> br = br(s-1, s, i);
				List<Integer> position = Arrays.asList(s-1, s, i);
				for(Map.Entry<Term<Sort.Bool>, Const<Sort.Bool>> entry 
						: constraintLabeling(s-1, s, i, concreteTransition).entrySet()) {
					constraintRelation.add(entry.getValue(), entry.getKey());
					positionRelation.add(entry.getValue(), position);
					Term<Sort.Bool> indexedConstraint = 
							indicize(entry.getKey(), s-1, s);
					// In counterexample a constraint binds only when its branch is chosen and its
					// label is assumed, so an unchosen branch adds no constraint.
					counterexample.add(new Term.Implies(new Term.And(br, entry.getValue()), 
							indexedConstraint));
					// Without the branch guard, the strict solver enforces every assumed
					// constraint of every branch at once.
					strictCounterexample.add(new Term.Implies(entry.getValue(), 
							indexedConstraint));
					// Registers the label for step s-1 so discoverPredicates can add it when its
					// prefix reaches that step.
					enableAtPosition(s-1, s, entry.getValue());
				}
				branches.add(br);
				branchMap.put(br, concreteTransition);
				positionMap.put(br, Arrays.asList(s-1, s, i));
				i++;
				
			}
			// At least one branch of each step must hold in the counterexample solver.
			counterexample.add(new Term.Or(branches));
			s++;
		}
		
	}
		
	/**
	 * Moves pre-state variables to state from and post-state variables to state to, e.g. from 2
	 * and to 3 turn x and x' into x(2) and x(3).
	 */
	private Term<Sort.Bool> indicize(Term<Sort.Bool> constraint, int from, 
			int to) {
		return (Term<Sort.Bool>) constraint
				.substitute(domain().getConcretePreFree(), variables(from))
				.substitute(domain().getConcretePostFree(), variables(to));
	}
	
	/**
	 * Returns a lazy map view whose entries pair each classified constraint with its label; the
	 * view is iterated while constraints are being added, never stored.
	 */
	private Map<Term<Sort.Bool>, Const<Sort.Bool>> constraintLabeling
	(final int from, final int to, final int branch, 
			SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation concreteTransition) {
		final Map<ConstraintClass, List<Term<Sort.Bool>>> classification = 
				constraintClassification(concreteTransition);
		return new AbstractMap<Term<Sort.Bool>, Const<Sort.Bool>>() {
			
			@Override
			public Set<Map.Entry<Term<Sort.Bool>,Const<Sort.Bool>>> entrySet() {
				return new AbstractSet<Map.Entry<Term<Sort.Bool>,Const<Sort.Bool>>> (){					
					@Override
					public int size() {
						return classification.get(ConstraintClass.CONDITION).size() + 
						classification.get(ConstraintClass.TRANSITION).size() +
						classification.get(ConstraintClass.ENVIRONMENT).size();
					}

					@Override
					public Iterator<Entry<Term<Sort.Bool>, Const<Sort.Bool>>> iterator() {
						return new Iterator<Map.Entry<Term<Sort.Bool>,Const<Sort.Bool>>>() {
							
							private Iterator<Term<Sort.Bool>> 
							conditions = classification.get
							(ConstraintClass.CONDITION).iterator(), 
							transitons = classification.get(ConstraintClass.TRANSITION).iterator(),
							environment = classification.get(ConstraintClass.ENVIRONMENT).iterator();
							
							// All conditions of the branch share one c label and all other
							// constraints share one tr label.
							private Const<Sort.Bool> c2 = c(from, to, branch), tr2 = tr(from, to, branch);  

							@Override
							public boolean hasNext() {
								if(conditions.hasNext() || transitons.hasNext() || environment.hasNext())
								return true;
								else return false;
							}

							@Override
							public Entry<Term<Sort.Bool>, Const<Sort.Bool>> next() {
								// Entries come out in class order: all conditions, then
								// transitions, then environment constraints.
								if(conditions.hasNext()) {
									return nextCondition();
								}
								else if(transitons.hasNext()) {
									return nextTransition();								
								}
								else if(environment.hasNext()) {
									return nextEnvironment();
								} else throw new NoSuchElementException();
							}

							@Override
							public void remove() {
								throw new UnsupportedOperationException();
							}
							
							private Entry<Term<Sort.Bool>, Const<Sort.Bool>> 
							nextCondition() {
								
								return new SimpleImmutableEntry<Term<Sort.Bool>, Const<Sort.Bool>>
								(conditions.next(), c2);
							}
							
							private Entry<Term<Sort.Bool>, Const<Sort.Bool>> 
							nextTransition() {
								
								return new SimpleImmutableEntry<Term<Sort.Bool>, Const<Sort.Bool>>
								(transitons.next(), tr2);
							}
							
							// environment constraints share the transition label
							private Entry<Term<Sort.Bool>, Const<Sort.Bool>> 
							nextEnvironment() {
								
								return new SimpleImmutableEntry<Term<Sort.Bool>, Const<Sort.Bool>>
								(environment.next(), tr2);
							}
						};
					}
				};
			}
		};
	}
	
	@SafeVarargs
	private final void enableAtPosition(int from, int to, Const<Sort.Bool>... bools) {
		assert from <= orderedConstraints.size();
		if(from == orderedConstraints.size()) {
			orderedConstraints.add(new LinkedList<Const<Sort.Bool>>());
		}

		orderedConstraints.get(from).addAll(Arrays.asList(bools));
	}
	
	/**
	 * Labels of the step leaving state from; to is not consulted.
	 */
	private List<Const<Sort.Bool>> getFromPosition (int from, int to) {
		return orderedConstraints.get(from);
	}
	
	/**
	 * Each public variable gets an err label asserting its predicate on the last state with the
	 * polarity it has in the last abstract state.
	 */
	private void encodeError() {
		Set<PAAbstractVariable> publicVariables = domain().getPublicVariables();
		Set<PAAbstractVariable> label = last().label();
		Map<Const<Sort.Bool>, Term<Sort.Bool>> assumptions = new HashMap<>();
		Set<Const<Sort.Bool>> core = new HashSet<>();
		// Index of the last state, e.g. 4 for a path of five abstract states.
		int s = counterexampleLength() - 1;
		int i = 1;
		for (PAAbstractVariable var : publicVariables) {
			Const<Sort.Bool> err = err(i++);
			
			// A variable in the last state's label asserts its predicate; any other asserts the
			// simplified negation.
			if (label.contains(var)) {
				assumptions.put(err, var.getPredicate().pre());
			}
			else {
				assumptions.put(err, new Term.Not(var.getPredicate().pre()).simplify());
			}
			core.add(err);
			// Error labels sit at the single position [last state].
			positionRelation.add(err, Arrays.asList(s));
		}

		for(Const<Sort.Bool> err : core) {
			Term<Sort.Bool> predicate = assumptions.get(err);
			Term<Sort.Bool> indexedPredicate = indicize(predicate, s);
			counterexample.add(new Term.Implies(err, indexedPredicate));
			strictCounterexample.add(new Term.Implies(err, indexedPredicate));
			constraintRelation.add(err, predicate);
		}
		// Kept for the final prefix check in discoverPredicates.
		error = core;
	}
	
	/**
	 * Places only pre-state variables on the given state; suited to formulas without post-state
	 * variables.
	 */
	private Term<Sort.Bool> indicize(Term<Sort.Bool> formula, int state) {
		return (Term<Sort.Bool>) formula
				.substitute(domain().getConcretePreFree(), 
						variables(state));
	}
	
	/**
	 * Debug dump of the predicates, the first abstract state and, per step, every concrete line
	 * transition's instructions followed by the target abstract state.
	 */
	private void printTransitions() {
		System.out.println("======");
		for (PAAbstractVariable var : domain()) {
			System.out.println(var+" = "+var.getPredicate());
		}
		System.out.println("======");
		System.out.println("0 "+first());
		System.out.println("======");
		int l = 1;
		int s = 1;
		for(Pair<PAAbstractState, PAAbstractState> abstractTransition 
				: forward()) {
		for(SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation concreteTransition : 
			concretization(abstractTransition)) {
			// A concrete transition without instructions is printed as a numbered loop instead.
			if (concreteTransition.instructions().isEmpty()) {
				System.out.println("loop "+l);
				l++;
			}
			for(Pair<Integer, ? extends Instruction> instr 
					: concreteTransition.instructions()) {
				System.out.println(instr);
			}
			System.out.println("======");
		}
			System.out.println(s+" "+abstractTransition.right());
			System.out.println("======");
			s++;
		}
	 
	}
	
	private Map<ConstraintClass, List<Term<Sort.Bool>>> 
	constraintClassification(SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation concreteTransition) {
		// Computed once per concrete transition and then reused across all encodings.
		Map<ConstraintClass, List<Term<Sort.Bool>>> result = groupingMap
				.get(concreteTransition);
		if(result == null) {
			goal.clear();
			// The transition formula goes through the simplify tactic, whose single subgoal is
			// taken as the list of constraints to classify.
			goal.add(concreteTransition.formula());
			List<Goal> constraints = simplify.apply(goal);
			assert constraints.size() == 1;
			
			result = constraintGrouping(constraints.get(0));
			groupingMap.put(concreteTransition, result);
		}
		return result;
	}
	
	private Map<ConstraintClass, List<Term<Sort.Bool>>> constraintGrouping
	(List<Term<Sort.Bool>> constraints) {
		List<Term<Sort.Bool>> e = new LinkedList<>(), c = new LinkedList<>(), tr = new LinkedList<>();
		for (Term<Sort.Bool> formula : constraints) {
			// Frame equalities are tested first; they mention post-state variables and would
			// otherwise count as transitions.
			if (env.contains(formula)) {
				e.add(formula);
				continue;
			}
			// no post-state variables: a condition
			if (formula.equals(formula.
					substitute(domain().getConcretePostFree(), 
							domain().getConcretePreFree()))) {
				c.add(formula);
				continue;
			}
			else tr.add(formula);
		}
		Map<ConstraintClass, List<Term<Sort.Bool>>> map = new EnumMap<>(ConstraintClass.class);
		map.put(ConstraintClass.CONDITION, c);
		map.put(ConstraintClass.TRANSITION, tr);
		map.put(ConstraintClass.ENVIRONMENT, e);
		return map;
	}

	/**
	 * Labels must be requested in order: i may be at most one past the number created, which
	 * appends a label named "err" followed by i.
	 */
	private Const<Sort.Bool> err (int i) {
		assert i >= 1;
		assert i - 1 <= err.size();
		if(i-1 == err.size()) {
			err.add(new Const<Sort.Bool>(bool, "err"+i));
		}
		return err.get(i-1);
	}
	
	/**
	 * Creates or returns the condition label for a branch, named like c0-1.2 for step 0 to 1,
	 * branch 2.
	 */
	Const<Sort.Bool> c(int from, int to, int index) {
		Const<Sort.Bool> result = c.get(from, to, index);
		if (result == null) {
			result = new Const<Sort.Bool>(bool, "c"+from+"-"+to+"."+index);
			c.set(result, from, to, index);
		}
		return result;
	}
	
	/**
	 * Same scheme as c(), for transition labels named like tr0-1.2.
	 */
	Const<Sort.Bool> tr(int from, int to, int index) {
		Const<Sort.Bool> result = tr.get(from, to, index);
		if (result == null) {
			result = new Const<Sort.Bool>(bool, "tr"+from+"-"+to+"."+index);
			tr.set(result, from, to, index);
		}
		return result;
	}
	
	/**
	 * Same scheme for branch labels named like br0-1.2.
	 */
	private Const<Sort.Bool> br(int from, int to, int index) {
		Const<Sort.Bool> result = br.get(from, to, index);
		if (result == null) {
			result = new Const<Sort.Bool>(bool, "br"+from+"-"+to+"."+index);
			br.set(result, from, to, index);
		}
		return result;
	}
	
	/**
	 * Creates state copies lazily; a missing index shows up as the IndexOutOfBoundsException, and
	 * the assert requires states to be first requested without gaps, 0, 1, 2 and so on.
	 */
	Const<?>[] variables(int state) {
		Const[] result = null;
		try{
			result = variables.get(state);
		}catch (IndexOutOfBoundsException e) {
			// first request for this state: create its indexed copies
			result = new Const[domain().getConcretePreFree().length];
			int i = 0;
			for (SMTConcreteVariable<? extends Sort> var : domain()
					.getConcrete()) {
				result[i] = new Const(var.sort(), var.identifier()+"("+state+")");
				smtConcreteVariableMap.put(result[i], var);
				i++;
			}
			variables.add(result);
			assert variables.size()==state+1;
		}
		return result;
	}

	/**
	 * Checks growing prefixes of the path: start, then start plus step 0, and so on, with the
	 * error labels in the last round; every unsatisfiable prefix is mined for predicates.
	 */
	private void discoverPredicates() {
		Set<Const<Sort.Bool>> assumptions = new HashSet<>();
		long t;
		assumptions.add(start);
		// With length 3 the rounds add step 0's labels, then step 1's, then the err labels.
		for (int s = 1; s <= counterexampleLength(); s++) {
			if (s < counterexampleLength()) {
				assumptions.addAll(getFromPosition(s-1, s));
			} else assumptions.addAll(error);
			// A satisfiable prefix adds nothing; the next round extends it by one step.
			if(!counterexample.check(assumptions)) { 
				t = System.currentTimeMillis();
				// All cores of the current assumptions are enumerated, not only one.
				Set<Set<Const<Sort.Bool>>> cores = camus.unsatCores(assumptions);
				camusT += (System.currentTimeMillis()-t);
				for (Set<Const<Sort.Bool>> core : cores) {
					t = System.currentTimeMillis();
					List<Pair<List<Integer>, Set<Set<Const<Sort.Bool>>>>> trace = traceOf(core);
					traceT += (System.currentTimeMillis()-t);
					t = System.currentTimeMillis();
					Set<List<Pair<List<Integer>, Set<Const<Sort.Bool>>>>> partitions = conflictsOf(trace);
					conflictsT += (System.currentTimeMillis()-t);
					for (List<Pair<List<Integer>, Set<Const<Sort.Bool>>>> partition : partitions) {
						t = System.currentTimeMillis();
						extractPredicates(partition);
						extractT += (System.currentTimeMillis()-t);
						// Dropping the labels of the conflict's last element lets later, longer
						// prefixes be checked without that conflict.
						assumptions.removeAll(assumptionsOf(partition
								.subList(partition.size()-1, partition.size())));
					}
				}
			}

		}
	}
	
	/**
	 * Lazily unions the label sets of the given trace entries.
	 */
	private Collection<Const<Sort.Bool>> 
	assumptionsOf(List<Pair<List<Integer>, Set<Const<Sort.Bool>>>> partition) {
		return Views.concatCollections(Views.iterate(partition, 
		new Function<Pair<List<Integer>,Set<Const<Sort.Bool>>>, 
		Set<Const<Sort.Bool>>>() {
					@Override
					public Set<Const<Sort.Bool>> of(
							Pair<List<Integer>, Set<Const<Sort.Bool>>> input) {
						return input.right();
					}
				}));
	}
	
	private List<Pair<List<Integer>, Set<Set<Const<Sort.Bool>>>>> 
	traceOf(Set<Const<Sort.Bool>> core) {
		// Sorts the core labels by step so that labels of the same step become neighbours, then
		// cuts them into one slice per step; e.g. ranks [0],[0,1],[0,1],[1,2] give slices of sizes
		// 1, 2 and 1.
		Const<Sort.Bool>[] arr = core.toArray(new Const[core.size()]);
		List<Const<Sort.Bool>> labels = Arrays.asList(arr);
		Collections.sort(labels, STATEORDER);
		List<Pair<List<Integer>, Set<Set<Const<Sort.Bool>>>>> trace = 
				new LinkedList<>();
		int b = 0, e = 1;
		// b and e mark the current slice [b, e); a change of rank closes it and starts a new one
		// at the current label.
		for(int i=1; i<labels.size(); i++) {
			if(STATEORDER.compare(labels.get(i-1), labels.get(i)) == 0) {
				e++;
			}
			else {
				trace.add(branchesOf(labels.subList(b, e)));
				b = e;
				e++;
			}
		}
		trace.add(branchesOf(labels.subList(b, e)));
			
		return trace;
	}
	
	private Pair<List<Integer>, Set<Set<Const<Sort.Bool>>>> 
	branchesOf(List<Const<Sort.Bool>> slice) {
		// Groups a step's labels by full position, so each branch index forms its own set of c and
		// tr labels.
		Map<List<Integer>, Set<Const<Sort.Bool>>> branches 
			= new HashMap<>();
		for (Const<Sort.Bool> bool : slice) {
			for(List<Integer> position : positionRelation.image(bool)) {
				Set<Const<Sort.Bool>> set = branches.get(position);
				if(set == null) {
					set = asSet(new LinkedList<Const<Sort.Bool>>());
					branches.put(position, set);
				}
				set.add(bool);
		}
		}
		// Every position in the slice shares the same first two entries, so any key yields the
		// same step, which is then mapped to line numbers.
		List<Integer> aPosition = branches.keySet().iterator().next();
		List<Integer> tr = linesOf
				(aPosition.size()<2?aPosition:aPosition.subList(0, 2));
		Set<Set<Const<Sort.Bool>>> set = 
				new HashSet<>(branches.values());
		assert set.size() == branches.values().size();
		return pair(tr,	set);
	}
	
	/**
	 * Lazily maps each state index of a position to its program line through line().
	 */
	private List<Integer> linesOf(List<Integer> position) {
		return Views.iterate(position, new Function<Integer, Integer>() {

			@Override
			public Integer of(Integer input) {
				return line(input);
			}
		});
	}

	/**
	 * Set view that adds straight into the backing collection without checking for an equal
	 * element, keeping insertion order.
	 */
	private <T> Set<T> asSet(Collection<T> c) {
		return new AbstractSet<T>() {
			
			@Override
			public boolean add(T e) {
				return c.add(e);
			}
			@Override
			public int size() {
				return c.size();
			}
			
			@Override
			public Iterator<T> iterator() {
				return c.iterator();
			}
			
			@Override
			public int hashCode() {
				return c.hashCode();
			}
			
			@Override
			public boolean equals(Object o) {
				return c.equals(o);
			}
		};
	}
	
	/**
	 * Orders labels by their first position cut to two entries, so all branches of one step
	 * compare as equal; the start label [0] and err labels [s] keep single-entry positions.
	 */
	private Comparator<Term<Sort.Bool>> STATEORDER =
			new Comparator<Term<Sort.Bool>>() {
				
				LexicographicalOrder<Integer> lexico = new LexicographicalOrder<>();
				@Override
				public int compare(Term<Sort.Bool> o1, Term<Sort.Bool> o2) {
					return lexico.compare(truncate(positionRelation.image((Const<Sort.Bool>) o1).iterator().next()),
							truncate(positionRelation.image((Const<Sort.Bool>) o2).iterator().next()));
				}
				
				private List<Integer> truncate(List<Integer> position) {
					if(position.size()<2) return position;
					else return position.subList(0, 2); 
				}
			};
			
	/**
	 * For each step, last to first, picks branch label sets that either belong to the final step
	 * or come from a step with several branches in the core and whose constraints use no
	 * post-state variable, and searches backwards from each for an unsatisfiable prefix.
	 */
	private Set<List<Pair<List<Integer>, Set<Const<Sort.Bool>>>>>
	conflictsOf
	(List<Pair<List<Integer>, Set<Set<Const<Sort.Bool>>>>> trace) {
		Set<List<Pair<List<Integer>, Set<Const<Sort.Bool>>>>> result = new HashSet<>();
		List<Pair<List<Integer>, Set<Set<Const<Sort.Bool>>>>> preTrace = 
				new ArrayList<>();
		LinkedList<Pair<List<Integer>, Set<Const<Sort.Bool>>>> postTrace =
				new LinkedList<>();
		Solver solver = context.mkSolver("QF_BV");
		int last = trace.size()-1;
		for (int i=last; i>0; i--) {
			Pair<List<Integer>, Set<Set<Const<Sort.Bool>>>> next = trace.get(i);
			for (Set<Const<Sort.Bool>> branch : next.right()) {
				// Branches of an earlier single-branch step are not used as conflict ends; only
				// the last step always qualifies.
				if((i==last || next.right().size() > 1) && 
						tail(constraintOf(branch))) {
					preTrace.clear();
					postTrace.clear();
					solver.clear();
					preTrace.addAll(trace.subList(0, i));
					postTrace.addFirst(pair(next.left(), branch));
					// The local solver numbers states by trace index: the entry at index i maps
					// pre-state variables to state i and post-state variables to state i + 1.
					solver.addAll(shift(constraintOf(branch), i));
					conflictsOf(result, preTrace, postTrace, solver);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Depth-first search over the last entry of preTrace: each distinct branch is pushed onto the
	 * solver; an unsatisfiable result records the branch plus postTrace as a conflict, a
	 * satisfiable one recurses one entry earlier.
	 */
	private void conflictsOf(
			Set<List<Pair<List<Integer>, Set<Const<Sort.Bool>>>>> result, 
			List<Pair<List<Integer>, Set<Set<Const<Sort.Bool>>>>> preTrace,
			LinkedList<Pair<List<Integer>, Set<Const<Sort.Bool>>>> postTrace, Solver solver) {
		
		Set<Set<Term<Sort.Bool>>> midTrace = new HashSet<>();
		// mid is the entry being tried; preTrace shrinks by one per recursion level.
		int mid = preTrace.size()-1;
		for (Set<Const<Sort.Bool>> branch : preTrace.get(mid).right()) {
			Set<Term<Sort.Bool>> constr = new HashSet<>(constraintOf(branch));
			// Branches with identical constraint sets give the same solver state, so only the
			// first is explored.
			if(!midTrace.contains(constr)) {
				
				midTrace.add(constr);
				// Branches of inner steps whose constraints mention no post-state variable are
				// skipped.
				if(mid!=0 && tail(constr)) {
					continue;
				}
				solver.push();
				// The start entry at index 0 carries only state predicates; placing them on state
				// 1 puts them on the pre-state of the entry at index 1.
				if (mid==0 && tail(constr)) {
					solver.addAll(shift(constr, mid+1));
				}
				else {
					solver.addAll(shift(constr, mid));
				}
				
				//prefix is satisfiable
				if(solver.check()) {
					// A satisfiable prefix that already reaches the start yields no conflict and
					// ends this path of the search.
					if(mid >0) {
						postTrace.addFirst(pair(preTrace.get(mid).left(), branch));
						conflictsOf(result, preTrace.subList(0, mid), postTrace, solver);
						postTrace.removeFirst();
					}
				}
				//prefix is unsatisfiable: record the conflict
				else {
					// postTrace is copied because it keeps changing as the search unwinds.
					LinkedList<Pair<List<Integer>, Set<Const<Sort.Bool>>>> conflict = 
							(LinkedList<Pair<List<Integer>, Set<Const<Sort.Bool>>>>)postTrace.clone();
					conflict.addFirst(pair(preTrace.get(mid).left(), branch));
					result.add(conflict);
				}
				// Restores the solver for the next branch at this level.
				solver.pop();
			}
		}
	}
	
	/**
	 * True when substituting pre for post variables leaves every constraint unchanged, i.e. none
	 * mentions a post-state variable.
	 */
	private boolean tail(final Collection<Term<Sort.Bool>> branch) {
		return Views.forAll(branch, new Function<Term<Sort.Bool>, Boolean>() {

			@Override
			public Boolean of(Term<Sort.Bool> input) {
				return input.equals(input.substitute(domain().getConcretePostFree(), 
						domain().getConcretePreFree()));
			}
		});
	}
	
	/**
	 * Lazily re-indexes constraints for the local solver, pre-state variables to position and
	 * post-state variables to position + 1.
	 */
	private Collection<Term<Sort.Bool>> shift(final Collection<Term<Sort.Bool>> c, 
			final int position) {
		return Views.iterate(c, new Function<Term<Sort.Bool>, Term<Sort.Bool>>() {
			
			@Override
			public Term<Sort.Bool> of(Term<Sort.Bool> input) {
				return (Term<Sort.Bool>) input.substitute(domain().getConcretePreFree(), variables(position))
						.substitute(domain().getConcretePostFree(), variables(position+1));
			}
		});
	}
	
	/**
	 * Merges adjacent sections of the same formula and emits the rest: p in sections (3,5) then
	 * (5,7) becomes (3,7), while a following (8,9) first emits (3,7) and restarts at (8,9).
	 */
	private void outputPredicates(Deque<Pair<Pair<Integer, Integer>, 
			? extends Collection<Term<Sort.Bool>>>> images) {
		Map<Term<Sort.Bool>, Pair<Integer, Integer>> current = new HashMap<>();
		for (Pair<Pair<Integer, Integer>, ? extends Collection<Term<Sort.Bool>>> image : images) {
			for (Term<Sort.Bool> formula : image.right()) {
				Pair<Integer, Integer> section = current.get(formula);
				if(section == null) {
					current.put(formula, image.left());
				}
				else if(section.right().equals(image.left().left())) {
					
					current.put(formula, pair(section.left(), image.left().right()));
				}
				else {
						outputPredicate(section, normalize(formula));
					current.put(formula, image.left());
				}
			}
		}
		for(Map.Entry<Term<Sort.Bool>, Pair<Integer, Integer>> e : current.entrySet()) {
				outputPredicate(e.getValue(), normalize(e.getKey()));
		}
	}
	
	/**
	 * Adds a section to the formula's set, creating the set on first use.
	 */
	private void outputPredicate(Pair<Integer, Integer> section, Term<Sort.Bool> formula) {
		Set<Pair<Integer, Integer>> sections = predicates.get(formula);
		if(sections==null) {
			sections = new HashSet<>();
			predicates.put(formula, sections);
		}
		
		sections.add(section);
		
	}
	
	/**
	 * Walks a conflict from its last entry back to its first, each time taking the preimage of the
	 * newer image under the entry's constraints; each image is tied to the section of lines of its
	 * entry.
	 */
	private void extractPredicates
	(List<Pair<List<Integer>, Set<Const<Sort.Bool>>>> trace) {
		assert trace.size() > 1 : "This is not a trace: "+trace;
		Deque<Pair<Pair<Integer, Integer>, ? extends Collection<Term<Sort.Bool>>>> images = 
				new LinkedList<>();
		
		ListIterator<Pair<List<Integer>, Set<Const<Sort.Bool>>>> i =
				trace.listIterator(trace.size());
		Pair<List<Integer>, Set<Const<Sort.Bool>>> previous = i.previous();
		List<Integer> position = previous.left();
		Set<Const<Sort.Bool>> branch = previous.right();
			// The conflict's end is seeded as a point section at its first line.
			images.add(pair(pair(position.get(0), position.get(0)), constraintOf(branch)));
		
		while(i.hasPrevious()) {
			previous = i.previous();
			position = previous.left();
			branch = previous.right();
			// Each new preimage is computed from the front image, which is the one added most
			// recently.
			Goal preImage = preImage(constraintOf(branch), images.getFirst().right());
			assert !preImage.isEmpty();
			assert !preImage.inconsistent() || !i.hasPrevious();
				if(i.hasPrevious()) {
					// A step whose target is the start line closes the current run: the collected
					// images are emitted and a new run starts from a point section.
					if(position.get(1).equals(startLine())) {
					outputPredicates(images);
					images.clear();
					images.addFirst(pair(pair(position.get(0), position.get(0)), preImage));
					}
					else {
					images.addFirst(pair(pair(position.get(0), position.get(1)), preImage));
					}
				}
				else {
					// At the first entry its preimage is not stored; the remaining images are
					// emitted.
					outputPredicates(images);
				}
			}
		
	}
	
	@SafeVarargs
	private final <T> Collection<T> concat(Collection<T> ... cs) {
		return  Views.concat(cs);
	}
	
	/**
	 * Conjoins the branch and the image, eliminates the existential with the qe2 tactic, and
	 * expects exactly one subgoal, whose formulas become the next image.
	 */
	private Goal preImage(Collection<Term<Sort.Bool>> branch, 
			Collection<Term<Sort.Bool>> image) {
		goal.clear();
		goal.add(preImage(new Term.And(branch), new Term.And(image)));
		List<Goal> result = quantifierElemination.apply(goal);
		assert result.size()==1;
		return result.get(0);
	}
	
	/**
	 * Lazily unions the unindexed constraints of all given labels.
	 */
	private Collection<Term<Sort.Bool>> constraintOf(final Collection<Const<Sort.Bool>> c) {
		return Views.concatCollections(Views.iterate(c, 
				new Function<Const<Sort.Bool>, Set<Term<Sort.Bool>>>() {

			@Override
			public Set<Term<Sort.Bool>> of(Const<Sort.Bool> input) {
				return constraintRelation.image(input);
			}
		}));
	}
	
	/**
	 * Renames the image's variables to post-state, conjoins it with the transition and quantifies
	 * the post-state variables; e.g. transition x' = x + 1 and image x > 3 give exists x'. x' = x
	 * + 1 and x' > 3, which elimination reduces to a formula over x alone.
	 */
	@SuppressWarnings("rawtypes")
	private Term.Exists preImage(Term<Sort.Bool> transition, 
			Term<Sort.Bool> image) {
		Term<Sort.Bool> primedImage = (Term<Sort.Bool>) image.substitute(domain().getConcretePreFree(), 
				domain().getConcretePostFree());
		return new Term.Exists(domain().getConcretePostFree(), 
				new Term.And(transition, primedImage));
	}
	
	/**
	 * For each new predicate, sections where an old predicate with the same pre form is already
	 * tracked are collected and passed on for pruning.
	 */
	private void simplify() {
		Set<Pair<Integer, Integer>> oldSectors = new HashSet<>();
		for(Map.Entry<Term<Sort.Bool>, Set<Pair<Integer, Integer>>> e 
				: predicates.entrySet()) {
			oldSectors.clear();
			for(PAPredicate oldPredicate : oldPredicates()) {
				if(e.getKey().equals(oldPredicate.pre()))
					oldSectors.add(oldPredicate.section());
			}
			e.setValue(simplify(e.getValue(), oldSectors));
		}
	}

	/**
	 * Keeps a section only if neither another remaining section nor an old one covers it; e.g.
	 * with (1,5) and (2,3), (2,3) is dropped when reaches(1,2) and reaches(3,5) hold. Dropped
	 * sections also stay out of the sectors argument.
	 */
	private Set<Pair<Integer, Integer>> simplify
	(Set<Pair<Integer, Integer>> sectors, 
			Set<Pair<Integer, Integer>> oldSectors) {
		Set<Pair<Integer, Integer>> simplification = new HashSet<>(sectors);
		for(Iterator<Pair<Integer, Integer>> i = simplification.iterator(); i.hasNext();) {
			Pair<Integer, Integer> next = i.next();
			// Taken out temporarily so a section is not found to cover itself, then put back
			// unless it was dropped.
			sectors.remove(next);
			if(contains(sectors, next) || contains(oldSectors, next))
				i.remove();
			else sectors.add(next);
		}		
		return simplification;
	}

	
	/**
	 * True for an exact match, or when some section's left reaches the given left and the given
	 * right reaches that section's right.
	 */
	private boolean contains(Set<Pair<Integer, Integer>> sectors, 
			Pair<Integer, Integer> sector) {
		boolean contains = sectors.contains(sector);
		Iterator<Pair<Integer, Integer>> i = sectors.iterator();
		Pair<Integer, Integer> next= null;
		while(!contains && i.hasNext()) {
			next = i.next();
			contains = reaches(next.left(), sector.left()) 
					&& reaches(sector.right(), next.right());
			
		}
		return contains;
	}
	
	/**
	 * A negated formula is wrapped in a second Not before simplifying, so p and not p can end up
	 * under one key.
	 */
	private Term<Sort.Bool> normalize(Term<Sort.Bool> formula) {
		if(formula instanceof Term.Not) return new Term.Not(formula).simplify();
		else return formula.simplify();
	}
	
	/**
	 * Numerals become long values and true and false become Boolean; any other term hits the
	 * assert and yields null.
	 */
	private Object termToObject(Term<?> term) {
		if (term instanceof Numeral)
		  return ((Numeral) term).asNumber().longValue();
		else if (term instanceof Term.True)
		  return true;
		else if (term instanceof Term.False)
		  return false;
		else
		  assert false : "Ast conversion not supported";
		return null;
	}

}
