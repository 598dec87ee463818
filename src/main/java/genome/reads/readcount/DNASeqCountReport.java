/*
 * Counts sequenced DNA fragments from a BAM file in 500-base windows placed every 300 bases, and
 * writes per-window tables annotated with overlapping genes and promoters. process streams primary
 * mapped reads and joins paired mates by read name into one fragment span. It then updates every
 * window that span touches, creating windows lazily through getInfo. When the chromosome changes
 * and at the end, cleanUp writes that chromosome's windows to one file per threshold of spanning
 * fragments and discards them. summarize then closes those files and writes a fragment-length
 * histogram.
 */
package genome.reads.readcount;

import genome.reads.BAMHandler;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.KeyedIntervalForest;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Region1D;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;

import net.sf.samtools.SAMRecord;

public class DNASeqCountReport {
	Logger log = LogConfig.getLogger();
	IsoformRegionGetter annot;
	File bamfile;
	File od;
	/**
	 * Powers of two from 2^0 upward, one per index; each threshold selects the windows written to
	 * the writer at the same index in pws.
	 */
	Vector<Integer> tresholds = ObjectGetter.mapIndex(11, index -> (int)Math.pow(2, index));
	Vector<PrintWriter> pws;	// one per treshold
	/**
	 * Windows start every REGION_START_WITHS bases and span REGION_LENGTH bases, so neighbouring
	 * windows share 200 bases and each position falls into one or two windows.
	 */
	int REGION_START_WITHS = 300;
	int PROMOTER_PRE = 1000;
	int PROMOTER_POST = 200;
	int REGION_LENGTH = 500;
	/**
	 * Histogram from fragment length to number of fragments, filled in process and written by
	 * summarize.
	 */
	HashMap<Integer, Integer> fragmengtLengths = new HashMap<Integer, Integer>();
	int[] num_mapped_reads = new int[2];	// 0 unpaired, 1 paired
	/**
	 * Read name to the first-seen mate of a pair still waiting for its partner; emptied by cleanUp
	 * at every chromosome change.
	 */
	HashMap<String, SAMRecord> open = new HashMap<String, SAMRecord>();
	/**
	 * Windows of the current chromosome keyed only by window index, so it must be emptied before
	 * the next chromosome starts.
	 */
	HashMap<Integer, ChrRegionInfo> chrinfos = new HashMap<>();
	Vector<ChrRegionInfo> allinfos = new Vector<>();
	KeyedIntervalForest<MultiIsoformRegion, String> promoters = null;

	DNASeqCountReport(IsoformRegionGetter annot, File bamfile, File od){
		this.annot = annot;
		this.bamfile = bamfile;
		// With strand true the promoter runs from start-1000 to start+200; otherwise from end-200
		// to end+1000, the same shape mirrored around the gene's other end.
		Function<MultiIsoformRegion, Integer> prom_start_getter = region -> region.strand ? region.start - PROMOTER_PRE : region.end - PROMOTER_POST; 
		Function<MultiIsoformRegion, Integer> prom_end_getter = region -> region.strand ? region.start + PROMOTER_POST : region.end + PROMOTER_PRE; 
		promoters = new KeyedIntervalForest<>(region -> region.chr, prom_start_getter, prom_end_getter);
		ObjectGetter.apply(annot.getRegions(), region -> promoters.add(region));
		this.od = od;
		// Each threshold gets its own file, e.g. threshold 8 writes blockcounts_minreads_0008.tsv,
		// and its header is written at once.
		this.pws = ObjectGetter.map(tresholds, treshold -> FileUtils.getWriter(od, String.format("blockcounts_minreads_%04d.tsv", treshold)));
		ObjectGetter.apply(pws, pw -> writeInfoHeader(pw));
	}
	
	/**
	 * process and summarize the data
	 */
	void summarize() {
		int nreads = Math.max(num_mapped_reads[1], num_mapped_reads[0]);
		
		// All windows were already written by cleanUp, so the threshold files can be closed here.
		ObjectGetter.apply(pws, pw -> pw.close());
		PrintWriter fragpw = FileUtils.getWriter(od, "fraglengths.tsv");
		// Percentages per length: with counts {150:3, 200:1} norm is 25, giving 75.00 and 25.00.
		double norm = 100.0/NumUtils.sum(fragmengtLengths.values());
		for(int l : ObjectGetter.toSortedVector(fragmengtLengths.keySet(), true)) {
			fragpw.printf("%d\t%d\t%.2f\n", l, fragmengtLengths.get(l), fragmengtLengths.get(l) * norm);
		}
		fragpw.close();
	}
	
