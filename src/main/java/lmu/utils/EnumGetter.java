package lmu.utils;

import java.util.HashMap;

/**
 * reverse lookup of enum constants by a name they register in their constructor. Names are kept
 * per enum class; get finds the enum from its caller, which is the enum's own static get method.
 */
public class EnumGetter {

	/**
	 * RETAIN_CLASS_REFERENCE is required for getCallerClass, which throws without it.
	 */
	static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
	static final HashMap<Class<?>, HashMap<String, Enum<?>>> BYCLASS = new HashMap<Class<?>, HashMap<String, Enum<?>>>();

	public static synchronized void add(String name, Enum<?> e) {
		// getDeclaringClass files a constant with its own body under the enum itself; a repeated
		// name replaces the earlier constant.
		BYCLASS.computeIfAbsent(e.getDeclaringClass(), c -> new HashMap<String, Enum<?>>()).put(name, e);
	}

	public static <E> E get(String name) {
		// The enum's method must call get directly; any method in between changes the class that
		// is looked up.
		return find(WALKER.getCallerClass(), name, false);
	}

	/** with ignorecase set, a name that matches no constant exactly is compared ignoring case */
	public static <E> E get(String name, boolean ignorecase) {
		return find(WALKER.getCallerClass(), name, ignorecase);
	}

	@SuppressWarnings("unchecked")
	static synchronized <E> E find(Class<?> caller, String name, boolean ignorecase) {
		if (name == null)
			return null;
		HashMap<String, Enum<?>> m = BYCLASS.get(caller);
		// If the caller's enum has a map, only that map is searched, with no fallback.
		Enum<?> e = m == null ? null : lookup(m, name, ignorecase);
		if (m == null) {
			// called from outside the enum: any enum holding the name
			for (HashMap<String, Enum<?>> om : BYCLASS.values())
				if ((e = lookup(om, name, ignorecase)) != null)
					break;
		}
		return (E) e;
	}

	static Enum<?> lookup(HashMap<String, Enum<?>> m, String name, boolean ignorecase) {
		Enum<?> e = m.get(name);
		if (e != null || !ignorecase)
			return e;
		// Among names differing only in case, which one is found depends on HashMap order.
		for (String k : m.keySet())
			if (k.equalsIgnoreCase(name))
				return m.get(k);
		return null;
	}
}
