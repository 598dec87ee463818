/*
 * Accumulates per-sample totals over genomic region vectors. For each region, every sample's count
 * goes through a downsampler. Each converted value is divided by that region's largest converted
 * value and added to downsampled, while raw reads and nonzero-count fragments are summed as they
 * are. Example: converted values [2, 4, 1] add [0.5, 1, 0.25]. With NODOWNSAMPLE set, converted
 * values are added undivided.
 */
package genome.reads.readcount;

import java.util.Vector;

import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.RegionVector;

public class DownSampleInfo {

	
	Logger log = LogConfig.getLogger();
	public DownSampleVector dsv;
	
	public double sum_ds=0;
	
	public int nfrags = 0;
	public double maxsum = 0;
	
	
	/**
	 * Adds a single region's counts, indexed by sample, to an existing vector without resetting
	 * it. Being static, it leaves sum_ds and maxsum untouched.
	 */
	public static DownSampleVector update(DownSampleVector dsv,Vector<Integer> values,ObjectGetter.MapGetter<Integer, Double> downsampler) {
		
		double sum = 0;
		double maxval=0;

		final int NS = values.size();

		for (int i = 0 ; i < NS; i++){
			int count = values.get(i);
			dsv.frags[i] += (count > 0)?1:0;
			dsv.reads[i] +=count;
			double ds =dsv.rv_dn[i]=downsampler.get(count);
			sum += ds;
			maxval = Math.max(maxval,dsv.rv_dn[i]);
		}

		
		// Near-empty regions add nothing to downsampled, which also avoids dividing by a zero
		// maxval; their reads and frags were already counted.
		if (sum < 0.0001) {
			return dsv;
		} 
		if (NODOWNSAMPLE){
			for (int i = 0; i < NS; i++){
				dsv.downsampled[i] += dsv.rv_dn[i]/1.0;
			}
		} else {
			for (int i = 0; i < NS; i++){
				dsv.downsampled[i] += dsv.rv_dn[i]/maxval;
			}
		}
		return dsv;
		
	}
	
	public DownSampleInfo(Vector<RVHolder> holders,ObjectGetter.MapGetter<Integer,Double> downsampler,int nsamples,DownSampleVector in_dsv){
		this("unknown",holders,downsampler,nsamples,in_dsv);
	}
	public DownSampleInfo(String info,Vector<RVHolder> holders,ObjectGetter.MapGetter<Integer,Double> downsampler,int nsamples,DownSampleVector in_dsv){
		Object hash = new Object();
		long t1 = System.currentTimeMillis();
		// A supplied vector is reused and cleared. In that case nsamples is ignored and NS comes
		// from the vector's length, so holders needs at least that many entries.
		dsv=(in_dsv==null)?new DownSampleVector(nsamples):in_dsv;
		dsv.reset();
		
		long t2 = System.currentTimeMillis();
		final int NS = dsv.downsampled.length;
		t2 = System.currentTimeMillis();
		long merge1 = (t2-t1);
		long tn1 = System.currentTimeMillis();
		// The merged holder only supplies the set of regions. Counts are read per sample from
		// holders.get(i), and a region missing there counts as 0.
		RVHolder merged = new RVHolder();
		ObjectGetter.apply(holders, _m -> merged.add(_m));
		long tn2 = System.currentTimeMillis();
		long merge2 = (tn2-tn1);
		
		nfrags=merged.getNfrags();
		// With no fragments, dsv stays cleared and sum_ds and maxsum stay 0.
		if (0 == nfrags){ return;}
		long fetchtime = 0;
		long fetchtime2 = 0;
		
		for (RegionVector rv : merged.getRegionVectors()){
			long pt1 = System.currentTimeMillis();

			double sum = 0;
			double maxval=0;

			for (int i = 0; i < NS; i++){
				int count = holders.get(i).getOrDefault(rv,0);
				dsv.frags[i] += (count > 0)?1:0;
				dsv.reads[i] += count;
				
				double ds =dsv.rv_dn[i]=downsampler.get(count);
				
				
				sum += ds;
				maxval = Math.max(maxval,dsv.rv_dn[i]);
			}
			long pt2 = System.currentTimeMillis();
			fetchtime2+=pt2-pt1;
			if (sum < 0.0001) { 
				continue;
			}
			maxsum = Math.max(maxsum,sum);
			sum_ds += sum;
			if (NODOWNSAMPLE){
				for (int i = 0; i < NS; i++){
					dsv.downsampled[i] += dsv.rv_dn[i]/1.0;
				}
			} else {
				for (int i = 0; i < NS; i++){
					dsv.downsampled[i] += dsv.rv_dn[i]/maxval;
				}
			}
		} // end region
		long t3 = System.currentTimeMillis();
		log.trace("%s after ds %s (%2.2f sec fetchtime: %2.2f ft2: %2.2f merg1: %2.2f merge2: %2.2f total: %2.2f)",info,hash.hashCode(),(t3-t2)/1000.0,fetchtime/1000.0,fetchtime2/1000.0,merge1/1000.0,merge2/1000.0,(t3-t1)/1000.0);
	
	}

	/**
	 * A static flag shared by every instance and by update, so setting it changes all later
	 * downsampling.
	 */
	public static boolean NODOWNSAMPLE = false;


}
