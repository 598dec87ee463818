/*
 * Loads the sequencing samples and their fusion predictions through one reader per prediction
 * method, then, for a chosen gene fusion, picks the transcript pair with the strongest evidence
 * and counts read fragments for it from the sample's alignment files. `check` fills a
 * `GeneFusionInfo` with per-transcript and fusion-spanning fragment counts. `getInfos` turns it
 * into a zoomable plot that compares the case sample against its replicates and controls. `init`
 * wires options, annotation and readers. `main` dispatches to one of several modes: filter
 * evaluation, showing one method's predictions (interactively or as HTML with images), Edgren
 * evaluation, or browsing the Edgren validation table.
 */
package genome.genefusion;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.Gene;
import genome.Organism;
import genome.Transcript;
import genome.genefusion.readers.ChimeraScanReader;
import genome.genefusion.readers.EricScriptReader;
import genome.genefusion.readers.FusionCatcherReader;
import genome.genefusion.readers.GFPredictionReader;
import genome.genefusion.readers.METHOD;
import genome.reads.BAMHandler;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.io.PrintWriter;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lmu.utils.BitSetXML;
import lmu.utils.DataHeader;
import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.plotting.DGraphics;
import lmu.utils.plotting.DataPicturePane;
import lmu.utils.plotting.DataPlot;
import lmu.utils.plotting.RegionPicturePane;
import lmu.utils.plotting.RegionPlot;
import lmu.utils.plotting.ZoomedCoordinateConverter;
import lmu.utils.plotting.ZoomedMultiPicPlaneFrame;
import lmu.utils.swing.PagedDataTable;
import lmu.utils.tuple.Tuple3;

import net.sf.samtools.SAMRecord;

public class CheckFusionEvidences  {
	Logger log = LogConfig.getLogger();
	GTFAnnotation annot;
	/**
	 * Set by `init` only when both `annotdir` and `annotpairs` are given; the `showpred` mode adds
	 * its annotation columns only when this is non-null.
	 */
	GFAnnots gf_annot = null;
	/**
	 * When non-null, `getInfos` draws a single "control" coverage pane from this file instead of
	 * one pane built from the samples with other names.
	 */
	File control_bam;
	/**
	 * Keyed by validator name; `init` stores the table read from the `edgrentable` option under
	 * "edgren", and the fallback path in `main` reads it back under that key.
	 */
	HashMap<String, DataTable> validation_tables = new HashMap<>();
	Vector<Pair<String, GFValidator>> validators = new Vector<>();
	/**
	 * Sample name, then replicate index, to sample; `main` looks a sample up by the `sample`
	 * option and then by `rep`.
	 */
	HashMap<String, HashMap<Integer, GFSample>> samples = new HashMap<>();
	ChimeraScanReader chimera_reader;
	/**
	 * Target plot width in units; for example a concatenated transcript length of 4000 gives zoom
	 * 800/4000 = 0.2, while any length up to 800 is drawn unzoomed.
	 */
	static double WSIZE = 800.0;
	public CheckFusionEvidences(Organism org, File samples, File predictions, HashMap<METHOD, GFPredictionReader> readers) {
		this.annot = org.getAnnot();
		this.samples = GFSample.readSamples(samples, predictions, readers);
		log.info("got %d samples: %s", this.samples.size(), this.samples);
	}
	/**
	 * The order follows hash-map iteration, so it is not stable across sample names.
	 */
	public Vector<GFSample> getSampleVector() {
		Vector<GFSample> rv = new Vector<>();
		ObjectGetter.apply(samples.values(), m -> rv.addAll(m.values()));
		return rv;
	}
	public void check(GeneFusion gf, GTFAnnotation gtf, File fw, File rw) {
		
	}
	
	/**
	 * Keeps the transcripts tied at the highest read-pair count, skipping those that do not
	 * contain the gene position `gpos` when it is non-negative. For example, counts 3, 5, 5 keep
	 * the two with 5. Because `max` starts at 0, transcripts with no pairs all tie when nothing is
	 * covered. The ties are then sorted by length and the first one is returned, so at least one
	 * transcript must pass the position filter, or `get(0)` fails.
	 */
	static Transcript getBestCoveredTranscript(Gene g, TRStats stats, Integer gpos) {
		Vector<Transcript> besthits = new Vector<>();
		int max = 0;
		for(Transcript t : g.transcripts.values()) {
			if(gpos!=null && gpos>=0) {
				if(null==t.getTranscriptPos(gpos)) {
					continue;
				}
			}
			Integer npairs = stats.t2npairs.get(t.id);
			npairs = npairs==null?0:npairs;
			System.out.printf("%s %s pairs: %d fw: %d rw: %d\n", g.id, t.id, npairs, stats.t2fw.get(t.id), stats.t2rw.get(t.id));
			if(npairs < max) {
				continue;
			}
			if(npairs == max) {
				besthits.add(t);
				continue;
			}
			max = npairs;
			besthits.clear();
			besthits.add(t);
			
		}
		System.out.printf("got %d transcripts with maximum (%d) read pairs select longest\n", besthits.size(), max);
		NumUtils.sort(besthits, t1 -> t1.getLength(), true);
		Transcript best = besthits.get(0);
		System.out.printf("selected: %s\n", best.id);
		return best;
	}
	/**
	 * Turns two mates into one fragment. With `check_order`, the mate that starts earlier is used
	 * as the first one. A positive `tr_offset` shifts only the second mate into concatenated
	 * coordinates. Mates that overlap or touch merge into one region, otherwise both are kept. For
	 * example, 10–60 and 50–100 give one region 10–100, while 10–60 and 80–130 give two regions.
	 */
	RegionVector getRegionVector(SAMRecord sr, SAMRecord mate, boolean check_order, int tr_offset) {
		Region1D r1 = new Region1D(sr.getAlignmentStart(), sr.getAlignmentEnd());
		Region1D r2 = new Region1D(mate.getAlignmentStart(), mate.getAlignmentEnd());
		Region1D rr1 = r1;
		Region1D rr2 = r2;
		if(check_order) {
			rr1 = r1.getX1() < r2.getX1() ? r1 : r2;
			rr2 = r1.getX1() < r2.getX1() ? r2 : r1;
		}
		if(tr_offset>0) {
			rr2 = new Region1D(rr2.getX1() + tr_offset, rr2.getX2()+tr_offset);
		}
		RegionVector rv = new RegionVector();
		if(rr1.getX2() >= rr2.getX1()) {
			rv.addRegion(new Region1D(Math.min(rr1.getX1(), rr2.getX1()), Math.max(rr1.getX2(), rr2.getX2())));
		} else {
			rv.addRegion(rr1);
			rv.addRegion(rr2);
		}
		return rv;
	}
	/**
	 * Reads the fusion BAM whose reference is named by the two transcript ids in sorted order
	 * joined by a dot, covering both transcript lengths. Reads are paired by read name, which must
	 * parse as an integer.
	 */
	void loadFusionPairs(Transcript t1, Transcript t2, File bam, HashMap<RegionVector, Integer> target) {
		UPair<String> key = UPair.createUSorted(t1.id, t2.id);
		int t2_offset = t1.getLength();
		Iterator<SAMRecord> it = BAMHandler.getReads(bam, key.getFirst() + "."+key.getSecond(), 0, t1.getLength() + t2.getLength());
		HashMap<Integer, SAMRecord> open = new HashMap<>();
		// The first-of-pair flag together with this decides which mate lies on `t1`. The `t2` mate
		// is shifted by `t1`'s length so both sit in one coordinate space.
		boolean t1first = t1.id.equals(key.getFirst());
		
		while(it.hasNext()) {
			SAMRecord sr = it.next();
			int rid = Integer.parseInt(sr.getReadName());
			SAMRecord mate = open.get(rid);
			// The first read seen for an id waits in `open` until its mate arrives. Only then is a
			// fragment counted in `target`.
			if(mate == null) {
				open.put(rid, sr);
				continue;
			}
			SAMRecord t1r = sr.getFirstOfPairFlag() == t1first ? sr : mate;
			SAMRecord t2r = sr.getFirstOfPairFlag() == t1first ? mate : sr;
			RegionVector rv = getRegionVector(t1r, t2r, false, t2_offset);
			MapBuilder.update(target, rv);
		}
	}
	void loadTRFragments(Transcript t, File bam, HashMap<RegionVector, Integer> target) {
		loadFragments(t,t,bam, target);
	}

