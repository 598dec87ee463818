package lmu.utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.function.Function;

/**
 * A table of rows: each row is an ObjectGetter holding one value per column and, for tables built
 * from objects, the object it was built from (its in-data). The header describes the columns.
 * A filter selects a view of the rows; getDataAt and getFilteredData work on that view.
 */
public class DataTable {
	Logger log = LogConfig.getLogger();

	public DataHeaderInfos header = new DataHeaderInfos();
	public Vector<ObjectGetter> data = new Vector<ObjectGetter>();

	ObjectGetter.ObjectGetterHeader ogh = new ObjectGetter.ObjectGetterHeader();
	int ncols = 0;
	/**
	 * null means no filter, and the view is all rows.
	 */
	Vector<ObjectGetter> filtered = null;
	FilterSet filter = new FilterSet();
	Vector<DataFilterListener> listeners = new Vector<DataFilterListener>();
	String comment_signs = null;

	/** the column getters used to build a table from objects of type A */
	public static class HeaderGetterManager<A> {
		Vector<Pair<String, Function<A, ?>>> getters = new Vector<Pair<String, Function<A, ?>>>();

		public HeaderGetterManager<A> add(String name, Function<A, ?> getter) {
			getters.add(Pair.create(name, getter));
			return this;
		}
	}

	/** the quick filter expressions applied one after another to get the current view */
	public static class FilterSet {
		Vector<String> expressions = new Vector<String>();

		public String toString() {
			return StringUtils.join(" && ", expressions);
		}
	}

	public interface DataFilterListener {
		public void filterChanged(FilterSet new_filter, int new_size);
	}

	/** an expression evaluated on the rows of this table */
	public class ExpBuilder {
		TestExpression te;
		boolean include_null;

		ExpBuilder(String expr, boolean include_null) {
			te = new TestExpression(expr, header.getReflectedObjectLookup());
			this.include_null = include_null;
		}

		public boolean filter(Object og) {
			return te.filter(og, include_null);
		}
	}

	/** gets the values of some columns as a tuple */
	public class TupleGetter {
		ReflectedObject[] getters;

		TupleGetter(String... names) {
			getters = new ReflectedObject[names.length];
			for (int i = 0; i < names.length; i++)
				getters[i] = header.getHeader(names[i]).getRefObj();
		}

		public Tuple get(int i) {
			// i is an index into the filtered view, not into all rows.
			return get(getDataAt(i));
		}

		public Tuple get(ObjectGetter og) {
			Tuple t = new Tuple(getters.length);
			for (int i = 0; i < getters.length; i++)
				t.set(i, getters[i].get(og));
			return t;
		}
	}

	public DataTable() {
	}

	public DataTable(String... headers) {
		for (String h : headers)
			addColumn(h);
	}

	/** a new column: its values are at position idx of the rows */
	DataHeader addColumn(String name) {
		// Columns are numbered in the order they are created. The number is the position of the
		// value in every row, so values have to be added to rows in column order.
		final int idx = ncols++;
		ogh.addField(name, idx);
		ogh.updateHeaders();
		return header.addHeader(name, new ReflectedObject((ObjectGetter og) -> og.get(idx)));
	}

	ObjectGetter newRow(Object indata) {
		ObjectGetter og = ogh.addData();
		og.setInData(indata);
		data.add(og);
		return og;
	}

	public void addRecordWithRawData(Object raw, Object... values) {
		// Every column needs a value, given in column order.
		if (values.length != ncols)
			throw new FRuntimeException("got %d values for %d columns", values.length, ncols);
		ObjectGetter og = newRow(raw);
		for (Object o : values)
			og.add(o);
	}

	public static <A> HeaderGetterManager<A> buildHeader(String name, Function<A, ?> getter) {
		return new HeaderGetterManager<A>().add(name, getter);
	}

