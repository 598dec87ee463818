/*
 * Describes one sequencing sample backed by an indexed BAM file, with its chromosome-name mapping
 * and its paired-end and strandedness settings. Samples come from a tab-separated table through
 * readSamples or from a list of paths through main, and writeTSV writes them back in the same
 * column layout. Before reading, auto_detect may replace the paired-end and strand settings. The
 * reading methods get_coverage, collect_evidences and count each query the shared SAMFileReader
 * inside a block synchronized on that reader, so calls on one sample read the file one at a time.
 * The reader only exists after setBAMFile has checked the file.
 */
package genome.reads.readcount;

import config.ConfigManager;

import genome.reads.BAMHandler;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;

import net.sf.samtools.AlignmentBlock;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

import org.jdom.Element;

public class Sample {
	
	Logger log = LogConfig.getLogger();
	
	/**
	 * name must be NON NULL
	 */
	public String name;
	File bamfile;
	
	
	/**
	 * Maps chromosome names from the BAM file to annotation names: it cuts a prefix by its length,
	 * then renames the mitochondrial chromosome. With prefix "chr", mt_name "M" and target "MT",
	 * "chrM" becomes "M" and then "MT", and "chr1" becomes "1".
	 */
	public static class ChrTransformer {
		String prefix;
		
		String MT_NAME;
		String MT_DST;
		
		int plength=0;
		
		public ChrTransformer(String pref, String mt_name, String mt_def) {
			// An empty prefix is stored as null so transform skips the cut; plength is 0 for both
			// null and empty.
			prefix=pref!=null && pref.length()==0 ? null : pref ;
			plength=pref==null ? 0 : pref.length();
			// An empty mitochondrial name likewise switches renaming off, which lets an empty
			// table column mean "none".
			MT_NAME=mt_name != null && mt_name.length()==0 ? null : mt_name;
			MT_DST=mt_def;
		}
		public String transform(String chr) {
			if(prefix==null) {
				return MT_NAME!=null  && MT_NAME.equals(chr) ?  MT_DST :  chr;
			}
			else {
				// This cuts plength characters without checking what they are; a name shorter than
				// the prefix makes substring throw.
				String cutted=chr.substring((plength));
				return MT_NAME!=null  && MT_NAME.equals(cutted) ?  MT_DST :  cutted;
			}
		}
	}
	
	boolean paired_end=false;
	/**
	 * Holds strand_specific and first_read_on_sense; auto_detect replaces the whole object.
	 */
	PairedEndConfig pec=new PairedEndConfig();
	CountExtractor.ReadSkipper skipper=null;
	
	/**
	 * Set by setPairReadIdTransform; when null, read ids reach CountExtractor unchanged.
	 */
	ObjectGetter.MapGetter<String,String> readid_transformer;
	public boolean gotData() {
		return bamfile!=null && bamfile.exists();
	}
	
	/**
	 * Returns a three-way answer: null for unstranded data, otherwise whether the first read lies
	 * on the sense strand.
	 */
	public Boolean getStrandness() {
		return !pec.strand_specific ? null : pec.first_read_on_sense;
	}
	
	
	public void setSkipper(CountExtractor.ReadSkipper skipper) {
		this.skipper=skipper;
	}
		
	@SuppressWarnings("unused")
	boolean testmode=false;
	/**
	 * Padding added on each side of a splice in collect_evidences.
	 */
	int max_read_length=200;
	HashMap<CountType, Double> type2summed_reads=new HashMap<CountType, Double>();
	HashMap<CountType, Double> type2summed_frags=new HashMap<CountType, Double>();
	HashMap<CountType, Double> type2summed_dn=new HashMap<CountType, Double>();
	/**
	 * Opened only by setBAMFile when existence is checked, and also used as the lock for all reads
	 * of this file.
	 */
	SAMFileReader sfr;
	
