/*
 * Randomized and fixed-case test drivers for PartialOrderRegionGraph. MAInfo builds a random
 * gapped multiple alignment, and PairInfo turns two of its rows into aligned position pairs and
 * then into region mappings in gap-free coordinates. These mappings are fed to a graph, directly
 * or through initGraph, and the RegionMatchInfoGetter is queried for matched and unmatched regions
 * between ids. unalignTest checks that a reported free region can really be matched; on failure it
 * writes error.out, which testFromFile can replay. main runs one driver per call, and the static
 * slower flag it sets is read by the unaligned-region tests.
 */
package lmu.utils.partialorder;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.FileUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.RegexUtils;
import lmu.utils.Region1D;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.graph.GraphUtils;
import lmu.utils.tuple.Tuple3;

/**
 * Only static members; main chooses which driver runs.
 */
public class PORegionGraphStaticTests {
	/**
	 * Gap marker in the rows of MAInfo.h, where aligned cells hold 'X'; it is also stripped by
	 * regex, where a single space matches literally.
	 */
	static final char GAP = ' ';

	/**
	 * Pairwise view of two alignment rows: ali holds (position in seq1, position in seq2) in
	 * gap-free coordinates and in column order, only for columns where both rows have 'X'.
	 */
	static class PairInfo {
		// this tracks aligned positions
		String id1;
		String seq1;
		String id2;
		String seq2;
		Vector<Pair<Integer,Integer>> ali = new Vector<>();
		/**
		 * Cache for getMinRegs, null until its first call; that call changes the region ends in
		 * place, so every caller shares the same objects.
		 */
		Vector<Pair<Region1D,Region1D>> min_regs = null;
		public PairInfo(String id1, String s1, String id2, String s2) {
			this.id1 = id1;
			this.seq1 = s1;
			this.id2 = id2;
			this.seq2 = s2;
		}
		/**
		 * For every pair i<j of minimal regions, builds one span from region i's start to region
		 * j's end on both sides. n minimal regions give n(n-1)/2 spans, and fewer than two give
		 * none. Example: mins (0-3,0-3) and (5-6,3-4) give ((0-6),(0-4)); the ends used are the
		 * exclusive ones set by getMinRegs.
		 */
		public Vector<Pair<Region1D,Region1D>> getAllRegs(){
			Vector<Pair<Region1D,Region1D>> v = this.getMinRegs();
			Vector<Pair<Region1D,Region1D>> rv = new Vector<>();
			for (int i = 0; i < v.size(); i++) {
				Pair<Region1D,Region1D> p1 = v.get(i);
				for (int j = i+1; j < v.size(); j++) {
					Pair<Region1D,Region1D> p2 = v.get(j);
					rv.add(Pair.create(
						new Region1D(p1.getFirst().getX1(), p2.getFirst().getX2(),null),
						new Region1D(p1.getSecond().getX1(), p2.getSecond().getX2(),null)));
				}
			}

			return rv;
		}
		/**
		 * Merges runs of aligned pairs into region pairs and caches the result, so the end shift
		 * below happens once.
		 */
		public Vector<Pair<Region1D,Region1D>> getMinRegs(){
			if(min_regs != null){
				return min_regs;
			}
			min_regs = new Vector<>();
			Pair<Region1D,Region1D> p = null;
			for (Pair<Integer,Integer> a : ali) {
				// A run is extended only when both positions step by exactly one; a jump on either
				// side, from a gap in one row, starts a new region.
				if(p != null && p.getSecond().getX2()+1 == a.getSecond().intValue() && p.getFirst().getX2()+1 == a.getFirst().intValue()){
					p.getFirst().setX2(a.getFirst().intValue());
					p.getSecond().setX2(a.getSecond().intValue());
				} else {
					min_regs.add(p = Pair.create(
						new Region1D<>(a.getFirst().intValue(), a.getFirst().intValue(),null),
						new Region1D<>(a.getSecond().intValue(), a.getSecond().intValue(),null)));
				}
			}
			// Turns the inclusive end kept while merging into one past the last aligned position.
			// Example: ali (0,0),(1,1),(2,2),(5,3) merges to [0,2]/[0,2] and [5,5]/[3,3] and is
			// returned as (0-3,0-3) and (5-6,3-4).
			ObjectGetter.apply(min_regs, pr -> {
				pr.getFirst().setX2(pr.getFirst().getX2()+1);
				pr.getSecond().setX2(pr.getSecond().getX2()+1);
			});
			return min_regs;
		}

	}
	/**
	 * One alignment column: the (id, gap-free position) of each row that has 'X' there.
	 */
	static class MMatch extends HashSet<Pair<String,Integer>> {}
	/**
	 * Random multiple alignment: h maps id to its gapped row, seq2length to its count of 'X'
	 * cells, id2seq to the row without gaps, and matches holds one MMatch per column.
	 */
	static class MAInfo {
		int depth;
		int alilength;
		HashMap<String, String> h;
		HashMap<String,Integer> seq2length = new HashMap<>();
		HashMap<String,String> id2seq  = new HashMap<>();
		Vector<String> ids;
		Vector<MMatch> matches = new Vector<>();
		HashMap<Pair<String,Integer>,MMatch> matchlookup = new HashMap<>();

