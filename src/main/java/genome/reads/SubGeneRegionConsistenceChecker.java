/*
 * Measures, for expressed genes from a differential-expression result, how far the read-count
 * ratio between two samples drifts when only part of a gene's reads is counted. The constructor
 * ties each sample to its condition and to one BAM file per sample. getGeneReads merges the reads
 * overlapping a gene from all BAMs into one map per read key. getCount2Dev cuts those reads into
 * genomic tenths or random tenths and measures each part's log2 ratio against the whole gene's
 * ratio. updateDevInfo pools these values and duplicate counts across genes, and plotDev writes
 * them as tables and histogram images.
 */
package genome.reads;

import genome.reads.BAMIterator.AnnotKey;
import genome.reads.BAMIterator.AnnotatedRead;
import genome.reads.BAMIterator.READTYPE;
import genome.reads.BAMIterator.ReadAnnotInfo;
import genome.reads.BAMIterator.STRANDNESS;
import genome.reads.readcount.GFFBasedIsoformRegionGetter;
import genome.reads.readcount.MultiIsoformRegion;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.BiFunction;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.RegionVector;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.swing.PagedDataTable;
import lmu.utils.tuple.Tuple3;

import ms.diffexp.LFCRNASeq;
import empiRe.Measurement;

public class SubGeneRegionConsistenceChecker{

	/**
	 * Reads a tab-separated file with the header columns sample and condition into a map from
	 * sample to condition.
	 */
	public static HashMap<String, String> readSample2Cond(File f){
		return ObjectGetter.buildMap(FileUtils.getHrIterator(f, new FileUtils.HeaderedReader("\t").add("sample").add("condition")),
				_hr->_hr.getString("sample"),
				_hr->_hr.getString("condition")
				);
	}
	Logger log = LogConfig.getLogger(); 
	/**
	 * Maps every configured sample to its condition; updateDevInfo pairs up all of its keys.
	 */
	HashMap<String, String> s2c;
	String mapper;
	File bam_basedir;
	/**
	 * Expressed genes from the differential-expression input; showTable shows them and
	 * getRatioStabilityStatistics picks from them.
	 */
	Vector<Measurement> genes = new Vector<>();
	GFFBasedIsoformRegionGetter gtf;
	STRANDNESS strandness;
	UPair<String> conds;
	/**
	 * samples1/bams1 and samples2/bams2 are parallel lists, so index i of a sample list names the
	 * BAM at index i.
	 */
	Vector<String> samples1;
	Vector<String> samples2;
	Vector<File> bams1;
	Vector<File> bams2;
	/**
	 * Strandness converted once to the boolean that every addBAM call receives.
	 */
	Boolean STRANDB;

	/**
	 * Fails fast if either condition has no samples or any expected BAM file is absent. Of the
	 * strandness argument only its boolean form is kept.
	 */
	SubGeneRegionConsistenceChecker( GFFBasedIsoformRegionGetter gtf, File diffexp_dir, 
			HashMap<String, String> s2c, String mapper, File bam_basedir, 
			STRANDNESS strandness){
		this.gtf = gtf;
		
		this.s2c = s2c;
		this.mapper = mapper;
		this.bam_basedir = bam_basedir;
		LFCRNASeq.InData d = new LFCRNASeq.InData(diffexp_dir);
		this.conds = d.conds;
		STRANDB = strandness.toBool();
		this.genes = d.filterExpressed();
		// Samples whose condition matches neither of the two conditions end up in neither list and
		// get no BAM.
		this.samples1 = ObjectGetter.filter_and_map(s2c.entrySet(), _e->_e.getValue().equals(conds.getFirst()), _e->_e.getKey());
		this.samples2 = ObjectGetter.filter_and_map(s2c.entrySet(), _e->_e.getValue().equals(conds.getSecond()), _e->_e.getKey());

		if ( samples1.size() ==0 || samples2.size() == 0 ){
			throw new FRuntimeException("config error no missing samples for some conditions. the conditions were: %s, samples: %s, %s",  this.conds, samples1, samples2);
		}
		// The BAM path is <bam_basedir>/<sample>/<mapper>.bam, e.g. base "/data", sample "S1",
		// mapper "contextmap" gives /data/S1/contextmap.bam.
		this.bams1 = ObjectGetter.map(samples1, _s-> new File(new File(bam_basedir, _s), mapper+".bam"));
		this.bams2 = ObjectGetter.map(samples2, _s-> new File(new File(bam_basedir, _s), mapper+".bam"));
		System.out.printf("samples: %s, %s\n", samples1, samples2);
		if ( ObjectGetter.filteredSize(bams1, _f->_f.exists()) != bams1.size())
			throw new FRuntimeException("some of the sample1 bams missing: %s", ObjectGetter.map(bams1, _b->Pair.create(_b,  _b.exists()))); 
		if ( ObjectGetter.filteredSize(bams2, _f->_f.exists()) != bams2.size() )
			throw new FRuntimeException("some of the sample1 bams missing: %s", ObjectGetter.map(bams2, _b->Pair.create(_b,  _b.exists()))); 

	
	}

