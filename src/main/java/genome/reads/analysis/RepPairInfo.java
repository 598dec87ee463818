/*
 * Holds one sample pair's fold-change interval, mean, half-width and p-values, built either from
 * explicit bounds or from a headered row whose columns share a prefix. getExpression compiles
 * filter text over the RepPairVar names, and filter applies it to one instance.
 */
package genome.reads.analysis;

import lmu.utils.Expression;
import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;

public class RepPairInfo {
	UPair<String> samplepair;
	public double fc_lower;
	public double fc_upper;
	public double fc_mean;
	public double pval;
	public double nonsigpval;
	public double reliable_mes_pval;
	public double fc_sd;
	
	public RepPairInfo(){}
	
	public RepPairInfo(double l,double up,double p) {
		fc_lower = l;
		fc_upper = up;
		pval=p;
		// The mean is the interval midpoint and fc_sd its half-width, e.g. bounds 1 and 3 give
		// mean 2 and fc_sd 1.
		fc_mean = 0.5*(l+up);
		fc_sd=Math.abs(up-fc_mean);
	}
	public RepPairInfo(FileUtils.HeaderedReader hr,UPair<String> reppair,String prefix) {
		fc_lower = hr.getDbl(prefix+"fc_lower");
		fc_upper = hr.getDbl(prefix+"fc_upper");
		fc_mean = 0.5*(fc_lower+fc_upper);
		pval = hr.getDbl(prefix+"adjpval");
		fc_sd=Math.abs(fc_upper-fc_mean);
		nonsigpval=hr.getDbl(prefix+"nonsig.adjpval");
		// Takes the smaller of the adjusted p-value and the nonsig.adjpval column.
		reliable_mes_pval=Math.min(pval,nonsigpval);
		samplepair=reppair;
	}
	
	public UPair<String> getSamplePair() {
		return samplepair;
	}
	public String toString() {
		return String.format("%s:[%2.2f - %2.2f pval: %g]",samplepair,fc_lower,fc_upper,pval);
	}
	
	public static Expression getExpression(String exp) {
		// A null or empty expression gives null; otherwise variables bind to the RepPairVar
		// getters in declaration order.
		Expression rv = (exp==null || exp.length() ==0) ? null  : new Expression(exp, ObjectGetter.buildMap(ObjectGetter.toVector(RepPairVar.values()),rpv -> rpv.name,rpv -> rpv.ro));
		if (rv != null)
			rv.setOrder(ObjectGetter.map(RepPairVar.values(), rpv -> rpv.name));
		return rv;
	}
	public static boolean filter(Expression e,RepPairInfo rpi) {
		// e must be non-null, so callers need to check the result of getExpression.
		return e.filterOrdered(rpi);
	}

}