		MAInfo(int num_ids, int length_alignment) {
			this.depth = num_ids;
			this.alilength = length_alignment;
			// Ids are "seq:1" up to "seq:n".
			this.ids = ObjectGetter.mapIndex(num_ids, idx -> "seq:"+(1+idx));
			Vector<StringBuffer> seqs = ObjectGetter.initializeN(num_ids, () -> new StringBuffer());
			Vector<Integer> indeces = ObjectGetter.mapIndex(num_ids, idx -> idx);
			// Next gap-free position per row index, which is also that row's length so far.
			HashMap<Integer,Integer> id2l = new HashMap<>();
			for (int i = 0; i < ids.size(); i++) {
				id2l.put(i,0);
			}
			for (int i = 0; i < length_alignment; i++) {
				// Uniform over 0..num_ids inclusive.
				int num_aligned = (int)(Math.random() * (num_ids+1));

				MMatch m = new MMatch();
				// The shuffle decides which rows get 'X' in this column.
				Collections.shuffle(indeces);
				for (int j = 0; j < num_ids; j++) {
					int idx = indeces.get(j);

					// j <= num_aligned gives min(num_aligned+1, num_ids) aligned rows, so every
					// column has at least one non-gap cell; with num_ids 10 and num_aligned 3 the
					// first four shuffled rows are aligned.
					boolean aligned = j <= num_aligned;
					if(aligned){
						// The row's position is recorded before this cell is counted, so positions
						// start at 0.
						int old = id2l.get(idx);
						m.add(Pair.create(
									ids.get(idx),
									old));

						id2l.put(idx, old+1);
					}
					char c = aligned ? 'X' : GAP;
					seqs.get(idx).append(c);
				}
				matches.add(m);
			}
			for (int i = 0; i < ids.size(); i++) {
				seq2length.put(ids.get(i), id2l.get(i));
			}
			// Each row is finished only here, as a string of length length_alignment.
			h = ObjectGetter.buildMap(IteratorUtils.getIntIterator(num_ids), idx -> this.ids.get(idx), idx -> seqs.get(idx).toString());
			String GAPSTR = ""+GAP;
			for (Map.Entry<String,String> e : h.entrySet()) {
				String seq = e.getValue().replaceAll(GAPSTR, "");
				this.id2seq.put(e.getKey(), seq);
			}
		}
		/**
		 * Walks the columns of rows i and j, keeping a gap-free position counter per row.
		 */
		PairInfo getPairInfo(int i, int j){
			String id1 = this.ids.get(i);
			String id2 = this.ids.get(j);
			PairInfo pi = new PairInfo(id1, this.id2seq.get(id1), this.ids.get(j), this.id2seq.get(id2));
			String s1 = h.get(id1);
			String s2 = h.get(id2);
			StringBuffer stripped1 = new StringBuffer();
			StringBuffer stripped2 = new StringBuffer();
			int npos1 = 0;
			int npos2 = 0;
			for (int k = 0, L = this.alilength; k < L; k++) {
				// A column gapped in both rows moves neither counter.
				if(s1.charAt(k) != GAP || s2.charAt(k) != GAP){
					stripped1.append(s1.charAt(k));
					stripped2.append(s2.charAt(k));
					// Trace: rows "XX X" and "X XX" give ali (0,0) and (2,2), since columns 1 and
					// 2 advance only one counter each.
					if(s1.charAt(k) == GAP){
						npos2++;
					} else if(s2.charAt(k) == GAP) {
						npos1++;
					} else {
						// Recorded before advancing, so positions are 0-based.
						pi.ali.add(Pair.create(npos1, npos2));
						npos1++;
						npos2++;
					}
				}
			}
			return pi;
		}
	}