	/**
	 * Opens a paged table with one row per gene: annotation columns looked up by gene id in the
	 * GTF, plus means without zeros for the first (true) and second (false) condition. Each gene
	 * id must resolve in the GTF for its row to be built. The "show details" menu runs
	 * getGeneReadIterator on the selected gene, which logs its read statistics.
	 */
	public void showTable(){
		DataTable dt = DataTable.buildTable(genes, 
				DataTable.<Measurement>buildHeader("gene", _g->_g.getId())
					.add("symbol", _g->gtf.getRegionById( _g.getId()  ).getDisplayName())
					.add("biotype", _g->gtf.getRegionById( _g.getId() ).biotype)
					.add("num isoforms", _g->gtf.getRegionById( _g.getId() ).isoforms.size())
					.add("c1 mean", _g->_g.getMeanWoZero(true))
					.add("c2 mean", _g->_g.getMeanWoZero(false))
				);
		PagedDataTable.getDetailViewFrame(dt, null, null).addMenu("show details", og->getGeneReadIterator(og.getString("gene")));
	}
	
	
	/**
	 * Opens all BAMs of both conditions, each with the index file <bam>.bai, and collects the
	 * annotated reads overlapping the gene's chr:start-end span. Throws if the gene id is not in
	 * the GTF.
	 */
	public HashMap<AnnotKey, ReadAnnotInfo<String>> getGeneReads(String gene){
		MultiIsoformRegion mir = gtf.getRegionById(gene);

		if ( mir == null ) throw new FRuntimeException("no gene found with id >%s<", gene);
		
		BAMIterator< String > 
		bam = new BAMIterator<String>( gtf );
		for ( int i = 0; i < bams1.size(); i++){
			bam.addBAM(samples1.get(i), 
					bams1.get(i), 
					new File(bams1.get(i).getAbsolutePath()+".bai"), STRANDB);
		}
		for ( int i = 0; i < bams2.size(); i++){
			bam.addBAM(samples2.get(i), 
					bams2.get(i), 
					new File(bams2.get(i).getAbsolutePath()+".bai"), STRANDB);
		}
		Iterator<BAMIterator.AnnotatedRead> it = bam.getMultiBamIterator(mir.chr, mir.start, mir.end); 
		HashMap<READTYPE, Integer> type2count = new HashMap<BAMIterator.READTYPE, Integer>();
		HashMap<String, Integer> sample2count = new HashMap<>();
		TreeSet<RegionVector> fragset = new TreeSet<>();
		HashSet<AnnotKey> keys = new HashSet<>();
		int niter = 0;
		Vector<Integer> pcrdistrib = new Vector<>(); 
		Vector<Integer> pcrdistrib_tr = new Vector<>(); 
		HashMap<AnnotKey, ReadAnnotInfo<String>> reads = new HashMap<>();
		while ( it.hasNext() ){

			AnnotatedRead r = it.next();
			ReadAnnotInfo<String> rai = (ReadAnnotInfo<String>) r.info;
			// Reads without annotation info are skipped and never enter the result.
			if ( rai == null ) continue;

			// Later reads with an equal key replace earlier ones, so the map holds one info per
			// key.
			reads.put( rai.key, rai );
			MapBuilder.update(type2count, rai.rtype);
			ObjectGetter.apply(rai.pcr_index.entrySet() , _e->MapBuilder.update(sample2count, _e.getKey(), 1+_e.getValue()));
			niter++;
		}
		niter = 0;
		sample2count.clear();
		type2count.clear();
		for ( ReadAnnotInfo<String> rai : reads.values() ){
			
			niter++;
			keys.add( rai.key );
			fragset.add( rai.merged );

			{
				
				Vector<Integer> pv = ObjectGetter.toVector(rai.pcr_index.values());
				
				int npcr = NumUtils.sum(pv);
				pcrdistrib.add( npcr );
				if ( rai.rtype == READTYPE.TRANSCRIPTOMIC ) pcrdistrib_tr.add(npcr );
					
			}
			{
				MapBuilder.update(type2count, rai.rtype);
			}
			ObjectGetter.apply(rai.pcr_index.entrySet() , _e->MapBuilder.update(sample2count, _e.getKey(), 1+_e.getValue()));
			
		}
		return reads;
	}
	/**
	 * A count mode: transcriptomic reads only, distinct fragments instead of all copies, and
	 * random instead of genomic subsets. Used as the key under which deviation values are pooled.
	 */
	static class CountSetting extends Tuple3<Boolean, Boolean, Boolean>{
		CountSetting(boolean tr, boolean fr, boolean shuffle) {super(tr, fr,shuffle);}
		boolean isTr(){return get0();}
		boolean isFr(){return get1();}
		boolean isShuffle(){return get2();}
	}

