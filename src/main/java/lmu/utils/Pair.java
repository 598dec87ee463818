/*
 * Holds two mutable values and gives static helpers that project pair collections onto one side,
 * turn maps into pair vectors and back, and sort pair vectors. Ordering uses the shared compare,
 * which puts null first, so sorting works on mixed or null values; equals and hashCode both use
 * the two values, keeping them consistent.
 */
package lmu.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Two values; equals, hashCode and compareTo use both, and any Pair with equal values is equal
 * (a UPair too).
 */
public class Pair<A,B> implements Comparable<Pair<A,B>>
{
	/**
	 * The fields are public and feed hashCode, so changing a pair kept in a HashSet or HashMap key
	 * leaves it stored under its old hash.
	 */
	public A first;
	public B second;

	public Pair()
	{
	}

	public Pair(A first, B second)
	{
		this.first = first;
		this.second = second;
	}

	public static <A,B> Pair<A,B> create(A a, B b)
	{
		return new Pair<A,B>(a,b);
	}

	public A getFirst()
	{
		return first;
	}

	public B getSecond()
	{
		return second;
	}

	public void setFirst(A a)
	{
		first = a;
	}

	public void setSecond(B b)
	{
		second = b;
	}

	public void set(A a, B b)
	{
		first = a;
		second = b;
	}

	public void set(Pair<A,B> p)
	{
		set(p.first, p.second);
	}

	/**
	 * Only the pair itself is new; the two values are shared with the original.
	 */
	@Override
	public Pair<A,B> clone()
	{
		return new Pair<A,B>(first, second);
	}

	/** the first values of c */
	public Vector<A> getProjectionOnFirst(Collection<Pair<A,B>> c)
	{
		Vector<A> rv = new Vector<A>(c.size());
		for(Pair<A,B> p : c)
			rv.add(p.first);
		return rv;
	}

	public static <A,B> Pair<B,A> swap(Pair<A,B> p)
	{
		return new Pair<B,A>(p.second, p.first);
	}

	public static <A,B> Vector<A> reduceFirst(Collection<? extends Pair<A,B>> c)
	{
		Vector<A> rv = new Vector<A>(c.size());
		for(Pair<A,B> p : c)
			rv.add(p.first);
		return rv;
	}

	public static <A,B> Vector<B> reduceSecond(Collection<? extends Pair<A,B>> c)
	{
		Vector<B> rv = new Vector<B>(c.size());
		for(Pair<A,B> p : c)
			rv.add(p.second);
		return rv;
	}

	/**
	 * A later pair with an equal first value overwrites an earlier one, so the map can be smaller
	 * than c.
	 */
	public static <A,B> HashMap<A,B> toMap(Collection<? extends Pair<A,B>> c)
	{
		HashMap<A,B> rv = new HashMap<A,B>();
		for(Pair<A,B> p : c)
			rv.put(p.first, p.second);
		return rv;
	}

	public static <A,B> Vector<Pair<A,B>> convert(Map<A,B> m)
	{
		Vector<Pair<A,B>> rv = new Vector<Pair<A,B>>(m.size());
		for(Map.Entry<A,B> e : m.entrySet())
			rv.add(new Pair<A,B>(e.getKey(), e.getValue()));
		return rv;
	}

	/** the entries as (value,key) */
	public static <A,B> Vector<Pair<B,A>> convert_reverse(Map<A,B> m)
	{
		Vector<Pair<B,A>> rv = new Vector<Pair<B,A>>(m.size());
		for(Map.Entry<A,B> e : m.entrySet())
			rv.add(new Pair<B,A>(e.getValue(), e.getKey()));
		return rv;
	}

	public static <A,B> Vector<Pair<A,B>> convert_sorted(Map<A,B> m, boolean asc)
	{
		return sort(convert(m), asc);
	}

	/** (value,key) pairs in pair order; asc=false puts the largest value first */
	public static <A,B> Vector<Pair<B,A>> convert_reverse_sorted(Map<A,B> m, boolean asc)
	{
		return sort(convert_reverse(m), asc);
	}

