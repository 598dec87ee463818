/*
 * Finds splice junctions ("splits") in an indexed BAM and scores how well reads support or
 * contradict them. getSplitInfos makes two passes over a region. The first pass turns each gap
 * between consecutive alignment blocks of a read into a SplitInfo keyed by strand, start and end,
 * and bins the read by the shorter flanking block. The second pass bins single-block reads that
 * overlap a split boundary as contradicting, and compile() then makes every bin cumulative.
 * ExcludeValidator drops reads whose numeric ids were collected from other BAMs, getMateSupport
 * scores a junction table against mate pairs from a name-sorted BAM, and main wires these into a
 * command line that writes tab-separated tables.
 */
package genome.reads;

import genome.GenomicUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.AutoResizeBitSet;
import lmu.utils.CountUpdater;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.IntCountUpdater;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Overlap2DDetector;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Region1D;
import lmu.utils.RegionCoverageUpdater;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.XMLUtils;
import lmu.utils.tuple.Tuple3;

import net.sf.samtools.AlignmentBlock;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

import org.jdom.Element;

public class SplitInfo extends Region1D {

	static final String NM = "XM";

	public final static String ELEM_NAME = "si";
	/**
	 * Reflectively reads and writes only the chr, start, end and read_support attributes; getXML
	 * and readElem handle the per-threshold arrays themselves as child elements.
	 */
	static ReflectedObject.XMLAttribHandler xml_handler = new ReflectedObject.XMLAttribHandler(SplitInfo.class,
			true, "chr", "start", "end", "read_support");

	/**
	 * Minimum block or overhang lengths; every count array is indexed in parallel to this. Before
	 * compile a read sits only in the highest bin it reaches; after compile index i counts reads
	 * reaching at least thresholds[i], so index 0 is the total and index 1 means at least 5.
	 */
	static int[] thresholds = { 1, 5, 10, 20, 30 };

	/**
	 * Writes one <i> child holding the array index, its threshold and the count; readReadInfo
	 * reads back the same three attributes.
	 */
	static Element getReadInfoElem(int[] threshold, int[] info, int i) {
		Element e = new Element("i");
		e.setAttribute("idx", "" + i);
		e.setAttribute("t", "" + threshold[i]);
		e.setAttribute("v", "" + info[i]);
		return e;
	}

	/**
	 * Restores state written by getXML. reset is needed because the XML constructor first builds
	 * the region as 0-1, and the handler only sets the fields. read_support and read_contradicts
	 * come from index 0, so they assume the stored arrays are already cumulative. The *_fr arrays
	 * are not restored here. Without a frinfo child the fragment counts keep their current values.
	 */
	public void readElem(Element e) {
		xml_handler.read(e, this);
		reset(start, end);
		supports = readReadInfo(e.getChild("sup"));
		start_contradicts = readReadInfo(e.getChild("contra_start"));
		end_contradicts = readReadInfo(e.getChild("contra_end"));
		excl_supports = readReadInfo(e.getChild("exc_sup"));
		read_support = supports[0];
		read_contradicts = start_contradicts[0] + end_contradicts[0];
		Element fre = e.getChild("frinfo");
		if (fre != null) {
			num_distinct_fragments = XMLUtils
					.getIntAttrib(fre, "sup", 0);
			num_distinct_fragments5 = XMLUtils.getIntAttrib(fre,
					"sup5", 0);
		}
	}

	/**
	 * Starts with a placeholder region 0-1, which readElem replaces with the stored start and end.
	 */
	public SplitInfo(Element e) {
		super(0, 1, null);
		setObject(this);
		readElem(e);
	}

	/**
	 * Returns an array of thresholds.length entries. Indexes absent from the element stay 0, and
	 * the value goes to the slot named by idx whatever its t attribute says. An idx outside the
	 * thresholds range throws ArrayIndexOutOfBoundsException.
	 */
	int[] readReadInfo(Element e) {
		int[] rv = new int[thresholds.length];
		for (Element ch : XMLUtils.getChildren(e, "i")) {
			int idx = XMLUtils.getIntAttrib(ch, "idx", null);
			int th = XMLUtils.getIntAttrib(ch, "t", null);
			int v = XMLUtils.getIntAttrib(ch, "v", null);
			if (thresholds[idx] != th)
				;
			rv[idx] = v;
		}
		return rv;
	}

	/**
	 * Needs start_contradicts, end_contradicts and excl_supports to be non-null, so it must only
	 * be called after getSplitInfos, setInfos or readElem has filled them. Children are written in
	 * the order sup, frinfo, contra_start, contra_end, exc_sup.
	 */
	public Element getXML() {
		Element si = new Element(ELEM_NAME);
		xml_handler.write(si, this);

		Element support = new Element("sup");
		si.addContent(support);
		for (int i = 0; i < thresholds.length; i++) {
			support.addContent(getReadInfoElem(thresholds, supports, i));
		}

		Element fragment = new Element("frinfo");
		fragment.setAttribute("sup", "" + num_distinct_fragments);
		fragment.setAttribute("sup5", "" + num_distinct_fragments5);
		si.addContent(fragment);

		Element contr_start = new Element("contra_start");
		si.addContent(contr_start);
		for (int i = 0; i < thresholds.length; i++) {
			contr_start.addContent(getReadInfoElem(thresholds,
					start_contradicts, i));
		}
		Element contr_end = new Element("contra_end");
		si.addContent(contr_end);
		for (int i = 0; i < thresholds.length; i++) {
			contr_end.addContent(getReadInfoElem(thresholds, end_contradicts, i));
		}
		Element exc_sup = new Element("exc_sup");
		si.addContent(exc_sup);
		for (int i = 0; i < thresholds.length; i++) {
			exc_sup.addContent(getReadInfoElem(thresholds, excl_supports, i));
		}

		return si;
	}

	public String chr;
	public int start;
	public int end;
	public Boolean strand;
	/**
	 * compile sets this to the number of distinct reference starts of the block before the split,
	 * taken over reads that were not excluded; the "5" variant also needs both flanking blocks to
	 * be at least 5 long.
	 */
	public int num_distinct_fragments=0;
	public int num_distinct_fragments5=0;
	/**
	 * Equals supports[0] after compile or setInfos, which is the number of reads spanning the
	 * split with any block length.
	 */
	public int read_support = 0;
	public int read_contradicts = 0;
	public int read_contradicts_fr = 0;
	public int read_contradicts_fr5 = 0;
	/**
	 * Per-threshold counts of reads spanning the split; excl_supports is filled instead when
	 * update is called with excluded set.
	 */
	public int[] supports = new int[thresholds.length];
	public int[] excl_supports = new int[thresholds.length];
	public int reads_within_split_regions;

	/**
	 * Per-threshold counts of unspliced reads that overlap the split's start or end position. They
	 * are null until getSplitInfos, setInfos or readElem assigns them.
	 */
	public int[] start_contradicts;
	public int[] end_contradicts;

	/**
	 * The same binning over distinct (start, end) read fragments rather than reads.
	 */
	public int[] start_contradicts_fr;
	public int[] end_contradicts_fr;

	/**
	 * Created lazily by the first non-excluded update; while null, compile reports zero distinct
	 * fragments.
	 */
	HashSet<Integer> distinct_blocks = null;
	HashSet<Integer> distinct_blocks5 = null;

