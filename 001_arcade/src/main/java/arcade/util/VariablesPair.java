/*
 * Holds a fixed left and right value, given directly or taken from a map entry, and returns them
 * through the Pair accessors.
 */
package arcade.util;

import java.util.Map;

public final class VariablesPair<L, R> extends Pair.Generic<L, R> implements Pair<L, R> {
	private final L left;
	private final R right;
	
	public VariablesPair(final L left, final R right) {
		this.left = left;
		this.right = right;
	}
	
	/**
	 * Key and value are read once here, so later setValue calls on the entry do not change this
	 * pair.
	 */
	public VariablesPair(final Map.Entry<L, R> entry) {
		left = entry.getKey(); right = entry.getValue();
	}
	
	@Override
	public L left() {return left;}
	
	@Override
	public R right() {return right;}
}
