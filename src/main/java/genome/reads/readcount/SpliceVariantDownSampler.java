/*
 * Reads a table of splice sites and a sample list, then runs one of two modes on a pool of
 * threads. In the counting mode, worker threads take (sample, site) tasks from a shared queue that
 * is filled one site at a time from a sorted iterator. Each thread collects one sample's evidence
 * for a site, and the thread that delivers a site's last sample writes its row of read, fragment
 * and downsampled counts per evidence type and sample; closing the writer appends a TOTAL row. In
 * the differential mode, set up through addDiffTarget from a second table, each task gathers
 * evidence for two sites in two samples, builds merged and per-site models and prints a D
 * statistic and p-value. process uses the differential mode whenever at least one diff target was
 * added.
 */
package genome.reads.readcount;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.GTFAnnotation.GeneLookupInfo;
import genome.GenomicUtils;
import genome.reads.readcount.DiffAltSplicProbCalculator.RegionInfo;
import genome.reads.readcount.SpliceInfoExtractor.EvidenceSet;
import genome.reads.readcount.SpliceInfoExtractor.SKey;
import genome.reads.readcount.SpliceInfoExtractor.SpliceSiteInfo;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import lmu.utils.BufferPrintWriter;
import lmu.utils.DataTable;
import lmu.utils.EnumGetter;
import lmu.utils.FileUtils;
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
import lmu.utils.ThreadUtils;
import lmu.utils.UPair;

public class SpliceVariantDownSampler{
	
	
	IsoformRegionGetter annot;
	Vector<Sample> samples;
	Vector<SpliceSiteInfo> targets;
	PrintWriter out;
	Vector<DiffSpliceTask> difftargets;
	/**
	 * Built once from targets on the first addDiffTarget call, so any filtering of targets has to
	 * happen before that call; main applies the chromosome filter first.
	 */
	HashMap<SKey, SpliceSiteInfo> tlookup;
	
	public void addDiffTarget(Sample s1, Sample s2, String chr, Boolean strand, 
			int start1, int end1, int start2, int end2,
			EvidenceType et1, EvidenceType et2){
		if (difftargets==null){
			difftargets = new Vector<DiffSpliceTask>();
			tlookup = ObjectGetter.buildReverseMap(targets, _t->_t.getKey());
		}
		difftargets.add(new DiffSpliceTask(s1,s2, 
				tlookup.get(new SKey(chr, strand, UPair.createU(start1, end1))), 
				tlookup.get(new SKey(chr, strand, UPair.createU(start2, end2))), et1, et2));
	}
	/**
	 * One comparison: evidence of type et1 from s1 against evidence of type et2 from s2, at the
	 * two sites info1 and info2.
	 */
	class DiffSpliceTask{
		Sample s1, s2; // two samples to compare
		SpliceSiteInfo info1, info2;
		EvidenceType et1, et2;
		
		/**
		 * The first digit is the sample and the second the site: es12 is s1 at info2, es21 is s2
		 * at info1.
		 */
		EvidenceSet es11, es12, es21, es22;
		
		RegionInfo merged_model, model1, model2;
		
