package arcade.util;

import java.util.Set;

/**
 * a binary relation between two sets
 * 
 * note: a binary relation is a function which takes
 * each element to its image (a subset of the codomain)
 */
public interface BinaryRelation<A, B> extends Set<Pair<A, B>> {
    /**
     * @return the entire codomain
     */
    Set<B> image();
    /**
     * @return the image of a value in the domain
     */
    Set<B> image(A value);
    /**
     * @return the image of a subset of the domain
     */
    Set<B> image(Set<A> domainSubset);
    /**
     * @return the entire domain
     */
    Set<A> inverseImage();
    /**
     * @return the preimage of a value in the codomain
     */
    Set<A> inverseImage(B value);
    /**
     * @return the preimage of a subset of the codomain
     */
    Set<A> inverseImage(Set<B> codomainSubset);
}
