package arcade.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link MapBinaryRelation} using two {@link HashMap}s.
 * <p>
 * Performance: See {@link MapBinaryRelation}.
 * @param <A> see {@link BinaryRelation}
 * @param <B> see {@link BinaryRelation}
 */
public class HashBinaryRelation<A, B> extends MapBinaryRelation<A, B> {
  /**
   * MapBinaryRelation keeps both maps holding the same pairs. Each key maps to a HashSet, and a
   * key is dropped when its set becomes empty.
   */
  private final Map<A, Set<B>> mapAToB = new HashMap<A, Set<B>>();	
  private final Map<B, Set<A>> mapBToA = new HashMap<B, Set<A>>();
	
  @Override
  protected Map<A, Set<B>> aToB() {
    return this.mapAToB;
  }
  
  @Override
  protected Map<B, Set<A>> bToA() {
    return this.mapBToA;
  }
  
  @Override
  protected <T> Set<T> newEmptySet() {
    return new HashSet<T>();
  }
}
