/*
 * Counts fragments per annotated region for all samples using a pool of threads, and writes one
 * tab-separated table per count type. Each row holds region data and, for every sample, raw reads,
 * fragments and a downsampled value, and each table ends with a TOTAL row. Threads take (sample,
 * region) tasks from a shared queue that loadTasks refills one region at a time from a shared
 * iterator. Each finished count goes to update, and the call that completes a region's sample set
 * writes that region. writeCounts either dumps per-region fragment detail files or builds per-type
 * DownSampleInfo rows, picks a main transcript and, when condition pairs exist, runs pairwise
 * differential splicing whose results go to Experiment's per-pair writers. main sets every option
 * field before calling process, because the threads read those fields.
 */
package genome.reads.readcount;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.GenomicUtils;
import genome.reads.readcount.CountExtractor.ReadSkipper;
import genome.reads.readcount.DiffAltSplicProbCalculator.DiffAltSplicSrc;
import genome.reads.readcount.DiffAltSplicProbCalculator.FCInfo;
import genome.reads.readcount.DiffAltSplicProbCalculator.FragInfos;
import genome.reads.readcount.DiffAltSplicProbCalculator.SampleFragInfos;
import genome.reads.readcount.DiffAltSplicProbCalculator.SamplePairInfo;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.BiConsumer;

import lmu.utils.BufferPrintWriter;
import lmu.utils.EnumGetter;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.FileUtils.StringSplitter;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.ObjectGetter.MapGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.RegionVector;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.ThreadUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;

public class ReadCountDownSampler {
	/**
	 * Sample order fixes the column order of every row and the index used into the per-sample
	 * arrays of a DownSampleVector.
	 */
	Vector<Sample> samples;
	IsoformRegionGetter annot;
	/**
	 * Installed on every sample by process before counting starts; main sets it only when
	 * intergenic regions are given.
	 */
	ReadSkipper skipper;
	PrintWriter out;
	
	/**
	 * One unit of work: count one sample over one region. All tasks of a region share one
	 * RegionRVCacher.
	 */
	class RCDTask {
		Sample s;
		RegionRVCacher grvc;
		
		public RCDTask(Sample s, RegionRVCacher grvc) {
			this.s   =s;
			this.grvc=grvc;
		}
	}
	
	/**
	 * Per region, the counts delivered so far keyed by sample. An entry exists only until every
	 * sample has reported, then update removes it. It is guarded by its own monitor, not by
	 * synchronizer.
	 */
	HashMap<MultiIsoformRegion,HashMap<Sample,MultiIsoformRegionCount>> open = new HashMap<>();
	/**
	 * Pending tasks in FIFO order, added and removed only while holding synchronizer.
	 */
	Vector<RCDTask>                                                     tasks = new Vector<>();
	/**
	 * Region iterator shared by all threads and advanced only inside loadTasks under synchronizer.
	 */
	Iterator<MultiIsoformRegion>                                        git;
	Object                                                              synchronizer = new Object();
	Logger                                                              log = LogConfig.getLogger();
	/**
	 * When true, regions whose biotype contains "rrna" in any letter case are never queued for
	 * counting.
	 */
	boolean skip_rrna = true;
	
	/**
	 * Regions taken from git, skipped ones included; used only in trace logging.
	 */
	int ngenes_loaded  =0;
	class CounterThread extends Thread {
		/**
		 * Counts finished tasks, that is one per sample and region, not distinct regions.
		 */
		int nprocessed = 0;
		public CounterThread() {
		}
		
		/**
		 * First rechecks the queue, because another thread may have refilled it between run's
		 * unlocked check and taking the lock here. Otherwise it pulls regions from git until one
		 * is not skipped, queues its tasks and returns the first. It returns null only when the
		 * queue is empty and git is exhausted.
		 */
		RCDTask loadTasks() {
			synchronized(synchronizer) {
				RCDTask rv = getNextTask();
				if (rv!=null) {
					return rv;
				}
				MultiIsoformRegion g = null;
				while (g==null) {
					if (!git.hasNext()) {
						return null;
					}
					ngenes_loaded += 1;
					g = git.next();
					log.trace("%s loaded next gene %d",getName(),ngenes_loaded);
					// Matching is by substring on the lowercased biotype, so a region with a null
					// biotype is always counted.
					if (skip_rrna && g.biotype!=null && g.biotype.toLowerCase().indexOf("rrna")>=0) {
						// In detail mode without a handler, a skipped region still leaves an
						// .empty marker, like a region without fragments in writeCounts, so each
						// loaded region produces one file.
						if (write_details && countHandler==null) {
							FileUtils.getWriter(new File(outdir,g.id+".empty")).close();
						}
						log.trace("skip rrna gene: %s\n",g.biotype);
						g = null;
						continue;
					}
					MultiIsoformRegion _g = g;
					// Neighbouring regions are looked up once and cached with the region, so every
					// sample counts against the same overlap set.
					Vector<MultiIsoformRegion> overlapping = ObjectGetter.toVector(annot.getRegions(_g.chr, g.start, g.end));
					RegionRVCacher grvc = new RegionRVCacher(g,overlapping);
					// One task per sample, in sample order. Since g is now non-null the loop ends,
					// so each call queues at most one region.
					tasks.addAll(ObjectGetter.map(samples,s -> new RCDTask(s,grvc)));
				}
				return getNextTask();
			}
		}
		
		/**
		 * Takes from the head of the queue, or returns null when it is empty. This nests safely
		 * inside loadTasks because Java monitors are reentrant and both lock synchronizer.
		 */
		RCDTask getNextTask() {
			synchronized(synchronizer) {
				if (tasks.size()==0) {
					return null;
				}
				RCDTask task = tasks.firstElement();
				tasks.removeElementAt(0);
				return task;
			}
		}
		
		/**
		 * Runs until both the queue and the iterator are empty. The callback passes each finished
		 * region count of sample s to update together with this thread.
		 */
		@Override
		public void run() {
			while (true) {
				RCDTask task = getNextTask();
				if (task==null) {
					task = loadTasks();
				}
				if (task==null) {
					log.info("%s ready (processed %d genes)",getName(),nprocessed);
					return;
				}
				log.trace("%s will process: %s on %s",getName(),task.grvc.g.id,task.grvc.g.chr);
				Sample s = task.s;
				s.count(task.grvc,gc -> update(this,s,gc));
				nprocessed += 1;
				if (nprocessed%1000==0) {
					log.info("%s processing(%d) %s, %s ready!",
						getName(),nprocessed,
						task.grvc.g,
						task.s);
				}
			}
		}
		
	}

	/**
	 * Samples are read once, here, with the annotation at hand; all later per-sample arrays use
	 * this order.
	 */
	public ReadCountDownSampler(IsoformRegionGetter annot,File samplefile,File basedir) {
		this.annot  = annot;
		samples = Sample.readSamples(samplefile,basedir,annot);
	}
	
	/**
	 * When non-null, process counts exactly these regions in this order instead of the whole
	 * annotation. setGeneIds or main fill it.
	 */
	Vector<MultiIsoformRegion> lookupinfos = null;
	/**
	 * Blank lines are ignored and unknown ids are reported on stderr and skipped, so the list
	 * keeps the file order of the ids that were found.
	 */
	public void setGeneIds(File idlist) {
		lookupinfos = new Vector<>();
		ObjectGetter.apply(FileUtils.getLineIterator(idlist), gid -> {
			if (gid==null || gid.trim().length()==0) {
				return;
			}
			MultiIsoformRegion gli = annot.getRegionById(gid);
			if (gli==null){
				System.err.printf("cannot find gene info for >%s<\n",gid);
				return;
			}
			lookupinfos.add(gli);
		});
	}
	/**
	 * One writer per count type, opened in process outside detail mode. Threads write rows of the
	 * same type by locking the writer object itself.
	 */
	HashMap<CountType,PrintWriter> writers = new HashMap<>();
	File outdir;

