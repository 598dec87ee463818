/*
 * Selects genes whose differential fold-change evidence between the two conditions of condpair
 * holds up under user filters at three levels. getFilters offers the variables, and filterGenes
 * splits the chosen filters by the key sets below into a replicate-pair expression, unmatched and
 * matched summary expressions, and a mapper-count expression. For each gene and each mapper in
 * rsi, the replicate pairs are filtered and then summarised as a RepInfoSummary, whose fold-change
 * ranges and replicate count are tested. The mappers that survive are counted, and that count is
 * tested last. A null expression at any level lets everything through.
 */
package genome.reads.analysis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lmu.utils.CombinationIterator;
import lmu.utils.Expression;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.SetInfo;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.filter.DVarFilter;
import lmu.utils.filter.VarFilter;

public class ConsDiffGeneInfoFilter {

	/**
	 * Key into rsi.condpair2mapper2fc.
	 */
	UPair<String> condpair;
	RNASeqInfo rsi;
	
	/**
	 * When non-null, a replicate pair counts as matched only if both of its samples map to the
	 * same id, and matched.* filters are offered.
	 */
	ObjectGetter.MapGetter<String,String> sample2id = null;
	static final String MATCHED_PREFIX = "matched.";
	
	public ConsDiffGeneInfoFilter(RNASeqInfo rsi, UPair<String> condpair, ObjectGetter.MapGetter<String,String> sample2id){
		this.rsi=rsi;
		this.condpair = condpair;
		this.sample2id = sample2id;
	}
	
	/**
	 * Exposes a RepInfoSummary as named numbers for expressions: the bounds of the upper and lower
	 * fold-change ranges, and min_rep as a double.
	 */
	enum RepInfoSummaryVar{
		MIN_FC_UP("minFcUp", (_r) -> _r.fcUpper.getFirst()),
		MAX_FC_UP("maxFcUp", (_r) -> _r.fcUpper.getSecond()),
		MIN_FC_DN("minFcDn", (_r) -> _r.fcLower.getFirst()), 
		MAX_FC_DN("maxFcDn", (_r) -> _r.fcLower.getSecond()), 
		NUM_REP("nrep", (_r) -> _r.min_rep + 0.0);
		
		String name;
		ReflectedObject ro;
		RepInfoSummaryVar(String name, ObjectGetter.MapGetter<RepInfoSummary,Double> val_getter){
			this.name=name;
			ro= new <RepInfoSummary>ReflectedObject((_b) -> val_getter.get(_b));
		}
	}
	
	/**
	 * Records which mappers passed the replicate and summary filters for one gene; nmapper is the
	 * vector size, so a mapper listed twice counts twice while mappers holds it once.
	 */
	static class MapperInfoSummary{
		int nmapper; HashSet<String> mappers;
		MapperInfoSummary(Vector<Pair<String,RepInfoSummary>> v){
			mappers = ObjectGetter.mapToSet(v, (_p) -> _p.getFirst());
			nmapper = v.size();
		}
		/**
		 * Builds an expression over the single variable nmapper; null or empty text yields null,
		 * which efilt treats as no constraint.
		 */
		public static Expression getExpression(String exp) {
			if (exp==null || exp.length()==0) return null;
			HashMap<String, ReflectedObject> varmap =  MapBuilder.build(
					NMAPPER_VAR, new <MapperInfoSummary>ReflectedObject((_ri) -> _ri.nmapper));
			Expression e = new Expression(exp, varmap);
			e.setOrder(NMAPPER_VAR);
			return e;
		}
		

	}
	
	/**
	 * Fold-change envelope of a gene's replicate pairs for one mapper: fcLower holds the smallest
	 * and largest fc_lower, fcUpper does the same for fc_upper, and min_rep holds the replicate
	 * count found by filter. fcLower stays null when nothing was kept, and eval then rejects.
	 */
	public static class RepInfoSummary{
		
		String gene;
		UPair<Double> fcLower, fcUpper;
		
