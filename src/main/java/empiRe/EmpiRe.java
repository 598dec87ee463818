package empiRe;

import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.FRuntimeException;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.ThreadUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.fdr.BenjaminiHochberg;
import ms.diffexp.DiffNormalization;
import ms.diffexp.TestNormal;
import ms.diffexp.ZscoreInfo;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Empirical differential analysis of features (e.g. proteins) measured by several
 * sub-measurements (e.g. peptides) in replicates of two conditions. Fold changes are judged
 * against backgrounds of replicate fold changes taken per signal level.
 */
public class EmpiRe {
	/** measurements behind one background distribution */
	static final int BG_SIZE = 500;
	/**
	 * Standard normal, for the two-sided p-values of summed z-scores.
	 */
	static final NormalDistribution N01 = new NormalDistribution(0, 1);

	/** feature to its sub-measurements */
	public HashMap<Measurement, Vector<Measurement>> data;
	/** one result per feature with a usable sub-measurement; fdr by Benjamini-Hochberg */
	public Vector<ZscoreInfo> differentialResults = new Vector<>();
	public Vector<MeasurementBackGroundDistribution> backGroundDistributions_sorted_by_SD;
	/** by signal, ascending */
	Vector<MeasurementBackGroundDistribution> backGrounds = new Vector<>();
	HashMap<Measurement, MeasurementBackGroundDistribution> mes2bg = new HashMap<>();
	public DiffManager diffManager = new DiffManager();
	HashMap<String, Measurement> id2mes = null;
	EmpiReConfig config;
	DiffNormalization diffnorm = null;

	public EmpiRe(HashMap<Measurement, Vector<Measurement>> data, int nthreads, boolean normalize) {
		this(data, new EmpiReConfig(nthreads, normalize));
	}

	public EmpiRe(HashMap<Measurement, Vector<Measurement>> data, EmpiReConfig config) {
		this.data = data;
		this.config = config;
		Vector<Measurement> all = getAllMeasurements();
		// Normalization must come before buildBackGrounds, so the backgrounds are built from
		// normalized values.
		if (config.normalize) getDiffNormalization().normalize(all);
		buildBackGrounds(all);
		if (config.calc_contexts) {
			Vector<UPair<MeasurementBackGroundDistribution>> pairs = new Vector<>();
			// Every ordered pair, including (b,b), is precomputed in parallel; diffManager caches
			// the results.
			for (MeasurementBackGroundDistribution b1 : backGrounds) for (MeasurementBackGroundDistribution b2 : backGrounds) pairs.add(UPair.createU(b1, b2));
			ThreadUtils.runLambdas(pairs, (p) -> diffManager.getDiffContext(p.getFirst(), p.getSecond()), config.nthreads);
		}
		if (config.diffeval) calcDifferential();
	}

	public Vector<Measurement> getAllMeasurements() {
		return VectorUtils.join(data.values());
	}

	/** the lower of the two condition means of the values above 0; with one condition empty the other's */
	static double getSignal(Measurement m) {
		double m1 = m.getMean(true), m2 = m.getMean(false);
		// For example, means 5 and 8 give 5, and means 0 and 8 give 8.
		return m1 > 0 && m2 > 0 ? Math.min(m1, m2) : Math.max(m1, m2);
	}

	/** cuts the measurements with replicates, sorted by signal, into backgrounds of BG_SIZE */
	void buildBackGrounds(Vector<Measurement> all) {
		// Only measurements with at least two values in some condition can give replicate fold
		// changes; all others are left out of the backgrounds.
		Vector<Measurement> sorted = NumUtils.sort(ObjectGetter.filter(all, (m) -> m.getNumNotNull(true) > 1 || m.getNumNotNull(false) > 1), (m) -> getSignal(m), false);
		if (sorted.size() == 0) throw new FRuntimeException("no measurement with two replicates of a condition: no background");
		// Integer division spreads the remainder over the backgrounds. For example, 1250
		// measurements give 2 backgrounds of 625, and 300 give 1 of 300.
		int nbg = Math.max(1, sorted.size() / BG_SIZE);
		for (int b = 0; b < nbg; b++) {
			Vector<Measurement> part = VectorUtils.slice(sorted, b * sorted.size() / nbg, (b + 1) * sorted.size() / nbg);
			MeasurementBackGroundDistribution bg = new MeasurementBackGroundDistribution(UPair.createU(getSignal(part.firstElement()), getSignal(part.lastElement())), part);
			backGrounds.add(bg);
			ObjectGetter.apply(part, (m) -> mes2bg.put(m, bg));
		}
		backGroundDistributions_sorted_by_SD = NumUtils.sort(new Vector<>(backGrounds), (bg) -> bg.getSD(), false);
	}

