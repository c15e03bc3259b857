/*
 * Represents an integer abstract value as a set of Interval elements, ordered by
 * IntervalComparator, with shared constants for the empty, full, true, false and maybe sets.
 * Operations use double dispatch: binary_operation(op, b) and binary_operation(b, op) call back on
 * b, so the concrete types of both operands pick the overload that does the work. Arithmetic and
 * logic operations combine the intervals pairwise through the inherited applyPairwiseAndMerge.
 * Comparisons, subset tests and widening return new sets or one of the shared constants.
 * mergeClosestIntervals, subtractRange, covers and classLoad are the interval-specific hooks
 * behind the inherited set logic and byte storage.
 */
package arcade.simulator.plc.abstractiondomain.intervalsets;

import arcade.core.Ternary;
import arcade.errors.ShouldNotBeReachableError;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractInterval;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.AbstractOperation.OP1;
import arcade.simulator.plc.abstractiondomain.AbstractOperation.OP2;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.abstractiondomain.FloatInterval;
import arcade.simulator.plc.abstractiondomain.Interval;
import arcade.simulator.plc.splitter.PlcIntervalSetSplitter;
import arcade.simulator.plc.splitter.PlcSplitter;
import arcade.simulator.plc.splitter.PlcSplitterSingle;
import arcade.simulator.plc.splitter.Predicate;
import arcade.simulator.plc.splitter.RefineReason;
import arcade.util.ArrayUtil;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Describes an {@link AbstractIntervalSet} of {@link Interval}s
 */
public class IntervalSet extends AbstractIntervalSet {

  /**
   * Shared by every instance through getComparator; it reports overlapping or adjacent intervals
   * as equal, which is how the ordered set tells neighbouring elements apart.
   */
  private static final IntervalComparator intervalComparator = new IntervalComparator();
  /**
   * The empty set, returned by getBottomElement, and the result of the constructors when given
   * null.
   */
  public static final IntervalSet constNil = new IntervalSet();
  private static final IntervalSet constFull = new IntervalSet(Interval.getConstFull());
  private static final IntervalSet constTrue = new IntervalSet(Interval.getConstTrue());
  private static final IntervalSet constFalse = new IntervalSet(Interval.getConstFalse());
  private static final IntervalSet constMaybe = new IntervalSet(Interval.getConstMaybe());

  public static IntervalSet getConstTrue() {
    return constTrue;
  }

  public static IntervalSet getConstFalse() {
    return constFalse;
  }

  public static IntervalSet getConstMaybe() {
    return constMaybe;
  }

  public static IntervalSet getConstNil() {
    return constNil;
  }

  public static IntervalSet getConstFull() {
    return constFull;
  }

  /**
   * Creates the empty set
   */
  public IntervalSet() {
  }

  /**
   * Creates an interval set consisting only of the given {@link Interval}
   * 
   * @param interval set to be added
   */
  public IntervalSet(Interval interval) {
    if (interval != null)
      set.add(interval);
  }

  public IntervalSet(AbstractValue interval) {
    if (interval != null)
      set.add(interval);
  }

  /**
   * Creates an {@link AbstractIntervalSet} from a collection of intervals
   * 
   * @param intervals collection of intervals
   */
  public IntervalSet(Collection<? extends AbstractValue> intervals) {
    if (intervals != null)
      addAll(intervals);
  }

  @Override
  protected AbstractIntervalSet getFreshSet() {
    return new IntervalSet();
  }

  @Override
  protected byte getType() {
    return 0;
  }