		/**
		 * Merges the given summaries that have a range into the widest envelope, so fcLower
		 * (0.5,1.2) and (0.7,1.5) give (0.5,1.5); min_rep stays 0 here. Only if none qualifies are
		 * the ranges computed from v, without replicate filtering.
		 */
		public RepInfoSummary(Vector<RepPairInfo> v, RepInfoSummary... tojoin) {
			Vector<RepInfoSummary> rv = ObjectGetter.filter(tojoin, (_r) -> _r!=null && _r.fcLower!=null);
			if (rv.size()==0) {
				setFC(v);
				return;
			}
			fcLower = UPair.createU(NumUtils.min(rv, (_r) -> _r.fcLower.getFirst()),
					NumUtils.max(rv, (_r) -> _r.fcLower.getSecond()));
			fcUpper = UPair.createU(NumUtils.min(rv, (_r) -> _r.fcUpper.getFirst()),
					NumUtils.max(rv, (_r) -> _r.fcUpper.getSecond()));
			
		}
		
		public RepInfoSummary(String gene, Vector<RepPairInfo> v){
			this(gene, v, (ObjectGetter.MapGetter<String,String>)null);
		}
		
		/**
		 * Returns the text after the last dot, so "ctrl.r2" gives "r2"; a name without a dot is
		 * returned whole.
		 */
		static String getRepId(String s) {
			int idx = s.lastIndexOf('.');
			if (idx<0) return s;
			return s.substring(idx+1);
		}
		
		/**
		 * Set by filter; 0 until then.
		 */
		public int min_rep = 0;
		
		/**
		 * Keeps the replicate pairs that form a consistent set and records its size in min_rep.
		 * With sample2id, a pair is kept when both samples map to the same id. Without it, every
		 * non-empty subset of first samples is tried, largest first, and each is scored by the
		 * smaller of its size and the number of second samples paired with all its members; the
		 * best subset and those shared second samples then select the pairs.
		 */
		Vector<RepPairInfo> filter(Vector<RepPairInfo> v, 
				ObjectGetter.MapGetter<String,String> sample2id){
			
			Vector<String> s1 = ObjectGetter.toVector(ObjectGetter.mapToSet(v, (_rpi)-> _rpi.samplepair.getFirst()));
			HashMap<String,Vector<RepPairInfo>> s12rpi = new HashMap<String,Vector<RepPairInfo>>();
			// Groups the pairs by their first sample for the subset search.
			for (RepPairInfo r: v) MapBuilder.updateV(s12rpi, r.samplepair.getFirst(), r);
			
			if (sample2id!=null) {
				HashMap<String,String> s1names = ObjectGetter.buildMap(s1, (_s) -> sample2id.get(_s));
				Vector<String> s2 = ObjectGetter.toVector(ObjectGetter.mapToSet(v, (_rpi)-> _rpi.samplepair.getSecond()));
				HashMap<String,String> s2names = ObjectGetter.buildMap(s2, (_s) -> sample2id.get(_s));
System.out.printf("\n\ngene: %s\n", gene);
System.out.printf("s1names: %s check: %s\n", s1names, ObjectGetter.mapToSet(v, (_rpi)-> _rpi.samplepair.getFirst()));				
System.out.printf("s2names: %s check: %s\n", s2names, ObjectGetter.mapToSet(v, (_rpi)-> _rpi.samplepair.getSecond()));
				// The two sides fall back to different defaults, so two unmapped samples never
				// count as a match.
				Vector<RepPairInfo> rv = ObjectGetter.filter(v, (_rpi) -> s1names.getOrDefault(_rpi.samplepair.getFirst(),"xXxxX")
						.equals(
						s2names.getOrDefault(_rpi.samplepair.getSecond(), "yYyyY")));
System.out.printf("matched check: %s\n", rv);
				// Here min_rep is the number of matched pairs, not of samples.
				min_rep = rv.size();
				return rv;
			}
			
			Set<String> s1set = null, s2set=null;
			// Enumerates every subset of size 1 to n, which grows as 2^n with the number of first
			// samples.
			CombinationIterator<String> ci = new CombinationIterator<String>(s1, 1, s1.size());
			Vector<Vector<String>> vars = ObjectGetter.toSortedVector(ci.getDataIterator(),
					(_v)->_v.size(), false);
			for (Vector<String> s: vars) {
				// Subsets come sorted largest first, so once the size cannot beat min_rep, no
				// later subset can.
				if (s.size()<=min_rep) break;
				HashMap<String, HashSet<String>> c = new HashMap<String, HashSet<String>>();
				for (String r1: s)
					for (RepPairInfo r: s12rpi.get(r1))
						MapBuilder.update(c, r1, r.samplepair.getSecond());
				// Collects the second samples paired with every member. Example: for pairs A-X,
				// A-Y and B-X, subset {A,B} shares {X}, giving nclust 1; then {A} has size 1,
				// which is not above min_rep, so the loop stops and A-X and B-X are kept.
				Set<String> common = SetInfo.intersect(ObjectGetter.convert(c.values()));
				int nclust = Math.min(s.size(), common.size());
				// On a tie, the earlier, larger subset is kept.
				if (min_rep>=nclust) continue;
				min_rep = nclust;
				s1set=ObjectGetter.toSet(s);
				s2set=common;
			}
			// No subset shared any second sample, so nothing is kept.
			if (s1set==null) return new Vector<RepPairInfo>();
			Set<String> S1 = s1set, S2 = s2set;
			return ObjectGetter.filter(v, 
					(_rpi) -> S1.contains(_rpi.samplepair.getFirst()) && S2.contains(_rpi.samplepair.getSecond())
					);
		}
		