	/**
	 * When `t` and `t2` are the same object, the offset is 0 and only mate pairs within that
	 * transcript are counted. Otherwise, reads on `t` whose mate is on `t2` are parked, and the
	 * second pass over `t2` completes them with `t2`'s coordinates shifted by `t`'s length.
	 */
	void loadFragments(Transcript t, Transcript t2, File bam, HashMap<RegionVector, Integer> target) {
		int t2_offset = t == t2 ? 0 : t.getLength();
		Iterator<SAMRecord> it = BAMHandler.getReads(bam, t.id, 0, t.getLength());
		HashMap<Integer, SAMRecord> open = new HashMap<>();
		while(it.hasNext()) {
			SAMRecord sr = it.next();
			int rid = Integer.parseInt(sr.getReadName());
			
			// With a real partner transcript, reads on `t` whose mate lies elsewhere are ignored
			// entirely.
			if(t2_offset==0 || sr.getMateReferenceName().equals(t2.id)) {
				SAMRecord mate = open.get(rid);
				if(mate == null) {
					open.put(rid, sr);
				} else {
					RegionVector rv = getRegionVector(sr, mate, true, 0);
					MapBuilder.update(target, rv);
				}
			}
		}
		if(t2_offset == 0) {
			return;
		}
		it = BAMHandler.getReads(bam, t2.id, 0, t2.getLength());
		
		while(it.hasNext()) {
			SAMRecord sr = it.next();
			// Every read here must already have its mate parked from the pass over `t`; if one is
			// missing, an exception is thrown.
			if(sr.getMateReferenceName().equals(t.id)) {
				int rid = Integer.parseInt(sr.getReadName());
				SAMRecord mate = open.get(rid);
				if(mate == null) {
					throw new FRuntimeException("programming bug! found read: %d %s-%s but mate missing", rid, sr.getReferenceName(), sr.getMateReferenceName());
				}
				RegionVector rv = getRegionVector(mate, sr, false, t2_offset);
				MapBuilder.update(target, rv);
				
			}
		}
	}
	/**
	 * Counts fragments for an already chosen transcript pair in another sample's transcript BAM.
	 * The fusion counts stay empty, so only per-transcript coverage is available from the result.
	 */
	public GeneFusionInfo getTRFragmentsInSample(GFSample sample, GeneFusionInfo ref) {
		return getTRFragmentsInSample(sample.tbam, ref);
	}
	/**
	 * Reuses `ref`'s transcripts and fusion so that coverage from different BAMs lines up on the
	 * same coordinates in `getInfos`.
	 */
	public GeneFusionInfo getTRFragmentsInSample(File bamfile, GeneFusionInfo ref) {
		GeneFusionInfo gfi = new GeneFusionInfo();
		gfi.transcripts = ref.transcripts;
		gfi.gf = ref.gf;
		loadTRFragments(ref.transcripts.getFirst(), bamfile, gfi.t1_counts);
		loadTRFragments(ref.transcripts.getSecond(), bamfile, gfi.t2_counts);
		return gfi;
	}
	/**
	 * Chooses the transcript pair for fusion `g` in `sample` and loads its fragment counts. A
	 * non-empty `junction_reads` fixes the pair to the one with the most junction reads. A
	 * non-null `trid` restricts the candidates to that pair. Otherwise, every transcript of the 5'
	 * gene is tried against every transcript of the 3' gene. This method can overwrite `g.split`,
	 * which `getInfos` later uses.
	 */
	public GeneFusionInfo check(GFSample sample, GeneFusion g, UPair<String> trid, HashMap<UPair<Transcript>, HashMap<Pair<Integer, Boolean>, UPair<Region1D>>> junction_reads) {
		GeneFusionInfo gfi = new GeneFusionInfo();
		
		gfi.sample = sample;
		TRStats stats = sample.getTRStats();
		File tbam = sample.tbam;
		File fwbam = sample.fwbam;
		File rwbam = sample.rwbam;
		File gfbam = sample.gfbam;
		File tfbam = sample.tfbam;
		Gene g1 = annot.getGene(g.gn_5end);
		Gene g2 = annot.getGene(g.gn_3end);
		
		if(junction_reads != null && junction_reads.size() > 0)   {
			System.out.println("junction reads: "+junction_reads);
			UPair<Transcript> best = NumUtils.maxObj(junction_reads.keySet(), k -> junction_reads.get(k).size()).getSecond();
			Transcript t1 = best.getFirst();
			Transcript t2 = best.getSecond();
			trid = UPair.createU(t1.id, t2.id);
			gfi.juntion_reads = junction_reads.get(best);
			if(gfi.juntion_reads.size() > 0) {
				UPair<Region1D> up = ObjectGetter.first(gfi.juntion_reads.values());
				// The split becomes gene positions taken from the first junction read: the end of
				// its 5' part and the start of its 3' part.
				g.split = UPair.createU(t1.getGenePos(up.getFirst().getX2()), t2.getGenePos(up.getSecond().getX1()));
			}
			
		}
		Set<String> trs1 = ObjectGetter.mapToSet(g1.transcripts.values(), CheckFusionEvidences::transcriptIdOf);
		Set<String> trs2 = ObjectGetter.mapToSet(g2.transcripts.values(), CheckFusionEvidences::transcriptIdOf);
		HashMap<UPair<String>, Integer> tp2c = new HashMap<>();
		if(trid!=null) {
			trs1 = ObjectGetter.toSet(trid.getFirst());
			trs2 = ObjectGetter.toSet(trid.getSecond());
		}
		HashMap<String, Integer> g1tmap = ObjectGetter.buildMap(trs1, 
				t -> t, 
				t -> stats.getNumPairs(t)
				
				);
		HashMap<String, Integer> g2tmap = ObjectGetter.buildMap(trs2, 
				t -> t, 
				t -> stats.getNumPairs(t)
				
				);
		// Evidence is a bit mask, so a larger value always means stronger evidence: split (4)
		// outranks fusion pairs (2), which outrank coverage alone (1, always set).
		int GOT_SPLIT = 1<<2;
		int GOT_GF 	  = 1<<1;
		int GOT_COVERAGE =1<<0;
		// One read pair spanning both transcripts adds 50 to the score, which outweighs the
		// length-relative coverage terms. For example, 200 pairs over 2000 bases (0.1) plus 300
		// over 1500 (0.2) plus 2 fusion pairs gives 100.3.
		int GF_FACTOR = 50;
		HashMap<Integer, Tuple3<Transcript, Transcript, Double>> evidence2info = new HashMap<>();
		for(String tid1 : trs1) {
			Transcript t1 = g1.transcripts.get(tid1);
			// A negative split position counts as unknown, so every transcript passes in that
			// case.
			boolean gotsplit1 = g.split.getFirst()<0 || null != t1.getTranscriptPos( g.split.getFirst());
			int sup1 = g1tmap.get(t1.id);
			double supscore1  = (double)sup1 / (double)t1.getLength(); // support relative to transcript length
			for(String tid2 : trs2) {
				Transcript t2 = g2.transcripts.get(tid2);
				boolean gotsplit2 = g.split.getSecond() < 0 || null != t2.getTranscriptPos( g.split.getSecond());
				Integer gf_support = stats.getTPairCount(tid1, tid2);
				int sup2 = g2tmap.get(t2.id);
				double supscore2  = (double)sup2 / (double)t2.getLength(); // support relative to transcript length
				int evidence = GOT_COVERAGE;
				double score = supscore1 + supscore2;
				if(gf_support!=null && gf_support>0) {
					score += GF_FACTOR*gf_support;
					evidence += GOT_GF;
				}
				if(gotsplit1 && gotsplit2) {
					evidence += GOT_SPLIT;
				}
				// Keeps only the highest-scoring pair within each evidence level.
				Tuple3<Transcript, Transcript, Double> old = evidence2info.get(evidence);
				if(old == null || old.get2() < score) {
					evidence2info.put(evidence, Tuple3.create(t1, t2, score));
					System.out.printf("%s (split: %s) vs %s (split: %s) gf reads: %d sup: %d, %d\n", t1.id, gotsplit1, t2.id, gotsplit2, gf_support,sup1, sup2);
				}
				
				 
			}
		}
		// The highest evidence level wins regardless of score. For example, a pair with split but
		// no fusion pairs (5) beats a pair with fusion pairs but no split (3). An empty candidate
		// set leaves this list empty, and `get(0)` then fails.
		Vector<Integer> evlevels = ObjectGetter.toVector(evidence2info.keySet());
		Collections.sort(evlevels);
		Collections.reverse(evlevels);
		System.out.printf("found evidence levels: %s\n", evlevels);
		int FOUND_EV = evlevels.get(0);
		Tuple3<Transcript, Transcript, Double> best = evidence2info.get(FOUND_EV);
		System.out.printf("best ev : %d %s vs %s score: %2.4f gf support: %s\n", FOUND_EV, best.get0().id, best.get1().id, best.get2(), tp2c.get(UPair.create(best.get0().id, best.get1().id)));
		
		gfi.transcripts = UPair.createU(best.get0(), best.get1());
		gfi.gf = g;
		// Per-transcript coverage comes from the transcript BAM, while spanning fragments come
		// from the separate fusion BAM `tfbam`.
		loadTRFragments(best.get0(), tbam, gfi.t1_counts);
		loadTRFragments(best.get1(), tbam, gfi.t2_counts);
		loadFusionPairs(best.get0(), best.get1(), tfbam, gfi.fusion_counts);
		return gfi;
	}
	/**
	 * Builds the plot for one fusion: the two transcripts laid end to end, the fusion region,
	 * clustered spanning fragments and junction fragments, then raw and normalized coverage for
	 * the case, its replicates and its controls. The frame is made visible before it is returned.
	 */
	ZoomedMultiPicPlaneFrame getInfos(GeneFusionInfo center,  Vector<GFSample> samples) {
		
		
		Transcript t1 = center.transcripts.getFirst();
		Transcript t2 = center.transcripts.getSecond();
		log.info("t1: %s t2: %s", t1, t2);
		int length = t1.getLength() + t2.getLength();
		double zoom = length<= WSIZE ? 1.0 : WSIZE / (double)length;
		
		ZoomedCoordinateConverter zooming = new ZoomedCoordinateConverter(length, zoom, null);
		ZoomedMultiPicPlaneFrame plot = new ZoomedMultiPicPlaneFrame(zooming.getOriginalLength());
		plot.setZoomedConverter(zooming);
		RegionPicturePane rpp = plot.createRegionPane("transcripts");
		rpp.addRegion(String.format("%s:%s", center.gf.gn5_symbol, t1.id), null,  new Region1D(0,t1.getLength()));
		rpp.addRegion(String.format("%s:%s", center.gf.gn3_symbol, t2.id), null,  new Region1D(t1.getLength(), length));
		// The fusion region is drawn only if both split positions fall inside their chosen
		// transcripts.
		Integer t1pos = t1.getTranscriptPos(center.gf.split.getFirst());
		Integer t2pos = t2.getTranscriptPos(center.gf.split.getSecond());
		if(t1pos!=null && t2pos!=null) {
			log.info("add tpositions %d, %d", t1pos, t2pos);
			rpp.addRegion("fusion region", null,  new Region1D(t1pos, t1.getLength()+t2pos));
		}
		HashMap<Region1D, Pair<RegionVector, UPair<Integer>>> m = new HashMap<>();
		int CLUSTER_BY = 50;
		int JCLUSTER_BY = 20;
		for(Map.Entry<RegionVector, Integer> e : center.fusion_counts.entrySet()) {
			// Fragments are grouped by their span snapped outward to multiples of 50. For example,
			// 123–377 falls in cluster 100–400. An end already on a boundary moves up a whole
			// step, so 400 becomes 450.
			int start = e.getKey().getX1() - e.getKey().getX1()%CLUSTER_BY;
			int end = e.getKey().getX2() + CLUSTER_BY - e.getKey().getX2() % CLUSTER_BY;
			Region1D k = new Region1D(start, end);
			Pair<RegionVector, UPair<Integer>> p = m.get(k);
			// Only the first fragment seen in a cluster is drawn. Its label "a/b" gives the number
			// of distinct fragment shapes in the cluster and their summed read count.
			if(p == null) {
				m.put(k, p =  Pair.create(e.getKey(), UPair.createU(1, e.getValue())));
			} else {
				p.getSecond().setFirst(p.getSecond().getFirst() + 1);
				p.getSecond().setSecond(p.getSecond().getSecond() + e.getValue());
			}
		}
		
		RegionPlot rps = rpp.addRegion("spanning fragments");
		for(Pair<RegionVector, UPair<Integer>> e : m.values()) {
			// Clips the drawn fragment to the concatenated transcript length.
			RegionVector rv = e.getFirst().cut(0, length);
			UPair<Integer> up = e.getSecond();
			log.info("will add region: %s length: %d (%d + %d)\n", e.getFirst(), length, t1.getLength(), t2.getLength());
			rps.addRegion(rv, new RegVecInfoDecorator(Color.BLACK, String.format("%d/%d", up.getFirst(),up.getSecond())));
		}
		if(center.juntion_reads!=null) {
			RegionPlot rp = rpp.addRegion("junction fragments");
			m = new HashMap<>();
			HashMap<RegionVector, Integer> jfrags = new HashMap<>();
			for(UPair<Region1D> u : center.juntion_reads.values()) {
				RegionVector rv = new RegionVector();
				rv.addRegion(u.getFirst());
				// The 3' part of each junction read is shifted by `t1`'s length into the
				// concatenated coordinates.
				rv.addRegion(u.getSecond().translate(t1.getLength()));
				MapBuilder.update(jfrags, rv);
			}
			for(Map.Entry<RegionVector, Integer> e : jfrags.entrySet()) {
				RegionVector rv = e.getKey().cut(0, length);
				int count = e.getValue();
				// Junction fragments use the same outward snapping as spanning fragments, but with
				// a finer 20-base step.
				int start = rv.getX1() - rv.getX1()%JCLUSTER_BY;
				int end = rv.getX2() + JCLUSTER_BY - rv.getX2() % JCLUSTER_BY;
				Region1D k = new Region1D(start, end);
				Pair<RegionVector, UPair<Integer>> p = m.get(k);
				if(p == null) {
					m.put(k, p =  Pair.create(rv, UPair.createU(1, count)));
				} else {
					p.getSecond().setFirst(p.getSecond().getFirst() + 1);
					p.getSecond().setSecond(p.getSecond().getSecond() + count);
				}
			}
			for(Pair<RegionVector, UPair<Integer>> e : m.values()) {
				UPair<Integer> up = e.getSecond();
				log.info("will add region: %s length: %d (%d + %d)\n", e.getFirst(), length, t1.getLength(), t2.getLength());
				rp.addRegion(e.getFirst(), new RegVecInfoDecorator(Color.RED, String.format("%d/%d", up.getFirst(),up.getSecond())));
			}
		}
		
		HashMap<GFSample, GeneFusionInfo> s2info  = new HashMap<>();
		for(GFSample gfs : samples) {
			if(gfs == center.sample) {
				continue;
			}
			// Every other sample is measured on the center's transcript pair, so all coverage
			// tracks have the same length and positions.
			s2info.put(gfs, getTRFragmentsInSample( gfs, center));
		}
		GeneFusionInfo CONTROL_GFI = control_bam == null ? null :getTRFragmentsInSample(control_bam, center);
		// Replicates share the center sample's name, and controls are the samples with any other
		// name. Both are looked up in `s2info`, so the center sample itself must not be among
		// them.
		Vector<GFSample> replicates = ObjectGetter.filter(samples, s -> s.name.equals(center.sample.name));
		Vector<GFSample> controls = ObjectGetter.filter(samples, s -> !s.name.equals(center.sample.name));
		// Pass 0 draws raw coverage. Pass 1 scales each transcript so that its quantile from
		// `getCoverage` maps to 1000, and caps the axis at 1100.
		for(int normed_i=0;normed_i<2;normed_i++) {
			
			
			DataPicturePane dp;
			DataPlot dpp;
			double[] cov ;
			String suffix = normed_i == 0 ? "" : " (normed)"; 
			Double norm = normed_i==0 ? null : 1000.0;
			dp = plot.createDataPane("case"+suffix);
			dpp = dp.addData("TARGET:" + center.sample);
			double maxv ;
			cov = center.getCoverage(norm);
			dpp.setDenseData(cov);
			maxv = NumUtils.maxDouble(cov);
			
			for(GFSample s : replicates) {
				dpp = dp.addData(""+s);
				cov = s2info.get(s).getCoverage(norm);
				dpp.setDenseData(cov);
				log.info("add cov: %d", cov.length);
				maxv = Math.max(maxv, NumUtils.maxDouble(cov));
			}
			dp.getHeader().setMinValue(0);
			dp.getHeader().setMaxValue(norm == null ? maxv : 1.1 * norm);
			dp.getHeader().setLogbase(2);
			dp.update();
			// With no control BAM, the samples of other experiments stand in as controls, each
			// drawn as its own track.
			if(CONTROL_GFI == null) {
				// render control from other experiments
				maxv = 0;
				dp = plot.createDataPane("control (other experiments)"+suffix);
				for(GFSample s : controls) {
					dpp = dp.addData(""+s);
					cov = s2info.get(s).getCoverage(norm);
					dpp.setDenseData(cov);
					log.info("add cov: %d", cov.length);
					maxv = Math.max(maxv, NumUtils.maxDouble(cov));
				}
				dp.getHeader().setMinValue(0);
				dp.getHeader().setMaxValue(norm == null ? maxv : 1.1 * norm);
				dp.getHeader().setLogbase(2);
				dp.update();
			}
			if(CONTROL_GFI != null) {
				dp = plot.createDataPane("control");
				dpp = dp.addData("control");
				dpp.setDenseData(cov = CONTROL_GFI.getCoverage(norm));
				log.info("add cov: %d", cov.length);
				maxv = NumUtils.maxDouble(cov);
				dp.getHeader().setMinValue(0);
				dp.getHeader().setMaxValue(norm == null ? maxv : 1.1 * norm);
				dp.getHeader().setLogbase(2);
				dp.update();
			}
			
		}
		plot.update();
		plot.setAutoSize();
		plot.setVisible(true);
		
		return plot;
		
	}
	
	
	/**
	 * For ChimeraScan predictions that have junction fragments, when a reader is set, this only
	 * prints the gene info and checks transcript mappings, then returns null. `main` writes "no
	 * image" for that null. All other predictions are checked without a fixed transcript pair and
	 * plotted against every other sample.
	 */
	ZoomedMultiPicPlaneFrame show_prediction(METHOD m, GFSample sample, ObjectGetter og) {
		GeneFusion gf = (GeneFusion)og.getInData();
		HashMap<UPair< Transcript>, HashMap< Pair<Integer, Boolean>,UPair< Region1D>>> junction_reads =null;
		if(chimera_reader !=null && (m == METHOD.CHIMERASCAN_IS || m ==METHOD.CHIMERASCAN)  && gf.num_junction_frags > 0) {
			ChimeraScanReader.ChimeraScanGF csgf = (ChimeraScanReader.ChimeraScanGF) gf;
		
			System.out.println("chscan g1 info: "+csgf.gi1.getInfo() );
			System.out.println("chscan g2 info: "+csgf.gi2.getInfo());
			
			csgf.checkTRMappings();
			return null;
		} 
		
		Vector<GFSample> v = ObjectGetter.filter(this.getSampleVector(), s -> s != sample);
		GeneFusionInfo gfi = check(sample, gf, null, junction_reads);
		return getInfos(gfi, v);
	}
	/**
	 * Takes the fusion from a validation-table row and uses the first replicate found under that
	 * row's sample name. A sample name missing from `samples` makes the lookup fail.
	 */
	void check(EdgrenEval e, ObjectGetter og) {
		GeneFusion gf = GeneFusion.toFusion(og);
		GFSample sample = ObjectGetter.first(this.samples.get(og.getString("sample")).values());
		System.out.println("sample: "+sample);
		GeneFusionInfo gfi = check(sample, gf, null,null);
		 
		System.out.printf("gfi: %s\n", gfi);
		GFSample neg = ObjectGetter.first(this.samples.get("negative").values());
		
		
		Vector<GFSample> v = ObjectGetter.filter(this.getSampleVector(), s -> s != sample);
		getInfos(gfi, v);
		
	}
    /**
     * Keeps only fusions whose 5' and 3' gene names both resolve in `tofilterwith`. For example, a
     * fusion with an unknown 5' gene is dropped, and that name is added to the printed summary of
     * missing names.
     */
    static Vector<GeneFusion> filterGFS(GTFAnnotation tofilterwith, File src, Vector<GeneFusion> v) {
    	HashSet<String> missing = new HashSet<String>();
    	Vector<GeneFusion> rv = new Vector<GeneFusion>();
    	for(GeneFusion gf : v) {
    		Vector<String> mgn = ObjectGetter.filter(ObjectGetter.toVector(gf.gn_5end, gf.gn_3end), n -> null == tofilterwith.getGeneBuffer(n));
    		if(mgn.size()!=0) {
    			missing.addAll(mgn);
    		} else {
    			rv.add(gf);    			
    		}
    	}
    	System.out.printf("%s after filter %d/%d records (%d skipped), missing gene names(%d): %s\n", src.getAbsolutePath(),  rv.size(), v.size(), v.size() - rv.size(), missing.size(), missing);
    	return rv;
    }
	/**
	 * Parses the configuration and arguments, loads the human annotation, builds one prediction
	 * reader per method, and attaches the optional annotation, control BAM and Edgren validator.
	 * It returns null when option parsing fails, and `main` then exits.
	 */
	public static Pair<CheckFusionEvidences, SimpleOptionParser> init(File conf, String args[]) {
		
		args=args==null?new String[] {} : args;
		// Fixes the default locale, so formatted numbers use a decimal point no matter where the
		// code runs.
		Locale.setDefault(Locale.UK);
		LogConfig lc = LogConfig.configureLog(null, true);
    	SimpleOptionParser cmd = new SimpleOptionParser("edgrentable", 
    			"check", "prepsamples","predictions","evaledgren","chimeragtf","chimerafasta","showpred", 
    			"sample", "rep", "controlbam", "ericgtf","fusgtf","exporthtml", "annotdir", "annotpairs",
    			"evalfilters");
		cmd.setFile("edgrentable", "prepsamples","predictions","chimeragtf","chimerafasta","ericgtf","fusgtf","controlbam", "annotpairs");
		cmd.setSwitches("check","evaledgren","evalfilters");
		cmd.setOptional("chimeragtf","chimerafasta","showpred", "sample", "rep","controlbam", "exporthtml", "annotdir", "annotpairs");
		cmd.setInt("rep");
		cmd.setDir("exporthtml", "annotdir");
		if(!OptionParser.parseConfigFileAndParams(conf, args, cmd, lc)) {
			return null;
		}
    	
    	Logger log = LogConfig.getLogger();
    	log.info("start");
    	
		Organism org = ConfigManager.getGenomicOrganism("human");
    	GTFAnnotation GTF = org.getAnnot();
    	// Transcript sequences come from the given FASTA when `chimerafasta` is set, otherwise
    	// from the organism.
    	ChimeraScanReader.TRSeqProvider tsp = cmd.isOptionSet("chimerafasta") ? new ChimeraScanReader.TRSeqProvider(cmd.getFile("chimerafasta")) : new ChimeraScanReader.TRSeqProvider(org);
    	GTFAnnotation eric_gtf = GTFAnnotation.getGTFWithLookup(cmd.getFile("ericgtf"));
    	GTFAnnotation fus_gtf  = eric_gtf;
    	GTFAnnotation chimera_gtf = GTF;
    	ChimeraScanReader csr = new ChimeraScanReader(chimera_gtf, tsp);
    	HashMap<METHOD, GFPredictionReader> readers = new HashMap<METHOD, GFPredictionReader>();
    	
    	// Each reader parses a prediction file with its own annotation, then drops fusions whose
    	// genes are unknown to the main annotation.
    	readers.put(METHOD.FUSIONCATCHER, f -> filterGFS(GTF, f, FusionCatcherReader.read(fus_gtf, f)));
    	readers.put(METHOD.ERICSCRIPT, f -> filterGFS(GTF, f, EricScriptReader.read(eric_gtf, null, f)));
    	readers.put(METHOD.ERICSCRIPT_EXT, f -> filterGFS(GTF, f, EricScriptReader.read(fus_gtf, null, f)));
    	// The ChimeraScan reader also loads per-record details from the prediction file's
    	// directory before filtering.
    	readers.put(METHOD.CHIMERASCAN, f ->{
    		Vector<ChimeraScanReader.ChimeraScanGF> vgf = csr.read(f);
    		csr.getInfos(f.getParentFile(), vgf);
    		return filterGFS(GTF, f, ObjectGetter.convert(vgf));
    	});
    	// Both ChimeraScan variants share the same reader instance.
    	readers.put(METHOD.CHIMERASCAN_IS, readers.get(METHOD.CHIMERASCAN));
    	CheckFusionEvidences cfe = new CheckFusionEvidences(org, cmd.getFile("prepsamples"), cmd.getFile("predictions"), readers);
    	cfe.chimera_reader = csr;
    	if(cmd.isOptionSet("annotdir") && cmd.isOptionSet("annotpairs")) {
    		cfe.gf_annot = new GFAnnots(cmd.getFile("annotdir"), cmd.getFile("annotpairs"));
    	}
    	cfe.control_bam = cmd.getOptionalFile("controlbam");
    	if(cmd.isOptionSet("edgrentable")) {
    		EdgrenEval e = new EdgrenEval();
    		DataTable dt = e.readMappedValidations( cmd.getFile("edgrentable"));
    		for(int i=0;i<dt.getSize();i++) {
        		dt.getDataAt(i);
        	}
    		 
    		cfe.validators.add(Pair.create("edgren", e));
    		cfe.validation_tables.put("edgren", dt);
    	}
    	return Pair.create(cfe, cmd);
	}
	/**
	 * Runs the first mode that is set, in this order: `evalfilters`, `showpred`, `evaledgren`.
	 * Otherwise it browses the Edgren table, which needs `edgrentable` to have been loaded by
	 * `init`.
	 */
	public static void main(String args[]) {
		
		Pair<CheckFusionEvidences, SimpleOptionParser> p = init(null, args);
		if(p==null) {
			return;
		}
		CheckFusionEvidences cfe = p.getFirst();
		SimpleOptionParser cmd = p.getSecond();
		
		Logger log = LogConfig.getLogger();
		
		// For each sample, collects the ChimeraScan predictions marked VALID. A second pass then
		// counts how many of them keep read support once context-excluded read ids are removed.
		if(cmd.isSet("evalfilters")) {
			METHOD m = METHOD.CHIMERASCAN;
			Vector<GFSample> samples = cfe.getSampleVector();
			Vector<Vector<ChimeraScanReader.ChimeraScanGF>> hits = new Vector<>();
			int idx=0;
			for(GFSample sample : samples) {
				Vector<GeneFusion> valids = ObjectGetter.filter( sample.getPredictions(m, cfe.validators), gf -> gf.state == GeneFusion.ValidationState.VALID);
				System.out.printf("%s got %d valids\n", sample, valids.size());
				if(valids.size() == 0) {
					// A null placeholder keeps `hits` index-aligned with `samples` for the second
					// pass.
					hits.add(null);
					continue;
				}
				Vector<ChimeraScanReader.ChimeraScanGF> vcsgf = ObjectGetter.convert(valids);
				cfe.chimera_reader.getInfos(sample.getPredictionFile(m).getParentFile(), vcsgf);
				
				hits.add(vcsgf);
				System.out.printf("sample: %d (%s) added %d entries\n", idx++, sample, vcsgf.size());
				
			}
			System.out.printf("\n\n\nEVAL DETAILS\n\n\n");
			for(int i=0;i<samples.size();i++) {
				if(hits.get(i) == null) {
					continue;
				}
				File bamfile = new File(samples.get(i).dir,"ltbt2_raw.bam");
				BitSetXML bsx = samples.get(i).getContextXML();
				// Read ids whose bit is set are treated as excluded by the context filter.
				BitSet excluded = bsx.getBitSet("transcriptome","mm","2");
				Vector<ChimeraScanReader.ChimeraScanGF> vcsgf = hits.get(i);
				System.out.printf("%s: %d valids got %d excluded\n", samples.get(i), vcsgf.size(), excluded.cardinality());
				int INVALID=0;
				for(ChimeraScanReader.ChimeraScanGF csg : vcsgf) {
					if(csg.num_junction_frags == 0) {
						continue;
					}
					boolean foundok=false;
					// A fusion survives if any one transcript mapping keeps at least one mate read
					// and at least one split read whose ids are not excluded. Fusions without
					// junction fragments are skipped before this check.
					for(ChimeraScanReader.TranscriptMapping trm : csg.tr_mappings) {
						int nmates = trm.getNumMateReads(3);
						int nsplits = trm.getNumSplitReads(3, 4);
						if(nmates < 1 || nsplits < 1) {
							continue;
						}
						Vector<ChimeraScanReader.MappedReadPair> cfmates = ObjectGetter.filter(trm.getMateReads(3), mr -> !excluded.get(mr.rid));
						Vector<ChimeraScanReader.MappedReadPair> cfsplits = ObjectGetter.filter(trm.getSplitReads(3, 4), mr -> !excluded.get(mr.rid));
						if(cfmates.size() >0 && cfsplits.size()>0) {
							foundok = true;
							break;
						}
						HashSet<Integer> matereads = ObjectGetter.mapToSet(trm.getMateReads(3), mr -> mr.rid);
						System.out.printf("CONTEXTFILTER mates: %d/%d junction: %d/%d matereadids: %s\n", cfmates.size(), nmates, cfsplits.size(), nsplits, matereads);
					}
					// Failing fusions are counted and dumped with every junction and spanning read
					// pair, including mismatch details.
					if(!foundok){
						INVALID++;
						System.out.printf("\tINVALID: %d/%d %s junctions: %d spanning: %d trmappings: %d\n", INVALID,vcsgf.size(), csg, csg.num_junction_frags, csg.num_spanning_frags, csg.tr_mappings.size());
						for(ChimeraScanReader.TranscriptMapping trm : csg.tr_mappings) {
							System.out.printf("\t\t%s\n", trm);
							for(int j=0;j<2;j++) {
								Vector<ChimeraScanReader.MappedReadPair> src = j==0 ? trm.junction_mates : trm.spanning_mates;
								System.out.printf("\t\t\t%s reads\n", j==0?"JUNCTION":"SPANNING");
								for(ChimeraScanReader.MappedReadPair mpr : src) {
									System.out.printf("\t\t\t\t%d fw: %s rw: %s fwmm: %d (%s) rwmm: %d (%s) INFOS: %s\n", mpr.rid, mpr.fw_mate, mpr.rw_mate, mpr.fw_num_mm, mpr.fw_mm, mpr.rw_num_mm, mpr.rw_mm, ObjectGetter.toVector(mpr.info));
								}
							}
						}
					}
				}
				
			}
			
			return;
		}
		if(cmd.isOptionSet("showpred")) {
			File od = cmd.getOptionalFile("exporthtml");
			METHOD m = METHOD.get(cmd.getValue("showpred"));
			// The replicate defaults to index 1 when `rep` is not given.
			int repidx = cmd.getOptionalInt("rep", 1);
			GFSample gfs = cfe.samples.get(cmd.getValue("sample")).get(repidx);
			Vector<GeneFusion> predictions = gfs.getPredictions(m, cfe.validators);
			// For plain ChimeraScan, per-record details are loaded first, and then only
			// predictions marked VALID are kept.
			if(m == METHOD.CHIMERASCAN) {
				Vector<ChimeraScanReader.ChimeraScanGF> vcsgf = ObjectGetter.convert(predictions);
				cfe.chimera_reader.getInfos(gfs.getPredictionFile(m).getParentFile(), vcsgf);
				predictions = ObjectGetter.filter(predictions, gf -> gf.state == GeneFusion.ValidationState.VALID);
			}
			DataTable dt = GeneFusion.toTable(predictions);
			if(cfe.gf_annot !=null) {
				Vector<String> strs = new Vector<>();
				Vector<String> flags = new Vector<>();
				for(int i=0;i<predictions.size();i++) {
					GeneFusion gf = predictions.get(i);
					GTFAnnotation.GeneLookupInfo gli1 = cfe.annot.getGeneInfo(gf.gn_5end);
					GTFAnnotation.GeneLookupInfo gli2 = cfe.annot.getGeneInfo(gf.gn_3end);
					strs.add(String.format("5':%s on %s, 3': %s on %s", gli1.biotype, gli1.chr, gli2.biotype, gli2.chr));
					Vector<String> f = ObjectGetter.toVector(cfe.gf_annot.getFlags(gf));
					// An empty string keeps the flags column the same length as the table rows.
					if(f == null) {
						flags.add("");
					} else {
						Collections.sort(f);
						flags.add(StringUtils.join(",",f));
					}
					
				}
				dt.extendTable(strs, DataTable.buildHeader("annot", s->s));
				dt.extendTable(flags, DataTable.buildHeader("flags", s->s));
			}
			// With `exporthtml`, writes an `index.html` table with one row per prediction and a
			// `pic_<row>.jpg` image per row. Without it, opens an interactive table that plots the
			// selected row.
			if(od != null) {
				PrintWriter pw = FileUtils.getWriter(od, "index.html");
				pw.printf("<table border=1><tr>");
				for(DataHeader dh : dt.header.headers) {
					pw.printf("<th>%s</th> ", dh.getName());
				}
				pw.printf("<th>img</th></tr>\n");
				for(int i=0;i<dt.getSize();i++) {
					ObjectGetter og = dt.getDataAt(i);
					pw.printf("<tr>");
					for(DataHeader dh : dt.header.headers) {
						pw.printf("<td>%s</td> ", dh.format(dh.get(og)));
					}
					// Images are named by row index, so the link in row i points to `pic_i.jpg`.
					File pic = new File(od, String.format("pic_%d.jpg", i));
					ZoomedMultiPicPlaneFrame mi;
					try {
						mi = cfe.show_prediction(m,gfs, og);
						// A null frame means no plot was made, and the row ends without an image
						// link.
						if(mi == null) {
							pw.printf("<td>no image</td></tr>");
							pw.flush();
							continue;
						}
						mi.setVisible(false);
						ImageUtils.saveImage(mi.getCombinedImage(), pic);
						mi.dispose();
					} catch (Exception e) {
						pw.printf("<td>ERROR: %s</a></td></tr>", e.getMessage());
						e.printStackTrace();
						throw new RuntimeException(e);
					} 
					pw.printf("<td><a href='%s'>link</a></td></tr>", pic.getName());
					pw.flush();
				}
				pw.printf("</table>\n");
				pw.close();
			} else {
				PagedDataTable.getDetailViewFrame(dt, null, og -> cfe.show_prediction(m,gfs, og)).setTitle(String.format("%s on %s", m, gfs));	
			}
			
			return;
		}
		if(cmd.isSet("evaledgren")) {
			EdgrenEval e = (EdgrenEval)ObjectGetter.filterOne(cfe.validators, v-> v.getFirst().equals("edgren")).getSecond();
			e.readResults( cfe.getSampleVector());
			return;
		}
		DataTable dt = cfe.validation_tables.get("edgren");
		// Picks the first table row that matches a fixed sample and 5' gene id, for the `check`
		// switch.
		Vector<ObjectGetter> v = ObjectGetter.filter(dt.data, og -> og.getString("sample").equals("BT-474") && og.getString("g1").equals("ENSG00000108443") );
		ObjectGetter test = ObjectGetter.first(v);
		EdgrenEval e = (EdgrenEval)ObjectGetter.filterOne(cfe.validators, validator-> validator.getFirst().equals("edgren")).getSecond();
		if(cmd.isSet("check")) {
			cfe.check(e, test);
		} else {
		
			PagedDataTable.getDetailViewFrame(dt, null, og -> cfe.check(e, og));
		}
		
	}
	private static String locationInfoOf(Gene g) {
		return g.getLocationInfo();
	}
	private static String transcriptId(Transcript t) {
		return t.id;
	}
	private static String transcriptIdOf(Transcript t) {
		return t.id;
	}
	