	/**
	 * Eleven columns matching the row body in writeCounts: the seven fields of gene_info, the
	 * distinct fragment count, and three lengths.
	 */
	static Vector<String> mainheaders = ObjectGetter.toVector(new String[] {
		"geneid",
		"symbol",
		"type",
		"chr",
		"strand",
		"start",
		"end",
		"distinctfrags",
		"annottrlength",
		"coveredlength",
		"covered_or_annotated_length",
	});

	/**
	 * Type-specific columns come first, as rows put any type prefix (for MAIN_TRANSCRIPT:
	 * transcript id and two percentages) before gene_info.
	 */
	Vector<String> getHeaders(CountType ct) {
		Vector<String> headers = new Vector<>();
		headers.addAll(ct.getHeaders());
		headers.addAll(mainheaders);
		return headers;		
	}
	
	/**
	 * Chooses the region source, installs the skipper, opens each type table with its header and
	 * zeroed per-sample totals, runs the counter threads, then appends the detail size summary or
	 * the TOTAL rows. Settings such as write_details, downsampler and exp must be set before this
	 * call.
	 */
	public void process(int nthreads,File outdir) {
		this.outdir = outdir;
		{
			Iterator<MultiIsoformRegion> regions = null;
			if (lookupinfos==null) {
				git = regions = annot.getRegions(null,null,null);
			} else {
				regions = lookupinfos.iterator();
			}
			git = regions;
		}

		ObjectGetter.apply(samples,s -> s.setSkipper(skipper));
		log.info("set skipper: %s",skipper);
		
		// Outside detail mode, the Experiment's pair writers and the per-type tables are created.
		// Detail mode writes per-region files instead.
		if (!write_details) {
			exp.init(samples,outdir);
			for (CountType ct:CountType.values()) {
				PrintWriter pw = FileUtils.getWriter(new File(outdir,ct+".tsv"));
				pw.printf(StringUtils.join("\t", getHeaders(ct)));
				for( int i=0;i<samples.size();i++) {
					Sample s = samples.get(i);
					pw.printf("\t%s.reads\t%s.frags\t%s.ds",
						s.name,
						s.name,
						s.name);
					// Totals start at zero so updateSampleTotal can add into them, and a type that
					// never got a row still prints zeros in TOTAL.
					s.type2summed_reads.put(ct, 0.0);
					s.type2summed_frags.put(ct, 0.0);
					s.type2summed_dn.put(ct, 0.0);
				}
				pw.printf("\n");
				pw.flush();
				writers.put(ct,pw);
			}
		}
		
		// All threads share the queue, the iterator and open. The code after waitUntilFinished
		// reads the totals the threads have built up.
		Vector<CounterThread> counters = ObjectGetter.mapIndex(nthreads, index-> new CounterThread());
		ThreadUtils.waitUntilFinished(counters,true,500,true,null);
		log.info("finished all!");
		// With a handler installed, regions were never written, so no sizes file or TOTAL rows are
		// produced.
		if (countHandler!=null) {
			return;
		}
		if (write_details) {
			// sizes.sum: the condition names on one line, then on the next line per condition the
			// summed fragment counts of its replicates, comma-joined and tab-separated in the same
			// order.
			PrintWriter pw = FileUtils.getWriter(outdir,"sizes.sum");
			pw.println(StringUtils.joinObjects("\t",exp.conditions));
			pw.println(StringUtils.joinObjects("\t", ObjectGetter.map(exp.sizes,sizes -> StringUtils.joinObjects(",", sizes))));
			pw.close();
			return;
		}
		for (CountType ct:CountType.values()) {
			final PrintWriter pw = writers.get(ct);
			pw.printf("TOTAL");
			// The spacer makes TOTAL plus empty cells span all non-sample columns. With 11 headers
			// that is TOTAL and 10 tabs, so each sample triple lands under its own header columns.
			String spacer = StringUtils.multiply("\t",getHeaders(ct).size()-1);
			pw.printf(spacer);
			for (int i=0;i<samples.size();i++) {
				Sample s = samples.get(i);
				pw.printf("\t%2.0f\t%2.0f\t%2.4f",
					s.type2summed_reads.get(ct),
					s.type2summed_frags.get(ct),
					s.type2summed_dn.get(ct));
			}
			pw.printf("\n");
			pw.close();
		}
	}

	/**
	 * When set, each completed region and its per-sample counts go to this consumer instead of any
	 * file. It is called outside the open lock, possibly from several threads at once.
	 */
	BiConsumer<MultiIsoformRegion,HashMap<Sample,MultiIsoformRegionCount>> countHandler = null;
	
	public void setCountHandler(BiConsumer<MultiIsoformRegion,HashMap<Sample,MultiIsoformRegionCount>> handler) {
		this.countHandler = handler;
	}
	
	
	/**
	 * Only the call that brings the region's map to one entry per sample removes it and continues,
	 * so each region is handed on once. A repeated delivery for the same sample replaces the
	 * earlier one, so the set completes only when every distinct sample has reported.
	 */
	public void update(CounterThread ct,Sample s,MultiIsoformRegionCount g) {
		HashMap<Sample,MultiIsoformRegionCount> h = null;
		synchronized(open) {
			h = open.get(g.isoform_region);
			if (h==null) {
				open.put(g.isoform_region,h = new HashMap<>());
			}
			h.put(s,g);
			
			// wait until every sample has delivered its counts for this region
			if (h.size()<samples.size()) {
				return;
			}
			open.remove(g.isoform_region);
		}
		// Runs after the lock is released, so other threads keep delivering counts while this
		// region is handled.
		if (this.countHandler!=null) {
			this.countHandler.accept(g.isoform_region,h);			
			return;
		}
		writeCounts(ct,g.isoform_region, h);
	}

	
	/**
	 * Shared by every DownSampleInfo built for a sample lacking an isoform, so it has to stay
	 * empty.
	 */
	RVHolder EMPTY_COUNTS = new RVHolder();
	
	/**
	 * Finds a region's main transcript: the isoform whose per-sample fragment counts, downsampled
	 * and summed, give the largest sum_ds.
	 */
	class TranscriptDownSampler {
		Vector<Pair<String,DownSampleInfo>> raw_infos = new Vector<>();
		
		DownSampleInfo best_tr = null;
		String main_tr = null;
		HashMap<Sample,MultiIsoformRegionCount> counts;
		MultiIsoformRegion g;
		