		double D, pval;
		public DiffSpliceTask(Sample s1, Sample s2, SpliceSiteInfo si1, SpliceSiteInfo si2, EvidenceType et1, EvidenceType et2){
			this.s1 = s1;
			this.s2 = s2;
			this.info1 = si1;
			this.info2 = si2;
			this.et1 = et1;
			this.et2 = et2;
			
		}
		/**
		 * The fields are read right after these calls, so collect_evidences must deliver its
		 * result before it returns.
		 */
		public void process(){
			s1.collect_evidences(info1, es->this.es11 = es);
			s1.collect_evidences(info2, es->this.es12 = es);
			s2.collect_evidences(info1, es->this.es21 = es);
			s2.collect_evidences(info2, es->this.es22 = es);
			
			// Index 0 is s1 at site 1, 1 is s2 at site 1, 2 is s1 at site 2 and 3 is s2 at site 2,
			// so s1_rvs below holds site 1's region vectors from both samples.
			Vector<HashMap<RegionVector, Integer>> evidences = ObjectGetter.<HashMap<RegionVector, Integer>>toVector(
					getEvidences(et1, es11), getEvidences(et2, es21), 
					getEvidences(et1, es12),getEvidences(et2, es22));
			
			Set<RegionVector> s1_rvs = SetInfo.union(evidences.get(0).keySet(), evidences.get(1).keySet());
			Set<RegionVector> s2_rvs = SetInfo.union(evidences.get(2).keySet(), evidences.get(3).keySet());
			
			// Tagging with 0 or 1 keeps a region vector seen at both sites as two separate entries
			// in the union, e.g. r becomes (r,0) and (r,1).
			HashSet<Pair<RegionVector, Integer>> site1_vecs = ObjectGetter.mapToSet(s1_rvs, _rv->Pair.create(_rv, 0));
			HashSet<Pair<RegionVector, Integer>> site2_vecs = ObjectGetter.mapToSet(s2_rvs, _rv->Pair.create(_rv, 1));
			Set<Pair<RegionVector, Integer>> merged = SetInfo.union(site1_vecs, site2_vecs);
			
			// The first getter always reads s1's counts (index 0 or 2) and the second s2's counts
			// (1 or 3), chosen by the site tag.
			merged_model = new RegionInfo(
					_p

					-> evidences.get(_p.getSecond()==0?0:2).get(_p.getFirst()), 
					
					_p -> evidences.get(_p.getSecond()==0?1:3).get(_p.getFirst()), 
					merged, downsampler);
			
			model1 = new RegionInfo(
					_rv -> evidences.get(0).get(_rv), _rv -> evidences.get(1).get(_rv), s1_rvs, downsampler);
			model2 = new RegionInfo(
					_rv -> evidences.get(2).get(_rv), _rv -> evidences.get(3).get(_rv), s2_rvs, downsampler);
			
			
			// The first value is the D statistic and the second the p-value.
			UPair<Double> result = DiffAltSplicProbCalculator.getDiffSplicProb(merged_model, model1, model2);
			this.D = result.getFirst();
			this.pval = result.getSecond();
			System.out.printf("%s: %s::%s vs %s : %s::%s D: %2.4f p: %g\n", s1, info1, et1, s2, info2, et2, D, pval);
			
		}
	}
	
	public void write(DiffSpliceTask dst){
	}
	/**
	 * One unit of counting work: one sample at one site.
	 */
	class RCDTask{
		Sample s;
		SpliceSiteInfo info;
		public RCDTask(Sample s, SpliceSiteInfo sinfo){
			this.s = s;
			this.info = sinfo;
		}
	}
	
	/**
	 * Sites for which some but not yet all samples have reported, keyed by site and then by
	 * sample.
	 */
	HashMap<SpliceSiteInfo, HashMap<Sample, EvidenceSet>> open = new HashMap<SpliceSiteInfo, HashMap<Sample, EvidenceSet>>();
	Vector<RCDTask> tasks = new Vector<RCDTask>();
	/**
	 * Shared by all counter threads and advanced only while holding synchronizer.
	 */
	Iterator<SpliceSiteInfo> sit;
	Object synchronizer = new Object();
	Logger log = LogConfig.getLogger();
	
	/**
	 * All threads share one iterator; hasNext and next run under its lock so that no task is
	 * handed out twice.
	 */
	class DiffThread extends Thread{
		int nprocessed = 0;
		
		Iterator<DiffSpliceTask> it;
		
		public DiffThread(Iterator<DiffSpliceTask> it){
			this.it = it;
		}
		@Override
		public void run() {
			for(;;){
				DiffSpliceTask job = null;
				synchronized (it) {
					if (!it.hasNext()) break;
					job = it.next();
				}
				if (job==null) break;
				
				job.process();
				write(job);
			}
			log.info("%s ready", this.getName());
		}
		
	}

