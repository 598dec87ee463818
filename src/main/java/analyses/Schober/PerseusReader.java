package analyses.Schober;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;

/**
 * A table written by Perseus: tab separated, a header line, then annotation rows starting with
 * "#!{"; the "#!{Type}" row gives the column types (E, N: numbers, T: text, C: categories). A
 * test result column is named "<statistic> <condition pair>", e.g. "Student's T-test p-value A_B".
 */
public class PerseusReader {
	String[] header;
	String[] types = null;
	Vector<String[]> rows = new Vector<String[]>();
	/** the column of the perseus ids, the name of the mapped id column, perseus id -> mapped ids */
	String map_from = null, map_to = null;
	LinkedHashMap<String, LinkedHashSet<String>> mapping = null;

	/**
	 * mapping: null or a tab separated file with a header line naming the column of the perseus
	 * ids and the column to map them to (e.g. "Majority protein IDs" and "gene"), then one line per
	 * id and mapped id
	 */
	public static PerseusReader read(File table, File mapping) {
		PerseusReader pr = new PerseusReader();
		Iterator<String[]> it = FileUtils.getFieldSetIterator(table, "\t");
		if (!it.hasNext())
			throw new FRuntimeException("empty perseus table: %s", table);
		pr.header = it.next();
		while (it.hasNext()) {
			String[] sp = it.next();
			// The type row's first field also carries column 0's type after the prefix. Stripping
			// the prefix keeps the type indices aligned with the header.
			if (sp[0].startsWith("#!{Type}")) {
				sp[0] = sp[0].substring("#!{Type}".length());
				pr.types = sp;
			} else if (!sp[0].startsWith("#!"))
				pr.rows.add(sp);
		}
		if (mapping == null)
			return pr;
		it = FileUtils.getFieldSetIterator(mapping, "\t");
		String[] h = it.next();
		pr.map_from = h[0];
		pr.map_to = h[1];
		pr.mapping = new LinkedHashMap<String, LinkedHashSet<String>>();
		while (it.hasNext()) {
			String[] sp = it.next();
			// Lines with fewer than two fields are ignored. Repeated ids collect their mapped ids
			// in first-seen order, without duplicates.
			if (sp.length >= 2)
				pr.mapping.computeIfAbsent(sp[0], k -> new LinkedHashSet<String>()).add(sp[1]);
		}
		return pr;
	}

	static String get(String[] row, int i) {
		// Short rows read as empty cells.
		return i < row.length ? row[i] : "";
	}

	boolean isNumeric(int col) {
		// With a type row only E and N count as numeric. Without one, a column is numeric if every
		// non-empty cell parses, so an all-empty column counts as numeric.
		if (types != null)
			return col < types.length && (types[col].equals("E") || types[col].equals("N"));
		for (String[] r : rows) {
			String v = get(r, col).trim();
			if (v.length() == 0)
				continue;
			try {
				Double.parseDouble(v);
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The columns of the condition pair, named without it (e.g. "Student's T-test p-value"), then
	 * the text columns (without a type row: all other columns whose name is not taken); numbers
	 * as doubles, empty cells null. With a mapping the mapped id column comes first: one row per
	 * mapped id of the perseus ids (separated by ';'), rows with none are left out.
	 */
	public DataTable getDiffTable(String condpair) {
		String suffix = " " + condpair;
		Vector<Integer> cols = new Vector<Integer>();
		Vector<String> names = new Vector<String>();
		if (mapping != null)
			names.add(map_to);
		for (int i = 0; i < header.length; i++)
			if (header[i].endsWith(suffix)) {
				cols.add(i);
				names.add(header[i].substring(0, header[i].length() - suffix.length()));
			}
		for (int i = 0; i < header.length; i++)
			if (!header[i].endsWith(suffix) && !names.contains(header[i])
					&& (types == null || (i < types.length && types[i].equals("T")))) {
				cols.add(i);
				names.add(header[i]);
			}
		boolean[] numeric = new boolean[header.length];
		for (int i : cols)
			numeric[i] = isNumeric(i);
		int from = -1;
		if (mapping != null) {
			// If several columns carry the name, the last one wins.
			for (int i = 0; i < header.length; i++)
				if (header[i].equals(map_from))
					from = i;
			if (from < 0)
				throw new FRuntimeException("mapped column %s not in perseus table", map_from);
		}

		DataTable dt = new DataTable(names.toArray(new String[0]));
		for (String[] r : rows) {
			Vector<Object> vals = new Vector<Object>();
			for (int i : cols) {
				String v = get(r, i).trim();
				// A cell in a numeric column that does not parse throws NumberFormatException.
				vals.add(v.length() == 0 ? null : numeric[i] ? (Object) Double.parseDouble(v) : v);
			}
			if (mapping == null) {
				dt.addRecordWithRawData(r, vals.toArray());
				continue;
			}
			LinkedHashSet<String> ids = new LinkedHashSet<String>();
			// Ids are trimmed. A mapped id reached from several perseus ids yields only one row.
			for (String id : get(r, from).split(";"))
				if (mapping.containsKey(id.trim()))
					ids.addAll(mapping.get(id.trim()));
			for (String id : ids) {
				// The mapped id is put in front only for this record, so vals can be reused for
				// the next id.
				vals.insertElementAt(id, 0);
				dt.addRecordWithRawData(r, vals.toArray());
				vals.remove(0);
			}
		}
		return dt;
	}
}
