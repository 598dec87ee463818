/*
 * Turns a fusion caller's tab-separated chimera table into ChimeraScanGF records, one for each
 * pairing of an annotated 5' gene with an annotated 3' gene on the same row, and then attaches
 * read evidence to them. In the prepare step, per-read records from the encompassing-chimeras file
 * are placed on concatenated transcript-pair coordinates and one placement per read is written to
 * gf.bam. The same step stores split positions and an insert-size histogram in the MapDB file
 * countinfos.map. Later steps reopen those files through initDir, where DetailInfos gives each
 * read one gene-level split and counts support and coverage for tables, HTML pages and images.
 */
package genome.genefusion.readers;

import algo.alignment.Alignment;
import algo.alignment.Gotoh;
import algo.alignment.IDAligner;

import config.ConfigManager;

import fasta.SimpleFastaReader;

import genome.Exon;
import genome.GTFAnnotation;
import genome.Gene;
import genome.GenomeSequenceExtractor;
import genome.GenomicUtils;
import genome.Organism;
import genome.Transcript;
import genome.genefusion.GFAnnots;
import genome.genefusion.GFCondensedTrMapping;
import genome.genefusion.GeneFusion;
import genome.reads.BAMHandler;
import genome.reads.FastQReader;
import genome.reads.FastQRecord;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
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

import lmu.utils.AutoResizeBitSet;
import lmu.utils.BitSetXML;
import lmu.utils.DataTable;
import lmu.utils.EnumGetter;
import lmu.utils.ExceptionManager;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.HtmlDataTable;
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
import lmu.utils.Rplot;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.index.Indexer;
import lmu.utils.plotting.AbstractZoomedMultiPicPlane;
import lmu.utils.plotting.DGraphics;
import lmu.utils.plotting.DataPicturePane;
import lmu.utils.plotting.DataPlot;
import lmu.utils.plotting.Line;
import lmu.utils.plotting.RegionPicturePane;
import lmu.utils.plotting.RegionPlot;
import lmu.utils.plotting.ZoomedCoordinateConverter;
import lmu.utils.swing.PagedDataTable;
import lmu.utils.tuple.Tuple3;

import net.sf.samtools.AlignmentBlock;
import net.sf.samtools.BAMFileWriter;
import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;

import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Holds the annotation, the sequence provider and the per-directory state that the reading,
 * mapping and plotting methods share. initDir, or the tprepare branch of main, must fill gf_bam,
 * tr_bam, tmap1, tmap2 and insertsize_distrib before any DetailInfos is built, because the inner
 * classes read those fields directly.
 */
public class ChimeraScanReader {
	/**
	 * Labels of all TYPE_ANNOTS constants, offered as flag filters in the written HTML table.
	 * Touching the enum here also runs its constructors, which register each label with
	 * EnumGetter.
	 */
	public static Vector<String> TYPE_ANNOTS_VEC = ObjectGetter.map(TYPE_ANNOTS.values(),_v->_v.name);
	Logger log = LogConfig.getLogger();
	/**
	 * Shared column reader for the chimera table; each header name is bound to a short key, so
	 * end5p becomes the 5' split (sp1) and start3p becomes the 3' split (sp2). read() resets it
	 * for each file and advances it for each row. ChimeraScanGF field initializers also read its
	 * current record, so new ChimeraScanGF objects are only meaningful while a row is loaded.
	 */
	static FileUtils.HeaderedReader r = FileUtils.getHeaderedReader("\t")
			.add("#chrom5p",  "ch1")
			.add("chrom3p",  "ch2")
			.add("strand3p",  "s2")
			.add("strand5p",  "s1")
			.add("type",  "type")
			.add("score",  "score")
			.add("transcript_ids_5p",  "t5p")
			.add("transcript_ids_3p",  "t3p")
			.add("type",  "type")
			.add("distance",  "dist")
			.add("breakpoint_spanning_reads",  "spanning_reads")
			.add("start5p", "g1_start")
			.add("end3p", "g2_end")
			.add("end5p", "sp1")
			.add("start3p", "sp2")
			.add("genes5p", "g1")
			.add("genes3p",  "g2")
			.add("spanning_frags", "splitreads")
			.add("total_frags", "matereads")
			.add("chimera_ids", "chids")
			;
	/**
	 * One aligner serves all methods. read() changes its gap penalties and getMates and
	 * getJunctions switch it to local mode, and these settings stay in place for every later call.
	 */
	IDAligner idali = new IDAligner(2, -1);
	/**
	 * Splitters for the nested field formats: commas separate transcript entries and read fields,
	 * colons part a transcript id from its range, semicolons part read tokens, dashes part start
	 * from end, and BSP splits the spanning-read list into one entry per read.
	 */
	static FileUtils.StringSplitter CSP = FileUtils.getRecordSplitter(",");
	static FileUtils.StringSplitter DSP = FileUtils.getRecordSplitter(":");
	static FileUtils.StringSplitter SSP = FileUtils.getRecordSplitter(";");
	static FileUtils.StringSplitter MSP = FileUtils.getRecordSplitter("-");
	static FileUtils.StringSplitter BSP = FileUtils.getRecordSplitter(",>");
	/**
	 * Reused converter that parses the start and end of each transcript range in
	 * getTranscriptInfos; it holds only the last values set.
	 */
	static FileUtils.Converter c2 = new FileUtils.Converter();
	GTFAnnotation annot;
	GenomeSequenceExtractor gex;
	GFAnnots gfannot;
	/**
	 * Read-id bit sets loaded by setContext. While context stays null, no read is excluded by
	 * context and the stored counts are reported as they are.
	 */
	BitSetXML context;
	BitSet excluded_spanning;
	BitSet excluded_junctions;
	TRSeqProvider tsp;
	String header;
	/**
	 * Splits one read-info token into its '|' fields; field 0 is the read id.
	 */
	static final FileUtils.StringSplitter  RISP = FileUtils.getRecordSplitter("|");
	static final UPair<Integer> NO_CLIPPING = UPair.createU(0, 0);
	static final String ENCOMPASS_CHIMERAS = "encompassing_chimeras.filtered.txt";
	static final String ENCOMPASS_CHIMERAS_UNFILTERED = "encompassing_chimeras.txt";
	File gf_bam;
	File tr_bam;
	/**
	 * Filled only when the ref option is given. While it is null, DetailInfos skips the
	 * fold-change step and images leave out the scaled pane.
	 */
	Map<String,int[]> ref_map; // gene-ids to read-coverage
	/**
	 * Split positions per transcript pair, keyed "t1id.t2id". tmap1 holds the exclusive end of the
	 * kept 5' part on t1 and tmap2 holds the first kept position on t2. Both come from
	 * countinfos.map, which the prepare step writes.
	 */
	Map<String,Integer> tmap1;
	Map<String,Integer> tmap2;
	/**
	 * Summary of the insert-size histogram. Its median and SD set the accepted insert window
	 * (median ± 2 SD) and the target size used in compile2.
	 */
	NumUtils.BasicNumberInfo<Integer> insertsize_distrib;
	/**
	 * Largest mismatch count (NM) allowed per mate when gf.bam is read and when context counts are
	 * filtered. It also sizes mismatch2hits as 2*max_mm+1.
	 */
	int max_mm=1;
	FastQReader.FastQIndex fw_index;
	FastQReader.FastQIndex rw_index;

	/**
	 * All split infos of the last toTable call, numbered in that order; toSplitTable and
	 * writeDetailInfos rely on these numbers.
	 */
	Vector<GFSplitInfo> splitinfos;

	/**
	 * Prefix on transcript reference names in aligned_reads.bam; a reference named prefix plus id
	 * refers to transcript id.
	 */
	static final String CHIMERSCAN_TRANSCRIPT_PREFIX = "gene_"; 
	/**
	 * Bin width for grouping read pairs in split images. Pairs whose fw start and rw end fall in
	 * the same 50-base bins are drawn once, labelled with a count.
	 */
	static final int CLUSTER_BY = 50;
	static final int JCLUSTER_BY = 20;
	File csdir;
	/**
	 * When set, initDir reads this file instead of chimeras.bedpe in the directory.
	 */
	File testbedpe = null;
	
	public ChimeraScanReader(GTFAnnotation annot,TRSeqProvider tsp) {
		this.annot = annot;
		this.tsp = tsp;
	}
	
	/**
	 * Parses a list like "T1:100-250,T2:90-300" into GeneInfo objects, one per gene found by
	 * transcript id. Transcripts with no gene in the annotation are dropped, and each kept
	 * transcript goes to GeneInfo.add with the prefix flag telling which side of the fusion it is
	 * on. The result follows HashMap order, not input order. It is empty when nothing matched,
	 * which makes read() skip the row.
	 */
	public Vector<GeneInfo> getTranscriptInfos(boolean prefix,String ts) {
		Vector<GeneInfo> rv = new Vector<GeneInfo>();
		HashMap<String,GeneInfo> id2gi = new HashMap<String, ChimeraScanReader.GeneInfo>();
		for (String s:CSP.split(ts)) {
			String[] sp = DSP.split(s);
			String gid = annot.getGeneIdByTranscriptId(sp[0]);
			if (gid!=null) {
				GeneInfo gi = id2gi.get(gid);
				if (gi == null) {
					id2gi.put(gid, gi=new GeneInfo(gid));
				}
				c2.set(MSP.split(sp[1]));
				gi.add(prefix,sp[0], c2.toInt(0), c2.toInt(1));
			}
		}
		return ObjectGetter.toVector(id2gi.values());
	}

	/**
	 * Finds, by object identity, the TranscriptInfo entries of both genes for the given
	 * transcripts and turns their transcript split positions into gene positions. A side with no
	 * matching entry yields -1.
	 */
	public UPair<Integer> getTRSplit(ChimeraScanGF csgf,UPair<Transcript> tp) {
		TranscriptInfo ti1 = ObjectGetter.filterOne(csgf.gi1.tr2pos,ti->ti.t == tp.getFirst());
		TranscriptInfo ti2 = ObjectGetter.filterOne(csgf.gi2.tr2pos,ti->ti.t == tp.getSecond());
		int split1 = ti1==null?-1: ti1.t.getGenePos(ti1.tpos); 
		int split2 = ti2==null?-1: ti2.t.getGenePos(ti2.tpos); 
		return UPair.createU(split1, split2);
	}
	
	/**
	 * Checks junction reads against every transcript pair of the fusion, without gaps. For each
	 * pair it builds a short chimeric sequence around the split, slides each read over it and
	 * keeps the offset with the most equal bases; on ties the first such offset wins. Reads with
	 * at most two unequal bases get a region on each transcript. The result maps each transcript
	 * pair to (read id, first-mate flag) to those regions. Pairs with no hits are left out, and
	 * null is returned when the row reports no junction fragments.
	 */
	public HashMap<UPair<Transcript>,HashMap<Pair<Integer,Boolean>,UPair<Region1D>>> getJunctionReads(ChimeraScanGF csgf) {
		System.out.printf("infos\n\n");
		for (Map.Entry<String,String> e:csgf.infos.entrySet()) {
			System.out.printf("\t%s: %s\n",e.getKey(),e.getValue());
		}
		System.out.printf("g1: %s end: %d local : %d\n",csgf.gi1.g.getLocationInfo(),csgf.gi1.split_end,GenomicUtils.toLocal(csgf.gi1.split_end, csgf.gi1.g));
		System.out.printf("g2: %s start: %d local : %d\n",csgf.gi2.g.getLocationInfo(),csgf.gi2.split_start,GenomicUtils.toLocal(csgf.gi2.split_start, csgf.gi2.g));
		System.out.printf("%s vs %s csgf num frags: %d\n",csgf.gn5_symbol,csgf.gn3_symbol,csgf.num_junction_frags);
		if (csgf.num_junction_frags == 0) return null;
		GeneInfo g1 = csgf.gi1;
		GeneInfo g2 = csgf.gi2;
		String SEP = " * ";
		Vector<String> chimeras = new Vector<String>();
		Vector<Tuple3<TranscriptInfo,TranscriptInfo,String>> chi = new Vector<Tuple3<TranscriptInfo,TranscriptInfo,String>>();
		Vector<Tuple3<Integer,Boolean,String>> reads = new Vector<Tuple3<Integer,Boolean,String>>();
		// Each read entry's first field is split on ';'. After one leading character, its first
		// token holds "id/mate", so a token such as "x123/1" gives read 123 as first mate. The
		// second comma field of the entry is the read sequence.
		for (int rri=0;rri<csgf.reads.size();rri++) {
			String readinfo = csgf.reads.get(rri)[0];
			String[] rinfos = SSP.split(readinfo);
			int slash = rinfos[0].indexOf('/');
			int readid = Integer.parseInt(rinfos[0].substring(1,slash));
			int fwrw = Integer.parseInt(rinfos[0].substring(slash+1));
			reads.add(Tuple3.create(readid,fwrw==1,csgf.reads.get(rri)[1]));
		}
		// The longest read length sets how many bases are taken on each side of the split, so
		// every read fits in the chimeric window.
		int maxrl = NumUtils.max(reads, ri->ri.get2().length());
		System.out.printf("got %d reads, longest: %d\n",reads.size(),maxrl);
		for (TranscriptInfo t1:g1.tr2pos) {
			String t1seq =tsp.getSeq(t1.t);
			for (TranscriptInfo t2:g2.tr2pos) {
				String t2seq =tsp.getSeq(t2.t);
				int t2start = t2.tpos;
				// The window is up to maxrl bases ending at the t1 split, followed by up to maxrl
				// bases from the t2 split. With t1.tpos 500, t2.tpos 80 and maxrl 100 it is
				// t1[400,500) followed by t2[80,180), shorter where a transcript ends first.
				String ch2 = t1seq.substring(Math.max(0,t1.tpos-maxrl),t1.tpos)+t2seq.substring(t2start,Math.min(t2start+maxrl,t2seq.length()));
				chi.add(Tuple3.create(t1, t2, ch2));
			}
		}
		HashMap<UPair<Transcript>,HashMap<Pair<Integer,Boolean>,UPair<Region1D>>> rv = new HashMap<UPair<Transcript>,HashMap<Pair<Integer,Boolean>,UPair<Region1D>>>();
		HashMap<Pair<Integer,Boolean>,HashSet<Pair<UPair<Transcript>,UPair<Region1D>>>> readmap = new HashMap<Pair<Integer,Boolean>, HashSet<Pair<UPair<Transcript>,UPair<Region1D>>>>();
		for (Tuple3<TranscriptInfo,TranscriptInfo,String>  t :chi) {
			UPair<Transcript> tkey = UPair.createU(t.get0().t, t.get1().t); 
			log.info("next tkey: %s.%s\n", tkey.getFirst().id,tkey.getSecond().id);
			int t1start = t.get0().tpos;
			int t2start = t.get1().tpos;
			String chimer = t.get2();
			HashMap<Pair<Integer,Boolean>,UPair<Region1D>> hits = new HashMap<Pair<Integer,Boolean>, UPair<Region1D>>();
			for (Tuple3<Integer,Boolean,String> p:reads) {
				String read = p.get2();
				int bestmatch = -1;
				int bestoffset = -1;
				// If the read is longer than the window, the loop never runs, bestoffset stays -1
				// and the read is skipped below.
				for (int offset=0;offset<=chimer.length()-read.length();offset++) {
					int nmatch=0;
					for (int j=0,k=offset;j<read.length();j++,k++) {
						if (read.charAt(j) == chimer.charAt(k)) nmatch++;
					}
					if (nmatch>bestmatch) {
						bestmatch = nmatch;
						bestoffset = offset;
					}
				}
				idali.align(read, chimer);
				System.out.printf("%d vs %s,%s %d/%d best offseT: %d\n",p.getFirst(),t.get0().t.id,t.get1().t.id,bestmatch,read.length(),bestoffset);
				if (bestoffset<0) continue;
				int OFFSET = bestoffset;
				// Up to two unequal bases are accepted, so a 100-base read needs at least 98
				// matches.
				if (bestmatch<read.length()-2) continue;
				// Bases left of the split, counted against the 5' piece (maxrl long unless clipped at
				// the transcript start); maxrl 100, offset 40 and read 100 give 60 bases on t1 and 40 on t2.
				int part1 = Math.min(maxrl,t1start)-OFFSET;
				int part2 = read.length()-part1;
				// Regions are in transcript coordinates: part1 bases ending at the t1 split and
				// part2 bases starting at the t2 split.
				UPair<Region1D> mapping = UPair.createU(new Region1D(t1start-part1, t1start), new Region1D(t2start, t2start+part2));
				MapBuilder.update(readmap, Pair.create(p.get0(),p.get1()), Pair.create(tkey,mapping));
				hits.put(Pair.create(p.get0(),p.get1()), mapping);
			}
			if (hits.size()==0) continue;
			log.info("%s.%s add %d reads\n", tkey.getFirst().id,tkey.getSecond().id,hits.size());
			rv.put(tkey,hits);
		}
		return rv;
	}
	

	/**
	 * Prints the row fields, both split positions and the transcript entries of both genes. It
	 * also lists exons for any gene whose transcripts put the split at more than one gene
	 * position. Nothing is changed or returned.
	 */
	public void check(ChimeraScanGF csgf) {
		Vector<GeneInfo> m = ObjectGetter.toVector(csgf.gi1,csgf.gi2);
		System.out.printf("infos\n\n");
		for (Map.Entry<String,String> e:csgf.infos.entrySet()) {
			System.out.printf("\t%s: %s\n",e.getKey(),e.getValue());
		}
		System.out.printf("g1: %s end: %d local : %d\n",csgf.gi1.g.getLocationInfo(),csgf.gi1.split_end,GenomicUtils.toLocal(csgf.gi1.split_end, csgf.gi1.g));
		System.out.printf("g2: %s start: %d local : %d\n",csgf.gi2.g.getLocationInfo(),csgf.gi2.split_start,GenomicUtils.toLocal(csgf.gi2.split_start, csgf.gi2.g));
		for (GeneInfo gi:m) {
			System.out.println(gi.g.getLocationInfo());
			System.out.println(gi);
			for (TranscriptInfo ti:gi.tr2pos) {
				System.out.println("\t"+ti);
			}
			HashSet<Integer> h = ObjectGetter.mapToSet(gi.tr2pos,ti->ti.gpos);
			if (h.size() == 1) continue;
			System.out.printf("ambigous gene pos in: %s\n",gi.g.id);
			for (TranscriptInfo ti:gi.tr2pos) {
				System.out.printf("\t%s -> %s\n",ti,ti.t.getExons());
			}
		}
		GeneInfo g1 = csgf.gi1;
		GeneInfo g2 = csgf.gi2;
	}
	
	public String getHeader() {return header;}
	