	/**
	 * Fixed case with three sources of length 100, where s2 and s3 are matched to each other twice
	 * and each also to s1 in other ranges. Prints s2 vs s3 results from the default getter, then
	 * unmatched regions from two other getter settings for comparison.
	 */
	public static void multiSplitTest1(){
		PartialOrderRegionGraph<String> porg = new PartialOrderRegionGraph();
		porg.addRegionSource("s1", 100);
		porg.addRegionSource("s2", 100);
		porg.addRegionSource("s3", 100);

		porg.match("s2", 20, 30, "s3", 20, 30);
		porg.match("s2", 80, 90, "s3", 80, 90);
		porg.match("s1", 50, 60, "s2", 50, 60);
		porg.match("s1", 70, 75, "s3", 70, 75);

		RegionMatchInfoGetter urg = porg.getRegionMatchInfo();
		String id1 = "s2";
		String id2 = "s3";

		Vector<UPair<Region1D>> matches = urg.getMatchedRegions(id1, id2);
		Vector<UPair<Region1D>> tomatch = urg.getUnMatchedRegions(id1, id2);
		System.out.printf("%s VS %s MATCHES:\n%s\nTO MATCH\n%s\n",id1,id2,matches,tomatch);

		tomatch = porg.getRegionMatchInfo(false,false).getUnMatchedRegions(id1, id2);
		System.out.printf("nobasic:\n%s\n",tomatch);
		tomatch = porg.getRegionMatchInfo(false,true).getUnMatchedRegions(id1, id2);
		System.out.printf("new:\n%s\n",tomatch);

	}


	/**
	 * S1 and S3 have no direct match and are linked only through S2 (S1 0-100 with S2, S2 10-20
	 * with S3), so the printed S1 vs S3 result shows what the getter derives from that chain.
	 */
	public static void regionTest(){
		PartialOrderRegionGraph<String> test = new PartialOrderRegionGraph<>();
		test.addRegionSource("S1", 100);
		test.addRegionSource("S2", 100);
		test.addRegionSource("S3", 100);
		test.match("S1", new Region1D(0,100,null), "S2", new Region1D(0,100,null));
		test.match("S2", new Region1D(10,20,null), "S3", new Region1D(10,20,null));

		RegionMatchInfoGetter urg = test.getRegionMatchInfo();
		String id1 = "S1";
		String id2 = "S3";
		Vector<Pair<Region1D,Region1D>> matches = urg.getMatchedRegions(id1, id2);
		Vector<Pair<Region1D,Region1D>> tomatch = urg.getUnMatchedRegions(id1, id2);
		System.out.printf("%s VS %s MATCHES:\n%s\nTO MATCH\n%s\n",id1,id2,matches,tomatch);

	}

	/**
	 * Like multiSplitTest1 with a fourth source and one match at differing coordinates, s3 65-70
	 * against s4 80-85; prints s2 vs s3 results.
	 */
	public static void multiSplitTest(){
		PartialOrderRegionGraph<String> porg = new PartialOrderRegionGraph();
		porg.addRegionSource("s1", 100);
		porg.addRegionSource("s2", 100);
		porg.addRegionSource("s3", 100);
		porg.addRegionSource("s4", 100);

		porg.match("s2", 20, 30, "s3", 20, 30);
		porg.match("s1", 40, 45, "s3", 40, 45);
		porg.match("s1", 50, 60, "s2", 50, 60);
		porg.match("s1", 70, 75, "s4", 70, 75);
		porg.match("s2", 80, 90, "s3", 80, 90);

		porg.match("s3", 65, 70, "s4", 80, 85);

		ObjectGetter.toVector(new String[]{ "s1", "s2", "s3" });

		RegionMatchInfoGetter urg = porg.getRegionMatchInfo();
		String id1 = "s2";
		String id2 = "s3";
		Vector<Pair<Region1D,Region1D>> matches = urg.getMatchedRegions(id1, id2);
		Vector<Pair<Region1D,Region1D>> tomatch = urg.getUnMatchedRegions(id1, id2);
		System.out.printf("%s VS %s MATCHES:\n%s\nTO MATCH\n%s\n",id1,id2,matches,tomatch);

	}

	/**
	 * Registers every source with its length before any match, since matches refer to sources by
	 * id. Matches are printed and applied in order, and a rejected match throws, so a returned
	 * graph holds all given matches.
	 */
	static PartialOrderRegionGraph<String> initGraph(Collection<Pair<String,Integer>> srces, Vector<Tuple3<String,String,Pair<Region1D,Region1D>>> regmatches) {
		PartialOrderRegionGraph<String> porg = new PartialOrderRegionGraph<>();
		ObjectGetter.apply(srces, p -> porg.addRegionSource(p.getFirst(),p.getSecond())); 


		for (Tuple3<String,String,Pair<Region1D,Region1D>> t : regmatches) {
			System.out.println("MATCH:"+t);
			boolean rv = porg.match(t.get0(), t.get2().getFirst(), t.get1(), t.get2().getSecond());
			if(!rv){
				throw new RuntimeException();
			}
		}
		return porg;
	}
	/**
	 * Uses each row's gap-free length from seq2length as the source length.
	 */
	static PartialOrderRegionGraph<String> initGraph(MAInfo minfo, Vector<Tuple3<String,String,Pair<Region1D,Region1D>>> regmatches) {
		return initGraph(ObjectGetter.map(minfo.seq2length.entrySet(), e -> Pair.create(e.getKey(), e.getValue())), regmatches);
	}


