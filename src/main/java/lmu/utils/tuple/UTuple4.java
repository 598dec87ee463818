/*
 * Four-value tuple of one type; get(int) is overridden so that an index lookup returns A without a
 * cast at the caller.
 */
package lmu.utils.tuple;

/**
 * Tuple4 whose values share one type.
 */
public class UTuple4<A> extends Tuple4<A,A,A,A>
{
	public UTuple4(A a0, A a1, A a2, A a3)
	{
		super(a0,a1,a2,a3);
	}

	public static <A> UTuple4<A> createU(A a0, A a1, A a2, A a3)
	{
		return new UTuple4<A>(a0,a1,a2,a3);
	}

	@SuppressWarnings("unchecked")
	@Override
	public A get(int i)
	{
		return (A)super.get(i);
	}
}
