package arcade.simulator.smt.pa;

import arcade.simulator.smt.SMTAtomicProposition;
import arcade.simulator.smt.SMTConcreteAtomicProposition;
import arcade.simulator.smt.SMTConcreteProgram;
import arcade.simulator.smt.SMTConcreteStateSet;
import arcade.simulator.smt.SMTConcreteTransitionRelation;
import arcade.simulator.smt.SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation;
import arcade.simulator.smt.SMTConcreteVariable;
import arcade.simulator.smt.SMTContext;
import arcade.simulator.smt.SMTFormulae;
import arcade.simulator.smt.SMTState;
import arcade.simulator.smt.SMTVariable;
import arcade.simulator.smt.pa.PAAbstractTransitionRelation.PAConcretizableAbstractTransitionRelation;
import arcade.util.ArrayPair;
import arcade.util.Pair;
import arcade.util.Pairs;
import arcade.util.StructPair;
import arcade.util.solvers.z3.Const;
import arcade.util.solvers.z3.Context;
import arcade.util.solvers.z3.Model;
import arcade.util.solvers.z3.Solver;
import arcade.util.solvers.z3.Sort;
import arcade.util.solvers.z3.Term;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Solver Context
 */
public class PAContext {
	/**
	 * Orders transitions by source line, then target line, then formula id. The sorted sets built
	 * with this order treat two transitions equal on all three keys as one element and keep only
	 * the first.
	 */
	static final Comparator<SMTConcreteLineTransitionRelation> LINETRANSITIONORDER =
		new Comparator<SMTConcreteLineTransitionRelation>() {
		@Override
		public int compare(SMTConcreteLineTransitionRelation o1,
		SMTConcreteLineTransitionRelation o2) {
			
			int fromCmp = o1.lineTransition().left().compareTo(o2.lineTransition().left());
			int toCmp = o1.lineTransition().right().compareTo(o2.lineTransition().right());
			if(fromCmp != 0) return fromCmp;
			if(toCmp != 0) return toCmp;
			return o1.formula().id().compareTo(o2.formula().id());
		}
	};
	
	/**
	 * Solver logics
	 */
	static final String LOGICS = "QF_BV";
	
	/**
	 * Variable prefix
	 */
	private static final String VARPREFIX = "pi";
	
	/**
	 * Postfix of the variable names in the pre-state
	 */
	private static final String PREVARPOSTFIX = "";
	
	/**
	 * Postfix of the variable names in the post-state
	 */
	private static final String POSTVARPOSTFIX = "'";
	
	/**
	 * Context of the solver
	 */
	private final Context ctx;
	
	/**
	 * Instance of the solver
	 */
	private final Solver solver;
	
	/**
	 * Create the context of this solver associated to the one 
	 * @param context Context of a concrete program
	 */
	public PAContext(SMTContext context) {
		// The solver shares the Z3 context of the concrete program, so terms from that program can
		// be added to it directly.
		ctx = context.z3Context();
		solver = ctx.mkSolver();
	}
	
	/**
	 * Get the abstraction of a concrete program with regards the 
	 * provided abstraction variables
	 * @param concrete SMT-level concrete program
	 * @param predicates Domain (concrete) and public abstraction symbols
	 * @return <Abstract program (with public variables), internal predicates>
	 */
	public Pair<PAAbstractProgram, PAAbstractVariable[]> abstraction(
			SMTConcreteProgram concrete, PAPredicate... predicates) {
		// Abstract Variables
		Pair<PAAbstractSymbolDomain, PAAbstractVariable[]> domain =
			abstractDomain(concrete.states().variables(), predicates, getReachabilityMap(concrete.transitionRelation()));
		
		// Abstract initial states
		PAAbstractStateSet initialStates =
			new PAAbstractStateSet(ctx, domain.left(), concrete.initialStates(), concrete.transitionRelation().entry());
		
		// Abstract transition relation
		PAAbstractTransitionRelation transitionRelation =
			new PAAbstractTransitionRelation(ctx, domain.left());
		
		// Abstract labeling function
		Map<Integer, Set<SMTConcreteLineTransitionRelation>> outgoings =
			getOutgoings(concrete);
		// Labels come from the outgoing transitions of each line, looked up by line number.
		PAAbstractStateDomain states =
			new PAAbstractStateDomain(ctx, domain.left(), concrete.states(), outgoings);
		return new StructPair<PAAbstractProgram,PAAbstractVariable[]>(new PAAbstractProgram(states,
			initialStates, transitionRelation), domain.right());
	}
	