	/**
	 * Timing comparison of the two getRegionMatchInfo modes over 100 random graphs built from the
	 * same alignment.
	 */
	public static void perfTest(int num_idx, int length) {
		long t1 = 0;
		long t2 = 0;
		MAInfo minfo = new MAInfo(num_idx,length);
		Vector<Tuple3<String,String,Pair<Region1D,Region1D>>> rmappings = new Vector<>();
		int nminmappings = 0;
		for (int i = 0; i < minfo.depth; i++) {
			for (int j = i+1; j < minfo.depth; j++) {
				PairInfo pi = minfo.getPairInfo(i, j);
				nminmappings += pi.getMinRegs().size();
				ObjectGetter.apply(pi.getAllRegs(), p -> rmappings.add(Tuple3.create(pi.id1, pi.id2,p)));
			}
		}
		// 2 percent of the minimal region count, truncated: 450 gives 9 and anything under 50
		// gives 0.
		int toadd = (int)(nminmappings * 0.02);
		for (int i = 0; i < 100; i++) {
			Collections.shuffle(rmappings);
			// Spans come from the getAllRegs span sets of all id pairs, reordered by the shuffle
			// above.
			Vector<Tuple3<String,String,Pair<Region1D,Region1D>>> regmatches = VectorUtils.slice(rmappings,0,toadd);
			PartialOrderRegionGraph<String> g = initGraph(minfo, regmatches);
			// TI 0 times getRegionMatchInfo(true) and TI 1 getRegionMatchInfo(false); each pass
			// queries every ordered pair of distinct ids, printing included.
			for (int TI = 0; TI < 2; TI++) {
				long subt1 = System.currentTimeMillis();
				RegionMatchInfoGetter rmig = g.getRegionMatchInfo(TI == 0);
				for (int j = 0; j < minfo.ids.size(); j++) {
					String id1 = minfo.ids.get(j);
					for (int k = 0; k < minfo.ids.size(); k++) {
						if(k == j){
							continue;
						}
						String id2 = minfo.ids.get(k);
						System.out.printf("%s vs %s\n%s\n",id1,id2,rmig.getMatchedRegions(id1, id2));
						Vector<Pair<Region1D,Region1D>> v = rmig.getUnMatchedRegions(id1, id2);
						System.out.println(v);
					}
				}
				long subt2 = System.currentTimeMillis();
				long took = subt2 - subt1;
				if(TI == 0){
					t1 += took;
				} else {
					t2 += took;
				}
			}
			// t1 and t2 add up over iterations, so the printed seconds are running totals and fc
			// is full over basic; a zero t1 gives an infinite or NaN ratio.
			System.out.printf("iter: %d basic: %2.2f sec full: %2.2f fc: %2.2f\n",i+1,t1/1000.0,t2/1000.0,t2 / (double)t1);
		}
	}

