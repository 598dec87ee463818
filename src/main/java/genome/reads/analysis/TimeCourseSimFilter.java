/*
 * Filters gene ids like TimeCourseFilter, but on pairwise comparison values instead of states.
 * Each pair in rsi.tcdiffs gets one DVarFilter that reads the gene's value for that pair from
 * tcpair2ds, and the filters are combined into a ClassFilter applied to whole GeneTimeCourseInfo
 * objects. A count-of-mappers aggregate then decides which genes are kept.
 */
package genome.reads.analysis;

import java.util.HashMap;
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

public class TimeCourseSimFilter {
	String tcname;
	RNASeqInfo rsi;
	Vector<String> states;
	ClassFilter<GeneTimeCourseInfo> simfilter=null;
	/**
	 * Counts passing mappers: each hit maps to 1.0 and SIZE is taken under the name num.mapper.
	 */
	static AggrFilter<Vector<Double>,Double> exprMapperAggregator = new AggrFilter<Vector<Double>,Double>(_d -> 1.0,
			MapBuilder.build(AggrFilter.AggrFunktion.SIZE, Pair.create("num.mapper",-1)));
	Vector<VarFilter> varfilters = null;
	
	public TimeCourseSimFilter(RNASeqInfo rsi) {
		this.rsi = rsi;
		states = rsi.timecourses.get(tcname);
		Vector<String> names = ObjectGetter.map(rsi.ftable,_e -> _e.name);

		Vector<Pair<VarFilter,ObjectGetter.MapGetter<GeneTimeCourseInfo,Object>>> filters
		    	= new Vector<Pair<VarFilter,ObjectGetter.MapGetter<GeneTimeCourseInfo,Object>>> ();
		for (UPair<String> up : rsi.tcdiffs) {
				// Each filter is labelled "first vs second", and its getter looks up the gene's
				// value stored for exactly this pair.
				filters.add(Pair.create(new DVarFilter<>(up,String.format("%s vs %s",up.getFirst(),up.getSecond())),
						(ObjectGetter.MapGetter<GeneTimeCourseInfo,Object>) _t -> _t.tcpair2ds.get(up)));
		}
		// getFilters hands out these same filter objects, in the order given to the ClassFilter.
		varfilters = ObjectGetter.map(filters,_p -> _p.getFirst());
		simfilter = new ClassFilter<GeneTimeCourseInfo>(filters);
	}

	public Vector<VarFilter> getFilters(String prefix, UPair<Integer> mapper_range) {
		Vector<VarFilter> rv = new Vector<VarFilter>();
		rv.addAll(varfilters);
		if (mapper_range!=null) {
			rv.add(new VarFilter(null,"num.mapper",VarFilter.NUMBEROPERATORS,false,
									StringUtils.getStringRange(mapper_range)));
		}
		return rv;
	}

	public Vector<String> filterGenes(Vector<VarFilter> filters, Vector<String> ingenes, Vector<String> skipped_genes) {
		System.out.printf("filtergenes: %s\n", ObjectGetter.map(filters,_f->_f.getFilterExpression()));
		Expression simE = simfilter.getExpression(filters);
		Expression mapperE = exprMapperAggregator.getExpression(filters);
		// When neither expression is built, every input gene is returned and none is skipped.
		if (simE == null && mapperE ==null)
			return ingenes;
		Vector<String> rv = new Vector<String> ();
		GeneTimeCourseInfo gtci=null;
		for (String g : ingenes) {
			Vector<GeneTimeCourseInfo> hits = new Vector<GeneTimeCourseInfo>();
			// A mapper is a hit when its map holds the gene and that gene's info passes the
			// comparison expression. Genes without hits, or failing the mapper count, go to
			// skipped_genes.
			for (String mapper : rsi.mapper2fuzzytcmap.keySet()) {
				HashMap<String,GeneTimeCourseInfo> m = rsi.mapper2fuzzytcmap.get(mapper);
				if (m==null)
					continue;
				gtci = m.get(g);
				if (gtci==null)
					continue;
				if (!simfilter.filter(simE, gtci))
					continue;
				hits.add(gtci);
			}
			if (hits.size()==0) {
				skipped_genes.add(g);
				continue;
			}
			if (!exprMapperAggregator.filter(mapperE, hits)){
				skipped_genes.add(g);
				continue;
			}
			rv.add(g);
		}
		return rv;
	}

}
