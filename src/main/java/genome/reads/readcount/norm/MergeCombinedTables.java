/*
 * Merges two tab-separated tables keyed by an id column into one CSV that keeps every row and
 * column of the ref table and appends the columns found only in the extend table. readTableMap
 * loads each table into id-to-row maps. main works out which extend columns are new and which
 * default each one gets from its name suffix. A DataTable is then built over the ref ids, with one
 * getter per output column.
 */
package genome.reads.readcount.norm;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;

public class MergeCombinedTables {

	/**
	 * Reads a headered tab-separated file into a map from the value of idfield to that row's
	 * header-to-value map; when two rows share an id, the later row replaces the earlier one.
	 */
	public static HashMap<String, HashMap<String, String>> readTableMap(File f, String idfield) {
		Vector<String> h1list = FileUtils.getHeaders(f);

		FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t");
		ObjectGetter.apply(h1list, _h -> hr.add(_h));

		HashMap<String, HashMap<String, String>> rv = new HashMap<>();
		ObjectGetter.apply(FileUtils.getHrIterator(f, hr), _hr -> {
			HashMap<String, String> m = new HashMap<>();
			ObjectGetter.apply(h1list, _h -> {
				String s = m.put(_h, _hr.getString(_h));
			});
			rv.put(m.get(idfield), m);
		});
		return rv;
	}

	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("ref", "extend", "o", "idfield");
		cmd.setFile("ref", "extend");
		cmd.setDefault("idfield", "id");

		if (!OptionParser.parseParams(args, true, false, true, true, cmd))
			return;

		File r = cmd.getFile("ref");
		File extend = cmd.getFile("extend");

		String idfield = cmd.getValue("idfield");

		Vector<String> h1list = FileUtils.getHeaders(r);
		HashSet<String> f1 = ObjectGetter.toSet(h1list);

		Vector<String> h2list = FileUtils.getHeaders(extend);
		HashSet<String> f2 = ObjectGetter.toSet(h2list);

		Set<String> common = SetInfo.intersect(f1, f2);
		System.out.printf("got %d common: %s\n", common.size(), common);

		// Extend columns that also appear in ref, such as the id column, are dropped here, so
		// ref's values are the ones written.
		Vector<String> nheaders = ObjectGetter.filter(h2list, _s -> !common.contains(_s));

		HashMap<String, String> suffix2def = MapBuilder.build("worst_fdr", "1.0").add("count", "0.0")
				.add("log2fc", "0.0").add("counts", "0.0,0.0");

		HashMap<String, String> h2def = new HashMap<>();
		// Each extend-only column gets the default of the suffix it ends with, e.g. a column
		// ending in log2fc gets 0.0 and one ending in counts gets 0.0,0.0.
		for (String n : SetInfo.minus(f2, common)) {
			String s = ObjectGetter.filterOne(suffix2def.keySet(), _s -> n.endsWith(_s));
			if (s == null) {
				System.out.printf("%s has no default val\n", n);
				continue;
			}
			h2def.put(n, suffix2def.get(s));
		}

		System.out.printf("new fields : %s\n", SetInfo.minus(SetInfo.minus(f2, common), h2def.keySet()));

		HashMap<String, HashMap<String, String>> f1data = readTableMap(r, idfield);
		HashMap<String, HashMap<String, String>> f2data = readTableMap(extend, idfield);

		System.out.printf("got %d common s1: %d, s2: %d\n", SetInfo.intersect(f1data.keySet(), f2data.keySet()).size(),
				SetInfo.minus(f1data.keySet(), f2data.keySet()).size(),
				SetInfo.minus(f2data.keySet(), f1data.keySet()).size());

		// The output rows are exactly the ref ids; extend ids that are absent from ref are counted
		// above but not written.
		Vector<String> ids = ObjectGetter.toVector(f1data.keySet());
		DataTable.HeaderGetterManager<String> hgm = new DataTable.HeaderGetterManager<>();

		for (String h : h1list)
			hgm.add(h, _s -> f1data.get(_s).get(h));

		// An id missing from extend falls back to h2def, so its new cells take the suffix default;
		// a column with no default has no entry in h2def and yields null there.
		for (String h : nheaders)
			hgm.add(h, _s -> f2data.getOrDefault(_s, h2def).get(h));

		DataTable dt = DataTable.buildTable(ids, hgm);
		dt.writeCSV(cmd.getFile("o"));
	}
}
