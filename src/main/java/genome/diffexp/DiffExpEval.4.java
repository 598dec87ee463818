/*
 * Scores differential expression for genes, each held as a name with two vectors of values, one
 * per sample group. calcBetaPairs turns index pairs over a gene's joined values into BetaPair
 * objects, scaled by the expected fold change from background values. getRankSumPval takes a
 * gene's per-pair SingleDiff results and tests the high and low sides against merged_bg. It then
 * stores the smaller p-value and the matching side's mean on the DiffG. merged_bg starts as null
 * and must be assigned before getRankSumPval runs.
 */
package genome.diffexp;

import java.awt.image.BufferedImage;
import java.util.Vector;
import java.util.function.Function;
import lmu.utils.FRuntimeException;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.tuple.Tuple3;

public class DiffExpEval {

	public static class InData {

		public Vector<Tuple3<String, Vector<Double>, Vector<Double>>> genes = new Vector<Tuple3<String, Vector<Double>, Vector<Double>>>();
		Vector<Integer> bgranksum;

		public static class ReprConstraint {
			public double CRED = 0.5;
			public double incons_entity_perc = 0.1;
			public double maxp = 0.1;
			public double sigpercent = 0.0;
			public Vector<Tuple3<Double, Double, Double>> sig2fc2pval = null;

			@Override
			public String toString() {
				return String.format("CRED: %.3f max incons gen: %2.3f incons def p-val < %.4f", CRED,
						incons_entity_perc, maxp);
			}
		}

		static class SingleDiff {
			double meanlevel;
			double l;
			double h;
			double corr_fc;
			/**
			 * Stays null until getScore first runs; it then holds the score.
			 */
			Double score = null;

			public Double getMaxProb() {
				return Math.max(l, h);
			}

			// the score is computed once and cached
			public Double getScore() {
				if (this.score != null) {
					return this.score;
				}
				// Later changes to l or h are not seen once this is set; with l=0.2 and h=0.7 the
				// score stays 0.2.
				return this.score = Math.min(l, h);
			}

			public String toString() {
				return String.format("<l:%2.3f h: %2.3f corrfc: %2.3f>", l, h, corr_fc);
			}
		}

		double LEVEL_LOGBASE = 10;
		/**
		 * logN(10000, 10) gives 4, so getLevel never returns more than 4.
		 */
		int MAXLEVEL = (int) NumUtils.logN(10000.0, LEVEL_LOGBASE);

		BgDistrib merged_bg = null;

		/**
		 * Results go onto entry's DiffG, not into a return value; verbose prints means, quantile
		 * info and rank matrices for each side.
		 */
		void getRankSumPval(Pair<DiffG, Vector<Pair<UPair<Integer>, SingleDiff>>> entry, boolean verbose) {
			double lmean = NumUtils.getNumInfo(entry.getSecond(), s -> s.getSecond().l).mean;
			double hmean = NumUtils.getNumInfo(entry.getSecond(), s -> s.getSecond().h).mean;
			if (verbose) {
				System.out.printf("%s hmean: %2.3f (%s)\n", entry.getFirst().gene, hmean,
						NumUtils.getNumInfo(entry.getSecond(), s -> s.getSecond().h).getInfoWithQ());
				System.out.printf("H Ranksum test:\n");
				writeRankMatrix(entry.getSecond(), s -> s.h);
			}

			Vector<SingleDiff> diffs = ObjectGetter.map(entry.getSecond(), p -> p.getSecond());
			double p1 = getRankP(diffs, true, bgranksum, verbose);
			// The p1 that is kept comes from merged_bg, computed over the h values of all pairs.
			p1 = merged_bg.getPval(ObjectGetter.map(diffs, d -> d.h), verbose);

			if (verbose) {
				System.out.printf("%s lmean: %2.3f (%s)\n", entry.getFirst().gene, lmean,
						NumUtils.getNumInfo(entry.getSecond(), s -> s.getSecond().l).getInfoWithQ());
				System.out.printf("L Ranksum test:\n");
				writeRankMatrix(entry.getSecond(), s -> s.l);
			}

			double p2 = getRankP(diffs, false, bgranksum, verbose);
			p2 = merged_bg.getPval(ObjectGetter.map(diffs, d -> d.l), verbose);
			if (verbose) {
				System.out.printf("p1: %g , p2 : %g\n", p1, p2);
			}
			// When p1 equals p2, the low-side mean is the one kept.
			entry.getFirst().own_p = p1 < p2 ? hmean : lmean;
			entry.getFirst().pval = Math.min(p1, p2);
		}

		int getLevel(SingleDiff sd) {
			// A meanlevel of 350 gives log10 of about 2.54, cast to level 2; 200000 gives 5,
			// capped to 4.
			int l = (int) (NumUtils.logN(sd.meanlevel, LEVEL_LOGBASE));
			return Math.min(l, MAXLEVEL);
		}

		Pair<DiffG, Vector<Pair<UPair<Integer>, BetaPair>>> calcBetaPairs(Tuple3<String, Vector<Double>, Vector<Double>> gene,
				Vector<UPair<Integer>> cpairs, Vector<Double> BGV, Function<Double, Double> DS, double fc_shift,
				double cred_treshold) {
			// Indices in cpairs address this joined vector, with the first group's values followed
			// by the second's.
			Vector<Double> merged = VectorUtils.join(gene.get1(), gene.get2());
			Vector<Pair<UPair<Integer>, BetaPair>> pairs = new Vector<Pair<UPair<Integer>, BetaPair>>();
			for (UPair<Integer> cpair : cpairs) {
				double c1 = merged.get(cpair.getFirst());
				double c2 = merged.get(cpair.getSecond());
				// For c1=3 and c2=7, prop is 8/4=2; without DS this gives lc1=4 and lc2=8, and
				// with DS lc2 is twice DS(3).
				double prop = (c2 + 1.0) / (c1 + 1.0);
				// with a downsampling function the second count keeps the pseudocount proportion to the first
				double lc1 = DS == null ? c1 + 1.0 : DS.apply(c1);
				double lc2 = DS == null ? c2 + 1.0 : prop * lc1;
				try {
					double b1 = BGV.get(cpair.getFirst());
					double b2 = BGV.get(cpair.getSecond());
					double exp_fc = b2 / b1;
					BetaPair bp = new BetaPair(lc1, lc2, exp_fc, fc_shift, cred_treshold);
					pairs.add(Pair.create(cpair, bp));
				} catch (Exception e) {
					// Any failure, such as an index out of range or a BetaPair rejecting its
					// input, is rethrown with the counts, proportion and scaled values.
					throw new FRuntimeException("error:%s while calc beta pairs from %.3f %.3f proportion: %2.3f(ds: %g, %g)",
							e, new Object[] { e.getMessage(), c1, c2, prop, lc1, lc2 });
				}
			}
			return Pair.create(new DiffG(gene.get0()), pairs);
		}

		public static Downsampling getLogNormFactor(Vector<Tuple3<String, Vector<Double>, Vector<Double>>> genes,
				ReprConstraint target, UPair<Vector<Double>> PREDEF_LIBRARY_FACTORS, Vector<BufferedImage> images) {
			// Passes null as the second argument of the wider overload.
			return getLogNormFactor(genes, null, target, PREDEF_LIBRARY_FACTORS, images);
		}
	}
}