	/**
	 * Reads the chimera table. The first line is kept as the header, and each later row becomes
	 * ChimeraScanGF records, one for every pairing of its 5' and 3' genes. Rows where either side
	 * has no annotated transcript are counted as skipped. Records from one row share the same
	 * infos map, read lists and GeneInfo objects, so changing one of them changes its siblings.
	 */
	public Vector<ChimeraScanGF> read(File f) {
		Vector<ChimeraScanGF> vgf = new Vector<ChimeraScanGF>();
		r.setSrc(f.getName());
		Iterator<String> it = FileUtils.getLineIterator(f);
		r.init(header = it.next());
		// Gap penalties set here stay on the shared aligner for every later align call.
		idali.setGaps(-12, -3);
		int nskipped = 0;
		int nlines = 0;
		String raw_line = null;
		while (it.hasNext()) {
			nlines++;
			r.setRecord(raw_line=it.next());
			HashMap<String,String> infos = r.getMap();
			// true marks 5' entries, whose split lies after the listed range; false marks 3'
			// entries, whose split is the range start.
			Vector<GeneInfo> vg1 = getTranscriptInfos(true,r.getString("t5p"));
			Vector<GeneInfo> vg2 = getTranscriptInfos(false, r.getString("t3p"));
			if (vg1.size()==0||vg2.size()==0) {
				nskipped++;
				continue;
			}
			int g1_start = r.getInt("g1_start");
			int g2_end = r.getInt("g2_end");
			int sp1 = r.getInt("sp1");
			int sp2 = r.getInt("sp2");
			boolean g1_strand = GenomicUtils.getStrand(r.getString("s1"));
			boolean g2_strand = GenomicUtils.getStrand(r.getString("s2"));

			String g1_chr = r.getString("ch1");
			String g2_chr = r.getString("ch2");

			String readinf = r.getString("spanning_reads"); 
			// Each spanning-read entry is split on commas; getJunctionReads uses field 0 for the
			// id token and field 1 for the sequence.
			Vector<String> readinfos = ObjectGetter.toVector(BSP.split(r.getString("spanning_reads")));
			Vector<String[]> reads = ObjectGetter.map(readinfos, ri->CSP.split(ri));
			
			// GeneInfo fields are set from the row for each pairing. Because the same objects
			// recur in every pairing of the row, they end up holding the same values.
			for (GeneInfo g1:vg1) {
				g1.chr = g1_chr;
				g1.strand = g1_strand ;
				g1.split_start = g1_start;
				g1.split_end = sp1;
				HashSet<Integer> h = ObjectGetter.mapToSet(g1.tr2pos,ti->ti.gpos);
				for (GeneInfo g2:vg2) {
					g2.chr = g2_chr;
					g2.strand =g2_strand;
					g2.split_start = sp2;
					g2.split_end = g2_end;
					ChimeraScanGF gf = new ChimeraScanGF();
					gf.line = raw_line;
					gf.type= r.getString("type");
					gf.chids = ObjectGetter.toVector(CSP.split(r.getString("chids")));
					gf.infos = infos;
					gf.gn_5end =g1.g.id;
					gf.gn_3end =g2.g.id;
					gf.gn5_symbol =r.getString("g1");
					gf.gn3_symbol =r.getString("g2");
					// Gene-local split: where the 5' part ends in gene 1 and where the 3' part
					// starts in gene 2.
					gf.split = UPair.createU(GenomicUtils.toLocal(g1.split_end, g1.g), GenomicUtils.toLocal(g2.split_start, g2.g));
					gf.method =METHOD.CHIMERASCAN.n;
					gf.score =r.getDbl("score");
					gf.num_junction_frags =r.getInt("splitreads");
					gf.num_spanning_frags =r.getInt("matereads");
					gf.readinfos = readinfos;
					gf.reads = reads;
					gf.gi1 = g1;
					gf.gi2 = g2;
					vgf.add(gf);
				}
			}

		}
		System.out.printf("chimerscan %s skipped: %d/%d lines\n",f.getAbsolutePath(),nskipped,nlines);
		return vgf;
	}
	
	/**
	 * Aligns a read to a transcript using the shared aligner's current mode. It returns the cut
	 * alignment, its paired sequence and the first region from toRegions; an alignment with no
	 * region makes get(0) throw.
	 */
	Tuple3<Alignment,String,Region1D> align(String read,String trseq) {
		Alignment a = idali.align(read, trseq);
		Region1D r = a.toRegions(false, 2).get(0);
		Pair<Alignment,String> p = a.cut_on_first(trseq);
		return Tuple3.create(p.getFirst(),p.getSecond(),r);
	}

	/**
	 * Cross-checks discordant_reads.bedpe against the fusions. Records are kept when their
	 * unordered transcript pair belongs to any fusion. Each kept record's mates are then realigned
	 * to both transcripts, and the record's t1 start and t2 end are compared with the aligned fw
	 * start and rw end. Agreements and disagreements are counted and printed; nothing is returned.
	 */
	public void getMates(File id,Vector<ChimeraScanGF> mates,GenomeSequenceExtractor gex ) {
		File ec = new File(id,"discordant_reads.bedpe");

		FileUtils.HeaderedReader r = FileUtils.getHeaderedReader("\t")
				.add(0, "t1")
				.add(1, "t1_1")
				.add(2, "t1_2")
				.add(3, "t2")
				.add(4, "t2_1")
				.add(5, "t2_2")
				.add(6, "isize")
				.add(10, "r1")
				.add(11, "r2");
		idali.setMode(Gotoh.AlignMode.LOCAL);
		HashMap<UPair<String>,HashSet<ChimeraScanGF>> trpair2gf = new HashMap<UPair<String>, HashSet<ChimeraScanGF>>();
		for (ChimeraScanGF csg:mates) {
			for (TranscriptInfo t1:csg.gi1.tr2pos) {
				for (TranscriptInfo t2:csg.gi2.tr2pos) {
					// The key is sorted, so a record that lists the transcripts in either order
					// still finds the fusion.
					UPair<String> k = UPair.createUSorted( t1.t.id,t2.t.id);
					MapBuilder.update(trpair2gf, k, csg);
				}
			}
		}
		System.out.printf("got %d trpairkey for %d entries (distrib: %s)\n",trpair2gf.size(),mates.size(),NumUtils.getNumInfo(trpair2gf.values(),c->c.size()));
		HashMap<UPair<String>,Vector<String[]>> trpair2records = new HashMap<UPair<String>,Vector<String[]>>();
		FileUtils.StringSplitter SP1 = FileUtils.getRecordSplitter("\t");
		FileUtils.StringSplitter SP = FileUtils.getRecordSplitter("|");
		Iterator<String> lit = FileUtils.getLineIterator(ec);
		while (lit.hasNext()) {
			String[] sp1 = SP1.split(lit.next());
			r.setRecord(sp1);
			UPair<String> k = UPair.createUSorted( r.getString("t1"),r.getString("t2"));
			if (!trpair2gf.containsKey(k)) {
				continue;
			}
			System.out.printf("key: %s add next record: %s\n", k,r.getMap());
			MapBuilder.updateV(trpair2records, k, sp1);
		}
		int nok = 0;
		int nerror = 0;
		for (ChimeraScanGF csg:mates) {
			// Fusions on chromosomes the genome extractor lacks cannot give transcript sequences,
			// so they are skipped.
			if (!gex.gotChr(csg.gi1.g.chr) || !gex.gotChr(csg.gi2.g.chr)) continue;
			System.out.printf("next: %s <-> %s type: %s spanning : %d junctions: %d %s reads: %d\n",csg.gi1.tr2pos,csg.gi2.tr2pos,csg.type,csg.num_spanning_frags,csg.num_junction_frags,csg.chids,csg.readinfos.size());
			HashSet<Integer> readids = new HashSet<Integer>(); 
			int maxreadids = 0;
			for (TranscriptInfo t1:csg.gi1.tr2pos) {
				for (TranscriptInfo t2:csg.gi2.tr2pos) {
					UPair<String> k = UPair.createUSorted( t1.t.id,t2.t.id);
					Vector<String[]> infos = trpair2records.get(k);
					if (infos == null) continue;
					HashSet<Integer> treadids = new HashSet<Integer>();
					for (String[] _i:infos) {
						r.setRecord(_i);
						Transcript t1x = annot.getTranscript(r.getString("t1"));
						Transcript t2x = annot.getTranscript(r.getString("t2"));
						Gene g1x = t1x.parentGene;
						Gene g2x = t2x.parentGene;
						if (!gex.gotChr(g1x.chr) || !gex.gotChr(g2x.chr)) continue;
						// The read id is the first '|' field of the r1 column. readids counts
						// distinct pairs over all transcript pairs and treadids over one pair; the
						// largest treadids size is reported as max.
						int readid = Integer.parseInt(SP.split(r.getString("r1"))[0]);
						readids.add(readid);
						treadids.add(readid);
						int start = r.getInt("t1_1");
						int end = r.getInt("t2_2");
						for (Map.Entry<String,String> e:r.getMap().entrySet()) {
							System.out.printf("\t%s = %s\n",e.getKey(),e.getValue());
						}
						String t1seq = GenomicUtils.getTranscriptSeq(t1x, gex);
						String t2seq = GenomicUtils.getTranscriptSeq(t2x, gex);
						System.out.printf("READID: %d\n",readid);
						System.out.printf("%s:%s (%d) vs %s:%s (%d)\n",g1x.getLocationInfo(),t1x.id,t1x.getLength(),g2x.getLocationInfo(),t2x.id,t2x.getLength());
						String ri1 = r.getString("r1");
						String ri2 = r.getString("r2");
						String[] sp1 = SP.split(ri1);
						String[] sp2 = SP.split(ri2);
						Tuple3<Alignment, String, Region1D> r11 = align(sp1[3], t1seq);
						Tuple3<Alignment, String, Region1D> r21 = align(sp2[3], t1seq);
						Tuple3<Alignment, String, Region1D> r12 = align(sp1[3], t2seq);
						Tuple3<Alignment, String, Region1D> r22 = align(sp2[3], t2seq);
						int dstart = r11.get2().getX1(); 
						int dend = r22.get2().getX2()+1;
						// A record counts as ok only if both its t1 start and its t2 end equal the
						// realigned positions.
						if (start==dstart&&end==dend) {
							nok++;
						}else {
							System.out.printf("GOT ERROR!\n"); 
							nerror++;
						}
						System.out.printf("ali1: %s\n%s\n",r11.get2(),r11.get0().getFormattedBy(80, "fw", sp1[3],"tr1",r11.get1()));
						System.out.printf("ali2: %s\n%s\n",r12.get2(),r12.get0().getFormattedBy(80, "fw", sp1[3],"tr2",r12.get1()));
						System.out.printf("ali3: %s\n%s\n",r21.get2(),r21.get0().getFormattedBy(80, "rw", sp2[3],"tr1",r21.get1()));
						System.out.printf("ali4: %s\n%s\n",r22.get2(),r22.get0().getFormattedBy(80, "rw", sp2[3],"tr2",r22.get1()));
						
					}
					maxreadids = Math.max(maxreadids,treadids.size()); 
				}
			}

			System.out.printf("CHECK: %s <-> %s type: %s\nEXPECTED spanning : %d  GOT: %d max: %d\n",csg.gi1.tr2pos,csg.gi2.tr2pos,csg.type,csg.num_spanning_frags,readids.size(),maxreadids);
		}
		System.out.printf("got %d ok, %d error\n",nok,  nerror);
	}

	/**
	 * Compares a read with the concatenated sequence block by block, consuming the read from left
	 * to right; each block takes as many read bases as its length. Mismatch indices are offsets
	 * inside the current block, not inside the read. For blocks [10,15) and [40,45) and a 10-base
	 * read, read[5,10) is compared with concat[40,45), and a mismatch at read position 7 is stored
	 * as 2. Returns the mismatch count; substring throws if the blocks cover more than the read or
	 * run past concat.
	 */
	static int getMismatches(int ridx,boolean fw,RegionVector rv,String read,String concat,boolean verbose,Vector<Integer> mismatches) {
		int offset=0;
		if (verbose) System.out.printf("read: %d fw: %s splitted: %s %s\n",ridx,fw,rv.getNumRegions()>1,rv);
		int num_mm = 0;
		for (Region1D r:rv.getRegions()) {
			String read_region = read.substring(offset,offset+r.getLength());
			String c_region = concat.substring(r.getX1(),r.getX2());
			if (verbose) {
				Vector<Pair<Integer, Integer>> ali = ObjectGetter.mapIndex(read_region.length(),i->Pair.create(i, i));
				System.out.println(new Alignment(read_region.length(),c_region.length(),ali).getFormattedBy(80, "read",read_region,"concat", c_region));
			}
			for (int i=0;i<read_region.length();i++) {
				if (read_region.charAt(i)!=c_region.charAt(i)) {
					mismatches.add(i);
					num_mm++;
				}
			}
			offset +=r.getLength();
		}
		return num_mm;
		
	}
	
	/**
	 * Builds the fw/rw SAM record pair for one chosen mapping on the reference named "t1.t2",
	 * matching the BAMWriter header. Region starts are written unchanged and
	 * TranscriptMapping.toRV reads block starts back unchanged, so regions keep their values
	 * through gf.bam. The NM attribute holds each mate's mismatch count, which createMapping later
	 * reads to filter. No sequence or qualities are set.
	 */
	public UPair<SAMRecord> toRecords(SAMFileHeader header,int rid,String t1_id,String t2_id,MappedReadPair mr) {
		String k = t1_id+"."+t2_id;
		SAMRecord fw = new SAMRecord(header);
		SAMRecord rw = new SAMRecord(header);
		fw.setReadName(""+rid);
		rw.setReadName(""+rid);
		fw.setReadPairedFlag(true);
		rw.setReadPairedFlag(true);
		fw.setProperPairFlag(true);
		rw.setProperPairFlag(true);
		fw.setFirstOfPairFlag(true);
		rw.setFirstOfPairFlag(false);
		fw.setMateNegativeStrandFlag(false);
		rw.setMateNegativeStrandFlag(true);
		fw.setReferenceName(k);
		rw.setReferenceName(k);
		fw.setAlignmentStart(mr.fw_mate.getX1());
		rw.setAlignmentStart(mr.rw_mate.getX1());
		fw.setCigar(toCigar(mr.fw_mate));
		rw.setCigar(toCigar(mr.rw_mate));
		fw.setMateAlignmentStart(rw.getAlignmentStart());
		rw.setMateAlignmentStart(fw.getAlignmentStart());
		fw.setMateReferenceName(rw.getReferenceName());
		rw.setMateReferenceName(fw.getReferenceName());
		fw.setAttribute("NM", mr.fw_num_mm);
		rw.setAttribute("NM", mr.rw_num_mm);
		return UPair.createU(fw, rw);
	}
	
	/**
	 * Turns ascending regions into a CIGAR with one M per region and an N for each gap, so
	 * [100,150),[300,330) gives 50M150N30M. Overlapping or unsorted regions would give an N length
	 * of zero or below.
	 */
	static Cigar toCigar(RegionVector rv) {
		Cigar c = new Cigar();
		for (int i=0;i<rv.getNumRegions();i++) {
			Region1D r = rv.getRegion(i);
			if (i>0) {
				Region1D l = rv.getRegion(i-1);
				c.add(new CigarElement(r.getX1()-l.getX2(),CigarOperator.N));
			}
			c.add(new CigarElement(r.getLength(),CigarOperator.M));
		}
		return c;
	}
	
	/**
	 * Same as the full form, with no BAM output and mates kept in each TranscriptMapping.
	 */
	public HashMap<UPair<String>,UPair<Integer>> getInfos(File id,Vector<ChimeraScanGF> mates) {
		return getInfos(id, mates, (File) null,true);
	}
	
	/**
	 * Links fusions to per-read evidence in the encompassing-chimeras file, where records are
	 * indexed by chimera id. For each fusion, every record of its ids yields a TranscriptMapping
	 * per "t1.t2" key, reused across fusions, plus one MappedReadPair per read token. For each
	 * read id, one mapping is picked by total mismatches and written to bam_out if one is given.
	 * Returns the split positions per transcript pair, which the prepare step stores in
	 * countinfos.map.
	 */
	public HashMap<UPair<String>,UPair<Integer>> getInfos(File id,Vector<ChimeraScanGF> mates,File bam_out,boolean keep_in_memory) {

		HashMap<UPair<String>,UPair<Integer>> tr2split = new HashMap<UPair<String>,UPair<Integer>>();
		//read infos
		File ec = new File(id,ENCOMPASS_CHIMERAS);
		// Falls back to the tmp subdirectory, and fails with both paths in the message when
		// neither file exists.
		if (!ec.exists()) {
			File ec2 = new File(new File(id,"tmp"),ENCOMPASS_CHIMERAS);
			if (!ec2.exists()) {
				throw new FRuntimeException("can not read detail infos from dir %s neither\n>%s<\nnor\n>%s<\nexists!",id.getAbsolutePath(),ec.getAbsolutePath(),ec2.getAbsolutePath());
			}
			ec = ec2;
		}
		BAMWriter bw = bam_out == null? null:new BAMWriter(bam_out,mates);
		System.out.printf("will read from %s\n",ec.getAbsolutePath());
		Iterator<String[]> it = FileUtils.getFieldSetIterator(ec, "\t");
		int c=0;
		
		FileUtils.HeaderedReader r = FileUtils.getHeaderedReader("\t")
				.add(0, "t1")
				.add(1, "t1_1")
				.add(2, "t1_2")
				.add(3, "t2")
				.add(4, "t2_1")
				.add(5, "t2_2")
				.add(6, "cid")
				.add(14, "bid")
				.add(15, "unkown_seq1")
				.add(16, "unkown_seq2")
				.add(17, "unkown_int1")
				.add(18, "unkown_int2")
				.add(19, "readinfos")
				;
		HashMap<String,HashSet<ChimeraScanGF>> clookup = new HashMap<String, HashSet<ChimeraScanGF>>();
		for (ChimeraScanGF csg:mates) {
			for (String _id:csg.chids) {
				MapBuilder.update(clookup, _id, csg);
			}
		}
		System.out.printf("chid distirb: %s\n",NumUtils.getNumInfo(clookup.values(),_c->_c.size()));
		FileUtils.StringSplitter SP = FileUtils.getRecordSplitter("|");
		FileUtils.StringSplitter CSP = FileUtils.getRecordSplitter(";");
		HashMap<String,HashSet<String[]>> id2infos = new HashMap<String,HashSet<String[]>>();
		int nfound=0;
		int nread = 0;
		// Bit set of every read id seen in the file, used only for the printed count.
		AutoResizeBitSet used_reads = new AutoResizeBitSet(1000000,1000000);
		Vector<Integer> used_reads_sizes = new Vector<Integer>();
		while (it.hasNext()) {
			String[] sp = it.next();
			r.setRecord(sp);
			nread++;
			String[] rsp = CSP.split(r.getString("readinfos"));
			// Each ';' token starts with the read id as its first '|' field.
			Vector<Integer> readids = ObjectGetter.map(rsp,_r->Integer.parseInt(RISP.split(_r)[0]));
			ObjectGetter.apply(readids,_rid->used_reads.set(_rid));
			used_reads_sizes.add(readids.size());

			String cid = r.getString("cid");
			if (!clookup.containsKey(cid)) continue;
			nfound++;
			MapBuilder.update(id2infos, cid, sp);
		}
		System.out.printf("got %d queries, %d/%d found\n",clookup.size(),nfound,nread);
		System.out.printf("all together got %d used reads, distrib: %s\n",used_reads.cardinality(),NumUtils.getNumInfo(used_reads_sizes));
		NumUtils.sort(mates,n->n.num_spanning_frags,true);
		HashMap<String,TranscriptMapping> trmapping = new HashMap<String, TranscriptMapping>();
		int nmappings = 0;
		int ninvalid_mappings = 0;
		for (ChimeraScanGF csg:mates) {
			int nhit=0;
			HashSet<TranscriptMapping> trs = new HashSet<TranscriptMapping>();
			HashMap<TranscriptMapping,HashMap<Integer,Vector<MappedReadPair>>> tr2id2mapping = new HashMap<TranscriptMapping,HashMap<Integer,Vector<MappedReadPair>>>();
			HashMap<Integer,Vector<MappedReadPair>> id2mappings = null;
			for (String chid:csg.chids) {
				HashSet<String[]> hits = id2infos.get(chid);
				for (String[] h:hits) {
					r.setRecord(h);
					String t1 = r.getString("t1");
					String t2 = r.getString("t2");
					String key = t1+"."+t2;
					int T1_SPLIT = r.getInt("t1_2");
					int T2_SPLIT = r.getInt("t2_1");
					TranscriptMapping tm = trmapping.get(key);
					if (tm==null) {
						// A pair whose transcript sequences the provider cannot give is skipped
						// for this record, and is tried again on the next record with the same
						// key.
						String t1seq = tsp.getSeq(t1);
						String t2seq = tsp.getSeq(t2);
						if (t1seq == null|| t2seq == null) continue;
						// The split stored for a key comes from the first record that creates its
						// mapping; later records reuse the mapping and do not change it.
						tr2split.put(UPair.createU(t1, t2), UPair.createU(T1_SPLIT, T2_SPLIT));
						// With keep_in_memory false, the mapping only parses reads and does not
						// add them to its junction or spanning lists, which keeps memory low while
						// the BAM is written.
						trmapping.put(key,tm = new TranscriptMapping(t1,t2,t1seq,t2seq,T1_SPLIT,T2_SPLIT,!keep_in_memory));
						tr2id2mapping.put(tm, id2mappings = new HashMap<Integer,Vector<MappedReadPair>>());
					}else {
						// The mapping was made for an earlier fusion, so this fusion gets its own
						// read-id map for it.
						id2mappings = tr2id2mapping.get(tm);
						if (id2mappings == null) {
							tr2id2mapping.put(tm, id2mappings = new HashMap<Integer,Vector<MappedReadPair>>());
						}
					}
					trs.add(tm);
					String[] rsp = CSP.split(r.getString("readinfos"));
					for (int i=0;i<rsp.length;i++) {
						nmappings++;
						MappedReadPair mr=null;
						try {
							mr =tm.addMapping(rsp[i]);
							if (mr != null) {
								log.debug("%s.%s readid : %d mr fw: %s mr rw: %s",t1,t2,mr.rid,mr.fw_mate,mr.rw_mate);	
							}
						}catch(Exception e) {
							log.warn("error: %s while parsing infos from: %s",e.getMessage(),ObjectGetter.toVector(rsp));
						}
						// A null result means the token's coordinates lie outside the splits or
						// parsing threw; such tokens count as invalid.
						if (null == mr) {ninvalid_mappings++; continue;}
						MapBuilder.updateV(id2mappings, mr.rid, mr);
					}
				}
			}
			for (TranscriptMapping tm:trs) {
				id2mappings = tr2id2mapping.get(tm);
				if (id2mappings==null) continue;
				for (Vector<MappedReadPair> v:id2mappings.values()) {
					// When a read id has several mappings, they are sorted by total mismatches. If
					// the first two have the same total, the read is not written at all; otherwise
					// the first one is written.
					MappedReadPair mr=v.get(0);
					if (v.size()>1) {
						NumUtils.sort(v, _mr->_mr.fw_num_mm+_mr.rw_num_mm, false);
						if (v.get(0).fw_num_mm+v.get(0).rw_num_mm == v.get(1).fw_num_mm+v.get(1).rw_num_mm) {
							log.warn("multimappings to %d readid same mm %s",mr.rid,ObjectGetter.map(v,_mr->UPair.create(_mr.fw_num_mm,_mr.rw_num_mm)));
							continue;
						}else {
							mr = v.get(0);
						}
					}
					log.debug("%s,%s (split %s) read id: %s got %d mappings select : %s\n",mr.parent.t1_id,mr.parent.t2_id,mr.parent.gene_splits,mr.rid,v.size(),mr);
					if (bw!=null) bw.add(mr.rid,tm.t1_id, tm.t2_id, mr);
				}
			}
			System.out.printf("next: %s <-> %s type: %s\nspanning : %d junctions: %d %s reads: %d trmappings: %d\n",csg.gi1.tr2pos,csg.gi2.tr2pos,csg.type,csg.num_spanning_frags,csg.num_junction_frags,csg.chids,csg.readinfos.size(),trs.size());
			for (TranscriptMapping tm:trs) {
				System.out.println("\t"+tm);
			}
			// Every mapping touched by this fusion is kept on it, including ones whose reads were
			// not written.
			csg.tr_mappings = ObjectGetter.toVector(trs);
		}
		System.out.printf("all together processed %d relevant mappings, %d of them invalid\n",nmappings,ninvalid_mappings);
		if (bw!=null)bw.close();
		return tr2split;

	}

