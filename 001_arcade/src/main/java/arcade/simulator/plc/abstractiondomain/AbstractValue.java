/*
 * Defines the common base for the simulator's abstract values. Concrete domains supply arithmetic,
 * lattice operations, conversions to and from other representations, and byte serialization, while
 * this class provides conservative defaults. Binary operations are dispatched twice: each concrete
 * operand type has a pair of typed binary_operation overloads, which throw unless a subclass
 * overrides them. Conversions from another domain stay exact only when the source holds a single
 * integer, and otherwise fall back to the top element. The generic nil handler decides results
 * when one operand is empty.
 */
package arcade.simulator.plc.abstractiondomain;

import arcade.core.Ternary;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.intervalsets.AbstractIntervalSet;
import arcade.simulator.plc.abstractiondomain.intervalsets.FloatIntervalSet;
import arcade.simulator.plc.abstractiondomain.intervalsets.IntervalSet;
import arcade.simulator.plc.splitter.PlcSplitter;
import arcade.simulator.plc.splitter.PlcSplitterSingle;
import arcade.simulator.plc.splitter.Predicate;
import arcade.simulator.plc.splitter.RefineReason;

/**
 * Base class for abstract domains.
 * 
 * Naming convention: Bottom refers to the empty set. Top refers to the full set.
 *
 */
public abstract class AbstractValue {

	/**
	 * The argument order mirrors operand position: here the receiver comes first and b is the
	 * right operand.
	 */
	public abstract AbstractValue binary_operation(AbstractOperation.OP2 op, AbstractValue b);
	
	/**
	 * Counterpart of the form above, with the argument a placed before the operator and the
	 * receiver after it.
	 */
	public abstract AbstractValue binary_operation(AbstractValue a, AbstractOperation.OP2 op);

    public abstract AbstractValue unary_operation (AbstractOperation.OP1 op);
    
    /**
     * True exactly when numberOfElements reports one element. For example, a value holding only 5
     * counts as 1 and qualifies, while a value holding 5 and 6 counts as 2 and does not.
     */
    public boolean isSingleInteger() {
		if(numberOfElements() == 1) return true;
		return false;
	}

    public abstract boolean isSingleFloat();
    
    /**
     * returns the number of integers that this value represents.
     */
    public abstract long numberOfElements();
    
    public abstract AbstractValue fromFloatInterval(FloatInterval int_v); 
    
    public abstract AbstractValue fromIntervalSet(IntervalSet set);
    
    public abstract AbstractValue fromFloatIntervalSet(FloatIntervalSet set);
    
    public abstract AbstractValue fromLong(long v);
    
    public abstract AbstractValue fromDouble(double v);
    
    public abstract long toLong();
    
    public abstract double toDouble();
    
    public abstract Ternary toTernary();

    /**
     * By default the variable is ignored and caseValue is returned unchanged, so subclasses
     * override this only when the variable affects the result.
     */
    public AbstractValue getElement(PlcVariable v, AbstractValue caseValue) {
    	return caseValue;
    }
    
    public abstract AbstractValue getTopElement(PlcVariable v); 
    public abstract AbstractValue getBottomElement(PlcVariable v);
    
    public abstract AbstractValue getBottomElement();
    
    public abstract boolean isTopElement(PlcType v);
    
    public abstract boolean isBottomElement();
    
    public abstract AbstractValue restrict(boolean after, int diesAfter);
    
	//serialization
	public abstract int getStorageByteCount();
	
	public abstract AbstractValue load(byte[] b, int offset, PlcVariable v);
	
	public abstract int store(byte[] b, int offset);
    
    /**
     * Only a singleton converts exactly. An Interval holding just 3 becomes fromLong(3), while one
     * spanning 3 to 4 becomes the top element for v, losing all bounds.
     */
    public AbstractValue fromInterval(Interval value, PlcVariable v) {
    	if(value.isSingleInteger()) return fromLong(value.toLong());
    	return getTopElement(v);
    }
    