	/**
	 * Per count mode, pooled pairs of (smaller of the two sample counts in a subset, log2 ratio
	 * deviation of that subset).
	 */
	HashMap<CountSetting, Vector<UPair<Double>>> mode2count2dev = new HashMap<>(); 
	/**
	 * Per sample, plus the extra key "all", plotDev reads the inner map as number of copies to
	 * frequency.
	 */
	HashMap<String, HashMap<Integer, Integer>> sample2pcr2obs = new HashMap<>();
	/**
	 * Appends vals to the list for cs, creating that list on first use.
	 */
	void update(CountSetting cs, Vector<UPair<Double>> vals){
		Vector<UPair<Double>>old = mode2count2dev.get(cs);
		if (old == null )
			mode2count2dev.put(cs, old = new Vector<>());
		old.addAll(vals);
	}
	/**
	 * For every read, each sample contributes 1 plus its pcr_index value as its copy number, and
	 * "all" gets the sum over samples. Then every unordered sample pair (i < j) is run through all
	 * 4 tr/fr combinations, once genomic and once with 20 random subsets, i.e. 8 settings. With 4
	 * samples that gives 6 pairs and 48 getCount2Dev calls per gene.
	 */
	public void updateDevInfo(String gene){

		HashMap<AnnotKey, ReadAnnotInfo<String>> reads = getGeneReads(gene);
		for ( ReadAnnotInfo<String> r: reads.values()){
			int sum = 0;
			for ( Map.Entry<String, Integer> e: r.pcr_index.entrySet()){
				MapBuilder.updateMCount((Map)sample2pcr2obs, e.getKey(), 1+e.getValue());
				sum +=  1+e.getValue();
			}
			MapBuilder.updateMCount( (Map)sample2pcr2obs, "all", sum);
		}
		log.info("update info for gene: %S got %d uniq reads", gene, reads.size());
		Vector<String> samples = ObjectGetter.toVector(s2c.keySet());
		for ( int i = 0; i < samples.size(); i++){
			String s1 = samples.get(i);
			for ( int j = i+1; j < samples.size(); j++){
				String s2 = samples.get(j);
				for ( boolean fr: ObjectGetter.toVector(true,false)){
					for ( boolean tr: ObjectGetter.toVector(false, true)){

						update(new CountSetting(tr, fr, false), getCount2Dev(reads.values(), tr, fr, s1, s2, null));
						update(new CountSetting(tr, fr, true), getCount2Dev(reads.values(), tr, fr, s1, s2, 20));
					}
				}
			}
		}
	}
	/**
	 * Keeps genes whose mean exceeds 500 in at least one condition while staying below 100000 in
	 * both. The accumulators are never reset, so every plot round covers all genes processed so
	 * far. Each round overwrites the same output files.
	 */
	public void getRatioStabilityStatistics(File od){
		Vector<Measurement> selgenes = ObjectGetter.filter(genes, _g-> (_g.getMeanWoZero(true) > 500 || _g.getMeanWoZero(false)>500) &&
				_g.getMeanWoZero(true) < 100000 && _g.getMeanWoZero(false)<100000);
		System.out.printf("selected %d genes", selgenes.size());
		int nready = 0;
		for ( Measurement m : selgenes){
			updateDevInfo(m.getId());
			System.out.printf("processed %d/%d genes\n", nready+1,  selgenes.size());
			nready++;
			// Writes intermediate plots after every 100 genes, so partial results exist during
			// long runs.
			if ( nready % 100== 0){
				plotDev(od);
				System.out.printf("wrote plots after %d/%d genes\n", nready,  selgenes.size());
			}
		}
		plotDev(od);
		
	}
	