	/**
	 * Overloads that default to no coverage output, no validator and no verbose logging.
	 */
	public static Vector<SplitInfo> getSplitInfos(File f, String chr, int start,
			int end) {
		return getSplitInfos(f, chr, start, end, false, null);
	}

	public static Vector<SplitInfo> getSplitInfos(File f, String chr, int start,
			int end, boolean reverse_coverage, int[] coverage_out) {
		return getSplitInfos(f, chr, start, end, reverse_coverage,
				coverage_out, null);
	}
	/**
	 * Lets getSplitInfos drop records: a record for which isValid returns false is counted as
	 * invalid and skipped entirely.
	 */
	public interface ReadValidator{
		boolean isValid(SAMRecord sr);
	}
	
	/**
	 * Collects integer read ids from exclusion BAMs in two bitsets, one for first mates (and
	 * unpaired reads) and one for second mates. isValid rejects a record whose id is set in the
	 * bitset for its mate, and records every id it is asked about in excluded_split.
	 */
	public static class ExcludeValidator implements ReadValidator {
		AutoResizeBitSet fw_excluded = new AutoResizeBitSet();
		AutoResizeBitSet rw_excluded = new AutoResizeBitSet();
		AutoResizeBitSet excluded_split = new AutoResizeBitSet();
		/**
		 * A positive value makes isValidExclude warn when a match length differs from it; -1 turns
		 * the check off.
		 */
		int check_fw_length = -1;
		int check_rw_length = -1;

		final int maxmismatch = 2;
		final int maxinsertion = 2;
		final int maxdeletion = 2;
		final int maxclip = 2;

		int np = 0;
		int np_f = 0;
		int np_r = 0;
		int nonaligned=0;
		int multi=0;
		int new_fw_e = 0;
		int new_rw_e = 0;

		ReadInDelInfos readInDelInfo = new ReadInDelInfos();
		Matcher matcher = null;
		Pair<Integer, Boolean> readInfo = new Pair<Integer, Boolean>(0, false);
		String sourcename = null;
		int nacc_del = 0;
		int nacc_insert = 0;
		int nrej_del = 0;
		int nrej_insert = 0;
		int nclip_acc = 0;
		int nclip_rej = 0;

		/**
		 * Returns the single readInfo pair reused across calls, so a caller must read it before
		 * the next call. Returns null for unmapped records, and for records ReadInDelInfos reports
		 * as having too many clips, indels or mismatches. It also returns null when the CIGAR is
		 * not one whole "<n>M". For example "50M" passes with size 50, but "20M100N30M" fails
		 * matches(), so spliced reads are never added to the exclusion sets.
		 */
		public Pair<Integer, Boolean> isValidExclude(SAMRecord sr) {
			if (sr.getReferenceIndex() < 0 || sr.getCigarString().charAt(0)=='*'){
				nonaligned++;
				return null;
			}

			np++;
			// Unpaired reads count as forward, the same rule isValid uses to choose its bitset.
			boolean is_fw = !sr.getReadPairedFlag()
					|| sr.getFirstOfPairFlag();
			if (is_fw) {
				np_f++;
			} else {
				np_r++;
			}
			// Prints a progress line every 1,000,000 mapped records.
			if (np % 1000000 == 0) {
				System.out.printf(
						"after %2.2f Mio %s reads excluded: fw: %d/%d (%2.2f%%) rw: %d/%d (%2.2f%%) multiblock: %d nonaligned: %d inserts: (%d/%d acc) deletions: (%d/%d acc) clips: (%d/%d)\n",
						np / 1.e6, sourcename, new_fw_e, np_f,100.0 * new_fw_e / np_f, new_rw_e,
						np_r,100.0 * new_rw_e / np_r,multi,nonaligned, nacc_insert,
						nrej_insert, nacc_del, nrej_del, nclip_acc, nclip_rej);
			}

			readInDelInfo.update(sr);
			// Clipping is tested first, so a clipped read is counted under clips even if it also
			// has indels.
			if (readInDelInfo.fw_clip + readInDelInfo.rw_clip > maxclip) {
				nclip_rej++;
				return null;
			}
			nclip_acc += readInDelInfo.isClipped() ? 1 : 0;
			if (readInDelInfo.ndel > maxdeletion
					|| readInDelInfo.nins > maxinsertion) {
				if(readInDelInfo.ndel > maxdeletion)
					nrej_del++;
				if(readInDelInfo.nins > maxinsertion)
					nrej_insert++;
				return null;
			}
			// Only a statistic: a multi-block record still continues to the CIGAR check below.
			if(sr.getAlignmentBlocks().size()>1){
				multi++;
			}
			nacc_del+= readInDelInfo.ndel==0 ? 0 : 1;
			nacc_insert+= readInDelInfo.nins==0 ? 0 : 1;
		
			if(readInDelInfo.num_mismatch > maxmismatch){
				return null;
			}
		

			// Read names must be plain integers, otherwise NumberFormatException stops the scan.
			int ri = Integer.parseInt(sr.getReadName());
			if (!(matcher = MATCHP.matcher(sr.getCigarString())).matches())
				return null;
			int size = Integer.parseInt(matcher.group(1));
			if (is_fw) {
				if (check_fw_length > 0 && size != check_fw_length)
					System.err.printf("got unexpected fw match size: %d\n",
							size);
			} else {
				if (check_rw_length > 0 && size != check_rw_length)
					System.err.printf("got unexpected rw match size: %d\n",
							size);
			}
			readInfo.set(ri, is_fw);
			return readInfo;
		}

		/**
		 * new_fw_e and new_rw_e count accepted records, including repeated ids, while the summary
		 * loops count distinct set bits, so the two figures can differ.
		 */
		public void addExclude(String sourcename, Iterator<SAMRecord> sri) {
			this.sourcename = sourcename;
			Pair<Integer, Boolean> rInfo = null;
			while (sri.hasNext()) {
				SAMRecord sr = sri.next();
				if (null == (rInfo = isValidExclude(sr)))
					continue;
				int ri = rInfo.getFirst();
				if (rInfo.getSecond()) {
					fw_excluded.set(ri);
					new_fw_e++;
				} else {
					rw_excluded.set(ri);
					new_rw_e++;
				}
			}
			int f_ne = 0;
			int r_ne = 0;
			for (int i = 0; i < fw_excluded.size(); i++) {
				if (fw_excluded.isSet(i))
					f_ne++;
			}
			for (int i = 0; i < rw_excluded.size(); i++) {
				if (rw_excluded.isSet(i))
					r_ne++;
			}
			System.out.printf(
					"after %s reads excluded: fw: %d/%d rw: %d/%d\n",
					sourcename, f_ne,np_f, r_ne, np_r);
		}

		/**
		 * Expects the index next to the BAM as "<path>.bai" and scans the whole file with
		 * validation set to silent.
		 */
		public void addExclude(File bamfile) {
			SAMFileReader sfr = new SAMFileReader(bamfile, new File(
					bamfile.getAbsolutePath() + ".bai"));
			sfr.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
			SAMRecordIterator sri = sfr.iterator();
			addExclude(bamfile.getName(), sri);
			sri.close();
		}

