/*
 * Gives concrete encoders a shared SMTContext, factory methods and CTL translation. Subclasses
 * implement encoding of programs and atomic propositions. The factory methods pass that context
 * into each state set and line transition relation they build, so all these objects check formulas
 * with the same solver. The concrete encode(Formula, …) method turns a CTL invariant's root
 * subformula into a Boolean term over the pre constants of the given atomic-proposition variables.
 */
package arcade.simulator.smt;

import arcade.modelchecker.Formula;
import arcade.modelchecker.atomics.Atomic;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.parser.ctl.parsetree.CtlSubformula;
import arcade.simulator.Instruction;
import arcade.simulator.Program;
import arcade.simulator.smt.SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation;
import arcade.util.Pair;
import arcade.util.solvers.z3.Const;
import arcade.util.solvers.z3.Sort;
import arcade.util.solvers.z3.Sort.Bool;
import arcade.util.solvers.z3.Term;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * General interface for symbolic transition relations encoding.
 *
 *
 */
public abstract class SMTEncoder {
	private final SMTContext smtContext;

	/**
	 * Only CtlFormula is handled; any other formula fails the assertion, or returns null when
	 * assertions are disabled.
	 */
	public Term<Bool> encode(Formula formula, SMTVariable<Bool>[] atomicPropositions) {
		if(formula instanceof CtlFormula) {
			return encodeCtlFormula((CtlFormula)formula, atomicPropositions);
		} else {
			assert false : "Only ctl supported";
		}

		return null;
	}

	public abstract SMTConcreteProgram encode(Program<?, ?> program);
	public abstract SMTConcreteAtomicProposition encode(Atomic atom);

	/**
	 * Creates an encoder working on the given context.
	 */
	protected SMTEncoder(SMTContext context) {
		smtContext = context;
		context.z3Context();
	}

	protected SMTContext smtContext() {
		return smtContext;
	}

	/*
	 * Symbolic-level constructors
	 */

	protected SMTConcreteTransitionRelation newTransitionRelation(Set<SMTConcreteLineTransitionRelation> entry, Integer offset) {
		return new SMTConcreteTransitionRelation(entry, offset);
	}

	protected SMTConcreteLineTransitionRelation newLineTransitionRelation(SMTConcreteStateDomain stateDomain,
			Pair<Integer, Integer> lineTransition,
			Set<? extends SMTConcreteVariable<? extends Sort>> symbolDomain,
	        Set<SMTConcreteLineTransitionRelation> previous,
			Term<Bool> formula,
	        Set<SMTConcreteLineTransitionRelation> next,
			List<? extends Pair<Integer, ? extends Instruction>> instructions) {
		return new SMTConcreteLineTransitionRelation(smtContext, stateDomain, lineTransition, symbolDomain, previous, formula, next, instructions);
	}

    protected Set<SMTConcreteLineTransitionRelation> newLineTransitionRelationsSet() {
        return SMTConcreteLineTransitionRelation.newSet();
    }

    protected <V> Map<SMTConcreteLineTransitionRelation, V> newLineTransitionRelationsMap() {
        return SMTConcreteLineTransitionRelation.newMap();
    }

	protected SMTConcreteProgram newProgram(SMTConcreteStateDomain states, SMTConcreteStateSet initialStates, SMTConcreteTransitionRelation transitionRelation) {
		return new SMTConcreteProgram(states, initialStates, transitionRelation);
	}

	/**
	 * The state set gets the domain's symbol variables and the shared context; its emptiness is
	 * left unset unless the formula is the literal False, so the solver runs only when isEmpty()
	 * is first called.
	 */
	protected SMTConcreteStateSet newStateSet(SMTConcreteStateDomain domain, Integer line, Term<Bool> formula) {
		return new SMTConcreteStateSet(smtContext, line, domain.variables(), formula);
	}

	/*
	 * Variable-level constructors
	 */

	protected <S extends Sort> SMTConcreteVariable<S> newVariable(String identifier, Const<S> pre, Const<S> post) {
		return new SMTConcreteVariable<S>(identifier, pre, post);
	}

	protected SMTConcreteAtomicProposition newAtomicProposition(
			Set<? extends SMTConcreteVariable<? extends Sort>> domain,
			Term<Bool> pre,
			Term<Bool> post) {
		return new SMTConcreteAtomicProposition(domain, pre, post);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected SMTConcreteStateDomain newStateDomain(Set<? extends SMTConcreteVariable<? extends Sort>> domain) {
		// The raw cast widens the wildcard-typed variable set to the constructor's parameter type;
		// the elements are not copied or checked.
		return new SMTConcreteStateDomain(smtContext(), (Set) domain);
	}

	/*
     * Encoders for logic formulas
     */

    private Term<Bool> encodeCtlFormula(CtlFormula formula, SMTVariable<Bool>[] atomicPropositions) {
    	// Only invariant formulas are accepted, and translation proceeds from the tree's root
    	// subformula.
    	assert formula.isInvariant() : "Only invariant are supported";
    	CtlSubformula subFormula = formula.getCTLTreeRootNode();
    	return encodeCtlFormula(subFormula, atomicPropositions);
    }

    private Term<Bool> encodeCtlFormula(CtlSubformula formula, SMTVariable<Bool>[] atomicPropositions) {
    	Term<Bool> lhs = null;
    	Term<Bool> rhs = null;
    	// Temporal operators fail the assertion and break out, so with assertions disabled the
    	// method returns null for them; only Boolean connectives and atomics produce terms.
    	switch (formula.type) {
    	//Unsupported
    	case AU: assert false; break;
    	case EU: assert false; break;
    	case AX: assert false; break;
    	case EX: assert false; break;
    	case AF: assert false; break;
    	case EF: assert false; break;
    	case AG: assert false; break;
    	case EG: assert false; break;
    	case AW: assert false; break;
    	case EW: assert false; break;
    	case AR: assert false; break;
    	case ER:
    		assert false;
    		break;
    	//Supported
    	case NOT:
    		// Children are translated recursively before the connective is built; for example NOT
    		// over ATOMIC 2 yields Not(atomicPropositions[2].pre()).
    		lhs = encodeCtlFormula(formula.leftChild, atomicPropositions);
    		return new Term.Not(lhs);
    	case AND:
    		lhs = encodeCtlFormula(formula.leftChild, atomicPropositions);
    		rhs = encodeCtlFormula(formula.rightChild, atomicPropositions);
    		return new Term.And(lhs, rhs);
    	case OR:
    		lhs = encodeCtlFormula(formula.leftChild, atomicPropositions);
    		rhs = encodeCtlFormula(formula.rightChild, atomicPropositions);
    		return new Term.Or(lhs, rhs);
    	case IMPL:
    		lhs = encodeCtlFormula(formula.leftChild, atomicPropositions);
    		rhs = encodeCtlFormula(formula.rightChild, atomicPropositions);
    		return new Term.Implies(lhs, rhs);
    	case EQUIV:
    		lhs = encodeCtlFormula(formula.leftChild, atomicPropositions);
    		rhs = encodeCtlFormula(formula.rightChild, atomicPropositions);
    		return new Term.Iff(lhs, rhs);

    	case ATOMIC:
    		// Atomic propositions are encoded by the pre-value of their variable
    		return atomicPropositions[formula.atomicID].pre();

    	default:
    		assert false : "Formula encoder is not exaustive";
    	}
    	// Reached only after the unsupported cases break out of the switch; every supported case
    	// returns inside it.
    	return null;
    }

}
