package ms.diffexp;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Vector;
import java.util.function.Function;

import empiRe.Measurement;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.PlotCreator;

/**
 * Normalizes the replicates of one condition against each other. Replicates, and then groups of
 * them, are merged pairwise, always the two whose log2 fold changes scatter least (SD); the second
 * group is shifted by the median fold change to the first. The shifts summed per replicate give
 * its factor. Rows are features, columns replicates; a value is used when it is a number above 0
 * and not below minsignal.
 */
public class ConditionNormalization {

	/** SD of the log2 fold changes between single replicates i<j */
	public HashMap<UPair<Integer>, Double> rp2err = new HashMap<>();
	public Vector<MergeStep> mergesteps = new Vector<>();
	/** one multiplier per replicate, geometric mean 1 */
	Vector<Double> factors = new Vector<>();
	double[][] logs;
	double[] shifts;

	public static class MergeStep {
		public double err, shift;
		Vector<Integer> reps;
		/** log2 fold changes between the two merged groups, shifted */
		Vector<Double> fcs;

		MergeStep(Vector<Integer> reps, double err, double shift, Vector<Double> fcs) {
			this.reps = reps; this.err = err; this.shift = shift; this.fcs = fcs;
		}
		public Vector<Integer> getReplicates() { return reps; }
	}

	class Group {
		Vector<Integer> reps;
		double[] sig;

		Group(Vector<Integer> reps) {
			this.reps = ObjectGetter.toSortedVector(reps, true);
			sig = new double[logs.length];
			for (int r = 0; r < logs.length; r++) {
				double s = 0; int n = 0;
				// The signal per row is the mean of the group's shifted log2 values over the
				// replicates present, or NaN when none are.
				for (int j : reps) if (!Double.isNaN(logs[r][j])) { s += logs[r][j] - shifts[j]; n++; }
				sig[r] = n == 0 ? Double.NaN : s / n;
			}
		}
		Vector<Double> fcs(Group b) {
			Vector<Double> rv = new Vector<>();
			for (int r = 0; r < sig.length; r++) if (!Double.isNaN(sig[r]) && !Double.isNaN(b.sig[r])) rv.add(b.sig[r] - sig[r]);
			return rv;
		}
	}

	class GroupPair {
		Group a, b;
		double err = Double.POSITIVE_INFINITY, median = 0;

		GroupPair(Group a, Group b) {
			this.a = a; this.b = b;
			Vector<Double> fcs = a.fcs(b);
			// With no common row, err stays infinite and median 0, so such a pair is merged only
			// when nothing better is left. With one common row there is a median, but err stays
			// infinite.
			if (fcs.size() == 0) return;
			NumUtils.BasicNumberInfo<Double> bni = NumUtils.getNumInfo(fcs);
			median = bni.median;
			if (fcs.size() > 1) err = bni.SD;
		}
	}

	public ConditionNormalization(Vector<Measurement> mes, boolean first) {
		this(ObjectGetter.map(mes, (m) -> m.getData().get(first)), null);
	}

	public ConditionNormalization(Vector<Vector<Double>> data, Double minsignal) {
		// nrep comes from row 0, so data must not be empty and every row needs at least nrep
		// values.
		int nrep = data.get(0).size();
		logs = new double[data.size()][nrep];
		shifts = new double[nrep];
		for (int r = 0; r < data.size(); r++)
			for (int j = 0; j < nrep; j++) {
				Double d = data.get(r).get(j);
				// Missing, non-positive or below-minsignal values become NaN and are left out of
				// every mean and fold change.
				logs[r][j] = d == null || Double.isNaN(d) || d <= 0 || (minsignal != null && d < minsignal) ? Double.NaN : NumUtils.logN(d, 2d);
			}
		Vector<Group> groups = ObjectGetter.mapIndex(nrep, (j) -> new Group(ObjectGetter.toVector(j)));
		Vector<GroupPair> pairs = new Vector<>();
		for (int i = 0; i < nrep; i++)
			for (int j = i + 1; j < nrep; j++) {
				GroupPair gp = new GroupPair(groups.get(i), groups.get(j));
				pairs.add(gp);
				rp2err.put(UPair.createU(i, j), gp.err);
			}
		while (groups.size() > 1) {
			GroupPair best = NumUtils.minObj(pairs, (p) -> p.err).getSecond();
			Vector<Double> shifted = ObjectGetter.map(best.a.fcs(best.b), (d) -> d - best.median);
			// Only b's replicates move onto a. Shifts add up over the steps, so a replicate
			// carries the sum of the medians of every step where it was on side b.
			for (int j : best.b.reps) shifts[j] += best.median;
			// Built after the shifts are updated, so the merged signal already includes this
			// step's shift.
			Group merged = new Group(VectorUtils.join(best.a.reps, best.b.reps));
			mergesteps.add(new MergeStep(merged.reps, best.err, best.median, shifted));
			groups.remove(best.a); groups.remove(best.b);
			// Pairs touching either old group are dropped before the merged group is paired with
			// the rest.
			pairs = ObjectGetter.filter(pairs, (p) -> p.a != best.a && p.a != best.b && p.b != best.a && p.b != best.b);
			for (Group g : groups) pairs.add(new GroupPair(g, merged));
			groups.add(merged);
		}
		double meanshift = 0;
		for (double s : shifts) meanshift += s / nrep;
		// e.g. shifts 0 and 1 give meanshift 0.5 and factors 2^0.5 and 2^-0.5, whose product is 1.
		for (double s : shifts) factors.add(Math.pow(2, meanshift - s));
		// logs is freed here; no Group can be built after this.
		logs = null;
	}