	/*
	 * now get the infos from encompassing chimeras
	 */


	public void getJunctions(File id,Vector<ChimeraScanGF> mates,GenomeSequenceExtractor gex) {
		idali.setMode(Gotoh.AlignMode.LOCAL);
		File ec = new File(id,ENCOMPASS_CHIMERAS);
		if (!ec.exists()) {
			File ec2 = new File(new File(id,"tmp"),ENCOMPASS_CHIMERAS);
			if (!ec2.exists()) {
				throw new FRuntimeException("can not read detail infos from dir %s neither\n>%s<\nnor\n>%s<\nexists!",id.getAbsolutePath(),ec.getAbsolutePath(),ec2.getAbsolutePath());
			}
			ec = ec2;
		}
		Iterator<String[]> it = FileUtils.getFieldSetIterator(ec, "\t");
		int c=0;
		
		FileUtils.HeaderedReader r = FileUtils.getHeaderedReader("\t")
				.add(0, "t1")
				.add(1, "t1_1")
				.add(2, "t1_2")
				.add(3, "t2")
				.add(4, "t2_1")
				.add(5, "t2_2")
				.add(6, "cid")
				.add(14, "bid")
				.add(15, "unkown_seq1")
				.add(16, "unkown_seq2")
				.add(17, "unkown_int1")
				.add(18, "unkown_int2")
				.add(19, "readinfos")
				;
		HashMap<String,HashSet<ChimeraScanGF>> clookup = new HashMap<String, HashSet<ChimeraScanGF>>();
		for (ChimeraScanGF csg:mates) {
			for (String _id:csg.chids) {
				MapBuilder.update(clookup, _id, csg);
			}
		}
		System.out.printf("chid distirb: %s\n",NumUtils.getNumInfo(clookup.values(),_c->_c.size()));
		FileUtils.StringSplitter SP = FileUtils.getRecordSplitter("|");
		FileUtils.StringSplitter CSP = FileUtils.getRecordSplitter(";");
		HashMap<String,HashSet<String[]>> id2infos = new HashMap<String,HashSet<String[]>>();
		int nfound=0;
		int nread = 0;
		while (it.hasNext()) {
			String[] sp = it.next();
			r.setRecord(sp);
			nread++;
			String cid = r.getString("cid");
			if (!clookup.containsKey(cid)) continue;
			nfound++;
			MapBuilder.update(id2infos, cid, sp);
		}
		Indexer<FastQRecord> fwidx = FastQReader.getIndexer(new File(id,"fw.index"),false);
		Indexer<FastQRecord> rwidx = FastQReader.getIndexer(new File(id,"rw.index"),false);
		System.out.printf("got %d queries, %d/%d found\n",clookup.size(),nfound,nread);
		NumUtils.sort(mates,n->n.num_spanning_frags,true);
		for (ChimeraScanGF csg:mates) {
			System.out.printf("next: %s <-> %s type: %s spanning : %d junctions: %d %s reads: %d\n",csg.gi1.tr2pos,csg.gi2.tr2pos,csg.type,csg.num_spanning_frags,csg.num_junction_frags,csg.chids,csg.readinfos.size());	
			int nhit=0;
			for (String chid:csg.chids) {
				HashSet<String[]> hits = id2infos.get(chid);
				System.out.printf("\t\t%s:  %d\n",chid,hits.size());
				for (String[] h:hits) {
					r.setRecord(h);
					Transcript t1 = annot.getTranscript(r.getString("t1"));
					Transcript t2 = annot.getTranscript(r.getString("t2"));
					Gene g1 = t1.parentGene;
					Gene g2 = t2.parentGene;
					if (!gex.gotChr(g1.chr) || !gex.gotChr(g2.chr)) continue;
					for (Map.Entry<String,String> e:r.getMap().entrySet()) {
						System.out.printf("\t%s = %s\n",e.getKey(),e.getValue());
					}
					String t1seq = GenomicUtils.getTranscriptSeq(t1, gex);
					String t2seq = GenomicUtils.getTranscriptSeq(t2, gex);
					// concat places t2 right after t1, so a t2 position p becomes T1LENGTH+p.
					// chimer keeps only t1 up to its split and t2 from its split.
					String concat = t1seq+t2seq;
					final int T1LENGTH = t1seq.length();
					final int T1_SPLIT = r.getInt("t1_2");
					final int T2_SPLIT = r.getInt("t2_1");
					String chimer = t1seq.substring(0,r.getInt("t1_2"))+t2seq.substring(r.getInt("t2_1"));
					System.out.printf("%s:%s (%d) vs %s:%s (%d)\n",g1.getLocationInfo(),t1.id,t1.getLength(),g2.getLocationInfo(),t2.id,t2.getLength());
					String[] rsp = CSP.split(r.getString("readinfos"));
					System.out.printf("\t\t\t[%d]  %s %d,%d %s %d,%d\n",nhit,r.getString("t1"),r.getInt("t1_1"),r.getInt("t1_2"),r.getString("t2"),r.getInt("t2_1"),r.getInt("t2_2"));
					System.out.printf("\t\tgot %d reads\n",rsp.length);
					for (int i=0;i<rsp.length;i++) {
						
						nhit++;
						System.out.printf("[%d]>%s<\n",nhit,rsp[i]);
						String[] ri = SP.split(rsp[i]);
						String[] sp = rsp[i].split("\\|\\|");
						// Field positions in a token: 0 is the fw read id, 3 the fw sequence, 5
						// the fw start, 16 the rw read id, 19 the rw sequence and 24 the rw end.
						int ridx1 = Integer.parseInt(ri[0]);
						final int ridx2 = Integer.parseInt(ri[16]);
						String fwread = fwidx.read(ridx1).readseq.toString();
						String rwread = rwidx.read(ridx1).readseq.toString();
						final String read_fw = ri[3];
						final String read_rw = ri[19];
						final int rridx1 = Integer.parseInt(ri[0]);
						final int fw_start = Integer.parseInt(ri[5]);
						final int rw_end = Integer.parseInt(ri[24]);
						RegionVector fw_regvec = new RegionVector();
						if (fw_start+read_fw.length()> T1_SPLIT) {
							int consumed = T1_SPLIT-fw_start;
							fw_regvec.addRegion(fw_start,T1_SPLIT);
							fw_regvec.addRegion(T1LENGTH+T2_SPLIT,  T1LENGTH+T2_SPLIT+read_fw.length()-consumed);
						}else {
							fw_regvec.addRegion(fw_start, fw_start+read_fw.length());
						}
						RegionVector rw_regvec = new RegionVector();
						if (rw_end-read_rw.length()<T2_SPLIT) {
							int consumed = rw_end-T2_SPLIT;
							int remaining = read_rw.length()-consumed;
							rw_regvec.addRegion(T1_SPLIT-remaining, T1_SPLIT);
							rw_regvec.addRegion(T1LENGTH+T2_SPLIT, T1LENGTH+T2_SPLIT+consumed);
						}else {
							rw_regvec.addRegion(T1LENGTH+rw_end-read_rw.length(), T1LENGTH+rw_end);
						}						
						System.out.printf(">>%s<<\n>>%s<<\n\n\n%s:%s <-> %s:%s\n\n\n\n",sp[0],sp[1],ri[0],ri[3],ri[16],ri[19]);
						System.out.printf("fwread: >%s< rc: >%s<\n",fwread,GenomicUtils.reverse_complement(fwread));
						System.out.printf("rwread: >%s< rc: >%s<\n",rwread,GenomicUtils.reverse_complement(rwread));
						Tuple3<Alignment, String, Region1D> r11 = align(ri[3], t1seq);
						Tuple3<Alignment, String, Region1D> r21 = align(ri[19], t1seq);
						Tuple3<Alignment, String, Region1D> r12 = align(ri[3], t2seq);
						Tuple3<Alignment, String, Region1D> r22 = align(ri[19], t2seq);
						Tuple3<Alignment, String, Region1D> rchim1 = align(ri[3], chimer);
						Tuple3<Alignment, String, Region1D> rchim2 = align(ri[19], chimer);
						System.out.printf("fw vec: %s\nrw vec:%s\n\n",fw_regvec,rw_regvec);
						Vector<Integer> fw_mm = new Vector<Integer>();
						Vector<Integer> rw_mm = new Vector<Integer>();
						getMismatches(ridx1,true,fw_regvec,read_fw,concat,true,fw_mm);
						getMismatches(ridx2,false,rw_regvec,read_rw,concat,true,rw_mm);
						System.out.printf("ali1: %s\n%s\n",r11.get2(),r11.get0().getFormattedBy(80, "fw", ri[3],"tr1",r11.get1()));
						System.out.printf("ali2: %s\n%s\n",r12.get2(),r12.get0().getFormattedBy(80, "fw", ri[3],"tr2",r12.get1()));
						System.out.printf("ali3: %s\n%s\n",r21.get2(),r21.get0().getFormattedBy(80, "rw", ri[19],"tr1",r21.get1()));
						System.out.printf("ali4: %s\n%s\n",r22.get2(),r22.get0().getFormattedBy(80, "rw", ri[19],"tr2",r22.get1()));
						System.out.printf("t1: %d-%d t2: %d-%d\n",r.getInt("t1_1"),r.getInt("t1_2"),r.getInt("t2_1"),r.getInt("t2_2"));
						System.out.printf("chimer1: %s\n%s\n",rchim1.get2(),rchim1.get0().getFormattedBy(80, "fw", ri[3],"chimer",rchim1.get1()));
						System.out.printf("chimer2: %s\n%s\n",rchim2.get2(),rchim2.get0().getFormattedBy(80, "rw", ri[19],"chimer",rchim2.get1()));
						
					}
				}
			}
		}
	
	}

	/**
	 * Draws one transcript pair on a single axis: t1 exons from 0 and t2 exons shifted by the t1
	 * length, in alternating black and gray. It adds the fusion region from t1_split to
	 * t1_length+t2_split. Axes longer than 800 are zoomed to fit, so 4000 positions get zoom 0.2.
	 * Needs tm.parent to be set for the gene symbols.
	 */
	BufferedImage getImage(TranscriptMapping tm) {
		ChimeraScanGF gf = tm.parent;
		Transcript t1 = annot.getTranscript(tm.t1_id);
		Transcript t2 = annot.getTranscript(tm.t2_id);
		log.info("t1: %s t2: %s",t1,t2);
		int length = t1.getLength()+t2.getLength();
		double zoom = length<=800?1.0:800.0/length;
		ZoomedCoordinateConverter zooming = new ZoomedCoordinateConverter(length,zoom,null);
		AbstractZoomedMultiPicPlane _plot = new AbstractZoomedMultiPicPlane(null, null, zooming.getOriginalLength());
		_plot.setZoomedConverter(zooming);
		RegionPicturePane rpp = _plot.createRegionPane("transcripts");
		RegionPlot rp = rpp.addRegion(String.format("%s:%s",gf.gn5_symbol,t1.id));
		RegionPlot.RegionDecorator ex1dec = new RegionPlot.RegionDecorator(Color.BLACK, true);
		RegionPlot.RegionDecorator ex2dec = new RegionPlot.RegionDecorator(Color.GRAY, true);
		rp.setMinSeparatorSpace(-1);
		int idx = 0;
		int tlength = 0;
		HashSet<Integer> exon_ends = new HashSet<Integer>();
		for (Exon ex:t1.getExons()) {
			int exend = tlength+ex.getLength();
			rp.addRegion(new Region1D(tlength,exend),idx%2==0?ex1dec:ex2dec);
			if(exend<t1.getLength()) exon_ends.add(exend);
			tlength = exend;
			idx ++;
		}
		rp = rpp.addRegion(String.format("%s:%s",gf.gn3_symbol,t2.id));
		rp.setMinSeparatorSpace(-1);
		idx = 0;
		tlength = 0;
		HashSet<Integer> exon_starts = new HashSet<Integer>(); 
		for (Exon ex:t2.getExons()) {
			if (tlength>0) exon_starts.add(tlength);
			int exend = tlength+ex.getLength();
			rp.addRegion(new Region1D(t1.getLength()+tlength,t1.getLength()+exend),idx%2==0?ex1dec:ex2dec);
			tlength = exend;
			idx ++;
		}
		rpp.addRegion("fusion region",null,new Region1D(tm.t1_split,tm.t1_length+tm.t2_split));
		_plot.update();
		return _plot.getCombinedImage();
	}

	/**
	 * Converts alignment blocks to 0-based half-open regions by subtracting 1 from the 1-based
	 * reference start; TranscriptMapping.toRV keeps the start as read.
	 */
	public static RegionVector toRV(SAMRecord sr) {
		RegionVector rv = new RegionVector();
		for (AlignmentBlock ab:sr.getAlignmentBlocks()) {
			int s = ab.getReferenceStart()-1;
			rv.addRegion(s,s+ab.getLength());
		}
		return rv;
	}
	
	/**
	 * Plots the two percent histograms from checkTranscriptMultiMapping as lines sorted by
	 * percent. It saves the picture as trmappinginfos.jpg in the working directory and shows it in
	 * a window.
	 */
	BufferedImage getMultiMappingImage(String name,String info,HashMap<Integer,Integer> percent2noneq,HashMap<Integer,Integer> percent2missing) {
		System.out.println("info: "+info);
		System.out.printf("noneq: %s\nmissing: %s\n",percent2noneq,percent2missing);
		Rplot.RPlotConfiguration pc = new Rplot.RPlotConfiguration();
		Vector<Pair<Integer,Integer>> v = ObjectGetter.map(percent2noneq.entrySet(),e->Pair.create(e.getKey(),e.getValue()));
		Collections.sort(v);
		Line l = new Line("alternative mappings", pc, null, ObjectGetter.map(v,p->p.getFirst()), ObjectGetter.map(v,p->p.getSecond()));
		l.setColor(Color.RED);
		v = ObjectGetter.map(percent2missing.entrySet(),e->Pair.create(e.getKey(),e.getValue()));
		Collections.sort(v);
		Line l2 = new Line("missing mappings", pc, null, ObjectGetter.map(v,p->p.getFirst()), ObjectGetter.map(v,p->p.getSecond()));
		l2.setColor(Color.BLUE);
		pc.setTitle(info);
		pc.setXlabel("transcriptome <-> genome mappings von ChimeraScan aligned reads");
		pc.setYlabel("frequency of missing percents");
		pc.configureLegend("topleft");
		Rplot rp = new Rplot(pc);
		rp.plot(false);
		  BufferedImage bim = rp.getBufferedImage();
		  ImageUtils.saveImage(bim, new File("trmappinginfos.jpg"));
		  ImageUtils.showImage(name, bim,false);
		  rp.destroy();
		  return bim;
	}
	