	public static <A> DataTable buildTable(Collection<? extends A> objects, HeaderGetterManager<A> hgm) {
		DataTable dt = new DataTable();
		// The rows come first, so extendTable finds one row for each object.
		for (A a : objects)
			dt.newRow(a);
		dt.extendTable(objects, hgm);
		return dt;
	}

	/** adds the columns of hgm, the i-th object gives the values of the i-th row */
	public <A> void extendTable(Collection<? extends A> objects, HeaderGetterManager<A> hgm) {
		// Objects are matched to rows by iteration order. The collection has to iterate in the
		// same order as when the rows were made.
		if (objects.size() != data.size())
			throw new FRuntimeException("cannot extend table of %d rows by %d objects", data.size(), objects.size());
		for (Pair<String, Function<A, ?>> p : hgm.getters) {
			// This goes column by column: each getter adds a value to every row before the next
			// column starts, which keeps the values in column order.
			addColumn(p.getFirst());
			int i = 0;
			for (A a : objects)
				data.get(i++).add(p.getSecond().apply(a));
		}
	}

	/** adds a column of the given values (one per row), each passed through conv if set */
	public void addData(String name, ReflectedObject conv, Vector values) {
		if (values.size() != data.size())
			throw new FRuntimeException("cannot add %d values of %s to a table of %d rows", values.size(), name, data.size());
		addColumn(name);
		for (int i = 0; i < values.size(); i++)
			data.get(i).add(conv == null ? values.get(i) : conv.get(values.get(i)));
	}

	public Vector getInData() {
		// Rows read from a file or the database have null in-data.
		return ObjectGetter.map(data, og -> og.getInData());
	}

	public void setCommentSigns(String s) {
		this.comment_signs = s;
	}

	public static DataTable readFile(File f) {
		return readFile(f, null);
	}

	public static DataTable readFile(File f, String sep) {
		DataTable dt = new DataTable();
		dt.readDataFile(f, false, true, sep);
		return dt;
	}

	public void readDataFile(File f, boolean csv, boolean gotheader, String sep) {
		readDataFile(f, csv, gotheader, sep, -1);
	}

	/** reads the file into this (empty) table, peak > 0 limits the number of rows read */
	public void readDataFile(File f, boolean csv, boolean gotheader, String sep, int peak) {
		DataFile df = new DataFile();
		df.setCSV(csv);
		df.setContainsHeader(gotheader);
		df.setSeparator(sep);
		df.setPeakSize(peak);
		if (comment_signs != null)
			df.addCommentSigns(comment_signs);
		Vector<ObjectGetter> rows = df.read(f);
		String[] names = df.getHeaders() == null ? new String[0] : df.getHeaders();
		// The reader's own row header replaces ogh, so field positions are those of the file.
		if (rows.size() > 0)
			ogh = rows.get(0).getHeader();
		// Column numbers start at 0 here, which only fits a table that has no columns yet.
		for (int i = 0; i < names.length; i++) {
			final int idx = i;
			ncols++;
			// Without rows the fields are declared on the table's own row header, so that rows
			// added later get them.
			if (rows.size() == 0)
				ogh.addField(names[i], i);
			header.addHeader(names[i], new ReflectedObject((ObjectGetter og) -> og.get(idx)));
		}
		if (rows.size() == 0 && names.length > 0)
			ogh.updateHeaders();
		data.addAll(rows);
		log.debug("read %d rows with %d columns from %s", rows.size(), ncols, f);
	}

	public int getSize() {
		return data.size();
	}

	public int getNumHeaders() {
		return header.headers.size();
	}

	public Vector<ObjectGetter> getFilteredData() {
		// This is the live vector, not a copy.
		return filtered == null ? data : filtered;
	}

	public int getFilteredSize() {
		return getFilteredData().size();
	}

	/** the i-th row of the current (filtered) view */
	public <A> ObjectGetter<A> getDataAt(int i) {
		return getFilteredData().get(i);
	}

