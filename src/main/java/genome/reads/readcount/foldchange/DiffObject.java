package genome.reads.readcount.foldchange;

import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.UPair;

import org.apache.commons.math3.distribution.BetaDistribution;

/**
 * The fold change of one object between the two replicates of a DiffSrc: the counts c1, c2 give
 * Beta(c1+1, c2+1), read in log2 odds; corr_* values are shifted by the source's exp_logfc.
 */
public class DiffObject<A> {
	static double CRED = 0.05; // corr_lower/corr_upper span the central 95%
	static double NODIFF_FC = 1.0; // |log2 fc| within which a change counts as no difference

	public DiffSrc<A> src;
	public A obj;
	public double c1, c2;
	public FCRegionProbCalculator fc;
	public double logfc, corr_logfc, corr_lower, corr_upper;
	public double pval = 1, adjusted_pval = 1, nodiff_pval = 1, nodiff_adjpval = 1;

	public DiffObject() {
	}

	public DiffObject(DiffSrc<A> src, A obj, double c1, double c2) {
		this.src = src;
		this.obj = obj;
		this.c1 = c1;
		this.c2 = c2;
		// Without a source the expected fold change is 0 and corrected values equal raw ones.
		double exp = src == null ? 0. : src.exp_logfc;
		fc = new FCRegionProbCalculator(exp, c1, c2);
		// One pseudocount per side: counts 3 vs 0 give log2(4/1) = 2.
		logfc = NumUtils.logN((c1 + 1) / (c2 + 1), 2.0);
		corr_logfc = logfc - exp;
		UPair<Double> cr = getCredFC(fc.bd, CRED, exp);
		corr_lower = cr.getFirst();
		corr_upper = cr.getSecond();
		// two-sided: mass on the far side of the expected fold change
		double down = fc.getRegionProbability(Double.NEGATIVE_INFINITY, 0.);
		// down = 0.01 gives p = 0.02; doubling is capped at 1.
		pval = Math.min(1., 2 * Math.min(down, 1 - down));
		// mass outside [-NODIFF_FC, NODIFF_FC]: small when the change is surely small
		nodiff_pval = Math.max(0., 1 - fc.getRegionProbability(-NODIFF_FC, NODIFF_FC));
	}

	/** central interval leaving cred/2 in each tail, in log2 fold change minus expected */
	public static UPair<Double> getCredFC(BetaDistribution bd, double cred, double expected) {
		return UPair.createU(toLogFC(bd.inverseCumulativeProbability(cred / 2.)) - expected,
				toLogFC(bd.inverseCumulativeProbability(1 - cred / 2.)) - expected);
	}

	/** lower and upper bound of getCredFC for each cred, corrected by the expected fold change */
	public Vector<Double> getCredibilities(Vector<Double> creds) {
		Vector<Double> rv = new Vector<Double>();
		for (double cred : creds) {
			// Corrected by the expected fold change held in fc, which this object set from its
			// source.
			UPair<Double> p = getCredFC(fc.bd, cred, fc.expected_fc);
			rv.add(p.getFirst());
			rv.add(p.getSecond());
		}
		return rv;
	}

	/** log2 fold change of counts c1 vs c2 at each cumulative probability of creds (uncorrected) */
	public static Vector<Double> getCredibilities(double c1, double c2, Vector<Double> creds) {
		BetaDistribution bd = new BetaDistribution(c1 + 1, c2 + 1);
		Vector<Double> rv = new Vector<Double>();
		for (double cred : creds)
			rv.add(toLogFC(bd.inverseCumulativeProbability(cred)));
		return rv;
	}

	static double toLogFC(double p) {
		// p is a Beta quantile of the share of c1; log2(p/(1-p)) turns it into a log2 fold change:
		// p = 0.8 gives 2.
		return FCRegionProbCalculator.correct_inf(-NumUtils.logN(1. / p - 1., 2.0));
	}

	@Override
	public String toString() {
		return String.format("%s: %2.1f vs %2.1f log2fc: %2.3f [%2.3f, %2.3f] p: %g", obj, c1, c2, corr_logfc,
				corr_lower, corr_upper, pval);
	}
}
