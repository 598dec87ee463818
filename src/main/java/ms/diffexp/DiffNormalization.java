package ms.diffexp;

import java.util.Collections;
import java.util.Vector;

import empiRe.Measurement;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;

/**
 * Normalization of two conditions: the replicates within each condition (cn1, cn2), then condition
 * 2 shifted by the mode of the log2 fold changes, so that most measurements come out unchanged.
 */
public class DiffNormalization {
	public ConditionNormalization cn1, cn2;
	/** mode of the fold changes after the within-condition normalization and the kernel width */
	UPair<Double> mode;

	public DiffNormalization(Vector<Measurement> mes) {
		cn1 = new ConditionNormalization(mes, true);
		cn2 = new ConditionNormalization(mes, false);
		// Clones, so the mode is found on normalized values without changing mes.
		Vector<Measurement> normed = ObjectGetter.map(mes, (m) -> m.clone());
		cn1.save(normed, true);
		cn2.save(normed, false);
		mode = getFCMode(normed, cn1, cn2);
	}

	/** applies both condition normalizations and the shift to mes, in place */
	public void normalize(Vector<Measurement> mes) {
		cn1.save(mes, true);
		cn2.save(mes, false);
		// Only the mode is applied; the kernel width is not used here.
		Measurement.shift(mes, mode.getFirst());
	}

	/**
	 * Mode of the log2 fold changes (condition 2 over 1) of mes and the width of the Gaussian kernel
	 * used for it. The width is the noise of a fold change of mean values, taken from the replicate
	 * errors of the condition normalizations (one missing: the other's is used for both); with none,
	 * Silverman's rule on the fold changes.
	 */
	public static UPair<Double> getFCMode(Vector<Measurement> mes, ConditionNormalization cn1, ConditionNormalization cn2) {
		Vector<Double> fcs = ObjectGetter.filter(ObjectGetter.map(mes, (m) -> m.getMeasurableFoldChange()), (d) -> !Double.isNaN(d) && !Double.isInfinite(d));
		if (fcs.size() == 0) return UPair.createU(0d, 0d);
		Collections.sort(fcs);
		// Replicate counts come from the first measurement and are used for all of them.
		int n1 = mes.get(0).getNumRep(true), n2 = mes.get(0).getNumRep(false);
		Double v1 = getReplicateVariance(cn1), v2 = getReplicateVariance(cn2);
		double h;
		if (v1 == null && v2 == null) {
			NumUtils.BasicNumberInfo<Double> bni = NumUtils.getNumInfo(fcs);
			double iqr = bni.quantiles.get(3) - bni.quantiles.get(1);
			// Silverman's rule: e.g. SD 1, IQR 1.34 and 32 fold changes give 0.9 * 1 * 0.5 = 0.45.
			h = 0.9 * Math.min(bni.SD, iqr > 0 ? iqr / 1.34 : bni.SD) * Math.pow(fcs.size(), -0.2);
		} else {
			if (v1 == null) v1 = v2;
			if (v2 == null) v2 = v1;
			// Noise of a difference of two means: e.g. v1 = v2 = 0.02 with 2 replicates each gives
			// sqrt(0.02), about 0.141.
			h = Math.sqrt(v1 / n1 + v2 / n2);
		}
		// The floor keeps the grid step h/5 positive, so the scan ends.
		h = Math.max(h, 1e-3);
		// Only the 5% to 95% range is scanned, so outlying fold changes cannot win; with 101
		// values these are indices 5 and 95.
		double lo = fcs.get((int) (0.05 * (fcs.size() - 1))), hi = fcs.get((int) (0.95 * (fcs.size() - 1)));
		double best = fcs.get(fcs.size() / 2), bestdens = -1;
		int from = 0;
		for (double x = lo; x <= hi; x += h / 5) {
			while (fcs.get(from) < x - 4 * h) from++;
			double dens = 0;
			for (int i = from; i < fcs.size() && fcs.get(i) <= x + 4 * h; i++) dens += Math.exp(-0.5 * Math.pow((fcs.get(i) - x) / h, 2));
			if (dens > bestdens) { bestdens = dens; best = x; }
		}
		return UPair.createU(best, h);
	}

	/** variance of one replicate's log2 value: half the median squared replicate pair error */
	static Double getReplicateVariance(ConditionNormalization cn) {
		if (cn == null) return null;
		// Infinite errors, from pairs with fewer than two common rows, are left out.
		Vector<Double> errs = ObjectGetter.filter(cn.rp2err.values(), (e) -> !Double.isInfinite(e));
		if (errs.size() == 0) return null;
		// A pair error is the SD of a difference of two replicates, twice one replicate's
		// variance: e.g. a median error of 0.2 gives 0.02.
		return 0.5 * Math.pow(NumUtils.median(errs, (e) -> e), 2);
	}
}