	void cleanUp() {
		// Mates left unmatched on the finished chromosome are dropped.
		open.clear();
		ChrRegionInfo ref = ObjectGetter.first(chrinfos.values());
		log.info("cleaning up got %d chrinfos chr: %s\n", chrinfos.size(), ref == null ? null : ref.chr);
		Vector<ChrRegionInfo> sorted = NumUtils.sort(ObjectGetter.toVector(chrinfos.values()), info -> info.start, false);
		// A window goes to every file whose threshold its count of fully spanning fragments
		// reaches, so n_overlap 5 lands in the files for 1, 2 and 4.
		for (int i=0; i<tresholds.size(); i++) {
			int T = tresholds.get(i);
			Vector<ChrRegionInfo> f = ObjectGetter.filter(sorted, info -> info.n_overlap >= T);
			PrintWriter pw = pws.get(i);
			ObjectGetter.apply(f, info -> info.write(pw));
		}
		chrinfos.clear();
	}

	public void writeInfoHeader(PrintWriter pw){
		pw.printf("chr\tstart\tend");
		pw.printf("\tov.genes\tov.trgenes\tov.promoters");
		pw.printf("\tnum.pre_overlap\tnum.post_overlap\tnum.full_contained\tnum.overlap\tnum.starts\tnum.ends"+ "\n");
	}
	
	ChrRegionInfo getInfo(String chr, int pos) {	
		// Callers pass idx*REGION_START_WITHS, so pos is a multiple of the step and maps back to
		// the same index.
		int idx = pos / REGION_START_WITHS;
		ChrRegionInfo chri = chrinfos.get(idx);
		if (chri != null)
			return chri;
		
		// A new window computes its gene and promoter annotation once, on creation.
		chri = new ChrRegionInfo(chr, idx*REGION_START_WITHS, this);
		chrinfos.put(idx, chri);
		return chri;
	}
	