	class CounterThread extends Thread{
		int nprocessed = 0;
		/**
		 * Checks the queue again under the lock, because another thread may have refilled it since
		 * this thread's last look. Otherwise it moves sit forward by one site and queues one task
		 * per sample, e.g. three tasks for three samples, of which this thread keeps the first. It
		 * returns null only when the iterator and the queue are both empty, which ends the thread.
		 */
		RCDTask loadTasks(){
			synchronized(synchronizer){
				RCDTask rv = getNextTask();
				if (rv!=null) return rv;
				SpliceSiteInfo sinfo = null;
				while(sinfo==null){
					if (!sit.hasNext()) return null;
					sinfo = sit.next();
					final SpliceSiteInfo info = sinfo;
					tasks.addAll(ObjectGetter.map(samples, s->new RCDTask(s, info)));
				}
				return this.getNextTask();
			}
			
		}
		/**
		 * Removes tasks from the front, so they are handed out in the order they were queued.
		 */
		RCDTask getNextTask(){
			synchronized(synchronizer){
				if (tasks.size()==0) return null;
				RCDTask task = tasks.firstElement();
				tasks.removeElementAt(0);
				return task;
			}
		}
		public void run() {
			for(;;){
				RCDTask task = getNextTask();
				
				if (task==null){
					task = loadTasks();
				}
				if (task==null) break;
				
				final Sample s = task.s;
				final SpliceSiteInfo info = task.info;
				// The callback passes the evidence to update, so whichever thread handles the last
				// sample of a site writes that site's row.
				s.collect_evidences(task.info, 
						(evidence)->{
							update(this, s, info, evidence);
						});
				nprocessed++;
				if (nprocessed % 1000==0){
					log.info("%s processing(%d) %s, %s ready!\n", this.getName(), nprocessed, task.info, task.s);
				}
			}
			
			log.info("%s ready", this.getName());
		}
		
	}
	/**
	 * Each row of the splice list table becomes one SpliceSiteInfo.
	 */
	public SpliceVariantDownSampler(IsoformRegionGetter annot, File splice_list, File samplefile, File basedir){
		this.annot = annot;
		this.samples = Sample.readSamples(samplefile, basedir, annot);
		targets = new Vector<SpliceSiteInfo>();
		DataTable dt = DataTable.readFile(splice_list);
		for(int i = 0; i<dt.getSize(); i++){
			targets.add(new SpliceSiteInfo(dt.getDataAt(i)));
		}
		
	}
	Vector<GeneLookupInfo> lookupinfos = null;
	
	/**
	 * Each constant registers its own name with EnumGetter, so get("RETAIN") returns RETAIN.
	 */
	public enum EvidenceType{
		SUPPORT(0),
		CONTRA(1),
		RETAIN(2);
		public int idx;
		EvidenceType(int idx){
			this.idx = idx;
			EnumGetter.add(""+this, this);
		}
		public static EvidenceType get(String n){
			return (EvidenceType) EnumGetter.get(n);
		}
	}

	
	static Vector<String> mainheaders = 
		ObjectGetter.toVector("geneid", "symbol", "type", "chr", "strand",
					"start", "end", "distinctfrags");
	
	
	/**
	 * In diff mode the method returns without opening the output file.
	 */
	public void process(int nthreads, File outfile){
		if (this.difftargets!=null){
			Iterator<DiffSpliceTask> it = difftargets.iterator();
			Vector<DiffThread> dsts = ObjectGetter.<DiffThread>mapIndex(nthreads, 
					(_i)->new DiffThread(it));
			ThreadUtils.waitUntilFinished(dsts, true, 500, true, null);
			
			return;
		}
		// Sorts by chromosome and then splice coordinates, so sites are handed out in genomic
		// order.
		targets = ObjectGetter.toSortedVector2(targets, _t->Pair.create(_t.chr, _t.splice), true);
		sit = targets.iterator();
		// The writer has to exist before the threads start, because update writes through it.
		writer = new EvidenceWriter(outfile, samples);
		Vector<CounterThread> counters = ObjectGetter.<CounterThread>mapIndex(nthreads, (_i)->new CounterThread());
		ThreadUtils.waitUntilFinished(counters, true, 500, true, null);
		log.info("finished all!");
		writer.close();
	}
	