		TranscriptDownSampler(MultiIsoformRegion g,DownSampleInfo tr_dsi,HashMap<Sample,MultiIsoformRegionCount> counts) {
			// Without transcriptome fragments all fields stay null. writeCounts then uses the
			// empty TRANSCRIPTOME info for MAIN_TRANSCRIPT, and that row is skipped.
			if (tr_dsi.nfrags==0) {
				return;
			}
			this.g      = g;
			this.counts = counts;
			for (String t:g.isoforms.keySet()){
				Vector<RVHolder> s2m = new Vector<>();
				for (int i=0;i<samples.size();i++) {
					MultiIsoformRegionCount gc = counts.get(samples.get(i));
					IsoformCounts tc = gc.isoinfos.get(t);
					// A sample without counts for this isoform gets the empty holder, so every
					// vector has exactly one entry per sample in sample order.
					s2m.add(tc==null?EMPTY_COUNTS:tc.fr2counts);
				}
				this.raw_infos.add(Pair.create(t,new DownSampleInfo(g.id+":"+t,s2m,downsampler,samples.size(),null)));
			}
			// The true flag sorts the same way as the greedy pick in calcTranscriptCounts, and
			// entry 0 is taken as the best isoform. get(0) requires the region to have at least
			// one isoform.
			NumUtils.sort(raw_infos, pair-> pair.getSecond().sum_ds,true);
			this.main_tr  = raw_infos.get(0).getFirst();
			this.best_tr = raw_infos.get(0).getSecond();
			log.trace("best transcript: %s percent: %2.2f%% per sample percents: %s\n",
				raw_infos.get(0).getFirst(),
				100.0*best_tr.sum_ds/tr_dsi.sum_ds,
				ObjectGetter.mapIndex(samples.size(), idx -> String.format("%2.2f%%",100.0*best_tr.dsv.downsampled[idx]/tr_dsi.dsv.downsampled[idx])));
		}
		
		public void calcDiffAltSplic() {
			for (int i=0;i<samples.size();i++) {
				Sample s1 = samples.get(i);
				MultiIsoformRegionCount gc1 = counts.get(s1);
				for (int j=i+1;j<samples.size();j++) {
					Sample s2 = samples.get(j);
					MultiIsoformRegionCount count = counts.get(s2);
				}
			}
		}
		

	}
	
	/**
	 * Result of calcTranscriptCounts. Per transcript it holds the downsampled direct evidence, the
	 * direct-evidence fragments and all pooled fragments. Per observed intron it holds the
	 * downsampled counts and fragments, plus the set of annotated introns.
	 */
	public static class TranscriptDownSampleInfos {
		public HashMap<String,DownSampleInfo> 		 t2info = new HashMap<>();
		public HashMap<String,RVHolder>       		 t2regvec = new HashMap<>();
		public HashMap<String,RVHolder>       		 t2allregvec = new HashMap<>();
		public HashMap<UPair<Integer>,DownSampleInfo> intron2info = new HashMap<>();
		public HashMap<UPair<Integer>,RVHolder>       s2regvec = new HashMap<>();
		public Set<UPair<Integer>>  				  known_introns = new HashSet<>();
		
	}
	
	


	/**
	 * Builds a holder with a sample's counts for the given fragments. Fragments the sample never
	 * saw are left out rather than stored as zero.
	 */
	static RVHolder getFrags(Collection<RegionVector> frags,MultiIsoformRegionCount gc) {
		RVHolder rv = new RVHolder();
		for (RegionVector regv:frags) {
			Integer c = gc.fragments.getOrDefault(regv,null);
			if (c==null) {
				continue;
			}
			rv.add(regv,c);
		}
		return rv;
	}
	
	TranscriptDownSampleInfos calcTranscriptCounts(HashMap<Sample,MultiIsoformRegionCount> counts) {
		return calcTranscriptCounts(log,counts,downsampler,samples);
	}
	/**
	 * Pools fragments of all samples per intron and per transcript, greedily orders transcripts by
	 * the fragments they newly explain, and downsamples each transcript's direct evidence and each
	 * intron's fragments per sample. It is static so other callers can pass their own logger,
	 * downsampler and sample list.
	 */
	public static TranscriptDownSampleInfos calcTranscriptCounts(Logger log,HashMap<Sample,MultiIsoformRegionCount> counts,MapGetter<Integer, Double> downsampler,Vector<Sample> samples) {
		TranscriptDownSampleInfos rv = new TranscriptDownSampleInfos();
		TreeMap<RegionVector,HashSet<String>> rv2trs = new TreeMap<>();
		HashMap<UPair<Integer>,RVHolder>  split2frags = new HashMap<>();
		HashMap<String,RVHolder> t2rv = new HashMap<>();
		
		// rv2trs maps each fragment to the transcripts containing it. Its size is the number of
		// distinct pooled fragments, which is the loop target below.
		for (MultiIsoformRegionCount gc:counts.values()) {
			for (Map.Entry<UPair<Integer>,RVHolder> e:gc.split2frags.entrySet() ) {
				RVHolder h = split2frags.get(e.getKey());
				if (h==null) {
					split2frags.put(e.getKey(),h = new RVHolder());
				}
				h.add(e.getValue());
			}
			for (IsoformCounts tc:gc.isoinfos.values()) {
				ObjectGetter.apply(tc.fr2counts.getRegionVectors(), f -> MapBuilder.update(rv2trs, f, tc.id));
				RVHolder rh = t2rv.get(tc.id);
				if (rh==null) {
					t2rv.put(tc.id,rh = new RVHolder());
				}
				rh.add(tc.fr2counts);
			}
		}	
		// All counts refer to the same region, so any entry yields it; counts must not be empty.
		MultiIsoformRegion g = ObjectGetter.first(counts.values()).isoform_region;
		rv.known_introns = g.getIntrons().keySet();
		// Observed split positions that are annotated. The remainder are novel and only appear in
		// the log.
		Set<UPair<Integer>> found_known_introns = SetInfo.intersect(split2frags.keySet(),rv.known_introns);
		log.trace("%s got %d fragments %d/%d found knonw introns, %d novel introns\n",
			g,rv2trs.size(),found_known_introns.size(),rv.known_introns.size(),
			split2frags.size()-found_known_introns.size());
		Vector<Pair<String,RVHolder>> ordered_transcripts = new Vector<>();
		
		// greedily pick the transcript explaining most of the still unexplained fragments
		HashSet<String> selected = new HashSet<>();
		RVHolder explained       = new RVHolder();
		int      iter       =0 ;
		// Example: T1 has {a,b,c} and T2 has {b,c,d}. Round 1 picks T1 and explains {a,b,c}. Round
		// 2 leaves T2 with {d} and picks it. The loop also stops early once no unselected
		// transcript adds a fragment.
		while (explained.getNfrags(true)<rv2trs.size()) {
			Vector<Pair<String,RVHolder>> infos = ObjectGetter.filter(ObjectGetter.map(t2rv.entrySet(),entry -> Pair.create(entry.getKey(),RVHolder.minus(entry.getValue(),explained))),pair-> !selected.contains(pair.getFirst()) && pair.getSecond().getNfrags()!=0);
			if (infos.size()==0) {
				break;
			}
			iter +=1;
			NumUtils.sort(infos, pair->pair.getSecond().getNfrags(),true);
			log.trace("%s iter: %d distrib: %s\n",g,iter,NumUtils.getNumInfo(infos, pair -> pair.getSecond().getNfrags()));
			ordered_transcripts.add(infos.get(0));
			selected.add(infos.get(0).getFirst());
			explained.add(infos.get(0).getSecond());			
		}
		
		// Each stored set is the remainder at pick time, not the transcript's full set. In the
		// example, T1 keeps {a,b,c} and T2 keeps {d}, so a shared fragment is credited to the
		// transcript picked first.
		for (Pair<String,RVHolder> p:ordered_transcripts) {
			RVHolder direct_evidence = RVHolder.minus(p.getSecond(),RVHolder.union( ObjectGetter.map(ObjectGetter.filter(ordered_transcripts, other->other.getFirst()!=p.getFirst()),other -> other.getSecond())));
			DownSampleInfo dsi = new DownSampleInfo(
				g.id+".besttr."+p.getFirst(),
				ObjectGetter.map(samples,s -> getFrags(direct_evidence.getRegionVectors(),counts.get(s))),
				downsampler,
				samples.size(),null);
			rv.t2allregvec.put(p.getFirst(),t2rv.get(p.getFirst()));
			rv.t2regvec.put(p.getFirst(),direct_evidence);
			rv.t2info.put(p.getFirst(),dsi);
		}
		// Every observed intron, known or novel, gets a DownSampleInfo over the pooled fragments
		// that span it, recounted per sample.
		for (Map.Entry<UPair<Integer>,RVHolder> e:split2frags.entrySet()) {
			DownSampleInfo dsi = new DownSampleInfo(
				g.id+".split."+e.getKey(),
				ObjectGetter.map(samples,s -> getFrags(e.getValue().getRegionVectors(),counts.get(s))),
				downsampler,
				samples.size(),null);
			rv.s2regvec.put(e.getKey(),e.getValue());
			rv.intron2info.put(e.getKey(),dsi);
		}
		return rv;
	}
	
