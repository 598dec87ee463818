/*
 * Filters gene ids by their states in one named time course. Each state position gets a filter
 * allowing == or !=, and the filters are combined into a ClassFilter that tests a gene's state
 * tuple per mapper. Genes then also pass a count-of-mappers test. Callers take the filter objects
 * from getFilters and hand them to filterGenes.
 */
package genome.reads.analysis;

import java.util.HashMap;
import java.util.Vector;

import lmu.utils.Expression;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.StringUtils;
import lmu.utils.Tuple;
import lmu.utils.UPair;
import lmu.utils.filter.AggrFilter;
import lmu.utils.filter.ClassFilter;
import lmu.utils.filter.VarFilter;

public class TimeCourseFilter {
	static Vector<String> EQOPERATORS = ObjectGetter.toVector("==","!=");
	String tcname;
	RNASeqInfo rsi;
	Vector<String> states;
	ClassFilter<Tuple> stateFilter=null;
	Vector<VarFilter> varfilter = new Vector<VarFilter>();
	/**
	 * Each hit maps to 1.0 and is aggregated with SIZE under the name num.mapper, so the test is
	 * on how many mappers passed.
	 */
	static AggrFilter<Vector<Double>,Double> exprMapperAggregator = new AggrFilter<Vector<Double>,Double>(_d -> 1.0,
			MapBuilder.build(AggrFilter.AggrFunktion.SIZE, Pair.create("num.mapper",-1)));
	
	public TimeCourseFilter(RNASeqInfo rsi, String tcname) {
		this.rsi = rsi;
		this.tcname = tcname;
		states = rsi.timecourses.get(tcname);
		Vector<String> names = ObjectGetter.map(rsi.ftable,_e -> _e.name);

		Vector<Pair<VarFilter,ObjectGetter.MapGetter<Tuple,Object>>> filters = new Vector<Pair<VarFilter,ObjectGetter.MapGetter<Tuple,Object>>> ();
		for (int i=0;i<states.size();i++) {
			final int idx = i;
			// One filter per state index; its getter reads the tuple element at vf.getObj(), which
			// is that index.
			VarFilter<Integer> vf = new VarFilter<Integer>(idx,states.get(i),EQOPERATORS,false,true,names);
			varfilter.add(vf);
			filters.add(Pair.create(vf,(ObjectGetter.MapGetter<Tuple,Object>) _t -> _t.getAsString(vf.getObj().intValue())));
		}
		stateFilter = new ClassFilter<Tuple>(filters);
	}

	public Vector<VarFilter> getFilters(String prefix, UPair<Integer> mapper_range) {
		Vector<VarFilter> rv = new Vector<VarFilter>();
		rv.addAll(varfilter);
		// A null mapper_range adds no mapper-count filter.
		if (mapper_range!=null) {
			rv.add(new VarFilter(null,"num.mapper",VarFilter.NUMBEROPERATORS,false,StringUtils.getStringRange(mapper_range)));
		}
		return rv;
	}

	public Vector<String> filterGenes(Vector<VarFilter> filters, Vector<String> ingenes,Vector<String> skipped_genes) {
		System.out.printf("filtergenes: %s\n", ObjectGetter.map(filters, _f -> _f.getFilterExpression()));
		Expression stateE = stateFilter.getExpression(filters);
		Expression mapperE = exprMapperAggregator.getExpression(filters);
		// With neither expression built, the input list is returned as is and skipped_genes is
		// left untouched.
		if (stateE == null && mapperE ==null)
			return ingenes;
		Vector<String> rv = new Vector<String> ();
		GeneTimeCourseInfo gtci=null;
		Tuple t=null;
		for (String g : ingenes) {
			Vector<Tuple> hits = new Vector<Tuple>();
			// A mapper is a hit when its map holds the gene, the gene has a tuple for this time
			// course, and the tuple passes the state expression. Genes with no hits, or failing
			// the mapper count, go to skipped_genes. The rest keep input order.
			for (String mapper : rsi.mapper2fuzzytcmap.keySet()) {
				HashMap<String,GeneTimeCourseInfo> m = rsi.mapper2fuzzytcmap.get(mapper);
				if (m==null)
					continue;
				gtci = m.get(g);
				if (gtci==null)
					continue;
				t = gtci.tc2key.get(tcname);
				if (t==null)
					continue;
				if (!stateFilter.filter(stateE, t))
					continue;
				hits.add(t);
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