	/**
	 * Abstract a concrete state
	 * @param domain Domain with this state
	 * @param concreteState Concrete state to abstract
	 * @return The abstract state corresponding to the provided concrete state
	 */
	public PAAbstractState abstraction(PAAbstractStateDomain domain, SMTState concreteState) {
		PAAbstractSymbolDomain abstractDomain = domain.variables();
		boolean[] enabled;
		// A line missing from the reachability data enables every predicate rather than none.
		if(abstractDomain.reaches(concreteState.line()) == null) {
			enabled = new boolean[abstractDomain.size()];
			Arrays.fill(enabled, true);
		} else
			enabled = abstractDomain.enabledOf(concreteState.line());
		// The solver is reused across calls and must be emptied, or assertions from an earlier
		// state would remain.
		solver.clear();
		solver.add(abstractFormula(abstractDomain, concreteState));
		Boolean satisfiable = solver.check();
		assert(satisfiable) : "Not satisfiable initial state";
		Model model = solver.model();
		PAAbstractState abstraction = PAAbstractState.modelToState(ctx, model, SMTFormulae.SMTTime.PRE,
			concreteState.line(), abstractDomain, enabled, Collections.emptySet());
		// Excluding the model just found must leave nothing satisfiable. That shows the concrete
		// state fixes one abstract valuation. Both checks run only when assertions are enabled.
		solver.add(new Term.Not(abstraction.preFormula()));
		satisfiable = solver.check();
		assert(!satisfiable) : "The concrete state is underspecified (it is not a single state)";
		return abstraction;
	}
	
	/**
	 * Convert an atomic proposition to a predicate 
	 * @param program Program related to the proposition
	 * @param atomicProposition The proposition to convert
	 * @return A predicate 
	 */
	public PAPredicate atomicPropositionToPredicate(SMTConcreteProgram program, SMTConcreteAtomicProposition atomicProposition) {
		return new PAPredicate(program.states().variables(),
			atomicProposition.pre(), atomicProposition.post(), this.allProgramSection(program));
	}

	/**
	 * Add to an existing abstract transition relation a set of predicates
	 * @param program Program to abstract on which predicates will be added
	 * @param predicates A set of concrete predicates
	 */
	public void abstraction(PAAbstractProgram program, Set<PAPredicate> predicates) {
		PAAbstractSymbolDomain domain = program.states().variables();
		// New indices continue after the current domain size, so the generated names never clash
		// with existing ones. With 4 variables, the next predicates get pi4, pi5 and so on, in the
		// iteration order of the set. Unlike the initial predicates, these are not made public.
		Integer index = domain.size();
		Const<Sort.Bool> preVar, postVar;
		PAAbstractVariable variable;
		for(PAPredicate predicate : predicates) {
			preVar = new Const<Sort.Bool>(ctx.BOOL, VARPREFIX + index);
			postVar = new Const<Sort.Bool>(ctx.BOOL, VARPREFIX + index + POSTVARPOSTFIX);
			variable = new PAAbstractVariable(index, preVar, postVar, predicate);
			domain.add(index, variable);
			index++;
		}
	}
	
	/**
	 * Get the view of the whole program related to a predicate
	 */
	private Pair<Integer, Integer> allProgramSection(SMTConcreteProgram program) {
		// Takes the first predecessor of the first entry transition and returns its line pair
		// reversed.
		return Pairs.reverse(program.transitionRelation().entry().iterator().next().previous()
			.iterator().next().lineTransition());
	}
	
