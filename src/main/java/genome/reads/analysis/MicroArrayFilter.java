/*
 * Filters genes by their microarray probe results. It first tests per-probe conditions on each
 * condition's detection counts, pval and fc. It then tests an aggregate condition on "num.probes",
 * the count of probes that passed.
 */
package genome.reads.analysis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.Expression;
import lmu.utils.MapBuilder;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.filter.AggrFilter;
import lmu.utils.filter.DVarFilter;
import lmu.utils.filter.IVarFilter;
import lmu.utils.filter.VarFilter;

import static lmu.utils.Expression.efilt;
import static lmu.utils.ObjectGetter.buildMap;
import static lmu.utils.ObjectGetter.csize;
import static lmu.utils.ObjectGetter.map;
import static lmu.utils.ObjectGetter.toSet;
import static lmu.utils.ObjectGetter.toVector;

public class MicroArrayFilter {
	/**
	 * Shared by all instances; its SIZE aggregation exposes the number of probes it is given under
	 * the name "num.probes".
	 */
	static AggrFilter<Vector<MicroarrayProbeDiffResult>,Double> probeAggregator=new AggrFilter<>(d->1.0,MapBuilder.build(AggrFilter.AggrFunktion.SIZE,Pair.create("num.probes", -1)));
	HashMap<String,Vector<MicroarrayProbeDiffResult>> data;
	String cond1;
	String cond2;
	Vector<Pair<String,ReflectedObject>> getters;

	public MicroArrayFilter(HashMap<String,Vector<MicroarrayProbeDiffResult>> data,String cond1,String cond2) {
		super();
		this.data = data;this.cond1=cond1;this.cond2=cond2;
		getters=toVector(
				Pair.create(cond1+".num_detected" ,new <MicroarrayProbeDiffResult>ReflectedObject(ma->ma.cond1_ndetected)),
				Pair.create(cond2+".num_detected" ,new <MicroarrayProbeDiffResult>ReflectedObject(ma->ma.cond2_ndetected)),
				Pair.create( "pval" ,new <MicroarrayProbeDiffResult>ReflectedObject(ma->ma.pval)),
				Pair.create( "fc" ,new <MicroarrayProbeDiffResult>ReflectedObject(ma->ma.fc))
				);
		nonaggrFilters=toSet(new String[]{cond1+".num_detected",cond2+".num_detected","pval","fc"});
		aggrFilters=toSet(new String[] {"num.probes"});
	}
	HashSet<String> nonaggrFilters=null;
	HashSet<String> aggrFilters =null;
		
	public Vector<VarFilter> getFilters(String prefix) {
		Vector<VarFilter> rv=new Vector<>();
		rv.add(new IVarFilter(0,cond1+".num_detected"));
		rv.add(new IVarFilter(1,cond2+".num_detected"));
		rv.add(new DVarFilter(null,"pval"));
		rv.add(new DVarFilter(null,"fc"));
		rv.add(new IVarFilter(null,"num.probes"));
		return rv;
	}
	public Expression getExpression(String exp) {
		Expression rv=exp!=null && exp.length()!=0?new Expression(exp,buildMap(getters,g->g.getFirst(),g->g.getSecond())):null;
		if(rv==null) return null;
		rv.setOrder(map(getters,rpv->rpv.getFirst()));
	   return rv;  
	}
	
	public Vector<String> filterGenes(Vector<VarFilter> filters,Vector<String> ingenes,Vector<String> skipped_genes) {
		
		// Only filters named in nonaggrFilters enter the per-probe expression, while
		// probeAggregator builds the aggregate expression from the same filter list.
		Expression probExp=getExpression(VarFilter.getFiltAndExp(filters,nonaggrFilters));
		Expression aggrExp=probeAggregator.getExpression(filters);
		
		Vector<String> accepted=new Vector<String>();
		for(String geneid:ingenes) {
			Vector<MicroarrayProbeDiffResult> v=data.get(geneid);
			Vector<MicroarrayProbeDiffResult> fv=v==null?null:efilt(probExp,v);
			System.out.printf("geneid %s v: %s filt: %s fv; %d\n", geneid, v,efilt(probExp, v),csize(fv));
			// Since && binds tighter than ||, a gene is skipped when it has no data, when no
			// aggregate condition exists and no probe passed, or when the aggregate test fails.
			// With three probes of which one passes, num.probes is tested as 1.
			if(fv==null || aggrExp==null && fv.size()==0 || !probeAggregator.filter(aggrExp, fv))  { skipped_genes.add(geneid);continue;}
			accepted.add(geneid);
		}
		return accepted;
	}
}
