/*
 * Builds exact single values: longs become IntValue and doubles become FloatValue. Every interval,
 * interval-set and float-interval factory throws AssertionError, so values of this kind can only
 * be produced from one exact number, never from a range.
 */
package arcade.simulator.plc.abstractiondomain;

import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.intervalsets.FloatIntervalSet;
import arcade.simulator.plc.abstractiondomain.intervalsets.IntervalSet;

public abstract class AbstractConcreteValue extends AbstractValue {
	
	@Override
	public AbstractValue fromLong(final long l) {
		return new IntValue(l);
	}
	
	@Override
	public AbstractValue fromDouble(final double d) {
		return new FloatValue(d);
	}
	
	/**
	 * A range has no form as one concrete value, so any call that asks for one is treated as a
	 * broken invariant.
	 */
	@Override
	public AbstractValue fromInterval(Interval i, PlcType type) {
		throw new AssertionError();
	}

	@Override
	public AbstractValue fromInterval(Interval i, PlcVariable var) {
		throw new AssertionError();
	}
	
	
	@Override
	public AbstractValue fromIntervalSet(IntervalSet is) {
		throw new AssertionError();
	}
	
	@Override
	public AbstractValue fromFloatInterval(FloatInterval l) {
		throw new AssertionError();
	}
	
	@Override
	public AbstractValue fromFloatIntervalSet(FloatIntervalSet l) {
		throw new AssertionError();
	}

}
