/*
 * Classifies paired reads, mapped separately onto transcript sequences, into same-transcript,
 * same-gene and cross-gene pairs, and summarizes the cross-gene pairs as fusion candidates.
 * ReadMappingComparer merges the forward and reverse BAM files by numeric read name. For each read
 * id, analyze writes BAM output through MappingWriter, builds fragment profiles in
 * TRMappingHandler and groups cross-gene evidence into one GenePairInfo per unordered gene pair.
 * After the scan, pairs with enough distinct position pairs are scored by HomologyHandler's
 * protein identity and written as a table. TMSerializer stores TranscriptMapping objects in MapDB
 * with a read order that must match the write order, and main runs exactly one mode per call.
 */
package genome.genefusion;

import algo.alignment.Alignment;

import config.ConfigManager;

import gedi.core.reference.Chromosome;

import genome.GTFAnnotation;
import genome.Gene;
import genome.GenomicUtils;
import genome.Organism;
import genome.Protein;
import genome.Transcript;
import genome.reads.BAMHandler;
import genome.reads.ReadInDelInfos;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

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
import lmu.utils.PeakableIterator;
import lmu.utils.Region1D;
import lmu.utils.Rplot;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.ThreadUtils;
import lmu.utils.Tuple;
import lmu.utils.UPair;
import lmu.utils.plotting.Points;
import lmu.utils.tuple.Tuple3;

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
import org.mapdb.Serializer;

import protein.algo.ProteinAligner;

public class CheckFusionTranscripts {

	/**
	 * Iterates the union of several BAM inputs grouped by numeric read name, yielding for each id
	 * the records of every input that has it. Each input must be sorted ascending by read name
	 * parsed as an int, with all records of one name adjacent; a non-numeric name throws
	 * NumberFormatException. The next group is always read ahead, so hasNext is only a null test.
	 */
	public static class ReadMappingComparer implements Iterator<Pair<Integer, HashMap<File,Vector<SAMRecord>>>>{

		Vector<File> infiles;
		Vector<PeakableIterator<SAMRecord>> readers;
		/**
		 * Read-ahead group; null once every input is exhausted.
		 */
		Pair<Integer, HashMap<File, Vector<SAMRecord>>> _next = null;
		
		public ReadMappingComparer(File...files) {
			infiles = ObjectGetter.toVector(files);
			readers = ObjectGetter.map(files, f->new PeakableIterator<SAMRecord>(BAMHandler.getReads(f)));
			// Primes the read-ahead so the first hasNext already reflects the inputs.
			readNext();
		}
		
		// collects the records of the smallest numeric read id over all inputs
		void readNext() {
			_next = null;
			// -1 means no input has a record left, which only works while read ids are
			// non-negative.
			int minreadid = -1;
			for (int i=0;i<infiles.size();i++) {
				PeakableIterator<SAMRecord> p = readers.get(i);
				if (p.hasNext()) {
					int prn = Integer.parseInt(p.peak().getReadName());
					// Example: peeked names 7 in fw and 5 in rw give minreadid 5, so only rw
					// contributes to this group and fw is not a key in the map.
					if (minreadid<0 || prn<=minreadid) minreadid=prn;
				}
			}
			if (minreadid<0) return;
			HashMap<File, Vector<SAMRecord>> v = new HashMap<File, Vector<SAMRecord>>();
		
			for (int i=0;i<infiles.size();i++) {
				PeakableIterator<SAMRecord> p = readers.get(i);
				if (p.hasNext()) {
					// Consumes only the leading run of records with this id; the break leaves the
					// next id peeked for the following call.
					while (p.hasNext()) {
						int prn = Integer.parseInt(p.peak().getReadName());
						if (prn != minreadid) {break;}
						MapBuilder.updateV(v,infiles.get(i),p.next());
					}
				}
			}
			_next = Pair.create(minreadid, v);
		}
		@Override
		public Pair<Integer, HashMap<File, Vector<SAMRecord>>> next() {
			// Returns the buffered group and refills the buffer, so next past the end returns null
			// instead of throwing.
			Pair<Integer, HashMap<File, Vector<SAMRecord>>> rv = _next;
			readNext();
			return rv;
		}

		@Override
		public boolean hasNext() {return _next!=null;}
		
	}
	public HashMap<UPair<String>, Integer> getMappedReads(File fw_bam, File rw_bam) {
		HashMap<UPair<String>,Integer> rv = new HashMap<UPair<String>, Integer>();
		PeakableIterator<SAMRecord> fw = new PeakableIterator<SAMRecord>(BAMHandler.getReads(fw_bam));
		PeakableIterator<SAMRecord> rw = new PeakableIterator<SAMRecord>(BAMHandler.getReads(fw_bam));
		while (fw.hasNext()&&rw.hasNext()) {
			SAMRecord record = fw.next();
		}
		
		return rv;
	}

	/**
	 * Computes and caches protein-level similarity between genes. readTRInfos fills the transcript
	 * and gene tables from the file the writetrmap mode writes, readScores preloads cached scores,
	 * and getSeqId computes missing ones with ProteinAligner.
	 */
	public static class HomologyHandler {
		/**
		 * Transcript id to (protein id, gene id, protein sequence), taken from columns 1 to 3 of
		 * the trmap file.
		 */
		HashMap<String,Tuple3<String,String,String>> trid2infos = new HashMap<String,Tuple3<String,String,String>>();
		/**
		 * Gene id to its transcript ids, from column 2 of the trmap file.
		 */
		HashMap<String, HashSet<String>> g2t = new HashMap<String,HashSet<String>>();
		/**
		 * Score cache keyed by gene pair; analyze also reads it for progress output while holding
		 * the lock on this handler.
		 */
		HashMap<UPair<String>,Double> seqids = new HashMap<UPair<String>,Double>();
		ProteinAligner aligner = new ProteinAligner();
		
