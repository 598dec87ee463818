package genome.reads.analysis;

import lmu.utils.Region1D;

/**
 * Per-gene fold-change result between two conditions.
 */
public class FCInfo{
	public String id, symbol; // gene id, gene symbol
	public String chr; public Region1D region; // chr / gene region
	public boolean consistent; // replicates values consistent
	public double pval; // (replicate consistency) p-value
	public double nodiff_pval; // no-differential exp (between 2 conds) evidence
	public double fc; // fold change on mean (or average fc)
}