	/** multiplies column j of every row by factor j, in place */
	public void save(Vector<Vector<Double>> rows) {
		for (Vector<Double> row : rows)
			for (int j = 0; j < factors.size(); j++) if (row.get(j) != null) row.set(j, row.get(j) * factors.get(j));
	}

	public void save(Vector<Measurement> mes, boolean first) {
		save(ObjectGetter.map(mes, (m) -> m.getData().get(first)));
	}

	double getErr(int i, int j) {
		// Keys hold the lower index first.
		return rp2err.get(UPair.createU(Math.min(i, j), Math.max(i, j)));
	}

	/**
	 * The replicates of the first merge step reaching n of them; from a larger group the replicate
	 * with the highest mean error to the others is dropped until n are left.
	 */
	public MergeStep getBestWithNReplicates(int n) {
		// The earliest merge step in merge order that reaches n replicates.
		MergeStep ms = ObjectGetter.filterOne(mergesteps, (m) -> m.reps.size() >= n);
		// No step reaches n (e.g. n above the number of replicates): all replicates, with err and
		// shift 0 and no fold changes.
		if (ms == null) return new MergeStep(ObjectGetter.mapIndex(factors.size(), (i) -> i), 0, 0, new Vector<>());
		Vector<Integer> reps = new Vector<>(ms.reps);
		while (reps.size() > n) {
			Vector<Integer> cur = reps;
			// Each pass drops one replicate; infinite pair errors make a replicate the first to
			// go.
			reps.remove(NumUtils.maxObj(cur, (i) -> NumUtils.mean(ObjectGetter.filter_and_map(cur, (j) -> j - i != 0, (j) -> getErr(i, j)))).getSecond());
		}
		return new MergeStep(reps, ms.err, ms.shift, ms.fcs);
	}

	/** heat map of the pairwise replicate errors, replicates named by label and condition */
	public Vector<BufferedImage> getCondHeatMap(HashMap<Integer, String> idx2cond, Vector<String> labels, String title) {
		PlotCreator.HeatMapBuilder<Double> hmb = PlotCreator.getHeatMapBuilder(0d);
		Function<Integer, String> name = (i) -> String.format("%s (%s)", labels.get(i), idx2cond.get(i));
		rp2err.forEach((p, err) -> hmb.addValue(name.apply(p.getFirst()), name.apply(p.getSecond()), err, true));
		hmb.setTitle("%s", title);
		return ObjectGetter.toVector(hmb.getImage());
	}

	/** cumulative distributions of the shifted fold changes of each merge step */
	public BufferedImage getShiftedFCMergeSteps() {
		return getShiftedFCMergeSteps(null, null);
	}

	/** as getShiftedFCMergeSteps(), titled prefix and also written to outdir/prefix.* */
	public BufferedImage getShiftedFCMergeSteps(File outdir, String prefix) {
		PlotCreator pc = new PlotCreator();
		for (MergeStep ms : mergesteps) pc.cumhist(String.format("%s SD: %.3f", ms.reps, ms.err), ms.fcs, 100, false, true);
		pc.setLabels("log2(FC)", "%", "bottomright");
		if (outdir != null) {
			pc.setTitle(prefix);
			pc.writeInMultipleFormats(new File(outdir, prefix));
		}
		return pc.getImage(true);
	}
}
