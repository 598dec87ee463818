package lmu.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.ConcurrentHashMap;

/**
 * the logging setup: hands out the loggers and, as option parser, reads the log level and an
 * optional log file from the command line. Messages go to stderr (and the log file).
 */
public class LogConfig extends OptionParser<LogConfig> {

	/**
	 * RETAIN_CLASS_REFERENCE is required by getCallerClass, which throws without it.
	 */
	static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
	static final ConcurrentHashMap<String, Logger> LOGGERS = new ConcurrentHashMap<String, Logger>();
	/**
	 * Volatile because Logger.enabled reads the level from any thread without locking.
	 */
	static volatile Logger.LOGLEVEL level = Logger.LOGLEVEL.INFO;
	static PrintStream logfile = null;

	static final int LEVEL = 0;
	static final int FILE = 1;

	public LogConfig() {
		registerOneParamEnumOption(LEVEL, "loglevel", "level of the messages logged", "info", "trace", "debug", "info", "warn", "error", "fatal");
		registerOption(FILE, "logfile", "also append the log messages to this file", "", 1).setOutFileParam(1);
	}

	public static LogConfig configureLog(LogConfig lc) {
		return lc == null ? new LogConfig() : lc;
	}

	/** as configureLog(lc), with the long help of the log options suppressed or not */
	public static LogConfig configureLog(LogConfig lc, boolean suppress_longhelp) {
		lc = configureLog(lc);
		lc.suppressLongHelp(suppress_longhelp);
		return lc;
	}

	/** the logger of the calling class */
	public static Logger getLogger() {
		// getCallerClass names the class whose method called getLogger, so each class gets a
		// logger under its own name.
		return getNamedLogger(WALKER.getCallerClass().getName());
	}

	public static Logger getNamedLogger(String name) {
		// One logger per name: computeIfAbsent on the concurrent map hands concurrent callers the
		// same instance.
		return LOGGERS.computeIfAbsent(name, Logger::new);
	}

	/** sets the level of the logger of class c */
	public static void setLogLevel(String level, Class<?> c) {
		getNamedLogger(c.getName()).setLevel(level);
	}

	/**
	 * Synchronized so that lines from several threads don't interleave, and so that a log file
	 * swapped in parse (under the same class lock) is never used half-replaced.
	 */
	static synchronized void write(String line) {
		System.err.println(line);
		if (logfile != null)
			logfile.println(line);
	}

	@Override
	protected boolean parse(int option_index, String[] args, int i, StringBuffer error) {
		if (option_index == LEVEL) {
			// valueOf throws IllegalArgumentException for names outside LOGLEVEL, and the option
			// is registered with only those names.
			level = Logger.LOGLEVEL.valueOf(args[i + 1].toUpperCase());
			return true;
		}
		// Any option other than LEVEL is FILE; args[i + 1] is its parameter.
		try {
			synchronized (LogConfig.class) {
				// The file is opened in append mode with autoflush, so every line reaches it as
				// soon as it is written.
				logfile = new PrintStream(new FileOutputStream(new File(args[i + 1]), true), true);
			}
			return true;
		} catch (IOException e) {
			error.append("cannot open log file " + args[i + 1] + ": " + e.getMessage());
			return false;
		}
	}

	@Override
	public LogConfig getObject() {
		return this;
	}

	@Override
	protected String getName() {
		return "logging";
	}
}
