/*
 * Filters genes by per-gene numeric maps keyed by category. The constructor turns every category
 * seen in data into a variable named category plus suffix, and turns each requested aggregate into
 * a variable computed over a set of categories. filterGenes combines the filters into one
 * expression over those variables and evaluates it on each gene's map. Missing genes and
 * categories read as value_if_missing.
 */
package genome.reads.analysis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.Expression;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.filter.DVarFilter;
import lmu.utils.filter.VarFilter;
import lmu.utils.tuple.Tuple4;

public class DoubleMapFilter{

	HashMap<String,HashMap<String,Double>> data;
	Vector<Pair<String,ReflectedObject>> getters = new Vector<Pair<String,ReflectedObject>>();
	
	/**
	 * Returns the union of the category keys over all genes.
	 */
	public static HashSet<String> getCategories(HashMap<String,HashMap<String,Double>> data){
		HashSet<String> categories = new HashSet<String>();
		ObjectGetter.apply(data.values(), (_k) -> categories.addAll(_k.keySet()));
		return categories;
	}
	
	public DoubleMapFilter(HashMap<String,HashMap<String,Double>> data, 
			String suffix, double value_if_missing,
			Vector<Tuple4<HashSet<String>,String,NumUtils.AGGREGATE,Double>> aggregates
			// (categories, aggregated_category, aggregate_method, value_if_missing)
			){

		this.data=data;

		HashSet<String> categories = getCategories(data);
		String ssuff = suffix==null? "": suffix;
		for (String s: categories) 
			getters.add(Pair.create(s+ssuff, new <HashMap<String,Double>>ReflectedObject(
					(m)->m==null? value_if_missing: m.getOrDefault(s, value_if_missing))));
		
		// Example: categories {a,b} with default -1 give -1 for a gene whose map has only c, and
		// otherwise the reduction of its a and b values; a gene absent from data gets
		// value_if_missing instead.
		if (aggregates!=null) for (Tuple4<HashSet<String>,String,NumUtils.AGGREGATE,Double> t: aggregates) {
			getters.add(Pair.create(t.get1(),
					new <HashMap<String,Double>>ReflectedObject((m) -> {
						if (m==null) return value_if_missing;
						Vector<Double> vals = ObjectGetter.filter_and_map(m.keySet(), (_s)->t.get0().contains(_s), (_s)->m.get(_s) );
						if (vals.size()==0) return t.get3();
						return NumUtils.reduce(vals, t.get2());
					})
			));
		}
	}
	
	/**
	 * Returns one open filter per variable, in getters order.
	 */
	public Vector<VarFilter> getFilters(String prefix) {
		return ObjectGetter.map(getters, (_p)-> new DVarFilter<Double>(null, _p.getFirst()));
	}

	/**
	 * Null or empty text gives null; the variable order follows getters.
	 */
	public Expression getExpression(String exp) {
		Expression rv = exp==null || exp.length()==0? null: 
			new Expression(exp,
				ObjectGetter.buildMap(getters,(_g)->_g.getFirst(), (_g)->_g.getSecond() ));
		if (rv!=null) rv.setOrder(ObjectGetter.map(getters, (_rpv)->_rpv.getFirst()));
		return rv;
	}

	/**
	 * skipped_genes must not be null when any gene fails.
	 */
	public Vector<String> filterGenes(
			Vector<VarFilter> filters, Vector<String> ingenes,
			Vector<String> skipped_genes) {
		
		Expression exp = getExpression(VarFilter.getFiltAndExp(filters, null));
		Vector<String> accepted = new Vector<String>();
		for (String geneid: ingenes){
			if (!Expression.efilt(exp, data.get(geneid))) {
				skipped_genes.add(geneid); continue;
			}
			accepted.add(geneid);
		}
		return accepted;
	}

}
