package lmu.utils.filter;

/**
 * A filter on a variable with integer values.
 */
public class IVarFilter<A> extends VarFilter<A> {
	public IVarFilter(A obj, String variable) {
		// Integer variables are compared with the number operators.
		super(obj, variable, NUMBEROPERATORS, FilterType.INTEGER);
	}
}