		/**
		 * Uses the static mateSplitter, whose line state is shared by every validator. The id is
		 * the first '/'-separated field, so "123/2" gives 123, and because this record is a second
		 * mate it is looked up in rw_excluded.
		 */
		@Override
		public boolean isValid(SAMRecord sr) {

			mateSplitter.setLine(sr.getReadName());
			mateSplitter.next();
			int ri = mateSplitter.getIntRecord();
			excluded_split.set(ri);
			boolean is_fw = !sr.getReadPairedFlag()
					|| sr.getFirstOfPairFlag();
			AutoResizeBitSet r = is_fw ? fw_excluded : rw_excluded;
			return !r.isSet(ri);
		}

	}

	/**
	 * Growable array where get on an unset or out-of-range index returns null. set grows the array
	 * to i + alloc_step slots, because the division is done in double: set(12345) allocates
	 * (12345/10000.0 + 1) * 10000 = 22345.
	 */
	public static class AutoResizeArray<A> {
		A[] a;
		int alloc_step = 10000;

		public int size() {
			return a == null ? 0 : a.length;
		}

		public A get(int i) {
			if (a == null || i < 0 || i >= a.length)
				return null;
			return a[i];
		}

		public void set(int i, A data) {

			if (a == null || a.length <= i) {
				int p = (int) (((double) i / alloc_step + 1) * alloc_step);
				A[] na = (A[]) new Object[p];
				if (a != null)
					for (int j = 0; j < a.length; j++)
						na[j] = a[j];
				a = na;
			}
			a[i] = data;
		}
	}

	/**
	 * Holds both the query parameters and the results of one getSplitInfos run. infos maps
	 * (strand, low, high) to the accumulated split, and setChunk clears it before the next region.
	 */
	public static class SplitExtractInformation {
		/**
		 * When non-null, only splits whose (start, end) pair is in this set are recorded.
		 */
		HashSet<UPair<Integer>> split_filter;
		public String chr;
		public int start;
		public int end;
		boolean reverse_coverage;
		int[] coverage_out;
		public ReadValidator read_validator;
		public boolean get_add_infos = false;
		public boolean read_names_integer = false;
		/**
		 * When null, every split key has a null strand, so both strands merge. TRUE takes the
		 * strand from the read's orientation, and FALSE inverts it.
		 */
		public Boolean strand_spec = null;
		Vector<SplitInfoAddInfo> data = new Vector<SplitInfoAddInfo>();
		public HashMap<Tuple3<Boolean, Integer, Integer>, SplitInfoAddInfo> infos = new HashMap<Tuple3<Boolean, Integer, Integer>, SplitInfoAddInfo>();

		public void setChunk(String chr, int start, int end) {
			reset();
			this.chr = chr;
			this.start = start;
			this.end = end;
		}

		public void reset() {
			data.clear();
			infos.clear();
		}
	}

	/**
	 * Pairs a SplitInfo with its strand key and, when requested, the names or integer ids of
	 * supporting and contradicting reads.
	 */
	public static class SplitInfoAddInfo {
		public SplitInfo info;
		Boolean strand;
		HashSet<String> pro_reads;
		HashSet<String> contra_reads;

		HashSet<Integer> pro_reads_int;
		HashSet<Integer> contra_reads_int;

		public SplitInfoAddInfo(Boolean strand, String chr, int start, int end) {
			this.strand = strand;
			info = new SplitInfo(chr, start, end);
		}

		public void addProInt(int read_id) {
			HashSet<Integer> pro_reads_int;
			if (this.pro_reads_int != null)
				pro_reads_int = this.pro_reads_int;
			else
				this.pro_reads_int = pro_reads_int = new HashSet<Integer>();
			pro_reads_int.add(read_id);
		}

		/**
		 * Uses the name set when it exists and ignores the ids, and returns an empty string when
		 * neither exists; entries are joined with '|'.
		 */
		String getInfos(HashSet<String> byname, HashSet<Integer> byid) {
			return byname == null && byid == null ? "" : byname != null ? StringUtils
					.join("|", byname)
					: StringUtils.joinObjects("|", byid);
		}

		public String getProInfos() {
			return getInfos(pro_reads, pro_reads_int);
		}

		public String getContraInfos() {
			return getInfos(contra_reads, contra_reads_int);
		}

		public void addPro(String s) {
			if (pro_reads == null)
				pro_reads = new HashSet<String>();
			pro_reads.add(s);
		}

		/**
		 * The set is created even for a null collection, so from then on getContraInfos takes the
		 * name branch.
		 */
		public void addContra(Collection<String> c) {
			if (contra_reads == null)
				contra_reads = new HashSet<String>();
			if (c == null)
				return;
			contra_reads.addAll(c);
		}

		public void addContraInt(Collection<Integer> c) {
			if (contra_reads_int == null)
				contra_reads_int = new HashSet<Integer>();
			if (c == null)
				return;
			contra_reads_int.addAll(c);
		}

	}

	/**
	 * Element copy, needed because one position array in splitpos2reads is shared by every split
	 * starting or ending there, and compile adds into its arrays in place.
	 */
	static int[] clone(int[] a) {
		int[] rv = new int[a.length];
		for (int i = 0; i < a.length; i++)
			rv[i] = a[i];
		return rv;
	}

	public static Vector<SplitInfo> getSplitInfos(File f, String chr,
			int start, int end, boolean reverse_coverage, int[] coverage_out,
			ReadValidator read_validator) {
		return getSplitInfos(f, chr, start, end, reverse_coverage,
				coverage_out, read_validator, false);
	}

	/**
	 * Wraps positional arguments into a SplitExtractInformation without read-name collection.
	 */
	public static Vector<SplitInfo> getSplitInfos(File f, String chr,
			int start, int end, boolean reverse_coverage, int[] coverage_out,
			ReadValidator read_validator, boolean verbose) {
		SplitExtractInformation sei = new SplitExtractInformation();
		sei.chr = chr;
		sei.start = start;
		sei.end = end;
		sei.read_validator = read_validator;
		sei.get_add_infos = false;
		sei.coverage_out = coverage_out;
		sei.reverse_coverage = reverse_coverage;
		return getSplitInfos(f, sei, verbose);
	}