	/**
	 * Checks that a region pair reported as unmatched can be matched in a graph built from srces
	 * and matches. On success it returns quietly; otherwise it prints diagnostics, writes
	 * error.out and always throws, ending the run.
	 */
	public static void unalignTest(	
			Collection<Pair<String,Integer>> srces,
			Vector<Tuple3<String,String,Pair<Region1D,Region1D>>> matches,
			String id1,String id2,Pair<Region1D,Region1D> p
			) {
		int l1 = p.getFirst().getLength();
		int l2 = p.getSecond().getLength();
		// Pairs where one side is empty and the other is not are skipped; equal lengths, including
		// two empty sides, go on.
		if(l1 != l2) {
			if(l1 == 0 || l2 == 0) {
				return;
			}
		}
		PartialOrderRegionGraph<String> tg = initGraph(srces,matches);

		int r11 = p.getFirst().getX1();
		// The six-argument match gets each end as X2+1.
		int r12 = p.getFirst().getX2()+1;
		int r21 = p.getSecond().getX1();
		int r22 = p.getSecond().getX2()+1;

		// slower comes from the -slow switch.
		RegionMatchInfoGetter rmig = tg.getRegionMatchInfo(false,slower);

		Vector<Pair<Region1D,Region1D>> m = rmig.getMatchedRegions(id1, id2);
		Vector<Pair<Region1D,Region1D>> v = rmig.getUnMatchedRegions(id1, id2);
		System.out.printf("matched regions: %s\n",m);
		System.out.printf("free regions: %s\n",v);
		Logger log = LogConfig.getLogger();
		log.info("matching: %s %d-%d vs %s %d-%d\n",id1,r11,r12,id2,r21,r22);
		// This match changes tg, so the diagnostics below each build a fresh graph from the same
		// inputs.
		if(tg.match(id1, r11, r12, id2, r21, r22)){
			return;
		}
		// test1:
		// if we only try to merge a single source and destination pair, does the match succeed?
		PartialOrderRegionGraph<String> testmatch1 = initGraph(srces,matches);
		// Uses the four-argument match with the start positions only.
		System.out.println("merge 1: "+testmatch1.match(id1, r11, id2, r21));

		PartialOrderRegionGraph<String> testmatch2 = initGraph(srces,matches);
		// Adds the end positions as points so their nodes can be looked up and the paths between
		// them printed in both directions.
		Pair<String,Integer> src_p = testmatch2.addPoint(id1, r12);
		Pair<String,Integer> dst_p = testmatch2.addPoint(id2, r22);
		PartialOrderGraph.PartialNode<HashSet<Pair<String,Integer>>> tgp2_src = testmatch2.graph.lookup.get(src_p);
		PartialOrderGraph.PartialNode<HashSet<Pair<String,Integer>>> tgp2_dst = testmatch2.graph.lookup.get(dst_p);
		System.out.printf("merge src:\n\t%s\ndst\n\t%s\n\n",tgp2_src,tgp2_dst);
		Vector<PartialOrderGraph.PartialNode<HashSet<Pair<String, Integer>>>> t_sp = GraphUtils.getShortestPath(tgp2_src, tgp2_dst,pn -> pn.post.iterator());
		System.out.printf("\tSHORTEST PATH: %s -> %s \n::%s::\n\n",tgp2_src.data,tgp2_dst.data,t_sp);
		// The reverse path is printed only when getShortestPath returns one.
		Vector<PartialOrderGraph.PartialNode<HashSet<Pair<String, Integer>>>> t_sp_rev = GraphUtils.getShortestPath(tgp2_dst, tgp2_src,pn -> pn.post.iterator());
		if(t_sp_rev != null){
			System.out.printf("\tSHORTEST PATH: %s -> %s : %d\n",tgp2_dst.data,tgp2_src.data,t_sp_rev.size());
			for (PartialOrderGraph.PartialNode<HashSet<Pair<String, Integer>>> ppn : t_sp_rev) {
				System.out.printf("\t\t%s\n",ppn.data);
			}
		}
		PartialOrderRegionGraph<String> tg2 = initGraph(srces,matches);
		Vector<HashSet<Pair<String,Integer>>> points = ObjectGetter.toVector(tg2.getGraphIterator());

		// Writes the source length map after '#', one line per match and a '#test:' line, the
		// three line kinds testFromFile reads back; the -test switch replays this file.
		PrintWriter pw = FileUtils.getWriter(new File("error.out"));
		pw.println("#"+Pair.toMap(srces));
		pw.println(ObjectGetter.getLinedBuffer(matches).toString());
		pw.printf("#test: %s,%s %s\n",id1,id2,p);
		pw.close();	


		System.out.printf("error by checking free region: %s (%s,%s) within graph.\n",p,id1,id2);
		System.out.println("lengths :  "+Pair.toMap(srces));
		System.out.println("\nINPUT REGIONS WERE:\n");
		System.out.println(ObjectGetter.getLinedBuffer(matches).toString());
		System.out.println("\nmatch points\n");
		System.out.println(ObjectGetter.getLinedBuffer(points).toString());
		System.out.println("\nmatches\n");
		System.out.println(ObjectGetter.getLinedBuffer(rmig.getMatchedRegions(id1, id2)).toString());
		System.out.printf("\nfree regions for %s(%d-%d) vs %s(%d-%d)\n",id1,r11,r12,id2,r21,r22);
		System.out.println(ObjectGetter.getLinedBuffer(v).toString());

		// Prints each ordering, taken from the decompositor's after map, from id1 points in
		// r11..r12 to id2 points in r21..r22; both bounds are inclusive.
		MergablePartialOrderGraph<Pair<String,Integer>>.UnorderedDecompositor dc = tg2.graph.getUnorderedDecompositor();
		for (Pair<String, Integer> p1 : tg2.points.get(id1)) {
			if(p1.getSecond() < r11 || p1.getSecond() > r12){
				continue;
			}
			HashSet<Pair<String,Integer>> gp1 = tg2.graph.lookup.get(p1).data;
			for (Pair<String, Integer> p2 : tg2.points.get(id2)) {
				if(p2.getSecond() < r21 || p2.getSecond() > r22){
					continue;
				}
				HashSet<Pair<String, Integer>> gp2 = tg2.graph.lookup.get(p2).data;
				if(dc.after.get(gp1).contains(gp2)){
					System.out.printf("%s < %s\n",p1,p2);
				}
			}
		}
		// The opposite direction also prints the shortest path, with each node's order from rmig.
		for (Pair<String, Integer> p1 : tg2.points.get(id2)) {
			if(p1.getSecond() < r21 || p1.getSecond() > r22){
				continue;
			}
			HashSet<Pair<String,Integer>> gp1 = tg2.graph.lookup.get(p1).data;
			for (Pair<String, Integer> p2 : tg2.points.get(id1)) {
				if(p2.getSecond() < r11 || p2.getSecond() > r12){
					continue;
				}
				HashSet<Pair<String, Integer>> gp2 = tg2.graph.lookup.get(p2).data;
				if(dc.after.get(gp1).contains(gp2)){
					System.out.printf("%s < %s\n",p1,p2);
					PartialOrderGraph.PartialNode<HashSet<Pair<String,Integer>>> src = tg2.graph.lookup.get(p1);
					PartialOrderGraph.PartialNode<HashSet<Pair<String,Integer>>> target = tg2.graph.lookup.get(p2);
					System.out.printf("%s pre: %s\n", src.data, src.pre);
					Vector<PartialOrderGraph.PartialNode<HashSet<Pair<String, Integer>>>> sp = GraphUtils.getShortestPath(src, target,pn -> pn.post.iterator());
					System.out.printf("\tSHORTEST PATH: %s -> %s (%d)\n",gp1,gp2,sp.size());
					for (PartialOrderGraph.PartialNode<HashSet<Pair<String, Integer>>> ppn : sp) {
						System.out.printf("\t\t%s order : %d\n",ppn.data,rmig.getOrder(ppn.data));
					}
				}
			}
		}


		// Control getter built with one argument, printed next to the result that used the slower
		// flag.
		RegionMatchInfoGetter control = tg2.getRegionMatchInfo(false);
		Vector<Pair<Region1D,Region1D>> cv = control.getUnMatchedRegions(id1, id2);
		System.out.printf("%s vs %s\ncontrol:\n%s\n",id1,id2,cv);
		System.out.printf("test:\n%s\n",v);
		throw new RuntimeException();

	}