	/**
	 * Measures how the transcripts of one gene disagree on read placement. For each gene with
	 * transcripts in the aligned BAM, read pairs on each transcript are projected to gene
	 * coordinates and merged. For every pair of transcripts, shared read ids placed differently go
	 * into percent2noneq. Reads seen on only one transcript whose placement lies inside that
	 * transcript's regions go into percent2missing. Both are stored as whole percentages. A chart
	 * is refreshed every ten genes and once more at the end.
	 */
	void checkTranscriptMultiMapping(File bam) {
		SAMFileReader	sam_reader = new SAMFileReader(bam);
		sam_reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		SAMFileHeader sfh = sam_reader.getFileHeader();
		HashMap<String,HashSet<String>> g2tr = new HashMap<String, HashSet<String>>();
		for (SAMSequenceRecord ssr:sfh.getSequenceDictionary().getSequences()) {
			// Only references with the transcript prefix count; the rest of the name is the
			// transcript id.
			if (!ssr.getSequenceName().startsWith(CHIMERSCAN_TRANSCRIPT_PREFIX)) continue;
			String trid = ssr.getSequenceName().substring(CHIMERSCAN_TRANSCRIPT_PREFIX.length());
			String gid = annot.getGeneIdByTranscriptId(trid);
			MapBuilder.update(g2tr, gid, trid);
		}
		String info = String.format("%d genes, %d transcripts",g2tr.size(),NumUtils.sum(g2tr.values(),_c->_c.size()));
		System.out.printf("will check %s\n",info);
		HashMap<Integer,Integer> percent2noneq = new HashMap<Integer, Integer>();
		HashMap<Integer,Integer> percent2missing = new HashMap<Integer, Integer>();
		int ng=0;
		int nt=0;
		for (Map.Entry<String, HashSet<String>> e:g2tr.entrySet()) {
			Gene g = annot.getGene(e.getKey());
			Vector<Transcript> tv = ObjectGetter.map(e.getValue(),_t->g.transcripts.get(_t));
			Vector<Vector<Integer>> readids = new Vector<Vector<Integer>>();
			//transcript idx -> readid -> regionvector
			Vector<HashMap<Integer,RegionVector>> readmappings = new Vector<HashMap<Integer,RegionVector>>();
			for (Transcript t:tv) {
				String tid = CHIMERSCAN_TRANSCRIPT_PREFIX+t.id;
				Iterator<SAMRecord> it = BAMHandler.getReads(tr_bam, tid, 0, t.getLength());
				HashMap<Integer,SAMRecord> open = new HashMap<Integer, SAMRecord>();
				Vector<Integer> rids = new Vector<Integer>();
				HashMap<Integer,RegionVector> readmapping = new HashMap<Integer, RegionVector>();
				readmappings.add(readmapping);
				while (it.hasNext()) {
					SAMRecord sr = it.next();
					// Pairs are formed by read id: the first record waits in open and the second
					// completes it. Records with an unmapped mate or a mate on another reference
					// are skipped, and an unmatched first record stays in open.
					if (sr.getReadUnmappedFlag()||sr.getMateUnmappedFlag()) continue;
					int ref1 = sr.getReferenceIndex();
					int ref2 = sr.getMateReferenceIndex();
					if (ref1!=ref2) continue;
					int rid = Integer.parseInt(sr.getReadName());
					SAMRecord mate = open.get(rid);
					if (mate==null) {open.put(rid, sr);continue;}
					open.remove(rid);
					SAMRecord fw_sr = sr.getFirstOfPairFlag()?sr:mate;
					SAMRecord rw_sr = sr.getFirstOfPairFlag()?mate:sr;
					RegionVector fwrv = toRV(fw_sr);
					RegionVector rwrv = toRV(rw_sr);
					RegionVector g_fwrv = t.toGeneRegions(fwrv);
					RegionVector g_rwrv = t.toGeneRegions(rwrv);
					rids.add(rid);
					RegionVector merged = RegionVector.merge(g_fwrv, g_rwrv);
					readmapping.put(rid, merged);
				}
				Collections.sort(rids);
				readids.add(rids);
			}
			nt+=readids.size();
			for (int j=1;j<readids.size();j++) {
				Transcript t1 = tv.get(j);
				RegionVector t1rv = t1.getRegionVector(false);
				for (int k=0;k<j;k++) {
					Transcript t2 = tv.get(k);
					RegionVector t2rv = t2.getRegionVector(false);
					Vector<Integer> only1 = new Vector<Integer>();
					Vector<Integer> only2 = new Vector<Integer>();
					Vector<Integer> is = SetInfo.getSortedIntSetInfo(readids.get(j), readids.get(k), only1, only2);
					int realov = 0;
					int noneq = 0;
					for (int rid:is) {
						RegionVector _rv1 = readmappings.get(j).get(rid);
						RegionVector _rv2 = readmappings.get(k).get(rid);
						if (!_rv1.equals(_rv2)) {
							System.out.printf("%d %s <-> %s: %s\n",rid,_rv1,_rv2,_rv1.equals(_rv2));
							noneq++;
							continue;
						}realov++;
					}
					// Percent of shared reads placed differently, truncated: 1 of 4 shared reads
					// gives 25.
					if (is.size()>0&&noneq>0) {
						double norm = 100/(double)is.size();
						MapBuilder.update(percent2noneq, (int)(norm*noneq));
						
					}
					
					System.out.printf("real ov: %d / %d\n",realov,is.size()); 
					HashSet<Integer> other_ov = new HashSet<Integer>();
					int contained = 0;
					for (int rid:only1) {
						RegionVector _rv = readmappings.get(j).get(rid);
						if (!t1rv.contains(_rv)) continue;
						other_ov.add(rid);
						contained++;
					}
					if (only1.size()>0) {
						double norm = 100/(double)only1.size();
						System.out.printf("%s vs %s %2.2f%% (%d,%d)\n",t1.id,t2.id,norm*contained,contained,only1.size());
					}
					contained = 0;
					for (int rid:only2) {
						RegionVector _rv = readmappings.get(k).get(rid);
						if (!t2rv.contains(_rv)) continue;
						other_ov.add(rid);
						contained++;
					}
					if (only2.size()>0) {
						double norm = 100/(double)only2.size();
						System.out.printf("%s vs %s %2.2f%% (%d,%d)\n",t2.id,t1.id,norm*contained,contained,only2.size());
					}
					{
						// other_ov 2 with 8 shared reads gives 100/10*2 = 20. When both are zero
						// the product is NaN, which the int cast turns into bucket 0.
						double norm = 100/(double)(other_ov.size()+is.size());
						MapBuilder.update(percent2missing, (int)(norm*other_ov.size()));
					}if (other_ov.size()==0&&is.size()==0) {
					}
				}
			}
			ng++;
			if (ng%10==0) {getMultiMappingImage("after "+ng+" genes, "+nt+"transcripts",info,percent2noneq,percent2missing);}			
		}
		getMultiMappingImage("ready: after "+ng+" genes",info,percent2noneq,percent2missing);
	}
	
	/**
	 * One row per split info, with null entries dropped. Flags join the split's own flags and the
	 * fusion's annotation-file flags with '|'. Expects the idx values set by toTable.
	 */
	public static DataTable toSplitTable(Vector<GFSplitInfo> v) {
		return DataTable.buildTable(ObjectGetter.filter(v,_di->_di!=null),
				DataTable.buildHeader("idx",(GFSplitInfo g)->g.idx)
				.add("gidx",g->g.parent.idx)
				.add("g1",g->g.parent.ginfo.gn_5end)
				.add("g1_sym",g->g.parent.ginfo.gn5_symbol)
				.add("g2",g->g.parent.ginfo.gn_3end)
				.add("g2_sym",g->g.parent.ginfo.gn3_symbol)
				.add("type",g->g.parent.ginfo.type)
				.add("score",g->g.parent.ginfo.score)
				.add("pred.split",g->""+g.split)
				.add("flags",g->StringUtils.joinObjects("|",SetInfo.union(g.flags,g.parent.g_annot_flags)))
				.add("njuncfrags",g->g.njunctions)
				.add("nspanfrags",g->g.nmates)
				.add("n_cs_juncfrags",g->g.getNumCtxJunctions())
				.add("n_csnspanfrags",g->g.getNumCtxMates())
				.add("g1_pro_gf_frags",g->g.g1_pro_frags)
				.add("g1_contra_gf_frags",g->g.g1_contra_frags)
				.add("g2_pro_gf_frags",g->g.g2_pro_frags)
				.add("g2_contra_gf_frags",g->g.g2_contra_frags)
				.add("g1_split_diff_fc",g->g.lfc1)
				.add("g2_split_diff_fc",g->g.lfc2)
				.add("gf_diff_fc",g->g.minlfc)
				);
	}
	
	/**
	 * Drops null entries, numbers the fusions 0..n-1, collects all their split infos into the
	 * splitinfos field and numbers those too. This must run before toSplitTable(splitinfos) and
	 * before writeDetailInfos, which name files and links by these numbers. The target columns
	 * read TARGET and TARGETSPLIT of each fusion.
	 */
	public DataTable toTable(Vector<DetailInfos> v) {
		Vector<DetailInfos> v2 = ObjectGetter.filter(v,_di->_di!=null);
		ObjectGetter.apply(IteratorUtils.getIntIterator(v2.size()),_i->v2.get(_i).idx=_i);
		splitinfos = new Vector<GFSplitInfo>();
		ObjectGetter.apply(v2,_di->splitinfos.addAll(_di.splitinfos));
		ObjectGetter.apply(IteratorUtils.getIntIterator(splitinfos.size()),_i->splitinfos.get(_i).idx=_i);
		return DataTable.buildTable(v2,
				DataTable.buildHeader("idx",(DetailInfos g)->g.idx)
				.add("g1",g->g.ginfo.gn_5end)
				.add("g1_sym",g->g.ginfo.gn5_symbol)
				.add("g2",g->g.ginfo.gn_3end)
				.add("g2_sym",g->g.ginfo.gn3_symbol)
				.add("type",g->g.ginfo.type)
				.add("score",g->g.ginfo.score)
				.add("#pred.splits",g->g.splitinfos.size())
				.add("pred.splits",g->StringUtils.joinObjects("|",ObjectGetter.map(g.splitinfos,_s->_s.split)))
				.add("flags",g->StringUtils.joinObjects("|",g.annot_flags))
				.add("njuncfrags",g->g.ginfo.num_junction_frags)
				.add("nspanfrags",g->g.ginfo.num_spanning_frags)
				.add("n_cs_juncfrags",g->g.TARGET.context_filtered_junction_mates.size())
				.add("n_csnspanfrags",g->g.TARGET.context_filtered_spanning_mates.size())
				.add("g1_pro_gf_frags",g->g.TARGETSPLIT.g1_pro_frags)
				.add("t1_contra_gf_frags",g->g.TARGETSPLIT.g1_contra_frags)
				.add("g2_pro_gf_frags",g->g.TARGETSPLIT.g2_pro_frags)
				.add("tr2_contra_gf_frags",g->g.TARGETSPLIT.g2_contra_frags)
				.add("gf_local_fc",g->g.TARGETSPLIT.minlfc)
				);
	}
	
	/**
	 * Returns null when no gene-level split got any assigned read, so callers treat that fusion as
	 * unsupported.
	 */
	DetailInfos getDetailInfo(ChimeraScanGF gf) {
		DetailInfos di = new DetailInfos(gf);
		if (di.gf_sorted!=null && di.gf_sorted.size()!=0) return di;
		return null;
	}
	
	// regions without positive length are merged with a touching successor or widened by one
	RegionVector correct(Vector<Region1D> regions,boolean junc) {
		if (!junc) return new RegionVector(regions,true);
		Vector<Region1D> c = new Vector<Region1D>();
		for (int i=0;i<regions.size();i++) {
			Region1D r = regions.get(i);
			if (r.getLength()>0) {
				c.add(r);
			}else if (i<regions.size()-1 && r.getX2()+1>=regions.get(i+1).getX1()) {
				c.add(new Region1D(r.getX1(),regions.get(i+1).getX2()));
				i++;
			}else {
				c.add(new Region1D(r.getX1(),r.getX2()+1));
			}
		}
		return new RegionVector(c,true);
	}
	
	/**
	 * Builds the gene-level fusion picture on one compressed axis. Exonic positions of all
	 * transcripts of gene 1 are mapped through zcc1, and those of gene 2 through zcc2 placed after
	 * gene 1; every drawn element is converted through g1conv and g2conv. Panes show transcripts,
	 * the splits with binned read pairs, sample coverage and, with reference data, scaled sample
	 * and control coverage. With target null, all splits and used transcripts are shown; otherwise
	 * only that split and its transcripts.
	 */
	BufferedImage getImage(DetailInfos di,GFSplitInfo target) {
		log.info("di: %s target: %s",di,target);
		log.info("di.geneinfo: %s ",di.ginfo);
		log.info("g1: %s g2: %s",di.ginfo.gi1.g,di.ginfo.gi2.g);
		// Merged exon layout of all transcripts of each gene; only these positions get plot
		// coordinates.
		RegionVector t1_compiled = RegionVector.merge(ObjectGetter.map(di.ginfo.gi1.g.transcripts.values(),_t->_t.getRegionVector(false)));
		RegionVector t2_compiled = RegionVector.merge(ObjectGetter.map(di.ginfo.gi2.g.transcripts.values(),_t->_t.getRegionVector(false)));
		log.debug("covered regions: %d, %d regions (t1) %d, %d regions (t2)\n",t1_compiled.getCoveredLength(),t1_compiled.getNumRegions(),t2_compiled.getCoveredLength(),t2_compiled.getNumRegions());
		int ISIZE = 10;
		// Estimated drawing length is the covered exon bases plus ISIZE per region, so 3000 bases
		// in 12 regions give 3120. A total over 800 sets the exon zoom to 800/total.
		int length1 = t1_compiled.getCoveredLength()+ISIZE*t1_compiled.getNumRegions();
		int length2 = t2_compiled.getCoveredLength()+ISIZE*t2_compiled.getNumRegions();
		int l = length1+length2;
		double zooming = l<=800?1.0:800.0/l;
		log.debug("zooming : %2.2f\n",zooming);
		ZoomedCoordinateConverter zcc1 = new ZoomedCoordinateConverter(di.ginfo.gi1.g.length+1,null,ISIZE);
		Object EXON = new Object();
		zcc1.addCategory(EXON,zooming,null);
		for (Region1D r:t1_compiled.getRegions()) {
			zcc1.addRegion(r,EXON);
		}
		ZoomedCoordinateConverter zcc2 = new ZoomedCoordinateConverter(di.ginfo.gi2.g.length+1,null,ISIZE);
		zcc2.addCategory(EXON,zooming,null);
		for (Region1D r:t2_compiled.getRegions()) {
			zcc2.addRegion(r,EXON);
		}
		zcc1.update();
		zcc2.update();
		int ZL1 = zcc1.getZoomedLength();
		int ZL2 = zcc2.getZoomedLength();
		log.debug("zooomed lengths: %d, %d\n",ZL1,ZL2);
		// gene position -> plot position, -1 outside of exons
		int[] g1conv = NumUtils.init_intarray(di.ginfo.gi1.g.length+1,-1);
		int[] g2conv = NumUtils.init_intarray(di.ginfo.gi2.g.length+1,-1);
		for (Region1D r:t1_compiled.getRegions()) {
			for (int i=r.getX1();i<=r.getX2();i++) g1conv[i] = zcc1.getConvertedCoordinate(i);
		}
		for (Region1D r:t2_compiled.getRegions()) {
			// Gene 2 coordinates are shifted by ZL1, so gene 2 follows gene 1 on the combined
			// axis.
			for (int i=r.getX1();i<=r.getX2();i++) g2conv[i] = ZL1+zcc2.getConvertedCoordinate(i);
		}
		ZoomedCoordinateConverter zcc = new ZoomedCoordinateConverter(ZL1+ZL2,1.0,null);
		AbstractZoomedMultiPicPlane _plot = new AbstractZoomedMultiPicPlane(null, null, zcc.getOriginalLength());
		_plot.setZoomedConverter(zcc);
		RegionPicturePane rpp = _plot.createRegionPane("transcripts");
		if (target!=null) {
			log.info("target trmappings: %s ids : %s\n",target.trmappings,ObjectGetter.map(target.trmappings,_trm->UPair.createU(_trm.t1_id,_trm.t2_id)));
		}
		// With no target, all transcripts that hold chosen reads are drawn; otherwise only the
		// transcripts of the split's mappings.
		Set<Transcript> t1set = target==null?di.t1set:ObjectGetter.mapToSet(target.trmappings,_trm->di.ginfo.gi1.g.transcripts.get(_trm.t1_id));
		Set<Transcript> t2set = target==null?di.t2set:ObjectGetter.mapToSet(target.trmappings,_trm->di.ginfo.gi2.g.transcripts.get(_trm.t2_id));
		for (Transcript t:t1set) {
			RegionVector trv = new RegionVector(ObjectGetter.map(t.getRegionVector(false).getRegions(),_r->new Region1D<>(g1conv[_r.getX1()],g1conv[_r.getX2()])),true);
			rpp.addRegion(String.format("%s:%s",di.ginfo.gn5_symbol,t.id),null,trv);
		}
		for (Transcript t:t2set) {
			RegionVector trv = new RegionVector(ObjectGetter.map(t.getRegionVector(false).getRegions(),_r->new Region1D<>(g2conv[_r.getX1()],g2conv[_r.getX2()])),true);
			rpp.addRegion(String.format("%s:%s",di.ginfo.gn3_symbol,t.id),null,trv);
		}
		rpp = _plot.createRegionPane("fusions");
		RegionPlot.RegionDecorator exonboundaryDec = new RegionPlot.RegionDecorator(Color.GREEN.darker(), true);
		RegionPlot.RegionDecorator nonEx = new RegionPlot.RegionDecorator(Color.BLACK, true);
		Vector<GFSplitInfo> splits = target==null?di.splitinfos:ObjectGetter.toVector(target);
		for (GFSplitInfo split:splits) {
			UPair<Integer> gfc = split.split;
			String n = String.format("mates: %d junctions: %d",split.nmates,split.njunctions);
			// Split bar from the converted gene-1 split to the converted gene-2 split.
			// exon_bondary_info 3 means both sides sit at exon boundaries (1 for gene 1 plus 2 for
			// gene 2), and such splits are drawn green.
			RegionPlot _rp = rpp.addRegion(n,null,new Region1D(g1conv[gfc.getFirst()],g2conv[gfc.getSecond()]));
			_rp.setDefaultDecorator(3==split.exon_bondary_info?exonboundaryDec:nonEx);
			HashSet<MappedReadPair> hmr = split.reads;
			// The first pass draws split (junction) pairs in red; the second draws unsplit pairs
			// in black.
			for (int junci=0;junci<2;junci++) {
				boolean junc = junci==0;
				Vector<MappedReadPair> vmr = ObjectGetter.filter(hmr,_mrp->_mrp.splitted==junc);
				HashMap<Region1D,Integer> r2c = new HashMap<Region1D, Integer>();
				HashMap<Region1D,MappedReadPair> r2draw = new HashMap<Region1D, MappedReadPair>();
				for (MappedReadPair mrp:vmr) {
					// Bins round down to multiples of CLUSTER_BY, so fw start 1234 and rw end 1299
					// give bin (1200,1250). The first pair of a bin is drawn, and r2c counts all
					// pairs in it for the label.
					int start = mrp.fw_mate.getX1()-mrp.fw_mate.getX1()%CLUSTER_BY;
					int end = mrp.rw_mate.getX2()-mrp.rw_mate.getX2()%CLUSTER_BY;
					if (end<start) {
						log.warn("error at %s.%s readid : %d\nmates: %s, %s\nconverted  start-end: %d-%d",mrp.parent.t1_id,mrp.parent.t2_id,mrp.rid,mrp.fw_mate,mrp.rw_mate,start,end);
					}
					Region1D k = new Region1D<>(start,end);
					MappedReadPair old = r2draw.get(k);
					if (old==null) r2draw.put(k,mrp);
					MapBuilder.update(r2c,k);
				}
				for (Map.Entry<Region1D,MappedReadPair> e:r2draw.entrySet()) {
					MappedReadPair mrp = e.getValue();
					Transcript t1 = annot.getTranscript(mrp.parent.t1_id);
					Transcript t2 = annot.getTranscript(mrp.parent.t2_id);
					int T1L = mrp.parent.t1_length;
					// Pair blocks are in t1+t2 coordinates. Gene-1 blocks map through t1 using
					// their last included base; gene-2 blocks subtract T1L first and then map
					// through t2.
					Vector<Region1D> _v = ObjectGetter.map(mrp.getG1RV().getRegions(),_r->new Region1D<>(g1conv[t1.getGenePos(_r.getX1())],g1conv[t1.getGenePos(_r.getX2()-1)]));
					_v.addAll(ObjectGetter.map(mrp.getG2RV().getRegions(),_r->new Region1D<>(g2conv[t2.getGenePos(_r.getX1()-T1L)],g2conv[t2.getGenePos(_r.getX2()-T1L)])));
					log.debug("will draw to %s count: %d %s\n%s\n",n,r2c.get(e.getKey()),mrp,_v);
					RegionPlot _rp2 = rpp.addRegion(String.format("insert size: ~ %d",mrp.insert_size),null,correct(_v,junc));
					_rp2.setDefaultDecorator(new RegVecInfoDecorator(junc?Color.RED:Color.BLACK,""+r2c.get(e.getKey())));
				}
			}
		}
		// Coverage per combined position; where several gene positions land on one pixel, the last
		// one written wins.
		int[] comb_coverage = new int[ZL1+ZL2];
		for (int i=0;i<g1conv.length;i++) {
			if (g1conv[i]>=0) comb_coverage[g1conv[i]] = di.fri.g1_mapping.getCov(di.fri.cov1,i);
		}
		for (int i=0;i<g2conv.length;i++) {
			if (g2conv[i]>=0) comb_coverage[g2conv[i]] = di.fri.g2_mapping.getCov(di.fri.cov2,i);
		}
		DataPicturePane data = _plot.createDataPane("reads");
		DataPlot dp = data.addData("sample");
		dp.setDenseData(comb_coverage);
		data.getHeader().setMaxValue(NumUtils.maxInt(comb_coverage));
		data.getHeader().setMinValue(NumUtils.minInt(comb_coverage));
		data.update();
		// Scaled pane: sample and control coverage are multiplied by their PosFC norms, which
		// bring each 90th percentile to 1000, so the fixed 0–1200 axis fits both.
		if (ref_map!=null && di.ref_infos.gotRef()) {
			double[] ref_coverage = new double[ZL1+ZL2];
			double[] scaled_coverage = new double[ZL1+ZL2];
			for (int i=0;i<g1conv.length;i++) {
				if (g1conv[i]<0) continue;
				scaled_coverage[g1conv[i]] = di.ref_infos.p1.norm1*di.fri.g1_mapping.getCov(di.fri.cov1,i);
				ref_coverage[g1conv[i]] = di.ref_infos.p1.norm2*di.fri.g1_mapping.getCov(di.ref_infos.refcov1,i);
			}
			for (int i=0;i<g2conv.length;i++) {
				if (g2conv[i]<0) continue;
				scaled_coverage[g2conv[i]] = di.ref_infos.p2.norm1*di.fri.g2_mapping.getCov(di.fri.cov2,i);
				ref_coverage[g2conv[i]] = di.ref_infos.p2.norm2*di.fri.g2_mapping.getCov(di.ref_infos.refcov2,i);
			}
			data = _plot.createDataPane("scaled");
			dp = data.addData("sample");
			dp.setDenseData(scaled_coverage);
			data.getHeader().setMaxValue(1200.0);
			data.getHeader().setMinValue(0.0);
			DataPlot dpref = data.addData("control");
			dpref.setDenseData(ref_coverage);
			data.update();
		}
		_plot.update();
		return _plot.getCombinedImage();
	}
	