  /**
   * The layout is an int maxElements, an int element count, then that many elements of the full
   * interval's storage size each. For example, with index 0, 16 bytes per element and size 2, the
   * elements are read at offsets 8 and 24, and the loop stops at 40.
   */
  protected static AbstractValue classLoad(byte[] array, int index, PlcVariable var) {
    AbstractIntervalSet returnSet = new IntervalSet();
    // The full interval serves only as a prototype; its byte count and load method decode each
    // stored element.
    AbstractValue setType = Interval.getConstFull();
    int setTypeSBC = setType.getStorageByteCount();

    // Set max elements
    returnSet.maxElements = ArrayUtil.readIntFromByteArray(array, index);
    index += Integer.SIZE / 8;

    // Read length of the set
    int size = ArrayUtil.readIntFromByteArray(array, index);
    index += Integer.SIZE / 8;

    // Load the elements
    AbstractValue element;
    for (int i = index; i < index + size * setTypeSBC; i += setTypeSBC) {
      element = setType.load(array, i, var);
      // Elements go straight into set rather than through add, so they are stored exactly as read.
      returnSet.set.add(element);
    }

    return returnSet;
  }

  /**
   * The results are collected with add, so the new set keeps the same ordering as any other set.
   */
  private IntervalSet applyForAll(OP1 op) {
    IntervalSet newSet = new IntervalSet();

    for (AbstractValue a : this) {
      newSet.add(a.unary_operation(op));
    }
    return newSet;
  }

  @Override
  public PlcSplitter toSplitter(PlcVariable var, Predicate refinement, RefineReason reason) {
    // A float pivot, like a SINGLE_VALUE refinement, splits over the whole span from the lowest
    // lower bound to the highest upper bound, whatever gaps lie between.
    if (refinement.isFloatPivot()) {
      return new PlcSplitterSingle(var, getLowestBound(), getHighestBound(), reason);
    }

    switch (refinement.getType()) {
    case SINGLE_VALUE:
      return new PlcSplitterSingle(var, getLowestBound(), getHighestBound(), reason);
    case LESS_THAN:
    case LESS_EQUAL:
    case GREATER_THAN:
    case GREATER_EQUAL:
    case EQUALS:
      return new PlcIntervalSetSplitter(var, refinement, reason, this);
    }
    throw new AssertionError();
  }

  // join, meet, widen, narrow, arithmetic operations
  @Override
  public AbstractIntervalSet binary_operation(IntervalSet b, OP2 op) {
    // Nil checks
    if (isBottomElement() || b.isBottomElement()) {
      return (AbstractIntervalSet) genericNilHandlingBinaryOperation(b, op, this);
    }

    // Here the parameter b is the left operand and this the right, matching how
    // binary_operation(op, b) hands over. Two single-integer operands with a single-result
    // operator are folded into one exact point.
    if (size() == 1 && b.size() == 1 && first().isSingleInteger() && b.first().isSingleInteger() && op.singleResult()) {

      long newvalue = AbstractOperation.binary_operation(b.first().toLong(), op, first().toLong());
      return new IntervalSet(new Interval(newvalue, newvalue, false, false));
    }

    switch (op) {

    // Logic operations
    case AND:
    // AND, OR and XOR fall through to the MUL branch and are computed pairwise over the intervals.
    case OR:
    case XOR:

    case MUL:
      return new IntervalSet(applyPairwiseAndMerge(op, b));

    case ADD:
      // Compares by identity with the shared full constant, so only that exact instance takes the
      // shortcut.
      if (this == constFull || b == constFull)
        return constFull;
      return new IntervalSet(applyPairwiseAndMerge(OP2.ADD, b));
    case SUB:
      if (this == constFull || b == constFull)
        return constFull;
      // b is the receiver so the difference is computed as left minus right, the same order the
      // fast path uses.
      return new IntervalSet(b.applyPairwiseAndMerge(OP2.SUB, this));

    case DIV:
      return new IntervalSet(b.applyPairwiseAndMerge(op, this));
    case MOD:
      // The remainder is not computed; the full set covers every possible result.
      return constFull;

    // If b is empty, JOIN returns this. Otherwise it falls through and is handled like NARROW: an
    // empty this yields b, and anything else yields the join.
    case JOIN:
      if (b.isBottomElement())
        return this;
    case NARROW:
      if (isBottomElement())
        return b;
      return join(b);
    case MEET:
      // Meeting with an empty side gives that empty side.
      if (b.isBottomElement())
        return b;
      if (isBottomElement())
        return this;
      return new IntervalSet(applyPairwiseAndMerge(op, b));

    case EQ:
    case GT:
    case GE:
      return comparisonOperator(op, b);
    case SUBSETEQ:
      // The operands are swapped so that the left operand b is tested for inclusion in this.
      return b.isSubsetOrEqual(this);

    case FEQ:
    case FGT:
    case FGE:
      // Float comparisons are not decided on integer sets, so the result is the maybe constant.
      return constMaybe;
    // A bound that moves outward relative to b is pushed to the domain limit. For example, b =
    // {[0,5]} and this = {[-1,3]} give newl = minimum value and newu = 5. The result is then
    // joined with this, dispatched through result.
    case WIDEN:
      long newl = b.getLowestBound();
      if (this.getLowestBound() < newl) {
        newl = Interval.getMinValue();
      }
      long newu = b.getHighestBound();
      if (this.getHighestBound() > newu) {
        newu = Interval.getMaxValue();
      }
      IntervalSet result = new IntervalSet(new Interval(newl, newu, false, false));
      return this.binary_operation(OP2.JOIN, result);
    }
    throw new AssertionError();
  }

