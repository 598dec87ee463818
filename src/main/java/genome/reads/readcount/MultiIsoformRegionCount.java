/*
 * Collects the fragments mapped to one multi-isoform region and writes one tab-separated summary
 * line for it. The constructor widens the region by a margin and takes its exon boundaries, known
 * introns and per-isoform counters from it. Each call to add files one fragment under split keys
 * and under exactly one category: transcript-compatible, merged-transcript-compatible, overhanging
 * the region start or end, or novel, with unspliced novel fragments also counted as intronic. A
 * report call can subtract a set of excluded fragments, ranks isoforms greedily, and prints in the
 * column order of HEADER.
 */
package genome.reads.readcount;

import genome.GenomicUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.RegionVector;
import lmu.utils.Tuple;
import lmu.utils.UPair;
import lmu.utils.tuple.Tuple3;

public class MultiIsoformRegionCount {
	public int start, end;
	public MultiIsoformRegion isoform_region;
	public RVHolder pre_overlapping = new RVHolder();
	public RVHolder post_overlapping = new RVHolder();
	public RVHolder intron_fragments = new RVHolder();
	public RVHolder tr_fragments = new RVHolder();
	public RVHolder merged_tr_fragments = new RVHolder();
	public RVHolder antisense = new RVHolder();	
	public RVHolder multigene_frags = new RVHolder();
	public RVHolder novel_region_fragments = new RVHolder();
	public RegionVector merged_tr;
	public HashSet<Integer> exon_ends, exon_starts;
	public HashMap<UPair<Integer>, HashSet<String>> known_introns;
	public RVHolder fragments = new RVHolder();
	public RVHolder novel_split_fragments = new RVHolder();
	public HashMap<UPair<Integer>, RVHolder> split2frags = new HashMap<UPair<Integer>, RVHolder>();
	public static final int MAX_MISMATCH_TO_SPLIT = 5;

	// one split-to-fragments map per mismatch count
	public Vector<HashMap<UPair<Integer>, RVHolder>> mm2_split2frags = ObjectGetter.mapIndex(MAX_MISMATCH_TO_SPLIT, _i->new HashMap<UPair<Integer>, RVHolder>());
	
	HashMap<String, Integer> tr2index = null;
	public HashMap<Tuple, Integer> multitr2count = new HashMap<Tuple, Integer>();
	public HashMap<Tuple, Integer> multitr2count_fr = new HashMap<Tuple, Integer>();
	HashMap<String, IsoformCounts> isoinfos = null;
	RVCacher own_cacher = new RVCacher();
	/**
	 * Interns region vectors so equal vectors share one instance: the first one seen is stored as
	 * both key and value and returned for every later equal one; the method is synchronized so
	 * concurrent callers share one map.
	 */
	static class RVCacher{
		HashMap<RegionVector, RegionVector> cache = new HashMap<RegionVector, RegionVector>();
		public synchronized RegionVector getCached(RegionVector rv){
			RegionVector cached = cache.get(rv);
			if(cached != null) return cached;
			cache.put(rv, rv);
			return rv;
		}
	}
	Vector<IsoformCounts> ordered_counts = null;
	int n_mappings = 0, tr_mappings = 0, induced_tr_mappings = 0, intron_mappings = 0;
	RegionVector covered_vector = null;
	/**
	 * Merges all fragment region vectors once and keeps the result; add does not reset it, so
	 * fragments added afterwards are not reflected.
	 */
	public synchronized RegionVector getCoveredVector(){
		if(covered_vector != null) return covered_vector;
		return covered_vector = RegionVector.merge(fragments.getRegionVectors());
	}
	public IsoformCounts getIsoformCounts( String n ) { 
		return isoinfos == null? null : isoinfos.get(n); 
	}
	@Override
	public String toString(){
		return String.format("region %d-%d (%s %s(%c) %d-%d)", start, end, isoform_region.id, isoform_region.chr, GenomicUtils.getStrand(isoform_region.strand), isoform_region.start, isoform_region.end);
	}
	/**
	 * AROUND widens only start and end, e.g. region 1000-2000 with AROUND 500 gives 500-2500; add
	 * still tests fragments against the unwidened isoform_region bounds.
	 */
	public MultiIsoformRegionCount(MultiIsoformRegion mir, int AROUND){
		isoform_region = mir;
		start = mir.start - AROUND;
		end = mir.end + AROUND;
		merged_tr = mir.getMergedTranscript();
		isoinfos = ObjectGetter.buildMap(mir.isoforms.entrySet(), e->e.getKey(), e->new IsoformCounts(e.getKey(), mir.chr, mir.strand, e.getValue()));
		exon_starts = ObjectGetter.mapToSet(mir.exons, e->e.getX1());
		exon_ends = ObjectGetter.mapToSet(mir.exons, e->e.getX2());
		known_introns = mir.getIntrons();
	}
	/**
	 * Takes the gaps between the exons of isoform t as intron keys and gathers the fragments
	 * stored for each in split2frags; introns with no supporting fragment are skipped.
	 */
	public RVHolder getJunctionFragments( String t ){
		RVHolder rv = new RVHolder();
		ObjectGetter.apply(isoform_region.isoforms.get(t).getInverseRegionVector().getRegions(), _r->{
			RVHolder h = split2frags.get(UPair.createU(_r.getX1(), _r.getX2()));
			if(h == null) return;
			rv.add( h );
		});
		return rv;
	}	
	boolean splits_only_in_gene = true;
	
