package lmu.utils.tuple;

/**
 * Tuple3 whose values share one type.
 */
public class UTuple3<A> extends Tuple3<A,A,A>
{
	public UTuple3(A a0, A a1, A a2)
	{
		super(a0,a1,a2);
	}

	/**
	 * The single type parameter is inferred from all three values.
	 */
	public static <A> UTuple3<A> createU(A a0, A a1, A a2)
	{
		return new UTuple3<A>(a0,a1,a2);
	}
}
