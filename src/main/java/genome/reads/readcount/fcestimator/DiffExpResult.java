/*
 * Holds one differential-expression row per id (log2 fold change, raw and adjusted p-value) and
 * loads such rows from a tab-separated table.
 */
package genome.reads.readcount.fcestimator;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.FileUtils;

public class DiffExpResult {
	String id;
	double log2fc;
	double pval;
	double fdr;

	public DiffExpResult(String id) {
		this.id = id;
	}

	public DiffExpResult(String id, double log2fc, double pval, double fdr) {
		this.id = id;
		this.log2fc = log2fc;
		this.pval = pval;
		this.fdr = fdr;
	}

	public static Vector<DiffExpResult> readFromEB(File infile) {
		Vector<DiffExpResult> res = new Vector<DiffExpResult>();
		FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t").add("GENE.ID").add("log2FC").add("RAW.PVAL").add("ADJ.PVAL");
	
		Iterator<String> lit = FileUtils.getLineIterator(infile);
		// The first line is taken as the header naming the four columns; each later line becomes
		// one result, in file order.
		hr.init(lit.next());
		while(lit.hasNext()) {
			hr.setRecord(lit.next());
			res.add(new DiffExpResult(hr.getString("GENE.ID"),hr.getDbl("log2FC"),hr.getDbl("RAW.PVAL"),hr.getDbl("ADJ.PVAL")));
		}
		return res;

	}
}
