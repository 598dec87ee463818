/*
 * Holds one tested set's object, set size, overlap count, p-value and FDR. It turns a list of such
 * results into a DataTable. The caller adds its own columns first, and four fixed columns follow
 * them.
 */
package lmu.utils.enrichment;

import java.util.Vector;
import java.util.function.Consumer;

import lmu.utils.DataTable;

public class EnrichedSet<A> {
	A obj;
	int setsize;
	int num_sig;
	int num_overlap;
	double pval;
	/**
	 * FDR stays 1.0 until setFDR is called.
	 */
	double fdr = 1.0;

	public EnrichedSet(A obj, int setsize, int num_sig, int num_overlap,
			double pval) {
		super();
		this.obj = obj;
		this.setsize = setsize;
		this.num_sig = num_sig;
		this.num_overlap = num_overlap;
		this.pval = pval;
	}

	public void setFDR(double fdr) {
		this.fdr = fdr;
	}

	public double getFDR() {
		return fdr;
	}

	public double getPval() {
		return pval;
	}

	public static <A> DataTable toTable(Vector<EnrichedSet<A>> data,
			Consumer<DataTable.HeaderGetterManager<EnrichedSet<A>>> header_setter) {
		DataTable.HeaderGetterManager<EnrichedSet<A>> hgm = new DataTable.HeaderGetterManager<EnrichedSet<A>>();
		// The caller's columns are added before the fixed ones, so they come first in the table.
		header_setter.accept(hgm);
		hgm.add("setsize", e -> e.setsize).add("num_sig", e -> e.num_overlap)
				.add("pval", e -> e.pval).add("fdr", e -> e.fdr);
		return DataTable.buildTable(data, hgm);
	}
}
