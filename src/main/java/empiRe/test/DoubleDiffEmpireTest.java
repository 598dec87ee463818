package empiRe.test;

import empiRe.EmpiRe;
import empiRe.EmpiReConfig;
import empiRe.Measurement;
import empiRe.MeasurementBackGroundDistribution;

import java.util.HashMap;
import java.util.Vector;

import lmu.utils.ObjectGetter;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Simulated measurements for double difference tests. Noise is given as the SD of a log2 fold
 * change between two replicates, so each value varies by SD/sqrt(2).
 */
public class DoubleDiffEmpireTest {
	/** backgrounds from simulated measurements whose noise falls from SD 4.5 to 0.2 as the signal grows */
	EmpiRe empiRe_2;
	/** tests double differences against the backgrounds of empiRe_2 */
	EmpiRe.DiffManager diffManager;
	int nrep1, nrep2, nextid = 0;

	public DoubleDiffEmpireTest(int nmes, int nrep1, int nrep2) {
		this.nrep1 = nrep1;
		this.nrep2 = nrep2;
		HashMap<Measurement, Vector<Measurement>> data = new HashMap<>();
		for (int i = 0; i < nmes; i++) {
			// Signal rises from 2^8 towards 2^20 and SD falls from 4.5 towards 0.2 with i; i =
			// nmes/2 gives 2^14 and SD 2.35. Each measurement forms its own group.
			Measurement m = sampleMeasurement(i, Math.pow(2, 8 + 12.0 * i / nmes), 4.5 - 4.3 * i / nmes, nrep1, nrep2);
			data.put(m, ObjectGetter.toVector(m));
		}
		EmpiReConfig ec = new EmpiReConfig();
		// Simulated data are neither normalized nor evaluated, and no contexts are built at
		// construction.
		ec.normalize = false;
		ec.calc_contexts = false;
		ec.diffeval = false;
		empiRe_2 = new EmpiRe(data, ec);
		diffManager = empiRe_2.diffManager;
	}

	/** values signal*2^e, e normal with SD sd/sqrt(2), in both conditions */
	public static Measurement sampleMeasurement(int id, double signal, double sd, int nrep1, int nrep2) {
		return sample("" + id, signal, sd, 0, nrep1, nrep2);
	}

	static Measurement sample(String id, double signal, double sd, double logfc, int nrep1, int nrep2) {
		// Each value gets SD sd/sqrt(2), so the difference of two values has SD sd.
		NormalDistribution nd = new NormalDistribution(0, sd / Math.sqrt(2));
		return new Measurement(id, ObjectGetter.mapIndex(nrep1, (i) -> signal * Math.pow(2, nd.sample())), ObjectGetter.mapIndex(nrep2, (i) -> signal * Math.pow(2, logfc + nd.sample())));
	}

	/** a measurement in the middle of bg's signal range, changed by logfc in condition 2 */
	public Measurement getDiffMeasurement(String prefix, MeasurementBackGroundDistribution bg, double sd, double logfc) {
		int id;
		// Keeps ids unique when called from several threads.
		synchronized (this) { id = nextid++; }
		// Geometric mean of the range ends, the middle on a log scale: 256 and 1024 give 512.
		return sample(prefix + "_" + id, Math.sqrt(bg.range.getFirst() * bg.range.getSecond()), sd, logfc, nrep1, nrep2);
	}
}