	/**
	 * Added to chromosome names for queries; chr_transformer removes it again from the records.
	 */
	String chr_prefix="";
	String MT_CHR="MT";
	ChrTransformer chr_transformer=null;
	/**
	 * Running total over all count and collect_evidences calls, updated under the reader lock.
	 */
	int num_reads_read=0;
	
	IsoformRegionGetter annot;
	
	public Sample(String name, IsoformRegionGetter annot) {
		this.name=name;
		this.annot=annot;
		
	}
	/**
	 * Holds the detection result; once it is set, auto_detect returns early.
	 */
	Pair<Boolean, PairedEndConfig> auto=null;
	boolean do_autodetect=false;
	
	public Sample(ObjectGetter infos, File basedir, IsoformRegionGetter annot) {
		this(infos, basedir, annot, true);
	}
	
	
	/**
	 * Reads the columns named in HEADER. Only MTchrname is checked with gotHeader, so it is the
	 * only optional column. With check_bamfile false the file is stored but no reader is opened.
	 */
	public Sample(ObjectGetter infos, File basedir, IsoformRegionGetter annot, boolean check_bamfile) {
		this(infos.getString("name"), annot);
		String mtchrname=!infos.gotHeader("MTchrname") ? null :   infos.getString("MTchrname");
		setCutChr(infos.getString("cutchrprefix"), mtchrname);
		setPairReadIdTransform(infos.getBoolean("transformpairreadid"));
		
		setAutoDetect(infos.getBoolean("autodetect"));
		paired_end=infos.getBoolean("paired_end");
		pec.strand_specific=infos.getBoolean("strand_specific");
		pec.first_read_on_sense=infos.getBoolean("fr_sense");
		
		// The path column is taken relative to basedir unless basedir is null.
		File bamf=basedir==null ? new File(infos.getString("path")) : new File(basedir,infos.getString("path"));
		log.trace("init sample from %s got file: %s exists: %s", infos, bamf.getAbsolutePath(), bamf.exists());
		setBAMFile(bamf, check_bamfile);
	}
	
	public File getBAMFile() {
		return bamfile;
	}
	
	public String getName() {
		return name;
	}
	/**
	 * The firststrand attribute is written only for strand-specific samples, so its absence marks
	 * unstranded data.
	 */
	public Element getViewDataElem(String label) {
		Element rv=new Element("data");
		if(label!=null) rv.setAttribute("label", label);
		rv.setAttribute("type","bam");
		rv.setAttribute("paired", ""+paired_end);
		if(pec.strand_specific) {
			rv.setAttribute("firststrand",""+pec.first_read_on_sense);
		}
		rv.setAttribute("path", bamfile.getAbsolutePath());
		return rv;
	}
	
	
	
	void setBAMFile(File b) {
		setBAMFile(b, true);
	}
	
	/**
	 * Opens the reader with the index found by BAMHandler.getBAI and SILENT validation, so
	 * malformed records don't stop a query.
	 */
	void setBAMFile(File b, boolean check_exists) {
		bamfile=b;
		if(!check_exists) return;
		if(!bamfile.exists()) {
			throw new FRuntimeException("bamfile not exists for %s: %s at: %s\n",name, bamfile, bamfile.getAbsolutePath());
		}
		sfr=new SAMFileReader(bamfile,  BAMHandler.getBAI(bamfile));
		sfr.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		
	}
	
	void setPairReadIdTransform(boolean b) {
		// Cuts at the first '/', so "read7/1" and "read7/2" both become "read7" and the mates
		// share an id. A name without '/' gives indexOf -1, and substring then throws.
		readid_transformer= b ? s -> s.substring(0,s.indexOf((int)'/')) : null;
	}
	
	void setAutoDetect(boolean b) {
		do_autodetect=b;
	}
	
	void setCutChr(String pref, String MT_name) {
		// A null prefix is stored as "", so queries use the chromosome unchanged and writeTSV
		// writes an empty column.
		chr_prefix=pref==null ? "" : pref;
		chr_transformer=new ChrTransformer(chr_prefix, MT_name, "MT");
	}
	
	
	