		public RepInfoSummary(String gene, Vector<RepPairInfo> v, ObjectGetter.MapGetter<String,String> sample2id){
			this.gene=gene;
			// Empty input leaves the ranges null, so eval rejects.
			if (v.size()==0) return;
			setFC(filter(v, sample2id));
		}
		
		/**
		 * Example: kept fc_lower values 0.8 and 1.1 give fcLower (0.8,1.1), which is read as
		 * minFcDn and maxFcDn.
		 */
		void setFC(Vector<RepPairInfo> fv){
			if (fv==null || fv.size()==0) return;
			fcLower= UPair.createU(NumUtils.min(fv, (_r) -> _r.fc_lower),
					NumUtils.max(fv, (_r) -> _r.fc_lower));
			fcUpper= UPair.createU(NumUtils.min(fv, (_r) -> _r.fc_upper),
					NumUtils.max(fv, (_r) -> _r.fc_upper));
		}
		
		public static Expression getExpression(String exp) {
			return getExpression(exp, "");
		}
		/**
		 * Variable names get the prefix, so with MATCHED_PREFIX a summary built from matched
		 * samples answers to "matched.nrep"; setOrder lists the names in enum order.
		 */
		public static Expression getExpression(String exp, String prefix) {
			if (exp==null || exp.length()==0) return null;
			HashMap<String, ReflectedObject> varmap =  ObjectGetter.buildMap(
					ObjectGetter.toVector(RepInfoSummaryVar.values()),
					(_ris) -> prefix + _ris.name, (_ris) -> _ris.ro
					);
			Expression e = new Expression(exp, varmap);
			e.setOrder(ObjectGetter.map(RepInfoSummaryVar.values(),(_rpv)-> prefix+_rpv.name));
			return e;
		}
		
		public boolean eval(Expression e) {
			if (fcLower==null) return false;
			return e.filter(this);
		}
	}
	/**
	 * These key sets decide which filters belong to which level in filterGenes; the matched set
	 * carries the prefix.
	 */
	static HashSet<String> reppair_keys = ObjectGetter.mapToSet(RepPairVar.values(), (_n)->_n.name);
	static HashSet<String> ris_keys = ObjectGetter.mapToSet(RepInfoSummaryVar.values(), (_n)->_n.name);
	static HashSet<String> matched_ris_keys = ObjectGetter.mapToSet(RepInfoSummaryVar.values(), (_n)-> MATCHED_PREFIX+_n.name);
	
	static final String NMAPPER_VAR="nmapper";
	static HashSet<String> mapper_keys = ObjectGetter.toSet(NMAPPER_VAR);
	
