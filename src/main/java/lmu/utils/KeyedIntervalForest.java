/*
 * Groups elements by the key from key_getter into one LIntervalTree each, created on the first add
 * of that key, and answers overlap queries only against the tree of the query key. Queries by
 * element take key, start and end from the same getters as add.
 */
package lmu.utils;

import java.util.HashMap;
import java.util.Vector;
import java.util.function.Function;

/**
 * one interval tree per key (e.g. chromosome) over elements of type A; intervals are [start,end)
 */
public class KeyedIntervalForest<A, B> {
	Function<A, B> key_getter;
	Function<A, Integer> start_getter, end_getter;
	HashMap<B, LIntervalTree<A>> trees = new HashMap<B, LIntervalTree<A>>();

	public KeyedIntervalForest(Function<A, B> key_getter, Function<A, Integer> start_getter, Function<A, Integer> end_getter) {
		this.key_getter = key_getter;
		this.start_getter = start_getter;
		this.end_getter = end_getter;
	}

	public void add(A a) {
		trees.computeIfAbsent(key_getter.apply(a), k -> new LIntervalTree<A>(start_getter, end_getter)).add(a);
	}

	public Vector<A> getIntersecting(B key, int start, int end) {
		LIntervalTree<A> t = trees.get(key);
		// An unknown key gives a new empty vector, never null.
		return t == null ? new Vector<A>() : t.getIntersecting(start, end);
	}

	public Vector<A> getIntersecting(A a) {
		return getIntersecting(key_getter.apply(a), start_getter.apply(a), end_getter.apply(a));
	}
}
