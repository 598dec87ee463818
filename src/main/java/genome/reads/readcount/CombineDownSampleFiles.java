/*
 * Joins the gene rows of a lead table and of the tables listed in the toadd file into one CSV with
 * the lead's columns, and appends a TOTAL row. Any TOTAL rows already stored are dropped on
 * reading, and a table that lacks a lead column gives 0 there. The new total therefore sums the
 * count columns over every kept row.
 */
package genome.reads.readcount;

import java.io.File;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;

public class CombineDownSampleFiles {

    /**
     * Only columns whose names end in one of these suffixes are summed into the TOTAL row; in that
     * row every other column is blank except geneid.
     */
    static HashSet<String> COUNT_SUFFIXES = ObjectGetter.toSet(new String[] { ".reads", ".frags", ".ds" });
    final static double VALUE_IF_MISSING = 0;
    final static String GENEID = "geneid";
    final static String TOTAL_GENEID = "TOTAL";

    public interface HeaderGetter {
        public Object get(String s);
    }

    static class ExtendedObjectGetter implements HeaderGetter {
        ObjectGetter og;
        HashSet<String> known_headers;

        ExtendedObjectGetter(ObjectGetter og, HashSet<String> known_headers) {
            this.og = og;
            this.known_headers = known_headers;
        }

        @Override
        public Object get(String header) {
            // Answering 0 for unknown headers lets a table with fewer columns be summed and
            // written under the lead's headers.
            return known_headers.contains(header) ? og.get(header) : VALUE_IF_MISSING;
        }

    }

    static class TotalGetter implements HeaderGetter {
        Vector<HeaderGetter> alldata;

        TotalGetter(Vector<HeaderGetter> alldata) {
            this.alldata = alldata;
        }

        @Override
        public Object get(String header) {
            if (header.equals(GENEID))
                return TOTAL_GENEID;
            if (ObjectGetter.filteredSize(COUNT_SUFFIXES, s -> header.endsWith(s)) == 0)
                return "";
            // Each value is turned into text and parsed, so stored fields and the 0 default both
            // become doubles; values 3 and 5 in x.reads give 8.0.
            return NumUtils.sum(alldata, og -> Double.parseDouble(og.get(header) + ""));
        }
    }

    static class CachedDataTable {
        HashSet<String> known_headers;
        Vector<HeaderGetter> data;
        Vector<String> headers;

        public CachedDataTable(File f) {
            DataTable dt = DataTable.readFile(f, "\t");
            headers = ObjectGetter.toVector(dt.header.getHeaderNames());
            known_headers = ObjectGetter.toSet(dt.header.getHeaderNames());
            data = ObjectGetter.filter(ObjectGetter.map(dt.data, og -> new ExtendedObjectGetter(og, known_headers)),
                    og -> !og.get(GENEID).equals(TOTAL_GENEID));
        }

    }

    public static void main(String[] args) {
        SimpleOptionParser cmd = new SimpleOptionParser("lead", "toadd", "o");
        cmd.setFile("lead");
        cmd.setFile("toadd");
        if (!OptionParser.parseParams(args, true, false, true, true, cmd))
            return;
        CachedDataTable lead = new CachedDataTable(cmd.getFile("lead"));
        Vector<CachedDataTable> others = ObjectGetter.map(FileUtils.readPaths(cmd.getFile("toadd")),
                f -> new CachedDataTable(f));
        Vector<HeaderGetter> data = new Vector<>();
        data.addAll(lead.data);
        ObjectGetter.apply(others, a -> data.addAll(a.data));

        // The total is built from the rows gathered so far, before its own row is appended.
        data.add(new TotalGetter(ObjectGetter.cloneVector(data)));
        DataTable.HeaderGetterManager<HeaderGetter> hgm = new DataTable.HeaderGetterManager<>();
        // Columns come from the lead table only, so extra columns in other tables are not written.
        for (final String h : lead.headers)
            hgm.add(h, l -> l.get(h));
        DataTable.buildTable(data, hgm).writeCSV(cmd.getFile("o"));

    }

}
