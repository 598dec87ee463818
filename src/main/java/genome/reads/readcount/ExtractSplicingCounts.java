/*
 * Feeds per-gene fragment counts from a read-count downsampler to one background consumer thread.
 * That thread writes either per-sample coverage profiles or tables comparing groups of fragments.
 * main sets up a ReadCountDownSampler and routes each gene's sample-to-count map into
 * ExtractorThread's queue. The thread takes genes off that queue one at a time and keeps running
 * until the finished flag is set and the queue is empty, or until it is interrupted. In table
 * mode, fragments are grouped by the transcripts they fit, and each group's per-sample counts are
 * correlated against the group with the highest peak count.
 */
package genome.reads.readcount;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.CountUpdater;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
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
import lmu.utils.Tuple;

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;

public class ExtractSplicingCounts
{
	/**
	 * Single consumer: genes are queued from the counting side with add and handled in run;
	 * nprocessed, nwritten and the statistics fields are touched only from this thread's
	 * processing path.
	 */
	public static class ExtractorThread extends Thread {
		/**
		 * Formats a double array as tab-separated values with two decimals, one column per sample.
		 */
		static Function<double[],String> fmt =  _v -> StringUtils.joinObjects("\t", ObjectGetter.mapIndex(_v.length, _i->String.format("%.2f", _v[_i.intValue()])));
		static Function<Vector<Double>,String> fmt2 = _v -> StringUtils.joinObjects(",", _v, _d -> String.format("%.2f",_d));
		
		/**
		 * Quantile levels reported for the collected statistics in printInfos.
		 */
		static Vector<Double> QS = ObjectGetter.toVector(0.05,0.10,0.25,0.35,0.50,0.65,0.75,0.90,0.95);
	
		/**
		 * Three named views of a DownSampleVector; every per-set table row and every correlation
		 * is computed once per view.
		 */
		static Vector<Pair<String,Function<DownSampleVector,double[]>>> DSvariants = ObjectGetter.toVector(
				Pair.create("reads", (Function<DownSampleVector,double[]>) _dsv ->_dsv.reads),
				Pair.create("frags", (Function<DownSampleVector,double[]>) _dsv ->_dsv.frags),
				Pair.create("ds",    (Function<DownSampleVector,double[]>) _dsv ->_dsv.downsampled)
				);
			
		
		Logger log = LogConfig.getLogger();
		
		/**
		 * Shared queue of per-gene sample-to-count maps; every access is synchronized on the list
		 * itself.
		 */
		LinkedList<HashMap<Sample,MultiIsoformRegionCount>> todo = new LinkedList<HashMap<Sample,MultiIsoformRegionCount>>();
		HashSet<String> target_genes = null;
		/**
		 * Set by main after counting ends; volatile so the polling loop in run sees the change.
		 */
		volatile boolean finished = false;
		int nprocessed = 0;
		/**
		 * A fragment set is kept for correlation only if its largest per-sample read count reaches
		 * this value.
		 */
		int minfrags = 0;
		int nwritten = 0;
		Vector<Sample> samples;
		
		ObjectGetter.MapGetter<Integer, Double> downsampler;
		File coverage_out_dir = null;
		
		CountUpdater cu = new CountUpdater("num.rel.transcripts");
		
		PrintWriter pw;
		
		/**
		 * Created only when a coverage directory is given; it then holds one writer per sample,
		 * and extract takes the coverage path instead of the table path.
		 */
		HashMap<Sample,PrintWriter> sample2coverage = null; 
		
		
		ExtractorThread(File of, int minfrags, Vector<Sample> samples, ObjectGetter.MapGetter<Integer, Double> downsampler) {
			this.minfrags = minfrags;
			this.samples = samples;
			this.downsampler = downsampler;
			pw =FileUtils.getWriter(of);
		}
		
		
		
		/**
		 * A null file leaves target_genes null, which means every gene is processed.
		 */
		public void setTargetGenes(File f) {
			if (f==null)
				return;
			target_genes = FileUtils.readSet(f);
		}
		
		
		