	public <A> Vector<A> getColumn(String name, boolean only_filtered) {
		ReflectedObject ro = header.getHeader(name).getRefObj();
		return ObjectGetter.map(only_filtered ? getFilteredData() : data, og -> (A) ro.get(og));
	}

	public <A> Vector<A> getFieldVector(String name) {
		return getColumn(name, false);
	}

	public <A> Vector<A> getFieldVector(String name, boolean only_filtered) {
		return getColumn(name, only_filtered);
	}

	/** value of the column to its (last) row */
	public <A> HashMap<A, ObjectGetter> getLookup(String name) {
		// A value found in several rows keeps the last row. A null value is a key like any other.
		ReflectedObject ro = header.getHeader(name).getRefObj();
		HashMap<A, ObjectGetter> rv = new HashMap<A, ObjectGetter>();
		for (ObjectGetter og : data)
			rv.put((A) ro.get(og), og);
		return rv;
	}

	public <A> HashMap<A, Vector<ObjectGetter>> getMultiLookup(String name) {
		ReflectedObject ro = header.getHeader(name).getRefObj();
		HashMap<A, Vector<ObjectGetter>> rv = new HashMap<A, Vector<ObjectGetter>>();
		for (ObjectGetter og : data)
			MapBuilder.updateV(rv, (A) ro.get(og), og);
		return rv;
	}

	public TupleGetter getTupleGetter(String... names) {
		return new TupleGetter(names);
	}

	public void sortByHeader(String name, boolean asc) {
		ReflectedObject ro = header.getHeader(name).getRefObj();
		// Both vectors are sorted, so the view keeps the order of the rows.
		ObjectGetter.sortBy(data, ro, asc);
		if (filtered != null)
			ObjectGetter.sortBy(filtered, ro, asc);
	}

	public ExpBuilder buildExpression(String expr, boolean include_null) {
		return new ExpBuilder(expr, include_null);
	}

	public void addDataFilterListener(DataFilterListener l) {
		listeners.add(l);
	}

	void fireFilterChanged() {
		for (DataFilterListener l : listeners)
			l.filterChanged(filter, getFilteredSize());
	}

	/** filters by an expression on the columns (${name}), on all rows if clear is set, else on the current view */
	public void quickFilter(String expr, boolean clear) {
		if (clear)
			clearFilter(false);
		ExpBuilder eb = buildExpression(expr, false);
		// Without clear, the new expression narrows the current view, so the filters combine like
		// the && of FilterSet.toString.
		filtered = ObjectGetter.filter(getFilteredData(), og -> eb.filter(og));
		filter.expressions.add(expr);
		fireFilterChanged();
	}

	public void clearFilter() {
		clearFilter(true);
	}

	void clearFilter(boolean fire) {
		filtered = null;
		filter.expressions.clear();
		if (fire)
			fireFilterChanged();
	}

	/** a table with the same columns sharing the given rows */
	DataTable subTable(Vector<ObjectGetter> rows) {
		DataTable dt = new DataTable();
		// The row header, the column getters and the rows themselves are shared, so a value
		// changed in one table shows in the other.
		dt.ogh = ogh;
		dt.ncols = ncols;
		for (DataHeader dh : header.headers) {
			DataHeader ndh = dt.header.addHeader(dh.getName(), dh.getRefObj());
			ndh.visible = dh.visible;
			ndh.fmt = dh.fmt;
		}
		dt.data.addAll(rows);
		return dt;
	}

	/** the rows at the given indices (of all rows), in table order */
	public DataTable filterByIdx(Collection<Integer> idx) {
		// Null indices are dropped, and the rest are sorted ascending so rows come in table order.
		// An index out of range throws.
		Vector<Integer> v = ObjectGetter.toSortedVector(ObjectGetter.filter(idx, i -> i != null), true);
		return subTable(ObjectGetter.map(v, i -> data.get(i)));
	}

