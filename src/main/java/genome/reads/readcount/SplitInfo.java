/*
 * Holds one splice junction with its total read and fragment counts and counts split by mismatch
 * number. Records are read from tab-separated tables, merged by taking minima, and written back as
 * wide tables with one column group per label. read inspects the header to see whether gene and
 * annotated columns exist, then returns a lazy iterator that reuses one HeaderedReader. write
 * emits a header and then one row per junction map.
 */
package genome.reads.readcount;

import genome.GenomicUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.StringUtils;
import lmu.utils.Tuple;

public class SplitInfo  {

	public String chr;
	public Boolean strand;
	public boolean annotated = false;
	public int start;
	public int end;
	/**
	 * The key (chr, strand, start, end) identifies the same junction across replicates and
	 * mappers.
	 */
	public Tuple key;
	public String gene;
	public int nfrags = 0;
	public int nreads = 0;
	
	/**
	 * Mismatch columns are mm0 to mm4, both when reading and when writing.
	 */
	static int MAX_MM_INFO = 5;
	static Vector<String> mmfrags = ObjectGetter.mapIndex(MAX_MM_INFO, i -> "mm" + i + "_nfrags");
	static Vector<String> mmreads = ObjectGetter.mapIndex(MAX_MM_INFO, i -> "mm" + i + "_nreads");
	// read and fragment counts indexed by number of mismatches
	public int[] mm2reads = new int[MAX_MM_INFO];
	public int[] mm2frags = new int[MAX_MM_INFO];
	
	/**
	 * Leaves all counts at zero and gene null; write uses such a record for missing labels.
	 */
	SplitInfo() {
		
	}
	/**
	 * Copies the mismatch arrays element by element, so the copy does not share them with the
	 * source; the key Tuple is shared.
	 */
	SplitInfo(SplitInfo s) {
		chr = s.chr;
		strand = s.strand;
		start = s.start;
		end = s.end;
		annotated = s.annotated;
		gene = s.gene;
		key = s.key;
		nfrags = s.nfrags;
		nreads = s.nreads;
		ObjectGetter.applyIndex(MAX_MM_INFO, i -> mm2reads[i] = s.mm2reads[i]);
		ObjectGetter.applyIndex(MAX_MM_INFO, i -> mm2frags[i] = s.mm2frags[i]);
	}
	
	/**
	 * Reads the current record. Without gene columns the junction is unannotated with a null gene,
	 * so the overview classes it as novel_intergenic.
	 */
	public SplitInfo(FileUtils.HeaderedReader hr, boolean gene_spec) {
	    chr = hr.getString("chr");
	    strand = GenomicUtils.getStrand(hr.getString("strand"));
	    start = hr.getInt("start");
	    end = hr.getInt("end");
	    annotated = gene_spec ? hr.getBool("annotated") : false;
	    gene = gene_spec ? hr.getString("gene") : null;
	    key = new Tuple(chr, strand, start, end);
	    nfrags = hr.getInt("nfrags");
	    nreads = hr.getInt("nreads");
	    ObjectGetter.applyIndex(MAX_MM_INFO, i -> mm2reads[i] = hr.getInt(mmreads.get(i)));
	    ObjectGetter.applyIndex(MAX_MM_INFO, i -> mm2frags[i] = hr.getInt(mmfrags.get(i)));
	}
	
	/**
	 * Takes the element-wise minimum of every count and keeps this record's position, gene and
	 * key.
	 */
	public SplitInfo min(SplitInfo other) {
		SplitInfo si = new SplitInfo(this);
		si.nreads = Math.min(nreads, other.nreads);
		si.nfrags = Math.min(nfrags, other.nfrags);
		ObjectGetter.applyIndex(MAX_MM_INFO, i -> si.mm2reads[i] = Math.min(mm2reads[i], other.mm2reads[i]));
		ObjectGetter.applyIndex(MAX_MM_INFO, i -> si.mm2frags[i] = Math.min(mm2frags[i], other.mm2frags[i]));
		
		return si;
	}

	/**
	 * Needs a non-null strand, since negating a null Boolean throws.
	 */
	public Tuple getReverseStrandKey() {
		return new Tuple(chr, !strand, start, end);
	}

