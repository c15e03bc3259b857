/*
 * Represents the complete state space over a set of concrete variables, without listing its
 * states. Enumeration, size, formula and intersection all throw. Its job is to expose the
 * variables and to build concrete state sets at a line, either from a formula or from a solver
 * model. The nested symbol domain indexes the variables' pre and post constants for the code that
 * needs them.
 */
package arcade.simulator.smt;

import arcade.simulator.smt.SMTStateSet.SMTIntensionalStateSet;
import arcade.util.solvers.z3.Const;
import arcade.util.solvers.z3.Context;
import arcade.util.solvers.z3.Model;
import arcade.util.solvers.z3.Sort;
import arcade.util.solvers.z3.Sort.Bool;
import arcade.util.solvers.z3.Term;
import arcade.util.solvers.z3.Term.And;
import arcade.util.solvers.z3.Term.Eq;

import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class SMTConcreteStateDomain extends AbstractSet<SMTState> implements
		SMTIntensionalStateSet<SMTState> {

	private final SMTContext context;
	private final SMTConcreteSymbolDomain domain;

	SMTConcreteStateDomain(final SMTContext context, Set<SMTConcreteVariable<?>> symbolDomain) {
		this.context = context;
		this.domain = new SMTConcreteSymbolDomain(context.z3Context(),
				(Set) symbolDomain);
	}

	@Override
	public SMTConcreteSymbolDomain variables() {
		return domain;
	}

	@Override
	public Term<Bool> formula() {
		throw new UnsupportedOperationException("The formula is 'True'");
	}

	@Override
	public Iterator<SMTState> iterator() {
		throw new UnsupportedOperationException(
				"State space enumeration not supported. They would be 2 to the "
						+ domain.size());
	}

	@Override
	public int size() {
		throw new UnsupportedOperationException("They are 2 to the "
				+ domain.size());
	}

	@Override
	public SMTStateSet<SMTState> intersection(SMTStateSet<SMTState> set) {
		throw new UnsupportedOperationException(
				"Intersection with domain not supported. "
						+ "It is obvious the most of the times");
	}

	public SMTConcreteStateSet extract(Integer line, Term<Bool> formula) {
		// The state set shares this domain's variables and context and takes the formula as given.
		return new SMTConcreteStateSet(context, line, domain, formula);
	}

	/**
	 * Builds a conjunction of one constant = value equality per model entry, then simplifies it,
	 * e.g. {x↦3, y↦true} becomes x = 3 ∧ y = true. Only the assertions check that each key is a
	 * constant and each value has the same sort.
	 */
	public SMTConcreteStateSet extract(Integer line, Model model) {
		final Term.Eq[] terms = new Term.Eq[model.size()];
		int i = 0;
		for (Entry<Object, Object> e : model.entrySet()) {
			assert e.getKey() instanceof Const<?>;
			final Const<Sort> c = (Const) e.getKey();
			assert e.getValue() instanceof Term<?>;
			final Term<Sort> t = (Term) e.getValue();
			assert c.sort().equals(t.sort());
			terms[i++] = new Eq(c, t);
		}
		return new SMTConcreteStateSet(context, line, domain, (new And(terms)).simplify());
	}

	/**
	 * Wraps the variable set and precomputes arrays of pre and post constants plus a reverse
	 * lookup from either constant to its variable.
	 */
	static class SMTConcreteSymbolDomain extends AbstractSet<SMTConcreteVariable<?>> implements Set<SMTConcreteVariable<?>> {

		private final Set<SMTConcreteVariable<? extends Sort>> domain;
		private final Const<?>[] preFree;
		private final Const<?>[] postFree;
		private final Map<Const<?>, SMTConcreteVariable<?>> constToVar;

		SMTConcreteSymbolDomain(final Context context, 
				Set<SMTConcreteVariable<? extends Sort>> domain) {
			this.domain = domain;
			final int variablesNumber = domain.size();
			Const<?>[] preFree = new Const<?>[variablesNumber];
			Const<?>[] postFree = new Const<?>[variablesNumber];
			int i = 0;
			// Both arrays follow one iteration order, so index i in preFree and postFree refers to
			// the same variable.
			for (SMTConcreteVariable<?> var : domain) {
				preFree[i] = var.pre();
				postFree[i] = var.post();
				i++;
			}
			this.preFree = preFree;
			this.postFree = postFree;
			constToVar = new HashMap<Const<?>, SMTConcreteVariable<?>>();
			// Both the pre and the post constant map to the variable, so either form resolves back
			// to it; constants not in the domain give null.
			for(SMTConcreteVariable<?> variable : domain) {
				constToVar.put(variable.pre(), variable);
				constToVar.put(variable.post(), variable);
			}
		}

		@Override
		public Iterator<SMTConcreteVariable<?>> iterator() {
			return (Iterator<SMTConcreteVariable<?>>)(Iterator<?>) domain.iterator();
		}

		@Override
		public int size() {
			return domain.size();
		}

		Const<?>[] getPreFree() {
			return preFree;
		}

		Const<?>[] getPostFree() {
			return postFree;
		}

		SMTConcreteVariable<?> constToVariable(Const<?> c) {
			return constToVar.get(c);
		}
	}
}
