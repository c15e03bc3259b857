package arcade.simulator.plc.errorlocalizationRef.deprecated_tech.invariants;

import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;

import de.uni_freiburg.informatik.ultimate.logic.ApplicationTerm;
import de.uni_freiburg.informatik.ultimate.logic.ConstantTerm;
import de.uni_freiburg.informatik.ultimate.logic.FormulaUnLet;
import de.uni_freiburg.informatik.ultimate.logic.LetTerm;
import de.uni_freiburg.informatik.ultimate.logic.QuantifiedFormula;
import de.uni_freiburg.informatik.ultimate.logic.Script;
import de.uni_freiburg.informatik.ultimate.logic.Term;
import de.uni_freiburg.informatik.ultimate.logic.TermVariable;
import de.uni_freiburg.informatik.ultimate.smtinterpol.convert.SMTAffineTerm;
import de.uni_freiburg.informatik.ultimate.smtinterpol.interpolate.LATerm;

import java.util.List;
import java.util.Map;

/**
 * The Class RecursiveTransformer.
 */
public class RecursiveTransformer {

	/** The result. */
	Term result;

	/** The pos. */
	private int pos;

	/** The script. */
	private Script script;

	/** The name var instance mapping. */
	private Map<String, PlcVariable> nameVarInstanceMapping;

	/** The var counter list. */
	private List<Map<PlcVariable, Integer>> varCounterList;

	/** The cycle num. */
	int cycleNum;

	/**
	 * Instantiates a new recursive transformer.
	 *
	 * @param nameVarInstanceMapping
	 *            the name var instance mapping
	 * @param varCounterList
	 *            the var counter list
	 * @param pos
	 *            the pos
	 * @param cycleNum
	 *            the cycle num
	 * @param script
	 *            the script
	 */
	public RecursiveTransformer(Map<String, PlcVariable> nameVarInstanceMapping, List<Map<PlcVariable, Integer>> varCounterList, int pos, int cycleNum,
			Script script) {
		this.nameVarInstanceMapping = nameVarInstanceMapping;
		this.pos = pos;
		this.cycleNum = cycleNum;
		this.varCounterList = varCounterList;
		this.script = script;

	}

	/**
	 * Transform.
	 *
	 * @param t
	 *            the t
	 * @return the term
	 */
	public Term transform(LetTerm t) {
		// The let bindings are substituted into the body, and the resulting term is transformed.
		return transform(new FormulaUnLet().unlet(t));
	}

	/**
	 * Transform.
	 *
	 * @param t
	 *            the t
	 * @return the term
	 */
	public Term transform(ApplicationTerm t) {
		// Renames program variables to step-indexed SMT constants and rebuilds every other
		// application with transformed arguments.
		String ident = t.getFunction().getApplicationString();

		// A zero-argument application is a constant symbol. Names missing from
		// nameVarInstanceMapping, such as true or false, are returned unchanged.
		if (t.getParameters().length == 0) {
			PlcVariable var = nameVarInstanceMapping.get(ident);

			if (var != null) {
				if (var.getStorageType().equals(StorageClass.LOCAL) || var.getStorageType().equals(StorageClass.OUTPUT)) {
					Map<PlcVariable, Integer> varCounter = varCounterList.get(pos);
					// The counter map at pos must contain every local and output variable; a
					// missing entry fails on unboxing to int.
					int count = varCounter.get(var);
					// Local and output variables get the form name?count. For example, x with
					// count 3 becomes "x?3".
					return script.term(var.getIdentifierName() + "?" + count, new Term[0]);
				} else {
					Map<PlcVariable, Integer> varCounter = varCounterList.get(pos);
					Integer count = varCounter.get(var);
					if (count != null) {
						// Other storage classes also carry the cycle, as name?cycle?count. For
						// example, x in cycle 2 with count 3 becomes "x?2?3".
						return script.term(var.getIdentifierName() + "?" + cycleNum + "?" + count, new Term[0]);
					}
					// A variable with no counter entry falls back to count 0, giving "x?2?0" in
					// cycle 2.
					return script.term(var.getIdentifierName() + "?" + cycleNum + "?" + 0, new Term[0]);
				}
			}

			return t;

		} else if (t.getParameters().length == 1) {
			Term res = transform(t.getParameters()[0]);
			return script.term(t.getFunction().getApplicationString(), res);
		} else if (t.getParameters().length == 2) {
			Term lhs = transform(t.getParameters()[0]);
			Term rhs = transform(t.getParameters()[1]);
			return script.term(t.getFunction().getApplicationString(), lhs, rhs);
		} else if (t.getParameters().length == 3) {
			// Three-argument applications are treated as if-then-else. The arguments are
			// transformed in order and keep their positions.
			Term ifTerm = transform(t.getParameters()[0]);
			Term thenTerm = transform(t.getParameters()[1]);
			Term elseTerm = transform(t.getParameters()[2]);
			return script.term(t.getFunction().getApplicationString(), ifTerm, thenTerm, elseTerm);
		}

		Term[] params = t.getParameters();

		for (int i = 0; i < t.getParameters().length; i++) {
			params[i] = transform(t.getParameters()[i]);
		}

		return script.term(t.getFunction().getApplicationString(), params);
	}

	/**
	 * Transform.
	 *
	 * @param term
	 *            the term
	 * @return the term
	 */
	public Term transform(Term term) {
		if (term instanceof ApplicationTerm) {
			return transform((ApplicationTerm) term);

		} else if (term instanceof ConstantTerm) {
			return transform((ConstantTerm) term);
		} else if (term instanceof LetTerm) {
			return transform((LetTerm) term);
		}
		// Only application, constant and let terms are handled. Any other term trips the
		// assertion, or yields null when assertions are off.
		assert (false);
		return null;

	}

	/**
	 * Transform.
	 *
	 * @param c
	 *            the c
	 * @return the term
	 */
	public Term transform(ConstantTerm c) {
		return c;
	}

	/**
	 * Transform.
	 *
	 * @param t
	 *            the t
	 * @return the term
	 */
	public Term transform(LATerm t) {
		// Linear-arithmetic, quantified, affine and variable terms are not expected here.
		assert (false);
		return null;
	}

	/**
	 * Transform.
	 *
	 * @param t
	 *            the t
	 * @return the term
	 */
	public Term transform(QuantifiedFormula t) {
		assert (false);
		return null;
	}

	/**
	 * Transform.
	 *
	 * @param t
	 *            the t
	 * @return the term
	 */
	public Term transform(SMTAffineTerm t) {
		assert (false);
		return null;
	}

	/**
	 * Transform.
	 *
	 * @param t
	 *            the t
	 * @return the term
	 */
	public Term transform(TermVariable t) {
		assert (false);
		return null;
	}

	/**
	 * Gets the result.
	 *
	 * @return the result
	 */
	public Term getResult() {
		return this.result;
	}
}
