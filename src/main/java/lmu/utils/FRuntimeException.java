package lmu.utils;

import java.util.Arrays;
import java.util.IllegalFormatException;

/** runtime exception with a printf style message */
public class FRuntimeException extends RuntimeException {

	public FRuntimeException(String fmt, Object... args) {
		super(format(fmt, null, args));
	}

	/** cause is the underlying exception, args fill the format */
	public FRuntimeException(String fmt, Throwable cause, Object... args) {
		super(format(fmt, cause, args), cause);
	}

	static String format(String fmt, Throwable cause, Object... args) {
		// Without args and cause the text is kept as is, so "50% done" needs no escaping.
		if (args.length == 0 && cause == null)
			return fmt;
		try {
			return String.format(fmt, args);
		} catch (IllegalFormatException e) {
		}
		// the cause may be meant as first format value
		if (cause != null) {
			Object[] all = new Object[args.length + 1];
			all[0] = cause;
			System.arraycopy(args, 0, all, 1, args.length);
			try {
				return String.format(fmt, all);
			} catch (IllegalFormatException e) {
			}
		}
		// Last resort, e.g. "x %d" with arg "a" gives "x %d [a]".
		return fmt + " " + Arrays.toString(args);
	}
}