	/**
	 * Does nothing unless detection is enabled. Otherwise it overwrites paired_end and pec with
	 * what CountExtractor.auto_detect finds, so the table's paired_end, strand_specific and
	 * fr_sense values are ignored.
	 */
	void auto_detect() {
		if(!do_autodetect ) return;
		if(auto!=null) return;
		synchronized(sfr) {
		 auto=CountExtractor.auto_detect(annot, bamfile, s -> chr_transformer.transform(s), readid_transformer);
		  paired_end=auto.getFirst();
		  pec=auto.getSecond();
		  log.info("after autodetect on %s paired: %s pec: %s", this, paired_end, pec);
		}
	}
	
	/**
	 * Counts readers inside the synchronized blocks; the shown code uses it only to decide what to
	 * log.
	 */
	int nopen=0;
	
	/**
	 * count hands over at most one result, so the vector holds zero or one entry.
	 */
	public MultiIsoformRegionCount countOne(RegionRVCacher grcv) {
		Vector<MultiIsoformRegionCount> v=new Vector<MultiIsoformRegionCount>();
		count(grcv, region -> v.add(region));
		return ObjectGetter.first(v);
	}
	
	
	
	/**
	 * Collects splice evidence for one splice site. calcPCRIndex rejects inconsistent and
	 * cross-chromosome reads and gives every other read PCR index 0. process merges each read's
	 * splits and deletions into rv.
	 */
	static class SpliceEvidenceCollector extends CountExtractor.ReadClassificationCallback {
		
		SpliceInfoExtractor.EvidenceSet rv=new SpliceInfoExtractor.EvidenceSet();
		SpliceInfoExtractor.SpliceSiteInfo info;
		SpliceEvidenceCollector(SpliceInfoExtractor.SpliceSiteInfo info) {
			this.info=info;
		}
		@Override
		public void clear(Integer minpos) {}
		
		@Override
		public void close() {}
		@Override
		public boolean calcPCRIndex(CountExtractor.ReadClassificationInfo rci) {
			if(rci.inconsistent  || rci.matchtype==CountExtractor.GeneMatchingType.CHROSS_CHR) return false;
			rci.pcr_index=0;
			return true;
		}
		@Override
		public void process(CountExtractor.ChrInfo chrInfo, HashSet<UPair<Integer>> splits, HashSet<UPair<Integer>> deletions,
				CountExtractor.ReadClassificationInfo rci) {
			SpliceInfoExtractor.updateEvidence(info, rv, splits, deletions, rci);
			
		}
		
		
	}

	/**
	 * Adds the alignment blocks of a read (and its mate) as start/end differences
	 * to the sense or antisense coverage array; reads reaching outside the window are ignored.
	 */
	public void update(int[] sense, int[] antisense, int start, SAMRecord sr, SAMRecord mate)  {
		// A read is dropped whole if it or its mate starts before the window or ends at or past
		// its last index, so no fragment is counted in part.
		if(sr.getAlignmentStart()<start) return;
		if(mate != null && mate.getAlignmentStart()<start) return;

		
		if(sr.getAlignmentEnd()-start>=sense.length ) return;
		if(mate != null &&  (mate.getAlignmentEnd()-start)>=sense.length) return;
		
		int[] target=sense;
		// The strand comes from the first-of-pair read and is flipped when the first read is
		// antisense. With first_read_on_sense false, a first read on the minus strand gives false,
		// is flipped to true, and counts as sense.
		if(pec.strand_specific) {
			SAMRecord first= (mate==null ? sr : (sr.getFirstOfPairFlag() ?  sr : mate));
			boolean read_strand=!first.getReadNegativeStrandFlag();
			if(!pec.first_read_on_sense) read_strand=!read_strand;
			target= read_strand ? sense : antisense;
		}
		// Builds a difference array with +1 at a block's start and -1 one past its end. With start
		// 100 and a block at 105 of length 3, x1=5 and x2=8, and the prefix sum in get_coverage
		// then gives depth 1 at 5, 6 and 7.
		for(int i=0;i<2;i++) {
			SAMRecord r=i==0 ? sr : mate;
			if(r==null) continue;
			for(AlignmentBlock ab : r.getAlignmentBlocks()) {
				  int x1=ab.getReferenceStart() - start;
				  int x2=ab.getReferenceStart() + ab.getLength() - start;

				  if(x1<0 || x2>=target.length) continue;
				  
				  target[x1]++;
				  target[x2]--;
			  }
		}
	}