	/**
	 * Returns one holder per sample, in sample order, taken from the count field that matches the
	 * type. MERGED_TRANSCRIPTOME gets a new holder combining two fields, so the originals stay
	 * untouched. A missing source becomes an empty holder, and any other type throws.
	 */
	Vector<RVHolder> getFragCounts(CountType ctype,HashMap<Sample,MultiIsoformRegionCount> counts){
		Vector<RVHolder> s2m = new Vector<>();
		int NS = samples.size();
		long t1= System.currentTimeMillis();
		MultiIsoformRegionCount target = ObjectGetter.first(counts.values());
		log.trace("%s will get frag counts for %s from %d counts NS: %d :%s",target.isoform_region.id,ctype,counts.size(),NS,
			ObjectGetter.map(counts.entrySet(), e-> String.format("%s: %d frags", e.getKey(),e.getValue().fragments.getNfrags(true))));
		for (int si=0;si<NS;si++) {
			Sample s = samples.get(si);
			MultiIsoformRegionCount gc = counts.get(s);
			RVHolder src = null;
			switch(ctype) {
			case GENE:src = gc.fragments;break;
			case TRANSCRIPTOME :src = gc.tr_fragments;break;
			case MERGED_TRANSCRIPTOME:
				src = new RVHolder();
				src.add(gc.tr_fragments);
				src.add(gc.merged_tr_fragments);
				break;
			case INTRONIC : src = gc.intron_fragments;break;
			case ANTISENSE:src = gc.antisense;break;
			default:throw new FRuntimeException("no src for %s",ctype);
			}
			if (src ==null) {
				s2m.add(new RVHolder());
			} else {
				s2m.add(src);
			}
		}
		long t2= System.currentTimeMillis();
		log.trace("%s frag counts for %s took: %2.2f sec",target.isoform_region.id,ctype,(t2-t1)/1000.0);
		return s2m;
	}
	boolean write_altsplic  = true;
	boolean write_details   = false;
	Experiment exp = new Experiment();
	double diffsplic_pval_treshold = 0.05;
	/**
	 * Maps a count d to log2(d+1), with null giving 0. For example 3 gives 2.0 and 0 gives 0.0.
	 * main replaces it with the chosen DS_METHOD.
	 */
	MapGetter<Integer,Double> downsampler = d -> d==null?0.0:NumUtils.logN(d+1,2);
	/**
	 * Same mapping rounded down: 4 gives log2(5), about 2.32, which becomes 2. This one is used
	 * for the splicing tests.
	 */
	MapGetter<Integer,Double> floor_downsampler = d -> d==null?0.0: Math.floor(NumUtils.logN(d+1,2));
	/**
	 * Passed to the differential splicing calculation; main sets it from mintrdetectlevel, whose
	 * default is also 4.
	 */
	int min_tr_detect_level=4;
	public void setRoundedDownSampler() {
		this.downsampler = floor_downsampler;
	}
	/**
	 * Synchronized on this object because threads writing different regions add into the same
	 * per-sample totals. Index i of each DownSampleVector array belongs to samples.get(i).
	 */
	synchronized void updateSampleTotal(CountType ctype,DownSampleVector dsv) {
		for (int i=0;i<samples.size();i++) {
			Sample s = samples.get(i);
			MapBuilder.update(s.type2summed_reads,ctype,dsv.reads[i]);
			MapBuilder.update(s.type2summed_frags, ctype, dsv.frags[i]);
			MapBuilder.update(s.type2summed_dn, ctype, dsv.downsampled[i]);
		}
	}
	/**
	 * Sorted copy for FragInfos; the input collection is not changed.
	 */
	static TreeSet<RegionVector> toTS(Collection<RegionVector> c) {
		TreeSet<RegionVector> t = new TreeSet<>();
		t.addAll(c);
		return t;
	}
	/**
	 * Writes one completed region. In detail mode it writes a per-fragment file. Otherwise it
	 * optionally runs differential splicing, then writes one row per countable type with a
	 * non-zero fragment count. Rows are built without locks and appended under each writer's
	 * monitor, so regions from different threads do not interleave lines.
	 */
	public void writeCounts(CounterThread ct,MultiIsoformRegion g, HashMap<Sample,MultiIsoformRegionCount> counts) {
		if (countHandler!=null) {
			return;
		}
		log.trace("%s write counts for %s (%d samples)",ct.getName(),g,counts.size());
		long gtime1 = System.currentTimeMillis();		
		if (write_details) {
			File outfile = new File(outdir,g.id+".empty");			
			// All fragments seen in any sample. If there are none, only the .empty marker is
			// written.
			RVHolder merged = RVHolder.union(ObjectGetter.map(counts.values(), rc->rc.fragments));
			Collection<RegionVector> allfrags = merged.getRegionVectors();
			if (allfrags.size() == 0) {
				FileUtils.getWriter(new File(outdir,g.id+".empty")).close();
				return;
			}
			// sizes is shared by all threads, so the whole update runs under its monitor.
			synchronized(exp.sizes) {
			for (int ci=0;ci<exp.conditions.size();ci++) {
				String cond = exp.conditions.get(ci);
				Vector<Sample> vs = exp.cond2sample.get(cond);
				for (int i=0;i<vs.size();i++) {
					double pre = exp.sizes.get(ci).get(i);
					// Position i in a condition's sizes list belongs to replicate i of cond2sample
					// for that condition, because main builds both lists in the same order.
					exp.sizes.get(ci).set(i,pre+counts.get(vs.get(i)).fragments.getSumCounts());
				}
			}
			}
			PrintWriter pw = FileUtils.getWriter(new File(outdir,g.id+".details.gz"),false,true);
			
			pw.printf(">%s\t%s\n",g.id,StringUtils.join(",",exp.conditions));
			Set<UPair<Integer>> known = g.getIntrons().keySet();
			Set<UPair<Integer>> splits = SetInfo.union(ObjectGetter.map(counts.values(),rc -> rc.split2frags.keySet()));
			// Labels each observed intron by position and annotation status; for example an
			// annotated intron (100,200) becomes I.100.200.known.
			HashMap<UPair<Integer>,String> sp2name = ObjectGetter.buildMap(splits,
				key -> String.format("I.%d.%d.%s",key.getFirst(),key.getSecond(),known.contains(key)?"known":"novel"));
			// Fragment to labels: the ids of the transcripts containing it and the names of the
			// introns it spans, collected over all samples.
			HashMap<RegionVector,HashSet<String>> frag2tr = new HashMap<>();
			for (MultiIsoformRegionCount mrc:counts.values()) {
				for (IsoformCounts ic:mrc.isoinfos.values()) {
					ObjectGetter.apply(ic.fr2counts.getRegionVectors(), frag->MapBuilder.update(frag2tr,frag,ic.id));
				}
				for (Map.Entry<UPair<Integer>,RVHolder> e:mrc.split2frags.entrySet()) {
					final String n = sp2name.get(e.getKey());
					ObjectGetter.apply(e.getValue().getRegionVectors(), frag-> MapBuilder.update(frag2tr, frag,n ));
				}
			}
			// One line per fragment: the fragment, its labels, then per condition the replicate
			// counts joined by commas, with 0 where a sample lacks the fragment.
			for (RegionVector rv:allfrags) {
				HashSet<String> trs = frag2tr.get(rv);
				pw.printf("%s\t%s",rv.getSimpleRepresentation(),StringUtils.join(",",trs));
				for (String c:exp.conditions) {
					Vector<Integer> cv = new Vector<>();
					for (Sample s:exp.cond2sample.get(c)) {
						cv.add(counts.get(s).fragments.getOrDefault(rv,0));
					}
					pw.printf("\t%s",StringUtils.joinObjects(",", cv));
				}
				pw.println();
			}
			pw.close();
			return;
		}
		// Union of the regions covered by any sample. It supplies the covered and merged lengths
		// in the rows below.
		RegionVector covered_region = RegionVector.merge(ObjectGetter.map(counts.values(),c->c.getCoveredVector()));
		log.trace("%s write counts for %s (%d samples)\n",ct.getName(),g,counts.size());
		// This point is reached only outside detail mode, where exp.init has run, so condpairs is
		// non-null. It is empty with nosplicanalysis.
		boolean calc_diffaltsplic = this.exp.condpairs.size()>0;
		boolean write_transcripts = false;
		TranscriptDownSampleInfos tdsi = null;
		if (calc_diffaltsplic || write_transcripts) {
			tdsi = calcTranscriptCounts(counts);			
			Vector<String>      tvec     = ObjectGetter.toVector(tdsi.t2info.keySet());
			// Only novel introns are tested; annotated ones are already represented through the
			// transcripts.
			Vector<UPair<Integer>> svec     = ObjectGetter.toVector(SetInfo.minus(tdsi.intron2info.keySet(),tdsi.known_introns));
			log.trace("%s got %d transcript counts, %d novel split counts",g.id,tvec.size(),svec.size());
			
			HashMap<Sample,Integer> other_contributions = new HashMap<>();
			Vector<SampleFragInfos> fraginfos = new Vector<>();
			// Every sample gets the same transcript and novel-intron lists in the same order, so
			// index ti names the same object in every sample. The fragment sets are the pooled
			// ones, and per-sample counts come through gc.
			for (int i=0;i<samples.size();i++) {
				SampleFragInfos sfi = new SampleFragInfos();
				fraginfos.add(sfi);
				sfi.s = samples.get(i);
				sfi.gc = counts.get(sfi.s);
				sfi.NT = tvec.size();
				for (int ti=0;ti<tvec.size();ti++) {
					FragInfos<String> fi = new FragInfos<>();
					fi.object = tvec.get(ti);
					fi.frags = toTS(tdsi.t2allregvec.get(fi.object).getRegionVectors());
					sfi.transcript_data.add(fi);
				}
				for (int ti=0;ti<svec.size();ti++) {
					FragInfos<UPair<Integer>> fi = new FragInfos<>();
					fi.object = svec.get(ti);
					fi.frags = toTS(tdsi.s2regvec.get(fi.object).getRegionVectors());
					sfi.novelsplit_data.add(fi);
				}
			}		
			// Rounded downsampling, the p-value cutoff and the detection level all come from
			// fields set by main. Results for each sample pair go to that pair's writer files.
			Vector<SamplePairInfo> sample_infos = DiffAltSplicProbCalculator.calcPairwiseDiffAltSplic(fraginfos,diffsplic_pval_treshold,exp.sample_pairs,floor_downsampler,min_tr_detect_level);
			log.trace("%s got %d diffaltsplic",g.id,sample_infos.size());
			exp.write(g, sample_infos);
		} 
		PrintWriter pw = null;
		// Seven fields in mainheaders order; the strand is printed as a single character.
		String gene_info = String.format("%s\t%s\t%s\t%s\t%c\t%d\t%d",
			g.id,
			g.name,
			g.biotype,
			g.chr,
			GenomicUtils.getStrand(g.strand),
			g.start,
			g.end);
		// Transcript rows give the transcript id and its isoform biotype before gene_info, then
		// the isoform's annotated length, the part of it inside the covered region, and their
		// union length.
		if (write_transcripts) {
			pw = writers.get(CountType.TRANSCRIPT);
			log.trace("%s wait for tr pw", g.id);
			synchronized(pw) {
				log.trace("%s %s write transcript infos %s",g.id,ct.getName(),tdsi.t2info);
				for (Map.Entry<String,DownSampleInfo> e:tdsi.t2info.entrySet()) {
					DownSampleInfo dsi = e.getValue();
					int tlength = g.isoforms.get(e.getKey()).getCoveredLength();  
					RegionVector tcov = covered_region.intersect(g.isoforms.get(e.getKey()));					
					pw.printf("%s\t%s\t%s\t%d\t%d\t%d\t%d",
						e.getKey(),
						g.getIsoBioType(e.getKey()),
						gene_info,
						dsi.nfrags,
						tlength,
						tcov.getCoveredLength(),
						RegionVector.merge(covered_region,g.isoforms.get(e.getKey())).getCoveredLength());
					for (int i=0;i<samples.size();i++) {
						pw.printf("\t%.0f\t%.0f\t%.5f",dsi.dsv.reads[i],dsi.dsv.frags[i],dsi.dsv.downsampled[i]);
					}
					pw.printf("\n");
				}
				pw.flush();
				log.trace("%s tr infos written",g.id);
			}
			ObjectGetter.apply(tdsi.t2info.values(), info -> updateSampleTotal(CountType.TRANSCRIPT,info.dsv));			
		}
		boolean write_splits = false;
		if (write_splits) {
			pw = writers.get(CountType.SPLIT);
			log.trace("%s wait for split pw",g.id);
			synchronized(pw) {
				log.info("%s write for split infos",g.id);
				for (Map.Entry<UPair<Integer>,DownSampleInfo> e: tdsi.intron2info.entrySet()) {
					UPair<Integer> split = e.getKey();
					DownSampleInfo dsi = e.getValue();
					boolean annotated = tdsi.known_introns.contains(e.getKey());
					pw.printf("%d\t%d\t%s\t%s\t%d\t0\t0\t0",split.getFirst(),split.getSecond(),annotated,gene_info,dsi.nfrags);
					for (int i=0;i<samples.size();i++) {
						pw.printf("\t%2.0f\t%2.0f\t%2.5f",dsi.dsv.reads[i],dsi.dsv.frags[i],dsi.dsv.downsampled[i]);
					}
					pw.printf("\n");
				}
				pw.flush();
				log.info("%s split infos written",g.id);
			}
			ObjectGetter.apply(tdsi.intron2info.values(), info -> updateSampleTotal(CountType.SPLIT,info.dsv));
		}
		int NS = samples.size();
		long dt1= System.currentTimeMillis();
		log.trace("%s prepare downsample infos",g.id);
		// One DownSampleInfo per directly countable type, built from getFragCounts.
		// MAIN_TRANSCRIPT is taken from the TranscriptDownSampler instead.
		HashMap<CountType,DownSampleInfo> dsmap = ObjectGetter.buildMap(ObjectGetter.filter(CountType.values(),type -> type.isDirectCountable()), 
			type -> new DownSampleInfo(g.id+"::"+type, getFragCounts(type,counts), downsampler, NS,null));
		log.trace("%s prepare tr downsample infos",g.id);
		long t1= System.currentTimeMillis();
		TranscriptDownSampler tds = new TranscriptDownSampler(g,dsmap.get(CountType.TRANSCRIPTOME),counts);
		long t2= System.currentTimeMillis();
		log.trace("%s prepare tr downsample infos took %2.2f sec",g.id,(t2-t1)/1000.0);
		DownSampleInfo TR = dsmap.get(CountType.TRANSCRIPTOME);
		DownSampleInfo MTR= dsmap.get(CountType.MERGED_TRANSCRIPTOME);
		long dt2= System.currentTimeMillis();
		log.trace("%s downsample infos prepared took: %2.2f",g.id,(dt2-dt1)/1000.0);

		
		@SuppressWarnings("unused")
		int merged_tr_length = g.getMergedTranscript().getCoveredLength();
		for (CountType ctype:CountType.values()) {
			if (!ctype.isDirectCountable() && !ctype.isDependentCountable()) {
				continue;
			}
			// MAIN_TRANSCRIPT uses the best isoform unless the transcriptome is empty. In that
			// case TR, with zero fragments, is used and the check below skips the row.
			DownSampleInfo dsi=ctype!=CountType.MAIN_TRANSCRIPT?dsmap.get(ctype):(TR.nfrags==0?TR:tds.best_tr);
			
			log.trace("%s %s ctype: %s got %d frags",ct.getName(),g,ctype,dsi.nfrags);
			// Types without fragments in this region get no row and add nothing to the totals.
			if (dsi.nfrags==0) {
				continue;
			}
			updateSampleTotal(ctype, dsi.dsv);
			BufferPrintWriter bpw = new BufferPrintWriter();
			if (ctype== CountType.MAIN_TRANSCRIPT) {
				// Share of downsampled signal held by the main transcript. For example,
				// best_tr.sum_ds 30 against TR.sum_ds 40 prints 75.000.
				bpw.printf("%s\t%2.3f\t%2.3f\t",
					tds.main_tr,
					100.0*tds.best_tr.sum_ds/TR.sum_ds,
					100.0*tds.best_tr.sum_ds/MTR.sum_ds);
			}
			bpw.printf("%s\t%d",gene_info,dsi.nfrags);
			switch(ctype){
			case GENE:
			case TRANSCRIPTOME:
			case MERGED_TRANSCRIPTOME:
				// Annotated merged-transcript length, covered length, and length of their union.
				bpw.printf("\t%d\t%d\t%d",
					g.getMergedTranscript().getCoveredLength(),
					covered_region.getCoveredLength(),
					RegionVector.merge(covered_region,g.getMergedTranscript()).getCoveredLength()
				);
				break;
			case SPLIT:
			case TRANSCRIPT:
				// These types have their own row layout, so reaching this switch with them throws.
				throw new FRuntimeException("invalid type for count writing, needs own handler: %s!",ctype);
			case MAIN_TRANSCRIPT:
				bpw.printf("\t%d\t%d\t%d",
					g.isoforms.get(tds.main_tr).getCoveredLength(),
					covered_region.intersect(g.isoforms.get(tds.main_tr)).getCoveredLength(),
					RegionVector.merge(covered_region,g.isoforms.get(tds.main_tr)).getCoveredLength()
				);
				break;
			default:
				// Other types have no annotated length, so 0 is printed, and both coverage columns
				// use the union of that type's fragments over all samples.
				RVHolder merged = new RVHolder();
				ObjectGetter.apply(this.getFragCounts(ctype, counts), h-> merged.add(h));
				RegionVector ccov = RegionVector.merge(merged.getRegionVectors());
				bpw.printf("\t%d\t%d\t%d",
					0,
					ccov.getCoveredLength(),
					ccov.getCoveredLength()
				);
				break;
			}
			for (int i=0;i<samples.size();i++) {
				bpw.printf("\t%2.0f\t%2.0f\t%2.5f",dsi.dsv.reads[i],dsi.dsv.frags[i],dsi.dsv.downsampled[i]);
			}
			bpw.printf("\n");
			// Only the append takes the writer lock; the row was built before, so waiting time
			// stays short.
			pw = writers.get(ctype);
			log.trace("%s wait for pw for type: %s",g.id,ctype);
			synchronized(pw) {
				pw.print(bpw.getBuffer());
				pw.flush();
			}
			log.trace("%s type: %s written",g.id,ctype);
		}
		long gtime2 = System.currentTimeMillis();
		log.debug("writing gene: %s took %.2f sec",g.id,(gtime2-gtime1)/1000.0);
	}

