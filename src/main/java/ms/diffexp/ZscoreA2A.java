package ms.diffexp;

import java.util.HashMap;
import java.util.Vector;

import empiRe.EmpiRe;
import empiRe.EmpiReConfig;
import empiRe.Measurement;

/**
 * Differential test of every feature against the backgrounds of all measurements (all to all),
 * with the context of each sub-measurement.
 */
public class ZscoreA2A extends EmpiRe {
	public static class Res {
		public Measurement m;
		public ZscoreInfo diff;

		Res(ZscoreInfo diff) {
			this.m = diff.mes;
			this.diff = diff;
		}
	}

	public Vector<Res> res = new Vector<>();
	public HashMap<Measurement, RMesInfo> m2rmes = new HashMap<>();

	/** data: feature to its sub-measurements, taken as normalized already */
	public ZscoreA2A(HashMap<Measurement, Vector<Measurement>> data, int nthreads) {
		// Normalization is off because the data come in normalized. differentialResults is filled
		// by the time super returns.
		super(data, new EmpiReConfig(nthreads, false));
		// Results keep the order of differentialResults.
		for (ZscoreInfo z : differentialResults) res.add(new Res(z));
		// One context per measurement, built from the background EmpiRe assigned to it.
		for (Measurement m : getAllMeasurements()) m2rmes.put(m, new RMesInfo(getBackGround(m)));
	}
}