	/** the rows whose value of the column is one of the given values, in table order */
	public DataTable filterByField(Collection<?> values, String name) {
		// Values are compared with equals, so Integer 1 does not match Long 1.
		HashSet<?> vs = new HashSet<Object>(values);
		ReflectedObject ro = header.getHeader(name).getRefObj();
		return subTable(ObjectGetter.filter(data, og -> vs.contains(ro.get(og))));
	}

	/**
	 * builds a table of the given row pairs: the columns of dt1 (but skip1) then those of dt2 (but
	 * skip2); a name taken already gets the suffix _2. A row's in-data is that of its base row.
	 */
	static DataTable join(DataTable dt1, DataTable dt2, Collection<String> skip1, Collection<String> skip2,
			Vector<Pair<ObjectGetter, ObjectGetter>> pairs, boolean first_is_base) {
		HeaderGetterManager<Pair<ObjectGetter, ObjectGetter>> hgm = new HeaderGetterManager<Pair<ObjectGetter, ObjectGetter>>();
		HashSet<String> names = new HashSet<String>();
		for (int t = 0; t < 2; t++) {
			// first is fixed for each pass, so every lambda reads its own side of the pair.
			boolean first = t == 0;
			Collection<String> skip = first ? skip1 : skip2;
			for (DataHeader dh : (first ? dt1 : dt2).header.headers) {
				if (skip != null && skip.contains(dh.getName()))
					continue;
				ReflectedObject ro = dh.getRefObj();
				// Only one suffix is tried, so a name that is already taken twice gets _2 again.
				String n = names.contains(dh.getName()) ? dh.getName() + "_2" : dh.getName();
				names.add(n);
				hgm.add(n, p -> {
					ObjectGetter og = first ? p.getFirst() : p.getSecond();
					// A side can be null (a merge row without a match); its columns are then null.
					return og == null ? null : ro.get(og);
				});
			}
		}
		DataTable rv = buildTable(pairs, hgm);
		for (int i = 0; i < pairs.size(); i++) {
			ObjectGetter base = first_is_base ? pairs.get(i).getFirst() : pairs.get(i).getSecond();
			// The base row is never null: in merge it is the dt2 row, in filterAndExtend the row
			// of this table.
			rv.data.get(i).setInData(base.getInData());
		}
		return rv;
	}

	/**
	 * the rows of dt2 extended by the columns of the dt1 row with the same key (null if there is
	 * none); headers in skip1/skip2 are left out (e.g. the key column of dt1)
	 */
	public static DataTable merge(DataTable dt1, DataTable dt2, Collection<String> skip1, Collection<String> skip2,
			Function<ObjectGetter, ?> key1, Function<ObjectGetter, ?> key2) {
		HashMap<Object, ObjectGetter> lookup = ObjectGetter.buildReverseMap(dt1.data, og -> key1.apply(og));
		// There is one output row per dt2 row, in dt2 order, whether it matched or not.
		Vector<Pair<ObjectGetter, ObjectGetter>> pairs = ObjectGetter.map(dt2.data, og -> Pair.create(lookup.get(key2.apply(og)), og));
		return join(dt1, dt2, skip1, skip2, pairs, false);
	}

	/**
	 * the rows of this table whose key is found in other, extended by the columns of the matching
	 * row of other; with skip_key the key column of other is left out
	 */
	public DataTable filterAndExtend(DataTable other, String key, String okey, boolean skip_key) {
		// For each key value the last row of other is used.
		HashMap<Object, ObjectGetter> lookup = other.getLookup(okey);
		ReflectedObject ro = header.getHeader(key).getRefObj();
		Vector<Pair<ObjectGetter, ObjectGetter>> pairs = new Vector<Pair<ObjectGetter, ObjectGetter>>();
		for (ObjectGetter og : data) {
			ObjectGetter oog = lookup.get(ro.get(og));
			// Rows without a match are dropped, and the order of this table is kept.
			if (oog != null)
				pairs.add(Pair.create(og, oog));
		}
		// The key column of this table is always kept, so with skip_key the key appears once.
		return join(this, other, null, skip_key ? ObjectGetter.toSet(okey) : null, pairs, true);
	}

