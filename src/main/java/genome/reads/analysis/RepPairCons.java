/*
 * Summarizes a list of replicate-pair results: the widest fold-change interval (lowest lower
 * bound, highest upper bound), the largest p-value, and the largest distance between any two
 * pairs' intervals.
 */
package genome.reads.analysis;

import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.Region1D;

public class RepPairCons {
	double fc_lower;
	double fc_upper;
	double maxfcdist = 0.0;
	double maxpval;
	double onesidefc=0.0;

	public RepPairCons(Vector<RepPairInfo> v) {
		maxpval = NumUtils.max(v,r -> r.pval);
		fc_lower = NumUtils.min(v,r-> r.fc_lower);
		fc_upper = NumUtils.max(v,r-> r.fc_upper);
		// This is 0 when the interval crosses zero, and otherwise the bound nearest zero, e.g.
		// [-3,-1] gives -1 and [0.5,2] gives 0.5.
		onesidefc = (fc_lower*fc_upper < 0 ? 0.0 : (fc_lower < 0 ? fc_upper : fc_lower));
		// Visits each unordered pair once; with fewer than two entries maxfcdist stays 0.
		for(int i= 0; i < v.size(); i++) {
			for (int j = i+1; j < v.size(); j++) {
				RepPairInfo r1 = v.get(i);
				RepPairInfo r2 = v.get(j);
				double d = Region1D.getDistanceD(r1.fc_lower, r1.fc_upper,r2.fc_lower, r2.fc_upper);
				maxfcdist = Math.max(maxfcdist, d);				
			}
		}
	}
	public String  toString() {
		return String.format("[%2.2f - %2.2f %g] maxd: %2.2f", fc_lower,fc_upper,maxpval,maxfcdist);
	}
	
}
