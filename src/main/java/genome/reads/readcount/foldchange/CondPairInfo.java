/*
 * Collects per-object replicate values for one pair of conditions and turns them into p-values
 * looked up by object. Each addValues call gives an object a position, and obj2pos maps the object
 * to that position in the computed p-value vectors. getLogPvals computes its vector once and
 * caches it, so every addValues call must come before the first call. setAdjPvals must supply a
 * vector in the same insertion order before getAdjP is called for a known object.
 */
package genome.reads.readcount.foldchange;

import java.util.HashMap;
import java.util.Vector;

import lmu.utils.ObjectGetter;

public class CondPairInfo<A> {
	String cond1,cond2;
	Vector<A> v=new Vector<A>();
	Vector<String> headers1=new Vector<String>();
	Vector<String> headers2=new Vector<String>();
	Vector<Double> sizes1=new Vector<Double>();
	Vector<Double> sizes2=new Vector<Double>();
	Vector<Vector<Vector<Double>>> values=new Vector<Vector<Vector<Double>>>();
	double corr_pval=1;
	public Vector<Double> pvals;
	public Vector<Double> adj_pvals;
	HashMap<A,Integer> obj2pos = new HashMap<A,Integer>();
	/**
	 * A duplicate object points obj2pos at its newest position, but its older entry stays in
	 * values.
	 */
	public void addValues(final A me,Vector<Double> c1, Vector<Double> c2) {
		obj2pos.put(me,v.size());
		v.add(me);
		Vector<Vector<Double>> vv = new Vector<Vector<Double>>();
		vv.add(c1);
		vv.add(c2);
		values.add(vv);
	}
	public Double getAdjP(final A me) {
		Integer pos = obj2pos.get(me);
		if (pos==null) return null;
		return adj_pvals.get(pos);
	}
	public Double getLogP(final A me) {
		Integer pos = obj2pos.get(me);
		if (pos==null) return null;
		return getLogPvals().get(pos);
	}
	public void setAdjPvals(Vector<Double> v) {
		this.adj_pvals=v;
	}
	/**
	 * Later calls return the cached vector even if values grew after the first call.
	 */
	public Vector<Double> getLogPvals() {
		if (pvals!=null) {
			return pvals;
		}
		// without at least two replicates per condition no consistency p-value can be computed
		if (sizes1.size()<2 || sizes2.size()<2) {
			// This is one 0.0 per added object, so 10^0 = 1 for callers that exponentiate.
			return pvals = ObjectGetter.map(values, x->0.0);
		}
		System.err.printf("sizes: %d, %d\nheaders1: %s\nheaders2: %s\n",sizes1.size(),sizes2.size(),headers1,headers2);
		CalcReplicateConsistencyPvalue pc = new CalcReplicateConsistencyPvalue(ObjectGetter.toVector(sizes1,sizes2),values);
		pvals=pc.getLogPValues();
		return pvals;
	}
}