	/**
	 * Computes the sense and antisense read coverage for the region start..end on chr.
	 */
	public Pair<int[],int[]> get_coverage(String chr, int start, int end) {
		// The window includes end, so the arrays hold end-start+1 positions.
		int[] sense=new int[end+1-start];
		int[] antisense=new int[end+1-start];
		
		auto_detect();
		synchronized(sfr) {
			log.info("%s query: %s %d-%d pec: %s\n",getName(), chr_prefix+ chr, start, end, pec);
			// The query keeps only reads wholly inside start..end and skips secondary alignments.
			SAMRecordIterator it=sfr.query(chr_prefix+ chr, start, end, true);
			HashMap<String,SAMRecord> open=new HashMap<String,SAMRecord>();
			while(it.hasNext()) {
				SAMRecord sr=it.next();
				if(sr.getNotPrimaryAlignmentFlag()) continue;
				
				if(!paired_end) {
					update(sense, antisense, start, sr, null);
				}
				else {
					// Keeps only pairs whose mate is mapped and on the opposite strand. Mates are
					// matched by raw read name: the first one waits in open and the second
					// triggers update. A mate outside the window never arrives, so its read is
					// dropped.
					if(sr.getMateUnmappedFlag() || sr.getMateReferenceIndex()<0 || sr.getReadNegativeStrandFlag()==sr.getMateNegativeStrandFlag()) continue;
					SAMRecord mate=open.get(sr.getReadName());
					if(mate==null) {
						open.put(sr.getReadName(),sr);
					}
					else {
						update(sense, antisense, start, sr, mate);
						open.remove(sr.getReadName());
					}
				}
			}
			it.close();
			log.info("%s query: %s %d-%d pec: %s CLOSED\n",getName(), chr_prefix+ chr, start, end, pec);
		}
		
		// The prefix sum turns the differences into per-position depth.
		for(int i=1;i<sense.length;i++) { 
			sense[i]+=sense[i-1];
			antisense[i]+=antisense[i-1];
		}
		return Pair.create(sense, antisense);
	}
	
	/**
	 * Runs a CountExtractor with no-op count handlers, using a SpliceEvidenceCollector as the
	 * classification callback. It loads the annotation regions and reads the padded window, e.g. a
	 * splice at 1000-1500 reads 800-1700. The handler gets the evidence after the lock is
	 * released.
	 */
	public void collect_evidences(SpliceInfoExtractor.SpliceSiteInfo info, ObjectGetter.Handler<SpliceInfoExtractor.EvidenceSet> handler) {
		auto_detect();
		CountExtractor cex=new CountExtractor(annot, 0, result -> {}, intergenic -> {});
		cex.setPairedEnd(paired_end);
		log.info("pec: %s",  pec);
		cex.setPairedEndInfo(pec.strand_specific, pec.first_read_on_sense); 
		cex.setCountIntergenic(false);
		cex.setSilent(false);
		cex.setAutoUpdate(false);
		cex.setRegionVectorCacher(rv -> info.getCacher().getCached(rv));
		SpliceEvidenceCollector spex=new SpliceEvidenceCollector(info);
		cex.classification_callback=spex;
		
		int region_start=info.splice.getFirst()-max_read_length;
		int region_end=info.splice.getSecond()+max_read_length;
		cex.update(info.chr, annot.getRegions(info.chr,region_start, region_end));
		
		synchronized(sfr) {
			if(nopen>0) log.debug("start reading from %s open: %d\n",bamfile.getName(), nopen);
			nopen++;
			
			log.info("query: %s %d-%d pec: %s\n",chr_prefix+ info.chr, region_start, region_end, pec);
			SAMRecordIterator it=sfr.query(chr_prefix+ info.chr, region_start, region_end, true);
			cex.process(it, s-> chr_transformer.transform(s), readid_transformer);
			num_reads_read+=cex.getNumProcessed();
			it.close();
			log.info("after %s %s read %2.2f Mio reads total (g had: %2.2f K reads, spex info: %s skipped: %d)",info, this,(num_reads_read) / 1e6, cex.getNumProcessed()/1000.0, spex.rv, cex.nskipped);
			nopen--;
			if(nopen>0) log.debug("end reading from %s\n",bamfile.getName());
		}
		handler.handle(spex.rv);
	}
	
