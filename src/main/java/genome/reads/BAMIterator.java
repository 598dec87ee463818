package genome.reads;

import genome.reads.readcount.IsoformRegionGetter;
import genome.reads.readcount.MultiIsoformRegion;

import java.io.File;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.BiConsumer;

import lmu.utils.FRuntimeException;
import lmu.utils.PeakableIterator;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.UPair;

import net.sf.samtools.AlignmentBlock;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;

/**
 * Iterates the position sorted BAM files of several samples together (sample key A per file).
 * Mates are joined to fragments, and each fragment is annotated against the genes: its READTYPE
 * and the genes with the isoforms it fits. Identical fragments (same blocks of both mates) share
 * one ReadAnnotInfo whose pcr_index counts per sample the copies seen after the first (0 for one
 * copy); pcr_handler gets each of them once no later read can be a copy.
 */
public class BAMIterator<A> {

	/**
	 * library strandness: POS if the first read lies on the transcript's strand, NEG if on the
	 * opposite one, UNSPEC for unstranded libraries
	 */
	public enum STRANDNESS {
		/**
		 * Keys are matched case-insensitively after trimming, so "True" and "fr-firststrand" are
		 * both recognised.
		 */
		POS("pos", "forward", "yes", "sense", "true", "fr-secondstrand"),
		NEG("neg", "reverse", "antisense", "false", "fr-firststrand"),
		UNSPEC("unspec", "unspecific", "unstranded", "no", "none", "fr-unstranded");

		String[] keys;

		STRANDNESS(String... keys) {
			this.keys = keys;
		}

		/** the value named by s (any of its keys, any case), null if none */
		public static STRANDNESS get(String s) {
			if (s == null) return null;
			for (STRANDNESS st : values())
				for (String k : st.keys)
					if (k.equalsIgnoreCase(s.trim())) return st;
			return null;
		}

		/** true for POS, false for NEG, null for UNSPEC, as addBAM takes it */
		public Boolean toBool() {
			return this == UNSPEC ? null : this == POS;
		}
	}

	/**
	 * TRANSCRIPTOMIC: fits at least one isoform (blocks in its exons, splits are its introns);
	 * MERGED_TRANSCRIPTOMIC: within the merged exons of a gene, but no isoform fits; INTRONIC:
	 * within a gene otherwise; INTERGENIC: within no gene (of the fragment's strand if known);
	 * INCONSISTENT: the mates contradict each other's splits; MATE_MISSING: one mate of a pair only
	 */
	public enum READTYPE {
		TRANSCRIPTOMIC, MERGED_TRANSCRIPTOMIC, INTRONIC, INTERGENIC, INCONSISTENT, MATE_MISSING
	}

	/** identity of a fragment: chromosome, orientation of the first read and the blocks of both mates */
	public static class AnnotKey {
		public String chr;
		public boolean strand;
		public RegionVector fw, rw;