	/**
	 * Position, annotation and gene come from the first input; each count is the minimum over all
	 * inputs.
	 */
	public SplitInfo(Collection<SplitInfo> consistence_inputs) {
		SplitInfo si = ObjectGetter.first(consistence_inputs);
		chr = si.chr;
		strand = si.strand;
		annotated = si.annotated;
		start = si.start;
		end = si.end;
		key = si.key; 
		gene = si.gene; 
		nfrags = NumUtils.min(consistence_inputs, s -> s.nfrags);
		nreads = NumUtils.min(consistence_inputs, s -> s.nreads);
		for(int i = 0; i < MAX_MM_INFO; i++) {
			final int IDX = i;
			mm2frags[i] = NumUtils.min(consistence_inputs, s -> s.mm2frags[IDX] );
			mm2reads[i] = NumUtils.min(consistence_inputs, s -> s.mm2reads[IDX] );
		}

	}
	public static Vector<String> MAIN_HEADERS = ObjectGetter.toVector("chr", "strand", "start", "end", "annotated", "gene");
	/**
	 * Each map in info2split is one junction, from label to record. The per-label column order,
	 * total frags and reads then mm0 frags and reads and so on, matches the header.
	 */
	public static void write(PrintWriter pw, Collection<String> info_labels, Vector<HashMap<String, SplitInfo> > info2split) {
		pw.printf("%s", StringUtils.join("\t", MAIN_HEADERS));
		
		pw.printf("\tkey");
		
		for(String il : info_labels) {
			pw.printf("\t%s.nfrags\t%s.nreads", il, il);
			for(int i = 0; i < MAX_MM_INFO; i++) {
				pw.printf("\t%s_mm%d_nfrags", il, i);
				pw.printf("\t%s_mm%d_nreads", il, i);
			}			
		}
		pw.printf("\n");

		SplitInfo DEF = new SplitInfo();
		
		for(HashMap<String, SplitInfo> m : info2split) {
			SplitInfo ref = ObjectGetter.first(m.values());
			// The first record in the map supplies the coordinates, so each map needs at least one
			// entry.
			pw.printf("%s\t%c\t%d\t%d\t%s\t%s", ref.chr, GenomicUtils.getStrand(ref.strand), ref.start, ref.end, ref.annotated, ref.gene == null ? "" : ref.gene);
			// The key column joins chr, strand, start and end with dots.
			pw.printf("\t%s", ref.chr + "." + GenomicUtils.getStrand(ref.strand) + "." + ref.start + "." + ref.end);
			
			for(String il : info_labels) {
				SplitInfo si = m.getOrDefault(il, DEF);
				pw.printf("\t%d\t%d", si.nfrags, si.nreads);
				for(int i = 0; i < MAX_MM_INFO; i++) {
					pw.printf("\t%d", si.mm2frags[i]);
					pw.printf("\t%d", si.mm2reads[i]);
				}			
			}
			pw.printf("\n");
			pw.flush();
		}
	}
	public Tuple getKey() {
		return key;
	}

	public static Iterator<SplitInfo> read(File f) {
		Logger log = LogConfig.getLogger();
		log.info("read split info: %s", f.getAbsolutePath());
		FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t")
				.add("chr").add("strand").add("start").add("end")
			    .add("nfrags").add("nreads");
		Iterator<String> it = FileUtils.getLineIterator(f);
		// Consumes the header line, so the iterator yields only data rows.
		String sp[] = it.next().split("\t");
		// A column named gene switches on reading both gene and annotated.
		boolean gene_spec = ObjectGetter.filteredSize(ObjectGetter.toVector(sp), s -> s.equals("gene")) > 0;
		if(gene_spec)
			hr.add("gene").add("annotated");
		ObjectGetter.apply(mmfrags, mf -> hr.add(mf));
		ObjectGetter.apply(mmreads, mf -> hr.add(mf));
		hr.init(sp);

		// Records are built lazily as the caller iterates, each from the shared reader after it
		// loads the line.
		return ObjectGetter.getTransformedIterator(it, line -> {
			hr.setRecord(line);
			return new SplitInfo(hr, gene_spec);
		});
	}
	
}
