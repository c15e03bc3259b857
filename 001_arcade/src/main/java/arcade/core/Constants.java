package arcade.core;

/**
 * Defines constants used everywhere.
 * 
 */
public class Constants {
    /**
     * The newline character of the operating system.
     */
    public static final String NEWLINE = System.getProperty("line.separator");
    /**
     * The prefix for log messages from the simulator.
     */
    public final static String LOG = "LOG: ";
    /**
     * Contains the string "Arcade".
     */
    public final static String arcade = "Arcade";
}