    /**
     * Same rule as fromInterval: a single-integer BitSet converts exactly and anything wider
     * becomes top for v.
     */
    public AbstractValue fromBitSet(BitSet value, PlcVariable v) {
    	if(value.isSingleInteger()) return fromLong(value.toLong());
    	return getTopElement(v);
    }
    
    /**
     * Same singleton-or-top rule for ValueSet.
     */
    public AbstractValue fromValueSet(ValueSet value, PlcVariable v) {
    	if(value.isSingleInteger()) return fromLong(value.toLong());
    	return getTopElement(v);
    }

    /**
     * Variant keyed by type instead of variable, for callers that have no PlcVariable.
     */
    public AbstractValue fromInterval(Interval value, PlcType T) {
    	if(value.isSingleInteger()) return fromLong(value.toLong());
    	return getTopElement(T);
    }

    public abstract AbstractValue getTopElement(PlcType T);

    //pre: isSingleInteger()
    public PlcOperand toPlcOperand() {
    	// The assert is checked only when assertions are enabled; otherwise toLong is called on
    	// whatever the value holds.
    	assert isSingleInteger();
    	return new PlcOperand.Int(toLong());
    }
    
    /**
     * The default is the full interval, a sound over-approximation for domains that do not
     * override it.
     */
    public Interval toInterval() {
    	return Interval.getConstFull();
    }

    public FloatInterval toFloatInterval() {
    	return FloatInterval.getConstFull();
    }
    
    /**
     * The default returns null, so callers must check for null before using the result.
     */
    public BitSet toBitSet() {
    	return null;
    }
    
    /**
     * Subclasses that support splitting on a predicate must override this; the base version always
     * throws.
     */
    public PlcSplitter refine(Predicate pred, RefineReason refi) {
    	throw new AssertionError("refine not implemented for " + getClass());
    }
    
    /**
     * The default ignores pred and yields a single, unsplit splitter for target.
     */
    public PlcSplitter toSplitter(PlcVariable target, Predicate pred, RefineReason refi) {
    	return new PlcSplitterSingle(target, refi);
    }
    
    public String debugtoString() {
    	return toString();
    }
    
    //important for special handling of booleans etc.
    public static String prettyPrintSingleValue(PlcType t, long value) {
    	// Integral types format the value themselves, which lets booleans and similar types print
    	// specially; every other type prints the plain decimal number.
    	if(t instanceof PlcType.IntegralType)
    		return ((PlcType.IntegralType)t).prettyPrintValue(value); 
    	return "" + value;
    }
    
    //overridden by concrete types
    public String prettyPrintValue(PlcType t) {
    	return toString();
    }
    
    /**
     * These supply the domain's own boolean results, which SUBSETEQ returns in the nil handler.
     */
    protected abstract AbstractValue getTrue();
    protected abstract AbstractValue getFalse();
    
    public static void runTests() {
    	// Runs only the BitSet and Interval self-tests.
    	BitSet.tests();
    	Interval.tests();
    }

	/**
	 * The operand is returned unchanged whatever op is.
	 */
	protected AbstractValue genericNilHandlingUnaryOperation(AbstractOperation.OP1 op, AbstractValue v) {
		return v;
	}

	protected AbstractValue genericNilHandlingBinaryOperation(AbstractValue l, AbstractOperation.OP2 op, AbstractValue r) {
    	// When the left operand is bottom, operations that combine or compare values return
    	// bottom, JOIN and WIDEN return the other side, and SUBSETEQ is true because the empty set
    	// is a subset of anything. Any other op breaks out and falls into the second switch.
    	if(l.isBottomElement()){
    	switch(op) {
	    	case ADD:
	    	case SUB:
	    	case MUL:
	    	case DIV:
	    	case MOD:
	    	case AND:
	    	case OR:
	    	case XOR:
	    	case EQ:
	    	case GT:
	    	case GE:
	    	case FEQ:
	    	case FGT:
	    	case FGE:
	    	case MEET:
	    	case NARROW:
	    		return l;
	    		
	    	case JOIN:
	    	case WIDEN:
	    		return r;
	    		
	    	case SUBSETEQ:
	    		return l.getTrue();
	    		
	    	default:
	    		break;
    	}}
    	
    	// Here r is the result of combining and comparing operations, and l is the result of JOIN
    	// and WIDEN.
    	switch(op) {
    	case ADD:
    	case SUB:
    	case MUL:
    	case DIV:
    	case MOD:
    	case AND:
    	case OR:
    	case XOR:
    	case EQ:
    	case GT:
    	case GE:
    	case FEQ:
    	case FGT:
    	case FGE:
    	case MEET:
    	case NARROW:
    		return r;
    		
    	case JOIN:
    	case WIDEN:
    		return l;
    		
    	case SUBSETEQ:
    		// On this path l is already known not to be bottom, since a bottom l returned earlier
    		// for SUBSETEQ. The result is therefore r.getFalse().
    		if(l.isBottomElement()) return r.getTrue();
    		return r.getFalse();
    		
    	default:
    		assert(false);
    	}
    	
		// Reached only for an unlisted op when assertions are disabled.
		return null;
	}
	