	/**
	 * Loads all regions overlapping the target and marks all but the target as not reported. It
	 * then reads the target's span and passes on only the count whose id matches the target. If
	 * there is none, it logs an error and never calls the handler.
	 */
	public void count(RegionRVCacher grvc, ObjectGetter.Handler<MultiIsoformRegionCount> handler) {
		
		if(testmode) {
			handler.handle(new MultiIsoformRegionCount(grvc.g, 0));
			return;
		}
		Vector<MultiIsoformRegionCount> gcv=new Vector<MultiIsoformRegionCount>();
		auto_detect();
		CountExtractor cex=new CountExtractor(annot, 0, region_count -> gcv.add(region_count), intergenic -> {});
		cex.setReadSkipper(skipper);
		cex.setPairedEnd(paired_end);
		log.trace("pec: %s",  pec);
		cex.setPairedEndInfo(pec.strand_specific, pec.first_read_on_sense); 
		cex.setCountIntergenic(false);
		cex.setSilent(true);
		cex.setAutoUpdate(false);
		cex.setRegionVectorCacher(rv -> grvc.getCached(rv));
		log.trace("update with: %s\n", grvc.g.chr);

		cex.update(grvc.g.chr, grvc.overlapping.iterator());

		ObjectGetter.apply(ObjectGetter.filter(grvc.overlapping, region -> !region.id.equals(grvc.g.id)), region ->  cex.addNoReport(region.id));
		log.trace("%s count: %s no report: %s", this, grvc.g.id,ObjectGetter.filter(grvc.overlapping, region -> !region.id.equals(grvc.g.id)));
		
		synchronized(sfr) {
			if(nopen>0) log.debug("start reading from %s open: %d\n",bamfile.getName(), nopen);
			nopen++;
			
			log.trace("query: %s %d-%d pec: %s\n",chr_prefix+ grvc.g.chr, grvc.g.start, grvc.g.end, pec);
			SAMRecordIterator it=sfr.query(chr_prefix+ grvc.g.chr, grvc.g.start, grvc.g.end, true);
			cex.process(it, s-> chr_transformer.transform(s), readid_transformer);
			num_reads_read+=cex.getNumProcessed();
			it.close();
			log.trace("after %s %s read %2.2f Mio reads total (g had: %2.2f K reads %d skipped, frags: %s) gcv: %d\n",grvc.g, this,(num_reads_read) / 1e6, cex.getNumProcessed()/1000.0, cex.nskipped, ObjectGetter.map(gcv, region -> region.fragments.getNfrags(true)),gcv.size());
			if(gcv.size()>0)
				log.trace("%s got %d frags", gcv.get(0).isoform_region, gcv.get(0).fragments.getNfrags(true));
			
			nopen--;
			if(nopen>0) log.trace("end reading from %s\n",bamfile.getName());
		}
		cex.reset();
		MultiIsoformRegionCount gc = ObjectGetter.filterOne(gcv, region_count -> region_count.isoform_region.id.equals(grvc.g.id));
		if(gc==null) {
			log.error("no gene count for %s and %s", this, grvc.g);
			return;
		}
		handler.handle(gc);
	}
	/**
	 * Gives the column order shared by the constructor's field names and the arguments of
	 * writeTSV.
	 */
	static Pair<String, String> HEADER=FileUtils.getHeaderAndFormat("\t",
			"name", "%s",
			"path", "%s",
			"cutchrprefix", "%s",
			"transformpairreadid", "%s",
			"autodetect", "%s",
			"paired_end", "%s",
			"strand_specific", "%s",
			"fr_sense", "%s",
			"MTchrname", "%s");
	