	/**
	 * Get the Z3 context of this solving context
	 * @return The Z3 context of this solving context
	 */
	Context z3Context() {
		return ctx;
	}
	
	/**
	 * Get the abstract variable values for a given concrete state
	 * @param domain Abstract domain from current
	 * @param concreteState Concrete state to abstract
	 * @return Abstract formula for the given concrete state
	 */
	@SuppressWarnings("unchecked")
	private Term<Sort.Bool> abstractFormula(PAAbstractSymbolDomain domain,
			SMTState concreteState) {
		// One slot per domain variable followed by one per label. With 3 variables and 2 labels
		// the array has 5 conjuncts, and the labels sit at indices 3 and 4.
		Term<Sort.Bool>[] conjuncts = new Term[domain.size() + concreteState.label().size()];
		for(int i = 0; i < domain.size(); i++)
			conjuncts[i] = domain.getPreEquality(i);
		int i = domain.size();
		for(SMTAtomicProposition ap : concreteState.label()) {
			conjuncts[i] = ap.pre();
			i++;
		}
		return new Term.And(conjuncts);
	}
	
	/**
	 * Return the abstract domain related to a concrete domain
	 * @param concrete Concrete domain
	 * @param predicates Domain (concrete) and public abstraction symbols 
	 * @param reachability from every control line (if available) it lists which other control lines can be reached
	 * @return <(Abstract) all variables(1), predicates variables(1)>
	 */
	@SuppressWarnings("unchecked")
	private Pair<PAAbstractSymbolDomain, PAAbstractVariable[]> abstractDomain(Set<? extends SMTVariable<?>> concrete,
	PAPredicate[] predicates, Map<Integer, Set<Integer>> reachability) {
		// Unchecked cast: every element of the set is assumed to be a concrete variable.
		Set<SMTConcreteVariable<?>> moreConcrete = (Set<SMTConcreteVariable<?>>) concrete;
		PAAbstractSymbolDomain domain = new PAAbstractSymbolDomain(ctx, moreConcrete, reachability);
		PAAbstractVariable[] abstractInvariants = new PAAbstractVariable[predicates.length];
		Const<Sort.Bool> preVar, postVar;
		PAAbstractVariable variable;
		for(Integer index = 0; index < predicates.length; index++) {
			PAPredicate predicate = predicates[index];
			// The predicate at array position i is named pi<i>, and the returned array keeps the
			// same order.
			preVar = new Const<Sort.Bool>(ctx.BOOL, VARPREFIX + index + PREVARPOSTFIX);
			postVar = new Const<Sort.Bool>(ctx.BOOL, VARPREFIX + index + POSTVARPOSTFIX);
			variable = new PAAbstractVariable(index, preVar, postVar, predicate);
			domain.add(index, variable);
			abstractInvariants[index] = variable;
			domain.makePublic(variable);
		}
		return new StructPair<PAAbstractSymbolDomain, PAAbstractVariable[]>(domain,
			abstractInvariants);
	}
	
	/**
	 * Always return the same arrays of transitions; it returns null if the 
	 * line number is not in the transition relation.
	 * @param program Source program
	 * @return Transition relation related 
	 */
	private Map<Integer, Set<SMTConcreteLineTransitionRelation>> getOutgoings(
	SMTConcreteProgram program) {
		// Indexed by line number; lines never visited are null slots.
		final ArrayList<Set<SMTConcreteLineTransitionRelation>> array =
			new ArrayList<Set<SMTConcreteLineTransitionRelation>>();
		fillOutgoings(array, program.initialStates().line(), program.transitionRelation().entry());
		return new AbstractMap<Integer, Set<SMTConcreteLineTransitionRelation>>() {
			@Override
			public Set<SMTConcreteLineTransitionRelation> get(Object object) {
				Integer key = (Integer) object;
				// Keys outside the filled range give null instead of an exception.
				if(key >= 0 && key < array.size())
					return array.get(key);
				else
					return null;
			}
			// Only get is supported. Size, iteration and the inherited containsKey all go through
			// entrySet and therefore throw.
			@Override
			public Set<Map.Entry<Integer, Set<SMTConcreteLineTransitionRelation>>> entrySet() {
				throw new UnsupportedOperationException("read-only not iterable map");
			}
		};
	}
	
