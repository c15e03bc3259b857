/*
 * Represents an abstract PLC value as a bounded, ordered set of integer or float intervals, kept
 * in a TreeSet sorted by a comparator that each subclass supplies. Each insertion goes through
 * add, which removes every stored interval the comparator reports as equal to the new one and
 * JOINs them into it. Once the set would exceed maxElements, addsave asks the subclass to merge
 * its closest intervals. store and load write and read a type tag, the limit, the count and then
 * each interval, with load dispatching on the tag to the integer or float subclass.
 */
package arcade.simulator.plc.abstractiondomain.intervalsets;

import arcade.core.Ternary;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractInterval;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.abstractiondomain.FloatInterval;
import arcade.simulator.plc.abstractiondomain.Interval;
import arcade.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public abstract class AbstractIntervalSet extends AbstractValue implements Collection<AbstractValue>{

	/**
	 * Upper bound on the number of intervals held, not on the number of values they cover;
	 * setMaxElements keeps it at 1 or more.
	 */
	protected int maxElements = 20;
	
	/**
	 * Elements are ordered and de-duplicated by the comparator, so two comparator-equal intervals
	 * can never both be stored.
	 */
	protected TreeSet<AbstractValue> set;

	/**
	 * This initializer runs inside the superclass constructor, before any subclass field is set,
	 * so getComparator must not read subclass instance state.
	 */
	protected Comparator<AbstractValue> comparator = getComparator();

	/**
	 * Tag byte written first by store and read by load to choose the subclass; FLOAT_TYPE is the
	 * other tag.
	 */
	protected static final byte INTEGER_TYPE = 0;
	protected static final byte FLOAT_TYPE   = 1;
	
	/*********************************************************************************\
	 * Constructors
	 \*********************************************************************************/

	protected abstract Comparator<AbstractValue> getComparator();
	
	/**
	 * Constructor with empty set
	 */
	public AbstractIntervalSet(){
		this.set = new TreeSet<AbstractValue>(this.comparator);
	}

	/**
	 * Constructor with single range
	 * @param interval source AbstractInterval
	 */
	public AbstractIntervalSet(AbstractInterval interval){
		this((AbstractValue)interval);
	}

	/**
	 * Constructor with single range
	 * @param interval source AbstractInterval
	 */
	public AbstractIntervalSet(AbstractValue interval){
		this();
		if (interval != null)
			this.set.add(interval);
	}
	
	/**
	 * Constructor with given AbstractInterval range
	 * @param intervals Source Collection of AbstractInterval to initialize this set
	 */
	public AbstractIntervalSet(Collection<AbstractValue> intervals){
		this();
		if (intervals != null)
			this.addAll(intervals);
	}
	
	/*********************************************************************************\
	 * Basic Methods of a Set
	 \*********************************************************************************/

	protected abstract AbstractIntervalSet getFreshSet();
	
	/**
	 * Returns true only if every add returned true, not whether the set changed; add also returns
	 * true for null or bottom elements it ignores.
	 */
	@Override
	public boolean addAll(Collection<? extends AbstractValue> c) {
		boolean result = true;
		for (AbstractValue interval : c){
			result &= this.add(interval);
		}
		return result;
	}

	@Override
	public void clear() {
		this.set.clear();
	}

	public boolean addAll(AbstractValue[] c){
		boolean result = true;
		for (AbstractValue element : c){
			result &= this.add(element);
		}
		return result;
	}

	@Override
	public boolean contains(Object o) {
		// Any non-null argument must be an AbstractInterval or the cast throws; matching uses
		// equals in a linear scan rather than the comparator.
		if (o == null)
			return false;
		AbstractInterval i = (AbstractInterval)o;
		for (AbstractValue v : this.set){
			if (i.equals(v))
				return true;
		}
		return false;
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		boolean success = true;
		for (Object o : c){
			success &= this.contains(o);
		}
		return success;
	}

	@Override
	public boolean isEmpty() {
		if (this.set.size() == 0)
			return true;
		else
			return false;
	}

	@Override
	public Iterator<AbstractValue> iterator() {
		return this.set.iterator();
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		boolean success = true;
		Iterator<?> iterator = c.iterator();
		while (iterator.hasNext()){
			// Each remove may split an interval, so the result is true only if every element's
			// removal and re-insertion succeeded.
			success &= this.remove(iterator.next());
		}
		return success;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return this.set.retainAll(c);
	}

	@Override
	public int size() {
		return this.set.size();
	}

	@Override
	public Object[] toArray() {
		return this.set.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return this.set.toArray(a);
	}

	@Override
	public String toString(){
		// A length other than 1 means an interval already follows the brace, so a separator is
		// needed, giving e.g. "{[1,2],[5,6]}".
		String result = "{";
		for (AbstractValue interval : this.set){
			if (result.length() != 1){
				result += ",";
			}
			result += interval.toString();
		}
		result += "}";
		return result;
	}

	@Override
	public String prettyPrintValue(PlcType type){
		String result = "{";
		for (AbstractValue interval : this.set){
			if (result.length() != 1){
				result += ",";
			}
			result += interval.prettyPrintValue(type);
		}
		result += "}";
		return result;
	}

	public AbstractValue first(){
		if (this.set.size() > 0)
			return this.set.first();
		return null;
	}

	/*********************************************************************************\
	 * AbstractDomain Value methods
	 \*********************************************************************************/

	protected abstract byte getType();
	
	@Override
	public int getStorageByteCount(){
		int innerStorageByteCount = 0;
		for (AbstractValue v : this.set){
			innerStorageByteCount += v.getStorageByteCount();
		}
		// One type byte, four bytes for maxElements and four for the count, matching the order
		// written by store.
		return innerStorageByteCount  + 4 + 4 + 1;
	}

	@Override
	public int store(byte[] array, int index){
		array[index] = getType();
		index++;
		// The limit is stored so that classLoad can restore it along with the intervals.
		index = ArrayUtil.writeIntToByteArray(this.maxElements, array, index);
		index = ArrayUtil.writeIntToByteArray(this.set.size(), array, index);
		for (AbstractValue v : this.set){
			index = v.store(array, index);
		}
		return index;
	}

	@Override
	public AbstractValue load(byte[] array, int index, PlcVariable var){
		// Reads only from the array and never from this instance, so any instance can load either
		// subclass; an unknown tag throws AssertionError.
		byte type = array[index];
		index ++;
		switch (type){
		case INTEGER_TYPE:
			return IntervalSet.classLoad(array, index, var);
		case FLOAT_TYPE:
			return FloatIntervalSet.classLoad(array, index, var);
		default:
			throw new AssertionError();
		}
	}
	
	/*********************************************************************************\
	 * Bottom, Top, Nil and other constants
	 \*********************************************************************************/

	@Override
	protected AbstractValue getTrue() {
		// Float sets also answer truth values with integer-set constants.
		return IntervalSet.getConstTrue();
	}

	@Override
	protected AbstractValue getFalse() {
		return IntervalSet.getConstFalse();
	}

	@Override
	public AbstractValue fromLong(long l) {
		return new IntervalSet(new Interval(l,l,false,false));
	}

	@Override
	public AbstractValue fromInterval(Interval i, PlcType type) {
		return new IntervalSet(i);
	}
	
	@Override
	public AbstractValue fromInterval(Interval i, PlcVariable var) {
		return fromInterval(i, var.getType());
	}

	@Override
	public AbstractValue fromFloatInterval(FloatInterval l) {
		return new FloatIntervalSet(l);
	}

	@Override
	public AbstractValue fromDouble(double d) {
		return new FloatIntervalSet(new FloatInterval(d,d,false,false));
	}

	@Override
	public AbstractValue fromIntervalSet(IntervalSet is) {
		// Returns the argument itself, so the caller shares it rather than getting a copy.
		return is;
	}

	@Override
	public AbstractValue fromFloatIntervalSet(FloatIntervalSet fis) {
		return fis;
	}

	@Override
	public AbstractValue getTopElement(PlcType type) {
		if (type.getElementaryType().isAnyReal()){
			return new FloatIntervalSet(FloatInterval.getConstFull());
		}
		int size = type.getBitSize();
		boolean sign = type.getElementaryType().isSigned();
		// At 64 bits the shifts below would overflow a long; for example, -(1l<<63) is still
		// Long.MIN_VALUE, so the full constant is used instead.
		if (size >= 64)
		{
			return IntervalSet.getConstFull();
		}
		else
		{
			// Signed 8 bits gives [-(1<<7), (1<<7)-1] = [-128,127]; unsigned 16 bits gives [0,
			// (1<<16)-1] = [0,65535].
			if (sign)
				return new IntervalSet(new Interval(-(1l<<(size-1)),(1l<<(size-1))-1,false,false));
			else
				return new IntervalSet(new Interval(0l,(1l<<size)-1,false,false));
		}
	}
	
	@Override
	public AbstractValue getTopElement(PlcVariable var) {
		return getTopElement(var.getType());
	}
	
	/*********************************************************************************\
	 * Abstract Methods to be implemented by Int/FloatIntervalSet
	 \*********************************************************************************/
	
	protected abstract boolean mergeClosestIntervals();

	/*********************************************************************************\
	 * IntervalSet Methods with special handling for this subclass
	 \*********************************************************************************/
	
	/** 
	 * Gets the max size of this IntervalSet
	 * @return Max Size, >= 1
	 */
	public int getMaxElements(){
		return this.maxElements;
	}
	
	/**
	 * Sets the max size of this IntervalSet
	 * @param maxElements Max Size, >= 1
	 * @return Value of maxElements (equal to the argument iff argument >= 1)
	 */
	public int setMaxElements(int maxElements){
		// Shrinking below the current size calls mergeClosestIntervals repeatedly until the size
		// fits, before the new limit is stored, so the merges still see the old limit. A value
		// below 1 recurses with 1; for example, decreaseMaxElements at limit 1 still yields 1.
		if (maxElements >= 1){
			if (maxElements < this.maxElements)
				if (this.size() > maxElements)
					while (this.size() > maxElements){
						this.mergeClosestIntervals();
					}
			this.maxElements = maxElements;
		}
		else
			return setMaxElements(1);
		return this.maxElements;
	}

	private boolean addsave(AbstractValue e){
		boolean success = true;
		// Below the limit the interval is simply inserted; at the limit it is inserted first,
		// briefly making the size maxElements+1, and then a single mergeClosestIntervals call runs
		// and its result is returned.
		if (this.set.size() < this.maxElements)
			return this.set.add(e);
		else{
			success = this.set.add(e);
			if (!success)
				return false;
			return mergeClosestIntervals();
		}
	}
	
	public AbstractIntervalSet join(AbstractIntervalSet is){
		// Elements of the argument go in first and then those of this set, each through add, so
		// overlapping intervals are joined and the fresh set's limit applies. Float intervals
		// already equal to a stored one are skipped, and every NaN interval collapses into the
		// single FloatInterval.constNaN.
		AbstractIntervalSet returnSet = getFreshSet();
		Iterator<AbstractValue> iterator = is.iterator();
		while(iterator.hasNext()){
			AbstractValue e = iterator.next();
			if (!(e instanceof FloatInterval)){
				returnSet.add(e);
				continue;
			}
			FloatInterval f = (FloatInterval)e;
			if (returnSet.contains(f)){
				continue;
			}else{
				if (f.isNaN()){
					if (!returnSet.contains(FloatInterval.constNaN)){
						returnSet.add(FloatInterval.constNaN);
					}
				}else
					returnSet.add(f);
			}
		}
		iterator = this.iterator();
		while(iterator.hasNext()){
			AbstractValue e = iterator.next();
			if (!(e instanceof FloatInterval)){
				returnSet.add(e);
				continue;
			}
			FloatInterval f = (FloatInterval)e;
			if (returnSet.contains(f)){
				continue;
			}else{
				if (f.isNaN()){
					if (!returnSet.contains(FloatInterval.constNaN)){
						returnSet.add(FloatInterval.constNaN);
					}
				}else
					returnSet.add(f);
			}
		}
		return returnSet;
	}

	@Override
	public boolean isSingleInteger() {
		if (this.size() == 1){
			if (this.set.first().isSingleInteger())
				return true;
		}
		return false;
	}

	@Override
	public boolean isSingleFloat() {
		if (this.size() == 1){
			if (this.set.first().isSingleFloat())
				return true;
		}
		return false;
	}

	@Override
	public long numberOfElements() {
		// Counts intervals, not covered values: {[1,10]} reports 1.
		return this.set.size();
	}

	@Override
	public boolean isBottomElement() {
		// An empty set is the bottom element, the same test as isEmpty.
		if (this.set.size() == 0)
			return true;
		else
			return false;
	}

	@Override
	public boolean add(AbstractValue e) {
		if (e == null)
			return true;
		// Null and bottom intervals add nothing but still report success, so addAll is not made
		// false by them.
		if (((AbstractInterval)e).isBottomElement())
			return true;

		// handle empty set
		if (this.set.size() == 0){
			return this.set.add(e);
		}

		// TreeSet.add keeps the old element and rejects a comparator-equal new one, so every such
		// element is collected here and JOINed into e first. Removal waits until after the scan to
		// avoid modifying the set while iterating. For example, if [1,4] and [6,9] both compare
		// equal to [3,7], both are removed and e becomes the JOIN of the three.
		Iterator<AbstractValue> iterator = this.set.iterator();
		List<AbstractValue> mergelist = new ArrayList<AbstractValue>();

		// collect contained intervals that the comparator reports as equal to the added one
		while (iterator.hasNext()){
			AbstractValue _new = iterator.next();
			switch(this.comparator.compare(e, _new)){
			case 0:
				mergelist.add(_new);
				break;
			default:
				break;
			}
		}
		for (AbstractValue i : mergelist){
			this.set.remove(i);
			e = e.binary_operation(AbstractOperation.OP2.JOIN, i);
		}
		return addsave(e);
	}

	@Override
	public boolean remove(Object o) {
		AbstractInterval i = (AbstractInterval)o;
		boolean success = true;
		Iterator<AbstractValue> iterator = this.set.iterator();

		// only the first matching interval is split
		while (iterator.hasNext()){
			// After the first comparator-equal interval is split, the method returns. If nothing
			// matches, the set is unchanged and true is returned. The up to two remainders go back
			// through add and may merge again.
			AbstractInterval current = (AbstractInterval)iterator.next();
			if (this.comparator.compare(current, i) == 0){
				success &= this.set.remove(current);
				AbstractValue[] intervals = subtractRange(current, i);
				success &= this.addAll(intervals);
				return success;
			}
		}
		return success;
	}

	/**
	 * Subtracts the removed range from the original interval 
	 * @param original source range
	 * @param removed range to remove from source range
	 * @return Returns the resulting intervals-set with a minimum of zero elements 
	 * and a maximum of two elements, ordered beginning with the lowest range.
	 */
	protected abstract AbstractValue[] subtractRange(
			AbstractInterval original, 
			AbstractInterval removed);

	protected Collection<AbstractValue> applyPairwiseAndMerge(AbstractOperation.OP2 op, AbstractIntervalSet is){
		// Builds the full cross product without merging: {A,B} op {C} gives [A op C, B op C], so
		// the list size is this.size() times is.size().
		Collection<AbstractValue> newIntervals = new ArrayList<AbstractValue>(this.size()*is.size());
		for (AbstractValue left : this){
			for (AbstractValue right : is){
				newIntervals.add(left.binary_operation(op,right));
			}
		}
		return newIntervals;
	}

	protected AbstractIntervalSet comparisonOperator(AbstractOperation.OP2 op, AbstractIntervalSet is){
		// Starts at NIL and joins the Ternary of every pair, with the argument's element as the
		// left operand. It returns MAYBE as soon as the accumulated result becomes MAYBE, skipping
		// the remaining pairs. If either set is empty, no pair runs and NIL is returned.
		Ternary result = Ternary.NIL;
		for (AbstractValue otherValue : is){
			for (AbstractValue thisValue : this){
				result = result.join(otherValue.binary_operation(op, thisValue).toTernary());
				if (result == Ternary.MAYBE)
					return IntervalSet.getConstMaybe();
			}
		}
		switch (result){
		case NIL:
			return IntervalSet.getConstNil();
		case FALSE:
			return IntervalSet.getConstFalse();
		case TRUE:
			return IntervalSet.getConstTrue();
		case MAYBE:
			return IntervalSet.getConstMaybe();
		default:
			throw new AssertionError();
		}
	}

	protected AbstractIntervalSet isSubsetOrEqual(AbstractIntervalSet is){
		
		// empty is always subset of everything
		if (this.isBottomElement())
			return IntervalSet.getConstTrue();
		
		Iterator<AbstractValue> iteratorA = this.iterator();
		Iterator<AbstractValue> iteratorB = is.iterator();
		if (!iteratorB.hasNext())
			return IntervalSet.getConstFalse();
		
		// Walks both sorted sets once: a contained in b advances a, otherwise b advances. Running
		// out of a means each of this set's intervals found a container. For example,
		// {[1,2],[5,6]} against {[0,3],[4,8]} advances a, then b, then a to null and gives TRUE;
		// running out of b first gives FALSE.
		AbstractInterval a = (AbstractInterval)iteratorA.next();
		AbstractInterval b = (AbstractInterval)iteratorB.next();
		while (a != null & b != null){
			if (a.binary_operation(AbstractOperation.OP2.SUBSETEQ,b).toTernary() == Ternary.TRUE)
				a = (iteratorA.hasNext()?(AbstractInterval)iteratorA.next():null);
			else
				b = (iteratorB.hasNext()?(AbstractInterval)iteratorB.next():null);
		}
		if (a == null)
			return IntervalSet.getConstTrue();
		else
			return IntervalSet.getConstFalse();
	}

	public AbstractValue last() {
		// Unlike first, this does not return null on an empty set, because TreeSet.last throws
		// NoSuchElementException.
		return this.set.last();
	}

	public abstract boolean covers(AbstractValue value);

	public int increaseMaxElements() {
		return setMaxElements(getMaxElements()+1);
	}
	
	public int decreaseMaxElements() {
		return setMaxElements(getMaxElements()-1);
	}

	public boolean hasMaxElements(){
		// True only when the size equals the limit exactly; after setMaxElements it never exceeds
		// it.
		if (this.set.size() == getMaxElements())
			return true;
		return false;
	}
	
	public int getFreeSpace() {
		// Number of further intervals addsave can insert without merging; 0 once the set is full.
		return getMaxElements() - this.set.size();
	}
	
}