	/**
	 * Draws the region rectangles and writes the info text just right of the first rectangle. It
	 * returns the box from the left edge of the first rectangle to the right edge of the last one.
	 */
	public static class RegVecInfoDecorator extends RegionPlot.RegionDecorator {
		String info;
		Color color;
		public RegVecInfoDecorator(Color c, String info) {
			super(c,true);
			this.color = c;
			this.info = info;
			
		}
		@Override
		public Rectangle  drawRegions(DGraphics g2, int y_shift, Vector<Rectangle> multi_regions) {
			super.drawRegions(g2, y_shift, multi_regions);
			// Index of the last rectangle, so the returned width spans the whole multi-region
			// fragment.
			int N = multi_regions.size()-1;
			int x = (int) multi_regions.get(0).getX();
			int y = y_shift + (int) multi_regions.get(0).getY();
			int height = (int) multi_regions.get(0).getHeight();
			int x2 = (int) multi_regions.get(N).getX() + multi_regions.get(N).width;
			int width = x2-x;
			int fontheight = height-2;
			
			g2.setFont("monospaced", fontheight);
			Rectangle longest = null;
			int maxw =0;
			// Text starts 2 units past the first rectangle's width. For example, a rectangle at
			// x=10 with width 30 puts the text at x=42, with the font 2 units shorter than the
			// region.
			Integer w =  2+ (int)multi_regions.get(0).getWidth() ;
			g2.setColor(Color.BLACK);
			g2.drawString(info, x+w, y+height);
			
			
			return new Rectangle(x,y,width, height);
		}
	}
	public static class RegVecCountDecorator extends RegVecInfoDecorator {
		
