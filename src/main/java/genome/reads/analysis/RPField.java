/*
 * Each constant ties a name to a getter and a setter for one RepPairInfo value, plus a
 * sort-direction flag that is true for pval, fc_l and fc_mean and false for fc_u.
 */
package genome.reads.analysis;

import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;

public enum RPField {
	PVAL("pval", r -> r.pval, (r,d) -> r.pval=d,true),
	FCU("fc_u",r -> r.fc_upper, (r,d) -> r.fc_upper=d,false),
	FCL("fc_l",r -> r.fc_lower, (r,d) -> r.fc_lower=d,true),
	FCM("fc_mean",r -> r.fc_mean, (r,d) -> r.fc_mean=d,true);
	
	String name;
	NumUtils.NumberGetter<RepPairInfo,Double> ngetter;
	ObjectGetter.Setter<RepPairInfo,Double> setter;
	boolean sort_dir;
	RPField(String name,NumUtils.NumberGetter<RepPairInfo,Double> ngetter,ObjectGetter.Setter<RepPairInfo,Double> setter,boolean sort_dir) {
		this.name=name;
		this.ngetter=ngetter;
		this.setter=setter;
		this.sort_dir=sort_dir;
	}
}
