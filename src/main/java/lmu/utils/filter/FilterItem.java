package lmu.utils.filter;

import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.SimpleTypeConverter;

/**
 * A named filter of items: either variable filters and the filterer applying them, or a free
 * expression over the given variables, turned into a filterer when filtering.
 */
public class FilterItem<A> {
	public String label, filtername;
	/** a category of the filter, e.g. for grouping filters */
	public String type = null;
	/**
	 * The expression constructor keeps this empty vector, and its filterer receives it.
	 */
	public Vector<VarFilter> varfilters = new Vector<VarFilter>();
	VFilterer<A> filterer = null;
	/**
	 * Set only by the expression constructor, which leaves filterer null.
	 */
	ObjectGetter.MapGetter<String, VFilterer<A>> expression_filterer = null;
	public Vector<Pair<String, SimpleTypeConverter.SIMPLETYPE>> variables = null;
	String expression = null;

	public FilterItem(String label, String filtername, Vector<VarFilter> varfilters, VFilterer<A> filterer) {
		this.label = label;
		this.filtername = filtername;
		this.varfilters = varfilters;
		this.filterer = filterer;
	}

	public FilterItem(String label, String filtername, ObjectGetter.MapGetter<String, VFilterer<A>> expression_filterer,
			Vector<Pair<String, SimpleTypeConverter.SIMPLETYPE>> variables) {
		this.label = label;
		this.filtername = filtername;
		this.expression_filterer = expression_filterer;
		this.variables = variables;
	}

	public Vector<VarFilter> getFilters() {
		return varfilters;
	}

	public void setType(String type) {
		this.type = type;
	}

	/** the expression of an expression filter, e.g. "${x} > 4" */
	public void setExpression(String expression) {
		this.expression = expression;
	}

	/** the accepted items; the rejected ones are added to skipped */
	public Vector<A> filter(Vector<A> data, Vector<A> skipped) {
		// An expression filterer takes precedence over filterer. It is looked up with the current
		// expression on every call, so setExpression applies on the next filter.
		VFilterer<A> f = expression_filterer != null ? expression_filterer.get(expression) : filterer;
		return f.filter(varfilters, data, skipped);
	}
}
