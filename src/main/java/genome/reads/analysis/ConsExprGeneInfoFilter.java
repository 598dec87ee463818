/*
 * Filters genes for one condition by their replicate FPKM values across mappers. For every mapper
 * in rsi that has the gene, the gene's values for the condition are screened by the fpkm
 * expression. The size of each mapper's surviving list is then tested as num.reps, and the number
 * of lists that pass is tested as num.mapper. The three static filters are shared by every
 * instance.
 */
package genome.reads.analysis;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import lmu.utils.Expression;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.filter.AggrFilter;
import lmu.utils.filter.ClassFilter;
import lmu.utils.filter.DVarFilter;
import lmu.utils.filter.VarFilter;

public class ConsExprGeneInfoFilter {

	/**
	 * Exposes each value as the variable fpkm.
	 */
	static ClassFilter<Double> fpkmFilter = 
	new ClassFilter<Double>( ObjectGetter.toVector(
			Pair.create(new DVarFilter<Double>(null, "fpkm"), (ObjectGetter.MapGetter<Double,Object>)(_d)->_d)
			));
	static AggrFilter<Double,Double> exprRepAggregator
	= new AggrFilter<Double,Double> ((_d)->_d, 
			MapBuilder.build(
			AggrFilter.AggrFunktion.SIZE, Pair.create("num.reps", -1)));
	/**
	 * Maps each replicate list to 1.0, so its size counts lists, that is, mappers.
	 */
	static AggrFilter<Vector<Double>,Double> exprMapperAggregator
	= new AggrFilter<Vector<Double>,Double> ((_d)->1.0, 
			MapBuilder.build(
			AggrFilter.AggrFunktion.SIZE, Pair.create("num.mapper", -1)));

	String condition;
	RNASeqInfo rsi;
	
	public ConsExprGeneInfoFilter(RNASeqInfo rsi, String cond){
		this.rsi=rsi; this.condition=cond;
	}
	/**
	 * Offers an open fpkm filter, a num.reps filter over rep_range and, when mapper_range is
	 * given, a num.mapper filter.
	 */
	public synchronized static Vector<VarFilter> getFilters(String prefix, UPair<Integer> rep_range,
			UPair<Integer> mapper_range){
		
		Vector<VarFilter> rv 
		= ObjectGetter.toVector(new VarFilter[]{
				new DVarFilter<Double>(null, "fpkm"), 
				new VarFilter(null, "num.reps", VarFilter.NUMBEROPERATORS, false,
						StringUtils.getStringRange(rep_range))
		});
		if (mapper_range !=null) {
			rv.add(new VarFilter(null, "num.mapper", VarFilter.NUMBEROPERATORS, false,
					StringUtils.getStringRange(mapper_range)));
		}
		
		return rv;
	}

	/**
	 * Returns the passing genes; rejected ones go to skipped_genes, which must not be null
	 * whenever filtering is done.
	 */
	public Vector<String> filterGenes(Vector<VarFilter> filters,
			Vector<String> ingenes, Vector<String> skipped_genes) {
System.out.printf("filtergenes: %s\n", ObjectGetter.map(filters, (_f)->_f.getFilterExpression()));		
		Expression fpkmE = fpkmFilter.getExpression(filters);
		Expression e = exprRepAggregator.getExpression(filters);
		Expression mapperE = exprMapperAggregator.getExpression(filters);
		// Without an fpkm, replicate or mapper expression no filtering is done and the input list itself
		// is returned.
		if (fpkmE==null && e==null && mapperE==null) return ingenes;

		Vector<String> rv = new Vector<String>();
		for (String g: ingenes){
			Vector<Vector<Double>> gvalues = new Vector<Vector<Double>>();
			for (Map.Entry<String, HashMap<String, GeneFPKMInfo>> m2m: rsi.mapper2fpkminfo.entrySet()){
				HashMap<String, GeneFPKMInfo> m = m2m.getValue();
				GeneFPKMInfo gp = m.get(g); if (gp==null) continue;
				Vector<Double> fv = ObjectGetter.filter(gp.cond2infos.get(condition), (_d)->fpkmFilter.filter(fpkmE, _d));
				// A list emptied by the fpkm filter is still added and is left to the num.reps
				// test.
				gvalues.add(fv);
			}
			// Genes found in no mapper are skipped.
			if (gvalues==null || gvalues.size()==0) { skipped_genes.add(g); continue; }
			Vector<Vector<Double>> repFiltered = ObjectGetter.filter(gvalues, (_v) -> exprRepAggregator.filter(e,_v));
			// The gene passes when the number of lists that met num.reps satisfies num.mapper.
			if (mapperE==null &&repFiltered.size()==0 || !exprMapperAggregator.filter(mapperE, repFiltered)) { skipped_genes.add(g); continue;}
			rv.add(g);
		}
		return rv;
	}
	
	
	
	
	
}