	/**
	 * Five values per fold-change block, in the order writeFC prints them.
	 */
	static Vector<String> FC_HEADERS = ObjectGetter.toVector(new String[] {
		"alpha",
		"beta",
		"lower_fc",
		"fc",
		"upper_fc"
	});
	static Vector<String> getFCHeader(String prefix) {
		return ObjectGetter.map(FC_HEADERS,h -> prefix+h);
	}
	/**
	 * Fifteen columns: the FC headers with prefix src1, src2 and merged, glued without a
	 * separator, for example src1alpha or mergedupper_fc.
	 */
	static Vector<String> DIFF_FC_HEADERS = VectorUtils.join(
		getFCHeader("src1"),
		getFCHeader("src2"),
		getFCHeader("merged"));
	/**
	 * Prints D and the p-value, then alpha, beta and three fold-change values for src1, src2 and
	 * merged, matching DIFF_FC_HEADERS, and ends the line.
	 */
	static void writeFC(PrintWriter pw,double D,double pval,FCInfo s1,FCInfo s2,FCInfo m) {
		pw.printf("\t%2.4f\t%g",D,pval);
		
		for (FCInfo fi:ObjectGetter.toVector(s1,s2,m)) {
			pw.printf("\t%2.3f\t%2.3f\t%2.3f\t%2.3f\t%2.3f",
				fi.alpha,
				fi.beta,
				fi.fc_infos.get0(),
				fi.fc_infos.get1(),
				fi.fc_infos.get2());
		}
		pw.printf("\n");
	}
	/**
	 * Writes one sample pair's differential splicing results into three files: transcript against
	 * transcript, transcript against novel intron, and novel against novel intron.
	 */
	static class DiffAltSplicWriter {
		Logger log = LogConfig.getLogger();
		Sample s1;
		Sample s2;
		PrintWriter t2t_pw;
		PrintWriter t2n_pw;
		PrintWriter n2n_pw;
		