		public void readScores(File f) {
			// Expects three tab-separated columns, two gene ids and a score, which is the layout
			// writeSimpairs produces.
			Vector<Object[]> v = FileUtils.readConvertedCols(f, "\t",  0,"string",1,"string",2,"double");
			for (Object[] o : v) {
				seqids.put(UPair.createU((String)o[0], (String)o[1]), (Double)o[2]);
			}
			System.out.printf("read %d seqids\n",seqids.size());
		}
		void writeSimpairs(File simpairs) {
			if (simpairs==null) return;
			PrintWriter pw = FileUtils.getWriter(simpairs);
			// Scores are written with four decimals, so a round trip through readScores can lose
			// precision.
			for (Map.Entry<UPair<String>,Double> e:seqids.entrySet()) {
				pw.printf("%s\t%s\t%2.4f\n", e.getKey().getFirst(), e.getKey().getSecond(), e.getValue());
			}
			pw.close();
		}
		public void readTRInfos(File f) {
			if (f==null || !f.exists()) return;
			Logger log = LogConfig.getLogger();
			log.info("read tr infos from : %s",f.getAbsolutePath());
			FileUtils.Converter c = new FileUtils.Converter();
			FileUtils.StringSplitter iSP = FileUtils.getRecordSplitter("\t");
			// Each line holds transcript id, protein id, gene id and protein sequence; a repeated
			// transcript id overwrites its info but stays only once in the gene's set.
			Iterator<String> fit = FileUtils.getLineIterator(f);
			while (fit.hasNext()) {
				c.set(iSP.split(fit.next()));
				trid2infos.put(c.toString(0), Tuple3.create(c.toString(1), c.toString(2), c.toString(3)));
				MapBuilder.update(g2t, c.toString(2), c.toString(0));
			}
			log.info("g2t: %d", g2t.size());
		}
		// best normalized protein identity over all transcript pairs of both genes, null if a gene is unknown
		public synchronized Double getSeqId(String g1, String g2) {
			// The sorted key makes the cache symmetric, so (A,B) and (B,A) share one entry.
			UPair<String> key = UPair.createUSorted(g1, g2);
			Double sc = seqids.get(key);
			if (sc!=null) return sc;
			sc=0.0;
			// Returns null without caching when either gene has no transcripts in the trmap, so
			// the caller skips that pair and every later call repeats this check.
			if (g2t.get(g1)==null || g2t.get(g2)==null) return null;
			
			// Aligns every transcript pair of both genes, so the cost grows with the product of
			// their transcript counts; the method is synchronized, so these alignments run one at
			// a time across concurrent jobs.
			for (String t1 : g2t.get(g1)) {
				Tuple3<String,String,String> info1 = trid2infos.get(t1);
				String p1 = info1.get0();
				String p1seq = info1.get2();
				for (String t2 : g2t.get(g2)) {
					Tuple3<String,String,String> info2 = trid2infos.get(t2);
					String p2 = info2.get0();
					String p2seq = info2.get2();
					Alignment ali = aligner.align(p1seq, p2seq);
					int nid = ali.getNumId(p1seq, p2seq);
					// Identity relative to the mean length, in percent: 45 identical residues for
					// lengths 100 and 80 give 45*200/180 = 50.0, and identical sequences of equal
					// length give 100.
					double normed = nid*200.0/(p1seq.length()+p2seq.length());
					sc = Math.max(sc, normed);
				}
			}
			// The maximum over all transcript pairs is cached, so each gene pair is aligned at
			// most once per handler.
			seqids.put(key, sc);
			return sc;
		}
		
	}
	
	/**
	 * Re-expresses a read aligned on transcript t in the blocks returned by t.getGeneRegions for
	 * its span. Each block becomes an M element, and each gap between consecutive blocks becomes
	 * an N element whose length is the next start minus the previous end. Example: blocks 100..150
	 * and 300..350, each of length 50, give 50M150N50M starting at 100. The record is cloned, so
	 * sr1 keeps its transcript alignment.
	 */
	public static SAMRecord mapRecord(SAMRecord sr1, Transcript t) {
		SAMRecord sr = null;
		try {
			sr = (SAMRecord) sr1.clone();
		} catch (CloneNotSupportedException e) {
		}
		Cigar cig = new Cigar();
		Vector<Region1D> v = t.getGeneRegions(sr1.getAlignmentStart(), sr1.getAlignmentEnd());
		for (int i=0;i<v.size();i++) {
			Region1D r = v.get(i);
			if (i!=0) {
				int lastend = v.get(i-1).getX2();
				// The gap element is added before the current block's M, as a skipped region.
				cig.add(new CigarElement(r.getX1()-lastend,CigarOperator.SKIPPED_REGION));
			}
			cig.add(new CigarElement(r.getLength(),CigarOperator.M));
		}
		sr.setAlignmentStart(v.get(0).getX1());
		sr.setCigar(cig);
		return sr;
		
	}
	/**
	 * Encodes the blocks from t.getGeneRegions for the read's span as a flat tuple x1,x2,x1,x2 and
	 * so on. Reads with the same block layout give equal tuples, which is how analyze detects
	 * repeated and ambiguous positions. Example: blocks 100..150 and 300..350 give
	 * (100,150,300,350).
	 */
	static Tuple getPosTuple(Transcript t,SAMRecord sr1) {
		Vector<Region1D> v = t.getGeneRegions(sr1.getAlignmentStart(), sr1.getAlignmentEnd());
		Tuple rv = new Tuple(2*v.size());
		int i=0;int j=0;
		while (i<v.size()) {rv.set(j, v.get(i).getX1());rv.set(j+1, v.get(i).getX2());i++;j+=2;}
		return rv;
	}
	/**
	 * Evidence for one candidate fusion of g1 and g2: the supporting read ids, the distinct
	 * position pairs and the one-sided read counts. g1 is the gene of the forward mate of the
	 * first supporting read, and every position pair keeps g1's tuple first.
	 */
	public static class GenePairInfo {
		String g1;
		String g2;
		/**
		 * Supporting read ids; their count is the mates column.
		 */
		HashSet<Integer> readpairs = new HashSet<Integer>();
		/**
		 * Distinct (g1 blocks, g2 blocks) pairs; their count is the uniq_mates column and the
		 * value analyze compares with minfrags.
		 */
		HashSet<UPair<Tuple>> pospairs = new HashSet<UPair<Tuple>>();
		boolean got_reverse = false;
		/**
		 * Stays -1 until analyze stores the homology score, just before writing the record.
		 */
		double seqid=-1;
		/**
		 * Forward and reverse one-sided read counts, set by getOneSideReads.
		 */
		UPair<Integer> g1_nopens = UPair.createU(0, 0);
		UPair<Integer> g2_nopens = UPair.createU(0, 0); 
		public GenePairInfo(String g1, String g2) {
			this.g1 = g1;
			this.g2 = g2;
		}
		public static String getHeader() {
			// Column order must match the format string in getRecord.
			return String.format("g1\tg2\tmates\tuniq_mates\tu_g1pos\tu_g2pos\tseqid\tg1_nfwo\tg1_nrwo\tg2_nfwo\tg2_nrwo\tg1_starts\tg1_ends\tg2_starts\tg2_ends\n");
		}
		public String getRecord() {
			// Number of distinct g1 tuples and of distinct g2 tuples over all position pairs.
			int u_g1pos = ObjectGetter.mapToSet(pospairs, up->up.getFirst()).size();
			int u_g2pos = ObjectGetter.mapToSet(pospairs, up->up.getSecond()).size();
			Set<Integer> g1_starts = ObjectGetter.mapToSet(pospairs, up->up.getFirst().getAsInt(0));
			// Start is the first tuple element, x1 of the first block, and end is the last, x2 of
			// the last block, because getPosTuple stores x1 and x2 for each block.
			Set<Integer> g1_ends = ObjectGetter.mapToSet(pospairs, up->up.getFirst().getAsInt(up.getFirst().cardinality()-1));
			Set<Integer> g2_starts = ObjectGetter.mapToSet(pospairs, up->up.getSecond().getAsInt(0));
			Set<Integer> g2_ends = ObjectGetter.mapToSet(pospairs, up->up.getSecond().getAsInt(up.getSecond().cardinality()-1));
			return String.format("%s\t%s\t%d\t%d\t%d\t%d\t%2.2f\t%d\t%d\t%d\t%d\t%s\t%s\t%s\t%s\n", g1,g2,readpairs.size(),pospairs.size(),u_g1pos,u_g2pos,seqid,g1_nopens.getFirst(),g1_nopens.getSecond(),g2_nopens.getFirst(),g2_nopens.getSecond(),StringUtils.joinObjects(",", g1_starts),StringUtils.joinObjects(",", g1_ends),StringUtils.joinObjects(",", g2_starts),StringUtils.joinObjects(",", g2_ends));
		}
		/**
		 * Collects the read ids of one-sided alignments on any transcript of g1 or g2 and, as a
		 * side effect, sets g1_nopens and g2_nopens. Both genes must have an entry in gene2tridx,
		 * or the loop throws NullPointerException. A read seen on several transcripts of one gene
		 * counts once per gene and direction, because the buckets are sets.
		 */
		public HashSet<Integer> getOneSideReads(TRMappingHandler trHandler) {
			HashSet<Integer> g1trs = trHandler.gene2tridx.get(g1);
			HashSet<Integer> g2trs = trHandler.gene2tridx.get(g2);
			HashSet<Integer> relevant_idx = new HashSet<Integer>();
			Vector<HashSet<Integer>> vr_gp = new Vector<HashSet<Integer>>();
			int vr_idx =0;
			// Four buckets, indexed 2*gi+fw_i.
			for (int k=0;k<4;k++) vr_gp.add(new HashSet<Integer>());
			for (int gi=0;gi<2;gi++) {
				for (int tridx : trHandler.gene2tridx.get(gi==0?g1:g2)) {
					for (int fw_i=0;fw_i<2;fw_i++) {
						TranscriptMapping trm = trHandler.idx2tr.get(tridx);
						Vector<Tuple3<Integer,Boolean,Region1D>> src = fw_i==0?trm.fw_singletons:trm.rw_singletons;
						HashSet<Integer> rel = ObjectGetter.mapToSet(src, t->t.get0());
						vr_gp.get(2*gi+fw_i).addAll(rel);
						relevant_idx.addAll(rel);
					}
				}
			}
			// vr_gp holds the read ids of all transcripts per gene and direction: indices 0 and 1
			// (fw, rw) belong to g1, indices 2 and 3 to g2.
			g1_nopens=UPair.createU(vr_gp.get(0).size(), vr_gp.get(1).size());
			g2_nopens=UPair.createU(vr_gp.get(2).size(), vr_gp.get(3).size());
			
			return relevant_idx;
		}
	}
	/**
	 * Fragment profile of one transcript: fragment start and end counts by position, counted
	 * regions, and one-sided reads per direction. dict_id is the transcript's index in the BAM
	 * sequence dictionary and is its key in TRMappingHandler.
	 */
	public static class TranscriptMapping {
		String trid;
		String geneid;
		int dict_id;
		/**
		 * Region to count; TRMappingHandler.write prints it.
		 */
		HashMap<Region1D,Integer> pairs = new HashMap<Region1D,Integer>();
		/**
		 * Fragment start position to number of pairs, filled by TRMappingHandler.addPair; writeRMQ
		 * keeps only transcripts where this map is non-empty.
		 */
		HashMap<Integer,Integer> starts = new HashMap<Integer,Integer>();
		HashMap<Integer,Integer> ends = new HashMap<Integer,Integer>();
		/**
		 * Entries of (read id, aligned on the forward strand, aligned region) for reads whose mate
		 * did not map.
		 */
		Vector<Tuple3<Integer,Boolean,Region1D>> fw_singletons = new Vector<Tuple3<Integer,Boolean,Region1D>>();
		Vector<Tuple3<Integer,Boolean,Region1D>> rw_singletons = new Vector<Tuple3<Integer,Boolean,Region1D>>();
		public TranscriptMapping(String gn, String tr,int tid) {
			this.geneid=gn;
			this.trid=tr;
			this.dict_id = tid;
		}
		void addSingle(int rid,SAMRecord sr,boolean fw) {
			Vector<Tuple3<Integer,Boolean,Region1D>> t = fw?fw_singletons:rw_singletons;
			boolean strand = !sr.getReadNegativeStrandFlag();
			// The SAM alignment end is inclusive, so one is added before building the region.
			Region1D r = new Region1D(sr.getAlignmentStart(),sr.getAlignmentEnd()+1);
			t.add(Tuple3.create(rid, strand, r));
		}
		@Override
		public String toString() {return String.format("tr: %s gene: %s id: %d %d pairs, %d starts, %d ends\n",trid,geneid,dict_id,pairs.size(),starts.size(),ends.size());}
	}
	/**
	 * Opens the MapDB file written by writeRMQ and returns its tmap map; the database is closed at
	 * JVM shutdown, so the map stays usable until then.
	 */
	public static Map<String,TranscriptMapping> readMap(File f) {
		DB db = DBMaker.newFileDB(f).closeOnJvmShutdown().make();
		return db.getHashMap("tmap");
	}
	
