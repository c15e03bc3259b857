package arcade.core;

import arcade.util.SourcePosition;

/**
 * A logically cohesive unit of warnings.
 * 
 */
public interface Problem {
    
    /**
     * @return The source-position information object of this problem.
     */
    SourcePosition getSourcePosition();

    /**
     * @return The message expressing this problem.
     */
    String getMessage();
    
    /**
     * @return The severity of this problem.
     */
    ProblemSeverity getSeverity();

    /**
     * @return The type of this problem.
     */
    ProblemType getType();

    /**
     * Defaults to false, so no problem entails another unless an implementation overrides this.
     */
    default public boolean isEntailedBy(final Problem p) {
        return false;
    }
}
