/*
 * Builds a gene-to-reads table from several BAM files and uses it to raise a gene's read count in
 * one sample by copying reads from a reserved sample. prepare walks the merged, annotated reads
 * once and records, per gene and sample, the ids of reads that hit exactly one gene and at most
 * one transcript, writing each gene as soon as the stream has passed it. readAnnots loads that
 * table back into ReadAnnot objects. simulate copies the target BAM with reads renumbered and then
 * appends randomly chosen reserved reads under fresh numbers.
 */
package genome.reads;

import genome.reads.readcount.GFFBasedIsoformRegionGetter;
import genome.reads.readcount.MultiIsoformRegion;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;

import net.sf.samtools.BAMFileWriter;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

public class ReadSimulator {
	GFFBasedIsoformRegionGetter gtf = null;
	Vector<String> bams = null;
	HashMap<String, Integer> b2idx = null;
	HashMap<String, ReadAnnot> annots;
	HashMap<String, File> b2file = null;

	
	/**
	 * The sample order taken from the map keys fixes the index of each sample, both in b2idx and
	 * in every ReadAnnot's per-sample list.
	 */
	public ReadSimulator(File gtf_file, HashMap<String, File> bams) {
		gtf = new GFFBasedIsoformRegionGetter(gtf_file, null, null);
		this.b2file = bams;
		this.bams = new Vector<String>();
		for (String k : b2file.keySet())
			this.bams.add(k);
		b2idx = ObjectGetter.buildIndexMap(this.bams);
		annots = new HashMap<String, ReadSimulator.ReadAnnot>();
	}

	public ReadAnnot getOrCreate(String id) {
		if (!annots.containsKey(id))
			annots.put(id, new ReadAnnot(id));
		return annots.get(id);
	}

	/**
	 * Expects a tab-separated header naming gene, sample and reads, with reads as a
	 * comma-separated list of integers; a later line for the same gene and sample replaces the
	 * earlier list.
	 */
	public void readAnnots(File annotFile) {
		annots = new HashMap<String, ReadSimulator.ReadAnnot>();
		FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t");
		hr.add("gene").add("sample").add("reads");
		Iterator<String> lit = FileUtils.getLineIterator(annotFile);
		hr.init(lit.next());
		while (lit.hasNext()) {
			hr.setRecord(lit.next());
			ReadAnnot ra = getOrCreate(hr.getString("gene"));
			ra.addReads(hr.getString("sample"), ObjectGetter
					.map(hr.getString("reads").split(","),
							_s -> Integer.parseInt(_s)));
		}
	}

	/**
	 * Writes target_sample + ".modified.bam" in the working directory; the reserved sample's read
	 * names must parse as integers matching the ids in the annotations.
	 */
	public void simulate(final String target_sample,
			final String reserved_sample, final Vector<String> genes,
			final double fc) {
		HashSet<Integer> to_move = new HashSet<Integer>();
		BAMFileWriter bfw = new BAMFileWriter(new File(target_sample+".modified.bam"));
		SAMFileReader sam_reader = new SAMFileReader(b2file.get(target_sample));
		SAMFileHeader target_header = sam_reader.getFileHeader();
		sam_reader
				.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		bfw.setHeader(target_header);
		SAMRecordIterator sit = sam_reader.iterator();
		int i=0, copied = 0;
		HashMap<String, Integer> old2new = new HashMap<String, Integer>();
		while (sit.hasNext()) {
			SAMRecord sr = sit.next();
			String id = sr.getReadName();
			// Mates that share a name keep a shared number, because the first number given to a
			// name is looked up again for each later record.
			int new_id = (old2new.containsKey(id))?old2new.get(id):i++;
			old2new.put(id, new_id);
			sr.setReadName(""+new_id);
			bfw.addAlignment(sr);
			copied ++;
		}
		sam_reader.close();
		ObjectGetter.apply(genes, _s -> {
			ReadAnnot ra = annots.get(_s);
			int base_size = ra.getReads(target_sample).size();
			// Number of extra reads needed: for fc=1.5 and 10 target reads this is 15-10=5; for fc
			// at or below 1 it is zero or negative and nothing is drawn.
			int to_draw = (int) (fc * base_size) - base_size;
			Vector<Integer> reserve = ra.getReads(reserved_sample);
			if (reserve.size() < to_draw) {
				throw new RuntimeException("not handled yet");
			};
			// Shuffles a copy so the stored annotation list keeps its order; the first to_draw ids
			// of the shuffled copy are the random pick.
			Vector<Integer> tmp = (Vector<Integer>) reserve.clone();
			Collections.shuffle(tmp);
			for (int j=0; j<to_draw;j++)
				to_move.add(tmp.get(j));
		});
		sam_reader = new SAMFileReader(b2file.get(reserved_sample));
		sam_reader
				.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		// Numbering continues from i, so moved reads never reuse a number given to a target read,
		// while mates of one moved read still share a number.
		old2new.clear();
		int added = 0;
		sit = sam_reader.iterator();
		while (sit.hasNext()) {
			SAMRecord sr = sit.next();
			// Only primary alignments are moved, so a moved read contributes at most one record
			// per mate.
			if (sr.getNotPrimaryAlignmentFlag())
				continue;
			if (!to_move.contains(Integer.parseInt(sr.getReadName())))
				continue;
			int new_id = (old2new.containsKey(sr.getReadName()))?old2new.get(sr.getReadName()):i++;
			old2new.put(sr.getReadName(), new_id);
			sr.setReadName(""+new_id);
			sr.setHeader(target_header);
			bfw.addAlignment(sr);
			added ++;
		}
		bfw.close();
		sam_reader.close();
		System.out.printf("copied reads: %d\tmoved reads:%d\n",copied,added);
	}