	/**
	 * Returns true only when the fragment fits a known transcript or the merged transcript; every
	 * other fragment is filed as overlapping or novel and yields false.
	 */
	public boolean add( int num_deletes, int num_mismatches, RegionVector rp_fragment, HashSet<UPair<Integer>> splits, HashSet<String> mapping_transcripts, boolean maps2merged ){
		// A new fragment can change the greedy isoform ranking, so the cached ranking is dropped.
		ordered_counts = null;
		n_mappings++;
		fragments.update(rp_fragment);
		// While splits_only_in_gene is set, only fragments lying fully inside the unwidened region
		// add split evidence.
		if(!splits_only_in_gene || rp_fragment.getX1() >= isoform_region.start && rp_fragment.getX2() <= isoform_region.end){
			for(UPair<Integer> sp : splits){				
				RVHolder rh = split2frags.get(sp);
				if(rh == null) split2frags.put(sp, rh = new RVHolder());
				rh.add(rp_fragment, 1, true);
			}
			if(splits.size() > 0){
				// Map mm receives the splits of every fragment with at most mm mismatches, so the
				// maps are cumulative: a fragment with 2 mismatches goes into maps 2, 3 and 4,
				// while one with 5 or more goes into none.
				for(int mm = num_mismatches; mm < mm2_split2frags.size(); mm++)
					for(UPair<Integer> sp : splits){
						RVHolder rh = mm2_split2frags.get(mm).get(sp);
						if(rh == null) mm2_split2frags.get(mm).put(sp, rh = new RVHolder());
						rh.update(rp_fragment);
					}				
			}
		}
		// A null set skips the transcript bookkeeping, while an empty set still counts the
		// fragment under the empty tuple in multitr2count.
		if(mapping_transcripts != null){
			if(mapping_transcripts.size() != 0){
				tr_mappings++;
				tr_fragments.update(rp_fragment);
			}
			Vector<String> tids = ObjectGetter.toVector(mapping_transcripts);
			boolean novelfr = fragments.containsRV(rp_fragment);
			MapBuilder.update(multitr2count, Tuple.tupleFromCollection( tids ));
			if(novelfr) MapBuilder.update(multitr2count_fr, Tuple.tupleFromCollection( tids ));
			for(String t : mapping_transcripts)
				isoinfos.get(t).fr2counts.update(rp_fragment);
		}
		if(mapping_transcripts != null && mapping_transcripts.size() != 0) return true;
		if(maps2merged){
			merged_tr_fragments.update(rp_fragment);
			induced_tr_mappings++;
			return true;
		}
		// On the plus strand a fragment starting before the region is pre_overlapping and one
		// ending after it is post_overlapping; the minus strand swaps the two. When a fragment
		// overhangs both ends, the second test wins: on the plus strand, region 1000-2000 and
		// fragment 900-2100 give post_overlapping.
		RVHolder target = null;
		if(rp_fragment.getX1() < isoform_region.start)
			target = isoform_region.strand? pre_overlapping : post_overlapping;
		if(rp_fragment.getX2() > isoform_region.end)
			target = isoform_region.strand? post_overlapping : pre_overlapping;
		if(target != null){
			target.update(rp_fragment);
			return false;
		}
		// Fragments that reach this point lie inside the region and fit no transcript; unspliced
		// ones are counted as intronic and credited to each isoform whose span contains them.
		if(splits.size() == 0){
			for(IsoformCounts tc : isoinfos.values()){
				if(tc.rv.getX1() <= rp_fragment.getX1() && tc.rv.getX2() >= rp_fragment.getX2()) tc.intron_fr2counts.update(rp_fragment);
			}
			intron_fragments.update(rp_fragment);
			intron_mappings++;
		}
		// Spliced and unspliced novel fragments both end up here.
		novel_region_fragments.update(rp_fragment);
		return false;
	}
	
