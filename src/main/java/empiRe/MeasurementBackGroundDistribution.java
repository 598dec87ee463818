package empiRe;

import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;

/**
 * The empirical distribution of log2 fold changes between replicates of the same condition, over
 * measurements of one signal range: the noise a fold change between conditions has where nothing
 * changes.
 */
public class MeasurementBackGroundDistribution {
	/** lowest and highest signal of the measurements it stands for */
	public UPair<Double> range;
	/** fold changes of all ordered replicate pairs of both conditions */
	public IntFcInfos combined_fcinfo;

	public MeasurementBackGroundDistribution(UPair<Double> range, Vector<Measurement> mes) {
		this.range = range;
		Vector<Double> fcs = new Vector<>();
		for (Measurement m : mes)
			for (boolean first : new boolean[] { true, false }) {
				// Values of zero or below are dropped, since their log ratios are not finite.
				Vector<Double> v = ObjectGetter.filter(m.getData().get(first), (d) -> d > 0);
				// Both orders i/j and j/i are taken, so the distribution is symmetric about zero;
				// 3 replicates give 6 fold changes.
				for (int i = 0; i < v.size(); i++)
					for (int j = 0; j < v.size(); j++)
						if (i != j) fcs.add(NumUtils.logN(v.get(i) / v.get(j), 2d));
			}
		// Throws if no condition of any measurement has two positive values.
		combined_fcinfo = new IntFcInfos(fcs);
	}

	public double getSD() {
		return combined_fcinfo.getSD();
	}

	public double getConvertedZscore(double fc) {
		return combined_fcinfo.getConvertedZscore(fc);
	}
}
