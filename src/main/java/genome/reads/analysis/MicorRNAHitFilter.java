/*
 * Filters genes by the p-values of their miRNA hits; data maps each gene to p-values keyed by
 * miRNA name. The constructor builds an "any p.value" getter plus one getter per miRNA seen in any
 * gene. filterGenes joins the filters into an Expression over these getters and evaluates it on
 * each gene's map.
 */
package genome.reads.analysis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.Expression;
import lmu.utils.NumUtils;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.filter.DVarFilter;
import lmu.utils.filter.VarFilter;

import static lmu.utils.ObjectGetter.apply;
import static lmu.utils.ObjectGetter.buildMap;
import static lmu.utils.ObjectGetter.map;
import static lmu.utils.ObjectGetter.toVector;

public class MicorRNAHitFilter {
	HashMap<String,HashMap<String,Double>> data;
	String cond1;
	String cond2;
	Vector<Pair<String,ReflectedObject>> getters;
	
	public MicorRNAHitFilter(HashMap<String,HashMap<String, Double>> data) {
		super();
		this.data = data;
		HashSet<String> mirnames=new HashSet<String>();
		apply(data.values(),k->mirnames.addAll(k.keySet()));
		// A gene with no map reads 1.0 for every getter, and a miRNA absent from a gene's map also
		// reads 1.0.
		getters=toVector(
				Pair.create("any p.value" ,new <HashMap<String, Double>>ReflectedObject(m->m==null?1.0:NumUtils.min(m.values())))
				);
		for(String s:mirnames) {
			getters.add(Pair.create(s+" p.value",new <HashMap<String, Double>>ReflectedObject(m->m==null?1:m.getOrDefault(s, 1.0))));
		}
	}
	public Vector<VarFilter> getFilters(String prefix) {
		return map(getters,p->new DVarFilter<>(null,p.getFirst()));
	}
	public Expression getExpression(String exp) {
		// Null or empty text yields no expression; otherwise getter names become variables,
		// ordered as the getters.
		Expression rv=exp!=null && exp.length()!=0?new Expression(exp,buildMap(getters,g->g.getFirst(),g->g.getSecond())):null;
		if(rv==null) return null;
		rv.setOrder(map(getters,rpv->rpv.getFirst()));
	   return rv;  
	}
		
	/**
	 * Rejected ids are appended to the caller's skipped_genes; accepted ids are returned in input
	 * order.
	 */
	public Vector<String> filterGenes(Vector<VarFilter> filters,Vector<String> ingenes,Vector<String> skipped_genes) {
		Expression exp=getExpression(VarFilter.getFiltAndExp(filters,null));
		Vector<String> accepted=new Vector<String>();
		for(String geneid:ingenes) {
			if(!Expression.efilt(exp, data.get(geneid)))  { skipped_genes.add(geneid);continue;}
			accepted.add(geneid);
		}
		return accepted;
	}	
}