  private long getLowestBound() {
    // The first element in comparator order holds the lowest lower bound.
    Interval i = (Interval) set.first();
    if (i != null) {
      return i.getLowerBound();
    } else {
      throw new AssertionError();
    }
  }

  private long getHighestBound() {
    // The last element in comparator order holds the highest upper bound.
    Interval i = (Interval) set.last();
    if (i != null) {
      return i.getUpperBound();
    } else {
      throw new AssertionError();
    }
  }

  @Override
  public AbstractValue binary_operation(OP2 op, AbstractValue b) {
    return b.binary_operation(this, op);
  }

  @Override
  public AbstractValue binary_operation(AbstractValue b, OP2 op) {
    return b.binary_operation(op, this);
  }

  @Override
  public AbstractIntervalSet binary_operation(OP2 op, IntervalSet b) {
    return b.binary_operation(this, op);
  }

  @Override
  public AbstractValue unary_operation(OP1 op) {
    // Nil handling
    if (isBottomElement()) {
      return genericNilHandlingUnaryOperation(op, this);
    }

    // Fast computation of single values
    if (isSingleInteger()) {
      if (op == OP1.INT_TO_REAL) {
        long newvalue = toLong();
        return new FloatIntervalSet(new FloatInterval(newvalue, newvalue, false, false));
      }
      long newvalue = AbstractOperation.unary_operation(op, toLong());
      return new IntervalSet(new Interval(newvalue, newvalue, false, false));
    }

    // Take care with e.g. 5^bnot manually, will also produce 5^inf.
    switch (op) {

    case NEG:
      return applyForAll(op);
    case LNOT:
      // If not true then false, and if not false then true
      if (size() == 1 && first().toTernary() == Ternary.FALSE)
        return constTrue;
      if (size() == 1 && first().toTernary() == Ternary.TRUE)
        return constFalse;
      return constMaybe;
    case BNOT:
      /*
       * This operator isn't very precise on Intsets. We assume that every bit inside of a presot range can be zero or
       * one, therefore we assign the complete range to it. This is also where it is tricky to take care of the size of
       * a presot.
       */
      return constFull;

    case MIN:
      if (isBottomElement())
        return getBottomElement();
      else
        return new IntervalSet(new Interval(getLowestBound(), getLowestBound(), false, false));

    case MAX:
      if (isBottomElement())
        return getBottomElement();
      else
        return new IntervalSet(new Interval(getHighestBound(), getHighestBound(), false, false));

    // Rounding leaves integer values unchanged.
    case TRUNC:
    case CEIL:
    case FLOOR:
    case ROUND:
      return this;

    case INT_TO_REAL:
      // Each interval is converted on its own and the pieces are gathered into one float set.
      FloatIntervalSet fis = new FloatIntervalSet();
      // TODO: this evaluation can be simplified
      for (AbstractValue v : this) {
        fis.add(v.unary_operation(OP1.INT_TO_REAL));
      }
      return fis;
    case REAL_TO_INT:
      return this;
    }
    throw new AssertionError();
  }

