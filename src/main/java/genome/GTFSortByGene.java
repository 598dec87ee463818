/*
 * Reads a GTF-like file, extracts gene id, transcript id and the integer start from the fourth tab
 * field of every line, then writes the original lines back in the order given by sorting those
 * tuples. Only the original line text is written out; the parsed fields serve purely as sort keys.
 */
package genome;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.tuple.Tuple4;

public class GTFSortByGene {
    static  String GENE = "gene_id \"";
    static  String TR = "transcript_id \"";

    /**
     * Returns the text after pref up to the next double quote; a line without pref raises an error
     * naming its line number.
     */
    static String get(String l, int ln, String pref) {
	int start = l.indexOf(pref);
	if (start < 0) {
	    throw new FRuntimeException("invalid line[%d]: no ref: %s found: %s\n", ln, pref, l);
	}
	int endi = l.indexOf('\"', start + pref.length());
	return l.substring(start + pref.length() , endi);
    }

    static Tuple4<String, String, Integer, String> parse(String line, int ln) {
	String[] sp = line.split("\t");
	// sp[3] is the fourth tab-separated column; a line with fewer than four fields or a
	// non-integer there fails here.
	return Tuple4.create(get(line, ln, GENE), get(line,ln, TR), Integer.parseInt(sp[3]), line);
    }
    
    public static void main(String[] args) {
	SimpleOptionParser cmd = new SimpleOptionParser("i", "o");
	cmd.setFile("i");
	if (!OptionParser.parseParams(args, true, false, true, true, cmd)) return;
	// Forces UK locale so any number formatting done later does not depend on the machine's
	// default.
	Locale.setDefault(Locale.UK);

	Vector<String> lines = new Vector<String>();
	HashMap<String, Set<String>> m = new HashMap<String, Set<String>>();

	Vector<Tuple4<String, String, Integer, String>> data = new Vector<Tuple4<String, String, Integer,String>>();
	String tofind = "gene_id \"";
	Iterator<String> it = FileUtils.getLineIterator(cmd.getFile("i"));
	int ln = 0;
	while (it.hasNext()) {
	    String l = it.next();
	    ln++;
	    data.add(parse(l, ln));
	}
	// Sorting uses the tuple's own compareTo, which takes gene id, transcript id, start and line
	// as keys.
	Collections.sort(data, (c1,c2)  -> c1.compareTo(c2));
	PrintWriter pw = cmd.getWriter("o");
	ObjectGetter.apply(data,d -> pw.println(d.get3()));
	pw.close();
    }
}