	/**
	 * The autodetect column is written as false because paired_end and pec already hold any
	 * detected values. A table read back keeps them without detecting again. An empty MTchrname
	 * column is read back as no renaming.
	 */
	public static void writeTSV(Vector<Sample> samples, File out, File basedir) {
		PrintWriter pw=FileUtils.getWriter(out);
		pw.print(HEADER.getFirst());
		
		for(Sample s : samples) {
			String path=basedir==null ? s.bamfile.getAbsolutePath() : FileUtils.getRelativePath(basedir, s.bamfile);
			pw.printf(HEADER.getSecond(),
					     s.name,
					     path,
					     s.chr_prefix, 
					     s.readid_transformer!=null,
					     false,
					     s.paired_end,
					     s.pec.strand_specific,
					     s.pec.first_read_on_sense,
					     s.chr_transformer != null && s.chr_transformer.MT_NAME != null ? s.chr_transformer.MT_NAME : "");	
		}
		
		pw.close();
		
	}
	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Each table row is printed to standard output before it becomes a Sample.
	 */
	public static Vector<Sample> readSamples(File samplefile, File basedir, IsoformRegionGetter annot) {
		return readSamples(samplefile, basedir, annot, true);
	}
	public static Vector<Sample> readSamples(File samplefile, File basedir, IsoformRegionGetter annot, boolean check_bamfile) {
		return ObjectGetter.map(DataTable.readFile(samplefile, "\t").data,
				entry -> { System.out.println(entry); return new Sample(entry, basedir, annot, check_bamfile);  });
	}

	/**
	 * Reads a list of BAM paths and names each sample by its file name, or with sramode by its
	 * parent directory. Each file is opened with an existence check and auto-detected, and the
	 * table is written to o. The cutchr switch means the prefix "chr".
	 */
	public static void main(String[] args) {
	 SimpleOptionParser  cmd =new SimpleOptionParser("bams","sramode","org","o","cutchr","transformpairreadid","MTname", "basedir");
	 cmd.setFile("bams");
	 cmd.setSwitches("sramode", "cutchr", "transformpairreadid");
	 cmd.setOptional("MTname", "basedir");
	 cmd.setDir("basedir");
	 if(!OptionParser.parseParams(args, true, false, true, true, cmd)) return;
	 
	 boolean sramode=cmd.isSet("sramode");
	 boolean cutchr=cmd.isSet("cutchr");
	 boolean transformpairreadid=cmd.isSet("transformpairreadid");
	 String MTName=cmd.getOptionalValue("MTname", null);
	 File basedir=cmd.getOptionalFile("basedir");
	 IsoformRegionGetter annot=new GTFIsoformRegionGetter(ConfigManager.getGenomicOrganism(cmd.getValue("org")).getAnnot());
     Vector<Sample> v=new Vector<Sample>();
	 for(File f : FileUtils.readPaths(cmd.getFile("bams"))) {
		 String name=sramode ? f.getParentFile().getName() : f.getName();
		 Sample s=new Sample(name, annot);
		 s.setBAMFile(f);
		 s.setAutoDetect(true);
		 s.setCutChr(cutchr ? "chr" : null, MTName);
		 s.setPairReadIdTransform(transformpairreadid);
		 // Detects here so the written table holds the detected settings.
		 s.auto_detect();
		 v.add(s);
	 }
	 writeTSV(v, cmd.getFile("o"), basedir);
	}

}