	/**
	 * Each typed overload pair throws unless a concrete domain overrides it, so an operand pairing
	 * that no domain supports fails with AssertionError.
	 */
	public IntValue binary_operation(AbstractOperation.OP2 op, IntValue b) {
		throw new AssertionError();
	}
	public IntValue binary_operation(IntValue a, AbstractOperation.OP2 op) {
		throw new AssertionError();
	}
	public FloatValue binary_operation(AbstractOperation.OP2 op, FloatValue b) {
		throw new AssertionError();
	}
	public FloatValue binary_operation(FloatValue b, AbstractOperation.OP2 op) {
		throw new AssertionError();
	}
	public AbstractInterval binary_operation(AbstractOperation.OP2 op, Interval b) {
		throw new AssertionError();
	}
	public AbstractInterval binary_operation(Interval b, AbstractOperation.OP2 op) {
		throw new AssertionError();
	}
	public AbstractInterval binary_operation(AbstractOperation.OP2 op, FloatInterval b) {
		throw new AssertionError();
	}
	public AbstractInterval binary_operation(FloatInterval b, AbstractOperation.OP2 op) {
		throw new AssertionError();
	}
	public AbstractIntervalSet binary_operation(AbstractOperation.OP2 op, IntervalSet b) {
		throw new AssertionError();
	}
	public AbstractIntervalSet binary_operation(IntervalSet b, AbstractOperation.OP2 op) {
		throw new AssertionError();
	}
	public AbstractIntervalSet binary_operation(AbstractOperation.OP2 op, FloatIntervalSet b) {
		throw new AssertionError();
	}
	public AbstractIntervalSet binary_operation(FloatIntervalSet b, AbstractOperation.OP2 op) {
		throw new AssertionError();
	}
	public BitSet binary_operation(AbstractOperation.OP2 op, BitSet b) {
		throw new AssertionError();
	}
	public BitSet binary_operation(BitSet b, AbstractOperation.OP2 op) {
		throw new AssertionError();
	}
	public ValueSet binary_operation(AbstractOperation.OP2 op, ValueSet b) {
		throw new AssertionError();
	}
	public ValueSet binary_operation(ValueSet b, AbstractOperation.OP2 op) {
		throw new AssertionError();
	}
	public AbstractValueProduct binary_operation(AbstractOperation.OP2 op, AbstractValueProduct b) {
		throw new AssertionError();
	}
	public AbstractValueProduct binary_operation(AbstractValueProduct b, AbstractOperation.OP2 op) {
		throw new AssertionError();
	}
	public AbstractValueProduct.Nil binary_operation(AbstractOperation.OP2 op, AbstractValueProduct.Nil b) {
		throw new AssertionError();
	}
	public AbstractValueProduct.Nil binary_operation(AbstractValueProduct.Nil b, AbstractOperation.OP2 op) {
		throw new AssertionError();
	}
	public AbstractExpression binary_operation(AbstractOperation.OP2 op, AbstractExpression b) {
		throw new AssertionError();
	}
	public AbstractExpression binary_operation(AbstractExpression b, AbstractOperation.OP2 op) {
		throw new AssertionError();
	}
}