	/**
	 * Binary layout of a TranscriptMapping in MapDB: gene id, transcript id, dict id, starts,
	 * ends, pairs, forward singletons, reverse singletons. deserialize must read the fields in
	 * exactly this order, and adding a field means changing both methods and makes existing files
	 * unreadable.
	 */
	public static class TMSerializer implements Serializer<TranscriptMapping>, Serializable {

		static String readString(DataInput di) throws IOException {
			return di.readUTF();
		}
		@Override
		public int fixedSize() {
			// -1 tells MapDB that records have variable size.
			return -1;
		}

		
		
		/**
		 * Layout: entry count, then key and value for each entry.
		 */
		static void writeIntMap(DataOutput out,HashMap<Integer,Integer> m) throws IOException {
			out.writeInt(m.size());
			for (Map.Entry<Integer,Integer> e : m.entrySet()) {
				out.writeInt(e.getKey());
				out.writeInt(e.getValue());
			}
		}
		/**
		 * Layout: entry count, then x1, x2 and count for each region.
		 */
		static void writePairMap(DataOutput out,HashMap<Region1D,Integer> m) throws IOException {
			out.writeInt(m.size());
			for (Map.Entry<Region1D,Integer> e : m.entrySet()) {
				out.writeInt(e.getKey().getX1());
				out.writeInt(e.getKey().getX2());
				out.writeInt(e.getValue());
			}
		}
		
