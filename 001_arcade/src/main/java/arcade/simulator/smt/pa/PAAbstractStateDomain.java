/*
 * Stands for the whole space of abstract states over one symbol domain and converts states to and
 * from their byte form. Enumeration, size, formula and intersection all throw
 * UnsupportedOperationException. The working entry points are serialize, which
 * PAAbstractState.serialize calls, and extract, which rebuilds a state from a State's compressed
 * data by reading the line, then the label, then working out enabled and the true count and
 * looking up the line's outgoing relations. The byte layout written by serialize must match what
 * extractLine and extractLabel read.
 */
package arcade.simulator.smt.pa;

import arcade.simulator.smt.SMTConcreteStateDomain;
import arcade.simulator.smt.SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation;
import arcade.simulator.smt.SMTStateSet;
import arcade.simulator.smt.SMTStateSet.SMTIntensionalStateSet;
import arcade.statespace.elements.State;
import arcade.util.Pair;
import arcade.util.solvers.z3.Context;
import arcade.util.solvers.z3.Sort;
import arcade.util.solvers.z3.Term;

import java.nio.ByteBuffer;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PAAbstractStateDomain extends AbstractSet<PAAbstractState> implements SMTIntensionalStateSet<PAAbstractState> {

	/* - Fields:
	 *   - domain [PAAbstractSymbolDomain]. This is the abstract symbol domain. It includes the symbols (predicates) currently used for projection abstraction.
	 */
    private static final byte TRUE = 127;
    private static final byte FALSE = 0;

	private final Context context;
	private final PAAbstractSymbolDomain domain;
	/**
	 * Outgoing transition relations per program line, handed to every state that extract builds.
	 */
	private final Map<Integer, Set<SMTConcreteLineTransitionRelation>> outgoings;
	private final SMTConcreteStateDomain concrete;

	PAAbstractStateDomain(Context context, PAAbstractSymbolDomain domain, SMTConcreteStateDomain concrete, Map<Integer, Set<SMTConcreteLineTransitionRelation>> outgoings) {
		this.context = context;
		this.domain = domain;
		this.concrete = concrete;
		this.outgoings = outgoings;
	}

	@Override
	public PAAbstractSymbolDomain variables() {
		return domain;
	}

	@Override
	public Term<Sort.Bool> formula() {
		throw new UnsupportedOperationException ("The formula is 'True'");
	}

	@Override
	public Iterator<PAAbstractState> iterator() {
		throw new UnsupportedOperationException("State space enumeration not supported. They would be 2 to the power of " + domain.size());
	}

	@Override
	public int size() {
		// The size will always be 2^^numberOfAtomicPredicates
		throw new UnsupportedOperationException("They are 2 to the power of "+ domain.size());
	}

	@Override
	public SMTStateSet<PAAbstractState> intersection(SMTStateSet<PAAbstractState> set) {
		throw new UnsupportedOperationException("To be implemented if necessary");
	}

	/**
	 * Rebuilds a state in serialize's layout; the line must have an entry in outgoings, which the
	 * assertion checks only when assertions are on.
	 */
	public PAAbstractState extract(State state) {
		Integer line = extractLine(state);
		boolean[] label = extractLabel(state);
		boolean[] enabled = extractEnabled(line, label);
		int trueVariables = trueVariables(label);
		Set<SMTConcreteLineTransitionRelation> outgoing = outgoings.get(line);
		assert outgoing != null: "Invalid serialized state";

		return new PAAbstractState(context, line, domain, enabled, label, trueVariables,
			outgoing);
	}

	/**
	 * The line of the state is stored as a 4 bytes integer at the start of the serialized data.
	 */
	private Integer extractLine(State state) {
		// ByteBuffer reads big-endian by default, matching the putInt in serialize.
		ByteBuffer wrapped = ByteBuffer.wrap(state.getCompressedData());
		return wrapped.getInt();
	}

	private boolean[] extractLabel(State state) {
		byte[] serializedState = state.getCompressedData();
		ByteBuffer wrapped = ByteBuffer.wrap(serializedState);
		// One label entry per byte after the 4-byte line, so the label length comes from the data,
		// not from the domain.
		boolean[] label = new boolean[serializedState.length - 4];

    	for (int i = 0; i < label.length; i++)
			switch (wrapped.get(i + 4)) {
			case TRUE: label[i] = true; break;
			case FALSE: label[i] = false; break;
			default: assert false: "Invalid serialized state";
			}
		return label;
	}

	/**
	 * A false entry is always enabled; a true entry is enabled only when its predicate's section
	 * start reaches line and line reaches the section end. This matches modelToState, which stores
	 * disabled predicates as true.
	 */
	private boolean[] extractEnabled(Integer line, boolean[] label) {
		boolean[] enabled = new boolean[label.length];
		for (int i = 0; i < label.length; i++)
			if (! label[i])
				enabled[i] = true;
			else {
				Pair<Integer, Integer> section = variables().getPredicate(i).section();
				enabled[i]  =  domain.reaches(section.left(), line) && domain.reaches(line, section.right());
			}
		return enabled;
	}

	private int trueVariables(boolean[] label) {
		int trueVariables = 0;
		for (boolean lbl: label)
			if (lbl)
				trueVariables++;
		return trueVariables;
	}

	SMTConcreteStateDomain getConcrete() {
		return concrete;
	}

	/**
	 * The line of the state is stored as a 4 bytes integer. Each label entry is stored on 1 byte,
	 * 127 for true and 0 for false.
	 */
	static byte[] serialize(PAAbstractState state) {
		ByteBuffer tmp = ByteBuffer.allocate(state.getLabel().length + 4);
		
		tmp.putInt(0, state.line());
		
		boolean[] label = state.getLabel();
		for (int i = 0; i < label.length; i++)
			tmp.put(i + 4, label[i] ? TRUE: FALSE);

		return tmp.array();
	}

	/**
	 * Returns null for a line with no entry in outgoings.
	 */
	Set<SMTConcreteLineTransitionRelation> getOutgoing(Integer line) {
		return outgoings.get(line);
	}
}
