package lmu.utils.filter;

import java.util.Vector;

/**
 * Filters data by the given variable filters: returns the accepted items and adds the rejected
 * ones to skipped.
 */
public interface VFilterer<A> {
	/**
	 * skipped is only added to, never cleared; an implementation may return data itself.
	 */
	public Vector<A> filter(Vector<VarFilter> filters, Vector<A> data, Vector<A> skipped);
}