	/**
	 * Offers one open filter per replicate-pair variable, an nrep filter over rep_range, a
	 * matched.nrep filter when sample2id is set, and an nmapper filter when mapper_range is given.
	 */
	public Vector<VarFilter> getFilters(String prefix, UPair<Integer> rep_range, UPair<Integer> mapper_range){
		Vector<VarFilter> rv = new Vector<VarFilter>();
		String MINREP = RepInfoSummaryVar.NUM_REP.name;
		
		rv.addAll(ObjectGetter.map(reppair_keys, (_k)->new DVarFilter<Double>(null, _k)));
		ObjectGetter.filter(ris_keys, (_r) -> !_r.equals(MINREP));
		rv.add(new VarFilter(null, MINREP, VarFilter.NUMBEROPERATORS, false,
				StringUtils.getStringRange(rep_range)));
		
		if (sample2id!=null) {
			rv.add(  new VarFilter(null, MATCHED_PREFIX+MINREP, VarFilter.NUMBEROPERATORS, false,
					StringUtils.getStringRange(rep_range)));
		}
		
		if (mapper_range !=null) {
			rv.add(new VarFilter(null, NMAPPER_VAR, VarFilter.NUMBEROPERATORS, false,
					StringUtils.getStringRange(mapper_range)));
		}
		return rv;
	}
	
	/**
	 * A null expression accepts every element; the single-object form likewise returns true.
	 */
	static <A> Vector<A> efilt(Expression e, Vector<A> v){ 
		return e==null? v: ObjectGetter.filter(v, (_a)->e.filterOrdered(_a));
	}
	static <A> boolean efilt(Expression e, A v){ 
		return e==null? true: e.filterOrdered(v);
	}
	
	/**
	 * Returns the genes that pass; rejected genes are added to skipped_genes when it is non-null.
	 */
	public Vector<String> filterGenes(
			Vector<VarFilter> filters, Vector<String> ingenes,
			Vector<String> skipped_genes) {
System.out.printf("%s will filter genes on %d data with filters: %s\n", condpair, ingenes.size(), filters);
		Expression 
		repExp = RepPairInfo.getExpression(VarFilter.getFiltAndExp(filters, reppair_keys)),
		risExp = RepInfoSummary.getExpression(VarFilter.getFiltAndExp(filters, ris_keys)),
		matched_risExp = RepInfoSummary.getExpression(VarFilter.getFiltAndExp(filters, matched_ris_keys), MATCHED_PREFIX);
System.out.printf("repExp: >%s<\n", VarFilter.getFiltAndExp(filters, reppair_keys));
System.out.printf("risexp: >%s<\n", VarFilter.getFiltAndExp(filters, ris_keys));
System.out.printf("matched risexp: >%s<\n", VarFilter.getFiltAndExp(filters, matched_ris_keys));
		Expression mapperExp = MapperInfoSummary.getExpression(VarFilter.getFiltAndExp(filters, mapper_keys));
	
		Vector<String> accepted = new Vector<String>();
		for (String geneid: ingenes){
			Vector<Pair<String,RepInfoSummary>> rv = new Vector<Pair<String,RepInfoSummary>>();
			// condpair must be a key of rsi.condpair2mapper2fc.
			for (Map.Entry<String, RFCInfo> e: rsi.condpair2mapper2fc.get(condpair).entrySet()){
				RFCInfo fi = e.getValue();
				if (!fi.data.containsKey(geneid)) continue;

				Vector<RepPairInfo> v 
				= efilt(repExp, fi.data.get(geneid).infos);
				// A mapper with no pair left contributes nothing for this gene.
				if (v.size()==0) continue;
		
				// unmatched
				RepInfoSummary u_ris=null;
				RepInfoSummary m_ris=null;
				// Summaries are built only for levels that have an expression, and failing either
				// one drops this mapper, not the gene.
				if (risExp!=null) {
					u_ris = new RepInfoSummary(geneid, v);
					if (!efilt(risExp, u_ris)) continue;
				}
				if (matched_risExp!=null && sample2id!=null) {
					m_ris = new RepInfoSummary(geneid, v, sample2id);
					if (!efilt(matched_risExp, m_ris)) continue;
				}
				// Stores the envelope of the unmatched and matched summaries, or one built from v
				// when neither was built.
				rv.add(Pair.create(e.getKey(), new RepInfoSummary(v, u_ris, m_ris))); 
			}
			// A gene with no surviving mapper is skipped.
			if (rv.size()==0) {
				if (skipped_genes!=null) skipped_genes.add(geneid); continue;
			}
			MapperInfoSummary mis = new MapperInfoSummary(rv);

			// The mapper-count expression decides acceptance from how many mappers passed.
			if (mapperExp==null && rv.size()==0 || !efilt(mapperExp, mis)) {
				if (skipped_genes!=null) skipped_genes.add(geneid); 
				continue;
			}
			
			accepted.add(geneid);
		}
		return accepted;
	}

}
