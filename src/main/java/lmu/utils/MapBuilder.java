package lmu.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import lmu.utils.ObjectGetter.MapGetter;

/**
 * Static helpers that count into, sum into and collect into maps (nested ones too), creating the
 * missing entries on the way; build(k,v).add(k,v)... builds a map in one expression.
 */
public class MapBuilder<A,B> extends HashMap<A,B>
{
	private static final long serialVersionUID = 1L;

	public static <A,B> MapBuilder<A,B> build(A a, B b)
	{
		// Starts a map so that build(k, v).add(k2, v2)... can be chained.
		return new MapBuilder<A,B>().add(a,b);
	}

	/** puts the entry (a later one with the same key wins) and returns this map */
	public MapBuilder<A,B> add(A a, B b)
	{
		put(a,b);
		return this;
	}

	/** counts key one more time */
	public static <K> int update(Map<K,Integer> m, K key)
	{
		return update(m, key, 1);
	}

	/** adds inc to the count of key */
	public static <K> int update(Map<K,Integer> m, K key, int inc)
	{
		Integer c = m.get(key);
		// A missing key counts as 0, and the new count is returned.
		int n = (c == null ? 0 : c) + inc;
		m.put(key, n);
		return n;
	}

	/** adds inc to the sum of key in a map of Doubles */
	@SuppressWarnings("unchecked")
	public static <K,N extends Number> double update(Map<K,N> m, K key, double inc)
	{
		N c = m.get(key);
		double n = (c == null ? 0 : c.doubleValue()) + inc;
		// The map always receives a Double, whatever N is, so it is meant for maps of Doubles.
		m.put(key, (N)Double.valueOf(n));
		return n;
	}

	/** adds value to the set of key */
	public static <K,V> HashSet<V> update(Map<K,HashSet<V>> m, K key, V value)
	{
		// The set is created and stored on the first value for a key, and later calls add to that
		// same set.
		HashSet<V> s = m.get(key);
		if(s == null)
			m.put(key, s = new HashSet<V>());
		s.add(value);
		return s;
	}

	/** adds value to the sorted set of key */
	public static <K,V> TreeSet<V> updateTS(Map<K,TreeSet<V>> m, K key, V value)
	{
		TreeSet<V> s = m.get(key);
		if(s == null)
			m.put(key, s = new TreeSet<V>());
		s.add(value);
		return s;
	}

	/** appends value to the vector of key */
	public static <K,V> Vector<V> updateV(Map<K,Vector<V>> m, K key, V value)
	{
		Vector<V> v = m.get(key);
		if(v == null)
			m.put(key, v = new Vector<V>());
		v.add(value);
		return v;
	}

	/** appends values to the vector of key */
	public static <K,V> Vector<V> updateVAll(Map<K,Vector<V>> m, K key, Collection<V> values)
	{
		Vector<V> v = m.get(key);
		if(v == null)
			m.put(key, v = new Vector<V>());
		v.addAll(values);
		return v;
	}

	/** m[k1][k2] = value */
	public static <K1,K2,V> HashMap<K2,V> updateM(Map<K1,HashMap<K2,V>> m, K1 k1, K2 k2, V value)
	{
		// The inner map is created on demand by getM.
		HashMap<K2,V> m2 = getM(m, k1);
		m2.put(k2, value);
		return m2;
	}

	/** counts (k1,k2) one more time */
	public static <K1,K2> int updateMCount(Map<K1,HashMap<K2,Integer>> m, K1 k1, K2 k2)
	{
		return update(getM(m, k1), k2);
	}

	/** adds value to the set m[k1][k2] */
	public static <K1,K2,V> HashSet<V> updateMM(Map<K1,HashMap<K2,HashSet<V>>> m, K1 k1, K2 k2, V value)
	{
		return update(getM(m, k1), k2, value);
	}

	/** appends value to the vector m[k1][k2] */
	public static <K1,K2,V> Vector<V> updateMMV(Map<K1,HashMap<K2,Vector<V>>> m, K1 k1, K2 k2, V value)
	{
		return updateV(getM(m, k1), k2, value);
	}

	/**
	 * Returns the inner map for k1, first inserting an empty one if there is none, so the caller
	 * can always write into it.
	 */
	static <K1,K2,V> HashMap<K2,V> getM(Map<K1,HashMap<K2,V>> m, K1 k1)
	{
		HashMap<K2,V> m2 = m.get(k1);
		if(m2 == null)
			m.put(k1, m2 = new HashMap<K2,V>());
		return m2;
	}

	/** prints the n largest counts (n<0: all) with their percentage of total */
	public static <K> void printSortedInfos(Map<K,Integer> m, int total, int n)
	{
		// The identity namer prints the key itself.
		printSortedInfos(m, total, n, k -> k);
	}

	public static <K> void printSortedInfos(Map<K,Integer> m, int total, int n, MapGetter<K,Object> namer)
	{
		// The pairs are (count, key).
		Vector<Pair<Integer,K>> v = Pair.convert_reverse_sorted(m, false);
		// Percent is count * 100 / total: 25 of 200 gives 12.50%. With total 0 the percentages are
		// infinite or NaN.
		double norm = 100.0/total;
		// n < 0 prints every entry.
		for(int i=0; i<v.size() && (n < 0 || i < n); i++)
		{
			Pair<Integer,K> p = v.get(i);
			System.out.printf("%s\t%d\t%2.2f%%\n", namer.get(p.getSecond()), p.getFirst(), norm*p.getFirst());
		}
	}
}