		static HashMap<Region1D,Integer> readPairMap(DataInput in) throws IOException {
			HashMap<Region1D,Integer> rv = new HashMap<Region1D,Integer>();
			int s = in.readInt();
			for (int i=0;i<s;i++) {
				Region1D r1 = new Region1D(in.readInt(),in.readInt());
				rv.put(r1, in.readInt());
			}
			
			return rv;
		}

		
		static HashMap<Integer,Integer> readIntMap(DataInput in) throws IOException {
			HashMap<Integer,Integer> rv = new HashMap<Integer,Integer>();
			int s = in.readInt();
			for (int i=0;i<s;i++) rv.put(in.readInt(),in.readInt());
			return rv;
		}
		/**
		 * Reads a count, then read id, strand flag, x1 and x2 for each entry, mirroring
		 * writeOpens; a zero count has no further bytes.
		 */
		static Vector<Tuple3<Integer,Boolean,Region1D>> readOpens(String id,DataInput in) throws IOException {
			int nelems = in.readInt();
			Vector<Tuple3<Integer,Boolean,Region1D>> rv = new Vector<Tuple3<Integer,Boolean,Region1D>>();
			if (nelems==0) return rv;
			System.out.printf("%s read: %d\n", id,nelems);
			for (int i=0;i<nelems;i++) {
				rv.add(Tuple3.create(in.readInt(), in.readBoolean(), new Region1D(in.readInt(), in.readInt())));
			}
			System.out.printf("%s\n",rv);
			return rv;
		}
		static void writeOpens(DataOutput out, TranscriptMapping tm,  Vector<Tuple3<Integer,Boolean,Region1D>> v) throws IOException {
			out.writeInt(v.size());
			// Nothing follows a zero count, and readOpens relies on that.
			if (v.size()==0) return;
			System.out.printf("%s: write %d\n", tm.trid, v.size());
			for (Tuple3<Integer,Boolean,Region1D> t : v) {
				out.writeInt(t.get0());
				out.writeBoolean(t.get1());
				out.writeInt(t.get2().getX1());
				out.writeInt(t.get2().getX2());
			}
		}

		@Override
		public void serialize(DataOutput out, TranscriptMapping tm) throws IOException {
			out.writeUTF(tm.geneid);
			out.writeUTF(tm.trid);
			out.writeInt(tm.dict_id);
			writeIntMap(out, tm.starts);
			writeIntMap(out, tm.ends);
			writePairMap(out, tm.pairs);
			writeOpens(out,tm,tm.fw_singletons);
			writeOpens(out,tm,tm.rw_singletons);
		}
		
		@Override
		public TranscriptMapping deserialize(DataInput in, int available) throws IOException {
			// Java evaluates arguments left to right, so the first UTF is the gene id and the
			// second the transcript id. That matches both the constructor order (gene, transcript,
			// id) and the write order in serialize.
			TranscriptMapping tm = new TranscriptMapping(in.readUTF(),in.readUTF(),in.readInt());
			tm.starts = readIntMap(in);
			tm.ends = readIntMap(in);
			tm.pairs = readPairMap(in);
			tm.fw_singletons = readOpens(tm.trid,in);
			tm.rw_singletons = readOpens(tm.trid,in);
			return tm;
		}
		
	}
	/**
	 * Shared serializer, passed to MapDB whenever the tmap map is created.
	 */
	static TMSerializer SERIALIZER = new TMSerializer();
	/**
	 * Indexes transcripts by their position in the BAM sequence dictionary and, during analyze,
	 * accumulates fragment profiles and the insert-size histogram. addSR must run for every
	 * dictionary entry before addSingle or addPair, because both look transcripts up by reference
	 * index.
	 */
	public static class TRMappingHandler {
		Logger log = LogConfig.getLogger();
		HashMap<Integer,TranscriptMapping> idx2tr = new HashMap<Integer, TranscriptMapping>();
		/**
		 * Transcript dictionary index to gene index, which is the gene's position in genevec.
		 */
		HashMap<Integer,Integer> seqidx2gidx = new HashMap<Integer,Integer>();
		/**
		 * Gene ids in first-seen order; this order fixes the output order of write and writeRMQ.
		 */
		Vector<String> genevec = new Vector<String>();
		HashMap<String,Integer> genes = new HashMap<String,Integer>();
		HashMap<String, HashSet<Integer>> gene2tridx = new HashMap<String, HashSet<Integer>>();
		HashMap<Integer,Chromosome> idx2chr = new HashMap<Integer, Chromosome>();
		GTFAnnotation annot;
		/**
		 * Number of read ids with at least one shared transcript, counted once per read.
		 */
		int nmapped_pairs = 0;
		/**
		 * Insert size to count, one count per shared transcript of a pair, recorded before the
		 * insert-size filter.
		 */
		HashMap<Integer,Integer> insertsizes = new HashMap<Integer, Integer>();
		public TRMappingHandler(GTFAnnotation annot) {
			this.annot = annot;
		}
		/**
		 * Rebuilds only idx2tr and gene2tridx from a stored map; genevec, genes and seqidx2gidx
		 * stay empty, so write and writeRMQ emit nothing from this state.
		 */
		public TRMappingHandler(GTFAnnotation annot,Map<String,TranscriptMapping> m) {
			this(annot);
			
			for (TranscriptMapping tm : m.values()) {
				idx2tr.put(tm.dict_id, tm);
				MapBuilder.update(gene2tridx, tm.geneid, tm.dict_id);
			}
		}
		/**
		 * Draws the insert-size distribution as percentages of nmapped_pairs. The x label reports
		 * the mode of a blurred histogram and the half-width of a window around it that covers 90%
		 * of nmapped_pairs. Sizes of 1000 or more are left out of the histogram.
		 */
		public void writeInsertSizePlot(File out) {
			if (out == null) return;
			Rplot.RPlotConfiguration config = new Rplot.RPlotConfiguration();
			int MAXI = 1000;
			int BLUR = 10;
			int[] histogram = new int[MAXI];
			int[] blurred_histogram = new int[MAXI];
			for (int i=0;i<MAXI;i++) {
				Integer v = insertsizes.get(i);
				if (v!=null) histogram[i]=v;
			}
			
			int maxj = 0;
			for (int i=0;i<MAXI;i++) {
				// Sums the window j in [i-10, i+9], clipped to the array; the strict comparison
				// keeps the first maximum on ties.
				for (int j=Math.max(i-BLUR,0);j<i+BLUR && j<MAXI;j++) blurred_histogram[i]+=histogram[j];
				if (blurred_histogram[i]>blurred_histogram[maxj]) maxj=i;
			}
			// smallest window around the blurred maximum covering 90% of the mapped pairs
			int covered;
			int valid_dist = -1;
			double n = 0.0+this.nmapped_pairs;
			// Tries half-widths from 10 up to maxj-1 and keeps the first that reaches 90%; for
			// example, maxj 250 with maxdist 30 sums histogram[220..279]. If none reaches 90%, or
			// maxj is 10 or less, valid_dist stays -1.
			for (int maxdist=10;maxdist<maxj;maxdist++) {
				covered=0;
				for (int j=Math.max(0, maxj-maxdist);j<Math.min(MAXI, maxj+maxdist);j++) covered+=histogram[j];
				if (covered/n<0.9) continue;
				valid_dist=maxdist;
				break;
			}
			Points.create(String.format("insert sizes (%2.2f Mio))",n/1e6), config, insertsizes.entrySet(),e->e.getKey(),e->100.0*e.getValue()/n);
			config.setXlimits(Pair.create(0.0, 1000.0));
			
		
			
			Rplot rplot = new Rplot(config);
			config.setYlabel("frequency");
			config.setXlabel(String.format("insert size (best: %d blurred: %2.2f%% dev for 90%%: %d)",maxj,100.0*blurred_histogram[maxj]/n,valid_dist));
			config.configureLegend("topright");
			rplot.plot(false);
			ImageUtils.saveImage(rplot.getBufferedImage(true), out);

		}
		/**
		 * Replaces outfile with a MapDB file whose tmap map holds, by transcript id and encoded
		 * with SERIALIZER, every transcript with at least one fragment start. Genes are visited in
		 * genevec order.
		 */
		public void writeRMQ(File outfile) throws IOException {
			if (outfile.exists()) outfile.delete();
			// Sum of all insert-size counts, i.e. the transcript-level pairs recorded; used only
			// in the log line.
			int nsum = NumUtils.sum(insertsizes.values()).intValue();
			log.info("write %s for rmq got %d pairs", outfile.getAbsoluteFile(),nsum);
			DB db = DBMaker.newFileDB(outfile).make();
			Map<String,TranscriptMapping> tmap = db.createHashMap("tmap").valueSerializer(CheckFusionTranscripts.SERIALIZER).make();
			for (String gn : genevec) {
				Vector<TranscriptMapping> v = ObjectGetter.filter(ObjectGetter.map(gene2tridx.get(gn),_i->idx2tr.get(_i)),_tr->_tr.starts.size()>0);
				if (v.size()==0) continue;
				for (TranscriptMapping tm : v) tmap.put(tm.trid,tm);
			}
			db.commit();
			db.close();

		}
		/**
		 * Registers one reference sequence as a transcript. Its dictionary index becomes the
		 * transcript key, and its gene, found in the annotation by the sequence name, gets a new
		 * index the first time it appears.
		 */
		public void addSR(SAMSequenceRecord ssr) {
			Chromosome ch = Chromosome.obtain(ssr.getSequenceName());
			idx2chr.put(ssr.getSequenceIndex(),ch);
			int idx = ssr.getSequenceIndex();
			String tr = ssr.getSequenceName();
			String gid = annot.getGeneIdByTranscriptId(tr);
			idx2tr.put(idx, new TranscriptMapping(gid, tr,idx));
			Integer old = genes.get(gid);
			if (old==null) {
				// Assigns the next gene index and also stores it in old, so the line after uses
				// the same variable for new and known genes.
				genes.put(gid,old = genevec.size());
				genevec.add(gid);
			}
			seqidx2gidx.put(idx, old);
			MapBuilder.update(gene2tridx, gid, idx);
		}
		/**
		 * Prints one tab-separated line per transcript with counted regions: gene, transcript, and
		 * x1-x2:count entries joined by commas.
		 */
		public void write(PrintWriter pw) {
			for (String gn : genevec) {
				Vector<TranscriptMapping> v = ObjectGetter.filter(ObjectGetter.map(gene2tridx.get(gn),_i->idx2tr.get(_i)),_tr->_tr.pairs.size()>0);
				if (v.size()==0) continue;
				for (TranscriptMapping tm : v) {
					String info = StringUtils.join(",", ObjectGetter.<Map.Entry<Region1D,Integer>,String>map(tm.pairs.entrySet(), e->String.format("%d-%d:%d", e.getKey().getX1(),e.getKey().getX2(),e.getValue())));
					pw.printf("%s\t%s\t%s\n", tm.geneid,tm.trid,info);
				}
			}
		}
		/**
		 * Files each record under the transcript of its reference index; fw tells which mate file
		 * the records came from.
		 */
		public void addSingle(int idx,boolean fw,Vector<SAMRecord>v) {
			for (SAMRecord sr : v)
				idx2tr.get(sr.getReferenceIndex()).addSingle(idx,sr,fw);
		}
		/**
		 * Records the fragment span on every transcript hit by both mates. The span runs from the
		 * smaller alignment start to the larger end: mates at 100..150 and 300..349 give start
		 * 100, end 349 and insert size 249.
		 */
		public void addPair(int idx,Vector<SAMRecord> fw_v,Vector<SAMRecord> rw_v,ExtractConfig ec) {
			HashMap<Integer,SAMRecord> fw = ObjectGetter.buildReverseMap(fw_v, sr->sr.getReferenceIndex());
			HashMap<Integer,SAMRecord> rw = ObjectGetter.buildReverseMap(rw_v, sr->sr.getReferenceIndex());
			Set<Integer> valids = SetInfo.intersect(fw.keySet(), rw.keySet());
			// Reads without a shared transcript add nothing and are not counted in nmapped_pairs.
			if (valids.size()==0) return;
			nmapped_pairs++;
			for (int _idx : valids) {
				TranscriptMapping tm = idx2tr.get(_idx);
				SAMRecord sr1 = fw.get(_idx);
				SAMRecord sr2 = rw.get(_idx);
				int start = Math.min(sr1.getAlignmentStart(),sr2.getAlignmentStart());
				int end = Math.max(sr1.getAlignmentEnd(),sr2.getAlignmentEnd());
				int insertsize = end-start;
				MapBuilder.update(insertsizes,insertsize);
				// With insertsize above 0, spans outside insertsize plus or minus maxinsertdev are
				// left out of starts and ends but stay in the histogram; for example, 300 and 50
				// keep sizes 250 to 350.
				if (ec.insertsize>0 && (ec.insertsize-ec.maxinsertdev>insertsize||ec.insertsize+ec.maxinsertdev<insertsize)) continue;
				MapBuilder.update(tm.starts, start);
				MapBuilder.update(tm.ends, end);
			}
		}
	}
	
