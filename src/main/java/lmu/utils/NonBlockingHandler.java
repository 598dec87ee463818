package lmu.utils;

/**
 * receives the progress of a long running calculation: status messages and, if wanted, partial
 * results. The static helpers accept a null handler.
 */
public abstract class NonBlockingHandler<A>
{
	public abstract void status(String msg);

	// handed snapshots of the result while the calculation runs; null if none are wanted
	public ObjectGetter.Handler<A> partial_handler = null;

	/**
	 * Formatting happens only if there is a handler to receive it.
	 */
	public static void reportStatus(NonBlockingHandler<?> h, String fmt, Object... args) {
		if (h!=null)
			h.status(String.format(fmt, args));
	}

	public static boolean havePartialHandler(NonBlockingHandler<?> h) {
		return h!=null && h.partial_handler!=null;
	}

	public static<A> void reportPartialResult(NonBlockingHandler<A> h, A a) {
		// Without a partial handler the result is dropped.
		if (havePartialHandler(h))
			h.partial_handler.handle(a);
	}
}