		/**
		 * Must be called after samples is set, since it opens one "<sample>.coverage" writer per
		 * sample in the given directory.
		 */
		public void setCoverageOutDir(File outdir) {
			this.coverage_out_dir = outdir;
			if (null==outdir)
				return;
			sample2coverage = new HashMap<Sample,PrintWriter>();
			for (Sample s: samples) {
				PrintWriter pw = FileUtils.getWriter(outdir,s.getName()+".coverage");
				sample2coverage.put(s, pw);
			}
		}
		
		
		public void run() {
			// keep going until finished is set and all queued genes are handled
			while (!finished || !isTodoEmpty()) {
				HashMap<Sample,MultiIsoformRegionCount> m =null;
				// Polling under the lock keeps the queue consistent while the counting side adds
				// to it concurrently.
				synchronized(todo) {
					if (todo.size()!=0)
						m = todo.poll();
				}
				if (m!=null) {
					++nprocessed;
					extract(m);
				}
				else {
					// Waits briefly when the queue is empty; an interrupt ends the loop even if
					// genes are still queued.
					try {Thread.sleep(100);} catch (InterruptedException iex) {break;}
				}
			}
		
			log.info("ready after %d processed genes, written: %d", nprocessed,nwritten);
			printInfos();
			pw.close();
		}
		
		
		private boolean isTodoEmpty() {
			synchronized(todo) {
				return todo.isEmpty();
			}
		}
		
		
		
		/**
		 * Writes, for each sample, per-position fragment coverage along the gene's merged
		 * transcript, as a header ">id\tlength" followed by space-separated counts.
		 */
		public void writeCoverages(MultiIsoformRegion g, HashMap<Sample,MultiIsoformRegionCount> counts) {
			int GLENGTH = (g.end+1-g.start);
			RegionVector MERGED = g.getMergedTranscript();
			int MTRLENGTH = MERGED.getCoveredLength();
			
			// genomic offset -> position in the merged transcript, -1 outside of it
			int g2mtr[] = new int[GLENGTH];
			
			{
				int i=0;
				while (i<g2mtr.length)
					g2mtr[i++]=-1;	
			}
			
			// Region ends are exclusive, so a merged exon from 100 to 103 on a gene starting at
			// 100 maps offsets 0..2 to transcript positions 0..2.
			int lp=0;
			for (Region1D r: MERGED.getRegions()) {
				for (int i=r.getX1();i<r.getX2();++i) {
					g2mtr[i-g.start]=lp++;
				}
			}
			
			// Union of the fragment region vectors seen in any sample, so every sample is walked
			// over the same fragment list.
			RVHolder merged = RVHolder.union(ObjectGetter.map(counts.values(),_mirc -> _mirc.tr_fragments));
			
			if (merged.getRegionVectors().size()==0)
				return;
			
			log.info("g: %s glength: %d merged length: %d lp: %d\n", g.id, GLENGTH,MTRLENGTH,lp);
			
			int nupdate = 0;
			
			for (Sample s: samples) {
				int trvec[] = new int[MTRLENGTH];
				MultiIsoformRegionCount mirc = counts.get(s);
				// fragments to coverage
				int num_sum=0;
				for (RegionVector rv: merged.getRegionVectors()) {
					int change = mirc.tr_fragments.getOrDefault(rv,0);
					if (change==0)
						continue;
					
					for (Region1D r: rv.getRegions()) {
						// Maps the first and last covered base of the fragment part into
						// merged-transcript coordinates; -1 means the part falls outside the
						// merged transcript.
						int x1 = g2mtr[r.getX1()-g.start];
						int x2 = g2mtr[r.getX2()-1-g.start];
						if (x1 < 0 || x2 < 0)
							throw new FRuntimeException("%s invalid tr region: %s merged tr: %s\n", g.id, r,MERGED);
						
						// Added once per part, so a fragment with two parts contributes its count
						// twice to this logged sum.
						num_sum+=change;
						// Difference array: +change at the start, -change one past the last covered
						// position, so the prefix sum below turns it into per-position coverage.
						// Example: a part over merged positions 2..5 with change 3 gives
						// trvec[2]=+3, trvec[6]=-3.
						trvec[x1]+=change;
						if (x2+1 < trvec.length)
							trvec[x2+1]-=change;
					}

				}
				
				log.info("%s sample: %s sum: %d tr fragments: %s\n", g.id, s, num_sum, merged.getRegionVectors().size());
				
				// Prefix sum: the example trvec[2]=+3, trvec[6]=-3 becomes coverage 3 at positions
				// 2..5 and 0 elsewhere.
				for (int i=1;i< trvec.length;++i)
					trvec[i]+=trvec[i-1];
				
				PrintWriter pw = sample2coverage.get(s);
				pw.printf(">%s\t%d\n", g.id, MTRLENGTH);
				
				for (int i=0;i< trvec.length;++i) {
					if (i>0)
						pw.print(" ");
					pw.printf("%d", trvec[i]);
				}
				pw.println();
				pw.flush();
				
			}
			log.info("coverage writring for %s ready!", g.id);
		}
		
		
		
		
		