	/**
	 * Builds a new DetailInfos, so all BAM reading and split assignment run again for this image.
	 */
	BufferedImage getImage(ChimeraScanGF gf) {
		return getImage(new DetailInfos(gf),null);
	}
	
	/**
	 * A missing file leaves the context unset. Spanning pairs are excluded by the transcriptome
	 * set alone and junction pairs by its union with the genome set; the bits are read ids.
	 */
	void setContext(File f) {
		if (!f.exists()) return;
		context = new BitSetXML(f);
		excluded_spanning = context.getBitSet("transcriptome","mm","3");
		excluded_junctions = SetInfo.union(excluded_spanning,context.getBitSet("genome","mm","3"));
	}
	
	/**
	 * Writes the detail pages for one overview row. These are the gene picture gene_<idx>.jpg, one
	 * split_<idx>.jpg per split, gene_<idx>_main.html with the row's fields and the split table,
	 * and gene_<idx>.html, which frames the main page above the picture. A thumbnail link to the
	 * frame page goes into the overview writer pw.
	 */
	void writeDetailInfos(PrintWriter pw,DataTable dt,ObjectGetter og,File outdir) {
		DetailInfos di = (DetailInfos) og.getInData();
		BufferedImage bim = getImage(di,null);
		File out_genepic = new File(outdir,String.format("gene_%d.jpg",di.idx));
		ImageUtils.saveImage(bim,out_genepic);
		File detail_html = new File(outdir,String.format("gene_%d.html",di.idx));
		File detail_main_html = new File(outdir,String.format("gene_%d_main.html",di.idx));
		PrintWriter detpw = FileUtils.getWriter(detail_main_html);
		DataTable splitdt = DataTable.buildTable(di.splitinfos,
				DataTable.buildHeader("idx",(GFSplitInfo g)->g.idx)
				.add("pred.split",g->""+g.split)
				.add("njuncfrags",g->g.njunctions)
				.add("nspanfrags",g->g.nmates)
				.add("n_cs_juncfrags",g->g.getNumCtxJunctions())
				.add("n_csnspanfrags",g->g.getNumCtxMates())
				.add("g1_pro_gf_frags",g->g.g1_pro_frags)
				.add("g1_contra_gf_frags",g->g.g1_contra_frags)
				.add("g2_pro_gf_frags",g->g.g2_pro_frags)
				.add("g2_contra_gf_frags",g->g.g2_contra_frags)
				.add("g1_split_diff_fc",g->g.lfc1)
				.add("g2_split_diff_fc",g->g.lfc2)
				.add("gf_diff_fc",g->g.minlfc)
				);
		HtmlDataTable hdt = HtmlDataTable.create(splitdt,".",false);
		hdt.writeHead(detpw,outdir,true,true);
		detpw.printf("<h2>%s - %s</h2><ul>",di.ginfo.gn5_symbol,di.ginfo.gn3_symbol);
		detpw.printf("<a href='%s' target='gene_%d_info'> gene view </a>\n",out_genepic.getName(),di.idx);
		Vector<String> fheaders = ObjectGetter.toVector(dt.header.getHeaderNames());
		detpw.printf("<table border=1>");
		// Fields go five per table row, with header cells above value cells; 12 fields give rows
		// of 5, 5 and 2.
		int step = 5;
		for (int i=0;i<fheaders.size();i+=step) {
			detpw.printf("<tr>");
			for (int j=i;j<i+step&&j<fheaders.size();j++) {
				detpw.printf("<th align=center>%s</th>",fheaders.get(j));
			}
			detpw.printf("</tr><tr>");
			for (int j=i;j<i+step&&j<fheaders.size();j++) {
				detpw.printf("<td align=center>%s</td>",dt.header.getHeader(fheaders.get(j)).getFormatted(og));
			}
			detpw.printf("</tr>\n");
		}
		detpw.printf("</table>");
		for (GFSplitInfo gfsi:di.splitinfos) {
			bim = getImage(di,gfsi);
			File out_splitpic = new File(outdir,String.format("split_%d.jpg",gfsi.idx));
			ImageUtils.saveImage(bim,out_splitpic);
		}
		// Split thumbnails use the split's idx from toTable, matching the split_<idx>.jpg files
		// written above.
		hdt.addDetailWriter("pic",(_pw,_dt,_og)->_pw.printf("<a href='split_%d.jpg' target='gene_%d_info'><img src='split_%d.jpg' border='0' width='50' height='50'></a>",_og.getInt("idx"),di.idx,_og.getInt("idx")));
		hdt.writeTable(detpw,true);
		PrintWriter mainpw = FileUtils.getWriter(detail_html);
		mainpw.printf("<html><head><title>%s vs %s </title></head>\n",di.ginfo.gn5_symbol,di.ginfo.gn3_symbol);
		mainpw.printf("<frameset rows='300,*' border='0'>");
		mainpw.printf("<frame name='gene_%d_main' src='%s' scrolling='auto'>\n",di.idx,detail_main_html.getName());
		mainpw.printf("<frame scrolling='auto' name='gene_%d_info' src='%s'></frameset>\n",di.idx,out_genepic.getName());
		mainpw.printf("</html>\n");
		mainpw.close();
		pw.printf("<a href='%s'><img src='%s' border='0' width='50' height='50'></a>",detail_html.getName(),out_genepic.getName());
	}
	
	/**
	 * Prepares a result directory. It sets csdir, loads ctx.xml when no context is set yet and
	 * points at gf.bam and aligned_reads.bam. It then reads the split maps and insert sizes from
	 * countinfos.map, written by the prepare step, and reads the chimera table. A negative limit
	 * keeps all fusions; otherwise only the first limit fusions are kept.
	 */
	Vector<ChimeraScanGF> initDir(File d,int limit) {
		csdir = d;
		if (context==null) setContext(new File(d,"ctx.xml"));
		File bedpe = testbedpe!=null?testbedpe:new File(d,"chimeras.bedpe");
		gf_bam = new File(d,"gf.bam");
		tr_bam = new File(d,"aligned_reads.bam");
		File trcounts =  new File(d,"countinfos.map");
		DB db = DBMaker.newFileDB(trcounts).make();
		tmap1 = db.getHashMap("tf2split1");
		tmap2 = db.getHashMap("tf2split2");
		Map<Integer,Integer> insertsize= db.getHashMap("insertsize");
		insertsize_distrib = NumUtils.getNumInfo(insertsize);
		log.info("insertsize infos: %s",insertsize_distrib);
		Vector<ChimeraScanGF> v = read(bedpe);
		return limit<0?v:VectorUtils.slice(v,0,limit);
	}
	
	/**
	 * Compares the sample coverage of both genes with reference coverage from ref_map. When either
	 * gene has no reference coverage, gotRef is false and nothing else is computed, and
	 * DetailInfos stops there.
	 */
	class RefFCInfo{
		Logger log = LogConfig.getLogger();
		PosFC p1;
		PosFC p2;
		int[] refcov1;
		int[] refcov2;
		
		HashMap<UPair<Integer>,UPair<Double>> split2fcdiffs = new HashMap<UPair<Integer>, UPair<Double>>();
		
		RefFCInfo(ChimeraScanGF gf,GFCondensedTrMapping g1_mapping,GFCondensedTrMapping g2_mapping,int[] cov1,int[] cov2,HashSet<UPair<Integer>> splits) {
			refcov1 = GFCondensedTrMapping.summarize( ref_map.get(gf.gi1.g.id));
			refcov2 = GFCondensedTrMapping.summarize( ref_map.get(gf.gi2.g.id));
			if (!gotRef()) return;
			p1 = new PosFC(cov1,refcov1);
			p2 = new PosFC(cov2,refcov2);
			// For each split, gene 1 is scored on positions up to its split and gene 2 on
			// positions from its split on; null results and negative values become 0.
			for (UPair<Integer> sp:splits) {
				
				int c1 = g1_mapping.getFirstConPos(sp.getFirst(), false);
				int c2 = g2_mapping.getFirstConPos(sp.getSecond(),true);
				log.info("check fc-s for split: %s -> %d, %d",sp,c1,c2);
				Double fc1 = p1.getFCDiff(0, c1);
				Double fc2 = p2.getFCDiff(c2, refcov2.length);
				log.info("fc1 : %s fc2: %s",fc1,fc2);
				UPair<Double> v = UPair.createU(fc1==null?0:Math.max(fc1, 0), fc2==null?0:Math.max(fc2,0));
				split2fcdiffs.put(sp, v);
			}
		}
		
		public boolean gotRef() {return refcov1!=null&&refcov2!=null;}
	}
	
	/**
	 * Weighted mean ratio of sample to reference coverage over positions where both are non-zero,
	 * each weighted by log2 of the larger value. Cov 8 and ref 4 give ratio 2 with weight 3, and a
	 * position whose larger value is 1 adds no weight. With no usable position, fc is 0/0, which
	 * is NaN.
	 */
	class PosFC{
		double weighted_fc = 0;
		double weightsum = 0;
		Vector<Double> fcs = new Vector<Double>();
		Vector<Integer> v1 = new Vector<Integer>();
		Vector<Integer> v2 = new Vector<Integer>();
		double fc=0;
		/**
		 * Default scaling factors, replaced when at least ten positions qualify.
		 */
		double norm1=1;
		double norm2=2;
		int[] cov;
		int[] refcov;
		PosFC(int[] cov,int[] refcov){
			this.cov = cov;
			this.refcov = refcov;
			int L = cov.length;
			for (int i=0;i<L;i++) {
				if (cov[i] == 0 || refcov[i] == 0) continue;
				v1.add(cov[i]);
				v2.add(refcov[i]);
				int maxv = Math.max(cov[i], refcov[i]);
				double fc = cov[i]/(double) refcov[i];
				double weight = NumUtils.logN(maxv, 2);
				fcs.add(fc);
				weighted_fc += fc*weight;
				weightsum +=weight;
			}
			fc = weighted_fc/weightsum;

			if (v1.size()<10) {
				return;
			}
			// The norms map each series' 90th-percentile value to 1000: with 20 values index 18 is
			// used, and a value of 50 there gives norm 20.
			int q90 = (int) (0.9*v1.size());
			Collections.sort(v1);
			Collections.sort(v2);
			norm1= 1000/(double)v1.get(q90);
			norm2= 1000/(double)v2.get(q90);
			log.info("fc: %2.2f norms: %2.2f, %2.2f fc-distrib: %s", fc,norm1,norm2,NumUtils.getNumInfo(fcs));
		}
		
		/**
		 * Splits usable positions into the inclusive range [start,end] and the rest, and returns
		 * log2(in-range ratio / out-of-range ratio); a ratio of 4 inside and 1 outside gives 2.
		 * Returns null when either side's weight sum is below 1.
		 */
		public Double getFCDiff(int start,int end) {
			double fc_inrange=0.0;
			double wsum_inrange=0.0;
			double fc_outrange=0.0;
			double wsum_outrange=0.0;
			int L = cov.length;
			for (int i=0;i<L;i++) {
				if (cov[i] == 0 || refcov[i] == 0) continue;
				int maxv = Math.max(cov[i], refcov[i]);
				double fc = cov[i]/(double) refcov[i];
				double weight = NumUtils.logN(maxv, 2);
				if (i>=start&&i<=end) {
					fc_inrange+=fc*weight;
					wsum_inrange+=weight;
				}
				else {
					fc_outrange+=fc*weight;
					wsum_outrange+=weight;
				}
			}
			if (wsum_inrange<1||wsum_outrange<1) return null;
			double infc = fc_inrange/wsum_inrange;
			double outfc = fc_outrange/wsum_outrange;
			
			double scaled_out =NumUtils.logN((1/infc)*outfc,2); 
			log.info("in-range fc: %2.5f out fc: %2.5f scaled out: %2.2f",infc,outfc,scaled_out);
			return -scaled_out;
			
		}
	}
	
	/**
	 * Collects everything shown for one fusion. The constructor flags biotypes, chromosomes and
	 * annotation-file entries, reads gf.bam for every transcript pair with stored splits, and
	 * gives each read one gene-level split and one placement. It then counts junction and spanning
	 * pairs per split and picks the best-supported candidate as TARGET. Finally it applies
	 * mismatch, insert-size and context filters, counts support and contradiction from
	 * aligned_reads.bam and, when reference coverage exists, adds fold changes and frame flags.
	 */
	class DetailInfos {
		int idx = -1;
		Logger log = LogConfig.getLogger();
		ChimeraScanGF ginfo;
		HashMap<Integer,ReadMappingInfo> read_infos = new HashMap<Integer, ReadMappingInfo>();
		HashMap<Integer,HashSet<UPair<Integer>>> read2splits = new HashMap<Integer, HashSet<UPair<Integer>>>();
		HashSet<Integer> used_reads = new HashSet<Integer>();
		int total_used_reads=0;
		Vector<HashMap<Integer,Vector<Pair<MappedReadPair,TranscriptMapping>>>> mismatch2hits = null;
		HashSet<Transcript> t1set = new HashSet<Transcript>();
		HashSet<Transcript> t2set = new HashSet<Transcript>();
		Vector<TranscriptMapping> candidates = new Vector<TranscriptMapping>();
		Vector<TranscriptMapping> valid_candidates;
		TranscriptMapping TARGET;
		Vector<Pair<UPair<Integer>, UPair<Integer>>> gf_sorted;
		HashMap<UPair<Integer>,Integer> gf2mates = new HashMap<UPair<Integer>, Integer>();
		HashMap<UPair<Integer>,Integer> gf2junctions= new HashMap<UPair<Integer>, Integer>();
		HashMap<UPair<Integer>,UPair<Integer>> gf2info = new HashMap<UPair<Integer>, UPair<Integer>>();
		HashMap<UPair<Integer>,HashSet<MappedReadPair>> split2reads = new HashMap<UPair<Integer>, HashSet<MappedReadPair>>();
		HashSet<Integer> ex1ends = new HashSet<Integer>();
		HashSet<Integer> ex2starts = new HashSet<Integer>();
		HashSet<String> g_annot_flags = new HashSet<String>();
		Vector<String> annot_flags = new Vector<String>();
		HashMap<UPair<Integer>,Integer> split2exon_boundary_info = new HashMap<UPair<Integer>, Integer>();
		int n_recurrence = 1;
		FusionReadInfos fri;
		RefFCInfo ref_infos;
		Vector<GFSplitInfo> splitinfos = new Vector<ChimeraScanReader.GFSplitInfo>();
		GFSplitInfo TARGETSPLIT = null;
		
		/**
		 * Adds the flag when any value contains the lowercase key, so a biotype "lincRNA" matches
		 * both "linc" and "rna" and yields both flags.
		 */
		void add_annot(HashSet<String> s,String tocheck,TYPE_ANNOTS an) {
			if (ObjectGetter.filter(s,_bt->_bt.toLowerCase().indexOf(tocheck)>=0).size()==0) return;
			annot_flags.add(an.name);
		}
		