	// collects the evidence of each sample for a site; the site is written once all samples have reported
	public void update(CounterThread ct, Sample s, SpliceSiteInfo info, EvidenceSet evidence){
		// A repeated report from one sample overwrites its earlier entry and does not add to the
		// count. Removing the site while holding the lock means only one thread ever writes it,
		// and the write happens outside the lock so other threads are not held up.
		HashMap<Sample, EvidenceSet> h = null;
		synchronized(open){
			h = open.get(info);
			if (h==null) open.put(info, h = new HashMap<Sample, EvidenceSet>());
			h.put(s, evidence);
			if (h.size()<samples.size()){
				return;
			}
			open.remove(info);
		}
		writeCounts(ct, info, h);
	}
	HashMap<RegionVector, Integer> EMPTY_COUNTS = new HashMap<RegionVector, Integer>();
	/**
	 * es must not be null; the null return can only be reached for a constant without a case.
	 */
	static HashMap<RegionVector, Integer> getEvidences(EvidenceType etype, EvidenceSet es){
		
		switch(etype){
		case SUPPORT: return es.supporting_fragments;
		case CONTRA: return es.contra_fragments;
		case RETAIN: return es.retain_fragments;
		}
		
		return null;
	}
	/**
	 * Returns one map per sample in the order of samples, and puts an empty map in place of a
	 * missing one so that list positions keep matching sample positions. counts must hold every
	 * sample, as it does when called from update.
	 */
	static Vector<HashMap<RegionVector, Integer>> getFragCounts(EvidenceType etype, Vector<Sample> samples,  HashMap<Sample, EvidenceSet> counts){
		
		
		
		Vector<HashMap<RegionVector, Integer>> s2m = new Vector<HashMap<RegionVector,Integer>>();		
		int NS = samples.size();
		for(int si = 0; si<NS; si++){
			Sample s = samples.get(si);
			EvidenceSet es = counts.get(s);
			
			HashMap<RegionVector, Integer> src = getEvidences(etype, es);
			
			if (src==null) s2m.add(new HashMap());
			else s2m.add(src);
		}
		return s2m;
	}
	
	
	/**
	 * Computes log2(n+1) and maps null to 0, e.g. 7 fragments give 3.0 and 6 give about 2.807,
	 * which the floor variant turns into 2.0.
	 */
	MapGetter<Integer, Double> downsampler = (_d)->_d==null?0.0:NumUtils.logN(_d+1, 2.0);
	static MapGetter<Integer, Double> floor_downsampler = (_d)->_d==null?0.0:Math.floor(NumUtils.logN(_d+1, 2.0));
	
	/**
	 * Takes effect only for rows written after the call, since writeCounts reads the field at
	 * write time.
	 */
	public void setRoundedDownSampler(){
		this.downsampler = floor_downsampler;
	}
	/**
	 * Position i in each array of dsv belongs to samples.get(i).
	 */
	synchronized void updateSampleTotal(CountType ctype, DownSampleVector dsv){
		for(int i = 0; i<samples.size(); i++){
			Sample s = samples.get(i);
			MapBuilder.update(s.type2summed_reads, ctype, dsv.reads[i]);
			MapBuilder.update(s.type2summed_frags, ctype, dsv.frags[i]);
			MapBuilder.update(s.type2summed_dn, ctype, dsv.downsampled[i]);
		}
	}
	