	/**
	 * Writes the classified alignments to four BAM files: same-transcript pairs, forward-only and
	 * reverse-only singletons, and cross-transcript pairs. It also tallies counts in a TRStats
	 * that close writes. addHeader must be called before any record is added.
	 */
	public static class MappingWriter {
		BAMFileWriter trpairs;
		BAMFileWriter fw_single;
		BAMFileWriter rw_single;
		BAMFileWriter gpairs;
		File statout=null;
		TRStats stats;
		public MappingWriter(File trout,File fw_out,File rw_out,File gp_out,File statout) {
			stats = new TRStats(statout,true);
			trpairs = new BAMFileWriter(trout);
			fw_single = new BAMFileWriter(fw_out);
			rw_single = new BAMFileWriter(rw_out);
			gpairs = new BAMFileWriter(gp_out);
		}
		public void addHeader(SAMFileHeader tr_header) {
			// Each writer gets its own header clone, and every record is pointed to its writer's
			// header before it is written.
			trpairs.setHeader(tr_header.clone());
			fw_single.setHeader(tr_header.clone());
			rw_single.setHeader(tr_header.clone());
			gpairs.setHeader(tr_header.clone());
		}

		public void addSingle(SAMRecord sr,boolean fw) {
			BAMFileWriter bfw = fw?fw_single:rw_single;
			sr.setHeader(bfw.getFileHeader());
			bfw.addAlignment(sr);
			// Counts singletons per reference name and direction in the stats.
			Map<String,Integer> mt = ((fw)?stats.t2fw:stats.t2rw);
			MapBuilder.update(mt, sr.getReferenceName(),1);
		}
		public void addPair(SAMRecord fw,SAMRecord rw, boolean fusion) {
			try {
				// Works on copies, so the flag and mate changes below leave the caller's records
				// untouched; analyze passes the same record in several pairs when it writes a
				// cross product.
				fw = (SAMRecord) fw.clone();
				rw = (SAMRecord) rw.clone();
			} catch (CloneNotSupportedException e) {
				throw new FRuntimeException("clone exception at copying sam records");
			}
			// Insert size here is the span from the smaller start to the larger end of both mates.
			int start = Math.min(fw.getAlignmentStart(),rw.getAlignmentStart());
			int end = Math.max(fw.getAlignmentEnd(),rw.getAlignmentEnd());
			MapBuilder.update(stats.t2npairs, fw.getReferenceName(),1);
			MapBuilder.update(stats.insert2count, end-start,1);
			// Fusion pairs go to gpairs and all other pairs to trpairs.
			BAMFileWriter target = fusion?gpairs:trpairs;
			fw.setHeader(target.getFileHeader());
			rw.setHeader(target.getFileHeader());
			// Marks fw as the first and rw as the second mate of a proper pair, and links each to
			// the other's strand, start and reference.
			fw.setReadPairedFlag(true);
			rw.setReadPairedFlag(true);
			fw.setProperPairFlag(true);
			rw.setProperPairFlag(true);
			fw.setFirstOfPairFlag(true);
			rw.setFirstOfPairFlag(false);
			
			fw.setMateNegativeStrandFlag(rw.getReadNegativeStrandFlag());
			rw.setMateNegativeStrandFlag(fw.getReadNegativeStrandFlag());
			fw.setMateAlignmentStart(rw.getAlignmentStart());
			rw.setMateAlignmentStart(fw.getAlignmentStart());
			fw.setMateReferenceName(rw.getReferenceName());
			rw.setMateReferenceName(fw.getReferenceName());
			target.addAlignment(fw);
			target.addAlignment(rw);
		}
		public void close() {
			// Stats are written first, then all four BAM files are closed.
			stats.write();
			trpairs.close();
			fw_single.close();
			rw_single.close();
			gpairs.close();
		}
	}
	/**
	 * Classifies each read id of the fw and rw BAM files in turn and writes the candidate gene
	 * pairs to candout. A read unmapped on both sides is only counted, and one mapped on a single
	 * side is written as singletons. A read with too many alignments on either side is skipped,
	 * and a shared transcript or shared gene ends its processing. Otherwise a read with one gene,
	 * one block layout and one strand per side, on opposite strands, becomes evidence for its gene
	 * pair.
	 */
	public static void analyze(HomologyHandler hh,GTFAnnotation annot, int minfrags, File fw,File rw, File candout,File tprofout,MappingWriter mw,ExtractConfig ec) {
		System.out.printf("%s, %s -> %s %s\n", fw.getAbsolutePath(),rw.getAbsolutePath(),candout==null?null:candout.getAbsolutePath(),tprofout==null?null:tprofout.getAbsolutePath());
		// Read ids with only fw or only rw alignments; used only in the progress output.
		HashSet<Integer> gfsplit_target_fws = new HashSet<>();
		HashSet<Integer> gfsplit_target_rws = new HashSet<>();
		Iterator<Pair<Integer,HashMap<File,Vector<SAMRecord>>>> it = new ReadMappingComparer(fw,rw);
		int nunmapped = 0; int none_mapped = 0;int checked=0; int nsamegene = 0; int nambig= 0; int nstrandmismatch = 0;
		Vector<Integer> maxmapped_fw = new Vector<>();Vector<Integer> maxmapped_rw = new Vector<>();
		HashSet<UPair<String>> candidates = new HashSet<>();
		// The fw header supplies the transcript dictionary for both inputs and all outputs, so
		// rw's reference indices must refer to the same dictionary.
		SAMFileReader sam_reader = new SAMFileReader(fw);
		sam_reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		SAMFileHeader sfh = sam_reader.getFileHeader();
		mw.addHeader(sfh);
		TRMappingHandler trHandler = new TRMappingHandler(annot);
		for (SAMSequenceRecord ssr : sfh.getSequenceDictionary().getSequences()) {
			trHandler.addSR(ssr);
		}
		HashMap<UPair<String>,GenePairInfo> gp2infos = new HashMap<>();
		ReadInDelInfos rid_infos = new ReadInDelInfos();
		HashSet<UPair<SAMRecord>> jumpsones = new HashSet<UPair<SAMRecord>>();
		while (it.hasNext()) {
			Pair<Integer,HashMap<File, Vector<SAMRecord>>> p = it.next();
			int rid = p.getFirst();
			// Unmapped records are dropped; reference indices point into the shared sequence
			// dictionary.
			Vector<SAMRecord> fw_v = ObjectGetter.filter(p.getSecond().get(fw),_sr->!_sr.getReadUnmappedFlag());
			Vector<SAMRecord> rw_v = ObjectGetter.filter(p.getSecond().get(rw),_sr->!_sr.getReadUnmappedFlag());
			HashSet<Integer> tlist1 = ObjectGetter.mapToSet(fw_v,_sr->_sr.getReferenceIndex());
			HashSet<Integer> tlist2 = ObjectGetter.mapToSet(rw_v,_sr->_sr.getReferenceIndex());
			if (tlist1.size()==0 && tlist2.size()==0) {
				nunmapped++;continue;
			}
			// Only one side mapped, so that side's alignments are kept as singletons for one-sided
			// evidence.
			if (tlist1.size()==0 || tlist2.size()==0) {
				none_mapped++;
					for (int i=0;i<2;i++) {
						Vector<SAMRecord> src = i==0?fw_v:rw_v;
						for (SAMRecord sr : src) {
							mw.addSingle(sr,i==0);
						}
					}
					// fw is true when the forward side mapped, and the records passed are those of
					// the mapped side.
					trHandler.addSingle(rid,tlist1.size()!=0,tlist1.size()==0?rw_v:fw_v);
					if (tlist1.size()!=0) gfsplit_target_fws.add(rid);
					if (tlist2.size()!=0) gfsplit_target_rws.add(rid);

				continue;
			}
			// A mate with maxmapping or more alignments is skipped, and a maxmapping of 0 or less
			// turns the limit off; with 10, a mate mapped to 10 transcripts is skipped.
			if (ec.maxmapping<=fw_v.size()&&ec.maxmapping>0) {
				maxmapped_fw.add(rid);continue;}
			if (ec.maxmapping<=rw_v.size()&&ec.maxmapping>0) {
				maxmapped_rw.add(rid);continue;}
			
			// Counts reads that reached classification; the progress output prints every 10000 of
			// them.
			checked++;
			int ov = SetInfo.intersect(tlist1, tlist2).size();
			if (ov>0) {
				// Same transcript: one pair per shared transcript goes to the transcript BAM.
				for (int tidx : SetInfo.intersect(tlist1, tlist2)) {
					mw.addPair(
						ObjectGetter.filterOne(fw_v, _sr->_sr.getReferenceIndex()==tidx),
						ObjectGetter.filterOne(rw_v, _sr->_sr.getReferenceIndex()==tidx),
						false);
				}
			}
			else {
				// No shared transcript: every fw alignment is paired with every rw alignment and
				// written as a fusion pair, so 2 and 3 alignments give 6 pairs.
				for (int i=0;i<fw_v.size();i++) for (int j=0;j<rw_v.size();j++) mw.addPair(fw_v.get(i), rw_v.get(j), true);
			}
			// Profiles use only same-transcript pairs, and only when a profile output file is
			// given.
			if (tprofout!=null &&ov>0) {
				trHandler.addPair(rid,fw_v, rw_v,ec);
			}
			// no shared transcript: check for a shared gene instead
			if (ov==0) {
				// Maps transcript indices to gene indices through seqidx2gidx, so two isoforms of
				// one gene still count as shared.
				HashSet<Integer> gidxlist1 = ObjectGetter.mapToSet(tlist1, idx->trHandler.seqidx2gidx.get(idx));
				HashSet<Integer> gidxlist2 = ObjectGetter.mapToSet(tlist2, idx->trHandler.seqidx2gidx.get(idx));
				ov=SetInfo.intersect(gidxlist1, gidxlist2).size();
			}
			// ov is the shared transcript count or, if that was zero, the shared gene count, so
			// nsamegene also includes same-transcript reads.
			if (ov>0) {
				nsamegene++;
				if (checked%10000==0) {
					// Locks hh because getSeqId, synchronized on hh, may be changing seqids in
					// another job.
					synchronized(hh) {
					System.out.printf("after %d checked %d same genes (%d mapped pairs) %d ambig, %d strand mismatch got %d candidate genepairs and %d calculated alignments, %d above treshold\n",
						checked, nsamegene,trHandler.nmapped_pairs,nambig,nstrandmismatch,candidates.size(),hh.seqids.size(),ObjectGetter.filter(hh.seqids.values(), d->d>ec.homtreshold).size());
					}
					System.out.printf("oneside mapped: %d fw: %d rw: %d genepairs: %d, fragments: %s\n",none_mapped,gfsplit_target_fws.size(),gfsplit_target_rws.size(),gp2infos.size(),NumUtils.getNumInfo(gp2infos.values(), gpi1->gpi1.readpairs.size()));
				}
				continue;
			}
			Vector<String> t1list = ObjectGetter.map(fw_v,sr1->sr1.getReferenceName());
			Vector<String> t2list = ObjectGetter.map(rw_v,sr1->sr1.getReferenceName());
			HashSet<String> g1list;HashSet<String>g2list;
			// Annotation lookups are serialized on annot because jobs may share it.
			synchronized(annot) {
				g1list = ObjectGetter.mapToSet(t1list,t->annot.getGeneIdByTranscriptId(t));
				g2list = ObjectGetter.mapToSet(t2list,t->annot.getGeneIdByTranscriptId(t));
			}
			// Each mate must map to exactly one gene; otherwise the pair cannot be assigned and is
			// counted as ambiguous.
			if (g1list.size()>1||g2list.size()>1) {
				nambig++;
				continue;
			}
			Gene g1 = annot.getGene(ObjectGetter.first(g1list));
			Gene g2 = annot.getGene(ObjectGetter.first(g2list));
			// The sorted key lets A-B and B-A evidence share one GenePairInfo.
			UPair<String> gk = UPair.createUSorted(g1.id, g2.id);
			candidates.add(gk);
			// Position tuples on the gene's own transcript; alignments on several transcripts with
			// the same blocks collapse into one tuple.
			HashSet<Tuple> g1pos = ObjectGetter.mapToSet(fw_v,sr1->getPosTuple(g1.transcripts.get(sr1.getReferenceName()),sr1));
			HashSet<Tuple> g2pos = ObjectGetter.mapToSet(rw_v,sr1->getPosTuple(g2.transcripts.get(sr1.getReferenceName()),sr1));
			if (g1pos.size()>1 || g2pos.size()>1) {
				nambig++;
				continue;
			}
			// True for alignments on the forward strand.
			HashSet<Boolean> strands1 = ObjectGetter.mapToSet(fw_v,sr1->!sr1.getReadNegativeStrandFlag());
			HashSet<Boolean> strands2 = ObjectGetter.mapToSet(rw_v,sr1->!sr1.getReadNegativeStrandFlag());
			if (strands1.size()>1||strands2.size()>1) {
				System.out.printf("ambigous strands!\n");
				nambig++;
				continue;}
			boolean s1 = ObjectGetter.first(strands1),s2=ObjectGetter.first(strands2);
			// Only mates on opposite strands are kept; equal strands count as a mismatch.
			if (s1==s2) {
				nstrandmismatch++;
				continue;
			}
			GenePairInfo gpi = gp2infos.get(gk);
			if (gpi==null) gp2infos.put(gk,gpi=new GenePairInfo(g1.id, g2.id));
			// Orders the tuples by gpi.g1: if the pair was created with fw on B and this read has
			// fw on A, the rw tuple, which lies on B, comes first.
			UPair<Tuple> posp = gpi.g1.equals(g1.id) ? UPair.createU(ObjectGetter.first(g1pos), ObjectGetter.first(g2pos)) : UPair.createU(ObjectGetter.first(g2pos), ObjectGetter.first(g1pos));
			gpi.readpairs.add(rid);
			gpi.pospairs.add(posp);
			if (checked%10000==0) {
				synchronized(hh) {
				System.out.printf("after %d checked %d same genes, %d ambig, %d strand mismatch got %d candidate genepairs and %d calculated alignments, %d above treshold\n",
						checked, nsamegene,nambig,nstrandmismatch,candidates.size(),hh.seqids.size(),ObjectGetter.filter(hh.seqids.values(), d->d>ec.homtreshold).size());
				}
			}
			
		}
		
		System.out.printf("ummapped: %d same genes: %d ambig: %d strand mismatch: %d max fw: %d rw: %d checked: %d gpairs: %d\n", nunmapped,nsamegene,nambig,nstrandmismatch,maxmapped_fw.size(),maxmapped_rw.size(),checked,candidates.size());
		// the transcript profile (starts, ends, singletons) and the insert size plot
		if (tprofout!=null) try {trHandler.writeRMQ(tprofout);} catch (IOException e) {throw new FRuntimeException("i/o error: %s at writing %s",e,e.getMessage(),tprofout);}
		// Writes nothing when insertout is not set.
		trHandler.writeInsertSizePlot(ec.insertout);
		// Closing the writer also writes the transcript stats.
		mw.close();
		PrintWriter pw = FileUtils.getWriter(candout);
		pw.print(GenePairInfo.getHeader());
		// Keeps gene pairs with at least minfrags distinct position pairs, so repeated fragments
		// at the same positions count once; with minfrags 2, a pair seen at only one position pair
		// is dropped however many reads support it.
		Vector<GenePairInfo> vg = ObjectGetter.filter(gp2infos.values(), gpi1->gpi1.pospairs.size()>=minfrags);
		HashSet<Integer> relevant_idx = new HashSet<Integer>();
		HashSet<Integer> oneside_relevant = new HashSet<Integer>();
		for (GenePairInfo gpi : vg) {
			// Pairs whose genes are missing from the trmap get null and are left out of the table.
			Double seqid = hh.getSeqId(gpi.g1, gpi.g2);
			if (seqid==null) continue;
			gpi.seqid = seqid;
				pw.print(gpi.getRecord());
		}
		pw.close();
		System.out.printf("got %d relevant reads\n",relevant_idx.size());
	}
	/**
	 * Run parameters: insertsize and maxinsertdev filter profile spans when insertsize is above 0,
	 * maxmapping caps alignments per mate, homtreshold only sets the score cutoff counted in the
	 * progress output, and insertout names the plot file.
	 */
	static class ExtractConfig {
		int insertsize;
		int maxinsertdev;
		int minfrags;
		int maxmapping;
		double homtreshold;
		File insertout;
	}
	/**
	 * Entry point; exactly one mode runs, chosen by the first matching option in this order:
	 * checkstat, testdbw, testdbr, writetrmap, fw together with rw, jobs.
	 */
	public static void main(String[] args) throws IOException {
		// The UK locale makes every printf use '.' as the decimal separator.
		Locale.setDefault(Locale.UK);
		
		SimpleOptionParser cmd = new SimpleOptionParser(
				"org","fw","rw","fwsensout","rwsensout","maxmapping","fwfastq","rwfastq","homtreshold","trprofileout","nthreads","minfrags","simpairs","jobs",
				"testdbw","testdbr","insertsize","maxinsertdev","insertout","od","checkstat","o","writetrmap","trmap");

		cmd.setDir("od");
		cmd.setFile("fw","rw","fwfastq","rwfastq","trmap","jobs","checkstat");
		cmd.setInt("maxmapping","minfrags","nthreads","insertsize","maxinsertdev");
		// -1 turns off the insert-size filter in TRMappingHandler.addPair.
		cmd.getOption("insertsize").setDefaultValue("-1");
		cmd.getOption("maxinsertdev").setDefaultValue("-1");
		cmd.setDefault("org","human");
		cmd.setDouble("homtreshold");
		cmd.setOptional("checkstat","od","trmap","maxmapping","insertout","homtreshold","nthreads","rwsensout","fwsensout","fwfastq","rwfastq","minfrags","simpairs","trprofileout","jobs","fw","rw","o");
		cmd.setSwitches("writetrmap","testdbw","testdbr");
		if (!OptionParser.parseParams(args, true, false, true, true, cmd)) return;
		if (cmd.isOptionSet("checkstat")) {
			// Builds a TRStats from the given file and returns without running anything else.
			TRStats stats = new TRStats(cmd.getFile("checkstat"));
			return;
		}
		
		ExtractConfig ec = new ExtractConfig();
		ec.insertsize = cmd.getInt("insertsize");
		ec.maxinsertdev = cmd.getInt("maxinsertdev");
		ec.insertout = cmd.getOptionalFile("insertout");
		File tf = new File("testdb");
		if (cmd.isSet("testdbw")) {
			// Writes two sample mappings through SERIALIZER into a test database.
			DB db = DBMaker.newFileDB(new File("testdb")).make();
			Map<String,TranscriptMapping> tmap = db.createHashMap("tmap").valueSerializer(CheckFusionTranscripts.SERIALIZER).make();

			TranscriptMapping tm = new TranscriptMapping("bla","blue",10);
			tm.pairs.put(new Region1D(10,20), 12);
			tm.starts.put(8, 7);
			tm.ends.put(9, 12);
			tmap.put("1", tm);
			tmap.put("2",new TranscriptMapping("bla2","blue2",11));
			db.commit();db.close();
			
			
			return;
		}
		if (cmd.isSet("testdbr")) {
			

			// Prints the keys of test.rmq; the database files are deleted once it closes.
			DB db = DBMaker.newFileDB(new File("test.rmq")).closeOnJvmShutdown().deleteFilesAfterClose().make();
			Map<String,TranscriptMapping> map = db.getHashMap("tmap");
			System.out.println("map: "+map.keySet());
			return;
		}
		// Twenty unless nthreads is set; only the jobs mode uses it.
		int nthreads = cmd.getOptionalInt("nthreads", 20);
		Organism org1= ConfigManager.getGenomicOrganism(cmd.getValue("org"));
		GTFAnnotation annot = org1.getAnnot();
		Logger log = LogConfig.getLogger();
		HomologyHandler hh = new HomologyHandler();
		int minfrags = cmd.getOptionalInt("minfrags", 2);
		// Exports one line per protein of each protein-coding gene with transcript id, protein id,
		// gene id and sequence, the layout readTRInfos reads back as the trmap.
		if (cmd.isSet("writetrmap")) {
			log.info("wrie trmap");
			PrintWriter pw = cmd.getWriter("o");
			Vector<String> genes = ObjectGetter.toVector(org1.getAnnot().getGenesByType("protein_coding"));
			int np_written = 0;
			for (int i=0;i<genes.size();i++) {
				Gene g = org1.getAnnot().getGene(genes.get(i));
				for (Protein p : g.proteins.values()) {
					String pseq = GenomicUtils.getProteinSeq(p, org1.getGenome(), false);
					pw.printf("%s\t%s\t%s\t%s\n", p.parentTranscript.id,p.id,g.id,pseq);
					np_written++;
				}
				// Logs progress every 100 genes.
				if (i>0 && i%100==0) log.info("written %d/%d genes (%d proteins until now)", i,genes.size(),np_written);
			}
			pw.close();
			return;
		}
		File simpairs = cmd.getOptionalFile("simpairs",null);
		// Preloaded scores save realigning gene pairs that were already computed.
		if (simpairs!=null && simpairs.exists())
			hh.readScores(simpairs);
		log.info("read trmap from: %s", cmd.getOptionalFile("trmap"));
		hh.readTRInfos(cmd.getOptionalFile("trmap"));
		ec.maxmapping = cmd.getOptionalInt("maxmapping", 10);
		// Default threshold 40, on the 0 to 100 identity scale of getSeqId.
		ec.homtreshold = cmd.getOptionalDouble("homtreshold", 40);
		File fw = cmd.getOptionalFile("fw");
		File rw = cmd.getOptionalFile("rw");

		// A single run needs od and o, and only this mode writes the transcript profile, through
		// trprofileout.
		if (fw!=null && rw!=null) {
			File od = cmd.getFile("od");
			MappingWriter mw = new MappingWriter(new File(od,"trans.bam"),new File(od,"fw.bam"),new File(od,"rw.bam"),new File(od,"gf.bam"),new File(od,"trstats.map"));
			analyze(hh,annot, minfrags,fw,rw,cmd.getFile("o"),cmd.getOptionalFile("trprofileout"),mw,ec);
			return;
		}
		File jobs = cmd.getOptionalFile("jobs");
		if (jobs!=null) {
			// each job line: fw bam, rw bam, candidate output, output directory
			ThreadUtils.runLambdas(FileUtils.getFieldSetIterator(jobs,"\t"), sp->
				{
					int idx = 0;
					File _fw = new File(sp[idx++]);
					File _rw = new File(sp[idx++]);
					File candout = new File(sp[idx++]);
					File od = new File(sp[idx++]);

					// Each job writes its own BAM files and stats into its own directory, while
					// hh, annot and ec are shared by all jobs; the profile output is null here, so
					// trHandler.addPair is never called.
					MappingWriter mw = new MappingWriter(new File(od,"trans.bam"),new File(od,"fw.bam"),new File(od,"rw.bam"),new File(od,"gf.bam"),new File(od,"trstats.map"));
					analyze(hh,annot,minfrags,_fw, _rw, candout, null,mw,ec);
				}
					, nthreads, 500,true, 1, null);
		}
		
	}
	
}