	/**
	 * Same random setup as perfTest, but for each of 100 graphs every unmatched region of every
	 * ordered id pair goes to unalignTest, which rebuilds the graph from the same sources and
	 * matches each time.
	 */
	public static void unalignedRegionTest(int num_idx, int length) {
		MAInfo minfo = new MAInfo(num_idx,length);
		Vector<Pair<String,Integer>> srces = ObjectGetter.map(minfo.seq2length.entrySet(), e -> Pair.create(e.getKey(), e.getValue()));

		Vector<Tuple3<String,String,Pair<Region1D,Region1D>>> rmappings = new Vector<>();
		int nminmappings = 0;
		for (int i = 0; i < minfo.depth; i++) {
			for (int j = i+1; j < minfo.depth; j++) {
				PairInfo pi = minfo.getPairInfo(i, j);
				nminmappings += pi.getMinRegs().size();
				ObjectGetter.apply(pi.getAllRegs(), p -> rmappings.add(Tuple3.create(pi.id1, pi.id2,p)));
			}
		}

		int toadd = (int)(nminmappings * 0.02);

		for (int i = 0; i < 100; i++) {
			Collections.shuffle(rmappings);
			Vector<Tuple3<String,String,Pair<Region1D,Region1D>>> regmatches = VectorUtils.slice(rmappings,0,toadd);
			PartialOrderRegionGraph<String> g = initGraph(minfo, regmatches);
			RegionMatchInfoGetter rmig = g.getRegionMatchInfo(false,slower);
			for (int j = 0; j < minfo.ids.size(); j++) {
				String id1 = minfo.ids.get(j);
				for (int k = 0; k < minfo.ids.size(); k++) {
					if(k == j){
						continue;
					}
					String id2 = minfo.ids.get(k);
					Vector<Pair<Region1D,Region1D>> v = rmig.getUnMatchedRegions(id1, id2);
					System.out.printf("test: %d idpair: %d vs %d (%d max) tests %d regions in a graph using %d matchings\n"
						,i,j,k,minfo.ids.size(),v.size(),regmatches.size());
					for (int vi = 0; vi < v.size(); vi++) {
						unalignTest(srces, regmatches, id1, id2, v.get(vi));
					}
				}
			}
		}


	}

