package ms.diffexp;

import empiRe.Measurement;
import empiRe.MeasurementBackGroundDistribution;
import lmu.utils.ObjectGetter;

/**
 * The context of a replicated measurement: the background distribution of replicate fold
 * changes at its signal level.
 */
public class RMesInfo {
	/** a value is usable unless NaN or 0 */
	public static ObjectGetter.Filterer<Double> isOK = Measurement.isOK;
	MeasurementBackGroundDistribution bg;

	/**
	 * Every call is passed straight to this background.
	 */
	public RMesInfo(MeasurementBackGroundDistribution bg) {
		this.bg = bg;
	}

	/**
	 * Converts the fold change through the background at this measurement's signal level.
	 */
	public double getConvertedZscore(double fc) {
		return bg.getConvertedZscore(fc);
	}

	public double getSD() {
		return bg.getSD();
	}
}