	/**
	 * Returns the SplitInfo objects and also leaves them in sei.infos, which main reads directly.
	 * Pass one collects splits and support and fills coverage_out. Pass two counts contradicting
	 * single-block reads for each split boundary, and then every split is compiled.
	 */
	public static Vector<SplitInfo> getSplitInfos(File f,
			SplitExtractInformation sei, boolean verbose) {
		String chr = sei.chr;
		int start = sei.start;
		int end = sei.end;
		boolean reverse_coverage = sei.reverse_coverage;
		ReadValidator read_validator = sei.read_validator;
		int[] coverage_out = sei.coverage_out;

		ReadInDelInfos readInDelInfo = new ReadInDelInfos();

		// Coverage is accumulated only when the caller supplied an output array.
		RegionCoverageUpdater cu = null;
		if (coverage_out != null)
			cu = new RegionCoverageUpdater(start, end);

		// A mutable key reused for every lookup; it is cloned before being stored, otherwise later
		// set calls would change keys already in the map.
		Tuple3<Boolean, Integer, Integer> lookup = Tuple3.create(
				(Boolean) null, 0, 0);
		SAMRecordIterator sri = null;
		int invalidated;
		int invalid_in_range;
		int valid;int longest_read;
		try {
			// Any failure while opening the region is rethrown with the region and file path.
			sri = BAMHandler.getReads(f, chr, start, end);
			invalidated=0;invalid_in_range=0;valid=0;longest_read=0;
		} catch (Exception e) {
			throw new FRuntimeException(
					"error: " + e.getMessage() + " while getting %s:%d-%d from %s\n",
					chr, start, end, f.getAbsolutePath(),e);
		}
		while (sri.hasNext()) {
			SAMRecord sr = sri.next();
			boolean invalid = read_validator != null
					&& !read_validator.isValid(sr);
			List<AlignmentBlock> ablocks = sr.getAlignmentBlocks();
			// 0 for an unmapped mate placed at its mate's position (no blocks)
			int min_bl = NumUtils.min(ablocks, _ab -> _ab.getReferenceStart(), 0 );
			if(min_bl<0){
				System.err.printf("read %s with negative ref start found %s\n!", sr.getReadName(),ObjectGetter.map(ablocks,_ab->String.format("%d-%d(%d)", _ab.getReferenceStart(),_ab.getReferenceStart()+_ab.getLength(),_ab.getLength())));
				continue;
			}
			// Invalid records add nothing to coverage or splits; they are logged only in verbose
			// mode and only when they lie wholly inside the query region.
			if (invalid) {
				if(verbose && sr.getAlignmentStart()>=start && sr.getAlignmentEnd()<=end){
					invalid_in_range++;
					System.out.printf("query INVALID: %s %d-%d READ paired: %s: %s(%c) %d-%d (%s)\n",chr , start, end, sr.getReadPairedFlag(), sr.getReferenceName(), GenomicUtils.getStrand(!sr.getReadNegativeStrandFlag()), sr.getAlignmentStart(), sr.getAlignmentEnd(),ObjectGetter.map(ablocks, ab->Pair.create(ab.getReferenceStart(),ab.getReferenceStart()+ab.getLength())));
				}
				invalidated++;
				continue;
			}
			
			int rl = 0;
			for (AlignmentBlock ab : ablocks)
				rl += ab.getLength();
			longest_read = Math.max(0, rl);
			if (verbose)
				System.out.printf(
						"query: %s %d-%d READ paired: %s: %s(%c) %d-%d (%s)\n",
						chr, start, end, sr.getReadPairedFlag(),
						sr.getReferenceName(),
						GenomicUtils.getStrand(!sr.getReadNegativeStrandFlag()),
						sr.getAlignmentStart(), sr.getAlignmentEnd(),ObjectGetter.map(ablocks, ab->Pair.create(ab.getReferenceStart(),ab.getReferenceStart()+ab.getLength())));
			// Only aligned blocks add coverage, so intronic gaps of spliced reads stay uncovered.
			if (cu != null)
				for (AlignmentBlock ab : ablocks)
					cu.update(ab.getReferenceStart(), ab.getReferenceStart()
							+ ab.getLength());
			
			valid++;
			// Unspliced reads stop here after contributing coverage and the valid count; pass two
			// deals with them.
			if (ablocks.size() < 2) {
				continue;
			}
			readInDelInfo.update(sr);
			
			// Skips records that ReadInDelInfos reports as clipped or with ndel above zero, before
			// any of their block gaps is recorded.
			if (readInDelInfo.isClipped() || readInDelInfo.ndel > 0) {
				continue;
			}

			NumUtils.min(ablocks, ab->ab.getLength()).intValue();
			AlignmentBlock last = null;
			Boolean strand = null;
			// Walks consecutive block pairs. Blocks at 100 (length 50) and 1200 (length 30) give
			// split_start 150 and split_end 1200.
			for (AlignmentBlock ab : ablocks) {
				if (last == null) {
					last = ab;
					continue;
				}
				if(sei.strand_spec !=null)
					strand = sei.strand_spec ? !sr
							.getReadNegativeStrandFlag()
							: sr.getReadNegativeStrandFlag();

				int split_start = last.getReferenceStart() + last.getLength();
				int split_end = ab.getReferenceStart();
				// Both ends must fall inside [start, end]. last still advances, so a later pair of
				// the same read is judged on its own.
				if (split_start < start || split_start > end
						|| split_end < start || split_end > end) {
					{
						last = ab;
						continue;
					}
				}
				if(sei.split_filter!=null && !sei.split_filter.contains(UPair.createU(split_start,split_end))){
					last=ab;
					continue;
				}
				lookup.set0(strand);
				// Storing the low and high ends means the key does not depend on the order of the
				// two values.
				lookup.set1(Math.min(split_start, split_end));
				lookup.set2(Math.max(split_start, split_end));
				SplitInfoAddInfo spi = sei.infos.get(lookup);
				if (spi == null) {
					sei.infos.put(lookup
							.clone(), spi = new SplitInfoAddInfo(lookup.get0(),
							chr, lookup.get1(), lookup.get2()));
				}
				final SplitInfoAddInfo fspi = spi;
				// With read-info collection on, the read is recorded once for each of its block
				// pairs that passes the filters, by integer id or by name.
				if(sei.get_add_infos) ObjectGetter.decide(sei.read_names_integer, () -> fspi.addProInt(Integer.parseInt(sr.getReadName())),
						() -> fspi.addPro(sr.getReadName()));
				spi.info.update(last, ab, invalid);

				last = ab;
			}
		}
		sri.close();
		if(verbose)
			System.out.printf("GETSPLTINFO FINISHED: query: %s %d-%d invalid %d in range: %d valid: %d\n",chr,start,end,invalidated,invalid_in_range,valid);
		if (cu != null) {
			int[] rv_cov = cu.compile();
			if (reverse_coverage)
				rv_cov = BAMHandler.reverse_array(rv_cov);
			for (int i = Math.min(rv_cov.length, coverage_out.length) - 1; i >= 0; i--)
				coverage_out[i] = rv_cov[i];
		}

		// With no splits the second pass is skipped, and the contradiction arrays of nothing need
		// filling.
		if(sei.infos.size()==0)
			return new Vector<SplitInfo>();
		// One counter array per distinct boundary position; a position that is the start of one
		// split and the end of another gets a single shared array.
		HashMap<Integer, int[]> splitpos2reads = new HashMap<Integer, int[]>();

		for (SplitInfoAddInfo si : sei.infos.values()) {
			if (!splitpos2reads.containsKey(si.info.start)) {
				splitpos2reads.put(si.info.start, new int[thresholds.length]);
			}
			if (!splitpos2reads.containsKey(si.info.end)) {
				splitpos2reads.put(si.info.end, new int[thresholds.length]);
			}
		}
		
		Vector<Pair<Integer,int[]>> splitposv = new Vector<Pair<Integer,int[]>> ();
		for(Map.Entry<Integer, int[]> e: splitpos2reads.entrySet()){
			splitposv.add(new Pair(e.getKey(),e.getValue()));
			int pstart = Math.max( 0,e.getKey()-longest_read);
			int pend = Math.min(end,e.getKey()+longest_read);			
		}
		// Sorted by position so the boundary nearest a read can be found by binary search.
		Collections.sort(splitposv);
		
		System.out.println("start getting contradicting reads for the splits infos for "+chr+" "+start+"-"+end+" at "+new java.util.Date());
		// Second scan over the same region, this time without any validator.
		sri = BAMHandler.getReads(f, chr, start, end);
		int split_idx=0;
		HashMap<Integer,HashSet<String>> contra2reads=new HashMap<Integer,HashSet<String>>();
		HashMap<Integer,HashSet<Integer>> contra2reads_int=new HashMap<Integer,HashSet<Integer>>();
		HashMap<Integer,HashSet<UPair<Integer>>> split2contra_frags=new HashMap<Integer,HashSet<UPair<Integer>>>();
		while (sri.hasNext()) {
			SAMRecord sr = sri.next();
			if(sr.getAlignmentBlocks().size()>1)
				continue;;
			int r_start = sr.getAlignmentStart();
			// Stored as an exclusive end one past the last aligned base.
			int r_end = sr.getAlignmentEnd()+1;
			
			// The second element of hit is used as the index of the nearest split position at or
			// after r_start.
			Pair<Boolean,Integer> hit = VectorUtils.binarySearch(splitposv, r_start, (VectorUtils.Comparator2) new VectorUtils. Comparator2<Pair,Integer>(){
				public int compare(Pair p, Integer _i){
					return Integer.compare(( int)p.getFirst(),_i.intValue());
				}
			});
			Integer prepos = hit.getSecond() == 0 ? null : splitposv.get(hit.getSecond() - 1).getFirst();
			Integer postpos = hit.getSecond() >= splitposv.size() ? null : splitposv.get(hit.getSecond()).getFirst();
			// A read contradicts only that one boundary, and only if the boundary lies before
			// r_end. With positions 150 and 1200, a read aligned 120-179 hits 150, while 1200 is
			// out of reach.
			if(postpos==null || postpos>r_end)
				continue;
			split_idx = hit.getSecond();
			MapBuilder.update(split2contra_frags, postpos, UPair.createU(r_start,r_end));
			if(sei.get_add_infos)
				ObjectGetter.decide(sei.read_names_integer,
					()->MapBuilder.update(contra2reads_int, postpos, Integer.parseInt(sr.getReadName())),
					()->MapBuilder.update(contra2reads, postpos, sr.getReadName()));
			int[] target = splitposv.get(split_idx).getSecond();
			int splitpos = splitposv.get(split_idx).getFirst();
			// Overhangs on each side of the boundary; the read above gives 30 and 29, so the
			// highest threshold both reach is 20 and bin 3 is incremented.
			int pref_width = splitpos-sr.getAlignmentStart();
			int suff_width = sr.getAlignmentEnd()-splitpos;
			for(int i=thresholds.length-1;i>=0;i--){
				if(thresholds[i]<=pref_width && thresholds[i]<=suff_width){
					target[i]++;
					break;
				}
			}
				
		}
		sri.close();
		// Bins distinct (r_start, r_end) fragments the same way. Because r_end is exclusive, the
		// suffix width is one larger than in the per-read count. Every position gets an array,
		// even one without fragments.
		HashMap<Integer, int[]> split2contra_frvec = new HashMap<Integer, int[]>();
		for (Integer split : splitpos2reads.keySet()){
			int[] v = new int[thresholds.length];
			split2contra_frvec.put(split, v);
			HashSet<UPair<Integer>> frags = split2contra_frags.get(split);
			if(frags==null)
				continue;
			for(UPair<Integer> up: frags){
				int pref_width = split-up.getFirst();
				int suff_width = up.getSecond()-split;
				for(int i=thresholds.length-1;i>=0;i--){
					if(thresholds[i]<=pref_width && thresholds[i]<=suff_width){
						v[i]++;
						break;
					}
				}
			}
		}
		System.out.println("RUN 2 start getting contradicting reads for the splits infos for "+chr+" "+start+"-"+end+" at "+new java.util.Date());
		// Each split receives read names contradicting both its start and its end. It also
		// receives its own copies of the shared position arrays before compile folds them.
		for (SplitInfoAddInfo sai : sei.infos.values()) {
			SplitInfo si = sai.info;
			
			if(sei.get_add_infos){
				final SplitInfoAddInfo fsai = sai;
				ObjectGetter.decide(sei.read_names_integer, 
					()->fsai.addContraInt(contra2reads_int.get(si.start)),
					()->fsai.addContra(contra2reads.get(si.start)));
				ObjectGetter.decide(sei.read_names_integer, 
					()->fsai.addContraInt(contra2reads_int.get(si.end)),
					()->fsai.addContra(contra2reads.get(si.end)));
			}
			si.start_contradicts = clone(splitpos2reads.get(si.start));
			si.end_contradicts = clone(splitpos2reads.get(si.end));
			si.start_contradicts_fr = clone(split2contra_frvec.get(si.start));
			si.end_contradicts_fr = clone(split2contra_frvec.get(si.end));
			si.compile();
		}
		System.out.println("getting split infos for "+chr+" "+start+"-"+end+" ready at "+new java.util.Date());
		// Returns the SplitInfo objects from the map in its iteration order.
		return ObjectGetter.map(sei.infos.values(), sai -> sai.info);
	}

