package arcade.core;

/**
 * Represents the severity level of a problem.
 * 
 */
public enum ProblemSeverity {
    /**
     * It does not make sense to show this message in the database.
     */
    INFO,
    /**
     * This message indicates this state is safe
     */
    SAFE,
    /**
     * The problem is not critical in any way.
     */
    WARNING,
    /**
     * The program will not run with this problem.
     */
    ERROR,
    /**
     * The program should no longer be attempted to run
     */
    FATAL
}