	enum DS_TYPE{
		READS("reads"),
		FRAGS("frags"),
		DOWNSAMPLED("ds");
		String name;
		DS_TYPE(String n){
			this.name = n;
		}
	}
	
	/**
	 * Columns follow the nesting type, then sample, then count kind, e.g. 3 types, 2 samples and 3
	 * kinds give 18 columns. totals holds one slot per column in the same order, and writeCounts
	 * walks that same nesting, so the loops must stay in step.
	 */
	static class EvidenceWriter{
		PrintWriter pw;
		Vector<EvidenceType> types = new Vector<EvidenceType>();
		Vector<Sample> samples;
		Vector<DS_TYPE> ds_types = ObjectGetter.toVector(DS_TYPE.READS, DS_TYPE.FRAGS, DS_TYPE.DOWNSAMPLED);
				
		Vector<Double> totals = new Vector<Double>();
		int nheaders = 0;
		public EvidenceWriter(File f, Vector<Sample> samples){
			this.pw = FileUtils.getWriter(f);
			this.samples = samples;
			// Keeps the number of leading site columns so that close can line the totals up under
			// the count columns.
			nheaders = SpliceSiteInfo.writeHeader(pw);
			types = ObjectGetter.toVector(EvidenceType.values());
			for(EvidenceType et: types){
				String typename = ""+et;
				for(Sample s: samples){
					for(DS_TYPE ds: ds_types){
						pw.printf("\t%s.%s.%s", s, typename, ds.name);
						totals.add(0.0);
					}
				}
			}
			pw.println();

		}
		/**
		 * Must run after every thread has finished. Adding nheaders-1 tabs after TOTAL fills the
		 * remaining site columns.
		 */
		public void close(){
			BufferPrintWriter bpw = new BufferPrintWriter();
			bpw.printf("TOTAL");
			for(int i = 1; i<nheaders; i++){
				bpw.printf("\t");
			}
			
			for(int i = 0; i<totals.size(); i++){
				bpw.printf("\t%2.5f", (double)totals.get(i));
			}
			
			synchronized(pw){
				pw.println(bpw.getBuffer());
			}	
			pw.close();
			pw = null;
			
		}
		public void writeCounts(SpliceSiteInfo info, HashMap<Sample, EvidenceSet> counts, 
				MapGetter<Integer, Double> downsampler){
			// The whole row is built in a buffer and printed under the writer's lock, so rows from
			// different threads do not interleave.
			BufferPrintWriter bpw = new BufferPrintWriter();
			
			info.writeBasic(bpw.getWriter());
			int total_idx = 0;
			for(EvidenceType et: this.types){
				DownSampleInfo dsi = new DownSampleInfo(
						ObjectGetter.map(getFragCounts(et, this.samples, counts), (_m)-> new RVHolder(_m, true)), downsampler, samples.size(), null);
				
				for(int i = 0; i<samples.size(); i++){
					Sample s = samples.get(i);
					for(DS_TYPE ds: ds_types){
						double count = 0.0;
						switch(ds){
						case READS: count = dsi.dsv.reads[i]; break;
						case FRAGS: count = dsi.dsv.frags[i]; break;
						case DOWNSAMPLED: count = dsi.dsv.downsampled[i]; break;
						}
						bpw.printf("\t%2.5f", count);
						// Several counter threads add to the same totals.
						synchronized(totals){
							totals.set(total_idx, count+totals.get(total_idx));
						}
						total_idx++;
					}
				}
			}
			synchronized(pw){
				pw.println(bpw.getBuffer());
			}
		}
	}
	
	EvidenceWriter writer = null;
	
	/**
	 * Passes the current downsampler, so the one set when the row is written is used.
	 */
	public void writeCounts(CounterThread ct, SpliceSiteInfo info, HashMap<Sample, EvidenceSet> counts){
		log.info("%s write counts for %s (%d samples)", ct.getName(), info, counts.size());
		writer.writeCounts(info, counts, this.downsampler);
	}
	

