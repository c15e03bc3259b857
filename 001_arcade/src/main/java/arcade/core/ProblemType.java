package arcade.core;

/**
 * A type of possible problems.
 */
public enum ProblemType {
    /**
     * These constants carry no data; they differ by name only.
     */
    PARSER_SYNTAX,
    PARSER_SEMANTIC,
    STATIC_ANALYSIS,
    SIMULATOR,
    IO, // A general problem for input/output
        // (perhaps because they are missing)
    CORRECTION
}