	/** the background of the measurement, for others the one of their signal range (the nearest) */
	public MeasurementBackGroundDistribution getBackGround(Measurement m) {
		MeasurementBackGroundDistribution bg = mes2bg.get(m);
		if (bg != null) return bg;
		double s = getSignal(m);
		// This assumes backGrounds ascend by signal: it picks the first one whose upper signal
		// bound covers s, and a signal above all ranges gets the last one.
		for (MeasurementBackGroundDistribution b : backGrounds) if (s <= b.range.getSecond()) return b;
		return backGrounds.lastElement();
	}

	public MeasurementBackGroundDistribution getBackGroundDistributionBySD(double sd) {
		return NumUtils.minObj(backGroundDistributions_sorted_by_SD, (bg) -> Math.abs(bg.getSD() - sd)).getSecond();
	}

	/**
	 * Per sub-measurement, the z-scores of all replicate pair fold changes between the conditions are
	 * summed and scaled to variance 1; a feature sums these over its sub-measurements.
	 */
	void calcDifferential() {
		for (Entry<Measurement, Vector<Measurement>> e : data.entrySet()) {
			ZscoreInfo zi = new ZscoreInfo();
			zi.mes = e.getKey();
			for (Measurement m : e.getValue()) {
				MeasurementBackGroundDistribution bg = getBackGround(m);
				Function<Double, Double> conv = bg::getConvertedZscore;
				Vector<Double> c1 = ObjectGetter.filter(m.getLogValues().getFirst(), (d) -> !Double.isNaN(d)), c2 = ObjectGetter.filter(m.getLogValues().getSecond(), (d) -> !Double.isNaN(d));
				// A sub-measurement lacking values in either condition is skipped and does not
				// count in sdsum.
				if (c1.size() == 0 || c2.size() == 0) continue;
				double zs = 0;
				for (double l1 : c1)
					for (double l2 : c2) {
						// Condition 2 minus condition 1, for every replicate pair. These pairs
						// share replicates, so they correlate, and that is why the variance comes
						// from getReplicatePairVariance.
						zs += conv.apply(l2 - l1);
						zi.addFC(l2 - l1, conv);
					}
				zi.zsum += zs / Math.sqrt(TestNormal.getReplicatePairVariance(c1.size(), c2.size()));
				zi.sdsum++;
			}
			// Features without a usable sub-measurement get no result.
			if (zi.sdsum > 0) differentialResults.add(zi);
		}
		// The FDR needs all p-values, so it is computed only after the loop.
		BenjaminiHochberg.adjust_pvalues(differentialResults, (z) -> z.getPval(), (p) -> p.getFirst().fdr = p.getSecond());
	}

	public DoubleDiffResult getDoubleDiffResult(Vector<String> ids1, Vector<String> ids2) {
		synchronized (this) {
			// The id map is built lazily under the lock. Unknown ids map to null.
			if (id2mes == null) id2mes = ObjectGetter.buildReverseMap(getAllMeasurements(), (m) -> m.getId());
		}
		return diffManager.getDoubleDiffResult(ObjectGetter.map(ids1, (id) -> id2mes.get(id)), ObjectGetter.map(ids2, (id) -> id2mes.get(id)));
	}

	/** double difference tests against the backgrounds of this EmpiRe */
	public class DiffManager {
		HashMap<UPair<MeasurementBackGroundDistribution>, IntFcInfos> diffContexts = new HashMap<>();

		/** distribution of the difference of a fold change of bg1 and one of bg2, built once */
		IntFcInfos getDiffContext(MeasurementBackGroundDistribution bg1, MeasurementBackGroundDistribution bg2) {
			UPair<MeasurementBackGroundDistribution> key = UPair.createU(bg1, bg2);
			// The check and the put use separate locks, so two threads may compute the same pair;
			// the later put replaces the earlier value.
			synchronized (diffContexts) {
				if (diffContexts.containsKey(key)) return diffContexts.get(key);
			}
			IntFcInfos ctx = IntFcInfos.getDiffInfo(bg1.combined_fcinfo, bg2.combined_fcinfo);
			synchronized (diffContexts) {
				diffContexts.put(key, ctx);
			}
			return ctx;
		}