	/**
	 * Sorts ascending by first value, then by second, and reverses the whole vector for
	 * descending; e.g. (1,b),(2,a) ascending, (2,a),(1,b) with asc=false.
	 */
	static <P extends Pair<?,?>> Vector<P> sort(Vector<P> v, boolean asc)
	{
		Collections.sort(v, (p1,p2) -> p1.compareValues(p2));
		if(!asc)
			Collections.reverse(v);
		return v;
	}

	/** (size,key) for each key of a map to collections */
	public static <A> Vector<Pair<Integer,A>> getSizes(Map<A,? extends Collection<?>> m)
	{
		Vector<Pair<Integer,A>> rv = new Vector<Pair<Integer,A>>(m.size());
		for(Map.Entry<A,? extends Collection<?>> e : m.entrySet())
			rv.add(new Pair<Integer,A>(e.getValue().size(), e.getKey()));
		return rv;
	}

	/** sorts v by the first values, ascending unless reverse */
	public static <P extends Pair<?,?>> Vector<P> sortByFirst(Vector<P> v, boolean reverse)
	{
		// Collections.sort is stable, so pairs with equal first values keep their input order
		// before any reversal.
		Collections.sort(v, (p1,p2) -> compare(p1.first, p2.first));
		if(reverse)
			Collections.reverse(v);
		return v;
	}

	/** sorts v by the second values, ascending unless reverse */
	public static <P extends Pair<?,?>> Vector<P> sortBySecond(Vector<P> v, boolean reverse)
	{
		Collections.sort(v, (p1,p2) -> compare(p1.second, p2.second));
		if(reverse)
			Collections.reverse(v);
		return v;
	}

	/** widens the (min,max) range to cover other as well */
	public static void updateLimits(Pair<Double,Double> range, Pair<Double,Double> other)
	{
		// A null other changes nothing, and a null bound in range is taken from other as is; e.g.
		// range (3,5) widened by (1,4) gives (1,5).
		if(other == null)
			return;
		if(range.first == null || (other.first != null && other.first < range.first))
			range.first = other.first;
		if(range.second == null || (other.second != null && other.second > range.second))
			range.second = other.second;
	}

	/** parses "(a,b)" as written by toString */
	public static Pair<Integer,Integer> parseIntPair(String s)
	{
		// One leading "(" and one trailing ")" are removed if present, so "3,4" parses too; " (3,
		// 4) " gives (3,4); input without a comma throws ArrayIndexOutOfBoundsException, and a
		// non-integer part throws NumberFormatException.
		String[] sp = s.trim().replaceAll("^\\(|\\)$", "").split(",");
		return new Pair<Integer,Integer>(Integer.parseInt(sp[0].trim()), Integer.parseInt(sp[1].trim()));
	}

	/** null first, Comparable values by compareTo, others by hashCode difference */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static int compare(Object o1, Object o2)
	{
		if(o1 == null || o2 == null)
			return o1 == null ? (o2 == null ? 0 : -1) : 1;
		if(o1 instanceof Comparable)
			return ((Comparable)o1).compareTo(o2);
		return o1.hashCode() - o2.hashCode();
	}

	int compareValues(Pair<?,?> p)
	{
		// The second values decide only when the first values tie; e.g. (1,"b") sorts before
		// (2,"a").
		int diff = compare(first, p.first);
		return diff != 0 ? diff : compare(second, p.second);
	}

	@Override
	public int compareTo(Pair<A,B> p)
	{
		return compareValues(p);
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof Pair))
			return false;
		Pair<?,?> p = (Pair<?,?>)o;
		return (first == null ? p.first == null : first.equals(p.first))
				&& (second == null ? p.second == null : second.equals(p.second));
	}

	@Override
	public int hashCode()
	{
		// Null counts as 0; for Integer values (1,2) hashes to 31*1+2 = 33.
		return 31*(first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
	}

	@Override
	public String toString()
	{
		// For Integer values this is the form parseIntPair reads back.
		return "("+first+","+second+")";
	}
}
