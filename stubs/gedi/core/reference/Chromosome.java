package gedi.core.reference;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the GEDI genome browser (not served here): only the members this project calls.
 * One shared object per reference name.
 */
public class Chromosome {
	static ConcurrentHashMap<String, Chromosome> cache = new ConcurrentHashMap<String, Chromosome>();

	String name;

	Chromosome(String name) {
		this.name = name;
	}

	public static Chromosome obtain(String name) {
		return cache.computeIfAbsent(name, Chromosome::new);
	}

	@Override
	public String toString() {
		return name;
	}
}