		public DetailInfos(ChimeraScanGF gf) {
			this.ginfo = gf;
			mismatch2hits = ObjectGetter.mapIndex(2*max_mm+1,_i->new HashMap<Integer, Vector<Pair<MappedReadPair,TranscriptMapping>>>());
			HashSet<String> biotypes = ObjectGetter.mapToSet(ObjectGetter.toVector(gf.gi1.g,gf.gi2.g),_g->_g.biotype);
			HashSet<String> chrs = ObjectGetter.mapToSet(ObjectGetter.toVector(gf.gi1.g,gf.gi2.g),_g->_g.chr);
			// Counts as protein coding only when both genes share the single biotype
			// protein_coding.
			boolean prot_coding = biotypes.size()==1 && ObjectGetter.first(biotypes).equals("protein_coding");
			if (prot_coding)  annot_flags.add(TYPE_ANNOTS.PROTEIN_CODING.name);
			add_annot(biotypes,"pseudo",TYPE_ANNOTS.PSEUDOGENE);
			add_annot(biotypes,"rna",TYPE_ANNOTS.RNA);
			add_annot(biotypes,"rrna",TYPE_ANNOTS.RRNA);
			add_annot(biotypes,"linc",TYPE_ANNOTS.LINC_RNA);
			add_annot(biotypes,"mirna",TYPE_ANNOTS.MI_RNA);
			
			// Flags the fusion when either chromosome name contains "mt" in lower case.
			add_annot(chrs,"mt",TYPE_ANNOTS.MITOCHONDRIAL);
			if (gfannot!=null)  {
				HashSet<String> aflags = gfannot.getFlags(gf.gn_5end, gf.gn_3end);
				if (aflags!=null) {
					g_annot_flags.addAll(aflags);
					annot_flags.addAll(aflags);
					// Annotation flags are sorted here; frame flags added later are appended
					// unsorted.
					Collections.sort(annot_flags);
				}
			}
			Vector<UPair<TranscriptInfo>> v = new Vector<UPair<TranscriptInfo>>();
			log.info("trinfos: %s vs %s",gf.gi1.tr2pos,gf.gi2.tr2pos);

			// Only transcript pairs whose splits were stored by the prepare step are examined.
			for (TranscriptInfo t1:gf.gi1.tr2pos) {
				for (TranscriptInfo t2:gf.gi2.tr2pos) {
					String k = t1.t.id+"."+t2.t.id;
					Integer T1SPLIT =  tmap1.get(k);
					Integer T2SPLIT =  tmap2.get(k);
					if (T1SPLIT==null||T2SPLIT==null) {
						continue;
					}
					log.trace("will add : %s",k);
					v.add(UPair.createU(t1, t2));
				}
			}
			for (UPair<TranscriptInfo> u:v) {
				// Each pair reads its gf.bam reads and adds their mappings to read_infos. That map
				// is shared across pairs, so one read id collects placements from all of them.
				TranscriptPairInfo tpi  = new TranscriptPairInfo(gf,u.getFirst(), u.getSecond(), read_infos);
				
				candidates.add(tpi.tm);
			}
			log.info("got %d read infos\n",read_infos.size());
			ObjectGetter.apply(read_infos.values(),_ri->_ri.compile1());
			log.info("after compile1 got %d uniq pos reads, %d uniq gfpos reads\n",ObjectGetter.filter(read_infos.values(),_ri->_ri.best_mm.size()==1).size(),ObjectGetter.filter(read_infos.values(),_ri->_ri.best_mm_gfs.size()==1).size());
			HashMap<UPair<Integer>,Integer> gf2count = new HashMap<UPair<Integer>, Integer>();
			// Counts, for each gene-level split, how many reads list it among their
			// lowest-mismatch splits.
			ObjectGetter.apply(read_infos.values(),_ri->ObjectGetter.apply(_ri.best_mm_gfs,_gf->MapBuilder.update(gf2count, _gf)));
			Vector<Pair<Integer,UPair<Integer>>> grv = Pair.convert_reverse_sorted(gf2count,false);
			log.debug("gsplit infos: %s\n",grv);
			// Splits are offered in the order given by convert_reverse_sorted. setSplit keeps only
			// its first call, so each read takes the earliest split in that order that it
			// supports. Every read gets a split, because each of its best splits is in gf2count.
			for (Pair<Integer,UPair<Integer>> egf:grv)
			{
				ObjectGetter.apply(ObjectGetter.filter(read_infos.values(),_ri->_ri.best_mm_gfs.contains(egf.getSecond())),_ri->_ri.setSplit(egf.getSecond()));
			}
			log.debug("after compile2 got %d uniq pos reads, %d diff gf\n",ObjectGetter.filter(read_infos.values(),_ri->_ri.gf_split_mappings.size()==1).size(),ObjectGetter.mapToSet(read_infos.values(),_ri->_ri.gf_split).size());
			HashMap<TranscriptMapping,Integer> tpair2count = new HashMap<TranscriptMapping, Integer>();
			for (ReadMappingInfo rmi:read_infos.values())  {
				if (rmi.transcripts==null) continue;
				ObjectGetter.apply(rmi.transcripts,_t->MapBuilder.update(tpair2count,_t.parent));
			}
			// Reads with several gene-level placements for their split are resolved by compile2,
			// using the median insert size and how many reads each transcript pair holds.
			Vector<ReadMappingInfo> nonuniqs = ObjectGetter.filter(read_infos.values(),_ri->_ri.gf_split_mappings.size()>1); 
			ObjectGetter.apply(nonuniqs,_rmi->_rmi.compile2(insertsize_distrib.median.intValue(),tpair2count));
			ObjectGetter.apply(read_infos.values(),_ri->ObjectGetter.apply(_ri.transcripts,_t->t1set.add(annot.getTranscript(_t.parent.t1_id))));
			ObjectGetter.apply(read_infos.values(),_ri->ObjectGetter.apply(_ri.transcripts,_t->t2set.add(annot.getTranscript(_t.parent.t2_id))));
			log.info("%s, %s after compile3 trmapping distrib %sf\n%d t1, %d t2\n",
					ginfo.gn5_symbol,ginfo.gn3_symbol,NumUtils.getNumInfo(read_infos.values(),_ri->_ri.transcripts.size()),t1set.size(),t2set.size());

			// All counters start at zero for every split, so the updates below and gf2info.get
			// always find an entry.
			ObjectGetter.apply(gf2count.keySet(),_gf->{gf2mates.put(_gf,0);gf2junctions.put(_gf,0);gf2info.put(_gf,UPair.createU(0, 0)); });
			for (ReadMappingInfo rmi:read_infos.values())  {
				if (rmi.read == null) continue;
				// Only each read's chosen representative is added to its mapping's junction or
				// spanning list, so a read counts once per fusion.
				rmi.read.parent.addMapping(rmi.read);
				HashMap<UPair<Integer>,Integer> target = rmi.read.splitted?gf2junctions:gf2mates;
				MapBuilder.update(target, rmi.gf_split);
				MapBuilder.update(split2reads, rmi.gf_split, rmi.read);
				// gf2info holds (junction pairs, spanning pairs) per split.
				UPair<Integer> info = gf2info.get(rmi.gf_split);
				if (rmi.read.splitted) 
				{
					info.setFirst(1+info.getFirst());
				}
				else {
					info.setSecond(1+info.getSecond());
				}
			}
			// Splits are sorted by their count pair and then reversed, and the top entry is taken
			// as best. An empty list ends the constructor, and getDetailInfo then returns null.
			gf_sorted = ObjectGetter.map( gf2info.entrySet(),_e->Pair.create(_e.getValue(),_e.getKey()));
			if (gf_sorted.size()==0) return;
			Collections.sort(gf_sorted);
			Collections.reverse(gf_sorted);
			log.debug("best gf sorted: %s\n",gf_sorted.get(0));
			Vector<TranscriptMapping> bestcands = ObjectGetter.filter(candidates,_c->_c.gene_splits.equals(gf_sorted.get(0).getSecond()));
			// Among the candidates at the top split, TARGET is the first after sorting by junction
			// count times spanning count.
			NumUtils.sort(bestcands,_tm->_tm.junction_mates.size()*_tm.spanning_mates.size(),true);
			TARGET = bestcands.get(0);
			log.debug("best candidates: %d: %s\n",bestcands.size(),ObjectGetter.map(bestcands,c->Pair.create(c.junction_mates.size(),c.spanning_mates.size())));
			// Exon end+1 and exon start positions mark boundaries. A gene-1 split at an exon end+1
			// scores 1, a gene-2 split at an exon start scores 2, and both together score 3.
			ObjectGetter.apply(t1set,t->ex1ends.addAll(ObjectGetter.map(t.getExons(),_e->_e.end+1)));
			ObjectGetter.apply(t2set,t->ex2starts.addAll(ObjectGetter.map(t.getExons(),_e->_e.start)));
			// The insert window is exclusive, so median 300 and SD 50 accept sizes 201 to 399.
			final int MINIS = (int) (insertsize_distrib.median-2*insertsize_distrib.SD);
			final int MAXIS = (int) (insertsize_distrib.median+2*insertsize_distrib.SD);
			ObjectGetter.Filterer<MappedReadPair> mm_filterer = _mr->_mr.fw_num_mm<=max_mm&&_mr.rw_num_mm<=max_mm&&_mr.insert_size<MAXIS&&_mr.insert_size>MINIS;
			for (TranscriptMapping tm:candidates) {
				tm.at_exon_boundary+=ex1ends.contains(tm.gene_splits.getFirst())?1:0;
				tm.at_exon_boundary+=ex2starts.contains(tm.gene_splits.getSecond())?2:0;
				tm.context_filtered_junction_mates = ObjectGetter.filter(tm.junction_mates,mm_filterer);
				tm.context_filtered_spanning_mates = ObjectGetter.filter(tm.spanning_mates,mm_filterer);
				// Context filters also drop pairs whose read id is set in the excluded bit sets.
				if (context==null) continue;
				tm.context_filtered_junction_mates = ObjectGetter.filter(tm.context_filtered_junction_mates,_mr->!excluded_junctions.get(_mr.rid));
				tm.context_filtered_spanning_mates = ObjectGetter.filter(tm.context_filtered_spanning_mates,_mr->!excluded_spanning.get(_mr.rid));
			}
			for (UPair<Integer> gfsplit:ObjectGetter.map(gf_sorted,_gf->_gf.getSecond())) {
				int val = ex1ends.contains(gfsplit.getFirst())?1:0;
				val+=ex2starts.contains(gfsplit.getSecond())?2:0;
				split2exon_boundary_info.put(gfsplit, val);
			}
			HashSet<UPair<Integer>> splits = ObjectGetter.mapToSet(gf_sorted,_p->_p.getSecond());
			fri= new FusionReadInfos(gf.gi1.g,gf.gi2.g,splits);
			HashMap<UPair<Integer>,GFSplitInfo> sp2info = new HashMap<UPair<Integer>, ChimeraScanReader.GFSplitInfo>();
			// One split info per split that has at least one candidate mapping. Pro and contra
			// counts come from FusionReadInfos, with missing entries read as 0.
			for (UPair<Integer> gfsplit:splits) { 
				GFSplitInfo gfsi = new GFSplitInfo();
				gfsi.parent = this;
				gfsi.trmappings = ObjectGetter.filterToSet(candidates,_tr->_tr.gene_splits.equals(gfsplit));
				if (gfsi.trmappings.size()==0) {
					continue;
				}
				gfsi.split = gfsplit;
				splitinfos.add(gfsi);
				sp2info.put(gfsplit, gfsi);
				gfsi.nmates = gf2mates.get(gfsplit);
				gfsi.njunctions = gf2junctions.get(gfsplit);
				gfsi.reads =  split2reads.get(gfsplit);
				gfsi.exon_bondary_info= split2exon_boundary_info.get(gfsplit);
				gfsi.g1_contra_frags = n2n(fri.g1split2num_contra_reads.get(gfsi.split.getFirst()));
				gfsi.g1_pro_frags= n2n(fri.g1split2num_supporting_reads.get(gfsi.split.getFirst()));
				gfsi.g2_contra_frags = n2n(fri.g2split2num_contra_reads.get(gfsi.split.getSecond()));
				gfsi.g2_pro_frags= n2n(fri.g2split2num_supporting_reads.get(gfsi.split.getSecond()));
				if (TARGET.gene_splits.equals(gfsplit)) TARGETSPLIT = gfsi;
			}
			// Fold changes and frame flags need reference coverage for both genes.
			if (ref_map == null) {return;}
			ref_infos = new RefFCInfo(gf,fri.g1_mapping,fri.g2_mapping,fri.cov1,fri.cov2,splits);
			if (!ref_infos.gotRef()) return;
			HashSet<String> frame_annots = new HashSet<String>();
			for (UPair<Integer> sp:splits) { 
				GFSplitInfo gsi = sp2info.get(sp);
				UPair<Double> lfc = ref_infos.split2fcdiffs.get(sp);
				gsi.lfc1 = lfc.getFirst();
				gsi.lfc2 = lfc.getSecond();
				gsi.minlfc = Math.min(lfc.getFirst(),lfc.getSecond());
				if (prot_coding) {
					for (TranscriptMapping tm:gsi.trmappings) {
						Transcript t1 = gf.gi1.g.transcripts.get(tm.t1_id);
						Transcript t2 = gf.gi2.g.transcripts.get(tm.t2_id);
						if (t1.protein == null||t2.protein==null) continue;
						// Frame of each split relative to the coding start: t1 split 110 with
						// start 50 gives 0, and t2 split 75 with start 20 gives 1, so the pair is
						// marked frameshift.
						int frame1 = (tm.t1_split-t1.protein.transl_start)%3;
						int frame2 = (tm.t2_split-t2.protein.transl_start)%3;
						// A split with several mappings can carry both the frameshift and the
						// noframeshift flag.
						frame_annots.add(frame1==frame2?TYPE_ANNOTS.NOFRAMESHIFT.name:TYPE_ANNOTS.FRAMESHIFT.name);
						gsi.flags.add(frame1==frame2?TYPE_ANNOTS.NOFRAMESHIFT.name:TYPE_ANNOTS.FRAMESHIFT.name);
					}
				}
			}
			annot_flags.addAll(frame_annots);
			log.info("%s, %s flags: %s",gf.gi1.g.id,gf.gi2.g.id,annot_flags);
		}
	}
	
	/**
	 * Per-split summary for one fusion; DetailInfos fills the counts and toTable fills idx.
	 */
	class GFSplitInfo{
		int idx=-1;
		DetailInfos parent;
		UPair<Integer> split;
		HashSet<TranscriptMapping> trmappings;
		HashSet<MappedReadPair> reads;
		int n_recurrence=1;
		int nmates=0;
		int njunctions=0;
		int exon_bondary_info=0;
		int g1_pro_frags=0;
		int g1_contra_frags=0;
		int g2_pro_frags=0;
		int g2_contra_frags=0;
		double lfc1;
		double lfc2;
		double minlfc;
		HashSet<String> flags = new HashSet<String>();
		/**
		 * Without context, the stored count is returned. Otherwise the spanning reads of this
		 * split are recounted, leaving out read ids set in the transcriptome bit set.
		 */
		public int getNumCtxMates() {
			return context == null?nmates:ObjectGetter.filter(reads,_mr->!_mr.splitted&&!excluded_spanning.get(_mr.rid)).size();
		}
		
		/**
		 * Same for junction reads, using the union of both bit sets.
		 */
		public int getNumCtxJunctions() {
			return context == null?njunctions:ObjectGetter.filter(reads,_mr->_mr.splitted&&!excluded_junctions.get(_mr.rid)).size();
		}
	}
	
	/**
	 * Treats a missing map entry as 0.
	 */
	static int n2n(Integer v) {return v==null?0:v;}

	/**
	 * Counts, for each split, how many read pairs from aligned_reads.bam lie wholly on the
	 * expected side of it and how many cross it or lie beyond, and builds condensed coverage for
	 * both genes. Pairs come from every transcript of each gene. A read id is used only once
	 * across both genes, on the first transcript where both its records are seen.
	 */
	class FusionReadInfos{
		int[] cov1;
		int[] cov2;
		GFCondensedTrMapping g1_mapping;
		GFCondensedTrMapping g2_mapping;
		HashMap<Integer,Integer> g1split2num_supporting_reads = new HashMap<Integer, Integer>();
		HashMap<Integer,Integer> g1split2num_contra_reads = new HashMap<Integer, Integer>();
		HashMap<Integer,Integer> g2split2num_supporting_reads = new HashMap<Integer, Integer>();
		HashMap<Integer,Integer> g2split2num_contra_reads = new HashMap<Integer, Integer>();
		FusionReadInfos(Gene g1,Gene g2,HashSet<UPair<Integer>> splits) {
			HashSet<Integer> g1splits = ObjectGetter.mapToSet( splits,_s->_s.getFirst());
			HashSet<Integer> g2splits = ObjectGetter.mapToSet( splits,_s->_s.getSecond());
			// Same median ± 2 SD window as in DetailInfos, handed to getMerged, which can reject a
			// pair by returning null.
			final int min_insert = insertsize_distrib.median-(int)(2*insertsize_distrib.SD);
			final int max_insert = insertsize_distrib.median+(int)(2*insertsize_distrib.SD);
			g1_mapping = new GFCondensedTrMapping(g1);
			g2_mapping = new GFCondensedTrMapping(g2);
			cov1 =g1_mapping.initCoverageMap();
			cov2 =g2_mapping.initCoverageMap();
			HashSet<Integer> used_reads = new HashSet<Integer>();
			for (int i=0;i<2;i++) {
				int[] cov = i==0?cov1:cov2;
				Gene g = i==0?g1:g2;
				GFCondensedTrMapping cmt = i==0?g1_mapping:g2_mapping;
				HashSet<Integer> target_splits = i==0?g1splits:g2splits;
				HashMap<Integer,Integer> pro_counts =i==0?g1split2num_supporting_reads:g2split2num_supporting_reads;
				HashMap<Integer,Integer> contra_counts = i==0?g1split2num_contra_reads:g2split2num_contra_reads; 
				for (Transcript t:g.transcripts.values()) {
					String k = CHIMERSCAN_TRANSCRIPT_PREFIX+t.id;
					Iterator<SAMRecord> it = BAMHandler.getReads(tr_bam, k, 0, t.getLength());
					HashMap<Integer,SAMRecord> open = new HashMap<Integer, SAMRecord>();
					while (it.hasNext()) {
						SAMRecord s = it.next();
						int rid = Integer.parseInt(s.getReadName());
						if (used_reads.contains(rid)) continue;
						SAMRecord mate = open.get(rid);
						if (mate==null) {open.put(rid, s);continue;}
						open.remove(rid);
						used_reads.add(rid);
						RegionVector rv=cmt.getMerged(t,s,mate,min_insert,max_insert);
						if (rv == null) continue;
						RegionVector mrv = new RegionVector(t.getGeneRegions(rv.getX1(),rv.getX2()),true);
						for (int sp:target_splits) {
							// Gene 1 support needs the pair to end before the split, and gene 2
							// support needs it to start after the split. With gene-1 split 5000, a
							// pair at 4200–4700 is pro and one at 4800–5200 is contra.
							boolean ok = i==0?mrv.getX2()<sp:mrv.getX1()>sp;
							HashMap<Integer,Integer> toup = ok ?pro_counts:contra_counts;
							MapBuilder.update(toup, sp);
						}
						cmt.update(cov,t,rv);
					}
				}
			}
			g1_mapping.summarize(cov1);
			g2_mapping.summarize(cov2);
			System.out.printf("g1 %s pro: %s contra: %s g2: %s pro: %s contra: %s\n",
					g1.id,
					g1split2num_supporting_reads,
					g1split2num_contra_reads,
					g2.id,
					g2split2num_supporting_reads,
					g2split2num_contra_reads);
		}
	}
	
	/**
	 * Reads the gf.bam pairs stored under reference "t1.t2", turns them into MappedReadPair
	 * objects on a new TranscriptMapping and adds them to the shared read_infos. The gene splits
	 * are the gene position after the last kept t1 base and the gene position of the first kept t2
	 * base. With T1SPLIT 800, the first is the gene position of t1 base 799 plus one.
	 */
	class TranscriptPairInfo{
		Logger log = LogConfig.getLogger();
		String t1;
		String t2;
		TranscriptMapping tm;
		public TranscriptPairInfo(ChimeraScanGF parent,TranscriptInfo t1,TranscriptInfo t2,HashMap<Integer,ReadMappingInfo> read_infos) {
			final int T1L= t1.t.getLength();
			final int G1L = t1.t.parentGene.length;
			final int T2L= t2.t.getLength();
			String k = t1.t.id+"."+t2.t.id;
			Integer T1SPLIT =  tmap1.get(k);
			Integer T2SPLIT =  tmap2.get(k);
			Iterator<SAMRecord> it = null;
			try {
				// The query covers the whole concatenated reference; an index error is logged with
				// the key and lengths and then rethrown.
				it = BAMHandler.getReads(gf_bam, k, 0, T1L+T2L);
			}catch(ArrayIndexOutOfBoundsException aie) {
				log.error("error at querying key %s (lenght %d + %d = %d) for %s, %s\n%s\n",k,T1L,T2L,(T1L+T2L),parent.gn5_symbol,parent.gn3_symbol,ExceptionManager.getStackTrace(aie));
				throw aie;
			}
			log.trace("next t-fus : %s, %s %d(%d) %d(%d)\n",t1.t.id,t2.t.id,T1SPLIT,T1L,T2SPLIT,T2L);
			int g1split = t1.t.getGenePos(T1SPLIT-1)+1;
			int g2split = t2.t.getGenePos(T2SPLIT);
			log.trace("g1pos: %d g2pos: %d\n",g1split,g2split);
			tm = new TranscriptMapping(t1.t.id,t2.t.id,T1L,T2L,T1SPLIT,T2SPLIT);
			tm.gene_splits = UPair.createU(g1split, g2split);
			tm.parent = parent;
			
			HashMap<Integer,SAMRecord> open = new HashMap<Integer, SAMRecord>();
			while (it.hasNext()) {
				SAMRecord sr  =it.next();
				int rid = Integer.parseInt(sr.getReadName());
				SAMRecord mate = open.get(rid);
				// Records pair by read id; the second record seen completes the pair, and the
				// first-of-pair flag picks the fw mate.
				if (mate==null) {open.put(rid, sr);continue;}
				SAMRecord fw = sr.getFirstOfPairFlag()?sr:mate;
				SAMRecord rw = sr.getFirstOfPairFlag()?mate:sr;
				log.debug("READ SAMRECORD for %s %d: fw: %s rw: %s",k,rid,ChimeraScanReader.toRV(fw),ChimeraScanReader.toRV(rw));
				// Pairs with a mate over max_mm mismatches give null and are dropped.
				MappedReadPair mr = tm.createMapping(rid,fw,rw,max_mm);
				if (mr==null ) continue;

				ReadMappingInfo rmi = read_infos.get(rid);
				if (rmi==null) {read_infos.put(rid, rmi = new ReadMappingInfo(rid));}
				rmi.add(mr);
			}
		}		
	}
	
	/**
	 * Draws the region blocks, then a count label in black just right of the first block, sized to
	 * the row height minus 2. Returns the box from the first block's left edge to the last block's
	 * right edge. Needs at least one rectangle.
	 */
	public static class RegVecInfoDecorator extends RegionPlot.RegionDecorator{
		String info;
		Color color;
		public RegVecInfoDecorator(Color c,String info) {
			super(c,true);
			this.color=c;
			this.info = info;
		}

		public Rectangle drawRegions(DGraphics g2,int y_shift,Vector<Rectangle> multi_regions) {
		    super.drawRegions(g2,y_shift,multi_regions);
		    int N = multi_regions.size()-1;
		    int x = (int) multi_regions.get(0).getX();
		    int y = y_shift+ (int) multi_regions.get(0).getY();
		    int height = (int) multi_regions.get(0).getHeight();
		    int x2 = (int) multi_regions.get(N).getX()+multi_regions.get(N).width;
		    int width = x2-x;
		    int fontheight = height-2;
		    g2.setFont("monospaced", fontheight);
		    Rectangle longest = null;
		    int maxw = 0;
		    Integer w = 2+(int) multi_regions.get(0).getWidth();
		    g2.setColor(Color.BLACK);
		    g2.drawString(info,x+w,y+height);
		    return new Rectangle(x,y,width,height);
		}
		
	}
	
	/**
	 * Gathers all candidate placements of one read id, grouped first by total mismatches and then
	 * by gene-level region pair. DetailInfos runs compile1, setSplit and compile2 in that order,
	 * narrowing them to one gene split and one representative pair in read.
	 */
	static class ReadMappingInfo{
		int rid;
		HashMap<Integer,HashMap<UPair<RegionVector>, Vector<MappedReadPair>>> mm2mapping = new HashMap<Integer,HashMap<UPair<RegionVector>, Vector<MappedReadPair>>>();
		HashMap<UPair<RegionVector>, Vector<MappedReadPair>> best_mm = null;
		HashSet<UPair<Integer>> best_mm_gfs = null;
		UPair<Integer> gf_split;
		HashMap<UPair<RegionVector>, Vector<MappedReadPair>> gf_split_mappings = null;
		UPair<RegionVector> gf_mapping;
		Vector<MappedReadPair> transcripts;
		MappedReadPair read =null;
		public ReadMappingInfo(int rid) {
			this.rid = rid;
		}
		
		void add(MappedReadPair mr) {
			int mm = mr.fw_num_mm+mr.rw_num_mm;
			UPair<RegionVector> gv = UPair.createU(mr.gene_fw_mate, mr.gene_rw_mate);
			HashMap<UPair<RegionVector>, Vector<MappedReadPair>> m = mm2mapping.get(mm);
			if (m==null ) mm2mapping.put(mm,m=new HashMap<UPair<RegionVector>, Vector<MappedReadPair>>());
			MapBuilder.updateV(m, gv, mr);
		}
		