	public SplitInfo(String chr, int start, int end) {
		super(start, end, null);
		setObject(this);
		this.chr = chr;
		this.start = start;
		this.end = end;
	}

	/**
	 * A non-excluded read records the start of the block before the split for the
	 * distinct-fragment counts. The read is then binned by the highest threshold both blocks
	 * reach: lengths 12 and 7 fail 30, 20 and 10 on the 7, pass 5, and increment bin 1. A block
	 * shorter than 1 adds nothing.
	 */
	void update(AlignmentBlock pre, AlignmentBlock post, boolean excluded) {
		if (!excluded) {
			if (distinct_blocks == null) {
				distinct_blocks = new HashSet<Integer>();
				distinct_blocks5 = new HashSet<Integer>();
			}
			distinct_blocks.add(pre.getReferenceStart());
			if(pre.getLength()>=5 && post.getLength()>=5)
				distinct_blocks5.add(pre.getReferenceStart());
		}
		int[] s = excluded ? excl_supports : supports;
		for (int i = thresholds.length - 1; i >= 0; i--) {
			if (pre.getLength() >= thresholds[i]
					&& post.getLength() >= thresholds[i]) {
				s[i]++;
				break;
			}
		}

	}

	/**
	 * Comma splitter used by setInfos to parse per-threshold lists.
	 */
	static FileUtils.StringSplitter splitP = FileUtils
			.getRecordSplitter(",");

	// splits read names at '/' to get the numeric read id
	static FileUtils.RecordIterator mateSplitter = new FileUtils.RecordIterator('/');

	/**
	 * Parses field i into v[i]. More fields than v holds throw, and fewer leave the remaining
	 * slots unchanged.
	 */
	static void set(String[] sp, int[] v) {
		for (int i = 0; i < sp.length; i++) {
			v[i] = Integer.parseInt(sp[i]);
		}
	}

	public void setInfos(int fr_support,int fr_support5, String support_infos, String start_contradicts,
			String end_contradicts, String excl_supports) {
		setInfos(fr_support,fr_support5, support_infos, start_contradicts, end_contradicts, null, null,
				excl_supports);
	}