	/**
	 * Column names paired with printf formats; report must pass its arguments in exactly this
	 * order and number.
	 */
	static Pair<String, String> HEADER = FileUtils.getHeaderAndFormat("\t",
			"id", "%s", "symbol", "%s", "chr", "%s", "strand", "%c", "start", "%d", "end", "%d", "type", "%s", "mergedlength", "%d", "nreads", "%d", "nfrags", "%d", "trfrags", "%d", "trfrags_p", "%2.2f", "trreads", "%d", "inducedtrfrags", "%d", "inducedtrfrags_p", "%2.2f", "inducedtrreads", "%d", "mergedtrfrags", "%d", "mergedtrfrags_p", "%2.2f", "mergedtrreads", "%d",
																				"intron_frags", "%d", "intron_frags_p", "%2.2f", "intron_reads", "%d",
			"maxtrfrags", "%d", "maxtrfrags_p", "%2.2f", "maxtrreads", "%d", "secondtrfrags", "%d", "secondtrfrags_p", "%2.2f", "secondtrreads", "%d", "num_trs", "%d", "intron_maxpeak", "%d", "intron_regvec", "%s"
			);
	/**
	 * A null isoform yields zeros, so the best and second columns print 0 when fewer than two
	 * isoforms are ranked.
	 */
	Tuple3<Integer, Double, Integer> getTRInfo( IsoformCounts tc, double norm ) {
		if(tc == null) return Tuple3.create(0, 0d, 0);
		return Tuple3.create(tc.distinct_frags, tc.distinct_frags * norm, tc.fr2counts.getSumCounts());
	}
	public Vector<IsoformCounts> getOrderedTranscriptCounts(){
		return getOrderedTranscriptCounts(null); 
	}
	/**
	 * Greedy ranking: each round picks the isoform with the most fragments not yet claimed by
	 * higher-ranked isoforms or by exclude. For example, if A has f1, f2, f3 and B has f3, f4, A
	 * ranks first with 3 and B second with 1. Isoforms left with zero new fragments are omitted.
	 */
	public Vector<IsoformCounts> getOrderedTranscriptCounts(RVHolder exclude){
		if(ordered_counts != null) return ordered_counts; 
		Vector<IsoformCounts> vt = new Vector<IsoformCounts>();
		HashSet<IsoformCounts> all = ObjectGetter.toSet(isoinfos.values());
		RVHolder reported = new RVHolder();
		if(exclude != null) reported.add(exclude);
		// greedily pick the isoform with the most fragments not yet reported
		while(all.size() > 0){
			Pair<Integer, IsoformCounts> best = NumUtils.maxObj(all, tc->reduce(tc.fr2counts, reported).getNfrags());
			if(best.getFirst() == 0) break;
			best.getSecond().distinct_frags = best.getFirst();
			RVHolder test = new RVHolder();
			test.add(best.getSecond().fr2counts);
			test.remove(reported);
			best.getSecond().distinct_fraginfos = new RVHolder();
			ObjectGetter.apply(test.getRegionVectors(), _r->{
				best.getSecond().distinct_fraginfos.add(_r, best.getSecond().fr2counts.getOrDefault(_r, 0));
			});
			// distinct_reads sums the read counts of only the fragments newly claimed by this
			// isoform.
			best.getSecond().distinct_reads = best.getSecond().distinct_fraginfos.getNfrags(true);
			vt.add(best.getSecond());
			reported.add(best.getSecond().fr2counts);
			all.remove(best.getSecond());
		}		
		// Later calls return this vector whatever exclude they pass, until add clears it.
		return ordered_counts = vt;
	}
	RVHolder reduce(RVHolder from, RVHolder what){ 
		return RVHolder.minus(from, what);
	}
	public void report(PrintWriter pw, RVHolder removefrags){
		// Regions that received no fragment print no line.
		if(n_mappings == 0) return;
		String fmt = HEADER.getSecond();
		RVHolder cov_intron = reduce(intron_fragments, removefrags);
		RegionVector intron_merged = RegionVector.merge(cov_intron.getRegionVectors());
		// Coverage is left null when no intronic fragments remain, and the max peak then prints
		// as 0.
		int[] intron_coverage = cov_intron.getNfrags(true) == 0? null : RegVecCoverage.getCoverage(intron_merged.getX1(), intron_merged.getX2(), cov_intron.getRegionVectorCounts(), null);

		RVHolder lfragments = reduce(fragments, removefrags);		
		int nreads = lfragments.getSumCounts();
		RVHolder ltr_fragments = reduce(tr_fragments, removefrags);
		// Multiplying a fragment count by this gives a percentage of all remaining fragments: 40
		// fragments give 2.5, so 10 of them print as 25.00.
		double norm_frags = 100d / lfragments.getNfrags(true);
		RVHolder l_merged = reduce(merged_tr_fragments, removefrags);
		int n_merged = l_merged.getSumCounts();
		RVHolder l_intron = reduce(intron_fragments, removefrags);
		int n_intron = l_intron.getSumCounts();		
		Vector<IsoformCounts> vt = getOrderedTranscriptCounts(removefrags);
		IsoformCounts best = vt.size() == 0? null : vt.get(0);
		IsoformCounts second = vt.size() < 2? null :vt.get(1);
		Tuple3<Integer, Double, Integer> bestInfo = getTRInfo(best, norm_frags);
		Tuple3<Integer, Double, Integer> secondInfo = getTRInfo(second, norm_frags);
		int ntr_reads = ltr_fragments.getSumCounts(); 
		// The inducedtrfrags columns receive the merged-transcript counts, and the mergedtrfrags
		// columns receive the sum of transcript and merged-transcript counts.
		pw.printf(fmt, isoform_region.id, isoform_region.name, isoform_region.chr, GenomicUtils.getStrand(isoform_region.strand), isoform_region.start, isoform_region.end, isoform_region.biotype,
				isoform_region.getMergedTranscript().getCoveredLength(), nreads,
				lfragments.getNfrags(), ltr_fragments.getNfrags(), ltr_fragments.getNfrags()*norm_frags, ntr_reads, l_merged.getNfrags(), l_merged.getNfrags()*norm_frags, n_merged, ltr_fragments.getNfrags() + l_merged.getNfrags(), (l_merged.getNfrags() + ltr_fragments.getNfrags())*norm_frags, n_merged + ntr_reads,
				l_intron.getNfrags(), l_intron.getNfrags()*norm_frags, n_intron, bestInfo.get0(), bestInfo.get1(), bestInfo.get2(), secondInfo.get0(), secondInfo.get1(), secondInfo.get2(),
				vt.size(),
				intron_coverage == null? 0 : NumUtils.maxInt(intron_coverage), intron_merged.getSimpleRepresentation() 
				);
		pw.flush();
	}
	public boolean gotOverlapping(){
		return multigene_frags.getNfrags() > 0;
	}
	public void report(PrintWriter pw, GeneFragController fragcontroller){
		report(pw, fragcontroller, false);
	}
	/**
	 * Publishes the fragment holders of each isoform with at least one fragment, plus the
	 * intronic, pre and post holders, to the controller under their ids before printing; multigene
	 * fragments are subtracted only when exclude_overlapping is set.
	 */
	public void report(PrintWriter pw, GeneFragController fragcontroller, boolean exclude_overlapping){
		if(n_mappings == 0) return;
		if(fragcontroller != null){
			for(IsoformCounts tc : isoinfos.values()){
				if(tc.fr2counts.getNfrags() == 0) continue;
				fragcontroller.tr_frags.put(tc.id, tc.fr2counts);
			}
			fragcontroller.intron_frags.put(isoform_region.id, intron_fragments);
			fragcontroller.pre_frags.put(isoform_region.id, pre_overlapping);
			fragcontroller.post_frags.put(isoform_region.id, post_overlapping);
		}
		report(pw, exclude_overlapping? multigene_frags : null);
	}
}
