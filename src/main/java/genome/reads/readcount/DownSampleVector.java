/*
 * Holds four equally sized per-sample arrays for DownSampleInfo: downsampled shares, raw read
 * totals, fragment counts, and per-region scratch converted values.
 */
package genome.reads.readcount;

public class DownSampleVector {
	
	double[] downsampled;
	double[] reads;
	double[] frags;
	double[] rv_dn;
	
	public DownSampleVector(int SN){
		downsampled = new double[SN];
		reads = new double[SN];
		frags = new double[SN];
		rv_dn = new double[SN];
	}
	
	/**
	 * rv_dn is not cleared because every entry is overwritten before it is read.
	 */
	void reset(){
	
		for (int i=0; i < downsampled.length; i++){
			downsampled[i] = 0;
		}
		for (int i=0; i < reads.length; i++){
			reads[i] = 0;
		}
		for (int i=0; i < frags.length; i++){
			frags[i] = 0;
		}
	}
}