	/**
	 * Fills the counts from comma lists such as the columns main writes. Index 0 is read directly
	 * as a total, so the lists are expected to be cumulative already. supports and excl_supports
	 * are overwritten in place, while the contradiction arrays are newly allocated.
	 */
	public void setInfos(int fr_support, int fr_support5, String support_infos, String start_contradicts,
			String end_contradicts, String start_contradicts_fr,
			String end_contradicts_fr, String excl_supports) {
		this.num_distinct_fragments = fr_support;
		this.num_distinct_fragments5 = fr_support5;
		set(splitP.split(support_infos), supports);
		this.start_contradicts = new int[thresholds.length];
		this.end_contradicts = new int[thresholds.length];
		set(splitP.split(start_contradicts), this.start_contradicts);
		set(splitP.split(end_contradicts), this.end_contradicts);
		set(splitP.split(excl_supports), this.excl_supports);
		// The fragment arrays are parsed only when start_contradicts_fr is given, and
		// end_contradicts_fr must then be given too.
		if (start_contradicts_fr != null) {
			set(splitP.split(start_contradicts_fr),
					this.start_contradicts_fr = new int[thresholds.length]);
			set(splitP.split(end_contradicts_fr),
					this.end_contradicts_fr = new int[thresholds.length]);
			read_contradicts_fr = this.start_contradicts_fr[0]
					+ this.end_contradicts_fr[0];
			
			// Index 1 corresponds to threshold 5, matching the contradicts_fr5 column.
			read_contradicts_fr5 = this.start_contradicts_fr[1]
			                                                     + this.end_contradicts_fr[1];
		}
		read_support = supports[0];
		read_contradicts = this.start_contradicts[0] + this.end_contradicts[0];
	}

	/**
	 * Guards compile, which adds into the arrays in place; running it twice would add the bins a
	 * second time.
	 */
	boolean compiled = false;

	/**
	 * Requires all six arrays to be non-null. Suffix sums turn bins into at-least counts:
	 * [2,1,0,3,0] becomes [6,4,3,3,0], working from the end as 3+0, 0+3, 1+3 and 2+4.
	 */
	public void compile() {
		if (compiled)
			return;
		read_support = 0;
		// turn per-threshold counts into cumulative counts
		for (int i = thresholds.length - 2; i >= 0; i--) {
			supports[i] += supports[i + 1];
			excl_supports[i] += excl_supports[i + 1];
			start_contradicts[i] += start_contradicts[i + 1];
			end_contradicts[i] += end_contradicts[i + 1];
			start_contradicts_fr[i] += start_contradicts_fr[i + 1];
			end_contradicts_fr[i] += end_contradicts_fr[i + 1];
		}
		read_support = supports[0];
		read_contradicts = start_contradicts[0] + end_contradicts[0];
		read_contradicts_fr = start_contradicts_fr[0] + end_contradicts_fr[0];
		num_distinct_fragments = distinct_blocks == null ? 0 : distinct_blocks.size();
		num_distinct_fragments5 = distinct_blocks5 == null ? 0 : distinct_blocks5.size();
		compiled = true;
	}

