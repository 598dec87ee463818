/*
 * Pair whose two elements have the same type, so they can be read and written by position or by a
 * first/second flag. It adds in-place increments for Integer and Double pairs, builders that put
 * the smaller element first, swapping, and mapping a vector of pairs to one side. equals here
 * takes a UPair and compares both positions, treating two nulls as equal.
 */
package lmu.utils;

import java.util.Comparator;
import java.util.Vector;

public class UPair<A> extends Pair<A, A>
{
	public UPair(A a1, A a2)
	{
		super(a1, a2);
	}
	
	public static <A> UPair<A> createU(A a1, A a2)
	{
		return new UPair<A>(a1,a2);
	}
	
	public static void inc(UPair<Integer> src, int inc, boolean first)
	{
		// Adds inc to the chosen element and writes the sum back: (3,5) with inc 2 and first false
		// becomes (3,7).
		Integer v = (inc + (first ? src.getFirst() : src.getSecond()));
		src.set(first? 0 : 1,v);
	}
	
	public static void inc(UPair<Double> src, double inc, boolean first)
	{
		Double v = (inc+(first ? src.getFirst() : src.getSecond()));
		src.set(first?0:1,v);
	}
	
	public static <A extends Comparable> UPair<A> createUSorted(A a1, A a2)
	{
		// a1 goes first when it compares less than or equal, so ties keep argument order; (5,2)
		// gives (2,5).
		A _a1 = (a1.compareTo(a2) <=0) ? a1 : a2;
		A _a2 = (a1.compareTo(a2) <=0) ? a2 : a1;
		return new UPair<A>(_a1, _a2);
	}
	
	public static <A> UPair<A> createUSorted2(A a1, A a2, Comparator<A> c)
	{
		A _a1 = (c.compare(a1,a2) <=0) ? a1 : a2;
		A _a2 = (c.compare(a1,a2) <=0) ? a2 : a1;
		return new UPair<A>(_a1, _a2);
	}

	
	public A get(boolean first)
	{
		return first ? getFirst() : getSecond();
	}
	
	public static <A> UPair<A> swapU(UPair<A> p)
	{
		return UPair.<A>createU(p.getSecond(),p.getFirst());
	}
	
	public static <A> Vector<A> reduceFirstU(Vector<UPair<A>> v)
	{
		return ObjectGetter.map(v, (p)->p.getFirst());
	}
	
	public static <A> Vector<A> reduceSecondU(Vector<UPair<A>> v)
	{
		return ObjectGetter.map(v, (p)->p.getSecond());
	}
	
	public void set(int idx, A a)
	{
		if(idx == 0)
			setFirst(a);
		else
			setSecond(a);
	}
	
	/**
	 * Takes a UPair parameter, so it overloads equals(Object) and is chosen only when the
	 * argument's static type is UPair.
	 */
	public boolean equals(UPair<A> up)
	{
		for(int i=0;i<2;i++)
		{
			A a1 = get(i==0);
			A a2 = up.get(i==0);
			if(a1 == null && a2 == null)
				continue;
			else if(a1 == null || a2 == null)
				return false;
			else if(!a1.equals(a2))
				return false;
		}
		return true;
	}
}
