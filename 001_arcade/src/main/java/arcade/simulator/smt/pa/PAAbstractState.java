/*
 * Represents one abstract state of projection abstraction: a program line plus a truth value per
 * predicate of a PAAbstractSymbolDomain (the label), with an enabled mask saying which predicates
 * count at that line. States come from modelToState, which reads an SMT model, or from
 * PAAbstractStateDomain.extract, which reads bytes; serialize hands the reverse step back to that
 * class. The label() view, equality and hashing use only the line and the label. The pre and post
 * formulae turn the enabled entries into conjunctions of literals over the predicates' pre or post
 * constants and are cached after first use, while the concrete formulae conjoin every predicate's
 * own term.
 */
package arcade.simulator.smt.pa;

import arcade.simulator.smt.SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation;
import arcade.simulator.smt.SMTFormulae.SMTTime;
import arcade.simulator.smt.SMTState;
import arcade.util.Pair;
import arcade.util.solvers.z3.Const;
import arcade.util.solvers.z3.Context;
import arcade.util.solvers.z3.Model;
import arcade.util.solvers.z3.Sort;
import arcade.util.solvers.z3.Term;
import arcade.util.solvers.z3.Term.And;
import arcade.util.solvers.z3.Term.False;
import arcade.util.solvers.z3.Term.Not;
import arcade.util.solvers.z3.Term.True;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class PAAbstractState implements SMTState {

	/*
	 *    - Fields:
	 *      - domain [PAAbstractSymbolDomain]. This is the abstract symbol domain. It includes the symbols (predicates) currently used for projection abstraction.
	 *      - label [boolean array]. This is the projection of the concrete state. Its length must equal domain.size().
	 *      - trueVariables [int]. This is the number of 'true' entries in 'label'.
	 *      - line [Integer]. This is the program line of the state.
	 *    	- outgoing [Set<SMTConcreteLineTransitionRelation>]. This is the set of outgoing transition relations of line
	 *    	- enabled [boolean array]. This represent the predicates that are enabled in this state, enabledness is determined by line. 
	 */
	private final PAAbstractSymbolDomain domain;
	/**
	 * Truth value per predicate index of the domain; in states built by modelToState, entries
	 * whose predicate is not enabled are stored as true.
	 */
	private final boolean[] label;
	/**
	 * Count of true entries in label, kept so the label() view's size and isEmpty need no scan;
	 * the constructor takes it as given, so callers must pass a count that matches label.
	 */
	private final int trueVariables;
	private final Integer line;
	private final Set<SMTConcreteLineTransitionRelation> outgoing;
	/**
	 * Caches for preFormula and postFormula, filled on the first call of each and reused
	 * afterwards.
	 */
	private Term<Sort.Bool> preFormula = null;
	private Term<Sort.Bool> postFormula = null;
	/**
	 * Per predicate index, whether the predicate takes part in this state's formulae and string
	 * form; indexed like label.
	 */
	private final boolean[] enabled;

	PAAbstractState(Context context, Integer line,
		PAAbstractSymbolDomain domain, boolean[] enabled, boolean[] label, int trueVariables,
			 Set<SMTConcreteLineTransitionRelation> outgoing) {
		this.domain = domain;
		this.label = label;
		this.trueVariables = trueVariables;
		this.line = line;
		this.outgoing = outgoing;
		this.enabled = enabled;
	}
	
	@Override
	public Set<PAAbstractVariable> label() {
		// Returns a view of the set of "true" labels, in line with the
		// representation of a state as a set of atomic predicates.
		return new AbstractSet<PAAbstractVariable>(){
			@Override
			public Iterator<PAAbstractVariable> iterator() {
				return new Iterator<PAAbstractVariable>(){
					// Index of the next true entry, or Integer.MAX_VALUE once the label is
					// exhausted; the initializer moves it to the first true entry so hasNext is
					// right before the first next().
					int current = -1;

					{
						gotoNext();
					}
					
					@Override
					public boolean hasNext() {
						return current < Integer.MAX_VALUE;
					}

					@Override
					public PAAbstractVariable next() {
						if (hasNext()) {
							PAAbstractVariable next = getDomain().get(current);
							gotoNext();
							
							return next;
						} else {						
							throw new NoSuchElementException();
						}
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}

					// Scans forward from current + 1 for a true entry; e.g. label
					// {false,true,false} gives 1 from current -1, then Integer.MAX_VALUE from 1.
					private int getNext() {
						int next = current + 1;
						while (next < getLabel().length &&
								! getLabel()[next])
							next++;
                        
						if (next >= getLabel().length )
							next = Integer.MAX_VALUE;
						
						return next;
					}
					
					private void gotoNext() {
						current = getNext();
					}
				};
			}

			@Override
			public int size() {
				return getTrueVariables();
			}

			@Override
			public boolean contains(Object o) {
				if (o instanceof PAAbstractVariable) {
					PAAbstractVariable v = (PAAbstractVariable) o;
					// Membership is decided by the variable's index alone, read straight from
					// label.
					return getLabel()[v.getIndex()];
				} else {
					return false;
				}
			}

			@Override
			public boolean isEmpty() {
				return getTrueVariables() == 0;
			}

			@Override
			public String toString() {
				String s = "{"; 
				// t counts the true entries still to print so the last gets no trailing comma;
				// e.g. label {true,false,true} prints {p0,p2}.
				int t = getTrueVariables();
				for (int i = 0; i < getLabel().length; i++)
					if (getLabel()[i]) {
						t--;
						s += "p" + i + (t > 0 ? "," : "");	
					}
				return s + "}";
			}
		};
	}

	@Override
	public boolean equals(Object obj) {
		// Two states are equal when line and label match; domain, enabled and outgoing are not
		// compared, and hashCode uses the same two fields.
		if (obj instanceof PAAbstractState) {
			PAAbstractState other = (PAAbstractState) obj;
			if (
					line.equals(other.line) &&
					Arrays.equals(label, other.label))
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return line.hashCode() ^ Arrays.hashCode(label);
	}

	@Override
	public String toString() {
		String string = literalToString(0);
		for (int i = 1; i < label.length; i++) {
			string += ", " + literalToString(i);
		}
		
		return "#" + line + "(" + string + ")";
	}

	@Override
	public Integer line() {
		return line;
	}

	public byte[] serialize() {
		return PAAbstractStateDomain.serialize(this);
	}

	int getTrueVariables() {
		return trueVariables;
	}

	boolean[] getLabel() {
		return label;
	}

	boolean[] getEnabled() {
		return enabled;
	}
	
	PAAbstractSymbolDomain getDomain() {
		return domain;
	}

	Set<SMTConcreteLineTransitionRelation> getOutgoing() {
		return outgoing;
	}

	Term<Sort.Bool> preFormula() {
		if (preFormula == null)
			preFormula = getFormula(SMTTime.PRE);
		
		return preFormula;
	}
	
	Term<Sort.Bool> postFormula() {
		if (postFormula == null)
			postFormula = getFormula(SMTTime.POST);
		
		return postFormula;
	}
	
	/**
	 * Conjoins only enabled predicates, each as its PRE or POST constant when its label entry is
	 * true and negated otherwise; j packs the literals to the front so the And gets just the
	 * filled prefix. E.g. enabled {true,false,true}, label {true,true,false} gives And(c0,
	 * Not(c2)).
	 */
	private Term<Sort.Bool> getFormula(SMTTime time) {
		Term[] literals = new Term[domain.size()];

		int j = 0;
		for (int i = 0; i < domain.size(); i++) {
			if (enabled[i]) {
				Const<Sort.Bool> var = null;
                switch (time) {
                case PRE: var = domain.get(i).pre();break;
                case POST: var = domain.get(i).post();break;
                default:;
                }
				
				if (label[i])
					literals[j++] = var;
				else
					literals[j++] = new Not(var);
			}
		}
		return new And((java.util.List) Arrays.asList(literals).subList(0, j));
	}

	Term<Sort.Bool> preConcreteFormula() {
		return getConcreteFormula(SMTTime.PRE);
	}
	
	Term<Sort.Bool> postConcreteFormula() {
		return getConcreteFormula(SMTTime.POST);
	}
	
	/**
	 * Unlike getFormula, uses every predicate, enabled or not, and the predicate's own term at the
	 * given time rather than its boolean constant; the result is simplified and not cached.
	 */
	private Term<Sort.Bool> getConcreteFormula(SMTTime time) {
		Term[] literals = new Term[domain.size()];

		for (int i = 0; i < domain.size(); i++) {
			Term<Sort.Bool> predicate = null;
            switch (time) {
            case PRE: predicate = domain.get(i).getPredicate().pre();break;
            case POST: predicate = domain.get(i).getPredicate().post();break;
            default:;
            }
			
			if (label[i])
				literals[i] = predicate;
			else
				literals[i] = new Not(predicate);
		}
		return new And(literals).simplify();
	}

	private String literalToString(int i) {
		return enabled[i] ? (label[i] ? "p" : "-p") + i : "_";
	}

	static Set<PAAbstractState> newSet() {
		return new HashSet<>();
	}

	static Set<Pair<PAAbstractState,PAAbstractState>> newPairSet() {
		return new HashSet<>();
	}

	/**
	 * Reads the value of each enabled predicate's PRE or POST constant from the model; the
	 * assertion requires the model to give it True or False.
	 */
	static PAAbstractState modelToState(Context context, Model model,
			SMTTime modelTime, Integer line,
			PAAbstractSymbolDomain domain, boolean[] enabled,
			Set<SMTConcreteLineTransitionRelation> outgoing) {
		boolean[] label;
		int trueVariables;

		trueVariables = 0;
		label = new boolean[domain.size()];

		Arrays.fill(label, false);
		for (int i = 0; i < domain.size(); i++) {
			Const<Sort.Bool> p = null;
            switch (modelTime) {
            case PRE: p = domain.get(i).pre();break;
            case POST: p = domain.get(i).post();break;
            default:
            	assert false;
            }
            
			if (enabled[i]){
				Term<Sort.Bool> interpretation = model.get(p);
				assert interpretation instanceof True || interpretation instanceof False;
				label[i] = interpretation instanceof True;
				trueVariables += label[i] ? 1 : 0;
			} else {
				// Predicates not enabled at this line are fixed to true and counted, so models
				// that differ only on them yield equal labels.
				label[i] = true;
				trueVariables++;
			}
		}
		return new PAAbstractState(context, line, domain, enabled, label, trueVariables, outgoing);
	}

}
