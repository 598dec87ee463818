/*
 * Names RepPairInfo values for filter expressions, each wrapped as a ReflectedObject.
 */
package genome.reads.analysis;

import lmu.utils.ObjectGetter;
import lmu.utils.ReflectedObject;

public enum RepPairVar {
		PVAL("pval", r-> r.pval),
		FC_LOWER("fc_l", r -> r.fc_lower),
		FC_UPPER("fc_u",  r-> r.fc_upper),
		FC_MEAN("fc_mean",  r-> r.fc_mean),
		FC_SD("fc_sd",  r-> r.fc_sd),
		/**
		 * This is 0 when the interval touches or crosses zero, and otherwise the distance of the
		 * nearest bound from zero, e.g. [-3,-1] gives 1.
		 */
		ABS_CONS_FC("abs.cons.fc", r-> ((r.fc_lower*r.fc_upper <=0) ? 0.0 : ((r.fc_lower>0) ? r.fc_lower: -r.fc_upper)));
		
	String name;
	ReflectedObject ro;
	
	RepPairVar(String name,ObjectGetter.MapGetter<RepPairInfo,Double> val_getter) {
		this.name=name;
		this.ro=new <RepPairInfo>ReflectedObject(b -> val_getter.get(b));
	}
}
