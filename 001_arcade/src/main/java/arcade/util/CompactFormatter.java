/*
 * Formats each log record as a single line of level, source method name and raw message, ended
 * with CRLF; getStackTrace returns a throwable's full printed trace as a string.
 */
package arcade.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class CompactFormatter extends Formatter {
	public final String format(LogRecord in) {
		StringBuilder sb = new StringBuilder();

		// Padding adds spaces on the right but never truncates, so a method name over 24
		// characters pushes the message further right.
		sb.append(String.format("%-8s", in.getLevel())).append(" ").append(
				String.format("%-25s", in.getSourceMethodName() + ":")).append(" ").append(
				in.getMessage()).append("\r\n");
		return sb.toString();
	}


	/**
	 * Generate a stack trace always returning the contents of the whole chain of exceptions
	 */
	public static final String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		t.printStackTrace(pw);
		pw.flush();
		sw.flush();
		return sw.toString();
	}
}