	/**
	 * Both runs use one alignment, so only the stop setting differs. fc is the time without stop
	 * over the time with it, so a value above 1 means the run with stop was faster; a zero second
	 * time gives an infinite or NaN result.
	 */
	public static double malignTest(int num_idx, int length, boolean verbose) {
		MAInfo minfo = new MAInfo(num_idx,length);
		long t1 = malignTest(minfo,false,verbose);
		long t2 = malignTest(minfo,true,verbose);
		double fc = t1/(double)t2;
		System.out.printf("test without stop: %2.2f sec with: %2.2f sec FC: %2.3f\n",t1/1000.0,t2/1000.0,fc);
		return fc;
	}
	/**
	 * Feeds every minimal region of every id pair into a new graph in random order and returns the
	 * milliseconds spent in the match calls alone; a rejected match throws "invalid!".
	 */
	public static long malignTest(MAInfo minfo, boolean use_stop, boolean verbose){
		int L = minfo.alilength;

		for (Map.Entry<String,String> e : minfo.h.entrySet()) {
			// Verbose output puts each row's stripped length next to seq2length; both count the
			// row's 'X' cells.
			String d = e.getValue().replaceAll(GAP+"", "");
			if(verbose){
				System.out.printf("%10s (% 5d - % 5d):  %s\n",e.getKey(),d.length(),minfo.seq2length.get(e.getKey()),e.getValue());
			}
		}
		Vector<Tuple3<String,String,Pair<Region1D,Region1D>>> rmappings = new Vector<>();


		for (int i = 0; i < minfo.depth; i++) {
			for (int j = i+1; j < minfo.depth; j++) {
				PairInfo pi = minfo.getPairInfo(i, j);
				// Only minimal regions here, unlike the span sets used by perfTest.
				ObjectGetter.apply(pi.getMinRegs(), p -> rmappings.add(Tuple3.create(pi.id1, pi.id2,p)));
			}
		}
		if(verbose){
			System.out.printf("got %d region mappings:\n%s\n",rmappings.size(),rmappings);
		}


		// now do a random match.
		PartialOrderRegionGraph<String> porg = new PartialOrderRegionGraph<>();
		// Set before any source or match is added.
		porg.setUseStop(use_stop);
		for (Map.Entry<String,Integer> e : minfo.seq2length.entrySet()) {
			porg.addRegionSource(e.getKey(), e.getValue());
		}
		Collections.shuffle(rmappings);
		int stepsize = (int)(rmappings.size() * 0.1);
		long t1 = System.currentTimeMillis();
		int nadded = 0;
		for (Tuple3<String,String,Pair<Region1D,Region1D>> t : rmappings) {
			boolean rv = porg.match(t.get0(), t.get2().getFirst(), t.get1(), t.get2().getSecond());
			if(!rv){
				throw new RuntimeException("invalid!");
			}
		}
		long t2 = System.currentTimeMillis();
		if(verbose){



			// Verbose dump of the graph's nodes, followed by the true columns from minfo.matches
			// for comparison.
			Vector<HashSet<Pair<String,Integer>>> v = ObjectGetter.toVector(porg.graph.nodes.keySet());
			System.out.println("porg graph matches: "+v.size());
			Iterator<HashSet<Pair<String, Integer>>> it = porg.graph.iterator();
			while(it.hasNext()){
				System.out.println("\tnext match: "+it.next());
			}
			System.out.println("IN MATCHES");
			for(MMatch m : minfo.matches){
				System.out.println("\tIN next match: "+m);
			}
		}
		return t2 - t1;
	}

