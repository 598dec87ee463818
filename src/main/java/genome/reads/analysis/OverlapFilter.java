/*
 * Filters gene ids by their annotation overlaps. The constructor keeps a map from gene id to
 * overlaps and defines six named getters on each overlap, each flagged as integer or double.
 * getFilters turns these names, plus the aggregate "num.overlapping", into VarFilters. filterGenes
 * splits the filters into a per-overlap expression and an aggregate expression, keeps the genes
 * that pass and adds the rest to the caller's skipped_genes list.
 */
package genome.reads.analysis;

import genome.NoncodingAnnotations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.Expression;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.UPair;
import lmu.utils.filter.AggrFilter;
import lmu.utils.filter.DVarFilter;
import lmu.utils.filter.IVarFilter;
import lmu.utils.filter.VarFilter;
import lmu.utils.tuple.Tuple3;

public class OverlapFilter {
	UPair<String> condpair;
	/**
	 * The SIZE aggregation counts the overlaps handed to it and exposes that count to filters as
	 * "num.overlapping".
	 */
	static AggrFilter<Vector<NoncodingAnnotations.IsoformOverlap>, Double> ovAggregator = new AggrFilter<>(d -> 1.0, MapBuilder.build(AggrFilter.AggrFunktion.SIZE, Pair.create("num.overlapping", -1)));
	
	/**
	 * Each entry holds a variable name, whether it is integer-valued, and the getter that reads it
	 * from an IsoformOverlap.
	 */
	Vector<Tuple3<String,Boolean,ReflectedObject>> getters;
	HashSet<String> nonaggrFilters = null;
	HashSet<String> aggrFilters = null;

	HashMap<String,Vector<NoncodingAnnotations.IsoformOverlap>> data;
	public OverlapFilter(HashMap<String,Vector<NoncodingAnnotations.IsoformOverlap>> annot_overlaps) {
		data = annot_overlaps;
		getters = ObjectGetter.toVector(
				Tuple3.create("tr_ov", true, new <NoncodingAnnotations.IsoformOverlap>ReflectedObject(bi -> bi.tr_ov)),
				Tuple3.create("min_tr_ovp", false,new <NoncodingAnnotations.IsoformOverlap>ReflectedObject(bi -> bi.min_tr_ovp)),
				Tuple3.create("max_tr_ovp",false, new <NoncodingAnnotations.IsoformOverlap>ReflectedObject(bi -> bi.max_tr_ovp)),
				Tuple3.create("region_ov",true, new <NoncodingAnnotations.IsoformOverlap>ReflectedObject(bi -> bi.region_ov)),
				Tuple3.create("min_region_ovp", false,new <NoncodingAnnotations.IsoformOverlap>ReflectedObject(bi -> bi.min_region_ovp)),
				Tuple3.create("max_region_ovp", false,new <NoncodingAnnotations.IsoformOverlap>ReflectedObject(bi -> bi.max_region_ovp)));
		
		// These names are used in filterGenes to tell which filters apply to single overlaps
		// rather than to the aggregate.
		nonaggrFilters = ObjectGetter.mapToSet(getters, p -> p.getFirst());
		aggrFilters = ObjectGetter.toSet(new String[] {"num.overlapping"});
	}
	
	
	/**
	 * init the filters: an integer or double filter per overlap getter, plus one integer filter per aggregate filter.
	 */
	public Vector<VarFilter> getFilters(String prefix) {
		// An integer flag gives an IVarFilter and otherwise a DVarFilter, e.g. "tr_ov" gets an
		// integer filter and "min_tr_ovp" a double one.
		Vector<VarFilter> rv = 
				ObjectGetter.map(getters, t -> (  t.get1() ? new IVarFilter<>(null,t.get0()): new DVarFilter<>(null,t.get0())));
		rv.addAll(ObjectGetter.map(aggrFilters, s -> new IVarFilter<>(null,s)));
		return rv;
		
	}
	public Expression getExpression(String exp) {
		// A null or empty expression gives null; otherwise the variable names are bound to the
		// getters, and the variable order follows the getters list.
		Expression rv = (exp==null || exp.length() ==0) ? null  : new Expression(exp, ObjectGetter.buildMap(getters, g -> g.get0(), g -> g.get2()));
		if (rv != null)
			rv.setOrder(ObjectGetter.map(getters, t -> t.get0()));
		return rv;
	}
	
	public Vector<String> filterGenes(Vector<VarFilter> filters,Vector<String> ingenes,Vector<String> skipped_genes) {
		// Only filters whose names are in nonaggrFilters go into the per-overlap expression.
		Expression ovExpr = getExpression(VarFilter.getFiltAndExp(filters, nonaggrFilters));
		
		Expression aggrExp = ovAggregator.getExpression(filters);
		Vector<NoncodingAnnotations.IsoformOverlap> EMPTY = new Vector<>();
		Vector<String> accepted = new Vector<>();
		for (String geneid: ingenes) {
			// A gene without an entry is judged on an empty overlap list, so the aggregate filter
			// still decides whether it is kept.
			Vector<NoncodingAnnotations.IsoformOverlap> v = data.getOrDefault(geneid,EMPTY);
			if (!ovAggregator.filter(aggrExp,Expression.efilt( ovExpr, v))) {
				// Rejected genes are added to the list the caller passed in, while accepted ones
				// are returned.
				skipped_genes.add(geneid);
				continue;
			}
			accepted.add(geneid);
		}
		return accepted;
	}
}