		/**
		 * Keeps the lowest-mismatch group (totals 0 and 2 keep 0) along with the gene splits of
		 * its transcript pairs; a second call does nothing.
		 */
		void compile1() {
			if (best_mm!=null) return;
			final int minmm = NumUtils.min(mm2mapping.keySet());
			best_mm = mm2mapping.get(minmm);
			best_mm_gfs = new HashSet<UPair<Integer>>();
			for (Vector<MappedReadPair> vm:best_mm.values()) {
				ObjectGetter.apply(vm, _mr->best_mm_gfs.add(_mr.parent.gene_splits));
			}
		}
		
		/**
		 * Only the first call sets the split. Placements in the best group are kept if their
		 * transcript pair has this split. With exactly one such placement, its pairs and first
		 * pair become the choice; otherwise compile2 decides.
		 */
		void setSplit(UPair<Integer> gf_split) {
			if (this.gf_split!=null) return;
			this.gf_split = gf_split;
			gf_split_mappings = new HashMap<UPair<RegionVector>, Vector<MappedReadPair>> ();
			
			for (Map.Entry<UPair<RegionVector>, Vector<MappedReadPair>> e:best_mm.entrySet()) {
				Vector<MappedReadPair> fv = ObjectGetter.filter(e.getValue(), _mr->_mr.parent.gene_splits.equals(gf_split));
				if (fv.size()==0) continue;
				gf_split_mappings.put(e.getKey(),fv);
			}
			if (gf_split_mappings.size()!=1) return;
			gf_mapping = ObjectGetter.first(gf_split_mappings.keySet());
			transcripts= ObjectGetter.first(gf_split_mappings.values());
			read = ObjectGetter.first(transcripts);
		}
		
		/**
		 * Chooses among several placements. It first keeps those whose insert size is closest to
		 * the median: with median 300, sizes 280, 330 and 320 keep 280 and 320. It then takes the
		 * one whose transcript pair has the largest count, and that placement's pairs and first
		 * pair become the choice.
		 */
		void compile2(final int insertsize,HashMap<TranscriptMapping,Integer> counts) {
			Vector<MappedReadPair> v = new Vector<MappedReadPair>();
			ObjectGetter.apply(gf_split_mappings.values(),_v->v.addAll(_v));
			int mindiff = NumUtils.min(v,_mr->Math.abs(_mr.insert_size-insertsize));
			Vector<MappedReadPair> v2 = ObjectGetter.filter(v,_mr->mindiff==Math.abs(_mr.insert_size-insertsize));
			Pair<Integer,MappedReadPair> p = NumUtils.maxObj(v2,_mr->counts.get(_mr.parent));
			gf_mapping = UPair.createU(p.getSecond().gene_fw_mate, p.getSecond().gene_rw_mate);
			transcripts = gf_split_mappings.get(gf_mapping);
			read = ObjectGetter.first(transcripts);
		}
		
	}
	
	/**
	 * Writes chosen pairs to a BAM whose header lists one reference per transcript pair "t1.t2",
	 * with length t1 plus t2. Records are written in the order add is called.
	 */
	public class BAMWriter{
		HashMap<String,Integer> trpair2length = new HashMap<String, Integer>();
		BAMFileWriter bfw = null;
		SAMFileHeader header = new SAMFileHeader();
		public  BAMWriter(File outf,Vector<ChimeraScanGF> mates) {
			
			bfw = new BAMFileWriter(outf);
		
			for (ChimeraScanGF csg:mates) {
				for (TranscriptInfo t1:csg.gi1.tr2pos) {
					int t1l = t1.t.getLength();
					for (TranscriptInfo t2:csg.gi2.tr2pos) {
						int t2l = t2.t.getLength();
						String k = t1.t.id+"."+t2.t.id;
						trpair2length.put(k, t1l+t2l);
					}
				}
			}
			for (Map.Entry<String,Integer> e:trpair2length.entrySet()) {
				header.addSequence(new SAMSequenceRecord(e.getKey(),e.getValue()));
			}
			bfw.setHeader(header);
		}
		
		public void close() {bfw.close();}
		
		/**
		 * Both records of a pair are written back to back.
		 */
		public void add(int rid,String t1_id,String t2_id, MappedReadPair mr) {
			UPair<SAMRecord> up = ChimeraScanReader.this.toRecords(header,rid,t1_id,t2_id,mr);
			SAMRecord fw = up.getFirst();
			SAMRecord rw = up.getSecond();
			bfw.addAlignment(fw);
			bfw.addAlignment(rw);
		}
		
	}
	/**
	 * One candidate fusion of two transcripts on a concatenated axis: t1 positions stay as they
	 * are and t2 position p becomes t1_length+p. The kept part is t1[0,t1_split) followed by t2
	 * from t2_split. Only the sequence constructor sets concat_seq, which addMapping(String[])
	 * needs for mismatch counting.
	 */
	public static class TranscriptMapping{
		Logger log = LogConfig.getLogger();
		ChimeraScanGF parent;
		String t1_id;
		String t2_id;
		UPair<Integer> gene_splits;
		int t1_split;
		int t2_split;
		int t1_length;
		int t2_length;
		String concat_seq;
		public Vector<MappedReadPair> junction_mates = new Vector<MappedReadPair>();
		public Vector<MappedReadPair> spanning_mates = new Vector<MappedReadPair>();
		public Vector<MappedReadPair> context_filtered_junction_mates = new Vector<MappedReadPair>();
		public Vector<MappedReadPair> context_filtered_spanning_mates = new Vector<MappedReadPair>();
		public double gf_local_fc=0;
		boolean nosave=false;
		int at_exon_boundary = 0;
		public TranscriptMapping(String t1_id,String t2_id,String t1_seq,String t2_seq,int t1_split,int t2_split,boolean no_save) {
			this.t1_id = t1_id;
			this.t2_id = t2_id;
			concat_seq = t1_seq+t2_seq;
			this.t1_split = t1_split;
			this.t2_split = t2_split;
			t1_length = t1_seq.length();
			t2_length = t2_seq.length();
			this.nosave = no_save;
		}
		
		public TranscriptMapping(String t1_id,String t2_id,int t1length,int t2length,int t1_split,int t2_split) {
			this.t1_id = t1_id;
			this.t2_id = t2_id;
			concat_seq = null;
			this.t1_split = t1_split;
			this.t2_split = t2_split;
			t1_length = t1length;
			t2_length = t2length;
		}
		
		public Vector<MappedReadPair> getSplitReads(int max_mm,int min_region_size) {
			return getSplitReads(max_mm,ChimeraScanReader.NO_CLIPPING,ChimeraScanReader.NO_CLIPPING,min_region_size);
		}
		
		/**
		 * Junction pairs with at most max_mm mismatches per mate and no block shorter than
		 * min_region_size; a value of 5 drops pairs that have a 4-base block.
		 */
		public Vector<MappedReadPair> getSplitReads(int max_mm,UPair<Integer> fw_clipping,UPair<Integer> rw_clipping, int min_region_size) {
			return ObjectGetter.filter(junction_mates, mrp->mrp.fw_num_mm<=max_mm && mrp.rw_num_mm<=max_mm && mrp.min_regsize>= min_region_size);
		}
		
		public int getNumSplitReads(int max_mm,int min_region_size) {
			return getSplitReads(max_mm,ChimeraScanReader.NO_CLIPPING,ChimeraScanReader.NO_CLIPPING,min_region_size).size();
		}
		
		public Vector<MappedReadPair> getMateReads(int max_mm) {
			return getMateReads(max_mm,ChimeraScanReader.NO_CLIPPING,ChimeraScanReader.NO_CLIPPING);
		}
		
		/**
		 * Spanning pairs filtered by mismatch positions inside the clipping windows, as counted by
		 * MappedReadPair.getNumMismatches.
		 */
		public Vector<MappedReadPair> getMateReads(int max_mm,UPair<Integer> fw_clipping,UPair<Integer> rw_clipping) {
			return MappedReadPair.filter(spanning_mates, max_mm, fw_clipping, rw_clipping);
		}
		
		public int getNumMateReads(int max_mm,UPair<Integer> fw_clipping,UPair<Integer> rw_clipping) {			
			return getMateReads(max_mm,fw_clipping,rw_clipping).size();
		}
		
		public int getNumMateReads(int max_mm) {			
			return getMateReads(max_mm,ChimeraScanReader.NO_CLIPPING,ChimeraScanReader.NO_CLIPPING).size();
		}
		
		/**
		 * Summary with counts at up to 3 mismatches; the last count keeps only junction pairs
		 * whose blocks are all at least 5 long.
		 */
		public String toString() {return String.format("%s[%d-%d]%s %d junc, %d spanning, <=3mm %d/%d <3mm junctions with >=5 blocks: %d",t1_id,t1_split,t2_split,t2_id,junction_mates.size(),spanning_mates.size(),getNumMateReads(3),getNumSplitReads(3,0),getNumSplitReads(3,5));}
		MappedReadPair addMapping(String info) {return addMapping(RISP.split(info));}
		/**
		 * Block starts are taken as stored, matching toRecords, which writes region starts
		 * unchanged.
		 */
		RegionVector toRV(SAMRecord sr) {
			RegionVector rv = new RegionVector();
			for (AlignmentBlock ab:sr.getAlignmentBlocks()) {
				int start = ab.getReferenceStart();
				int end  = start+ab.getLength();
				rv.addRegion(start, end);
			}
			return rv;
		}
		/**
		 * Builds a pair from gf.bam records. NM must be present on both, as toRecords writes it,
		 * and a mate above max_mismatch gives null. Insert size counts the bases from fw start to
		 * the t1 split plus those from the t2 split to the rw end: t1_split 800, fw start 700,
		 * t1_length 1000, t2_split 200 and rw end 1350 give 100+150 = 250. A pair is split when
		 * either mate has more than one block.
		 */
		MappedReadPair createMapping(int rid,SAMRecord fw,SAMRecord rw,int max_mismatch) {
			int fw_mm = (int) fw.getAttribute("NM");
			int rw_mm = (int) rw.getAttribute("NM");
			if (fw_mm>max_mismatch||rw_mm>max_mismatch) return null;
			RegionVector fw_regvec = toRV(fw);
			RegionVector rw_regvec = toRV(rw);
			MappedReadPair mr = new MappedReadPair();
			mr.parent = this;
			mr.rid = rid;
			
			mr.fw_rl = fw_regvec.getCoveredLength();
			mr.rw_rl = rw_regvec.getCoveredLength();
			mr.fw_mate  = fw_regvec;
			mr.rw_mate = rw_regvec;
			mr.insert_size = t1_split-mr.fw_mate.getX1()+mr.rw_mate.getX2()-t1_length-t2_split;
			mr.fw_num_mm = fw_mm;
			mr.rw_num_mm = rw_mm;
			mr.min_regsize = Math.min(NumUtils.min(fw_regvec.getRegions(),_r->_r.getLength()),NumUtils.min(rw_regvec.getRegions(),_r->_r.getLength())); 
			mr.splitted = fw_regvec.getNumRegions()>1 ||rw_regvec.getNumRegions()>1;
			log.debug("created mapping from reads %s.%s: %s",t1_id,t2_id,mr);
			return mr; 
		}
		/**
		 * Files a pair as junction when it is split, and as spanning otherwise.
		 */
		void addMapping(MappedReadPair mr) {
			if (mr.splitted)
				junction_mates.add(mr);
			else {
				spanning_mates.add((mr));
			}
		}
		MappedReadPair addMapping(int rid,SAMRecord fw,SAMRecord rw,int max_mismatch) {
			MappedReadPair mr = createMapping(rid,fw,rw,max_mismatch);
			if (mr==null) return mr;
			addMapping(mr);
			return mr;
		}
		
		/**
		 * Places one read token on the concatenated axis. A fw mate running past t1_split is cut
		 * there and continues at t1_length+t2_split; a rw mate starting before t2_split takes its
		 * missing bases from before t1_split. With t1_length 1000, t1_split 800 and t2_split 200,
		 * fw start 760 with 100 bases gives [760,800),[1200,1260), and rw end 250 with 100 bases
		 * gives [750,800),[1200,1250). Tokens starting after t1_split or ending before t2_split
		 * give null.
		 */
		MappedReadPair addMapping(String[] ri) {
			int ridx1 = Integer.parseInt(ri[0]);
			final String read_fw = ri[3];
			final String read_rw = ri[19];
			final int fw_start = Integer.parseInt(ri[5]);
			final int rw_end = Integer.parseInt(ri[24]);
			if (fw_start>t1_split || rw_end<t2_split){
				System.err.printf("invalid read mapping %d (%d-%d) for %s[%d-](l: %d) vs %s[-%d])(l: %d)\n",ridx1,fw_start,rw_end,t1_id,t1_split,t1_length,t2_id,t2_split,t2_length);
				return null;
			}
			RegionVector fw_regvec = new RegionVector();
			RegionVector rw_regvec = new RegionVector();
			try {
			if (fw_start+read_fw.length()> t1_split) {
				int consumed = t1_split-fw_start;
				fw_regvec.addRegion(fw_start,t1_split);
				fw_regvec.addRegion(t1_length+t2_split,  t1_length+t2_split+read_fw.length()-consumed);
			}else {
				fw_regvec.addRegion(fw_start, fw_start+read_fw.length());
			}
			if (rw_end-read_rw.length()<t2_split) {
				int consumed = rw_end-t2_split;
				int remaining = read_rw.length()-consumed;
				rw_regvec.addRegion(t1_split-remaining, t1_split);
				rw_regvec.addRegion(t1_length+t2_split, t1_length+t2_split+consumed);
			}else {
				rw_regvec.addRegion(t1_length+rw_end-read_rw.length(), t1_length+rw_end);
			}
			}catch(RuntimeException _rex) {
				// Wraps any failure with the coordinates and every token field.
				throw new FRuntimeException("error: %s at read mapping %d %s[%d-](l: %d) vs %s[-%d](l: %d)\nread: fw start: %d rw end: %d\nread infos: %s\n",
						_rex,_rex.getMessage(),ridx1,t1_id,t1_split,t1_length,t2_id,t2_split,t2_length,fw_start,rw_end,ObjectGetter.mapIndex(ri.length,_i->String.format("\t%d: %s\n",_i,ri[_i])));
			}
			MappedReadPair mr = new MappedReadPair();
			mr.parent = this;
			int fw_mm = ChimeraScanReader.getMismatches(ridx1,true,fw_regvec,read_fw,concat_seq,false,mr.fw_mm);
			int rw_mm = ChimeraScanReader.getMismatches(ridx1,true,rw_regvec,read_rw,concat_seq,false,mr.rw_mm);
			mr.info = ri;
			mr.rid = ridx1;
			
			mr.fw_rl = read_fw.length();
			mr.rw_rl = read_rw.length();
			mr.fw_mate  = fw_regvec;
			mr.rw_mate = rw_regvec;
			mr.insert_size = t1_split-mr.fw_mate.getX1()+mr.rw_mate.getX2()-t1_length-t2_split;
			mr.fw_num_mm = fw_mm;
			mr.rw_num_mm = rw_mm;
			mr.min_regsize = Math.min(NumUtils.min(fw_regvec.getRegions(),_r->_r.getLength()),NumUtils.min(rw_regvec.getRegions(),_r->_r.getLength())); 
			// With nosave, the pair is only returned and not filed.
			if (this.nosave) return mr;
			if (fw_regvec.getNumRegions()<=1 && rw_regvec.getNumRegions()<=1) 	{
				spanning_mates.add((mr));
				return mr;
			}
			junction_mates.add((mr));
			return mr;
		}


	}
	
	/**
	 * One read pair placed on a TranscriptMapping's concatenated axis; fw_mm and rw_mm hold
	 * block-relative mismatch offsets from getMismatches.
	 */
	public static class MappedReadPair{
		TranscriptMapping parent;
		public String[] info;
		public int rid;
		public RegionVector fw_mate;
		public RegionVector rw_mate;
		int fw_rl;
		int rw_rl;
		public int insert_size =0;
		public Vector<Integer> fw_mm = new Vector<Integer>();
		public Vector<Integer> rw_mm = new Vector<Integer>();
		RegionVector gene_fw_mate;
		RegionVector gene_rw_mate;
		int G1L;
		public int fw_num_mm = 0;
		public int rw_num_mm = 0;
		boolean splitted = false;
		public int min_regsize = 0;
		
		/**
		 * Counts stored mismatch offsets in [fw_clipping-1, length-rw_clipping). Length 100 with
		 * clipping (5,5) counts offsets 4 to 94, and NO_CLIPPING counts all of them.
		 */
		public int getNumMismatches(boolean fw,int fw_clipping,int rw_clipping) {
			int minpos = fw_clipping-1;
			int maxpos = (fw?fw_rl:rw_rl)-rw_clipping;
			Vector<Integer> mmsrc = fw?fw_mm:rw_mm;
			return ObjectGetter.filter(mmsrc,_i->_i>=minpos&&_i<maxpos).size(); 
		}
		
		public String toString() {return String.format("mrp: %d %s, %s insert size: %d splitted: %s",rid,fw_mate,rw_mate,insert_size,splitted);}

		
		/**
		 * Blocks of either mate that start on t1, before t1_length, merged together; getG2RV does
		 * the same for blocks on t2.
		 */
		public RegionVector getG1RV() {
			int T1L = parent.t1_length;
			RegionVector rv1 = new RegionVector(ObjectGetter.filter(fw_mate.getRegions(),_r->_r.getX1()<T1L),true);
			RegionVector rv2 = new RegionVector(ObjectGetter.filter(rw_mate.getRegions(),_r->_r.getX1()<T1L),true);
			if (rv2.getNumRegions()==0) return rv1;
			return RegionVector.merge(rv1, rv2);
		}
		
		public RegionVector getG2RV() {
			int T1L = parent.t1_length;
			RegionVector rv1 = new RegionVector(ObjectGetter.filter(fw_mate.getRegions(),_r->_r.getX1()>=T1L),true);
			RegionVector rv2 = new RegionVector(ObjectGetter.filter(rw_mate.getRegions(),_r->_r.getX1()>=T1L),true);
			if (rv1.getNumRegions()==0) return rv2;
			return RegionVector.merge(rv1, rv2);
		}
		
		
		/**
		 * Projects each mate's blocks to gene coordinates: t1 blocks through t1, and t2 blocks
		 * through t2 after removing t1_length. Gene-2 positions are then shifted by g1length so
		 * both genes share one axis. The fw mate's result goes to gene_fw_mate and the rw mate's
		 * to gene_rw_mate, which ReadMappingInfo uses to group placements.
		 */
		public UPair<RegionVector> calcGenomicRegionPairs(Transcript t1,Transcript t2,int g1length) {
			TranscriptMapping tm = parent;
			RegionVector g1 = new RegionVector();
			RegionVector g2 = new RegionVector();
			final int T1L = tm.t1_length;
			for (int i=0;i<2;i++) {
				RegionVector v = i==0?fw_mate:rw_mate;
				RegionVector target = i==0?g1:g2;
				for (Region1D r:v.getRegions()) {
					Transcript t = r.getX1()<T1L?t1:t2;
					int offset = r.getX1()<T1L?0:-T1L;
					int goffset = r.getX1()<T1L?0:g1length;
					Vector<Region1D> grv = ObjectGetter.map(t.getGeneRegions(r.getX1()-offset,r.getX2()-offset),_r->_r.translate(goffset));
					target.addRegions(grv);
				}
			}
			gene_fw_mate = g1;
			gene_rw_mate = g2;
			G1L = g1length;
			return UPair.createU(g1,g2);
		}
		
		/**
		 * Keeps pairs whose counted mismatches stay within max_mm on each mate.
		 */
		public static Vector<MappedReadPair> filter(Vector<MappedReadPair> v, int max_mm,UPair<Integer> fw_clipping,UPair<Integer> rw_clipping) {
			return ObjectGetter.filter(v,mrp->mrp.getNumMismatches(true,fw_clipping.getFirst(), fw_clipping.getSecond())<=max_mm && mrp.getNumMismatches(false,rw_clipping.getFirst(), rw_clipping.getSecond())<=max_mm);
		}
	}
	
	
	