		AnnotKey(String chr, boolean strand, RegionVector fw, RegionVector rw) {
			this.chr = chr;
			this.strand = strand;
			this.fw = fw;
			this.rw = rw;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof AnnotKey)) return false;
			AnnotKey k = (AnnotKey) o;
			// fw or rw is null for a lone read or a missing mate, so they are compared
			// null-safely.
			return strand == k.strand && chr.equals(k.chr) && Objects.equals(fw, k.fw) && Objects.equals(rw, k.rw);
		}

		@Override
		public int hashCode() {
			return Objects.hash(chr, strand, fw, rw);
		}

		@Override
		public String toString() {
			return String.format("%s(%c) %s / %s", chr, strand ? '+' : '-', fw, rw);
		}
	}

	/** the annotation of one distinct fragment, shared by all its copies in all samples */
	public static class ReadAnnotInfo<A> {
		public AnnotKey key;
		public READTYPE rtype;
		/** sample -> copies seen after the first */
		public HashMap<A, Integer> pcr_index = new HashMap<A, Integer>();
		public RegionVector merged;
		/** gene -> the isoforms the fragment fits (TRANSCRIPTOMIC only) */
		public HashMap<MultiIsoformRegion, HashSet<String>> TR_GENES = new HashMap<MultiIsoformRegion, HashSet<String>>();
		/** the transcribed strand: from the library strandness, else from the genes hit, else the first read's */
		public boolean strand;
		/**
		 * rank is the chromosome rank and pos the later mate start. The info stays cached (and can
		 * collect copies) until a record starts after pos.
		 */
		int rank, pos;
	}

	/** one fragment of one sample: fw the first read (or the unpaired one), rw the second */
	public static class AnnotatedRead {
		public SAMRecord fw, rw;
		public String chr;
		/** the sample key given to addBAM */
		public Object obj;
		public RegionVector merged;
		public ReadAnnotInfo<?> info;

		public READTYPE getType() {
			return info.rtype;
		}
	}

	/** a record with its blocks and the splits and read gaps toRV found */
	public static class SRInfo {
		public SAMRecord sr;
		public RegionVector rv;
		public TreeSet<Region1D> splits = new TreeSet<Region1D>(), deletions = new TreeSet<Region1D>();

		SRInfo(SAMRecord sr) {
			this.sr = sr;
			rv = toRV(sr, splits, deletions, MINSPLIT);
		}
	}

	/** reference gaps shorter than this (deletions) are joined into the blocks when annotating */
	static final int MINSPLIT = 10;

	IsoformRegionGetter annot;
	/**
	 * Optional; when null, cached infos are dropped without being reported.
	 */
	public BiConsumer<AnnotKey, ReadAnnotInfo<A>> pcr_handler = null;

	static class Src<A> {
		A id;
		File bam, bai;
		Boolean strandness;
	}

	Vector<Src<A>> srcs = new Vector<Src<A>>();

	public BAMIterator(IsoformRegionGetter annot) {
		this.annot = annot;
	}

	/**
	 * adds the BAM of sample id (bai null: next to the BAM); strandness true if the first read lies on
	 * the transcript's strand, false if on the opposite one, null if unstranded
	 */
	public void addBAM(A id, File bam, File bai, Boolean strandness) {
		Src<A> s = new Src<A>();
		s.id = id;
		s.bam = bam;
		s.bai = bai;
		s.strandness = strandness;
		srcs.add(s);
	}

	public Iterator<AnnotatedRead> getMultiBamIterator() {
		return new MultiIt(null, 0, 0);
	}

	/** the fragments with a read overlapping chr:start-end (needs the BAM indices) */
	public Iterator<AnnotatedRead> getMultiBamIterator(String chr, int start, int end) {
		return new MultiIt(chr, start, end);
	}

	class BamStream {
		Src<A> src;
		SAMFileReader reader;
		PeakableIterator<SAMRecord> it;
		/** mates waiting for their partner, by name, first-of-pair flag and start */
		LinkedHashMap<String, SRInfo> pending = new LinkedHashMap<String, SRInfo>();
	}

	class MultiIt implements Iterator<AnnotatedRead> {
		Vector<BamStream> streams = new Vector<BamStream>();
		HashMap<String, Integer> chr2rank = new HashMap<String, Integer>();
		LinkedHashMap<AnnotKey, ReadAnnotInfo<A>> cache = new LinkedHashMap<AnnotKey, ReadAnnotInfo<A>>();
		ArrayDeque<AnnotatedRead> out = new ArrayDeque<AnnotatedRead>();
		int cur_rank = -1;
		boolean done = false;

		MultiIt(String chr, int start, int end) {
			for (Src<A> s : srcs) {
				BamStream st = new BamStream();
				st.src = s;
				st.reader = s.bai == null ? new SAMFileReader(s.bam) : new SAMFileReader(s.bam, s.bai);
				st.reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
				// A region query needs the index. Without one, this fails when the iterator is
				// built, not on the first record.
				if (chr != null && !st.reader.hasIndex()) throw new FRuntimeException("no index for %s, needed for the query %s:%d-%d", s.bam, chr, start, end);
				st.it = new PeakableIterator<SAMRecord>(chr == null ? st.reader.iterator() : st.reader.queryOverlapping(chr, start, end));
				for (SAMSequenceRecord ssr : st.reader.getFileHeader().getSequenceDictionary().getSequences())
					chr2rank.putIfAbsent(ssr.getSequenceName(), chr2rank.size());
				streams.add(st);
			}
		}

		int rank(SAMRecord sr) {
			// A reference missing from every header gets the next free rank.
			return chr2rank.computeIfAbsent(sr.getReferenceName(), k -> chr2rank.size());
		}

		void advance() {
			BamStream best = null;
			// Takes the stream whose next record comes first by (rank, start). Ties go to the
			// earlier added stream, because the comparison is strict.
			for (BamStream st : streams) {
				if (!st.it.hasNext()) continue;
				SAMRecord sr = st.it.peak();
				if (best == null) {
					best = st;
					continue;
				}
				SAMRecord b = best.it.peak();
				int r = rank(sr), rb = rank(b);
				if (r < rb || r == rb && sr.getAlignmentStart() < b.getAlignmentStart()) best = st;
			}
			if (best == null) {
				// All streams are exhausted. Waiting mates are emitted alone, and
				// Integer.MAX_VALUE never equals a rank, so every cached info is handed over.
				flushPending();
				flushCache(Integer.MAX_VALUE, 0);
				for (BamStream st : streams) st.reader.close();
				done = true;
				return;
			}
			SAMRecord sr = best.it.next();
			// Unmapped and secondary records are dropped without output; hasNext keeps advancing.
			if (sr.getReadUnmappedFlag() || sr.getNotPrimaryAlignmentFlag()) return;
			int r = rank(sr);
			if (r != cur_rank) {
				// Pairs are only joined on one reference, so mates still waiting on the old
				// chromosome are emitted alone.
				flushPending();
				cur_rank = r;
			}
			// Runs before add, so infos ending before this start are handed over. Infos at this
			// very start stay cached, because a copy could still arrive.
			flushCache(r, sr.getAlignmentStart());
			add(best, sr);
		}

		/** joins sr with its waiting mate, or lets it wait for the mate */
		void add(BamStream st, SAMRecord sr) {
			SRInfo si = new SRInfo(sr);
			// Paired only if the mate is mapped on the same reference. Otherwise the read is
			// emitted alone, and with the paired flag set it becomes MATE_MISSING.
			boolean paired = sr.getReadPairedFlag() && !sr.getMateUnmappedFlag() && sr.getReferenceName().equals(sr.getMateReferenceName());
			if (!paired) {
				emit(st, si, null);
				return;
			}
			int s = sr.getAlignmentStart(), ms = sr.getMateAlignmentStart();
			if (ms <= s) {
				// The waiting mate was stored under its own start (see put below), which is this
				// read's mate start, with the opposite first-of-pair flag.
				SRInfo mate = st.pending.remove(sr.getReadName() + "\t" + !sr.getFirstOfPairFlag() + "\t" + ms);
				if (mate != null) {
					emit(st, mate, si);
					return;
				}
				// the mate lies before a queried region or was skipped
				if (ms < s) {
					emit(st, si, null);
					return;
				}
			}
			st.pending.put(sr.getReadName() + "\t" + sr.getFirstOfPairFlag() + "\t" + s, si);
		}

		void flushPending() {
			for (BamStream st : streams) {
				// Values are visited in arrival order (LinkedHashMap).
				for (SRInfo si : st.pending.values()) emit(st, si, null);
				st.pending.clear();
			}
		}

		/** hands the infos of fragments before rank/pos to pcr_handler */
		void flushCache(int rank, int pos) {
			// Entries are visited in insertion order. The walk stops at the first entry on this
			// rank at or after pos. Entries of another rank are always handed over, and a
			// handed-over info gets no more copies: a later identical fragment starts a new info.
			Iterator<ReadAnnotInfo<A>> it = cache.values().iterator();
			while (it.hasNext()) {
				ReadAnnotInfo<A> rai = it.next();
				if (rai.rank == rank && rai.pos >= pos) break;
				if (pcr_handler != null) pcr_handler.accept(rai.key, rai);
				it.remove();
			}
		}

		void emit(BamStream st, SRInfo a, SRInfo b) {
			SRInfo fw = null, rw = null;
			// Sorts the records into first and second read whatever order they arrived in. An
			// unpaired read counts as first.
			for (SRInfo si : new SRInfo[] { a, b }) {
				if (si == null) continue;
				if (!si.sr.getReadPairedFlag() || si.sr.getFirstOfPairFlag()) fw = si;
				else rw = si;
			}
			AnnotatedRead ar = new AnnotatedRead();
			ar.fw = fw == null ? null : fw.sr;
			ar.rw = rw == null ? null : rw.sr;
			ar.chr = a.sr.getReferenceName();
			ar.obj = st.src.id;
			ar.merged = b == null ? a.rv : RegionVector.merge(a.rv, b.rv);
			// The strand the first read lies on. With only the second read, this is the opposite
			// of that read's strand.
			boolean orient = fw != null ? !fw.sr.getReadNegativeStrandFlag() : rw.sr.getReadNegativeStrandFlag();
			AnnotKey key = new AnnotKey(ar.chr, orient, fw == null ? null : fw.rv, rw == null ? null : rw.rv);
			ReadAnnotInfo<A> rai = cache.get(key);
			if (rai == null) {
				rai = new ReadAnnotInfo<A>();
				rai.key = key;
				rai.merged = ar.merged;
				rai.rank = rank(a.sr);
				// The later mate start; flushCache keeps the info up to this position.
				rai.pos = Math.max(a.sr.getAlignmentStart(), b == null ? 0 : b.sr.getAlignmentStart());
				// strandness true keeps orient and false flips it; e.g. a NEG library with orient
				// '+' gives '-'. Null stays unknown.
				Boolean strand = st.src.strandness == null ? null : st.src.strandness == orient;
				// A paired read without its mate is not annotated, so its TR_GENES stays empty.
				if (b == null && a.sr.getReadPairedFlag()) rai.rtype = READTYPE.MATE_MISSING;
				else {
					// Copied so that the mates' own split sets are left unchanged.
					TreeSet<Region1D> splits = new TreeSet<Region1D>(a.splits);
					if (b != null) splits.addAll(b.splits);
					annotate(rai, ar.chr, strand, splits);
				}
				rai.strand = strand != null ? strand : sameStrand(rai.TR_GENES.keySet(), orient);
				cache.put(key, rai);
			}
			Integer n = rai.pcr_index.get(st.src.id);
			// Counted per sample although the info is shared: the first copy in a sample is 0, the
			// second 1.
			rai.pcr_index.put(st.src.id, n == null ? 0 : n + 1);
			ar.info = rai;
			out.add(ar);
		}

		public boolean hasNext() {
			while (out.isEmpty() && !done) advance();
			return !out.isEmpty();
		}

		public AnnotatedRead next() {
			// Returns null instead of throwing once nothing is left.
			return hasNext() ? out.poll() : null;
		}
	}

	/** the strand of the genes if they share one, else def */
	static boolean sameStrand(Iterable<MultiIsoformRegion> genes, boolean def) {
		Boolean s = null;
		for (MultiIsoformRegion g : genes) {
			// Any gene with an unknown strand, or genes on both strands, gives def. No genes also
			// gives def.
			if (g.strand == null || s != null && !s.equals(g.strand)) return def;
			s = g.strand;
		}
		return s == null ? def : s;
	}

	/** sets rtype and TR_GENES of rai from the genes on the fragment's strand (any if null) */
	void annotate(ReadAnnotInfo<A> rai, String chr, Boolean strand, TreeSet<Region1D> splits) {
		RegionVector m = rai.merged;
		// An inconsistent fragment gets no gene lookup at all.
		if (isInconsistent2(m, splits) != null) {
			rai.rtype = READTYPE.INCONSISTENT;
			return;
		}
		Vector<MultiIsoformRegion> containing = new Vector<MultiIsoformRegion>();
		// m.getX2() - 1 is the last covered position of the half-open merged vector.
		Iterator<MultiIsoformRegion> it = annot.getRegions(chr, m.getX1(), m.getX2() - 1);
		while (it.hasNext()) {
			MultiIsoformRegion g = it.next();
			// A gene is skipped for strand only when both its strand and the fragment's are known.
			if (g == null || strand != null && g.strand != null && !g.strand.equals(strand)) continue;
			if (g.start <= m.getX1() && g.end >= m.getX2()) containing.add(g);
		}
		boolean merged_fit = false;
		for (MultiIsoformRegion g : containing) {
			for (Map.Entry<String, RegionVector> e : g.isoforms.entrySet()) {
				if (!fits(e.getValue(), m, splits)) continue;
				HashSet<String> isos = rai.TR_GENES.get(g);
				if (isos == null) rai.TR_GENES.put(g, isos = new HashSet<String>());
				isos.add(e.getKey());
			}
			merged_fit |= g.getMergedTranscript().containsRV(m);
		}
		// Precedence: any fitting isoform, then the merged exons, then any containing gene.
		rai.rtype = rai.TR_GENES.size() > 0 ? READTYPE.TRANSCRIPTOMIC : merged_fit ? READTYPE.MERGED_TRANSCRIPTOMIC
				: containing.size() > 0 ? READTYPE.INTRONIC : READTYPE.INTERGENIC;
	}

	/** true if the exons of trv cover m and every split is an intron of trv */
	static boolean fits(RegionVector trv, RegionVector m, TreeSet<Region1D> splits) {
		if (!trv.containsRV(m)) return false;
		if (splits.size() == 0) return true;
		// A split must equal an intron exactly, both ends; overlapping an intron is not enough.
		HashSet<Region1D> introns = new HashSet<Region1D>(trv.getInverseRegionVector().getRegions());
		for (Region1D s : splits)
			if (!introns.contains(s)) return false;
		return true;
	}

	/**
	 * The aligned blocks of sr. A reference gap below minsplitsize joins the block to the one before,
	 * a longer one goes into splits (as gap start-end); a gap in the read (an insertion) longer than
	 * minsplitsize goes into deletions (in read coordinates).
	 */
	public static RegionVector toRV(SAMRecord sr, TreeSet<Region1D> splits, TreeSet<Region1D> deletions, int minsplitsize) {
		RegionVector rv = new RegionVector();
		int last = -1, read_last = -1;
		for (AlignmentBlock ab : sr.getAlignmentBlocks()) {
			int s = ab.getReferenceStart(), rs = ab.getReadStart();
			// Not checked for the first block. Read gaps of more than minsplitsize bases are
			// recorded in read coordinates.
			if (read_last > 0 && rs - read_last > minsplitsize) deletions.add(new Region1D(read_last, rs));
			read_last = rs + ab.getLength();
			// With minsplitsize 10, a block ending at 100 and the next starting at 105 are joined,
			// so the deletion counts as covered. A next start of 110 or later gives the split
			// [100,110). Adjacent blocks (gap 0) are joined too.
			if (last >= 0 && s - last < minsplitsize) {
				last = s + ab.getLength();
				// Both the last block and the vector's end must move, or the two disagree.
				rv.getRegions().lastElement().setX2(last);
				rv.setX2(last);
				continue;
			}
			if (last >= 0 && last < s) splits.add(new Region1D(last, s));
			rv.addRegion(s, last = s + ab.getLength());
		}
		return rv;
	}

	/** the blocks of both mates merged (mate may be null) */
	public static RegionVector toRV(SAMRecord sr, SAMRecord mate, TreeSet<Region1D> splits, TreeSet<Region1D> deletions, int minsplitsize) {
		RegionVector rv = toRV(sr, splits, deletions, minsplitsize);
		// Both mates add to the same splits and deletions sets.
		return mate == null ? rv : RegionVector.merge(rv, toRV(mate, splits, deletions, minsplitsize));
	}

	/**
	 * the first (block, split) where a split of one mate meets covered positions of the merged
	 * fragment, null if the splits lie in its gaps (touching blocks only at their ends)
	 */
	public static UPair<Region1D> isInconsistent2(RegionVector merged, TreeSet<Region1D> splits) {
		for (Region1D sp : splits) {
			for (Region1D r : merged.getRegions()) {
				if (r.getOverlap(sp) > 0) return UPair.createU(r, sp);
				// A split that only touches a block at one of its ends, or has neither end inside
				// the block, does not conflict with it.
				if (sp.getX1() < r.getX1() && sp.getX2() == r.getX1() || sp.getX2() > r.getX2() && sp.getX1() == r.getX2()
						|| !r.contains(sp.getX1()) && !r.contains(sp.getX2()))
					continue;
				return UPair.createU(r, sp);
			}
		}
		return null;
	}
}