	/**
	 * Defaults to counting only reads classified as transcriptomic.
	 */
	public void prepare(File outfile) {
		prepare(outfile, true);
	}

	public void prepare(File outfile, boolean filter_transcriptomic) {
		BAMIterator<Integer> bam_it = new BAMIterator<Integer>(gtf);
		ObjectGetter.applyIndex(bams.size(),
				_i -> bam_it.addBAM(_i, b2file.get(bams.get(_i)), null, null));
		Iterator<BAMIterator.AnnotatedRead> it = bam_it.getMultiBamIterator();
		PrintWriter pw = FileUtils.getWriter(outfile);
		pw.printf("%s\t%s\t%s\n", "gene", "sample", "reads");
		int counter = 0;
		while (it.hasNext()) {
			counter++;
			BAMIterator.AnnotatedRead ar = it.next();
			if (filter_transcriptomic
					&& ar.getType() != BAMIterator.READTYPE.TRANSCRIPTOMIC)
				continue;
			// ar.obj is the index passed to addBAM, which is the sample's position in bams.
			int sample_id = (int) ar.obj;
			int read_id = Integer.parseInt(ar.fw.getReadName());
			int start = NumUtils.min(new Integer[] {
					ar.fw.getAlignmentStart(), ar.rw.getAlignmentStart() });
			String chr = ar.chr;
			HashMap<MultiIsoformRegion, HashSet<String>> in_genes = ar.info.TR_GENES;
			// Reads touching several genes, or several transcripts of one gene, are skipped.
			if (in_genes.size() != 1)
				continue;
			HashSet<String> transcripts = ObjectGetter.first(in_genes.values());
			if (transcripts.size() > 1)
				continue;
			ReadAnnot ra = getOrCreate(ObjectGetter.first(in_genes.keySet()).id);
			ra.addRead(sample_id, read_id);
			// counter includes skipped reads; every 100000 reads, genes lying wholly before the
			// current read are written and dropped to keep memory bounded.
			if (counter % 100000 == 0) {
				System.out.println("processed " + counter + " reads...");
				writeGenes(chr, start, pw);
			}
		}
		// write out the genes still pending after the last read
		writeGenes(null, Integer.MAX_VALUE, pw);
		pw.flush();
		pw.close();
	}

	/**
	 * A gene is written when it lies on another chromosome or ends before curr_pos; with curr_chr
	 * null the equals test is always false, so every gene is written.
	 */
	public void writeGenes(String curr_chr, int curr_pos, PrintWriter pw) {
		Vector<String> to_remove = new Vector<String>();
		for (String gene : annots.keySet()) {
			MultiIsoformRegion mir = gtf.getRegionById(gene);
			if (mir.chr.equals(curr_chr) && mir.end >= curr_pos)
				continue;
			Vector<Vector<Integer>> reads = annots.get(gene).reads;
			for (int i = 0; i < reads.size(); i++) {
				if (reads.get(i).size() == 0)
					continue;
				pw.printf("%s\t%s\t%s\n", gene, bams.get(i),
						StringUtils.join(",", reads.get(i)));
			}
			to_remove.add(gene);
		}
		// Removal happens after the loop because removing from annots while iterating its key set
		// would throw ConcurrentModificationException.
		ObjectGetter.apply(to_remove, _s -> {
			ReadAnnot annot = annots.remove(_s);
		});

	}

	/**
	 * Per-gene lists of integer ids, one list per sample in bams order.
	 */
	public class ReadAnnot {
		String gene_id;
		Vector<Vector<Integer>> reads;

		public ReadAnnot(String gene) {
			gene_id = gene;
			reads = ObjectGetter.mapIndex(bams.size(),
					_i -> new Vector<Integer>());
		}

		/**
		 * Replaces the sample's list rather than appending to it.
		 */
		public void addReads(Integer idx, Vector<Integer> r) {
			reads.set(idx, r);
		}
		public void addReads(String sample, Vector<Integer> r) {
			addReads(b2idx.get(sample), r);
		}

		/**
		 * Appends the value to the list at sample index idx.
		 */
		public void addRead(int idx, int count) {
			reads.get(idx).add(count);
		}

		public Vector<Integer> getReads(Integer idx) {
			return reads.get(idx);
		}
		public Vector<Integer> getReads(String sample) {
			return getReads(b2idx.get(sample));
		}

	}

	/**
	 * The bamtable file maps sample names to BAM paths; with prepare set it writes the g2s2r
	 * table, and otherwise it loads g2s2r.
	 */
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("gtf", "bamtable",
				"fc", "prepare", "g2s2r", "genelist");
		cmd.setFile("gtf", "bamtable", "genelist");
		cmd.setSwitches("prepare");
		cmd.setOptional("fc", "genelist");
		if (!OptionParser.parseParams(args, true, false, true, true, cmd))
			return;
		HashMap<String, File> bams = FileUtils.readMap(
				cmd.getFile("bamtable"), "\t", 0, 1, _s -> _s,
				_s -> new File(_s));
		ReadSimulator rs = new ReadSimulator(cmd.getFile("gtf"), bams);
		if (cmd.isSet("prepare")) {
			rs.prepare(new File(cmd.getValue("g2s2r")));
			return;
		}
		rs.readAnnots(cmd.getFile("g2s2r"));
		
	}
}