		/**
		 * File names start with both sample names; each file gets its header line here, so the
		 * writer must be created before any add.
		 */
		public DiffAltSplicWriter(File outdir,Sample s1,Sample s2) {
			this.s1 = s1;
			this.s2 = s2;
			this.t2t_pw = FileUtils.getWriter(outdir,"%s_%s_t2t_diffsplic.tsv",s1.name,s2.name);
			this.t2n_pw = FileUtils.getWriter(outdir,"%s_%s_t2n_diffsplic.tsv",s1.name,s2.name);
			this.n2n_pw = FileUtils.getWriter(outdir,"%s_%s_n2n_diffsplic.tsv",s1.name,s2.name);
			String h1 = "D\tpval";
			String h  = StringUtils.join("\t",DIFF_FC_HEADERS);
			this.t2t_pw.printf("gene\ttranscript1\ttranscript2\t%s\t%s\n",h1,h);
			this.t2n_pw.printf("gene\ttranscript1\tsp_start\tsp_end\t%s\t%s\n",h1,h);
			this.n2n_pw.printf("gene\tsp1_start\tsp1_end\tsp2_start\tsp2_end\t%s\t%s\n",h1,h);			
		}
		/**
		 * Appends all results of one region for this pair and flushes, so finished regions reach
		 * disk as they come. Callers hold this object's lock.
		 */
		void add(MultiIsoformRegion g,SamplePairInfo spi) {
			log.info("write infos for %s %s t2t: %d t2n: %d n2n: %d",
				spi.from,
				spi.to,
				spi.t2t.size(),
				spi.t2novel.size(),
				spi.novel2novel.size());
			for (DiffAltSplicSrc<String, String> d:spi.t2t) {
				t2t_pw.printf("%s\t%s\t%s",g.id,d.src1,d.src2);
				writeFC(t2t_pw, d.D, d.pval, d.fc_src1, d.fc_src2, d.merged);
			}
			for (DiffAltSplicSrc<String,UPair<Integer>> d:spi.t2novel) {
				t2n_pw.printf("%s\t%s\t%d\t%d",g.id,d.src1,d.src2.getFirst(),d.src2.getSecond());
				writeFC(t2n_pw, d.D, d.pval, d.fc_src1, d.fc_src2, d.merged);
			}
			for (DiffAltSplicSrc<UPair<Integer>,UPair<Integer>> d:spi.novel2novel) {
				n2n_pw.printf("%s\t%d\t%d\t%d\t%d",g.id,d.src1.getFirst(),d.src1.getSecond(),d.src2.getFirst(),d.src2.getSecond());
				writeFC(n2n_pw, d.D, d.pval, d.fc_src1, d.fc_src2, d.merged);
			}			
			n2n_pw.flush();
			t2t_pw.flush();
			t2n_pw.flush();
		}
	}
	/**
	 * Describes the experiment design: conditions, their replicate samples, condition pairs to
	 * compare, the resulting sample index pairs with their writers, and per-replicate fragment
	 * totals for detail mode.
	 */
	static class Experiment {
		Logger 			           log = LogConfig.getLogger();
		/**
		 * Condition name to replicate sample names; cond2sample holds the same mapping with Sample
		 * objects.
		 */
		HashMap<String,Vector<String>> cond2repl = null;
		Vector<String>                 conditions;
		HashMap<String,Vector<Sample>> cond2sample = null;
		/**
		 * One list per condition, in conditions order, with one running total per replicate.
		 */
		Vector<Vector<Double>>         sizes = null;
		Vector<UPair<String>>          condpairs = null;
		/**
		 * Index pairs into the sample vector; init builds them together with writers.
		 */
		Vector<UPair<Integer>>         sample_pairs = new Vector<>();
		HashMap<UPair<Sample>,DiffAltSplicWriter> writers = new HashMap<>();
		