  @Override
  public long toLong() {
    // Both assertions require exactly one single-point interval. With assertions disabled, the
    // lower bound of the first interval is returned.
    assert set.size() == 1;
    assert ((Interval) set.first()).getLowerBound() == ((Interval) set.first()).getUpperBound();
    return ((Interval) set.first()).getLowerBound();
  }

  @Override
  public double toDouble() {
    return toLong();
  }

  @Override
  public Ternary toTernary() {
    // {[1,1]} is TRUE, {[0,0]} is FALSE and the empty set is NIL. Anything else, such as {[0,1]}
    // or {[0,0],[1,1]}, is MAYBE.
    if (set.size() == 1 && ((Interval) set.first()).getLowerBound() == 1 && ((Interval) set.first()).getUpperBound() == 1)
      return Ternary.TRUE;
    if (set.size() == 1 && ((Interval) set.first()).getUpperBound() == 0 && ((Interval) set.first()).getLowerBound() == 0)
      return Ternary.FALSE;
    if (set.size() == 0)
      return Ternary.NIL;
    else
      return Ternary.MAYBE;
  }

  @Override
  public AbstractValue getBottomElement() {
    return constNil;
  }

  // Restricts every interval to the given signedness and bit size
  @Override
  public AbstractValue restrict(boolean signed, int bits) {
    IntervalSet returnSet = new IntervalSet();
    for (AbstractValue v : set) {
      returnSet.add(v.restrict(signed, bits));
    }
    return returnSet;
  }

  @Override
  protected boolean mergeClosestIntervals() {
    // Variables to hold the intervals and the proposed distance
    Interval mina = (Interval) set.first();
    Interval minb = (Interval) set.last();
    long mindist = Long.MAX_VALUE;
    long dist = 0;

    // Iterators
    Iterator<AbstractValue> iterator = set.iterator();
    Interval a = (Interval) iterator.next();
    Interval b;

    // Compute the distance between the elements
    while (iterator.hasNext()) {
      b = (Interval) iterator.next();
      dist = b.getLowerBound() - a.getUpperBound();
      if (dist < mindist) {
        mina = a;
        minb = b;
        mindist = dist;
      }
      a = b;
    }

    // Remove the chosen elements
    set.remove(mina);
    set.remove(minb);

    // Add their join back to the set
    return set.add(mina.binary_operation(minb, OP2.JOIN));
  }

  @Override
  protected AbstractValue[] subtractRange(AbstractInterval i, AbstractInterval current) {
    // Initialized to empty
    Interval[] result = { new Interval(1, 0, false, false), new Interval(1, 0, false, false) };
    Interval a = (Interval) current;
    Interval b = (Interval) i;

    // Returns the parts of i that lie left and right of current. For example, i = [0,10] and
    // current = [3,5] give [0,2] and [6,10]. With current = [-5,5], the left piece stays empty
    // because current's lower bound is outside i.
    if (a.getLowerBound() >= b.getLowerBound() && a.getLowerBound() <= b.getUpperBound()) {
      result[0] = new Interval(b.getLowerBound(), a.getLowerBound() - 1, false, false);
    }
    if (a.getUpperBound() <= b.getUpperBound() && a.getUpperBound() >= b.getLowerBound()) {
      result[1] = new Interval(a.getUpperBound() + 1, b.getUpperBound(), false, false);
    }

    return result;
  }