		/**
		 * Handles one gene: filters by target list, then writes either coverage or a TOTAL block
		 * plus per-transcript-set correlation tables.
		 */
		public void extract(HashMap<Sample,MultiIsoformRegionCount> counts) {
			
			MultiIsoformRegion g = ObjectGetter.first(counts.values()).isoform_region;
			if (target_genes!=null && !target_genes.contains(g.id))
					return;
			
			// Coverage mode skips single-isoform genes and never writes the correlation tables.
			if (coverage_out_dir!=null) {
				if (g.isoforms.size()< 2)
					return;
				
				writeCoverages(g,counts);
				return;
			}
			
			int SN = samples.size();

			// Accumulates every fragment's per-sample counts into one gene-wide vector for the
			// TOTAL block.
			DownSampleVector Tdsv = new DownSampleVector(SN);
			
			RVHolder merged = RVHolder.union(ObjectGetter.map(counts.values(),_mirc -> _mirc.tr_fragments));
			
			int nupdate = 0;
			for (RegionVector rv : merged.getRegionVectors()) {
				// Only fragments with a recorded count in at least one sample are counted.
				MultiIsoformRegionCount src = ObjectGetter.filterOne(counts.values(), _c -> null!=_c.tr_fragments.get(rv));
				if (src==null)
					continue;
				Vector<Integer> v = ObjectGetter.map(samples,_s -> counts.get(_s).tr_fragments.getOrDefault(rv,0));
				++nupdate;
				DownSampleInfo.update(Tdsv, v, downsampler);
			}
			
			if (nupdate==0)
				return;
			
			pw.printf(">%s\tTOTAL\n",g.id);
			ObjectGetter.apply(DSvariants, _p->{
				double d [] = _p.getSecond().apply(Tdsv);
				pw.printf("%s\t%.3f\t%s\n",_p.getFirst(), 0.0, fmt.apply(d));				
			});			
			pw.flush();
						
			// Single-isoform genes get only the TOTAL block, with correlation printed as 0.000.
			if (g.isoforms.size() <2)
				return;
			
			HashMap<Tuple,DownSampleVector> set2vec = new HashMap<Tuple,DownSampleVector>();
			
			// Groups fragments by the transcripts whose isoform info lists them; the ids come from
			// the first count object that has any match for the fragment.
			for (RegionVector rv : merged.getRegionVectors()) {
				Vector<Vector<String>> trsv = ObjectGetter.map_and_filter(
							counts.values(),
							_src -> ObjectGetter.filter_and_map(_src.isoinfos.values(), 
										_ic -> null!= _ic.fr2counts.get(rv), 
										_ic -> _ic.id ), 
							_v -> (_v!=null) && (_v.size()!=0));
				
				if (trsv.size()==0)
					continue;
						
				Vector<String> trs = trsv.get(0);
				if (trs == null || trs.size()==0)
					continue;
				
				

				// Sorting the ids makes the key independent of isoform order, so the same
				// transcript set always maps to one vector.
				Tuple trids = Tuple.tupleFromCollection(ObjectGetter.toSortedVector(trs,true));

				DownSampleVector dsv = set2vec.get(trids);
				if (dsv == null)
					set2vec.put(trids, dsv=new DownSampleVector(SN));
				
				Vector<Integer> v = ObjectGetter.map(samples,_s -> counts.get(_s).tr_fragments.getOrDefault(rv,0));
				DownSampleInfo.update(dsv, v, downsampler);
			}
			
			Collection<RegionVector> allfrags = merged.getRegionVectors();
			
			// Sets are ranked by their highest per-sample read count, in descending order.
			Vector<Pair<Tuple, Double>> sorted = 
						NumUtils.sort(
								ObjectGetter.map(set2vec.entrySet(),_e-> Pair.create(_e.getKey(),NumUtils.maxDouble(_e.getValue().reads))),
								_p -> _p.getSecond(),true);
			
			// At least two sets must reach minfrags; for example, maxima 50, 12, 4 with minfrags
			// 10 keep the first two.
			if (sorted.size() < 2 || sorted.get(1).getSecond() < minfrags)
				return;
			
			Vector<Pair<Tuple, Double>> touse = ObjectGetter.filter(sorted, _p -> _p.getSecond()>=minfrags);

			// Tallies how many sets were used per gene, with more than ten collapsed into one
			// bucket.
			cu.update(touse.size()>10?">10": ""+touse.size(),1);
			
			PearsonsCorrelation pc = new PearsonsCorrelation();
			
			// The top-ranked set is the reference every other set is compared against.
			DownSampleVector ref = set2vec.get(touse.get(0).getFirst());
			
			HashMap<String,Double> type2mincorr = new HashMap<String,Double>();  
			
			double CTRESH = 0.95;
			// Index 0 is the reference itself and is pre-masked; mains starts with it below.
			boolean masked[] = new boolean[touse.size()];
			masked[0]=true;
			
			// mask the ones similar to the top set
			for (int i=0;i< touse.size();++i) {
				Pair<Tuple, Double> p = touse.get(i);
				DownSampleVector dsv = set2vec.get(p.getFirst());
				pw.printf(">%s\t%s\n",g.id,
						StringUtils.joinObjects(",",
								ObjectGetter.mapIndex(p.getFirst().cardinality(),_i -> p.getFirst().getAsString(_i))));
				
				double bestcorr = NumUtils.max(ObjectGetter.map(DSvariants, _p -> {
					double d1[] = _p.getSecond().apply(dsv);
					double rd1[] = _p.getSecond().apply(ref);
					
					double sum1[] = new double[d1.length];
					ObjectGetter.applyIndex(d1.length, _i -> sum1[_i] = rd1[_i] + d1[_i]);
					// Correlates reference plus set against reference, which is high when the set
					// is small or moves with the reference: ref 10,20,30 with set 1,2,3 or 5,5,5
					// gives 1.0.
					double corr1 = pc.correlation(sum1, rd1);
					// A zero-variance input gives NaN; it is scored 0 so the set is not masked.
					if (Double.isNaN(corr1)) {
						log.warn("nan correlation between: %s vs %s", ObjectGetter.toVector(sum1), ObjectGetter.toVector(d1));
						corr1=0.0;
					}
					
					pw.printf("%s\t%.3f\t%s\n",_p.getFirst(),  corr1, fmt.apply(d1));
					
					// Tracks the lowest correlation per view for this gene, starting from 1.0.
					type2mincorr.put(_p.getFirst(), Math.min(corr1, type2mincorr.getOrDefault(_p.getFirst(), 1.0)));
					
					return corr1;
				}));				
				
				// A set is masked when its best view reaches the threshold.
				if (bestcorr >=CTRESH) {
					masked[i] = true;					
				}
			}
			
			Vector<Integer> mains = ObjectGetter.toVector(0);
			
			// compare the remaining sets with each other
			for (int i=0;i< masked.length;++i) {
				if (masked[i])
					continue;
				
				mains.add(i);
			
				// Greedy pass: each unmasked set becomes a main one and masks later sets that
				// correlate with it at or above the threshold in any view.
				for (int j=i+1;j< touse.size();++j) {
					if (masked[j])
						continue;
					
					for (int k=0;k< DSvariants.size();++k) {
						double d[] = DSvariants.get(k).getSecond().apply( set2vec.get(touse.get(j).getFirst()));
						double rd[]= DSvariants.get(k).getSecond().apply(set2vec.get(touse.get(i).getFirst()));
						double sum[]  = new double[d.length];
						ObjectGetter.applyIndex(d.length, _i -> sum[_i] = rd[_i] + d[_i]);
						
						double corr = pc.correlation(sum, rd);
						corr = Double.isNaN(corr)?0:corr;
						
						if (corr < CTRESH)
							continue;
					
						masked[j] = true;
					}
				}
			}
			
			// Number of independent sets for this gene, reference included.
			nummains.add(mains.size());
			
			ObjectGetter.apply(type2mincorr.entrySet(), _e-> MapBuilder.updateV(type2mincorrs, _e.getKey(), _e.getValue()));
			
			pw.flush();
			++nwritten;
			
			// Logs progress and prints the running statistics every 100 genes written.
			if (nwritten % 100 !=0)
				return;
			
			log.info("next(%d): %s got %d frags to %d sets = %s", 
					nprocessed,
					g.getLocationInfo(), 
					allfrags.size(), 
					set2vec.size(), 
					sorted
					);
			
			
			printInfos();
		}
		
		
		public void add(HashMap<Sample,MultiIsoformRegionCount> m) {
			synchronized(todo) {
				todo.add(m);
			}
		}
		