	/**
	 * Writes one <sample>.pcrinfos table per key of sample2pcr2obs, then one PNG per count mode
	 * plus merged.png stacking all of them.
	 */
	void plotDev(File od){
		for ( String s: sample2pcr2obs.keySet()){
			PrintWriter pw = FileUtils.getWriter(od, s+".pcrinfos");
			HashMap<Integer, Integer> m = sample2pcr2obs.get(s);
			int sum = NumUtils.sum(m.values());
			// Rows carry a running percentage: frequencies 60, 30, 10 give sum 100 and 60.00%,
			// 90.00%, 100.00% in the order convert_sorted returns.
			double norm = 100/(double)sum;
			double sofar = 0;
			pw.printf("num-pcrdup\tfreq\tperc_so_far\n");
			for ( Pair<Integer, Integer>  p: Pair.convert_sorted(m, false)){
				sofar+=p.getSecond();
				pw.printf("%d\t%d\t%2.2f%%\n", p.getFirst(), p.getSecond(), norm*sofar);
			}
			pw.close();
			
		}
		PlotCreator pc = new PlotCreator(); 
		Vector<BufferedImage> merged = new Vector<>();
		for ( CountSetting cs : mode2count2dev.keySet() ){
			String label = String.format("only tr reads: %s only fr: %s shuffle positions: %s", cs.isTr(), cs.isFr(), cs.isShuffle());
			// Sorting by the smaller count lets each consecutive bin cover one count range.
			Vector<UPair<Double>> v = ObjectGetter.toSortedVector(mode2count2dev.get(cs), _d->_d.getFirst(), true);
			// Up to 20 count bins, about one per 500 deviation values; with fewer than 500 values
			// a single bin covers all of them.
			int steps = Math.max(1, Math.min(20, (int)(v.size()/500.0)));
			// Bins are equal-sized, e.g. 3200 values give 6 steps of 533. The slice from 3198
			// holds 2 values and is dropped by the size check, so a remainder is never plotted.
			int step_width = (int)(v.size()/ (0.0+steps));
			Vector<BufferedImage> bims = new Vector<>();
			for ( int i = 0; i < v.size(); i+=step_width){
				Vector<UPair<Double>> sub = VectorUtils.slice(v, i, i+step_width);
				if ( sub.size() >= step_width ){
					String range = String.format("%2.2f - %2.2f", sub.get(0).getFirst(),
							sub.get(sub.size()-1).getFirst());
				{
					Vector<Double> vals = ObjectGetter.map(sub, _b->_b.getSecond());
					pc.hist("", 
							vals , 
							60, false, true);
					pc.setLabels("log2FC dev from total count proportions", "freq", null);
					// Only the first bin's title carries the mode label.
					String pref = i != 0? "": label + "\n";
					pc.setTitle( pref + "count range:" + range+ " "+ sub.size() + " infos");
					// The x range is the data range clipped to [-1.5, 1.5], e.g. values from -0.4
					// to 2.1 give limits -0.4 and 1.5.
					double limit_low = Math.max(-1.5,NumUtils.min(vals));
					double limit_high =  Math.min(1.5,NumUtils.max(vals));
					pc.setLimits(limit_low, limit_high, null, null);
					bims.add(pc.getImage());
				}
				{
					// The right-hand image uses the same values and limits as the histogram,
					// accumulated.
					pc.cumhist("",
							ObjectGetter.map(sub, _b->_b.getSecond()), sub.size(), false, true);
					pc.setLabels("log2FC dev from total count proportions", "freq", null);
					 pc.setTitle("the same as left but cumulative");
						double limit_low = Math.max(-1.5,NumUtils.min(ObjectGetter.map(sub, _b->_b.getSecond())));
						double limit_high =  Math.min(1.5,NumUtils.max(ObjectGetter.map(sub, _b->_b.getSecond())));
						pc.setLimits(limit_low, limit_high, null, null);
					bims.add(pc.getImage());
				}
			}
					
			}
			// All bin images of one mode are joined into one picture, which is saved and then
			// stacked with the other modes.
			BufferedImage c = ImageUtils.concat(bims);
			String n = String.format("tr_%s_fr_%s_shuffle_%s.png", cs.isTr(), cs.isFr(), cs.isShuffle());
			ImageUtils.saveImage(c, new File(od, n));
			merged.add(c);
		}
		ImageUtils.saveImage(ImageUtils.vconcat( merged ), new File(od, "merged.png"));
			pc.destroy();
	}
	/**
	 * Collects a gene's reads like getGeneReads, logs fragment, read-type, sample and duplicate
	 * statistics, and prints the deviation vectors for its two most-read samples. Returns null, so
	 * it serves only for its printed output.
	 */
	public Iterator<AnnotatedRead> getGeneReadIterator(String gene){
		MultiIsoformRegion mir = gtf.getRegionById(gene);

		if ( mir == null ) throw new FRuntimeException("no gene found with id >%s<", gene);
		
		BAMIterator< String > 
		bam = new BAMIterator<String>( gtf );
		for ( int i = 0; i < bams1.size(); i++){
			bam.addBAM(samples1.get(i), 
					bams1.get(i), 
					new File(bams1.get(i).getAbsolutePath()+".bai"), STRANDB);
		}
		for ( int i = 0; i < bams2.size(); i++){
			bam.addBAM(samples2.get(i), 
					bams2.get(i), 
					new File(bams2.get(i).getAbsolutePath()+".bai"), STRANDB);
		}
		Iterator<BAMIterator.AnnotatedRead> it = bam.getMultiBamIterator(mir.chr, mir.start, mir.end); 
		HashMap<READTYPE, Integer> type2count = new HashMap<BAMIterator.READTYPE, Integer>();
		HashMap<String, Integer> sample2count = new HashMap<>();
		TreeSet<RegionVector> fragset = new TreeSet<>();
		HashSet<AnnotKey> keys = new HashSet<>();
		int niter = 0;
		Vector<Integer> pcrdistrib = new Vector<>(); 
		Vector<Integer> pcrdistrib_tr = new Vector<>(); 
		HashMap<AnnotKey, ReadAnnotInfo<String>> reads = new HashMap<>();
		while ( it.hasNext() ){

			AnnotatedRead r = it.next();
			ReadAnnotInfo<String> rai = (ReadAnnotInfo<String>) r.info;
			if ( rai == null ) continue;

			reads.put( rai.key, rai );
			MapBuilder.update(type2count, rai.rtype);
			ObjectGetter.apply(rai.pcr_index.entrySet() , _e->MapBuilder.update(sample2count, _e.getKey(), 1+_e.getValue()));
			niter++;
		}
		log.info("after 1 observed %d frags (%d keys) in %d iterations types: %s\nsamples: %s\n",
				fragset.size(), keys.size(), niter, type2count,
				sample2count);
		niter = 0;
		sample2count.clear();
		type2count.clear();
		// This loop fills fragset (distinct merged regions) and keys, and recounts types and
		// per-sample copies over the deduplicated reads.
		for ( ReadAnnotInfo<String> rai : reads.values() ){
			
			niter++;
			keys.add( rai.key );
			fragset.add( rai.merged );

			{
				
				Vector<Integer> pv = ObjectGetter.toVector(rai.pcr_index.values());
				
				// npcr adds the raw pcr_index values of all samples, without the +1 used for copy
				// counts elsewhere.
				int npcr = NumUtils.sum(pv);
				pcrdistrib.add( npcr );
				if ( rai.rtype == READTYPE.TRANSCRIPTOMIC ) pcrdistrib_tr.add(npcr );
					
			}
			{
				MapBuilder.update(type2count, rai.rtype);
			}
			ObjectGetter.apply(rai.pcr_index.entrySet() , _e->MapBuilder.update(sample2count, _e.getKey(), 1+_e.getValue()));
			// Samples every 1000th read to the console as a spot check.
			if ( niter % 1000 == 0) System.out.printf("%s: %s: %s\n", rai.merged, rai.rtype, rai.pcr_index);
			
		}
		
		log.info("observed %d frags (%d keys) in %d iterations types: %s\nsamples: %s\n",
				fragset.size(), keys.size(), niter, type2count,
				sample2count);
		log.info("pcr distrib\n\tALL: %s\n\tTR: %s\n\n",
				NumUtils.getNumInfo(pcrdistrib).getInfoWithQ(),
				NumUtils.getNumInfo(pcrdistrib_tr).getInfoWithQ());
		// the two samples with the highest read counts are compared
		Vector<Pair<Integer, String>> s2c_sorted = Pair.convert_reverse_sorted(sample2count, false);
		// At least two samples must have reads here, otherwise get(1) throws.
		String s1 = s2c_sorted.get(0).getSecond();
		String s2 = s2c_sorted.get(1).getSecond();
		for ( boolean fr: ObjectGetter.toVector(true,false)){
			for ( boolean tr: ObjectGetter.toVector(false, true)){
				System.out.printf("using tr:%s using fragments: %s\n\t%s\n", tr, fr, getCount2Dev( reads.values(), tr, fr, s1, s2, null));
				System.out.printf("shuffled: %s\n", getCount2Dev( reads.values(), tr, fr, s1, s2, 20));
			}
		}

		return null;
	}

