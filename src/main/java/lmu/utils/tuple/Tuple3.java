/*
 * Typed view of a three-value Tuple: the values sit untyped in the base tuple and each getter
 * casts back to its type parameter, so a value of the wrong type fails only where the caller uses
 * it.
 */
package lmu.utils.tuple;

import lmu.utils.Tuple;

/**
 * Typed tuple of three values.
 */
@SuppressWarnings("unchecked")
public class Tuple3<A,B,C> extends Tuple<Object>
{
	public Tuple3(A a, B b, C c)
	{
		super(a,b,c);
	}

	public static <A,B,C> Tuple3<A,B,C> create(A a, B b, C c)
	{
		return new Tuple3<A,B,C>(a,b,c);
	}

	/** a Tuple3 again (SplitInfo casts the clone of its lookup key) */
	@Override
	public Tuple3<A,B,C> clone()
	{
		// Builds a fresh Tuple3 from the same three references, so the result keeps the typed
		// class while the values themselves are shared, not copied.
		return new Tuple3<A,B,C>(get0(), get1(), get2());
	}

	public A get0()
	{
		return (A)get(0);
	}

	public B get1()
	{
		return (B)get(1);
	}

	public C get2()
	{
		return (C)get(2);
	}

	public void set0(A a)
	{
		set(0,a);
	}

	public void set1(B b)
	{
		set(1,b);
	}

	public void set2(C c)
	{
		set(2,c);
	}

	public A getFirst()
	{
		return get0();
	}

	public B getSecond()
	{
		return get1();
	}

	public C getThird()
	{
		return get2();
	}
}
