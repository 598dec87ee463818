/*
 * Writes outdir/index.html with a table of the transcript pairs that pass sigfilt, sorted by
 * native FDR ascending, under a header giving the significant count out of all pairs.
 */
package ms.MS_EmpiReS1_0;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;

/**
 * An HTML page of the significant transcript pairs, with the example plots VisualizeDiffsplic
 * writes to EXAMPLES beside the page's folder.
 */
public class HTMLSummary {

	public static void write_html_table(Vector<TPairSubsetInfo> tpivec, HashMap<String, String> gene2name, SearchIDsplicePeps sips, File outdir, ObjectGetter.Filterer<TPairSubsetInfo> sigfilt) {
		outdir.mkdirs();
		PrintWriter pw = FileUtils.getWriter(new File(outdir, "index.html"));
		Vector<TPairSubsetInfo> sig = ObjectGetter.sort(ObjectGetter.filter(tpivec, sigfilt), (t) -> t.method2FDR.get("native"));
		pw.printf("<html><body><h2>%d of %d transcript pairs significant</h2>\n<table border=1>\n", sig.size(), tpivec.size());
		pw.printf("<tr><th>gene</th><th>symbol</th><th>condpair</th><th>FDR</th><th>mean_fcfc</th><th>IDsplice</th><th>plots</th></tr>\n");
		for (TPairSubsetInfo t : sig) {
			// Plot paths are relative to the page: up one folder into EXAMPLES/condpair/gene,
			// followed by a suffix for each plot.
			String ex = String.format("../EXAMPLES/%s/%s", t.condpair, t.gene);
			// IDsplice is true only when the gene is among the splice genes found for this
			// condition pair.
			boolean idsplice = sips != null && sips.condpair2splicegenes.containsKey(t.condpair) && sips.condpair2splicegenes.get(t.condpair).contains(t.gene);
			pw.printf("<tr><td>%s</td><td>%s</td><td>%s</td><td>%.3g</td><td>%.2f</td><td>%s</td>", t.gene, gene2name.getOrDefault(t.gene, ""), t.condpair, t.method2FDR.get("native"), t.mean_fcfc, idsplice);
			pw.printf("<td><img src='%s_isoboxes.png' height=300><img src='%s_strip_plot.png' height=300><img src='%s_isoforms.png' height=300></td></tr>\n", ex, ex, ex);
		}
		pw.printf("</table></body></html>\n");
		// Closing flushes the writer; without it the page can be left incomplete.
		pw.close();
	}
}