	/**
	 * Fill the array with the transition relation
	 * @param array Target array
	 * @param line Current line
	 * @param next Outgoing of the current line
	 */
	private void fillOutgoings(ArrayList<Set<SMTConcreteLineTransitionRelation>> array, Integer line,
	Set<SMTConcreteLineTransitionRelation> next) {
		// A line past the end of the list throws IndexOutOfBoundsException; the catch handles
		// first visits to such lines.
		try {
			/* If this line is already present, check the consistency */
			Set<SMTConcreteLineTransitionRelation> got = array.get(line);
			// The slot is filled before recursing, so a cycle back to this line stops at the
			// consistency check instead of looping.
			if(got == null) {
				array.set(line, sort(next, LINETRANSITIONORDER));
				for(SMTConcreteLineTransitionRelation t : next)
					fillOutgoings(array, t.lineTransition().right(), t.next());
			} else {
				// Set equality compares elements only, so the sorted copy stored here still equals
				// the unsorted set.
				assert(got.equals(next)) : "Inconsistent transition relation";
			}
		} catch(IndexOutOfBoundsException e) {
			/* Otherwise fill the array with the new entry and proceed recursively */
			for(int i = array.size(); i < line; i++)
				array.add(i, null);
			// Pads with nulls up to the line and then appends. With size 2 and line 5, slots 2 to
			// 4 become null and the set goes at 5.
			array.add(line, sort(next, LINETRANSITIONORDER));
			for(SMTConcreteLineTransitionRelation t : next)
				fillOutgoings(array, t.lineTransition().right(), t.next());
		}
	}
	
	/**
	 * Return an ordered version of the provided array
	 * @param set Set of elements to sort
	 * @param order Order
	 * @return The ordered set
	 */
	private SortedSet<SMTConcreteLineTransitionRelation> sort(
	Set<SMTConcreteLineTransitionRelation> set,
	Comparator<SMTConcreteLineTransitionRelation> order) {
		SortedSet<SMTConcreteLineTransitionRelation> sortedSet =
			new TreeSet<SMTConcreteLineTransitionRelation>(order);
		sortedSet.addAll(set);
		return sortedSet;
	}

	/**
	 * Concretization of counterexample from an abstract program
	 * @param program Program to abstract
	 * @param counterexample Abstract counterexample on the abstract transition relation
	 * @return A concretization with multiple transitions from different states related to the same point of the program (all-sat)
	 */
	public Pair<List<SMTConcreteStateSet>,List<SMTConcreteLineTransitionRelation>>
	concretization(PAAbstractProgram program, List<PAAbstractState> counterexample) {
		// The last abstract state seeds the backward search with its concrete states.
		assert(!counterexample.isEmpty());
		int size = counterexample.size();
		PAAbstractState state = counterexample.get(size-1);
		SMTConcreteStateSet image = program.states().getConcrete().extract(state.line(),
			state.preConcreteFormula());
		Pair<List<SMTConcreteStateSet>,List<SMTConcreteLineTransitionRelation>> result =
			concretization(program, counterexample, size-2, image);
		assert(result != null) : "Concretizing a spurious counterexample";
		// Each transition links two consecutive state sets, so there is always one more state set
		// than transitions.
		assert(result.left().size() == result.right().size()+1);
		return result;
	}

