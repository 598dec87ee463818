/*
 * Typed view of a four-value Tuple that stores the values untyped in the base tuple and casts each
 * back on read; only the second and fourth values have typed setters.
 */
package lmu.utils.tuple;

import lmu.utils.Tuple;

/**
 * Typed tuple of four values.
 */
@SuppressWarnings("unchecked")
public class Tuple4<A,B,C,D> extends Tuple<Object>
{
	public Tuple4(A a, B b, C c, D d)
	{
		super(a,b,c,d);
	}

	public static <A,B,C,D> Tuple4<A,B,C,D> create(A a, B b, C c, D d)
	{
		return new Tuple4<A,B,C,D>(a,b,c,d);
	}

	public A get0()
	{
		// The cast is unchecked, so a mismatched value fails at the caller's use.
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

	public D get3()
	{
		return (D)get(3);
	}

	public void set1(B b)
	{
		set(1,b);
	}

	public void set3(D d)
	{
		set(3,d);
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

	public D getFourth()
	{
		return get3();
	}
}
