package ms.diffexp;

import java.io.File;
import java.util.Vector;

import empiRe.Measurement;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;

/**
 * Log fold changes of RNA-seq counts of two conditions, read from a folder in the EB layout:
 * exprs.txt (one row of counts per gene, columns as the samples of p_data.txt), f_data.txt (gene
 * id in the first column) and p_data.txt (sample label such as cond.rep1, condition index 0 or 1).
 */
public class LFCRNASeq {

	public static class InData {
		public UPair<String> conds;
		public Vector<Measurement> genes = new Vector<>();

		public InData(File dir) {
			Vector<String[]> samples = FileUtils.getFieldSets(new File(dir, "p_data.txt"), "\t");
			String[] condnames = new String[2];
			for (String[] s : samples) {
				// The condition index in column 2 must be 0 or 1, or this indexes outside
				// condnames. Each condition is named by the first sample of it, with a trailing
				// ".repN" removed.
				int c = Integer.parseInt(s[1].trim());
				if (condnames[c] == null) condnames[c] = s[0].replaceAll("\\.rep\\d+$", "");
			}
			// A condition without any sample leaves its name null here.
			conds = UPair.createU(condnames[0], condnames[1]);
			Vector<String> ids = FileUtils.readCol(new File(dir, "f_data.txt"), "\t", 0);
			Vector<String> lines = FileUtils.getLines(new File(dir, "exprs.txt"), true);
			// Rows of exprs.txt are paired with gene ids by position, so both files must list the
			// genes in the same order.
			if (lines.size() != ids.size()) throw new FRuntimeException("%s: %d genes in f_data.txt but %d rows in exprs.txt", dir, ids.size(), lines.size());
			for (int i = 0; i < ids.size(); i++) {
				String[] sp = lines.get(i).split("\t");
				// Values are matched to samples by column position, so column j of exprs.txt
				// belongs to row j of p_data.txt.
				if (sp.length != samples.size()) throw new FRuntimeException("%s: %d samples but %d values for %s", dir, samples.size(), sp.length, ids.get(i));
				Vector<Double> c1 = new Vector<>(), c2 = new Vector<>();
				// Only a label of exactly "0" goes to the first condition; every other label goes
				// to the second.
				for (int j = 0; j < sp.length; j++) (samples.get(j)[1].trim().equals("0") ? c1 : c2).add(Double.parseDouble(sp[j]));
				genes.add(new Measurement(ids.get(i), c1, c2));
			}
		}

		/** genes with a count above 0 in both conditions */
		public Vector<Measurement> filterExpressed() {
			return ObjectGetter.filter(genes, (g) -> g.getMeanWoZero(true) != null && g.getMeanWoZero(false) != null);
		}
	}

	/**
	 * The genes of an EB folder whose mean count reaches minsignal in one condition at least,
	 * normalized within and between the conditions. With use_cache the result is kept in
	 * prepared.tsv of the folder and read from there next time.
	 */
	public static class PreparedMeasurement {
		Vector<Measurement> mes;

		public PreparedMeasurement(File dir, boolean use_cache, int minsignal) {
			File cache = new File(dir, "prepared.tsv");
			// A cached file is used as it is: minsignal and the input files are not checked
			// against it.
			if (use_cache && cache.exists()) {
				mes = Measurement.read(cache);
				return;
			}
			// The genes are filtered before normalizing, so only the kept genes shape the
			// normalization.
			mes = ObjectGetter.filter(new InData(dir).genes, (g) -> Math.max(g.getMean(true), g.getMean(false)) >= minsignal);
			new DiffNormalization(mes).normalize(mes);
			// The cache is written after normalization, so a cached read returns normalized
			// values.
			if (use_cache) Measurement.write(mes, cache);
		}

		public Vector<Measurement> getAllMeasurements() {
			return mes;
		}
	}
}
