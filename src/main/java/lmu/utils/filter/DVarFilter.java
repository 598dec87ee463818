package lmu.utils.filter;

/**
 * A filter on a variable with double values.
 */
public class DVarFilter<A> extends VarFilter<A> {
	/**
	 * This filter uses the number operators and the DOUBLE type.
	 */
	public DVarFilter(A obj, String variable) {
		super(obj, variable, NUMBEROPERATORS, FilterType.DOUBLE);
	}
}