	/**
	 * Replays a file in the error.out format line by line. A length line replaces srces, a region
	 * line adds to matches, and a '#test:' line runs unalignTest with what has been read so far,
	 * so line order matters. After the last line the full graph is built once more, which throws
	 * on any rejected match.
	 */
	public static PartialOrderRegionGraph testFromFile(File file){
		Pattern lengthP = Pattern.compile("([^= ,]+)=(\\d+)");
		// Matches a braced list of name=number entries, such as {seq:1=12, seq:2=9}.
		Pattern lengthInfoP = RegexUtils.compile("\\{(%s(?:, %s)*)\\}",lengthP.pattern(),lengthP.pattern());
		// Two ids, then four numbers, e.g. (seq:1,seq:2,((0-6),(0-4))).
		Pattern regMatchP = Pattern.compile("\\((.+),(.+),\\(\\((\\d+)-(\\d+)\\),\\((\\d+)-(\\d+)\\)\\)\\)");
		Pattern testP = Pattern.compile("#test: ([^,]+),([^ ]+) \\(\\((\\d+)-(\\d+)\\),\\((\\d+)-(\\d+)\\)\\)");
		Iterator<String> it = FileUtils.getLineIterator(file);
		PartialOrderRegionGraph<String> prog = new PartialOrderRegionGraph<>();
		new ArrayList<>();
		Vector<Pair<String,Integer>> srces = new Vector<>();
		Vector<Tuple3<String,String,Pair<Region1D,Region1D>>> matches = new Vector<>();
		while(it.hasNext()){

			String l = it.next();
			Matcher m = lengthInfoP.matcher(l);
			if(m.find()){
				// findAll gives each name=number entry as a two-element array.
				srces = ObjectGetter.map(RegexUtils.findAll(lengthP,m.group(1)), sp -> Pair.create(sp[0], Integer.parseInt(sp[1])));
			} else 	if((m = regMatchP.matcher(l)).find()){
				String[] sp = RegexUtils.getGroups(m);
				Vector<Integer> c = ObjectGetter.toInt(sp, 2);

				System.out.printf("got regmatch: %s %s : %s\n",sp[0],sp[1],c);
				matches.add(Tuple3.create(sp[0], sp[1], 
							Pair.create(
								new Region1D<>(c.get(0),c.get(1))
								, new Region1D<>(c.get(2),c.get(3))
								)));
			} else if((m = testP.matcher(l)).find()){
				String[] sp = RegexUtils.getGroups(m);
				String id1 = sp[0];
				String id2 = sp[1];

				Vector<Integer> c = ObjectGetter.toInt(sp, 2);
				unalignTest(srces, matches, id1, id2, Pair.create(new Region1D<>(c.get(0),c.get(1)),new Region1D<>(c.get(2),c.get(3))));
			}
		}
		initGraph(srces,matches);
		System.out.println("Finished.");
		return prog;
	}
	/**
	 * Set from -slow in main and passed as the second argument of getRegionMatchInfo by
	 * unalignTest and unalignedRegionTest.
	 */
	static boolean slower = false;
	/**
	 * The first set switch among perftest, test, uc, regtest, splittest and malinTest2 decides the
	 * run and returns. Otherwise unalignedtest runs, or else malignTest, iter times each.
	 * Defaults: ids 10, length 1000, iter 1.
	 */
	public static void main(String[] args){
		// The UK locale keeps '.' as the decimal separator in printf output.
		Locale.setDefault(Locale.UK);

		SimpleOptionParser cmd = new SimpleOptionParser("length", "ids", "splittest", "regtest", "malinTest2", "unalignedtest", "iter", "uc", "v",
				"perftest","test","slow");
		cmd.setInt("ids","length","iter");
		cmd.setSwitches("splittest", "regtest", "malinTest2", "unalignedtest", "v","perftest","test","slow");
		cmd.setFile("uc");
		cmd.setOptional("ids","length","iter","uc");
		if(!OptionParser.parseParams(args, true, false, true, cmd)){
			return;
		}
		boolean verbose = cmd.isSet("v");
		// Read before any mode runs, since unalignTest uses it.
		slower = cmd.isSet("slow");
		if(cmd.isSet("perftest")){
			int nids = cmd.getOptionalInt("ids", 10);
			int length = cmd.getOptionalInt("length", 1000);
			PORegionGraphStaticTests.perfTest(nids,length);
			return;
		}
		if(cmd.isSet("test")){
			// Replays the dump that a failing unalignTest writes.
			PORegionGraphStaticTests.testFromFile(new File("error.out"));
			return;
		}
		if(cmd.isOptionSet("uc")){
			PORegionGraphStaticTests.testFromFile(cmd.getFile("uc"));
			return;
		}

		if(cmd.isSet("regtest")){
			PORegionGraphStaticTests.regionTest();
			return;
		}
		if(cmd.isSet("splittest")){
			PORegionGraphStaticTests.multiSplitTest1();
			return;
		}
		if(cmd.isSet("malinTest2")){
			return;
		}

		int nids = cmd.getOptionalInt("ids", 10);
		int length = cmd.getOptionalInt("length", 1000);
		int iter = cmd.getOptionalInt("iter", 1);

		if(cmd.isSet("unalignedtest")){
			for (int i = 0; i < iter; i++) {
				System.out.printf("\n\n============== MAIN ITER %d =========\n\n",i+1);
				PORegionGraphStaticTests.unalignedRegionTest(nids,length);
			}
			return;
		}
		Vector<Double> tests = new Vector<>();
		for (int i = 0; i < iter; i++) {
			tests.add(malignTest(nids,length,verbose));
		}
		// Summary of the fold changes from each malignTest run.
		System.out.println("test results: "+NumUtils.getNumInfo(tests));

	}
}
