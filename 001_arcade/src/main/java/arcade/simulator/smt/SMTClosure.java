/*
 * Merges chains of line transitions into longer transitions whose formula relates the first step's
 * pre-state directly to the last step's post-state. apply starts a depth-first walk from each
 * entry transition. makeClosure extends a path while the subclass's close policy allows it, and
 * composes formulas through quantifier elimination. Each path emits one merged transition, and the
 * walk restarts from every successor it could not absorb. After all walks, the recorded
 * connections are turned into previous/next links between the merged transitions. The maps are
 * cleared at the start of every apply, and the single goal is reused for each elimination.
 */
package arcade.simulator.smt;

import arcade.simulator.smt.SMTTransitionRelation.SMTIntensionalTransitionRelation;
import arcade.simulator.smt.SMTTransitionRelation.SMTLineTransitionRelation;
import arcade.util.ArrayPair;
import arcade.util.Pair;
import arcade.util.StackSet;
import arcade.util.solvers.z3.Const;
import arcade.util.solvers.z3.Context;
import arcade.util.solvers.z3.Goal;
import arcade.util.solvers.z3.Sort.Bool;
import arcade.util.solvers.z3.Tactic;
import arcade.util.solvers.z3.Term;
import arcade.util.solvers.z3.Term.And;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SMTClosure<S extends SMTState, T extends SMTIntensionalTransitionRelation<S> & SMTLineTransitionRelation<S>>{
	
	private final Context context;
	private final SMTContext smtContext; 
	/**
	 * Maps each original transition where a walk started to the merged transitions that begin at
	 * it; a key is present exactly when that walk has been started.
	 */
	private final Map<T, Set<T>> startMap = newTransitionRelationMap(); 
	/**
	 * Maps the last original transition of an emitted path to the merged transitions that end
	 * there.
	 */
	private final Map<T, Set<T>> endMap = newTransitionRelationMap();
	/**
	 * Holds, for each merged transition, the previous and next set objects handed to its
	 * constructor, so apply can fill them once every transition exists.
	 */
	private final Map<T, Pair<Set<T>, Set<T>>> edgeMap = newTransitionRelationMap();
	/**
	 * Pairs of (last original transition of a path, original successor that was not merged),
	 * linked after all walks finish.
	 */
	private final Set<Pair<T, T>> connections = new HashSet<Pair<T, T>>();
	private final Goal goal;
	private final Tactic qe;
	
	//--------------------CLOSURES---------------------------------
	public Set<T> apply(final Set<T> entry) {
		clearAll();
		for(T transition : entry) {
			if(!startMap.containsKey(transition)) {
				startClosure(transition);
			}
		}
		// Every merged transition ending at the connection's source is linked both ways to every
		// merged transition starting at its target, e.g. two ends and three starts give six links.
		for(Pair<T, T> connection : connections) {
			for(T end : endMap.get(connection.left())) {
				for(T start : startMap.get(connection.right())) {
					nextOf(end).add(start);
					previousOf(start).add(end);
				}
			}
		}
		final Set<T> newEntry = newTransitionRelationSet();
		for(T transition : entry) {
			newEntry.addAll(startMap.get(transition));
		}
		return newEntry;
	}
	
	/**
	 * Merges only a straight link: from has exactly one successor and to has exactly one
	 * predecessor, so no other path enters or leaves mid-chain.
	 */
	protected boolean closeGraph(SMTLineTransitionRelation<S> from, SMTLineTransitionRelation<S> to) {
		if(from.next().size() == 1 && to.previous().size() == 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Merges whenever from has a single successor, even if to has other predecessors, so code
	 * reachable from several places may be copied into several merged transitions.
	 */
	protected boolean closeTree(SMTLineTransitionRelation<S> from, SMTLineTransitionRelation<S> to) {
		if(from.next().size() == 1) {
			return true;
		}
		return false;
	}
	
	protected boolean closeLinear(SMTLineTransitionRelation<S> from, SMTLineTransitionRelation<S> to) {
		return true;
	}
	
	protected abstract boolean close(SMTLineTransitionRelation<S> from, SMTLineTransitionRelation<S> to);
	
	protected abstract T newTransitionRelation(List<T> path, Pair<Integer, Integer> lineTransition, 
			Set<? extends SMTVariable<?>> domain, Set<T> previous, Term<Bool> formula, Set<T> next);
	
	protected abstract Set<T> newTransitionRelationSet();
	
	protected abstract <V> Map<T, V> newTransitionRelationMap();
	
	protected abstract StackSet<? extends SMTVariable<?>> newVariableStackSet();
	
	protected abstract List<Const<?>> preVariables();
	
	protected abstract List<Const<?>> postVariables();
	
	protected abstract List<Const<?>> auxVariables();
	
	protected SMTClosure(SMTContext context) {
		this.smtContext = context;
		this.context = context.z3Context();
		goal = this.context.mkGoal(false, false, false);
		qe = this.context.mkTactic("qe");
	}
	
	protected Context z3Context() {
		return context;
	}
	
	protected SMTContext smtContext() {
		return smtContext;
	}
	
	private void clearAll() {
		startMap.clear();
		endMap.clear();
		edgeMap.clear();
		connections.clear();
	}
	
	/**
	 * Returns null when quantifier elimination proves the composition unsatisfiable, meaning no
	 * state leaves previous and enters next.
	 */
	private Term<Bool> closure(Term<Bool> previous, Term<Bool> next) {
		final Term.Exists quantified = quantifiedClosure(previous, next);
		Goal closure = eliminateQuantifier(quantified);
		if(closure.inconsistent()) return null;
		return new And(closure);
	}
	
	private boolean isReachable(Term<Bool> closure) {
		if(closure != null) return true;
		return false;
	}
	
	// Links the post-state of previous with the pre-state of next through the auxiliary variables
	private Term.Exists quantifiedClosure(final Term<Bool> previous, final Term<Bool> next) {
		// Both renamings go through the aux list, so the three variable lists must align by index
		// with the same state variable.
		final Term<?> first = previous.substitute(postVariables(), auxVariables());
		final Term<?> second = next.substitute(preVariables(), auxVariables());
		assert first.sort() instanceof Bool && second.sort() instanceof Bool;
		
		return new Term.Exists(auxVariables(), new And((Term<Bool>) first, (Term<Bool>) second));
	}
	
	/**
	 * The shared goal is cleared first, so earlier formulas do not leak into this elimination.
	 */
	private Goal eliminateQuantifier(final Term.Exists quantifiedFormula) {
		goal.clear();
		goal.add(quantifiedFormula);
		List<Goal> result = qe.apply(goal);
		assert result.size() == 1 : "Only one subgoal was expected";
		return result.get(0);
	}
	
	private void makeClosure(LinkedList<T> path, StackSet<SMTVariable<?>> variables, Term<Bool> formula) {
		final T first = path.getFirst();
		final T last = path.getLast();
		final Set<T> toConnect = newTransitionRelationSet();
		
		for(T next : TIterable(last.next())) {
			// A successor already on the path is never merged, so a loop ends the path instead
			// of recursing.
			if(!path.contains(next) && close(last, next)) {
				variables.addAll(next.variables());
				path.addLast(next);
				
				final Term<Bool> closureFormula = closure(formula, next.formula());
				// An unreachable successor is neither merged nor queued for connection, so no link
				// to it is produced from this path.
				if(isReachable(closureFormula))makeClosure(path, variables, closureFormula);
				path.removeLast();
				variables.removeAll(next.variables());
				
			} else {
				toConnect.add(next);
			}
		}
		
		// A prefix becomes a merged transition only if some successor remained unmerged or the
		// last transition has no successors. If every successor was merged, the longer paths stand
		// in for it.
		if(!toConnect.isEmpty() || last.next().isEmpty()) {
			
			final T newTransition = newTransition(path, variables.toStandardSet(), formula);
			addToStart(first, newTransition);
			addToEnd(last, newTransition);
			
			// Each unmerged successor starts its own walk, at most once, because startMap marks
			// walks already begun.
			for(T next : toConnect) {
				if(!startMap.containsKey(next)) {
					startClosure(next);
				}
				addConnection(last, next);
			}
			
		}
	}

	
	private void addToStart(T start, T closure) {
		final Set<T> startSet = startMap.get(start);
		assert startSet != null : "Not initialized closure start";
		startSet.add(closure);
		
	}
	
	private void addToEnd(T end, T closure) {
		Set<T> endSet = endMap.get(end);
		if(endSet == null) {
			endSet = newTransitionRelationSet();
			endMap.put(end, endSet);
		}
		endSet.add(closure);
		
	}
	
	private void addConnection(T from, T to) {
		connections.add(new ArrayPair<T>(from, to));
	}
	
	/**
	 * Views a successor set as elements of type T; the cast is checked only by the assertion.
	 */
	private Iterable<T> TIterable(final Set<? extends SMTLineTransitionRelation<S>> set) {
		return new Iterable<T>() {

			@Override
			public Iterator<T> iterator() {
				return new Iterator<T>() {
					
					Iterator<? extends SMTLineTransitionRelation<S>> source = set.iterator();
					
					@Override
					public boolean hasNext() {
						return source.hasNext();
					}

					@Override
					public T next() {
						SMTLineTransitionRelation<S> next = source.next();
						assert next instanceof SMTIntensionalTransitionRelation<?> : "The transition relation is not an SMTIntensionalTransitionRelation";
						return (T) next;
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
						
					}
				};
			}
		};
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void startClosure(T first) {
		assert !startMap.containsKey(first) : "Closure already started";
		startMap.put(first, newTransitionRelationSet());
		final StackSet<SMTVariable<?>> variables = (StackSet) newVariableStackSet();
		variables.addAll(first.variables());
		final LinkedList<T> path = new LinkedList<>();
		path.add(first);
		makeClosure(path, variables, first.formula());
		
	}
	
	/**
	 * The merged transition spans the whole path and receives empty previous/next sets, which
	 * apply fills from connections later.
	 */
	private T newTransition(LinkedList<T> path, Set<? extends SMTVariable<?>> domain, Term<Bool> formula) {
		final Set<T> previous = newTransitionRelationSet();
		final Set<T> next = newTransitionRelationSet();
		final Pair<Integer,Integer> newId = lineClosure(path);
		final T newTransition = newTransitionRelation(path, newId, domain, previous, formula, next);
		assert !edgeMap.containsKey(newTransition) : "This transition is not new "+ newId +" "+formula;
		edgeMap.put(newTransition, new ArrayPair<Set<T>>(previous, next));
		return newTransition;
	}
	
	private Set<T> previousOf(T transition) {
		assert edgeMap.containsKey(transition) : "Only for new transitions";
		return edgeMap.get(transition).left();
	}
	
	private Set<T> nextOf(T transition) {
		assert edgeMap.containsKey(transition) : "Only for new transitions";
		return edgeMap.get(transition).right();
	}
	
	/**
	 * Takes the start line of the first transition and the end line of the last; a path
	 * (1,2),(2,3),(3,5) yields (1,5).
	 */
	private Pair<Integer,Integer> lineClosure(LinkedList<T> path) {
		return new ArrayPair<Integer>(path.getFirst().lineTransition().left(), path.getLast().lineTransition().right());
	}
}