	void process() {
		Iterable<SAMRecord> it = () -> BAMHandler.getReads(bamfile);
		String lastchr = null;
		for(SAMRecord sr : it) {
			if (sr.getReadUnmappedFlag() || sr.getNotPrimaryAlignmentFlag())
				continue;
			
			// A chromosome change flushes the previous chromosome's windows; this relies on reads
			// being grouped by chromosome, since getInfo keys windows only by index.
			if (lastchr != null && !lastchr.equals(sr.getReferenceName())) {
				System.out.printf("got next chr: %s last: %s\n", sr.getReferenceName(), lastchr);
				cleanUp();
			}
			lastchr = sr.getReferenceName();
			
			SAMRecord mate = null;
			
			// The first mate of a pair is parked in open and counted only once its partner
			// arrives, so each pair becomes one fragment.
			if (sr.getReadPairedFlag() && null == (mate = open.get(sr.getReadName()))) {
				open.put(sr.getReadName(), sr);
				continue;
			}
			num_mapped_reads[mate == null ? 0 : 1] ++;
			int nproc = num_mapped_reads[0] + num_mapped_reads[1];
			if (nproc % 100000 == 0)
				log.info("processed %d reads", nproc);
			
			// A single read is its own fragment; a pair spans from the leftmost start to the
			// rightmost end of both mates.
			SAMRecord other = mate == null ? sr : mate;
			int start = Math.min(sr.getAlignmentStart(), other.getAlignmentStart());
			int end = Math.max(sr.getAlignmentEnd(), other.getAlignmentEnd());
			int frlength = end - start + 1;
			
			// First window whose end reaches the fragment start: start 1000, end 1100 gives
			// (1000-500+299)/300 = 2 (window 600-1100) and idx_end 1100/300 = 3 (window 900-1400),
			// so both windows touching the fragment are updated.
			int idx_start = Math.max(0, (start - REGION_LENGTH + REGION_START_WITHS - 1) / REGION_START_WITHS);
			int idx_end   = end / REGION_START_WITHS;
			
			for (int i=idx_start; i<=idx_end; i++) {
				getInfo(lastchr, i*REGION_START_WITHS).update(start, end);
			}
			MapBuilder.update(fragmengtLengths, frlength);
		}
		// Flush the last chromosome before summarizing.
		cleanUp();
		summarize();
	}
	
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("bam", "gtf", "od");
		cmd.setFile("bam","gtf");
		cmd.setDir("od");
		if (!OptionParser.parseParams(args, true, false, true, true, cmd))
			return;
		GFFBasedIsoformRegionGetter gtf = new GFFBasedIsoformRegionGetter(cmd.getFile("gtf"), null, null);
		File od = cmd.getFile("od");
		DNASeqCountReport drep = new DNASeqCountReport(gtf, cmd.getFile("bam"), od);
		drep.process();
	}

	/**
	 * One window of one chromosome with its annotation and fragment counts; write emits columns in
	 * the order of writeInfoHeader, which the HeaderedReader constructor reads back by name.
	 */
	static class ChrRegionInfo {
		String chr;
		int start, end; // end = start + REGION_LENGTH
		// fragment started before the region and ended within it
		int npre_overlap;
		// fragment started within the region and ended at or after its end
		int npost_overlap;
		// fragment was fully contained within the region
		int nfull_contained;
		// fragment overlapped, including more upstream and more down, than the specified region
		int n_overlap = 0;
		// region contained the start of some fragment
		int nstarts;
		// region contained the end of some fragment
		int nends;
		// the ids of genes whose promoters overlap this region
		Vector<String> overlapping_promoters = null;
		// the names of genes overlapped by this region
		Vector<String> genes = null;
		// the ids of genes with at least one isoform overlapping this region
		Vector<String> tr_genes = new Vector<String>();
		
		public ChrRegionInfo(String chr, int start, DNASeqCountReport report) {
			this.chr = chr;
			this.start = start;
			this.end = start + report.REGION_LENGTH;
			
			// genes lists every annotated region intersecting the window, while tr_genes keeps
			// only those with an isoform whose overlap with the window is positive.
			Vector<MultiIsoformRegion> ginfos = ObjectGetter.toVector(report.annot.getRegions(chr, start, end));
			Region1D region = new Region1D<MultiIsoformRegion>(start, end);
			this.genes = ObjectGetter.map(ginfos, gene -> gene.id);
			for (MultiIsoformRegion mir : ginfos) {
				if (ObjectGetter.filteredSize(mir.isoforms.values(), isoform -> isoform.getOverlap(region) > 0) == 0)
					continue;
				this.tr_genes.add(mir.id);
			}
			overlapping_promoters = ObjectGetter.map(report.promoters.getIntersecting(chr, start, end), promoter -> promoter.id);
		}
		/**
		 * Rebuilds a window from one row of a written table, taking the list columns through
		 * parseList.
		 */
		public ChrRegionInfo(FileUtils.HeaderedReader hr) {
			chr = hr.getString("chr");
			start = hr.getInt("start");
			end = hr.getInt("end");
			genes = parseList(hr.getString("ov.genes"));
			tr_genes = parseList(hr.getString("ov.trgenes"));
			overlapping_promoters = parseList(hr.getString("ov.promoters"));
			
			npre_overlap = hr.getInt("num.pre_overlap");
			npost_overlap = hr.getInt("num.post_overlap");
			nfull_contained = hr.getInt("num.full_contained");
			n_overlap = hr.getInt("num.overlap");
			nstarts = hr.getInt("num.starts");
			nends = hr.getInt("num.ends");
		}
		/**
		 * Blank input gives an empty list; a leading '[' drops the first and last characters; the
		 * rest is split on commas and trimmed, so "[a, b]" yields a and b.
		 */
		static Vector<String> parseList(String s){
			if (s.trim().length() == 0)
				return new Vector<String>();
			String stripped = s;
			if (s.length() > 0 && s.charAt(0) == '[')
				stripped = s.substring(1, s.length()-1);
			if (s.indexOf('[') >= 0) System.out.printf("parse: >%s< stripped: %s\n", s, stripped);
			return ObjectGetter.map(stripped.split(","), part -> part.trim());
		}
		public String toString(){
			return String.format("%s:%d-%d genes: %s tr: %s prom: %s",chr, start, end, genes, tr_genes,overlapping_promoters);
		}
		/**
		 * Registers the file's header columns, then converts each data row into a window as the
		 * iterator advances.
		 */
		public static Iterator<ChrRegionInfo> read(File f) {
			FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t");
			ObjectGetter.apply(FileUtils.getHeaders(f), header -> hr.add(header));
			return FileUtils.getConvertedHrIterator(f, hr, true, header -> new ChrRegionInfo(header));
		}
		/**
		 * Starts and ends count with the window end exclusive, while the containment test treats
		 * the end as inclusive; only the first matching case among contained, pre, post and
		 * spanning is counted.
		 */
		public void update(int start, int end) {
			if (this.end < start || this.start > end)	// no overlap at all
				throw new FRuntimeException("should not happen : %d-%d is not in %d-%d", start, end, this.start, this.end);
			if (start >= this.start && start < this.end)
				nstarts++;
			if (end >= this.start && end < this.end)
				nends ++;
			if (start >= this.start && end <= this.end) {	// fully contained 
				nfull_contained++;
				return;
			}
			// E.g. fragment 550-900 against window 600-1100 starts before the window and ends
			// inside it.
			if (start < this.start && end < this.end) {
				npre_overlap++;
				return;
			}
			if (end >= this.end && start > this.start) {
				npost_overlap++;
				return;
			}
			// A fragment 500-1200 covering all of window 600-1100 counts here; these spanning
			// counts decide which threshold files list the window.
			if (start < this.start && end >= this.end) {
				n_overlap++;
				return;
			}
		}
		public void write(PrintWriter pw) {
			pw.printf("%s\t%d\t%d", chr, start, end);
			// Lists are joined with commas inside tab-separated columns, matching what parseList
			// splits on.
			pw.printf("\t%s\t%s\t%s", StringUtils.join(",", genes), StringUtils.join(",", tr_genes), StringUtils.join(",", overlapping_promoters));
			pw.printf("\t%d\t%d\t%d\t%d\t%d\t%d\n", npre_overlap, npost_overlap, nfull_contained, n_overlap, nstarts, nends);
		}
	}
}