	/**
	 * Concretization of counterexample from an abstract program
	 * @param program Program to abstract
	 * @param counterexample Abstract counterexample on the abstract transition relation
	 * @param last Index in the abstract counterexample of the current last state
	 * @param image Image of the last state up to the last
	 * @return A concretization with multiple transitions from different states related to the same point of the program (all-sat)
	 */
	private Pair<List<SMTConcreteStateSet>,List<SMTConcreteLineTransitionRelation>>
	concretization(PAAbstractProgram program, List<PAAbstractState> counterexample, int last, SMTConcreteStateSet image) {
		Pair<List<SMTConcreteStateSet>,List<SMTConcreteLineTransitionRelation>> result = null;
		// Past the first state, the trace is real only if the remaining states meet the initial
		// states. Otherwise null marks this branch as spurious.
		if(last < 0) {
			if(!program.initialStates().getConcrete().intersection(image).isEmpty()) {
				result = new StructPair<List<SMTConcreteStateSet>, List<SMTConcreteLineTransitionRelation>>(
					new LinkedList<SMTConcreteStateSet>(Collections.singleton(image)), new LinkedList<SMTConcreteLineTransitionRelation>());
			}
		} else {
			SMTConcreteStateSet preImage;
			Pair<PAAbstractState,PAAbstractState> pair =
				new ArrayPair<PAAbstractState>(counterexample, last);
			PAConcretizableAbstractTransitionRelation abstractTransition =
				(PAConcretizableAbstractTransitionRelation) program.transitionRelation()
				.intersection(Collections.singleton(pair));
			SMTConcreteLineTransitionRelation concreteTransition = null;
			Iterator<SMTConcreteLineTransitionRelation> concretizator = abstractTransition.concretize().iterator();
			// Backtracking: each concrete transition of this abstract step is tried in order, and
			// the first one whose pre-image leads back to the initial states wins.
			while(result == null && concretizator.hasNext()) {
				concreteTransition = concretizator.next();
				preImage = concreteTransition.inverseImage(image);
				if(!preImage.isEmpty()) {
					result = concretization(program, counterexample, last-1, preImage);
				}
			}
			// The recursion builds the lists from the earliest state, so appending here keeps them
			// in forward order.
			if(result != null) {
				result.left().add(image);
				result.right().add(concreteTransition);
			}
		}
		return result;
	}
	
	/**
	 * Get the reachability relation of the transition; unreachable tests could be
	 * ignored by the abstraction 
	 * @param transitionRelation Relations between program line
	 * @return Reachability map sensitive to the concrete program
	 */
	private Map<Integer, Set<Integer>> getReachabilityMap(SMTConcreteTransitionRelation transitionRelation) {
		Map<Integer, Set<Integer>> map = new HashMap<Integer, Set<Integer>>();
		// Seeding the predecessor line with an empty set stops the traversal when it reaches that
		// line, instead of entering it again.
		map.put(transitionRelation.entry().iterator().next().previous().iterator().next()
			.lineTransition().left(), new HashSet<Integer>());
		reachables(map, transitionRelation.entry());
		return map;
	}
	
	/**
	 * Fill the reachability map
	 * @param map Reachable lines from the given line
	 * @param entry List of transitions
	 * @return Reachable lines from this section of the program
	 */
	private Set<Integer> reachables(Map<Integer, Set<Integer>> map,
	Set<SMTConcreteLineTransitionRelation> entry) {
		// All transitions in entry share this source line, as the assertion in the loop checks.
		Integer line = entry.iterator().next().lineTransition().left();
		Integer next;
		assert(!map.containsKey(line));
		Set<Integer> reachables = new HashSet<Integer>();
		// Registered before recursing, so a back edge to this line reads its partial set and does
		// not recurse forever.
		map.put(line, reachables);
		Set<Integer> nexts;
		Set<Integer> localLoop = new HashSet<Integer>();
		for(SMTConcreteLineTransitionRelation transition : entry) {
			assert(line.equals(transition.lineTransition().left()));
			next = transition.lineTransition().right();
			reachables.add(next);
			nexts = map.get(next);
			if(nexts == null)
				nexts = reachables(map, transition.next());
			reachables.addAll(nexts);
			if(reachables.contains(line)) {
				localLoop.addAll(reachables);
			}
		}
		// Lines inside a cycle through this line saw only a partial set. They now get the full
		// one. For 1→2 and 2→1: line 2 first records {1}, line 1 ends with {1,2}, and line 2 is
		// then widened to {1,2}.
		for(Integer node : localLoop) {
			if(!node.equals(line))
				map.get(node).addAll(reachables);
		}
		return reachables;
	}
}