	/**
	 * Provides transcript sequences either from a FASTA file or from an organism's genome through
	 * its annotation. In FASTA mode each header is cut at the later of the first space and the
	 * first tab, or kept whole when it has neither.
	 */
	public static class TRSeqProvider{
		HashMap<String,String> tr2seq=null;
		Organism org=null;
		public TRSeqProvider(File f) {
			tr2seq = SimpleFastaReader.readAll(f,_s->{int sp=_s.indexOf(' ');sp=Math.max(sp,_s.indexOf('\t')); return sp<0?_s:_s.substring(0,sp);});
		}
		public TRSeqProvider(Organism org) {
			this.org = org;
		}
		
		public String getSeq(String tid) {
			if (tr2seq!=null) return tr2seq.get(tid);
			return getSeq(org.getAnnot().getTranscript(tid));
		}
		
		/**
		 * Genome mode returns null for a transcript on a chromosome the genome lacks, and getInfos
		 * skips such pairs.
		 */
		public String getSeq(Transcript t) {
			if (tr2seq!=null) return tr2seq.get(t.id);
			if (!org.getGenome().gotChr(t.parentGene.chr)) {
				System.err.printf("skip %s (gene: %s) due to"
						+ "missing CHROMOSOME: %s\n",t.id,t.parentGene,t.parentGene.chr);
				return null;
			}
			return GenomicUtils.getTranscriptSeq(t, org.getGenome());
		}
		
	}
	/**
	 * One gene side of a table row: its split coordinates from the row and the transcripts that
	 * carry the split.
	 */
	public class GeneInfo{
		String chr;
		boolean strand;
		int split_start;
		int split_end;
		public Gene g;
		String geneid;
		HashSet<TranscriptInfo> tr2pos = new HashSet<TranscriptInfo>();
		public GeneInfo(String gi) {
			geneid = gi;
			g = annot.getGene(gi);
		}
		
		@Override
		public String toString() {
			return String.format("%s: %s",geneid,tr2pos);
		}
		
		public String getInfo() {
			return String.format("gene: %s split: %s(%c) %d-%d tr2pos: %s\n",g.getLocationInfo(),chr,GenomicUtils.getStrand(strand),split_start,split_end,tr2pos);
		}
		
		/**
		 * Transcripts not in this gene are ignored. A 5' entry's split is end+1, the first
		 * position after the kept range, and a 3' entry's split is the range start. "T1:100-250"
		 * gives 251 on the 5' side and 100 on the 3' side, and gpos is that position in gene
		 * coordinates.
		 */
		public void add(boolean prefix,String trid,int start,int end) {
			Transcript t = g.transcripts.get(trid);
			if (t==null) return;
			TranscriptInfo ti = new TranscriptInfo();
			ti.t = t;
			ti.prefix = prefix;
			ti.tpos = prefix?end+1:start;
			ti.gpos = t.getGenePos(prefix?ti.tpos:ti.tpos);
			tr2pos.add(ti);
		}
	}
	
	/**
	 * Uses object identity for equality, so tr2pos only removes an entry when the same object is
	 * added twice.
	 */
	static class TranscriptInfo{
		Transcript t;
		boolean prefix;
		int tpos;
		int gpos;
		public String toString()  {
			return String.format("%s pref: %s %d -> %d",t.id,prefix,tpos,gpos);
		}
	}
	
	/**
	 * One fusion call for a single gene pairing; read() fills all fields except tr_mappings, which
	 * getInfos fills.
	 */
	public static class ChimeraScanGF extends GeneFusion{
		public String line;
		public String type;
		public HashMap<String,String> raw_infos=null;
		public HashMap<String,String> infos=null;
		/**
		 * These initializers parse the shared reader's current row; read() then sets readinfos
		 * again from the same row.
		 */
		public Vector<String> readinfos = ObjectGetter.toVector(BSP.split(r.getString("spanning_reads")));
		public Vector<String[]> reads = ObjectGetter.map(readinfos, ri->CSP.split(ri));
		public Vector<String> chids;
		public GeneInfo gi1;
		public GeneInfo gi2;
		public Vector<TranscriptMapping> tr_mappings = new Vector<TranscriptMapping>();
		public TranscriptMapping checkTRMappings() {
			return checkTRMappings(0);
		}
		/**
		 * Scores each mapping that has both spanning and junction pairs, counting up to 3
		 * mismatches: mates + 2*(long-block count − all junctions) + 4*(long-block count), where
		 * long blocks are at least 5 bases. 10 mates, 4 junctions and 3 long ones give 10 − 2 + 12
		 * = 20. The highest score above 0 wins, ties keep the earlier mapping, and null means none
		 * qualified.
		 */
		public TranscriptMapping checkTRMappings(int max_clipping) {
			System.out.printf("%s vs %s check trmappings (%d)\n",gi1.tr2pos,gi2.tr2pos,tr_mappings.size());
			double junction_factor = 2;
			double junction_factor_5 = 4; 
			TranscriptMapping bestTM = null;
			double bestscore = 0;
			for (TranscriptMapping tm:tr_mappings) {
				final int num_mates = tm.getNumMateReads(3);
				final int num_splits= tm.getNumSplitReads(3,0);
				final int num_splits_5=tm.getNumSplitReads(3,5);
				if (num_mates==0||num_splits==0) continue;
				double score = num_mates+junction_factor*(num_splits_5-num_splits)+junction_factor_5*num_splits_5;
				if (score<=bestscore) continue;
				bestscore = score;
				bestTM = tm;
			}
			if (bestTM==null) {
				System.out.println("no valid mapping found...");
				return null;
			}
			System.out.printf("BEST MAPPING: %2.3f (%d mates, %d junctions, %d >=5 junctions\n%s\n",bestscore,bestTM.getNumMateReads(3),bestTM.getNumSplitReads(3,0),bestTM.getNumSplitReads(3,5),bestTM);
			return bestTM;
		}

	}

	/**
	 * Flag labels used in tables and filters; each constructor registers its label with
	 * EnumGetter.
	 */
	public enum TYPE_ANNOTS{
		PROTEIN_CODING("protein_coding"),
		RRNA("rRNA"),
		MI_RNA("miRNA"),
		LINC_RNA("lincRNA"),
		RNA("RNA"),
		PSEUDOGENE("pseudogene"),
		MITOCHONDRIAL("mitochondrial"),
		FRAMESHIFT("frameshift"),
		NOFRAMESHIFT("noframeshift")
		;
		
		private TYPE_ANNOTS(String label) {name = label;EnumGetter.add(label, this);}
		String name;
	}
	
	
	/**
	 * Runs one mode per call, checked in order: writetable, showtable, tprepare, prepare, and
	 * otherwise the i table with the junction check on its first fusion that has junction
	 * fragments. The prepare mode must have run on a directory before writetable or showtable can
	 * use it.
	 */
	public static void main(String[] args) {
		Locale.setDefault(Locale.UK);
		LogConfig lc = LogConfig.configureLog(null,true);
		SimpleOptionParser cmd = new SimpleOptionParser(
				"i",
				"org",
				"gtf",
				"trfasta",
				"check",
				"prepare",
				"showtable",
				"checkmultitr",
				"gfannot",
				"writetable",
				"filter",
				"context",
				"ref",
				"limit",
				"testbedpe",
				"tprepare"
				);
		cmd.setFile("gtf",  "i","trfasta","gfannot","context","ref","testbedpe");
		cmd.setDefault("org", "human");
		cmd.setInt("limit");
		cmd.setDefault("limit","-1");
		cmd.setOptional("trfasta", "gtf");
		cmd.setOptional("prepare", "i","showtable","gfannot","writetable","context","ref","filter","testbedpe","tprepare");
		cmd.setSwitches("check","checkmultitr");
		cmd.setDir("prepare","showtable","tprepare");
		if (!OptionParser.parseParams(args, true, false,true,cmd,lc)) return;
		cmd.isSet("check");
		GTFAnnotation gtf=null;
		if (cmd.isOptionSet("gtf"))gtf = GTFAnnotation.getGTFWithLookup(cmd.getFile("gtf"),null,true);
		// Transcript sequences come from the FASTA file given with trfasta.
		TRSeqProvider tsp = new TRSeqProvider(cmd.getFile("trfasta"));
		ChimeraScanReader csr = new ChimeraScanReader(gtf,tsp);
		if (cmd.isOptionSet("testbedpe")) csr.testbedpe = cmd.getFile("testbedpe");
		// Reference coverage per gene, read from the coverages map of the ref MapDB file.
		if (cmd.isOptionSet("ref")) {
			DB db = DBMaker.newFileDB(cmd.getFile("ref")).make();
			csr.ref_map= db.getHashMap("coverages");
		}
		if (cmd.isOptionSet("gfannot")) csr.gfannot = new GFAnnots(cmd.getFile("gfannot"));
		if (cmd.isOptionSet("context")) csr.setContext(cmd.getFile("context"));

		if (cmd.isOptionSet("org")) {
			csr.gex = ConfigManager.getGenomicOrganism(cmd.getValue("org")).getGenome();
		}
		
		if (cmd.isOptionSet("writetable")) {
			Logger log = LogConfig.getLogger();
			// Builds details for each fusion and writes gf_overview.tsv and tf_overview.tsv, then
			// an HTML overview with detail pages, flag filters and range filters.
			Vector<ChimeraScanGF> v = csr.initDir(cmd.getFile("writetable"),cmd.getInt("limit"));
			log.debug("will create details for %d hits",v.size());
			Vector<DetailInfos> details = ObjectGetter.map(v,_csg->csr.getDetailInfo(_csg));
			DataTable dt = csr.toTable(details);
			dt.writeCSV(new File(csr.csdir,"gf_overview.tsv"));
			DataTable sdt = csr.toSplitTable(csr.splitinfos);
			System.out.printf("headers: %s\n",sdt.header.getHeaderNames());
			for (int i=0;i<dt.getSize();i++) {
				ObjectGetter og = sdt.getDataAt(i);
				for (String s:sdt.header.getHeaderNames()) {
					System.out.printf("%d will get %s\n",i,s);System.out.flush();
					System.out.println(og.get(s));
				}
				System.out.println(i+":: next og:  "+og);
			}
			sdt.writeCSV(new File(csr.csdir,"tf_overview.tsv"));
			// The HTML table is sorted by score, with idx, gene ids and split lists hidden.
			dt.sortByHeader("score",false);
			dt.header.findHeader("idx").setVisible(false);
			ObjectGetter.apply(ObjectGetter.toVector("g1","g2","pred.splits"),_h->dt.header.getHeader(_h).setVisible(false));
			File html = new File(csr.csdir,"html");
			HtmlDataTable hdt = HtmlDataTable.create(dt,null,true);
			html.mkdirs();
			hdt.addDetailWriter("details", (pw,_dt,og)->csr.writeDetailInfos(pw,_dt,og,html));
			HashSet<String> annots = new HashSet<String>();
			annots.addAll(TYPE_ANNOTS_VEC);
			if (csr.gfannot!=null) annots.addAll(csr.gfannot.getFlagTypes());
			hdt.addFlagFilters("flags", ObjectGetter.toVector(annots), "flags", "|", true, true);
			hdt.addRangeFilter("score", true, true);
			hdt.addRangeFilter("nspanfrags", false, true);
			hdt.addRangeFilter("njuncfrags", false, true);
			hdt.addRangeFilter("n_cs_juncfrags", false, true);
			hdt.addRangeFilter("n_csnspanfrags", false, true);
			hdt.addRangeFilter("g1_pro_gf_frags", false, true);
			hdt.addRangeFilter("g2_pro_gf_frags", false, true);
			hdt.write(html, "overview.html");
			return;
		}
		

		if (cmd.isOptionSet("showtable")) {
			Vector<ChimeraScanGF> v = csr.initDir(cmd.getFile("showtable"),-1);
			Logger log = LogConfig.getLogger();
			// Clicking a row computes its details and opens the gene image and one image per
			// split.
			PagedDataTable.getDetailViewFrame(GeneFusion.toTable(ObjectGetter.convert(v)),null,og->{ChimeraScanGF csg = (ChimeraScanGF)og.getInData();
				log.info("fetch detail infos for: %s",csg);
				DetailInfos di = csr.getDetailInfo(csg);
				if (di == null) {
					log.info("no supported split for %s",csg);
					return;
				}
				log.info("create gene image for %s", csg);
				BufferedImage imv = csr.getImage(di,null);

				for (GFSplitInfo gfsi:di.splitinfos) {
					log.info("create split image for %s: %s",csg,gfsi.split);
					BufferedImage bim = csr.getImage(di, gfsi);
					String name = String.format("%s vs %s split: %s",csg.gn5_symbol,csg.gn3_symbol,gfsi.split);
					ImageUtils.showImage(name, bim,false);
				}
				ImageUtils.showImage("test", imv,false);
			});
			return;
		}

		
		// Like showtable, except that the chimera table is filtered to fusions with spanning
		// fragments and getInfos runs for each clicked fusion before its details are built.
		if (cmd.isOptionSet("tprepare")) {
			Logger log = LogConfig.getLogger();
			File d = cmd.getFile("tprepare");
			File bedpe = new File(d,"chimeras.bedpe");
			Vector<ChimeraScanGF> v = ObjectGetter.filter(csr.read(bedpe),_c->_c.num_spanning_frags>0);
					
			csr.gf_bam = new File(d,"gf.bam");
			csr.tr_bam = new File(d,"aligned_reads.bam");
			File trcounts =  new File(d,"countinfos.map");
			DB db = DBMaker.newFileDB(trcounts).make();
			csr.tmap1 = db.getHashMap("tf2split1");
			csr.tmap2 = db.getHashMap("tf2split2");
			Map<Integer,Integer> insertsize= db.getHashMap("insertsize");
			csr.insertsize_distrib = NumUtils.getNumInfo(insertsize);
			PagedDataTable.getDetailViewFrame(GeneFusion.toTable(ObjectGetter.convert(v)),null,og->{ChimeraScanGF csg = (ChimeraScanGF)og.getInData();
				Vector<ChimeraScanGF> vcsg = ObjectGetter.toVector(csg);
				csr.getInfos(d,vcsg,(File)null,true);
				log.info("fetch detail infos for: %s",csg);
				DetailInfos di = csr.getDetailInfo(csg);
				if (di == null) {
					log.info("no supported split for %s",csg);
					return;
				}
				log.info("create gene image for %s", csg);
				BufferedImage imv = csr.getImage(di,null);

				for (GFSplitInfo gfsi:di.splitinfos) {
					log.info("create split image for %s: %s",csg,gfsi.split);
					BufferedImage bim = csr.getImage(di, gfsi);
					String name = String.format("%s vs %s split: %s",csg.gn5_symbol,csg.gn3_symbol,gfsi.split);
					ImageUtils.showImage(name, bim,false);
				}
				ImageUtils.showImage("test", imv,false);
			});
			return;
		}
		
		
		
		if (cmd.isOptionSet("prepare")) {
			Logger log = LogConfig.getLogger();
			File d = cmd.getFile("prepare");
			File bedpe = new File(d,"chimeras.bedpe");
			// Only fusions with spanning fragments are processed.
			Vector<ChimeraScanGF> v = ObjectGetter.filter(csr.read(bedpe),_c->_c.num_spanning_frags>0);
			
			System.out.printf("got %d hits with spanning frags\n",v.size());
			
			File bamout = new File(d,"gf.bam");
			// Writes the chosen read pairs to gf.bam without keeping them in memory.
			HashMap<UPair<String>,UPair<Integer>> tr2splits = csr.getInfos(d, v,bamout,false);

			// Old countinfos.map files are deleted so the new maps are created afresh.
			ObjectGetter.apply(FileUtils.getFiles(d, "countinfos\\.map.*"), _f->_f.delete());
			File trcounts =  new File(d,"countinfos.map");
			DB db = DBMaker.newFileDB(trcounts).make();
			
			Map<String,Integer> tmap1 = db.createHashMap("tf2split1").make();
			Map<String,Integer> tmap2 = db.createHashMap("tf2split2").make();
			for (Map.Entry<UPair<String>, UPair<Integer>> e:tr2splits.entrySet()) {
				String k = e.getKey().getFirst()+"."+e.getKey().getSecond();
				tmap1.put(k,e.getValue().getFirst());
				tmap2.put(k,e.getValue().getSecond());
			}
			
			
			//aligned .. now setup prepare dir
			File alibam = new File(d,"aligned_reads.bam");
			// Without aligned_reads.bam, the split maps are committed and the insert-size step is
			// skipped.
			if (!alibam.exists()) {
				db.commit();
				System.err.printf("missing aligned_reads.bam in %s\n",d.getAbsolutePath());
				return;
			}
			SAMFileReader	sam_reader = new SAMFileReader(alibam);
			sam_reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
			SAMFileHeader sfh = sam_reader.getFileHeader();
			HashSet<Integer> tridx = new HashSet<Integer>();
			// Indices of transcript references; records on any other reference are counted as
			// nontranscript.
			for (SAMSequenceRecord ssr:sfh.getSequenceDictionary().getSequences()) {
				if (!ssr.getSequenceName().startsWith("gene_")) continue;
				tridx.add(ssr.getSequenceIndex());
				String trid = ssr.getSequenceName().substring("gene_".length());
			}


			Map<String,Integer> tmap = db.createHashMap("tmap").make();
			Map<Integer,Integer> isize= db.createHashMap("insertsize").make();
			Iterator<SAMRecord> it = sam_reader.iterator();
			int onesided=0;
			int unmapped=0; 
			int nprocessed = 0;
			int difftr = 0; 
			int proper = 0;
			int nontranscript = 0;
			int counter = 0;
			HashMap<Integer,SAMRecord> open = new HashMap<Integer, SAMRecord>();
			// Pairs records by read id on the same transcript. For each completed pair, the
			// transcript's pair count goes into tmap and, for protein-coding transcripts, the span
			// end-start goes into the insert-size map; starts 100 and 250 with ends 175 and 349
			// give 249.
			while (it.hasNext()) {
				SAMRecord sr = it.next();
				counter++;
				if (counter%100000==0) {
					log.info("processed: %d nontranscript: %d onesided: %d unmapped: %d difftr: %d proper: %d",nprocessed,nontranscript,onesided,unmapped,difftr,proper);
					log.info("insertiszes: %s\n",NumUtils.getNumInfo(isize));
					log.info(VectorUtils.slice(Pair.convert_reverse_sorted(isize, false),0,10));
				}
				if (sr.getReadUnmappedFlag()) {unmapped++;continue;}
				if (!tridx.contains(sr.getReferenceIndex())) {nontranscript++;continue;}
				nprocessed++;
				if (sr.getMateUnmappedFlag()) {onesided++; continue;}
				int ref1 = sr.getReferenceIndex();
				int ref2 = sr.getMateReferenceIndex();
				if (ref1!=ref2) {difftr++;continue;}
				int rid = Integer.parseInt(sr.getReadName());
				SAMRecord mate = open.get(rid);
				if (mate==null) {
					open.put(rid, sr);
					continue;
				}
				open.remove(rid);
				int start = Math.min(sr.getAlignmentStart(), mate.getAlignmentStart());
				int end = Math.max(sr.getAlignmentEnd(), mate.getAlignmentEnd());
				String tr = sr.getReferenceName().substring("gene_".length());
				MapBuilder.update(tmap, tr);
				if ("protein_coding".equals(csr.annot.getTranscriptBioType(tr))) MapBuilder.update(isize,end-start);
				proper++;
			}
			log.info("READY processed: %d nontranscript: %d onesided: %d unmapped: %d difftr: %d proper: %d\n",nprocessed,nontranscript,onesided,unmapped,difftr,proper);
			log.info("final insertsizes: %s\n",NumUtils.getNumInfo(isize));
			// Commits and closes, then reopens the file to log the stored insert sizes.
			db.commit();
			db.close();
			DB db2 = DBMaker.newFileDB(trcounts).make();
			Map<Integer,Integer> isize2= db2.getHashMap("insertsize");
			log.info("re-open trcounts db isize2: %d info: %s\n",isize2.size(),NumUtils.getNumInfo(isize2));
			return;
		}
		
		// Default mode: reads the table given with i and checks junction reads for the first
		// fusion that has junction fragments.
		Vector<ChimeraScanGF> v = csr.read(cmd.getFile("i"));
		for (ChimeraScanGF csgf:v) {
			if (csgf.num_junction_frags==0) continue;
			HashMap<UPair<Transcript>,HashMap<Pair<Integer,Boolean>,UPair<Region1D>>> res = csr.getJunctionReads(csgf);
			System.out.printf("res: %s\n",res);
			break;
		}
		
	}
}