	/** a value as written to a table file: doubles keep their precision, the exponent gets its sign */
	static String toText(DataHeader dh, Object o) {
		if (o == null)
			return "";
		// A column format takes precedence over the number rules below.
		if (dh.fmt != null)
			return dh.format(o);
		if (o instanceof Double || o instanceof Float) {
			double d = ((Number) o).doubleValue();
			if (Double.isInfinite(d))
				return d > 0 ? "inf" : "-inf";
			String s = Double.toString(d);
			int e = s.indexOf('E');
			// Double.toString writes 1.0E10 with no sign, so it becomes 1.0E+10; 1.0E-5 stays as
			// it is.
			return e < 0 || s.charAt(e + 1) == '-' ? s : s.substring(0, e + 1) + "+" + s.substring(e + 1);
		}
		return o.toString();
	}

	/** writes the visible columns of the current view tab separated, with a header line */
	public void writeCSV(PrintWriter pw) {
		Vector<DataHeader> vh = header.getVisibleHeaders();
		// Values are written as they are, so a tab or newline inside a value is not escaped.
		pw.println(StringUtils.joinObjects("\t", vh, dh -> dh.getName()));
		for (ObjectGetter og : getFilteredData())
			pw.println(StringUtils.joinObjects("\t", vh, dh -> toText(dh, dh.get(og))));
		// This only flushes. The caller owns pw and closes it.
		pw.flush();
	}

	public void writeCSV(File f) {
		PrintWriter pw = FileUtils.getWriter(f);
		writeCSV(pw);
		pw.close();
	}

	public String getCSV() {
		StringWriter sw = new StringWriter();
		writeCSV(new PrintWriter(sw));
		return sw.toString();
	}

	static String headerTable(String prefix) {
		return prefix + "_dtheader";
	}

	static String dataTable(String prefix) {
		return prefix + "_dtdata";
	}

	/** the sql type of a column from its values */
	String getSQLType(DataHeader dh) {
		Class c = null;
		for (ObjectGetter og : data) {
			Object o = dh.get(og);
			if (o == null)
				continue;
			// Float counts as Double, so a mix of the two still gives DOUBLE. Any other mix, and a
			// column that is empty or all null, gives TEXT.
			Class oc = o instanceof Float ? Double.class : o.getClass();
			if (c != null && c != oc)
				return "TEXT";
			c = oc;
		}
		return c == Integer.class ? "INT" : c == Long.class ? "BIGINT" : c == Double.class ? "DOUBLE" : c == Boolean.class ? "BOOLEAN" : "TEXT";
	}