	static FileUtils.StringSplitter SP = FileUtils.getRecordSplitter("\t");
	
	
	public static void main(String args[]){
		LogConfig lc = LogConfig.configureLog(null, true);
		SimpleOptionParser cmd = new SimpleOptionParser("org", "samples", "nthreads", "o", "basedir", "chr", 
				"targets", "evdiff", "difftargets");
		cmd.setDir("basedir");
		cmd.setFile("samples", "targets", "difftargets");
		cmd.setInt("nthreads");
		// Uses 20 threads when nthreads is not given.
		cmd.setDefault("nthreads", "20");
		cmd.setOptional("basedir", "chr", "difftargets");
		cmd.setSwitches("evdiff");
		
		
		if (!OptionParser.parseParams(args, true, false, true, cmd, lc)) return;
		GTFAnnotation gtf = ConfigManager.getGenomicOrganism(cmd.getValue("org")).getAnnot();
		gtf.setCaching(false);
		IsoformRegionGetter annot = 
			 new GTFIsoformRegionGetter(gtf);
		
		File samples = cmd.getFile("samples");
		File targets = cmd.getFile("targets");
		String chr = cmd.getOptionalValue("chr", null);
		int nthreads = cmd.getInt("nthreads");
		SpliceVariantDownSampler rcd = new SpliceVariantDownSampler(annot, targets, samples, cmd.getOptionalFile("basedir"));
		// Runs before any diff targets are added, so the diff lookup only covers sites on this
		// chromosome.
		if (chr!=null){
			rcd.targets = ObjectGetter.filter(rcd.targets, (_s)->_s.chr.equals(chr));
		}
		if (cmd.isOptionSet("difftargets")){
			
			FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t").
					add("chr").add("strand").add("cond1").add("cond2").add("evtype1").add("evtype2");
			
			boolean evdiff = cmd.isSet("evdiff");
			// With evdiff, one start and end serve both sites, so the same site is compared across
			// the two evidence types.
			if (evdiff){
				hr.add("start").add("end");
			} else{
				hr.add("start1").add("end1").add("start2").add("end2");
			}
			
			Iterator<String> it = FileUtils.getLineIterator(cmd.getFile("difftargets"));
			// The first line is the header, which maps column names for the later records.
			hr.init(it.next());
			while(it.hasNext()){
				hr.setRecord(it.next());
				EvidenceType ev1 = EvidenceType.get(hr.getString("evtype1"));
				EvidenceType ev2 = EvidenceType.get(hr.getString("evtype2"));
				
				String cn1 = hr.getString("cond1");
				String cn2 = hr.getString("cond2");
				
				// Samples are chosen by name prefix, so condition "A" also picks a sample named
				// "AB1".
				Vector<Sample> rep1 = ObjectGetter.filter(rcd.samples, (_s)->_s.name.startsWith(cn1));
				Vector<Sample> rep2 = ObjectGetter.filter(rcd.samples, (_s)->_s.name.startsWith(cn2));
				
				String dchr = hr.getString("chr");
				Boolean strand = GenomicUtils.getStrand(hr.getString("strand"));
				int start1 = 0, end1 = 0, start2 = 0, end2 = 0;
				if (evdiff){ 
					start1 = start2 = hr.getInt("start");
					end1 = end2 = hr.getInt("end");
				} else {
					start1 = hr.getInt("start1");
					end1 = hr.getInt("end1");
					start2 = hr.getInt("start2");
					end2 = hr.getInt("end2");
				}
				
				// Adds one task for each replicate pair, e.g. 2 by 3 replicates give 6 tasks.
				for(Sample s1: rep1){
					for(Sample s2: rep2){
						rcd.addDiffTarget(s1, s2, dchr, strand, start1, end1, start2, end2, ev1, ev2);
					}
				}
			}
		}
		rcd.process(nthreads, cmd.getFile("o"));
	}
}