	/**
	 * Keeps reads seen in s1 or s2, sorted by merged region, optionally only transcriptomic ones,
	 * and splits them into subsets of part = size/10 reads. Both whole-set counts must reach 100.
	 * Each subset where both counts are at least 1 yields (min(c1,c2), log2(c1/c2) -
	 * log2(sc1/sc2)). Example: totals 400 and 200 give exp 1; a subset with 30 and 20 gives about
	 * 0.585 - 1 = -0.415, stored as (20, -0.415).
	 */
	public Vector<UPair<Double>> getCount2Dev( 
			Collection<ReadAnnotInfo<String>> reads,
			boolean tr, boolean per_fragment,
			String s1, String s2, Integer shuffle){

			Vector<ReadAnnotInfo<String>> sortedreads = ObjectGetter.toSortedVector(
			ObjectGetter.filter(reads, _r->_r.pcr_index.containsKey(s1) || _r.pcr_index.containsKey(s2)),
			 _b->_b.merged, true);

			if ( tr ){
				sortedreads = ObjectGetter.filter(sortedreads, _ra->_ra.rtype == READTYPE.TRANSCRIPTOMIC);
			}
			// Taken after the transcriptomic filter, so tenths refer to the reads actually
			// counted, e.g. 1234 reads give part 123 and 10 full slices; the 4-read tail is
			// skipped.
			int part = (int)(sortedreads.size()/10d);
	
	
			// counts either distinct fragments or all reads including pcr duplicates
			BiFunction<Vector<ReadAnnotInfo<String>>, String, Double> countgetter = per_fragment?
					(_pr,_s)->0.0+ObjectGetter.filteredSize(_pr, _r->_r.pcr_index.containsKey(_s)):
				(_pr,_s)->NumUtils.sum(_pr, _r->1.0+_r.pcr_index.getOrDefault(_s, -1));
	
	
			Double sc1 = countgetter.apply(sortedreads, s1);
			Double sc2 = countgetter.apply(sortedreads, s2);
			if ( sc1 !=null && !(sc1 <100) && sc2 != null && !(sc2 < 100)){
				double exp = NumUtils.logN(sc1/sc2, 2); 
				Vector<UPair<Double>> rv = new Vector<>();
				// Random mode shuffles the list in place and takes its first part reads, shuffle
				// times. With part 0 every slice is empty, counts are 0 and nothing is added.
				if ( shuffle != null ){
					for( int i = 0 ; i < shuffle; i++){
						Collections.shuffle(sortedreads);
						Vector<ReadAnnotInfo<String>> pr = VectorUtils.slice(sortedreads,  0, part);
						double c1 = 0;
						double c2 = 0;
						double d = NumUtils.logN((c1 = countgetter.apply(pr, s1))/( c2 = countgetter.apply(pr, s2)), 2);	
						// The ratio is computed first, but subsets with a zero count are dropped
						// before it is used.
						if (  c1 < 1 || c2 <1 ) continue;
						if ( !Double.isNaN(d)) rv.add(UPair.createU( Math.min(c1,c2), d-exp));
					}
					return rv;
				}

				// Fewer than 10 reads give part 0, which would make the loop below never advance.
				if ( part == 0 ) return rv;
				for ( int start = 0; start < sortedreads.size(); start +=part ){
					Vector<ReadAnnotInfo<String>> pr = VectorUtils.slice(sortedreads, start, start+part);
					// Only full-sized slices are used, so the trailing partial slice is ignored.
					if ( pr.size() >=part ){
						double c1 = 0;
						double c2 = 0;
						double d = NumUtils.logN((c1 = countgetter.apply(pr, s1))/( c2 = countgetter.apply(pr, s2)), 2);	
						if (  c1 < 1 || c2 <1 ) continue;
						if ( !Double.isNaN(d)) rv.add(UPair.createU(Math.min(c1,c2) , d-exp));
					}
				}
				return rv;
				
					
			}
		// Totals below 100 in either sample yield an empty result.
		return new Vector<>();
	}


	
	public static void main(String[] args){

		// The UK locale makes printf write '.' as the decimal separator in the tables and labels.
		Locale.setDefault(Locale.UK);
		SimpleOptionParser cmd = new SimpleOptionParser(
				"gtf", 
				"base", 
				"sample2cond",
				"diffdir",
				"mapper", "strandness", "od");
		// Unless set, the BAM name is contextmap.bam, strandness is reverse and the BAM base
		// directory is the working directory.
		cmd.setDefault("mapper", "contextmap");
		cmd.setDefault("strandness", "reverse");
		cmd.setFile("gtf", "sample2cond");
		cmd.setDir("base", "diffdir","od");
		cmd.setDefault("base", ".");
		cmd.setOptional("od");
		if ( ! OptionParser.parseParams(args, true, false, true, true, cmd)) return;
		STRANDNESS strandness = STRANDNESS.get(cmd.getValue("strandness"));
		GFFBasedIsoformRegionGetter gtf = new GFFBasedIsoformRegionGetter(
				cmd.getFile("gtf"), null, null);

		SubGeneRegionConsistenceChecker sgrc = new SubGeneRegionConsistenceChecker(
				gtf,
				cmd.getFile("diffdir"),
				readSample2Cond(cmd.getFile("sample2cond")),
				cmd.getValue("mapper"),
				cmd.getFile("base"),
				strandness);
		File od = cmd.getOptionalFile("od");
		// With an output directory the batch statistics run and the program ends; without one the
		// interactive gene table opens.
		if ( od != null ){
			sgrc.getRatioStabilityStatistics(od);
			return;
		}
		sgrc.showTable();
		
	}


}