		HashMap<String,Vector<Double>> type2mincorrs = new HashMap<String,Vector<Double>>();
		Vector<Integer> nummains = new Vector<Integer>();
		
		/**
		 * Prints the set-count tally, summaries and quantiles of per-gene minimum correlations per
		 * view, and the number of main sets, to standard output.
		 */
		void printInfos() {
			cu.printBestN(-1);
			
			for (String t: type2mincorrs.keySet()) {
				System.out.printf("%s mincorrs:\n",t);
				System.out.printf("\t%s\n", NumUtils.getNumInfo(type2mincorrs.get(t)).getInfoWithQ());
				System.out.printf("\tquantiles [%s] -> [%s]\n",fmt2.apply(QS),fmt2.apply(NumUtils.getQuantiles(type2mincorrs.get(t), QS, false)));
			}
			if (nummains == null || nummains.size()==0) {
			
				return;
			}
			
			System.out.printf("MAINS: %s\n", NumUtils.getNumInfo(nummains).getInfoWithQ());
			System.out.printf("\tquantiles [%s] -> [%s]\n",fmt2.apply(QS),NumUtils.getQuantiles(nummains, QS, false));
		}
		
	}
	
	
    /**
     * Counting runs on nthreads workers while the extractor consumes genes in parallel; finished
     * is set only after process returns, so the thread drains the rest of the queue.
     */
    public static void main(String[] args) {
    		LogConfig lc = LogConfig.configureLog(null, true);

    		SimpleOptionParser cmd = new SimpleOptionParser("samples","nthreads","o","gtf","minfrags","coverageout");
    		
    		cmd.setFile("samples","gtf");
    		cmd.setDir("coverageout");
    		cmd.setOptional("coverageout");
    		cmd.setInt("nthreads","minfrags");
    		cmd.setDefault("nthreads","20");
    		cmd.setDefault("minfrags","10");
    		
    		if (!OptionParser.parseParams(args, true, false, true, cmd, lc))
    			return;
    		
    		File bigbedout = cmd.getOptionalFile("coverageout");
    		
    		LogConfig.configureLog(null);
        	LogConfig.getLogger();
        	
        	ReadCountDownSampler.DS_METHOD ds_method = ReadCountDownSampler.DS_METHOD.LOG;
        	
        	cmd.getOptionalFile("gtf");
    		int  nthreads =  cmd.getInt("nthreads");
    		IsoformRegionGetter  annot = new GFFBasedIsoformRegionGetter(cmd.getFile("gtf"),null,null);
    		File samples = cmd.getFile("samples");
    		File  genelist = cmd.getOptionalFile("genelist");
    		
    		ReadCountDownSampler rcd = 
    				new ReadCountDownSampler(annot, samples,null);
    		
    		rcd.write_details=true;
    		// Values set here are used by the downsampler's own counting, whose code is not part
    		// of this class.
    		rcd.min_tr_detect_level = 4;
    		rcd.downsampler = ds_method.m;
    		rcd.floor_downsampler = ds_method.fm;
    		
    		File of = cmd.getFile("o");
    		// The extractor shares the sampler's sample list and downsampling function, so its
    		// vectors line up with the sampler's samples.
    		ExtractorThread et = new ExtractorThread(of, cmd.getInt("minfrags"), rcd.samples, rcd.downsampler);
    		
    		et.setTargetGenes(genelist);
    		et.setCoverageOutDir(bigbedout);
    		
    		// Each gene's per-sample count map is passed to the extractor's queue as soon as it is
    		// counted.
    		rcd.setCountHandler((_g,_m)-> { et.add(_m);});
    		et.start();
    		rcd.process(nthreads, null);
    		et.finished = true;	
    }
}
