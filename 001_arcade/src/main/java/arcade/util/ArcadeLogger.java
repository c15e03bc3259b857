/*
 * Console logger with one-letter methods, one per level. Each method passes its level to
 * println_native, which drops the message when the level's value is below the shared LOGGING_LEVEL
 * threshold and otherwise prints "LEVEL in tag: message" to standard output.
 */
package arcade.util;

/**
 * simple console logger with android.util.Log style methods
 */
public class ArcadeLogger {
	/**
	 * Higher value means more severe. INFO (3) ranks below DEBUG (4), so with the default DEBUG
	 * threshold both i() and v() print nothing.
	 */
	public static enum LoggingLevel {
		ASSERT(7),
		ERROR(6),
		WARN(5),
		DEBUG(4),
		INFO(3),
		VERBOSE(2);
		
		private final int value;

		public int getValue() {
			return this.value;
		}

		private LoggingLevel(int val) {
			value = val;
		}
	}

	// messages below this level are not printed
	public static LoggingLevel LOGGING_LEVEL = LoggingLevel.DEBUG;

	private final static void println_native(LoggingLevel loggingLevel, String tag, String message) {
		// With threshold DEBUG (4), WARN (5) prints and INFO (3) returns early. LOGGING_LEVEL is a
		// public mutable static, so changing it affects every caller.
		if ((loggingLevel.getValue() < LOGGING_LEVEL.getValue())) {
			return;
		}
		System.out.println(loggingLevel + " in " + tag + ": " + message);
	}

	public final static void d(String tag, String message) {
		println_native(LoggingLevel.DEBUG, tag, message);
	}

	public final static void e(String tag, String message) {
		println_native(LoggingLevel.ERROR, tag, message);
	}

	public final static void i(String tag, String message) {
		println_native(LoggingLevel.INFO, tag, message);
	}

	public final static void v(String tag, String message) {
		println_native(LoggingLevel.VERBOSE, tag, message);
	}

	public final static void w(String tag, String message) {
		println_native(LoggingLevel.WARN, tag, message);
	}
	
	public final static void a(String tag, String message) {
		println_native(LoggingLevel.ASSERT, tag, message);
	}
}
