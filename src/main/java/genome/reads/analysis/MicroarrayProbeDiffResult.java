/*
 * Holds one probe's differential result (id, location, fold change, p-value, detection counts and
 * per-condition values) and converts collections of them to and from tables. toTable builds one
 * column per field. write saves that table as CSV. getData reads a tab-separated file back into
 * objects: it parses the location with GenomicUtils.parseStrandedChrRegion and the per-condition
 * lists with getVals. val2str and getVals share the value format: comma-joined numbers, or an
 * empty string for a null list.
 */
package genome.reads.analysis;

import genome.GenomicRegion;
import genome.GenomicUtils;

import java.io.File;
import java.util.Collection;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.StringUtils;

public class MicroarrayProbeDiffResult {
	public String probe_id;
	public double fc;
	public double pval;
	public int cond1_ndetected;
	public int cond2_ndetected;
	Vector<Double> cond1;
	Vector<Double> cond2;
	
	public GenomicRegion location;
	public MicroarrayProbeDiffResult(String id, GenomicRegion loc, double fc,double pval) {
		probe_id = id;
		location = loc;
		this.fc=fc;
		this.pval=pval;
	}
	
	@Override
	public String toString() {
		return String.format("%s:%s pval: %g fc: %2.2f", probe_id,location,pval,fc);
	}
	
	/**
	 * Column names here must match the ones getData reads ("loc", "probeid", "fc", "pval",
	 * "c1det", "c2det", "cond1", "cond2"), so renaming one needs both places changed.
	 */
	public static DataTable toTable(Collection<MicroarrayProbeDiffResult> data) {
		return DataTable.buildTable(data, DataTable.buildHeader("loc",((MicroarrayProbeDiffResult pdr) -> ""+pdr.location)).
				add("probeid",(pdr -> pdr.probe_id)).
				add("fc",(p -> p.fc)).
				add("pval",(p -> p.pval)).
				add("c1det",(p -> p.cond1_ndetected)).
				add("c2det",(p -> p.cond2_ndetected)).
				add("cond1", (p -> val2str(p.cond1))).
				add("cond2", (p-> val2str(p.cond2)))
				);
	}

	public static void write(Collection<MicroarrayProbeDiffResult> data,File out) {
		toTable(data).writeCSV(out);
	}

	public static Vector<MicroarrayProbeDiffResult> getData(File f) {
		return getData(DataTable.readFile(f, "\t"));
	}
	public static Vector<MicroarrayProbeDiffResult> getData(DataTable dt) {
		Vector<MicroarrayProbeDiffResult> rv = new Vector<>();
		for (int i = 0; i < dt.getSize(); i++) {
			ObjectGetter og = dt.getDataAt(i);
			String loc = og.getString("loc");
			// The location comes from the "loc" text, which toTable writes from the region's
			// toString.
			MicroarrayProbeDiffResult mp = new MicroarrayProbeDiffResult(og.getString("probeid"), GenomicUtils.parseStrandedChrRegion(loc), og.getDouble("fc"), og.getDouble("pval"));
			rv.add(mp);
			mp.cond1_ndetected = og.getInt("c1det");
			mp.cond2_ndetected = og.getInt("c2det");
			mp.cond1 = getVals(og.getString("cond1"));
			mp.cond2 = getVals(og.getString("cond2"));
		}
		return rv;
	}

	
	/**
	 * The splitter and converter are shared static state: getVals loads c and then reads it, so
	 * calls from several threads would share one converter.
	 */
	static FileUtils.StringSplitter SP = FileUtils.getRecordSplitter(",");
	static FileUtils.Converter c = new FileUtils.Converter();
	static Vector<Double> getVals(String s) {
		// Null or empty text gives a null list, which val2str writes back as an empty string.
		if (s==null || s.length()==0) return null;
		c.set(SP.split(s));
		return ObjectGetter.mapIndex(c.length(),index -> c.toDbl((int) index));
	}
	static String val2str(Vector<Double> v) {
		// Each value is written with five decimals, e.g. [1.5, 2.0] becomes "1.50000,2.00000".
		return v==null ? "" : StringUtils.joinObjects(",",v, d -> String.format("%.5f",d));
	}
	public static void main(String[] args) {
		
		
	}
}
