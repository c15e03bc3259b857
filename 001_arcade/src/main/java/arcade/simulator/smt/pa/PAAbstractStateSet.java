/*
 * Enumerates, one model at a time, the abstract states that the states of one concrete state set
 * project to, all at that set's line. iterator builds a StateEnumerator, an SMTEnumerator whose
 * only input is the concrete set. Its knowledge conjoins the pre equality of each predicate
 * enabled at the line with the concrete formula, and each model it gets becomes one
 * PAAbstractState through PAAbstractState.modelToState. Formula, size and intersection are not
 * supported.
 */
package arcade.simulator.smt.pa;

import static arcade.simulator.smt.SMTFormulae.SMTTime.PRE;
import static java.util.Collections.singleton;

import arcade.simulator.smt.SMTConcreteStateSet;
import arcade.simulator.smt.SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation;
import arcade.simulator.smt.SMTEnumerator;
import arcade.simulator.smt.SMTStateSet;
import arcade.simulator.smt.SMTStateSet.SMTIntensionalStateSet;
import arcade.simulator.smt.SMTStateSet.SMTLineStateSet;
import arcade.simulator.smt.SMTVariable;
import arcade.util.solvers.z3.Context;
import arcade.util.solvers.z3.Model;
import arcade.util.solvers.z3.Sort;
import arcade.util.solvers.z3.Term;
import arcade.util.solvers.z3.Term.And;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**Abstract state set defined with respect to a concrete one.
 */
public class PAAbstractStateSet extends AbstractSet<PAAbstractState> implements SMTIntensionalStateSet<PAAbstractState>, SMTLineStateSet<PAAbstractState>  {

	/*
	 *   - Fields:
	 *     - domain [PAAbstractSymbolDomain]. This is the abstract symbol domain. It includes the symbols (predicates) currently used for projection abstraction.
	 *     - concrete [SMTConcreteStateSet]. This is the concrete state set.
	 *     - outgoing SMTConcreteLineTransitionRelation. This represents the possible concrete transitions from concrete.line().
	 */

	private final Context context;
	private final PAAbstractSymbolDomain domain;
	private final SMTConcreteStateSet concrete;
	private final Set<SMTConcreteLineTransitionRelation> outgoing;

    /**
     * Feeds the single concrete set to SMTEnumerator and turns each model passed to learn into one
     * abstract state.
     */
    private class StateEnumerator extends SMTEnumerator<SMTConcreteStateSet, PAAbstractState> {
		private final Context ctx;
		private final PAAbstractSymbolDomain abstractDomain;
		private SMTConcreteStateSet input;
		private final Set<SMTConcreteLineTransitionRelation> concreteOutgoing;
		private final Integer line;
		private final boolean[] enabled;

		private PAAbstractState output = null;
    	
		public StateEnumerator(Context context, PAAbstractSymbolDomain domain,
    				SMTConcreteStateSet set,
    				Set<SMTConcreteLineTransitionRelation> outgoing) {
			// QF_BV is passed to the SMTEnumerator superclass as the logic name.
			super(context, "QF_BV");

			abstractDomain = domain;
	    	input = set;
	    	concreteOutgoing = outgoing;
	    	line = set.line();
	    	// Computed once for the set's line and shared by the knowledge formula and every state
	    	// produced.
	    	enabled = domain.enabledOf(line);
			ctx = context;
		}

    	@Override
		protected Set<? extends Term<Sort.Bool>> knowledge() {
    		return Collections.emptySet();
		}

    	@Override
		protected boolean hasInput() {
    		// The input is offered once: nextInput hands over the concrete set and clears it,
    		// after which this is false.
    		if (input != null)
    			return true;
    		else
    			return false;
		}

    	@Override
		protected SMTConcreteStateSet nextInput() {
    		SMTConcreteStateSet next = input;
    		input = null;
    		return next;
		}

    	@Override
		protected Set<? extends Term<Sort.Bool>> knowledge(SMTConcreteStateSet input) {
			return singleton(abstractFormula(input));
		}

    	@Override
		protected Term<Sort.Bool> learn(Model model) {
			// Holds at most one pending state; the assertion requires nextOutput to have taken the
			// previous one before the next model arrives. The return value is the new state's
			// preFormula, the conjunction of its enabled literals over the pre constants.
			assert output == null;

			output = modelToState(model);

    		return output.preFormula();
		}

    	@Override
		protected boolean hasOutput() {
    		if (output != null)
    			return true;
    		else
    			return false;
		}

    	@Override
		protected PAAbstractState nextOutput() {
    		PAAbstractState next = output;
    		output = null;
    		return next;
		}

		private Term<Sort.Bool> abstractFormula(SMTConcreteStateSet concrete) {
			// One slot per predicate plus one for the concrete formula; j counts enabled
			// predicates, so subList(0, j + 1) keeps their pre equalities and the concrete
			// formula. E.g. with enabled {true,false,true} the And gets the equalities for 0 and
			// 2, then the concrete formula.
			Term[] conjuncts = new Term[abstractDomain.size() + 1];

			int j = 0;
			for (int i = 0; i < abstractDomain.size(); i++) {
				if (enabled[i])
					conjuncts[j++] = abstractDomain.getPreEquality(i);
			}
			conjuncts[j] = concrete.formula();

			return new And((java.util.List) Arrays.asList(conjuncts).subList(0, j + 1));
		}

		private PAAbstractState modelToState(Model model) {
			return PAAbstractState.modelToState(ctx, model, PRE, line, abstractDomain, enabled, concreteOutgoing);
		}
    }
 
	PAAbstractStateSet(Context context, PAAbstractSymbolDomain domain, SMTConcreteStateSet concrete, Set<SMTConcreteLineTransitionRelation> outgoing) {
		this.context = context;
		this.domain = domain;
		this.concrete = concrete;
		this.outgoing = outgoing;
	}

	@Override
	public Set<? extends SMTVariable<?>> variables() {
		return domain;
	}

	@Override
	public Term<Sort.Bool> formula() {
		throw new UnsupportedOperationException ("Formula currently not directly available (needs quantifiers elimination)");
	}

	@Override
	public Iterator<PAAbstractState> iterator() {
    	// Each call starts a new enumeration over the same concrete set.
    	return new StateEnumerator(context, domain, concrete, outgoing);
	}

	@Override
	public int size() {
		throw new UnsupportedOperationException("Cardinality computation of abstract state set is not directly supported. Enumerate and count instead.");
	}

	@Override
	public Integer line() {
		// Every enumerated state carries this line, since the enumerator reads it from the
		// concrete set.
		return concrete.line();
	}

	@Override
	public SMTStateSet<PAAbstractState> intersection(SMTStateSet<PAAbstractState> set) {
		throw new UnsupportedOperationException("To be implemented if necessary");
	}

	SMTConcreteStateSet getConcrete() {
		return concrete;
	}
}