		public RegVecCountDecorator(Color c, int count) {
			super(c, ""+count);
		}

	}
	
	/**
	 * Fragment counts for one chosen transcript pair. The keys are fragment region vectors in each
	 * transcript's own coordinates. `fusion_counts` uses the concatenated coordinates, with the
	 * second transcript shifted by the first's length.
	 */
	public class GeneFusionInfo {
		int fw_length, rw_length;
		File f;
		GFSample sample;
		GeneFusion gf;
		UPair<Transcript> transcripts;
		HashMap<RegionVector, Integer> t1_counts =new HashMap<>();
		HashMap<RegionVector, Integer> t2_counts = new HashMap<>();
		HashMap<RegionVector, Integer> fusion_counts = new HashMap<>();
		HashMap<Pair<Integer, Boolean>, UPair<Region1D>> juntion_reads;
		@Override
		public String toString() {
			return String.format("(%s)%s vs (%s)%s  t1: %s t2: %s fusion: %s\n", gf.gn5_symbol, transcripts.getFirst().id, gf.gn3_symbol, transcripts.getSecond().id, t1_counts, t2_counts,fusion_counts);
		}
		/**
		 * Builds coverage over both transcripts laid end to end, using a difference array: add the
		 * count at each fragment's start, subtract it at its end, then take a prefix sum. For
		 * example, with T1L 100, a `t2` fragment 10–20 with count 3 adds 3 at 110 and subtracts 3
		 * at 120, so positions 110–119 read 3.
		 */
		public double[] getCoverage (Double norm_median_coverage) {
			int T1L = transcripts.getFirst().getLength();
			int T2L = transcripts.getSecond().getLength();
			int[] cov = new int[T1L + T2L];
			for(int i=0;i<2;i++) {
				HashMap<RegionVector, Integer> src = i==0 ? t1_counts : t2_counts;
				int offset = i==0?0:T1L;
				for(Map.Entry<RegionVector, Integer> e : src.entrySet()) {
					// Fragments that start past the array are skipped, and ends are clamped to the
					// last index.
					if(offset + e.getKey().getX1() >= cov.length) {
						continue;
					}
					cov[offset + e.getKey().getX1()]+=e.getValue();
					cov[Math.min(offset + e.getKey().getX2(),cov.length-1)]-=e.getValue();
				}
			}
			int sum=0;
			for(int i=0;i<cov.length;i++) {
				cov[i]+=sum;
				sum=cov[i];
			}
			NumUtils.BasicNumberInfo<Integer> t1info = NumUtils.getNumInfo(IteratorUtils.getIntIterator(0,T1L), idx -> cov[idx]);
			NumUtils.BasicNumberInfo<Integer> t2info = NumUtils.getNumInfo(IteratorUtils.getIntIterator(T1L,cov.length), idx -> cov[idx]);
			// The quantile at index 3 of each transcript's coverage serves as its reference level
			// for normalization.
			int t1_75 = t1info.quantiles.get(3);
			int t2_75 = t2info.quantiles.get(3);
			System.out.printf("t1: %s\nt2: %s\n", t1info, t2info);
			if(norm_median_coverage==null) {
				return NumUtils.toDoubleArray(cov);
			}
			// Each transcript gets its own factor, and a quantile of 0 is treated as 1 to avoid
			// dividing by zero. For example, a norm of 1000 and a quantile of 250 give a factor of
			// 4.
			double factor_1 = norm_median_coverage/((double)Math.max(1, t1_75));
			double factor_2 = norm_median_coverage/((double)Math.max(1, t2_75));
			double[] ncov = new double[cov.length];
			for(int i=0;i<cov.length;i++) {
				double f = i<T1L ? factor_1 : factor_2;
				ncov[i] = cov[i] * f;
			}
			return ncov;
			
		}		
		
	}
	
	/**
	 * Holds one transcript's coverage array and the read ids of its mapped pairs and of single
	 * forward and reverse mates.
	 */
	public static class TRInfo {
		Transcript t;
		int[] coverage;
		Set<Integer> mapped_pairs = new HashSet<>();
		Set<Integer> fw_single    = new HashSet<>();
		Set<Integer> rw_single    = new HashSet<>();
	}
	
	/**
	 * Holds one gene's read ids per transcript and gene-wide, split into mapped pairs and single
	 * forward and reverse mates.
	 */
	public static class  GeneInfo {
		Gene g;
		
		HashMap<Transcript, Set<Integer>> t2pairs = new HashMap<>();
		HashMap<Transcript, Set<Integer>> t2fw = new HashMap<>();
		HashMap<Transcript, Set<Integer>> t2rw = new HashMap<>();
		
		Set<Integer> mapped_pairs = new HashSet<>(); 
		Set<Integer> fw_single    = new HashSet<>();
		Set<Integer> rw_single    = new HashSet<>();
		
	}	
}
