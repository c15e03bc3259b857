/*
 * Keeps a decision tree that maps abstract PLC states to leaf nodes. A Root holds one child. Each
 * inner Variable node branches on the current abstract value of one PLC variable, and each Leaf
 * stands for one distinct abstract state. lookup walks down from the root: at each Variable node,
 * makeConsistent either accepts the variable's value or returns a splitter (reported as
 * INCONSISTENT); otherwise lookupChild picks the branch and either descends or attaches a fresh
 * Leaf. toState goes the other way, replaying branch predicates from the root down, and every node
 * depends on its parent link and slot index for this.
 */
package arcade.simulator.plc.analyses;

import arcade.core.Ternary;
import arcade.modelchecker.FormulaStatus;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.abstractiondomain.FloatInterval;
import arcade.simulator.plc.abstractiondomain.Interval;
import arcade.simulator.plc.splitter.PlcSplitter;
import arcade.simulator.plc.splitter.Predicate;
import arcade.util.ArrayUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class StatePredicate {
	
	/**
	 * Null only for the root; myPredicate and toState stop their upward walk there.
	 */
	public StatePredicate parent;
	
	/**
	 * Slot index of this node inside its parent's child storage; passed back to the parent's
	 * predicateForChild, applyPredicate and setChild.
	 */
	int childId;
	
	boolean inCounterexample;
	
	/**
	 * Cache of computed successor nodes; null means "not yet computed", and clearSuccessors resets
	 * it across the whole subtree.
	 */
	StatePredicate[] successors;
	
	public StatePredicate(StatePredicate parent, int childId) {
		this.parent = parent;
		this.childId = childId;
	}

	/**
	 * assume that the variables in this part of the static predicate are constant.
	 * check, if it is consistent
	 */
	public abstract PlcSplitter makeConsistent();
	
	public abstract void lookup(LookupResult result);
	
	
	protected abstract Predicate predicateForChild(int id);
	
	
	protected abstract void applyPredicate(int id);
	
	public abstract void traverse(int level, PredicateVisitor v);

	/**
	 * The node this is called on is visited at depth 0 and its children at increasing depths.
	 */
	public void traverse(PredicateVisitor v) {
		traverse(0, v);
	}
	
	/**
	 * returns the successors belonging to this state.
	 * returns null if the successors have not yet been computed
	 */
	public StatePredicate[] getSuccessors() {
		return successors;
	}
	
	public void setSuccessors(StatePredicate[] successors) {
		this.successors = successors;
	}
	
	/**
	 * deletes all leaves
	 */
	public void clean() {
		// Each Leaf is unhooked by writing null into its parent's slot, while inner Variable nodes
		// stay. A later lookup reaching such a slot therefore attaches a new Leaf and reports
		// FOUND_NEW.
		traverse(new PredicateVisitor() {
			@Override
			public void visit(int level, Predicate p, StatePredicate sp) {
				if (sp instanceof StatePredicate.Leaf) {
					sp.replaceWith(null);
				}
			}
		});
	}
	
	public void clearCounterexampleFlag() {
		traverse(new PredicateVisitor() {
			@Override
			public void visit(int level, Predicate p, StatePredicate sp) {
				// The null check is needed because Intervals and FloatIntervals report empty child
				// slots as visit(level, null, null).
				if (sp != null) {
					sp.inCounterexample = false;
				}
			}
		});
	}
	
	public void clearSuccessors() {
		traverse(new PredicateVisitor() {
			@Override
			public void visit(int level, Predicate p, StatePredicate sp) {
				if (sp != null) {
					sp.setSuccessors(null);
				}
			}
		});
	}
	
	
	public void markForCounterexample() {
		inCounterexample = true;
	}
	
	public boolean isMarkedForCounterexample() {
		return inCounterexample;
	}
	
	/**
	 * The branch predicate is obtained from the parent, because only the parent knows what its
	 * slot childId means; a node without parent gets Predicate.top.
	 */
	public Predicate myPredicate() {
		if (parent != null) {
			return parent.predicateForChild(childId);
		}
		else {
			return Predicate.top;
		}
	}
	
	/**
	 * makes the state described by this part of the tree the 
	 * current state of the plc
	 */
	public void toState() {
		// Recursing before applying makes assignments run from the root downwards. For root → A →
		// B → leaf, calling toState on the leaf applies root's no-op for A, then A's branch for B,
		// then B's branch for the leaf.
		if (parent != null) {
			parent.toState();
			parent.applyPredicate(childId);
		}
	}
	
	public void replaceWith(StatePredicate statePredicate) {
		// Root overrides this to throw, so only nodes with a parent can be replaced.
		assert parent != null;
		// A null replacement just empties the slot, as clean does. A non-null replacement takes
		// over slot index, parent and counterexample marker, so its myPredicate and toState
		// describe the same branch as the node it replaces.
		if (statePredicate != null) {
			statePredicate.childId = childId;
			statePredicate.parent = parent;
			
			if (isMarkedForCounterexample()) {
				statePredicate.markForCounterexample();
			}
		}
		parent.setChild(childId, statePredicate);
	}
	
	
	protected abstract void setChild(int id, StatePredicate child);


	public abstract String toString();
	
	
	/**
	 * Inner node that branches on one PLC variable; subclasses decide how child slots are stored
	 * and how a value selects a slot.
	 */
	protected abstract static class Variable extends StatePredicate {

		PlcVariable var;
		
		
		public Variable(StatePredicate parent, int childId, PlcVariable var) {
			super(parent, childId);
			this.var = var;
		}
		
		protected abstract int lookupChild();

		protected abstract StatePredicate getChild(int id);
		
		@Override
		public void lookup(LookupResult result) {
			// The consistency check comes first: a value not yet narrowed enough is handed back
			// with its splitter instead of being descended, and in that case lookupChild is never
			// called.
			result.splitter = makeConsistent();
			if (result.splitter == null) {
				int next = lookupChild();
				// An empty slot means this combination of branch values has not been seen before.
				if (getChild(next) == null) {
					// no child found. Create a Leaf below.
					result.result = LookupResult.Result.FOUND_NEW;
					result.statePredicate = createChild(next);
				}
				else {
					// current part of the state predicate matches
					getChild(next).lookup(result);
				}
				
			}
			else {
				// inconsistent
				result.result = LookupResult.Result.INCONSISTENT;
			}
		}

		/**
		 * New leaves inherit the counterexample marker, so a marked subtree stays marked as it
		 * grows.
		 */
		protected StatePredicate createChild(int id) {
			StatePredicate child = new StatePredicate.Leaf(this, id);
			setChild(id, child);
			
			if (isMarkedForCounterexample()) {
				// propagate the marker.
				child.markForCounterexample();
			}
			
			return child;
		}
		
	}
	
	/**
	 * single value analysis for integers
	 */
	public static class SingleValue extends Variable {
		/**
		 * Slots keyed by the exact integer value; entries exist only for values that lookup has
		 * reached.
		 */
		Map<Integer, StatePredicate> map;
		
		public SingleValue(StatePredicate parent, int childId, PlcVariable var) {
			super(parent, childId, var);
			map = new HashMap<Integer, StatePredicate>();
		}

		@Override
		protected int lookupChild() {
			// The long taken from the abstract value is narrowed to int to serve as map key;
			// makeConsistent has already required a single integer here.
			return (int)var.makeRValue().asAbstractValue(null).toLong();
		}

		@Override
		protected StatePredicate getChild(int id) {
			return map.get(id);
		}
		
		@Override
		protected void setChild(int id, StatePredicate child) {
			map.put(id, child);
		}
		
		
		@Override
		public PlcSplitter makeConsistent() {			
			AbstractValue av = var.makeRValue().asAbstractValue(null);
			if (av.isSingleInteger()) {
				// consistent
				return null;
			}
			else {
				// Any value that is not one integer is split by Predicate.singleValue, so each
				// branch ends up holding exactly one value.
				return var.makeRValue().asAbstractValue(null).refine(Predicate.singleValue, null);
			}
		}
		
		@Override
		protected void applyPredicate(int id) {
			// The child id is the integer value itself, so restoring a branch assigns that
			// concrete integer.
			var.assignValue(new PlcOperand.Int(id));
		}
		
		@Override
		public Predicate predicateForChild(int id) {
			return new Predicate.Equals(id);
		}
		
		/**
		 * Unlike the interval nodes, missing slots are not reported to the visitor here.
		 */
		public void traverse(int level, PredicateVisitor v) {
			v.visit(level, myPredicate(), this);
			level++;
			Iterator<StatePredicate> i = map.values().iterator();
			while (i.hasNext()) {
				StatePredicate p = i.next();
				if (p != null) {
					p.traverse(level, v);
				}
			}
		}
		
		@Override
		public String toString() {
			return "sing("+var.getIdentifierName()+")";
		}
		
	}
	
	
	
	public static class Intervals extends Variable {

		/**
		 * intervals[i] is the value set for branch i, children is the parallel slot array of the
		 * same length, and predicate decides whether the variable still needs splitting.
		 */
		AbstractValue[] intervals;
		StatePredicate[] children;
		Predicate predicate;
		
		public Intervals(StatePredicate parent, int childId, PlcVariable var, Predicate predicate, Interval[] intervals) {
			super(parent, childId, var);
			AbstractValue domain = var.makeRValue().asAbstractValue(null);
			this.intervals = new AbstractValue[intervals.length];
			children = new StatePredicate[intervals.length];
			this.predicate = predicate;
			for (int i=0; i<intervals.length; i++) {
				// Each given interval is converted through the variable's current abstract value,
				// so the stored sets use the domain in effect at construction.
				this.intervals[i] = domain.fromInterval(intervals[i], var);
			}
		}

		@Override
		protected int lookupChild() {				
			AbstractValue current = var.makeRValue().asAbstractValue(null).toInterval();
			for (int i=0; i<intervals.length; i++) {
				// The first interval the current value could be a subset of wins, and couldBeTrue
				// also accepts MAYBE, so overlapping intervals resolve to the lowest index.
				if (current.binary_operation(AbstractOperation.OP2.SUBSETEQ, intervals[i].toInterval()).toTernary().couldBeTrue()) {
					return i;
				}
			}
			// When no interval matches, there is no fallback branch: diagnostics are printed and
			// an AssertionError is thrown.
			System.out.println("lookup error: ");
			System.out.println("intervals are: "+ ArrayUtil.join(intervals, "  |  "));
			System.out.println("var: "+ var);
			System.out.println("var: "+ var.makeRValue().asAbstractValue(null));
			System.out.println("var: "+ var.makeRValue().asAbstractValue(null).debugtoString());
			
			System.out.println(current.binary_operation(AbstractOperation.OP2.SUBSETEQ, intervals[0]).debugtoString());
			System.out.println(current.binary_operation(AbstractOperation.OP2.SUBSETEQ, intervals[1]).debugtoString());
			throw new AssertionError();
		}

		@Override
		protected StatePredicate getChild(int id) {
			return children[id];
		}
		
		@Override
		protected void setChild(int id, StatePredicate child) {
			children[id] = child;
		}
		
		
		@Override
		public PlcSplitter makeConsistent() {			
			AbstractValue av = var.makeRValue().asAbstractValue(null);
			// TRUE or FALSE means the predicate is settled for the whole value, so no split is
			// needed; only MAYBE returns a refinement.
			if (predicate.test(av) == Ternary.MAYBE) {
				// only inconsistent if it could be restricted even more
				return av.refine(predicate, null);
			}
			else {
				return null;
			}
		}
		
		@Override
		protected void applyPredicate(int id) {
			// Restoring a branch assigns the whole interval, not one value, to the variable.
			var.assignValue(new PlcOperand.AbstractValueOp(intervals[id], var.getElementaryType()));
		}
		
		@Override
		public Predicate predicateForChild(int id) {
			return new Predicate.Equals(id);
		}
		
		public void traverse(int level, PredicateVisitor v) {
			v.visit(level, myPredicate(), this);
			level++;
			for (StatePredicate p : children) {
				if (p != null) {
					p.traverse(level, v);
				}
				else {
					// Empty slots are still reported, so a visitor sees every slot index in order.
					v.visit(level, null, null);
				}
			}
		}
		
		@Override
		public String toString() {
			return "  "+var.getIdentifierName()+"   "+ ArrayUtil.join(intervals, "  |  ");
		}
		
	}

	public static class FloatIntervals extends Variable {

		AbstractValue[] intervals;
		StatePredicate[] children;
		Predicate predicate;
		
		public FloatIntervals(StatePredicate parent, int childId, PlcVariable var, Predicate predicate, FloatInterval[] intervals) {
			super(parent, childId, var);
			AbstractValue domain = var.makeRValue().asAbstractValue(null);
			this.intervals = new AbstractValue[intervals.length];
			children = new StatePredicate[intervals.length];
			this.predicate = predicate;
			for (int i=0; i<intervals.length; i++) {
				// Float intervals are converted without passing the variable, unlike fromInterval
				// in Intervals.
				this.intervals[i] = domain.fromFloatInterval(intervals[i]);
			}
		}

		@Override
		protected int lookupChild() {				
			AbstractValue current = var.makeRValue().asAbstractValue(null);
			for (int i=0; i<intervals.length; i++) {
				// Unlike Intervals, a branch matches only on a definite TRUE, and the current
				// value is compared without first converting it to an interval.
				if (current.binary_operation(AbstractOperation.OP2.SUBSETEQ, intervals[i]).toTernary() == Ternary.TRUE) {
					return i;
				}
			}
			System.out.println("lookup error: ");
			System.out.println("intervals are: "+ ArrayUtil.join(intervals, "  |  "));
			System.out.println("var: "+ var);
			System.out.println("var: "+ var.makeRValue().asAbstractValue(null));
			System.out.println("var: "+ var.makeRValue().asAbstractValue(null).debugtoString());
			
			current.binary_operation(AbstractOperation.OP2.SUBSETEQ, intervals[0]);
			throw new AssertionError();
		}

		@Override
		protected StatePredicate getChild(int id) {
			return children[id];
		}
		
		@Override
		protected void setChild(int id, StatePredicate child) {
			children[id] = child;
		}
		
		
		@Override
		public PlcSplitter makeConsistent() {			
			AbstractValue av = var.makeRValue().asAbstractValue(null);
			if (predicate.test(av) == Ternary.MAYBE) {
				// only inconsistent if it could be restricted even more
				return av.refine(predicate, null);
			}
			else {
				return null;
			}
		}
		
		@Override
		protected void applyPredicate(int id) {
			var.assignValue(new PlcOperand.AbstractValueOp(intervals[id], var.getElementaryType()));
		}
		
		@Override
		public Predicate predicateForChild(int id) {
			return new Predicate.Equals(id);
		}
		
		public void traverse(int level, PredicateVisitor v) {
			v.visit(level, myPredicate(), this);
			level++;
			for (StatePredicate p : children) {
				if (p != null) {
					p.traverse(level, v);
				}
				else {
					v.visit(level, null, null);
				}
			}
		}
		
		@Override
		public String toString() {
			return "  "+var.getIdentifierName()+"   "+ ArrayUtil.join(intervals, "  |  ");
		}
		
	}


	
	protected static class Leaf extends StatePredicate {

		/**
		 * Taken from a static counter shared by all leaves of every tree, so names are distinct
		 * and follow creation order; only toString uses it.
		 */
		int name = currentName++;
		
		static int currentName = 0;
		
		public Leaf(StatePredicate parent, int childId) {
			super(parent, childId);
		}

		@Override
		public PlcSplitter makeConsistent() {
			return null;
		}
		
		@Override
		public void lookup(LookupResult result) {
			// Reaching an existing leaf means this abstract state is already in the tree.
			result.result = LookupResult.Result.FOUND_OLD;
			result.statePredicate = this;
		}
		
		public void traverse(int level, PredicateVisitor v) {
			v.visit(level, myPredicate(), this);
		}

		/**
		 * Leaves have no slots, so all child-side operations fail.
		 */
		@Override
		public Predicate predicateForChild(int id) {
			// leaves do not have childs
			throw new AssertionError("leaves do not have childs");
		}

		@Override
		protected void applyPredicate(int id) {
			// leaves do not have childs
			throw new AssertionError("leaves do not have childs");
		}

		@Override
		protected void setChild(int id, StatePredicate statePredicate) {
			throw new AssertionError("leaves do not have childs");
		}
		
		@Override
		public String toString() {
			return "leaf_"+name;
		}

	}
	
	
	protected static class Root extends StatePredicate {
		
		/**
		 * Single slot, always at index 0.
		 */
		StatePredicate child;

		public Root() {
			super(null, 0);
		}

		@Override
		public PlcSplitter makeConsistent() {
			return null;
		}

		@Override
		public void replaceWith(StatePredicate statePredicate) {
			throw new AssertionError();
		}

		@Override
		public void lookup(LookupResult result) {
			if (child != null) {
				// another state exists. delegate
				child.lookup(result);
			}
			else {
				// no state exists yet. "create" the leaf.
				result.result = LookupResult.Result.FOUND_NEW;
				// On an empty tree the first state gets a leaf right below the root, with no
				// Variable node in between, so every state maps to it until it is replaced.
				child = result.statePredicate = new Leaf(this,0);
			}
			
		}

		@Override
		public void traverse(int level, PredicateVisitor v) {
			v.visit(level, myPredicate(), this);
			if (child != null) {
				child.traverse(level+1, v);
			}
		}

		@Override
		protected void applyPredicate(int id) {
			// The root's branch imposes no assignment, which is why toState ends without effect
			// here.
			assert id == 0;
		}

		@Override
		protected Predicate predicateForChild(int id) {
			assert id == 0;
			return new Predicate.True();
		}
		
		@Override
		protected void setChild(int id, StatePredicate statePredicate) {
			assert id == 0;
			child = statePredicate;
			// The marker is also pushed onto a child installed by replaceWith, not just one made
			// by createChild.
			if (statePredicate != null && isMarkedForCounterexample()) {
				statePredicate.markForCounterexample();
			}
		}
		
		@Override
		public String toString() {
			return "root";
		}
	}


	/**
	 * Filled in by lookup: result says how the walk ended, statePredicate is set for FOUND_OLD and
	 * FOUND_NEW, and splitter carries the refinement when the result is INCONSISTENT.
	 */
	public static class LookupResult {
		public enum Result {FOUND_OLD, FOUND_NEW, INCONSISTENT};
		
		public Result result;
		public StatePredicate statePredicate;
		public PlcSplitter splitter;
		
		public FormulaStatus[] subformulae;
	}

	/**
	 * Receives depth, branch predicate and node; interval nodes pass null for both predicate and
	 * node on empty slots.
	 */
	interface PredicateVisitor {
		public void visit(int level, Predicate p, StatePredicate sp);
	}
	
}
