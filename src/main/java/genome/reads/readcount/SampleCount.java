/*
 * Holds count values for one labelled sample, keyed by mapper and then by a pair of count-type
 * string and downsampling type, and returns 0.0 for any mapper or key it lacks.
 */
package genome.reads.readcount;

import java.util.HashMap;

import lmu.utils.Pair;

public class SampleCount {
	String sample_label;
	HashMap<String, // mapper
		HashMap<Pair<String,DownSampleType.DSTYPE>,Double>> mapper2counttype2count = new HashMap<>();
	
	public SampleCount (String label ) {
		this.sample_label = label;
		
	}
	/**
	 * The key string is COUNTER.OWN followed by the count type, so only counts stored under that
	 * prefix are found.
	 */
	public double getCount (String mapper, DownSampleType.CountType ct, DownSampleType.DSTYPE dstype ) {
		return getCount(mapper, DownSampleType.COUNTER.OWN+""+ct,dstype);
	}
	public double getCount (String mapper, String ctype, DownSampleType.DSTYPE dstype ) {
		HashMap<Pair<String,DownSampleType.DSTYPE>,Double> m = mapper2counttype2count.get(mapper);
		if (m==null) return 0.0;
		return m.getOrDefault(Pair.create(ctype, dstype),0.0);
		
	}

}