		/**
		 * For every pair of a measurement of s1 and one of s2, the differences of their fold changes on
		 * the same replicate pairs are turned into z-scores against the difference of their
		 * backgrounds, summed and scaled to variance 1. The pair scores are summed; pairs sharing a
		 * measurement correlate by v1/sqrt((v1+v2)(v1+v3)) (v: background variances), which enters the
		 * variance of the sum.
		 */
		public DoubleDiffResult getDoubleDiffResult(Vector<Measurement> s1, Vector<Measurement> s2) {
			DoubleDiffResult rv = new DoubleDiffResult();
			Function<Vector<Measurement>, Double> meanfc = (v) -> NumUtils.mean(ObjectGetter.filter(ObjectGetter.map(v, (m) -> m.getMeasurableFoldChange()), (d) -> !Double.isNaN(d)));
			rv.meanFC = meanfc.apply(s1) - meanfc.apply(s2);
			double zsum = 0, var = 0;
			// per measurement: its variance and the variances of the partners it was compared with
			HashMap<Measurement, Vector<Double>> partners = new HashMap<>();
			HashMap<Measurement, Double> m2var = new HashMap<>();
			for (Measurement p1 : s1)
				for (Measurement p2 : s2) {
					MeasurementBackGroundDistribution bg1 = getBackGround(p1), bg2 = getBackGround(p2);
					IntFcInfos ctx = getDiffContext(bg1, bg2);
					UPair<Vector<Double>> l1 = p1.getLogValues(), l2 = p2.getLogValues();
					// Replicate indices where both measurements have a value in condition 1,
					// within their common length.
					Vector<Integer> i1 = ObjectGetter.filter(ObjectGetter.mapIndex(Math.min(l1.getFirst().size(), l2.getFirst().size()), (i) -> i), (i) -> !Double.isNaN(l1.getFirst().get(i)) && !Double.isNaN(l2.getFirst().get(i)));
					Vector<Integer> i2 = ObjectGetter.filter(ObjectGetter.mapIndex(Math.min(l1.getSecond().size(), l2.getSecond().size()), (i) -> i), (i) -> !Double.isNaN(l1.getSecond().get(i)) && !Double.isNaN(l2.getSecond().get(i)));
					if (i1.size() == 0 || i2.size() == 0) continue;
					double zs = 0;
					for (int i : i1)
						for (int j : i2)
							zs += ctx.getConvertedZscore((l1.getSecond().get(j) - l1.getFirst().get(i)) - (l2.getSecond().get(j) - l2.getFirst().get(i)));
					zsum += zs / Math.sqrt(TestNormal.getReplicatePairVariance(i1.size(), i2.size()));
					// Each scaled pair score contributes variance 1.
					var += 1;
					double v1 = Math.pow(bg1.getSD(), 2), v2 = Math.pow(bg2.getSD(), 2);
					// A measurement always maps to the same background, so overwriting its
					// variance keeps the value.
					m2var.put(p1, v1);
					m2var.put(p2, v2);
					MapBuilder.updateV(partners, p1, v2);
					MapBuilder.updateV(partners, p2, v1);
				}
			for (Entry<Measurement, Vector<Double>> e : partners.entrySet()) {
				double v = m2var.get(e.getKey()), sq = 0, inv = 0;
				for (double vp : e.getValue()) {
					sq += 1 / Math.sqrt(v + vp);
					inv += 1 / (v + vp);
				}
				// This sums the correlations v/sqrt((v+va)(v+vb)) over all ordered partner pairs
				// a≠b, which is the doubled covariance. For example, v=1 with two partners of
				// variance 1 gives sq²=2 and inv=1, adding 1 (2·0.5).
				var += v * (sq * sq - inv);
			}
			// Without any comparable pair var is 0 and pval stays 1.
			if (var > 0) rv.pval = Math.min(1, 2 * N01.cumulativeProbability(-Math.abs(zsum / Math.sqrt(var))));
			return rv;
		}
	}

	/** normalization of the sub-measurements: the one applied, else one computed on the current data */
	public DiffNormalization getDiffNormalization() {
		// Built on first use from the current measurements and kept until clear_diffnormalization.
		if (diffnorm == null) diffnorm = new DiffNormalization(getAllMeasurements());
		return diffnorm;
	}

	/** drops the normalization object and its data */
	public void clear_diffnormalization() {
		// The next getDiffNormalization builds a new one from the current data.
		diffnorm = null;
	}
}
