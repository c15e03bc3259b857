package arcade.simulator.smt;

import arcade.util.solvers.z3.Const;
import arcade.util.solvers.z3.Model;
import arcade.util.solvers.z3.Numeral;
import arcade.util.solvers.z3.Solver;
import arcade.util.solvers.z3.Sort;
import arcade.util.solvers.z3.Term;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Representation of a set of {@code ProgramState}s of a {@code Block} via
 * a intensional representation.
 * <p>
 * The intended meaning of the formula is the following:
 * {@literal
 * [[ ebp = 10 ^ esp = 6 ]]_10 = {
 *     s | s(ebp) = 10 ^ s(esp) = 6
 * }}
 *
 */
public final class SMTConcreteStateSet
extends AbstractSet<SMTState>
implements SMTStateSet.SMTLineStateSet<SMTState>, SMTStateSet.SMTIntensionalStateSet<SMTState> {

	// Context used to check the formula of this set
	private final SMTContext context;

	// The line of this set
	private final Integer line;

	// The symbol domain of this state set
    private final SMTConcreteStateDomain.SMTConcreteSymbolDomain domain;

	/**
     * Formula representation of the state set.
     */
    private final Term<Sort.Bool> formula;

    /**
     * Emptiness cache to lazily invoke the solver.
     */
    private Boolean empty;

    /* Package-level constructors */

    SMTConcreteStateSet(SMTContext context, Integer line, SMTConcreteStateDomain.SMTConcreteSymbolDomain domain, Term<Sort.Bool> formula) {
    	this.context = context;
    	this.line = line;
    	this.domain = domain;
    	this.formula = formula;
    	// A literal False formula is known to be empty without asking the solver. Any other
    	// formula leaves the cache null, so the first isEmpty call queries the solver.
    	this.empty = (formula instanceof Term.False) ? true : null;
    }

    /**
     * The caller supplies the emptiness result, so the solver is never asked about this set. The
     * flag must agree with the formula, or isEmpty will report a wrong answer.
     */
    SMTConcreteStateSet(SMTContext context, Integer line, SMTConcreteStateDomain.SMTConcreteSymbolDomain domain, Term<Sort.Bool> formula, boolean empty) {
        this.context = context;
    	this.line = line;
    	this.domain = domain;
    	this.formula = formula;
    	this.empty = empty;
    }

    /* AbstractSet */

    @Override
    public Iterator<SMTState> iterator() { throw new UnsupportedOperationException("Concrete state set is usually too big to enumerate"); }

    @Override
    public int size() { throw new UnsupportedOperationException("Concrete state set is usually too big to cardinalize"); }

    /* Concrete State Set */

    @Override
    public Integer line() { return line; }

    @Override
    @SuppressWarnings("rawtypes")
    public Set<SMTConcreteVariable<?>> variables() {
    	return Collections.unmodifiableSet(domain);
    }

    @Override
    public Term<Sort.Bool> formula() {
        return formula;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("[[ line=").append(line).append(" and ").append(formula).append(" ]]").toString();
    }

    @Override
    public boolean isEmpty() {
        // The solver runs at most once per set, and its answer is cached. The formula is final, so
        // the cached value stays valid. An unsatisfiable formula means the set is empty.
        if(empty == null)
            empty = !context.check(formula);
        return empty;
    }

    @Override
	public SMTConcreteStateSet intersection(SMTStateSet<SMTState> set) {
		// Both operands must be concrete state sets of the same line. These asserts check this
		// only when assertions are enabled.
		assert set instanceof SMTConcreteStateSet : "Intersecting with a not SMTConcreteStateSet. It is obviously empty";
		SMTConcreteStateSet other = (SMTConcreteStateSet) set;
		assert other.line().equals(this.line()) : "They have different line. The intersection is ovbiously false";
		// The result shares this set's context and domain. Its emptiness is computed lazily unless
		// the simplified conjunction is a Term.False.
		return new SMTConcreteStateSet(context, line, domain, new Term.And(formula, other.formula).simplify());
	}

    /**
     * Extracts a concrete model from {@code this}.
     *
     * @return the map from program Variable to values of the model
     */
    public Map<SMTConcreteVariable<?>, Object> getModel() {
        // This uses a new solver rather than the context's shared one, because check() clears the
        // shared solver on every call.
        final Solver solver = context.z3Context().mkSolver();
        solver.add(formula);
        Boolean sat = solver.check();
        // The set must be non-empty, because an unsatisfiable formula has no model to read.
        assert sat : "Inconsistent state set";
        Model model = solver.model();
        Map<SMTConcreteVariable<?>, Object> map = new HashMap<>();
        // Each constant the model assigns is mapped back to its program variable through this
        // set's domain.
        for(Map.Entry<Object, Object> entry : model.entrySet()) {
        	assert entry.getKey() instanceof Const;
        	@SuppressWarnings("unchecked")
        	SMTConcreteVariable<?> variable = domain.constToVariable((Const<Sort>) entry.getKey());
            assert entry.getValue() instanceof Term;
            Object value = termToObject((Term<?>)entry.getValue());
            map.put(variable, value);
        }

        return map;
    }

    private Object termToObject(Term<?> term) {
		if(term instanceof Numeral) {
			// Numerals become Long and the boolean constants become Boolean. Any other term yields
			// null when assertions are disabled.
			return ((Numeral)term).asNumber().longValue();
		} else if(term instanceof Term.True) {
			return Boolean.TRUE;
		} else if(term instanceof Term.False) {
			return Boolean.FALSE;
		} else {
			assert false : "Ast conversion not supported";
		}

		return null;
	}

}
