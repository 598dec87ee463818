/*
 * Compares two samples of one SampleInfos table for a single suffix by looking up each sample's
 * column index and reading both values per gene. The results are a correlation and a list of log2
 * fold-change spreads over nested subsets of genes ranked by mean count.
 */
package genome.reads.readcount.norm;

import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;

/**
 * compares two samples for one suffix: correlation of the values (with a
 * pseudocount of 1) and the spread of the log2 fold changes above increasing
 * mean expression levels.
 */

public class PairCompareInfo {

	String suffix;
	Info i1;
	Info i2;
	double logcorr;
	UPair<String> condpair;
	Vector<Pair<Double, NumUtils.BasicNumberInfo<Double>>> fcquants = new Vector<>();

	public PairCompareInfo(SampleInfos si, String suffix, Info i1, Info i2) {
		this.suffix = suffix;
		this.i1 = i1;
		this.i2 = i2;
		this.condpair = UPair.createUSorted(i1.condition, i2.condition);

		int idx1 = si.sample2suff2idx.get(Pair.create(i1, suffix));
		int idx2 = si.sample2suff2idx.get(Pair.create(i2, suffix));

		Vector<UPair<Double>> tocheck = new Vector<>();
		for (double[] gv : si.genevals.values()) {
			double v1 = gv[idx1];
			double v2 = gv[idx2];
			// Genes with zero in both samples are left out of both the correlation and the fold
			// changes.
			if (v1 == 0 && v2 == 0)
				continue;
			tocheck.add(UPair.createU(v1, v2));
		}

		this.logcorr = NumUtils.corr(
				ObjectGetter.map(tocheck, _p -> UPair.createU(_p.getFirst() + 1.0, _p.getSecond() + 1.0)),
				10,
				false);

		// Only genes counted in both samples get a (mean, log2 ratio) pair; for example, values 4
		// and 16 give mean 10 and log2fc 2.
		Vector<UPair<Double>> mc2logfc = ObjectGetter.filter_and_map(tocheck,
				_p -> _p.getFirst() > 0 && _p.getSecond() > 0,
				_p -> UPair.createU((0.5 * (_p.getFirst() + _p.getSecond())),
						NumUtils.logN(_p.getSecond() / _p.getFirst(), 2.0)));
		// sort by mean count
		NumUtils.sort(mc2logfc, _p -> _p.getFirst(), false);
		int buckets = 5;
		// With 100 pairs the step is 20, so the four subsets start at 0, 20, 40 and 60 and hold
		// 100, 80, 60 and 40 pairs. Each entry records the mean count at its start and the
		// fold-change statistics of its slice.
		int step = (int) (mc2logfc.size() / (buckets + 0d));
		for (int i = 0, k = 0; i < buckets - 1; i++, k = k + step) {
			double level = mc2logfc.get(k).getFirst();
			fcquants.add(Pair.create(level, NumUtils.getNumInfo(VectorUtils.slice(mc2logfc, k, mc2logfc.size()), _p -> _p.getSecond())));
		}

	}

	public boolean isSameCond() {
		return i1.condition.equals(i2.condition);
	}

	@Override
	public String toString() {

		return String.format("SAMECOND: %s suff: %s %s vs %s corr: %.2f sds: %s",
				isSameCond(),
				suffix,
				i1,
				i2,
				logcorr,
				ObjectGetter.map(fcquants,
						_p -> String.format("at: %.0f, SD: %.2f", _p.getFirst(), _p.getSecond().SD)));
	}

}