  /**
   * The intervals are scanned in order. The scan fails as soon as an interval starts after i's
   * lower bound, and succeeds at the first interval that reaches i's upper bound. For example,
   * {[0,2],[5,9]} does not cover [1,8], since [5,9] starts after 1. The argument must be an
   * Interval because of the casts.
   */
  @Override
  public boolean covers(AbstractValue i) {
    if (i == null || set.size() <= 0)
      return false;

    Interval pointer;
    for (Iterator<AbstractValue> iterator = set.iterator(); iterator.hasNext();) {

      pointer = (Interval) iterator.next();

      if (pointer.getLowerBound() > ((Interval) i).getLowerBound())
        return false;

      if (pointer.getUpperBound() >= ((Interval) i).getUpperBound())
        return true;
    }

    return false;
  }

  @Override
  public Comparator<AbstractValue> getComparator() {
    return intervalComparator;
  }

  @Override
  public AbstractValue getBottomElement(PlcVariable var) {
    return constNil;
  }

  @Override
  public boolean isTopElement(PlcType type) {
    // A set of several intervals is never reported as top; only a single interval is asked.
    if (size() == 1)
      return first().isTopElement(type);
    return false;
  }

  @Override
  public AbstractIntervalSet binary_operation(FloatIntervalSet b, OP2 op) {
    // Mixed integer/float operations are only defined when one side is empty. Otherwise the
    // assertion fires. SUBSETEQ is true here only when the float side b is empty.
    if (b.isBottomElement()) {
      switch (op) {
      case JOIN:
      case WIDEN:
        return this;
      case MEET:
        return constNil;
      case SUBSETEQ:
        return constTrue;
      // Every other operation yields the empty float operand b itself.
      default:
        return b;
      }
    } else if (this.isBottomElement()) {
      switch (op) {
      case JOIN:
      case WIDEN:
        return b;
      case MEET:
        // Meeting with an empty integer set gives the float domain's own bottom element rather
        // than constNil.
        return (AbstractIntervalSet) b.getBottomElement();
      case SUBSETEQ:
        return constFalse;
      default:
        return this;
      }
    } else {
      throw new AssertionError();
    }
  }

  @Override
  public AbstractIntervalSet binary_operation(OP2 op, FloatIntervalSet b) {
    return super.binary_operation(op, b);
  }

  /**
   * Orders intervals by position, so overlapping or adjacent ones compare as equal.
   */
  private static class IntervalComparator implements Comparator<AbstractValue> {
    public IntervalComparator() {
    }

    /**
     * IntervalComparator compares two intervals and returns<br />
     * -1 if a is located before b<br />
     * 1 if a is located behind b<br />
     * 0 if a is located parallel to b (including an overlap)
     * 
     * @param first
     *        First interval to be compared
     * @param second
     *        Second interval to be compared
     * @return See description
     */
    @Override
    public int compare(AbstractValue first, AbstractValue second) {
      // Check if we really have to deal with Intervals.
      if (first instanceof Interval && second instanceof Interval) {
        Interval firstInterval = (Interval) first;
        Interval secondInterval = (Interval) second;
        // Empty intervals, with lower greater than upper, sort before everything; two empty
        // intervals both report -1.
        if (firstInterval.getLowerBound() > firstInterval.getUpperBound())
          return -1;
        if (secondInterval.getLowerBound() > secondInterval.getUpperBound())
          return 1;
        // The +1 makes touching intervals such as [0,2] and [3,5] compare as 0, while [0,1] and
        // [3,5] give -1. It is dropped at the maximum value so the upper bound is never increased
        // past it.
        int addFirst = 1;
        int addSecond = 1;
        if (firstInterval.getUpperBound() == Interval.getMaxValue())
          addFirst = 0;
        if (secondInterval.getUpperBound() == Interval.getMaxValue())
          addSecond = 0;
        // Do the comparison
        if (firstInterval.getUpperBound() + addFirst < secondInterval.getLowerBound()) {
          return -1;
        } else if (firstInterval.getLowerBound() > secondInterval.getUpperBound() + addSecond) {
          return 1;
        } else {
          return 0;
        }
      } else {
        throw new ShouldNotBeReachableError("Do not use the IntervalComperator on something other than Intervals");
      }
    }

  }

}
