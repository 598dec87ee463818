package lmu.utils.filter;

import java.util.HashMap;
import java.util.Vector;

import lmu.utils.DataHeader;
import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.SimpleTypeConverter;

/**
 * One filter item per column of a table, for the items the table's rows belong to; the variables
 * are the columns with their value types.
 */
public class DataTableFilterGetter<A> extends DataTableFilterItem<A> {
	public Vector<Pair<String, SimpleTypeConverter.SIMPLETYPE>> variables = new Vector<Pair<String, SimpleTypeConverter.SIMPLETYPE>>();
	public Vector<FilterItem<A>> filterItems = new Vector<FilterItem<A>>();

	DataTableFilterGetter(DataTable dt, HashMap<A, Vector<ObjectGetter>> item2rows) {
		super(dt, item2rows);
		for (String n : dt.header.getHeaderNames()) {
			SimpleTypeConverter.SIMPLETYPE t = getType(dt, dt.header.getHeader(n));
			variables.add(Pair.create(n, t));
			// INT columns get an IVarFilter and other numerical ones a DVarFilter. All other
			// columns get a string filter.
			VarFilter vf = t == SimpleTypeConverter.SIMPLETYPE.INT ? new IVarFilter(null, n)
					: t.isNumerical() ? new DVarFilter(null, n) : new StringVarFilter(null, n);
			// One filter item is added per column, in header order.
			add(getFilterItem(n, n, ObjectGetter.toVector(vf)));
		}
	}

	/** the items are the values of the id column, as strings */
	public static DataTableFilterGetter<String> getOnString(DataTable dt, String idheader) {
		// The items are the id column's values as strings.
		return new DataTableFilterGetter<String>(dt, getRowsOnString(dt, idheader));
	}

	/** INT if all values are integers, DOUBLE if all are numbers, else STRING */
	static SimpleTypeConverter.SIMPLETYPE getType(DataTable dt, DataHeader dh) {
		boolean integer = true;
		for (ObjectGetter og : dt.data) {
			Object o = dh.get(og);
			// Null and blank cells say nothing about the type, so a column with only such cells is
			// INT.
			if (o == null || (o instanceof String && ((String) o).trim().length() == 0))
				continue;
			if (o instanceof Number) {
				// Numbers other than Integer or Long, such as Double or BigDecimal, make the
				// column DOUBLE.
				integer &= o instanceof Integer || o instanceof Long;
				continue;
			}
			// A single non-numeric text value makes the whole column STRING.
			if (SimpleTypeConverter.toDouble("" + o) == null)
				return SimpleTypeConverter.SIMPLETYPE.STRING;
			// Numeric text counts as an integer only if it is digits with an optional sign. "12"
			// is an integer, while "12.0" or "1e3" make the column DOUBLE.
			integer &= ("" + o).trim().matches("[-+]?\\d+");
		}
		return integer ? SimpleTypeConverter.SIMPLETYPE.INT : SimpleTypeConverter.SIMPLETYPE.DOUBLE;
	}

	public Vector<FilterItem<A>> getFilterItems() {
		return filterItems;
	}

	public void add(FilterItem<A> fi) {
		filterItems.add(fi);
	}
}