		public Experiment() {
			
		}
		
		/**
		 * Writers are looked up with the same pair construction init used for the keys. Locking
		 * the writer keeps rows for one pair from interleaving across regions.
		 */
		public void write(MultiIsoformRegion g,Vector<SamplePairInfo> sample_infos) {
			for (SamplePairInfo spi:sample_infos) {
				log.info("write infos for %s %s",spi.from,spi.to);
				DiffAltSplicWriter dsw = writers.get(UPair.createU(spi.from,spi.to));
				synchronized(dsw) {
					dsw.add(g,spi);
				}
			}
		}
		
		public void readCond2Repl() {
			
		}
		
		public void readCondPairs() {
			
		}
		
		// every sample is its own condition, all sample pairs are compared
		void initFull(Vector<Sample> v) {
			this.cond2repl = new HashMap<>();
			this.condpairs = new Vector<>();
			for (Sample s:v) {
				this.cond2repl.put(s.name,ObjectGetter.toVector(new String[] {s.name}));
			}
			for (int i=0;i<v.size();i++) {
				for (int j=i+1;j<v.size();j++) {
					condpairs.add(UPair.createU(v.get(i).name,v.get(j).name));
				}
			}
			
		}
		/**
		 * Must run before any write, because it creates the DIFFSPLIC directory and one writer per
		 * compared sample pair.
		 */
		public void init(Vector<Sample> v,File outdir) {
			// If cond2repl or condpairs was never set, for example when conditions are given
			// without condpairs, initFull replaces both with one condition per sample and all
			// pairs of samples.
			if (cond2repl==null || condpairs==null) {
				initFull(v);
			}
			File splicdir = new File(outdir,"DIFFSPLIC");
			if (!splicdir.exists()) {
				splicdir.mkdir();
			}
			HashMap<String,Integer> s2idx = ObjectGetter.buildReverseMap(IteratorUtils.range(v), idx -> v.get(idx).name);			
			for (UPair<String> u:condpairs) {
				Vector<Integer> s1 = ObjectGetter.map(cond2repl.get(u.getFirst()), s -> s2idx.get(s));
				Vector<Integer> s2 = ObjectGetter.map(cond2repl.get(u.getSecond()), s -> s2idx.get(s));
				// Every replicate of the first condition is paired with every replicate of the
				// second. For example, A={s0,s1} against B={s2} gives pairs (0,2) and (1,2).
				for (int idx1:s1) {
					for (int idx2:s2) {
						this.sample_pairs.add(UPair.createU(idx1,idx2));
						UPair<Sample> us=UPair.createU(v.get(idx1),v.get(idx2));
						this.writers.put(us,new DiffAltSplicWriter(splicdir,v.get(idx1),v.get(idx2)));
					}
				}				
			}
		}
	}
	static StringSplitter SP = FileUtils.getRecordSplitter("\t");
	
	/**
	 * Downsampling methods selectable by name: lin keeps the count, log uses log2(count+1). Each
	 * method carries an exact mapping m and a rounded-down mapping fm, and null maps to 0 in both.
	 */
	enum DS_METHOD {
		LIN("lin",
			d -> d==null?0.0:d.intValue()+0.0,
			d -> Math.floor(d==null?0.0:d.intValue()+0.0)),
		LOG("log",
			d -> d==null?0.0:NumUtils.logN(d+1,2),
			d -> d==null?0.0:Math.floor(NumUtils.logN(d+1,2)));
			
		MapGetter<Integer,Double> m;
		MapGetter<Integer,Double> fm;
		String name;
		DS_METHOD(String n,MapGetter<Integer,Double> m,MapGetter<Integer,Double> fm) {
			this.name = n;
			this.m = m;
			this.fm= fm;
			// Registers the name so get("lin") or get("log") finds the constant.
			EnumGetter.add(n,this);
		}
		
		public static DS_METHOD get(String n) {
			return EnumGetter.get(n);
		}
	}