	/**
	 * Formats each threshold with its count, for toString.
	 */
	static String getTresholdInfo(int[] thresholds, int[] supports) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < thresholds.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(String.format("ov>=%d: %d reads", thresholds[i],
					supports[i]));
		}
		return sb.toString();
	}

	public String toString() {
		return String.format("chr: %s (%d,%d) support: %d frag support: %d (5:%d) %s excl support: %s",chr,start,end, read_support
				,num_distinct_fragments ,num_distinct_fragments5, getTresholdInfo(thresholds,supports),getTresholdInfo(thresholds,excl_supports));
	}

	/**
	 * Matches a CIGAR made of one match operation, capturing its length.
	 */
	static Pattern MATCHP = Pattern.compile("(\\d+)M");

	/**
	 * Takes the primary records of one read name and needs exactly two, ordered by start. The
	 * fragment length, from the first mate's start to the second mate's unclipped end, goes into
	 * the histogram before any junction test, even when one mate is spliced. Support is counted
	 * only when both mates are single-block.
	 */
	static boolean update(int lastidx, HashMap<String, Overlap2DDetector> chr2ov,
			Vector<SAMRecord> vsj, IntCountUpdater cu,
			int min_fr_length, int max_fr_length) {
		if (vsj.size() != 2)
			return false;
		SAMRecord sr1 = null;
		SAMRecord sr2 = null;
		if (vsj.get(0).getAlignmentStart() < vsj.get(1).getAlignmentStart()) {
			sr1 = vsj.get(0);
			sr2 = vsj.get(1);
		} else {
			sr1 = vsj.get(1);
			sr2 = vsj.get(0);
		}
		List<AlignmentBlock> l1 = sr1.getAlignmentBlocks();
		List<AlignmentBlock> l2 = sr2.getAlignmentBlocks();
		if (l1.size() >= 2 && l2.size() >= 2)
			return false;

		int frlength = sr2.getUnclippedEnd() - sr1.getAlignmentStart();
		cu.update(frlength, 1);

		Overlap2DDetector o2d = chr2ov.get(sr1.getReferenceName());
		if (o2d == null)
			return false;
		boolean rv = false;
		// Queried with the point pair (first mate start, second mate end) against the junction
		// windows that getMateSupport adds.
		HashSet<SJunction> h = o2d.getOverlaps(sr1.getAlignmentStart(),
				sr1.getAlignmentStart(), sr2.getAlignmentEnd(),
				sr2.getAlignmentEnd(), null);

		if (!(l1.size() == 1 && l2.size() == 1))
			return false;
		Iterator<SJunction> it = h.iterator();
		while (it.hasNext()) {
			SJunction sj = it.next();
			// The junction must lie between the end of the first mate and the start of the second
			// mate.
			if (sj.start < sr1.getAlignmentEnd()	|| sj.end > sr2.getAlignmentStart())
				continue;
			// Implied insert without the intron: a fragment of 1300 over a junction of length 1000
			// gives 300, which passes the default 100-450 range.
			int l = frlength - sj.length;
			if (l > max_fr_length || l < min_fr_length)
				continue;
			sj.nsupport++;
			sj.supporting_mate_fragments.add(new Pair<Integer, Integer>(
					sr1.getAlignmentStart(), sr2.getAlignmentEnd()));
			rv = true;
		}
		return rv;

	}
	/**
	 * Gathers primary records wholly inside the 500 bases before start and the 500 bases after
	 * end, grouping them by integer read name. It keeps pairs that straddle start..end and returns
	 * their implied lengths sorted ascending.
	 */
	public static Vector<Integer> getImpliedFragmentLengths(File bamfile,
			String chr, int start,int end){
		SAMFileReader sfr = new SAMFileReader(bamfile, new File(
				bamfile.getAbsolutePath() + ".bai"));
		sfr.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);

		HashMap<Integer, Vector<SAMRecord>> id2v = new HashMap<Integer, Vector<SAMRecord>>();
		for(int i=0;i<2;i++){
			int s = i==0 ? start-500 :end;
			int e = i==0 ? start :end+500;
			SAMRecordIterator srit = sfr.query(chr, s,e, true);
			while (srit.hasNext()) {
				SAMRecord sr = srit.next();
				if (sr.getNotPrimaryAlignmentFlag())
					continue;
				int ri = Integer.parseInt(sr.getReadName());
				Vector<SAMRecord> vsj = id2v.get(ri);
				if (vsj == null)
					id2v.put(ri, vsj = new Vector<SAMRecord>());
				vsj.add(sr);

			}
			srit.close();
		}
		int sjlength = end-start;
		Vector<Integer> rv = new Vector<Integer>();
		for (Vector<SAMRecord> vsj : id2v.values()) {
			if (vsj.size() != 2)
				continue;
			SAMRecord sr1= null;
			SAMRecord sr2 = null;
			if(vsj.get(0).getAlignmentStart()<vsj.get(1).getAlignmentStart()){
				sr1	=vsj.get(0);
				sr2	=vsj.get(1);
			}else{
				sr1	=vsj.get(1);
				sr2	=vsj.get(0);
			}
			// Keeps a pair only if the second mate starts at or after end and the first mate's
			// unclipped end is at or before start.
			if (sr2.getAlignmentStart()< end 
					|| sr1.getUnclippedEnd()>start)
				continue;
			List<AlignmentBlock> l1 = sr1.getAlignmentBlocks();
			List<AlignmentBlock> l2 = sr2.getAlignmentBlocks();
			// Pairs in which both mates are spliced are dropped; a pair with one spliced mate is
			// kept.
			if (l1.size() >= 2 && l2.size() >= 2 )
				continue;
			rv.add(sr2.getUnclippedEnd() - sr1.getAlignmentStart());
		}
		sfr.close();
		Collections.sort(rv);
		return rv;
	}
	/**
	 * Needs a BAM sorted by integer read name. Consecutive primary records with the same name form
	 * a group, which is passed to update when the name changes. After the last record, nextid -1
	 * forces the final group out. Returns junctions with any support, sorted by nsupport
	 * descending.
	 */
	public static Vector<SJunction> getMateSupport(File namesortedbam,
			File junctions,int min_splice_event_width, int min_implied_fr_length, int max_implied_fr_length) {
		HashMap<String, Overlap2DDetector> chr2ov = new HashMap<String, Overlap2DDetector>();
		for (String chr : BAMHandler.getReferenceMap(namesortedbam).keySet())
			chr2ov.put(chr, new Overlap2DDetector());
		Iterator<String[]> it = FileUtils.getFieldSetIterator(junctions,
				null, "\t");
		// Skips the first line of the junction file as a header.
		it.next();

		Vector<SJunction> jlist = new Vector<SJunction>();
		Logger log = LogConfig.getLogger();
		while (it.hasNext()) {
			SJunction sj = new SJunction(it.next());
			if(sj.end-sj.start<min_splice_event_width)
				continue;
			jlist.add(sj);
			Overlap2DDetector ovd = chr2ov.get(sj.chr);
			if (ovd == null) {
				log.warn("invalid chr: %s got: %s",sj.chr,chr2ov.keySet());
				continue;
			}
			// Each junction is registered with a 500-base window before its start and one after
			// its end.
			ovd.add(sj.start - 500, sj.start, sj.end, sj.end + 500, sj);
		}
		System.out.printf("read %d junctions\n", jlist.size());
		IntCountUpdater cu = new IntCountUpdater("fragment lengths", 50, 1000);
		SAMFileReader sfr = new SAMFileReader(namesortedbam);
		sfr.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		SAMRecordIterator sri = sfr.iterator();
		int lastidx = -1;
		int nprocessed = 0;
		int nused=0;
		CountUpdater nmaps = new CountUpdater("num mappings");
		Vector<SAMRecord> vsj = new Vector<SAMRecord>();
		while (true) {
			SAMRecord nsr = null;
			if (sri.hasNext())
				nsr = sri.next();
			int nextid = nsr == null ? -1 : Integer.parseInt(nsr.getReadName());
			// The first iteration also lands here, with an empty group for which update returns
			// false.
			if (nextid < 0 || nextid != lastidx) {
				nprocessed++;
				nmaps.update("mapping="+vsj.size(), 1);
				if ( update(lastidx, chr2ov, vsj, cu,
						min_implied_fr_length, max_implied_fr_length))nused++;
				vsj.clear();
				if (nprocessed % 1000000 == 0) {
					Vector<SJunction> supported = new Vector<SJunction>();
					for (SJunction sj : jlist) {
						if (sj.nsupport == 0)
							continue;
						supported.add(sj);
					}
					ObjectGetter.sortBy(supported, "nsupport", false);
					System.out
							.printf("processed: %2.2fMio used: %d got %d/%d supported highest support: %d\n",
									nprocessed/1.e6,nused, supported.size(), jlist.size(),
									supported.size() == 0 ? -1 : supported
											.get(0).nsupport);
					cu.printBestN(10,50);
					cu.printBestN(10,70);
					nmaps.printBestN(10);
				}
			}
			if (nextid < 0) {
				break;
			}
			lastidx = nextid;
			// Secondary alignments are never grouped, so multi-mapped reads can still form a pair
			// of two.
			if(!nsr.getNotPrimaryAlignmentFlag())
				vsj.add(nsr);
		}
		sri.close();

		Vector<SJunction> supported = new Vector<SJunction>();
		for (SJunction sj : jlist) {
			if (sj.nsupport == 0)
				continue;
			supported.add(sj);
		}
		ObjectGetter.sortBy(supported, "nsupport", false);
		return supported;
	}

	/**
	 * Runs in one of three modes. Mate support is computed when both getmatesupport and junctions
	 * are set. Otherwise, with excludeout and an exclusion source, only the excluded ids are
	 * written. Otherwise splits are extracted chromosome by chromosome and written as a table.
	 */
	public static void main(String[] args) {

		LogConfig lc=new LogConfig();
		LogConfig.configureLog(lc);
		lc.suppressLongHelp(true);

		int check_fw_length = -1;
		int check_rw_length = -1;
		int min_junction_length = 10;
		int min_support = 10;
		int min_splice_event_width= 200;
		int min_implied_fr_length = 100;
		int max_implied_fr_length = 450;
		int strandspec = -1;

		SimpleOptionParser cmd = new SimpleOptionParser("bam", "o", "exclude",
				"excludebam", "junctions", "getmatesupport", "checkfwl",
				"checkrwl", "minsupport", "exout", "strandspec","minlength","excludeout","readinfos","rint");

		cmd.setSwitches("getmatesupport","rint");
		cmd.setOptional("exclude", "junctions", "checkfwl", "checkrwl", "minsupport","minlength","excludeout","readinfos","strandspec","exout","excludebam");
		cmd.setInt("checkfwl", "checkrwl", "minsupport","minlength", "strandspec");
		cmd.setFile("bam", "exclude", "junctions","excludebam");
		if (!OptionParser.parseParams(args, true,false,true,new OptionParser[]{cmd,lc}))
			return;

		// -1 leaves splits unstranded, 0 maps to strand_spec true, and any other value to false.
		strandspec = cmd.getOptionalInt("strandspec", strandspec);
		min_support = cmd.getOptionalInt("minsupport", min_support);
		min_junction_length = cmd.getOptionalInt("minlength",
				min_junction_length);

		// getmatesupport without junctions falls through to split extraction.
		if (cmd.isSet("getmatesupport") && cmd.isOptionSet("junctions")) {
			Vector<SJunction> v = getMateSupport(cmd
					.getFile("bam"), cmd
					.getFile("junctions"), min_splice_event_width, min_implied_fr_length,
					max_implied_fr_length);
			PrintWriter pw = cmd
					.getWriter("o");
			pw.printf("eidx\tdonor_chr\tdonor_pos\tacceptor_pos\tsupporting_pairs\tsupporting_fragments\n");
			for (SJunction sj : v)
				pw.printf("%d\t%s\t%d\t%d\t%d\t%d\n", sj.eidx, sj.chr, sj.start,
						sj.end, sj.nsupport, sj.frsupport());
			pw.close();
			return;
		}

		// A validator exists only when exclude or excludebam is given; otherwise every read is
		// counted.
		ExcludeValidator rv = null;
		if (cmd.isOptionSet("exclude") || cmd.isOptionSet("excludebam")) {
			rv = new ExcludeValidator();
			rv.check_fw_length = cmd.getOptionalInt("checkfwl",
					check_fw_length);
			rv.check_rw_length = cmd.getOptionalInt("checkrwl",
					check_rw_length);
		}

		if (cmd.isOptionSet("exclude")) {
			for (File bf : cmd.getFiles("exclude")) {
				rv.addExclude(bf);
			}
		}
		if(cmd.isOptionSet("excludebam"))
			rv.addExclude(cmd.getFile("excludebam"));
		
		// Writes one id per line for each direction and returns, so no split extraction follows in
		// this case.
		if(rv!=null && cmd.isOptionSet("excludeout")){
			String prefix= cmd.getValue("excludeout");
			try{
				if(rv.fw_excluded.size()>0){
					PrintWriter pw = new PrintWriter(prefix+"_fw.excluded");
					for(int i=0;i<rv.fw_excluded.size();i++)
					if(rv.fw_excluded.isSet(i))
						pw.printf("%d\n", i);
					pw.close();					
				}
				if(rv.rw_excluded.size()>0){
					PrintWriter pw = new PrintWriter(prefix+"_rw.excluded");
					for(int i=0;i<rv.rw_excluded.size();i++)
					if(rv.rw_excluded.isSet(i))
						pw.printf("%d\n", i);
					pw.close();					
				}
	
			}catch(IOException e){
				throw new RuntimeException(e);
			}
			return;
		}
		
		if(rv!=null && cmd.isOptionSet("excludeout")){
			
		}
		
		File bam = cmd.getFile("bam");
		HashMap<String, Integer> chrmap = BAMHandler.getReferenceMap(bam);
		System.out.println("got: chrmap: " + chrmap);
		PrintWriter pw = cmd.getWriter("o");
		String treshold_header = StringUtils
				.join(",", thresholds);
		pw.printf(
				"chr\tstart\tend\tstrand\tsupport\tsupport_fragmentstarts\tsupport_fragmentstarts5\tcontradicts\tcontradicts_fr\tcontradicts_fr5\tsupports_%s\tstart_contradicts_%s\tend_contradicts_%s\tstart_contradicts_fr_%s\tend_contradicts_fr_%s\texcl_support\texcl_supports\n",
				treshold_header, treshold_header, treshold_header,
				treshold_header,treshold_header);
		// One SplitExtractInformation is reused for every chromosome, and setChunk clears its
		// infos each time.
		SplitExtractInformation sei = new SplitExtractInformation();
		sei.strand_spec=strandspec < 0 ? null : (strandspec == 0);
		sei.read_validator = rv;
		sei.read_names_integer = cmd.isSet("rint");
		sei.get_add_infos = cmd.isOptionSet("readinfos");
		PrintWriter reads_out = sei.get_add_infos ? cmd.getWriter("readinfos") : null;
		for (Map.Entry<String, Integer> e : chrmap.entrySet()) {
			// Covers the whole chromosome, from 0 to the length reported in the BAM header.
			sei.setChunk(e.getKey(), 0, e.getValue());
			getSplitInfos(bam, sei, false);
			System.out.printf("chr: %s got %d splits\n", e.getKey(), sei.infos.size());
			int skipped = 0;
			int nwritten = 0;
			int skipped_short=0;
			int skipped_support=0;
			for (SplitInfoAddInfo sai : sei.infos.values()) {
				SplitInfo spi = sai.info;
				// After compile, index 0 counts every spanning read. A split is written only if it
				// spans at least minlength bases and has at least minsupport spanning reads,
				// counting excluded and included reads together. Both failure reasons may be
				// counted for one split.
				if (spi.end - spi.start < min_junction_length
						|| spi.supports[0] + spi.excl_supports[0] < min_support) {
					if(spi.end - spi.start < min_junction_length)
						skipped_short++;
					if(spi.supports[0] + spi.excl_supports[0] < min_support)
						skipped_support++;
					skipped++;
					continue;
				}
				if(reads_out!=null)
					reads_out.printf("%s\t%d\t%d\t%s\t%s\n",spi.chr,spi.start,spi.end,sai.getProInfos(),sai.getContraInfos());
				// contradicts_fr5 sums index 1 of the fragment arrays, i.e. fragments overhanging
				// the boundary by at least 5 on both sides.
				pw.printf(
								"%s\t%d\t%d\t%c\t%d\t%d\t%d\t%d\t%d\t%d\t%s\t%s\t%s\t%s\t%s\t%d\t%s\n",
								spi.chr,
								spi.start,
								spi.end,
								GenomicUtils.getStrand(sai.strand),
								spi.supports[0],
								spi.num_distinct_fragments,
								spi.num_distinct_fragments5,
								spi.start_contradicts[0]
										+ spi.end_contradicts[0] ,
								spi.start_contradicts_fr[0]
										+ spi.end_contradicts_fr[0] ,
								spi.start_contradicts_fr[1]
										+ spi.end_contradicts_fr[1] ,
								StringUtils.join(",",
										spi.supports),
								StringUtils
										.join(",", spi.start_contradicts),
								StringUtils
										.join(",", spi.end_contradicts),
								StringUtils.join(",",
										spi.start_contradicts_fr),
								StringUtils.join(",",
										spi.end_contradicts_fr),
								spi.excl_supports[0],
								StringUtils.join(",", spi.excl_supports)
						);
				
				nwritten++;
				
			}
			// Flushed per chromosome so that partial output survives a later failure.
			pw.flush();
			System.out.printf("%s skipped %d/%d (skipped due to shortness: %d skipped due to support: %d) events, written: %d\n",
							e.getKey(), skipped, sei.infos.size(),skipped_short,skipped_support,nwritten);
		}
		pw.close();
		if(reads_out!=null)
			reads_out.close();
		
		if(rv!=null &&  cmd.isOptionSet("excludeout")){
			pw=cmd.getWriter("excludeout");
			for(int i=0;i<rv.excluded_split.size();i++)
			if(rv.excluded_split.isSet(i))
				pw.printf("%d\n",i);
			pw.close();
		}

	}

	/**
	 * One junction row from a tab-separated table, with mate-pair support gathered by update.
	 */
	public static class SJunction {
		int eidx;
		String chr;
		int start;
		int end;
		int length;
		public int nsupport = 0;
		Vector<Integer> readids = new Vector<Integer>();
		HashSet<Pair<Integer, Integer>> supporting_mate_fragments = new HashSet<Pair<Integer, Integer>>();

		public SJunction(String[] sp) {
			// columns: eidx chr start end

			eidx = Integer.parseInt(sp[0]);
			// length (end minus start) is subtracted from the pair span in update to get the
			// implied insert length.
			chr = sp[1];
			start = Integer.parseInt(sp[2]);
			end = Integer.parseInt(sp[3]);
			length = end - start;
		}

		/**
		 * Counts distinct (first mate start, second mate end) fragments, so duplicate pairs add to
		 * nsupport but not here.
		 */
		public int frsupport() {
			return supporting_mate_fragments.size();
		}

		public String toString() {
			return String.format("%s %d-%d support: %d frsupport: %d", chr,
					start, end, nsupport, frsupport());
		}

	}
}
