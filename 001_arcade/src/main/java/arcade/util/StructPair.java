/*
 * Immutable pair holding a left and a right value, built from two values or from a map entry, and
 * returned unchanged by left() and right().
 */
package arcade.util;

import java.util.Map;

public final class StructPair<L,R> extends Pair.Generic<L,R> implements Pair<L,R> {
	private final L left;
	private final R right;

	public StructPair(final L left, final R right) {
		this.left = left;
		this.right = right;
	}
	
	/**
	 * Key and value are read once here, so later changes to the entry are not seen.
	 */
	public StructPair(final Map.Entry<L, R> entry) {
		left = entry.getKey();
		right = entry.getValue();
	}
	/* (non-Javadoc)
	 * @see arcade.util.Pair#left()
	 */
	@Override
	public L left() {
		return left;
	}
	/* (non-Javadoc)
	 * @see arcade.util.Pair#right()
	 */
	@Override
	public R right() {
		return right;
	}
}