	/**
	 * saves the table to the tables <prefix>_dtheader (column names and types) and <prefix>_dtdata
	 * (one row per row); with tmpdir set the rows are loaded via a file there, which the database
	 * server must see under the same path
	 */
	public void saveToDb(Connection con, String prefix, File tmpdir) {
		String lastq = null;
		try {
			// Existing tables with this prefix are replaced.
			dropTables(con, prefix);
			Statement st = con.createStatement();
			Vector<DataHeader> hv = header.headers;
			Vector<String> types = ObjectGetter.map(hv, dh -> getSQLType(dh));
			st.execute(lastq = "create table " + headerTable(prefix) + " (idx INT, name TEXT, type VARCHAR(16))");
			PreparedStatement ps = con.prepareStatement(lastq = "insert into " + headerTable(prefix) + " values (?,?,?)");
			StringBuffer cols = new StringBuffer("rowidx INT");
			for (int i = 0; i < hv.size(); i++) {
				ps.setInt(1, i);
				ps.setString(2, hv.get(i).getName());
				ps.setString(3, types.get(i));
				ps.execute();
				// Data columns are named c0, c1, ... by position. The real names are only in the
				// header table.
				cols.append(String.format(", c%d %s", i, types.get(i)));
			}
			st.execute(lastq = "create table " + dataTable(prefix) + " (" + cols + ")");
			if (tmpdir != null) {
				File tmpf = File.createTempFile("dt_", ".tsv", tmpdir);
				PrintWriter pw = FileUtils.getWriter(tmpf);
				for (int r = 0; r < data.size(); r++) {
					ObjectGetter og = data.get(r);
					pw.print(r);
					for (DataHeader dh : hv) {
						Object o = dh.get(og);
						// \N is the null marker of the load. Backslashes are escaped first so the
						// later escapes are not doubled, and booleans are written as 1/0.
						pw.print("\t" + (o == null ? "\\N" : o instanceof Boolean ? ((Boolean) o ? "1" : "0") : o.toString().replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n")));
					}
					pw.println();
				}
				pw.close();
				st.execute(lastq = "load data infile '" + tmpf.getAbsolutePath() + "' into table " + dataTable(prefix));
				// If the load throws, the temporary file stays behind.
				tmpf.delete();
				return;
			}
			// There is one mark for rowidx and one for each column.
			StringBuffer marks = new StringBuffer("?");
			for (int i = 0; i < hv.size(); i++)
				marks.append(",?");
			ps = con.prepareStatement(lastq = "insert into " + dataTable(prefix) + " values (" + marks + ")");
			for (int r = 0; r < data.size(); r++) {
				// Parameters count from 1: rowidx is 1 and column i is i+2.
				ps.setInt(1, r);
				for (int i = 0; i < hv.size(); i++)
					ps.setObject(i + 2, hv.get(i).get(data.get(r)));
				ps.addBatch();
				// Rows are sent in batches of 1000. The last, partial batch goes after the loop.
				if (r % 1000 == 999)
					ps.executeBatch();
			}
			ps.executeBatch();
		} catch (SQLException se) {
			throw new FRuntimeException("sql error: %s while saving table to %s last query: %s", se, se.getMessage(), prefix, lastq);
		} catch (IOException ie) {
			throw new FRuntimeException("i/o error: %s while saving table to %s via %s", ie, ie.getMessage(), prefix, tmpdir);
		}
	}

	public static DataTable readFromDb(Connection con, String prefix) {
		String lastq = null;
		try {
			Statement st = con.createStatement();
			// Ordering by idx gives back the saved column order.
			ResultSet rs = st.executeQuery(lastq = "select name from " + headerTable(prefix) + " order by idx");
			Vector<String> names = new Vector<String>();
			while (rs.next())
				names.add(rs.getString(1));
			// The column types follow from the values read, not from the stored types.
			DataTable dt = new DataTable(names.toArray(new String[0]));
			rs = st.executeQuery(lastq = "select * from " + dataTable(prefix) + " order by rowidx");
			while (rs.next()) {
				Object[] values = new Object[names.size()];
				for (int i = 0; i < values.length; i++) {
					// Column i is at i+2, because column 1 is rowidx.
					Object o = rs.getObject(i + 2);
					// Numbers are turned into Double and Integer, the classes that getSQLType maps
					// to DOUBLE and INT. Rows read here have null in-data.
					if (o instanceof Float || o instanceof java.math.BigDecimal)
						o = ((Number) o).doubleValue();
					else if (o instanceof Byte || o instanceof Short)
						o = ((Number) o).intValue();
					values[i] = o;
				}
				dt.addRecordWithRawData(null, values);
			}
			return dt;
		} catch (SQLException se) {
			throw new FRuntimeException("sql error: %s while reading table %s last query: %s", se, se.getMessage(), prefix, lastq);
		}
	}

	public static void dropTables(Connection con, String prefix) {
		try {
			Statement st = con.createStatement();
			// With "if exists", missing tables are not an error.
			st.execute("drop table if exists " + headerTable(prefix));
			st.execute("drop table if exists " + dataTable(prefix));
		} catch (SQLException se) {
			throw new FRuntimeException("sql error: %s while dropping tables of %s", se, se.getMessage(), prefix);
		}
	}
}
