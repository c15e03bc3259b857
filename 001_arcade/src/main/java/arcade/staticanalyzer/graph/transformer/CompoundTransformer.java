/*
 * Runs several graph transformers in order, handing each one the graph returned by the one before.
 */
package arcade.staticanalyzer.graph.transformer;

import arcade.errors.ShouldNotBeReachableError;

import java.util.Arrays;

public class CompoundTransformer extends SAGraphTransformer {
    
    private SAGraphTransformer[] list;
    
    public CompoundTransformer(SAGraphTransformer... transformers) {
        list = transformers;
    }
    
    @Override
    protected TransformGraph transform(TransformGraph graph) {
        // The reduce runs sequentially, so the combiner is never called. With no transformers, the
        // input graph is returned unchanged.
        return Arrays.stream(list).reduce(graph, (g, t) -> t.transform(g), (g1, g2) -> { throw new ShouldNotBeReachableError(); });
    }
    
}
