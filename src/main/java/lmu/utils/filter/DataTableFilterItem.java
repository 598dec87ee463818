package lmu.utils.filter;

import java.util.HashMap;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;

/**
 * Filters items by the rows of a table that belong to them: an item passes if one of its rows
 * fulfils the filters' expression. Items without rows are rejected.
 */
public class DataTableFilterItem<A> {
	/**
	 * The table whose rows are grouped by item; filter builds its expressions on this table.
	 */
	DataTable dt;
	HashMap<A, Vector<ObjectGetter>> item2rows;

	DataTableFilterItem(DataTable dt, HashMap<A, Vector<ObjectGetter>> item2rows) {
		this.dt = dt;
		this.item2rows = item2rows;
	}

	/** the items are the values of the id column, as strings */
	public static DataTableFilterItem<String> getFilterOnString(DataTable dt, String idheader) {
		return new DataTableFilterItem<String>(dt, getRowsOnString(dt, idheader));
	}

	static HashMap<String, Vector<ObjectGetter>> getRowsOnString(DataTable dt, String idheader) {
		HashMap<String, Vector<ObjectGetter>> rv = new HashMap<String, Vector<ObjectGetter>>();
		for (ObjectGetter og : dt.data)
			rv.computeIfAbsent(og.getString(idheader), k -> new Vector<ObjectGetter>()).add(og);
		return rv;
	}

	/** a null or empty expression accepts all items */
	Vector<A> filter(String exp, Vector<A> data, Vector<A> skipped) {
		// A blank expression returns data itself, not a copy, and adds nothing to skipped.
		if (exp == null || exp.trim().length() == 0)
			return data;
		// Built once per call and then reused for every row of every item.
		DataTable.ExpBuilder eb = dt.buildExpression(exp, false);
		Vector<A> rv = new Vector<A>();
		for (A a : data) {
			Vector<ObjectGetter> rows = item2rows.get(a);
			boolean ok = false;
			if (rows != null)
				for (ObjectGetter og : rows)
					if (ok = eb.filter(og))
						break;
			(ok ? rv : skipped).add(a);
		}
		return rv;
	}

	/** a filter item applying the set ones of the variable filters (on columns of the table) */
	public FilterItem<A> getFilterItem(String label, String filtername, Vector<VarFilter> varfilters) {
		// The variable filters are turned into an expression on each call, so later changes to
		// them apply on the next filtering.
		return new FilterItem<A>(label, filtername, varfilters, (vf, d, s) -> filter(VarFilter.getFiltAndExp(vf, null), d, s));
	}
}
