/*
 * Each log call checks its level against the logger's own level, or LogConfig's global level while
 * none is set, then builds the text and hands one line to LogConfig.write with the time, the level
 * and the name after its last dot.
 */
package lmu.utils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.IllegalFormatException;

/**
 * named logger; a message is a printf format with its values (or any object). Loggers without a
 * level of their own use the level set by LogConfig.
 */
public class Logger {

	public enum LOGLEVEL {
		TRACE, DEBUG, INFO, WARN, ERROR, FATAL
	}

	String name;
	LOGLEVEL level = null;

	Logger(String name) {
		this.name = name;
	}

	public void setLevel(LOGLEVEL level) {
		this.level = level;
	}

	public void setLevel(String level) {
		setLevel(LOGLEVEL.valueOf(level.trim().toUpperCase()));
	}

	boolean enabled(LOGLEVEL l) {
		// Levels are ordered TRACE to FATAL, so a message passes at or above the threshold: under
		// INFO, WARN passes and DEBUG does not.
		return l.compareTo(level != null ? level : LogConfig.level) >= 0;
	}

	public boolean isDebugEnabled() {
		return enabled(LOGLEVEL.DEBUG);
	}

	public boolean isTraceEnabled() {
		return enabled(LOGLEVEL.TRACE);
	}

	public void trace(Object msg, Object... args) {
		log(LOGLEVEL.TRACE, msg, args);
	}

	public void debug(Object msg, Object... args) {
		log(LOGLEVEL.DEBUG, msg, args);
	}

	public void info(Object msg, Object... args) {
		log(LOGLEVEL.INFO, msg, args);
	}

	public void warn(Object msg, Object... args) {
		log(LOGLEVEL.WARN, msg, args);
	}

	public void error(Object msg, Object... args) {
		log(LOGLEVEL.ERROR, msg, args);
	}

	public void fatal(Object msg, Object... args) {
		log(LOGLEVEL.FATAL, msg, args);
	}

	void log(LOGLEVEL l, Object msg, Object... args) {
		if (!enabled(l))
			return;
		String text;
		// A lone Throwable becomes its stack trace; with args, msg is only used as a format
		// string.
		if (msg instanceof Throwable && args.length == 0) {
			text = ExceptionManager.getStackTrace((Throwable) msg);
		} else if (args.length == 0) {
			text = String.valueOf(msg);
		} else {
			try {
				text = String.format(String.valueOf(msg), args);
			} catch (IllegalFormatException e) {
				// Text that is no valid format for its args is logged as is, followed by the args.
				text = msg + " " + Arrays.toString(args);
			}
		}
		while (text.endsWith("\n"))
			text = text.substring(0, text.length() - 1);
		String shortname = name.substring(name.lastIndexOf('.') + 1);
		LogConfig.write(String.format("%s %-5s %s: %s", new SimpleDateFormat("HH:mm:ss").format(new Date()), l, shortname, text));
	}
}
