package lmu.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

/** static helpers for raising, logging and printing errors */
public class ExceptionManager {

	static final StackWalker WALKER = StackWalker.getInstance();

	public static void throwRuntimeException(String fmt, Object... args) {
		throw new FRuntimeException(fmt, args);
	}

	public static void throwRuntimeException(String msg, Throwable cause) {
		// Always throws; the cause's message, when present, follows msg after a space.
		throw new RuntimeException(msg + (cause.getMessage() == null ? "" : " " + cause.getMessage()), cause);
	}

	/** logs the sql error with its state and code */
	public static void handleSQLException(Logger log, String msg, SQLException se) {
		// The error code fills %d, so it has to stay an int; the stack trace goes to debug level
		// only.
		log.error("%s: sql error: %s (state: %s code: %d)", msg, se.getMessage(), se.getSQLState(), se.getErrorCode());
		log.debug(getStackTrace(se));
	}

	/** the printed stack trace */
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** the exception and its causes in one line */
	public static String getString(Throwable t) {
		StringBuilder sb = new StringBuilder(t.toString());
		// Stops at a null cause or at one that points back to t itself.
		for (Throwable c = t.getCause(); c != null && c != t; c = c.getCause())
			sb.append(" caused by: ").append(c);
		return sb.toString();
	}

	/** the frames above the method that asks, one per line */
	public static String getCallerStack() {
		// Frame 0 is callerFrames, 1 this helper, 2 the method that asks; calling callerFrames
		// through one more method shifts these counts.
		return String.join("\n", callerFrames(3));
	}

	/** the frames above the method that asks, in one line for a log message */
	public static String logCallerStack() {
		return String.join(" <- ", callerFrames(3));
	}

	/** the frame depth levels above the method that asks (0: that method itself) */
	public static String getCallerInfo(int depth) {
		// E.g. depth 1 skips 3 frames and gives the caller of the asking method; empty string when
		// the stack is not that deep.
		List<String> f = callerFrames(2 + depth);
		return f.isEmpty() ? "" : f.get(0);
	}

	static List<String> callerFrames(int skip) {
		return WALKER.walk(s -> s.skip(skip).map(StackWalker.StackFrame::toStackTraceElement)
				.map(StackTraceElement::toString).collect(Collectors.toList()));
	}
}