	/**
	 * Parses options, builds the region source, the experiment design and the region list, then
	 * runs process. The number of threads defaults to 20 and the p-value cutoff to 0.05.
	 */
	public static void main(String[] args) {
		LogConfig lc = LogConfig.configureLog(null, true);
		SimpleOptionParser cmd = new SimpleOptionParser(
			"org","samples","genelist","nthreads",
			"o","basedir","test","chr",
			"gtf","conditions","condpairs",
			"nosplicanalysis","intergenic","intronic","dsmethod",
			"nods",
			"mintrdetectlevel",
			"maxdiffp",
			"writedetails");
		cmd.setDir("basedir");
		cmd.setFile("samples","genelist","conditions","condpairs","intergenic","gtf","intronic");
		cmd.setInt("nthreads","mintrdetectlevel");
		cmd.setDouble("maxdiffp");
		cmd.setDefault("nthreads","20");
		cmd.setDefault("maxdiffp","0.05");
		cmd.setOptional("genelist","basedir","chr","conditions","condpairs","intergenic","gtf","org","intronic");
		cmd.setDir("o");
		cmd.setDefault("dsmethod","log");
		cmd.setSwitches("test","nosplicanalysis","nods","writedetails");
		cmd.setDefault("mintrdetectlevel","4");
		cmd.setRequiredSubParamSets(new String[] {"org"},new String[] {"gtf"});
		if (!OptionParser.parseParams(args,true,false,true,cmd,lc)) {
			return;
		}
		Logger log = LogConfig.getLogger();
		// Static switch read by all DownSampleInfo instances of this run.
		DownSampleInfo.NODOWNSAMPLE = cmd.isSet("nods");
		DS_METHOD ds_method = DS_METHOD.get(cmd.getValue("dsmethod"));
		File gtf_file = cmd.getOptionalFile("gtf");
		// A GTF file takes priority; only without one is the organism's configured annotation
		// used.
		IsoformRegionGetter annot = gtf_file!=null?new GFFBasedIsoformRegionGetter(gtf_file,null,null):null;
		if (annot==null) {
			GTFAnnotation gtf = ConfigManager.getGenomicOrganism(cmd.getValue("org")).getAnnot();
			gtf.setCaching(false);
			annot = new GTFIsoformRegionGetter(gtf);
		}
		IsoformRegionGetter genes = annot;
		
		IsoformRegionGetter intergenic = null;
		IsoformRegionGetter intronic   = null;
		if (cmd.isOptionSet("intergenic")) {
			intergenic = new FileBasedIsoformRegionGetter(cmd.getFile("intergenic"),null,null);
			// Intergenic regions are counted alongside the annotation, so reads can be attributed
			// to either source.
			annot = new MultiSrcIsoformRegionGetter(annot,intergenic);
		}
		if (cmd.isOptionSet("intronic")) {
			intronic = new FileBasedIsoformRegionGetter(cmd.getFile("intronic"),null,null);
			// Intronic regions replace the region source entirely, including a combined intergenic
			// source built above.
			annot = intronic;
		}
		File samples= cmd.getFile("samples");
		File genelist = cmd.getOptionalFile("genelist");
		String chr      = cmd.getOptionalValue("chr", null);
		int nthreads = cmd.getInt("nthreads");
		ReadCountDownSampler rcd = new ReadCountDownSampler(annot,samples,cmd.getOptionalFile("basedir"));
		
		rcd.write_details = cmd.isSet("writedetails");
		rcd.min_tr_detect_level = cmd.getInt("mintrdetectlevel");
		rcd.diffsplic_pval_treshold = cmd.getDouble("maxdiffp");
		// The skipper marks a read when any merged region or validated pair's first region comes
		// from the plain gene annotation, compared by factory identity. Only intergenic regions
		// are listed for counting, sorted by chromosome then start.
		if (intergenic!=null) {
			// skip reads that touch any region of the gene annotation
			rcd.skipper = (merged,validated)->
				ObjectGetter.filteredSize(merged,g -> g.isoform_region.factory==genes)>0 ||
				ObjectGetter.filteredSize(validated,g-> g.getFirst().isoform_region.factory==genes)>0;
			rcd.lookupinfos = ObjectGetter.toSortedVector(intergenic.getRegions(null,null,null),r->Pair.create(r.chr,r.start),true);
		}
		
		HashMap<String,Vector<Sample>> cond2sample = new HashMap<>();
		System.out.printf("CONDSET: >%s<\n",cmd.isOptionSet("conditions"));
		// Each line names a condition followed by its replicate sample names, tab-separated. An
		// unknown sample name throws.
		if (cmd.isOptionSet("conditions")) {
			rcd.exp.cond2repl = new HashMap<>();
			rcd.exp.cond2sample = new HashMap<>();
			
			HashMap<String,Sample> samplemap = ObjectGetter.buildReverseMap(rcd.samples, s->s.name);
			for (String l:FileUtils.getLines(cmd.getFile("conditions"))) {
				String[] sp = SP.split(l);
				for (int i=1;i<sp.length;i++) {
					MapBuilder.updateV(rcd.exp.cond2repl, sp[0],sp[i]);
					Sample s = samplemap.get(sp[i]);
					if (s==null) {
						throw new FRuntimeException("could not find sample to replicate %s::%s",sp[0],sp[i]);
					}
					MapBuilder.updateV(rcd.exp.cond2sample,sp[0],s);
				}
			}
			rcd.exp.conditions = ObjectGetter.toVector(rcd.exp.cond2sample.keySet());
			System.out.printf("CONDITIONS: %s\n",rcd.exp.conditions);
			rcd.exp.sizes = new Vector<>();
			for (String cond:rcd.exp.conditions) {
				Vector<Double> cs = new Vector<>();
				rcd.exp.sizes.add(cs);
				// One zero per replicate, in the same order as cond2sample, which writeCounts
				// relies on.
				for (Sample s:rcd.exp.cond2sample.get(cond)) {
					cs.add(0.0);
				}
			}
		} else {
			// Without a conditions file, each sample is its own condition with a single replicate.
			rcd.exp.cond2repl = new HashMap<>();
			rcd.exp.cond2sample = new HashMap<>();
			HashMap<String,Sample> samplemap = ObjectGetter.buildReverseMap(rcd.samples, s->s.name);
			rcd.exp.conditions = ObjectGetter.toVector(samplemap.keySet());
			rcd.exp.sizes = new Vector<>();
			for( Map.Entry<String,Sample> e:samplemap.entrySet()) {
				MapBuilder.updateV(rcd.exp.cond2repl,e.getKey(),e.getKey());
				MapBuilder.updateV(rcd.exp.cond2sample, e.getKey(), e.getValue());
				rcd.exp.sizes.add(ObjectGetter.toVector(0.0));
			}
		}
		// Only the first two columns of each line are read, as a pair of condition names.
		if (cmd.isOptionSet("condpairs")) {
			rcd.exp.condpairs = new Vector<>();
			for (String l:FileUtils.getLines(cmd.getFile("condpairs"))) {
				String[] sp = SP.split(l);
				rcd.exp.condpairs.add(UPair.createU(sp[0],sp[1]));
			}
		}
		// Both are set to empty, non-null values, so exp.init skips initFull and no sample pair is
		// tested.
		if (cmd.isSet("nosplicanalysis")) {
			rcd.exp.condpairs = new Vector<>();
			rcd.exp.cond2repl = new HashMap<>();
		}
		
		// A gene list replaces any region list set above, including the intergenic one.
		if (genelist!=null) {
			rcd.setGeneIds(genelist);
		}
		// A chromosome restriction applies only without a gene list; its regions are counted in
		// order of start.
		if (genelist==null && chr!=null) {
			rcd.lookupinfos = ObjectGetter.toVector(annot.getRegions(chr, null, null));
			NumUtils.sort(rcd.lookupinfos, gli -> gli.start);
		}
		if (cmd.isSet("test")) {
			ObjectGetter.apply(rcd.samples, s -> s.testmode=true);
		}
		// The downsamplers are replaced after construction but before process, which is when the
		// threads start reading them.
		rcd.downsampler = ds_method.m;
		rcd.floor_downsampler = ds_method.fm;
		rcd.process(nthreads,cmd.getFile("o"));
		
		
	}
	

}
