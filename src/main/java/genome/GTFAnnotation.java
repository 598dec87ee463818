/*
 * Reads a GTF into per-gene position records and transcript and protein to gene maps, either by
 * one scan of the file or from three lookup files, and builds full Gene objects only when a gene
 * is requested. For a plain GTF, a gene's lines are re-read through the byte range that the scan
 * recorded. For a gzipped GTF, they come from per-gene line lists kept in memory. Built genes
 * share one cache that is guarded by this object's lock. Overlap and closest-gene queries go
 * through a region index created on first use. Protein sequences set later clear the cache, so
 * genes are rebuilt with them.
 */
package genome;

import fasta.SimpleFastaReader;

import genome.reads.readcount.GTFIsoformRegionGetter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.tuple.Tuple3;

/**
 * A GTF annotation (1-based, inclusive coordinates) of genes with their transcripts, exons and
 * proteins (from the CDS lines). The file is scanned once for the gene positions, kept as
 * GeneLookupInfos with the byte range of their lines, and for the transcript and protein to gene
 * maps; given lookup files these are stored there and read back while newer than the GTF. Genes
 * are built from their lines on request and cached unless caching is off. A gzipped GTF is held in
 * memory line by line. Genes are also found by their name.
 */
public class GTFAnnotation implements GenomeAnnotationHandler
{
	public static final HashSet<String> LNCRNA_TYPES = ObjectGetter.toSet("lncRNA", "lincRNA", "antisense", "antisense_RNA", "sense_intronic", "sense_overlapping",
			"processed_transcript", "3prime_overlapping_ncrna", "3prime_overlapping_ncRNA", "bidirectional_promoter_lncRNA", "macro_lncRNA", "non_coding");
	public static final HashSet<String> PROTCODING_TYPES = ObjectGetter.toSet("protein_coding", "polymorphic_pseudogene", "IG_C_gene", "IG_D_gene", "IG_J_gene",
			"IG_V_gene", "TR_C_gene", "TR_D_gene", "TR_J_gene", "TR_V_gene");

	/** position of a gene, start and end inclusive */
	public static class GeneLookupInfo
	{
		public String gene;
		public String name;
		public String biotype;
		public String chr;
		public boolean strand;
		/**
		 * Minimum start and maximum end over every line carrying this gene_id.
		 */
		public int start, end;
		/**
		 * Offset of the first byte of the gene's first line and of the byte just past its last
		 * line; lines of other genes that lie in between fall inside this range too.
		 */
		long fp_start, fp_end;

		@Override
		public String toString()
		{
			return String.format("%s(%s%c %s %d-%d)", gene, chr, GenomicUtils.getStrand(strand), biotype, start, end);
		}
	}

	/** answer to a query: the gene found or the region (end exclusive) to show, and a message */
	public static class LocationQueryResult
	{
		public String info;
		/**
		 * Chromosome, start and exclusive end; for a gene at 100-200 with around 50, query sets 50
		 * and 251.
		 */
		public Tuple3<String, Integer, Integer> reg;
		public Gene gene_found;
	}

	/** a region between genes (of either strand), half-open */
	public static class InterGenicRegion
	{
		public String chr;
		public Region1D region;

		InterGenicRegion(String chr, Region1D region)
		{
			this.chr = chr;
			this.region = region;
		}
	}

	interface LineHandler
	{
		/**
		 * fp is the byte offset where the line starts; next is the offset just past its line
		 * break.
		 */
		void handle(String line, long fp, long next) throws IOException;
	}

	Organism org;
	File gtf;
	/**
	 * Genes in the order their first line appears, which is also the order written to and read
	 * from the lookup.
	 */
	Vector<GeneLookupInfo> infos = new Vector<GeneLookupInfo>();
	HashMap<String, GeneLookupInfo> id2info = new HashMap<String, GeneLookupInfo>();
	/**
	 * Filled after loading with the first gene per name; setGeneNameLookup may overwrite entries.
	 */
	HashMap<String, String> name2id = new HashMap<String, String>();
	HashMap<String, String> tr2gene = new HashMap<String, String>();
	HashMap<String, String> tr2biotype = new HashMap<String, String>();
	HashMap<String, String> prot2gene = new HashMap<String, String>();
	HashMap<String, String> protseqs = null;
	/**
	 * Only set for a gzipped GTF, whose lines cannot be reached by seeking.
	 */
	HashMap<String, Vector<String>> gene2lines = null;
	/**
	 * Guarded by synchronized (this); cleared by setProteinFasta, setCaching(false) and
	 * clearCache.
	 */
	HashMap<String, Gene> cache = new HashMap<String, Gene>();
	boolean caching = true;
	GTFIsoformRegionGetter locator = null;

	public GTFAnnotation(File gtf)
	{
		this(null, gtf, null, null, null);
	}

	public GTFAnnotation(Organism org, File gtf, File lookup, File prot2gene_lookup, File tr2gene_lookup)
	{
		this.org = org;
		this.gtf = gtf;
		boolean gz = gtf.getName().endsWith(".gz");
		// A gzipped GTF is always scanned, because the scan's offsets count decompressed bytes and
		// the lookup would be of no use. A lookup is used only when all three files exist and none
		// is older than the GTF.
		boolean read = !gz && upToDate(lookup) && upToDate(prot2gene_lookup) && upToDate(tr2gene_lookup);
		try {
			if (read) readLookups(lookup, prot2gene_lookup, tr2gene_lookup);
			else scan(gz);
		} catch (IOException e) {
			throw new FRuntimeException("i/o error: %s while reading annotation %s", e.getMessage(), gtf.getAbsolutePath());
		}
		// the lookups only save the next scan
		if (!read && !gz) {
			try {
				writeLookups(lookup, prot2gene_lookup, tr2gene_lookup);
			} catch (IOException e) {
				// A failed write is only logged, since the annotation is already complete in
				// memory.
				LogConfig.getLogger().warn("could not write the lookups of %s: %s", gtf.getAbsolutePath(), e.getMessage());
			}
		}
		// Runs after either path because the names come from the gene records; when a name is
		// shared, the gene earliest in file order keeps it.
		for (GeneLookupInfo gli : infos)
			if (gli.name != null) name2id.putIfAbsent(gli.name, gli.gene);
	}

	/** the annotation with its lookup files (.lookup, .prot2gene, .tr2gene) next to the GTF */
	public static GTFAnnotation getGTFWithLookup(File gtf)
	{
		return getGTFWithLookup(gtf, null, true);
	}

	public static GTFAnnotation getGTFWithLookup(File gtf, Organism org, boolean caching)
	{
		String p = gtf.getAbsolutePath();
		GTFAnnotation a = new GTFAnnotation(org, gtf, new File(p + ".lookup"), new File(p + ".prot2gene"), new File(p + ".tr2gene"));
		a.setCaching(caching);
		return a;
	}

	boolean upToDate(File f)
	{
		// A null file counts as out of date, so the single-file constructor always scans; equal
		// modification times count as current.
		return f != null && f.exists() && f.lastModified() >= gtf.lastModified();
	}

	/** GTF attributes; repeated keys (tag) are joined by ',' */
	static HashMap<String, String> attributes(String s)
	{
		HashMap<String, String> a = new HashMap<String, String>();
		// Example: gene_id "G1"; tag "basic"; tag "CCDS" gives gene_id=G1 and tag=basic,CCDS.
		for (String kv : s.split(";")) {
			kv = kv.trim();
			int sp = kv.indexOf(' ');
			// Parts without a space, such as the empty part after a trailing ';', are skipped.
			if (sp < 0) continue;
			String v = kv.substring(sp + 1).trim();
			// Quotes are stripped only when the value both starts and ends with one.
			if (v.length() > 1 && v.charAt(0) == '"' && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
			a.merge(kv.substring(0, sp), v, (o, n) -> o + "," + n);
		}
		return a;
	}

	static String biotype(HashMap<String, String> a, String prefix)
	{
		// The _biotype key takes precedence over _type; the result is null if both are absent.
		return a.getOrDefault(prefix + "_biotype", a.get(prefix + "_type"));
	}

	static String[] fields(String l)
	{
		// The limit of 9 keeps any tabs of the attribute column inside sp[8]; a short line throws
		// and aborts the whole scan or gene build.
		String[] sp = l.split("\t", 9);
		if (sp.length < 9) throw new FRuntimeException("invalid gtf line: %s", l);
		return sp;
	}

	/** calls the handler with each line and the byte offsets of its start and of the next line */
	static void readLines(InputStream in, LineHandler h) throws IOException
	{
		// Works on raw bytes so offsets are exact byte positions for seeking, which a character
		// reader would not give for multi-byte text.
		byte[] buf = new byte[1 << 16], line = new byte[1024];
		int len = 0, n;
		long fp = 0, start = 0;
		while ((n = in.read(buf)) > 0) {
			for (int i = 0; i < n; i++) {
				byte b = buf[i];
				// Every byte is counted, including '\r', so for CRLF files next still points at
				// the following line.
				fp++;
				if (b == '\n') {
					h.handle(new String(line, 0, len, StandardCharsets.UTF_8), start, fp);
					len = 0;
					start = fp;
				} else if (b != '\r') {
					// The line buffer doubles when full, so long attribute columns are kept whole.
					if (len == line.length) line = Arrays.copyOf(line, 2 * len);
					line[len++] = b;
				}
			}
		}
		// A last line without a line break is still handled, with next equal to the stream length.
		if (len > 0) h.handle(new String(line, 0, len, StandardCharsets.UTF_8), start, fp);
	}

	void scan(boolean gz) throws IOException
	{
		if (gz) gene2lines = new HashMap<String, Vector<String>>();
		try (InputStream in = gz ? new GZIPInputStream(new FileInputStream(gtf), 1 << 16) : new FileInputStream(gtf)) {
			readLines(in, (l, fp, next) -> {
				// Comment lines, blank lines and lines without gene_id extend no gene's byte
				// range.
				if (l.length() == 0 || l.charAt(0) == '#') return;
				String[] sp = fields(l);
				HashMap<String, String> a = attributes(sp[8]);
				String gid = a.get("gene_id");
				if (gid == null) return;
				int start = Integer.parseInt(sp[3]), end = Integer.parseInt(sp[4]);
				GeneLookupInfo gli = id2info.get(gid);
				// The first line of a gene fixes its chromosome, strand and starting offset; later
				// lines only widen the range.
				if (gli == null) {
					gli = new GeneLookupInfo();
					gli.gene = gid;
					gli.chr = sp[0];
					gli.strand = !sp[6].equals("-");
					gli.start = start;
					gli.end = end;
					gli.fp_start = fp;
					infos.add(gli);
					id2info.put(gid, gli);
				}
				gli.start = Math.min(gli.start, start);
				gli.end = Math.max(gli.end, end);
				// Moved past each line of the gene, so the range ends after its last line wherever
				// that is.
				gli.fp_end = next;
				// The first non-null name and biotype win.
				if (gli.name == null) gli.name = a.get("gene_name");
				if (gli.biotype == null) gli.biotype = biotype(a, "gene");
				String tid = a.get("transcript_id");
				if (tid != null) {
					tr2gene.put(tid, gid);
					if (biotype(a, "transcript") != null) tr2biotype.put(tid, biotype(a, "transcript"));
					// Without protein_id the transcript id serves as the protein id, matching the
					// fallback in buildGene so that getProtein finds the same key.
					if (sp[2].equals("CDS")) prot2gene.put(a.getOrDefault("protein_id", tid), gid);
				}
				if (gz) gene2lines.computeIfAbsent(gid, k -> new Vector<String>()).add(l);
			});
		}
	}

	static String n(String s)
	{
		// Missing values are written as empty columns; split turns them back into null on reading.
		return s == null ? "" : s;
	}

	static String[] split(String l)
	{
		// Limit -1 keeps trailing empty columns, so the column indexes read in readLookups stay in
		// place.
		String[] sp = l.split("\t", -1);
		for (int i = 0; i < sp.length; i++)
			if (sp[i].length() == 0) sp[i] = null;
		return sp;
	}

	void writeLookups(File lookup, File prot2gene_lookup, File tr2gene_lookup) throws IOException
	{
		if (lookup != null) {
			try (PrintWriter pw = new PrintWriter(lookup)) {
				// The column order here must match the indexes in readLookups.
				for (GeneLookupInfo g : infos)
					pw.printf("%s\t%s\t%s\t%s\t%c\t%d\t%d\t%d\t%d\n", g.gene, n(g.name), n(g.biotype), g.chr, GenomicUtils.getStrand(g.strand), g.start, g.end, g.fp_start, g.fp_end);
			}
		}
		if (prot2gene_lookup != null) {
			try (PrintWriter pw = new PrintWriter(prot2gene_lookup)) {
				prot2gene.forEach((p, g) -> pw.printf("%s\t%s\n", p, g));
			}
		}
		if (tr2gene_lookup != null) {
			try (PrintWriter pw = new PrintWriter(tr2gene_lookup)) {
				tr2gene.forEach((t, g) -> pw.printf("%s\t%s\t%s\n", t, g, n(tr2biotype.get(t))));
			}
		}
	}

	void readLookups(File lookup, File prot2gene_lookup, File tr2gene_lookup) throws IOException
	{
		// Only reached when all three files exist; the records come back in the order written,
		// which is GTF order.
		try (BufferedReader br = new BufferedReader(new FileReader(lookup))) {
			for (String l = br.readLine(); l != null; l = br.readLine()) {
				String[] sp = split(l);
				GeneLookupInfo g = new GeneLookupInfo();
				g.gene = sp[0];
				g.name = sp[1];
				g.biotype = sp[2];
				g.chr = sp[3];
				g.strand = !sp[4].equals("-");
				g.start = Integer.parseInt(sp[5]);
				g.end = Integer.parseInt(sp[6]);
				g.fp_start = Long.parseLong(sp[7]);
				g.fp_end = Long.parseLong(sp[8]);
				infos.add(g);
				id2info.put(g.gene, g);
			}
		}
		try (BufferedReader br = new BufferedReader(new FileReader(prot2gene_lookup))) {
			for (String l = br.readLine(); l != null; l = br.readLine()) {
				String[] sp = split(l);
				prot2gene.put(sp[0], sp[1]);
			}
		}
		try (BufferedReader br = new BufferedReader(new FileReader(tr2gene_lookup))) {
			for (String l = br.readLine(); l != null; l = br.readLine()) {
				String[] sp = split(l);
				tr2gene.put(sp[0], sp[1]);
				// The biotype column is empty when the transcript had none and is then not stored.
				if (sp.length > 2 && sp[2] != null) tr2biotype.put(sp[0], sp[2]);
			}
		}
	}

	/** the GTF lines of a gene */
	Vector<String> getLines(GeneLookupInfo gli)
	{
		// Gzipped input: the lines collected during the scan.
		if (gene2lines != null) return gene2lines.get(gli.gene);
		// Opens a new RandomAccessFile on each call; the range is read in one piece.
		byte[] buf = new byte[(int) (gli.fp_end - gli.fp_start)];
		try (RandomAccessFile raf = new RandomAccessFile(gtf, "r")) {
			raf.seek(gli.fp_start);
			raf.readFully(buf);
		} catch (IOException e) {
			throw new FRuntimeException("i/o error: %s while reading gene %s from %s", e.getMessage(), gli.gene, gtf.getAbsolutePath());
		}
		Vector<String> rv = new Vector<String>();
		for (String l : new String(buf, StandardCharsets.UTF_8).split("\r?\n"))
			if (l.length() > 0 && l.charAt(0) != '#' && gli.gene.equals(attributes(fields(l)[8]).get("gene_id"))) rv.add(l);
		return rv;
	}

	Exon exonAt(Transcript t, int pos)
	{
		// Used to find the exons that hold the two CDS ends.
		return ObjectGetter.filterOne(t.getExons(), e -> e.abs_start <= pos && e.abs_end >= pos);
	}

	Gene buildGene(GeneLookupInfo gli)
	{
		Gene g = new Gene(gli.gene, gli.chr, gli.strand, gli.start, gli.end, gli.biotype);
		g.name = gli.name;
		g.organism = org;
		HashMap<String, int[]> cds = new HashMap<String, int[]>();
		HashMap<String, String> tr2prot = new HashMap<String, String>();
		for (String l : getLines(gli)) {
			String[] sp = fields(l);
			HashMap<String, String> a = attributes(sp[8]);
			String tid = a.get("transcript_id");
			// Gene-level lines carry no transcript_id and add nothing.
			if (tid == null) continue;
			Transcript t = g.transcripts.get(tid);
			if (t == null) {
				g.transcripts.put(tid, t = new Transcript(g, tid));
				t.biotype = biotype(a, "transcript");
				t.source = sp[1];
				// Biotype, source and tags are taken from the first line of each transcript.
				t.tags = a.containsKey("tag") ? ObjectGetter.toSet(a.get("tag").split(",")) : new HashSet<String>();
			}
			int start = Integer.parseInt(sp[3]), end = Integer.parseInt(sp[4]);
			if (sp[2].equals("exon")) {
				// Exons are shared between transcripts by exon_id, or by gene id and coordinates
				// when there is none.
				String eid = a.getOrDefault("exon_id", g.id + ":" + start + "-" + end);
				Exon e = g.exons.get(eid);
				if (e == null) {
					g.exons.put(eid, e = new Exon(g, eid));
					e.abs_start = start;
					e.abs_end = end;
				}
				t.addExon(e);
			} else if (sp[2].equals("CDS")) {
				// The CDS range of a transcript is the span over all its CDS lines.
				int[] c = cds.get(tid);
				if (c == null) cds.put(tid, new int[] { start, end });
				else {
					c[0] = Math.min(c[0], start);
					c[1] = Math.max(c[1], end);
				}
				tr2prot.put(tid, a.getOrDefault("protein_id", tid));
			}
		}
		// translation start/end as offsets from the 5' end of the first and last coding exon
		for (Map.Entry<String, int[]> e : cds.entrySet()) {
			Transcript t = g.transcripts.get(e.getKey());
			int[] c = e.getValue();
			// On the plus strand the first coding exon holds the lowest CDS coordinate, on the
			// minus strand the highest. Example: plus strand, exon 1000-1200, CDS 1050-1180 gives
			// 50 and 180; on the minus strand the same numbers give 20 and 150.
			Exon first = exonAt(t, g.strand ? c[0] : c[1]), last = exonAt(t, g.strand ? c[1] : c[0]);
			// Transcripts whose CDS ends fall outside their exons get no protein.
			if (first == null || last == null) continue;
			String pid = tr2prot.get(t.id);
			Protein p = new Protein(t, pid, first.id, last.id, g.strand ? c[0] - first.abs_start : first.abs_end - c[1], g.strand ? c[1] - last.abs_start : last.abs_end - c[0]);
			// Filled only if setProteinFasta ran before this gene was built.
			p.sequence = protseqs == null ? null : protseqs.get(pid);
			t.protein = p;
			g.proteins.put(pid, p);
		}
		g.compile();
		return g;
	}

	@Override
	public String getAnnotationName()
	{
		return gtf.getName();
	}

	/** the info of a gene by id or name, null if unknown */
	public GeneLookupInfo getGeneInfo(String id)
	{
		GeneLookupInfo gli = id2info.get(id);
		// Tries the id first and then a name; a null or unknown value yields null.
		return gli != null || id == null || !name2id.containsKey(id) ? gli : id2info.get(name2id.get(id));
	}

	/** a gene by id or name, null if unknown */
	@Override
	public Gene getGene(String id)
	{
		GeneLookupInfo gli = getGeneInfo(id);
		if (gli == null) return null;
		// The cache is checked and filled under the lock, but the build runs outside it, so two
		// threads may build the same gene and the later put wins.
		synchronized (this) {
			Gene g = cache.get(gli.gene);
			if (g != null) return g;
		}
		Gene g = buildGene(gli);
		synchronized (this) {
			if (caching) cache.put(gli.gene, g);
		}
		return g;
	}

	/** the GTF lines of a gene (by id or name), null if unknown */
	public String getGeneBuffer(String id)
	{
		GeneLookupInfo gli = getGeneInfo(id);
		// Lines are joined with '\n' and have no trailing line break.
		return gli == null ? null : String.join("\n", getLines(gli));
	}

	public GenomicRegion getGeneRegion(String id)
	{
		GeneLookupInfo gli = getGeneInfo(id);
		return gli == null ? null : new GenomicRegion(gli.chr, gli.strand, gli.start, gli.end);
	}

	public Iterator<GeneLookupInfo> getInfos()
	{
		return infos.iterator();
	}

	/** gene ids in file order */
	public Vector<String> getGeneNames()
	{
		return ObjectGetter.map(infos, gli -> gli.gene);
	}

	public Vector<String> getGenesByType(String biotype)
	{
		return ObjectGetter.filter_and_map(infos, gli -> biotype.equals(gli.biotype), gli -> gli.gene);
	}

	public Iterator<Gene> getGenes()
	{
		// Each gene is built or taken from the cache only as the iterator advances.
		return ObjectGetter.getTransformedIterator(infos.iterator(), gli -> getGene(gli.gene));
	}

	/** the genes overlapping start..end (inclusive, null for open) on chr, all genes for a null chr */
	@Override
	public Iterator<Gene> getGenes(String chr, Integer start, Integer end)
	{
		if (chr == null) return getGenes();
		return ObjectGetter.getTransformedIterator(getOverlappingGeneInfos(chr, start, end).iterator(), gli -> getGene(gli.gene));
	}

	synchronized GTFIsoformRegionGetter getLocator()
	{
		// Built from this annotation on first use; the lock ensures only one is created.
		if (locator == null) locator = new GTFIsoformRegionGetter(this);
		return locator;
	}

	public Vector<GeneLookupInfo> getOverlappingGeneInfos(String chr, Integer start, Integer end)
	{
		// The object of each region found is taken as a gene id and mapped back to its record.
		return ObjectGetter.map(getLocator().getRegionInfos(chr, start, end), t -> id2info.get(t.get2().getObject()));
	}

	@Override
	public Vector<Region1D> getGeneRegions(String chr, Integer start, Integer end)
	{
		return ObjectGetter.map(getOverlappingGeneInfos(chr, start, end), gli -> new Region1D(gli.start, gli.end, gli.gene));
	}

	/** (distance, gene) of the closest gene with the given strand (any if null), distance 0 if overlapping; (-1, null) without genes on chr */
	public Pair<Integer, GeneLookupInfo> getClosestGene(Boolean strand, String chr, int start, int end)
	{
		Pair<Integer, Region1D<String>> p = getLocator().getClosestRegion(chr, strand, start, end);
		// A null result from the locator becomes (-1, null).
		return p == null ? Pair.create(-1, null) : Pair.create(p.getFirst(), id2info.get(p.getSecond().getObject()));
	}

	/** a gene id or name, or a region chr:start-end; a gene is shown with around bases on each side */
	public LocationQueryResult query(String q, int around)
	{
		LocationQueryResult r = new LocationQueryResult();
		q = q.trim();
		// The gene lookup comes first, so a name that also parses as a region is taken as a gene.
		Gene g = getGene(q);
		if (g != null) {
			r.gene_found = g;
			r.reg = Tuple3.create(g.chr, g.start - around, g.end + 1 + around);
			r.info = String.format("gene %s %s", g.getName() == null ? "" : g.getName(), g.getLocationInfo());
			return r;
		}
		try {
			r.reg = GenomicUtils.parseChrRegion(q);
			r.info = String.format("region %s:%d-%d", r.reg.get0(), r.reg.get1(), r.reg.get2());
		} catch (RuntimeException e) {
			r.info = String.format("no gene or region (chr:start-end) found for >%s<", q);
		}
		return r;
	}

	/** per chromosome the gaps before and between the genes */
	public Iterator<InterGenicRegion> getInterGenicRegions()
	{
		Vector<InterGenicRegion> rv = new Vector<InterGenicRegion>();
		LinkedHashMap<String, Vector<GeneLookupInfo>> bychr = new LinkedHashMap<String, Vector<GeneLookupInfo>>();
		for (GeneLookupInfo gli : infos)
			bychr.computeIfAbsent(gli.chr, k -> new Vector<GeneLookupInfo>()).add(gli);
		bychr.forEach((chr, v) -> {
			v.sort((g1, g2) -> Integer.compare(g1.start, g2.start));
			// last holds the largest end seen so far, so genes nested inside others open no false
			// gap.
			int last = 0;
			for (GeneLookupInfo gli : v) {
				// Example: genes 1-100 and 150-300 give only the region from 101 to 150,
				// half-open, which is bases 101-149; adjacent genes give none, and no region
				// follows the last gene.
				if (gli.start > last + 1) rv.add(new InterGenicRegion(chr, new Region1D(last + 1, gli.start)));
				last = Math.max(last, gli.end);
			}
		});
		return rv.iterator();
	}

	/** per chromosome the end of its last gene */
	@Override
	public Iterator<Pair<String, Integer>> getChromosomeLengths()
	{
		LinkedHashMap<String, Integer> m = new LinkedHashMap<String, Integer>();
		for (GeneLookupInfo gli : infos)
			m.merge(gli.chr, gli.end, Math::max);
		return ObjectGetter.map(m.entrySet(), e -> Pair.create(e.getKey(), e.getValue())).iterator();
	}

	public Transcript getTranscript(String id)
	{
		// An unknown transcript gives getGene(null), which returns null.
		Gene g = getGene(tr2gene.get(id));
		return g == null ? null : g.transcripts.get(id);
	}

	public String getTranscriptBioType(String id)
	{
		return tr2biotype.get(id);
	}

	@Override
	public Protein getProtein(String id)
	{
		Gene g = getGene(prot2gene.get(id));
		return g == null ? null : g.proteins.get(id);
	}

	/** from the protein fasta, null without one */
	@Override
	public String getProteinSeq(String id)
	{
		return protseqs == null ? null : protseqs.get(id);
	}

	/** protein sequences by the first word of the header, also without a version suffix */
	public synchronized void setProteinFasta(File f)
	{
		if (f == null) return;
		HashMap<String, String> m = new HashMap<String, String>();
		// The key is the first whitespace-separated word of the header.
		SimpleFastaReader.readAll(f, h -> h.trim().split("\\s+")[0]).forEach((k, v) -> {
			m.put(k, v);
			// Example: P1.2 is also stored as P1, unless P1 already has its own entry; a dot in
			// first position is not treated as a version suffix.
			if (k.lastIndexOf('.') > 0) m.putIfAbsent(k.substring(0, k.lastIndexOf('.')), v);
		});
		// Replaces any earlier sequences instead of merging with them.
		protseqs = m;
		// Genes built earlier lack the sequences, so they are dropped and rebuilt on their next
		// request.
		cache.clear();
	}

	public String getGeneIdByTranscriptId(String id)
	{
		return tr2gene.get(id);
	}

	public String getGeneIdByProteinId(String id)
	{
		return prot2gene.get(id);
	}

	/** writes name -> gene id, one per line */
	public void createGeneNameLookup(File f)
	{
		try (PrintWriter pw = new PrintWriter(f)) {
			// Written in HashMap order, not file order.
			name2id.forEach((name, id) -> pw.printf("%s\t%s\n", name, id));
		} catch (IOException e) {
			throw new FRuntimeException("i/o error: %s while writing %s", e.getMessage(), f.getAbsolutePath());
		}
	}

	/** adds the name -> gene id entries of the file to the name look-up */
	public void setGeneNameLookup(File f)
	{
		try (BufferedReader br = new BufferedReader(new FileReader(f))) {
			for (String l = br.readLine(); l != null; l = br.readLine()) {
				String[] sp = l.split("\t");
				// Unlike the constructor, later entries overwrite existing names.
				if (sp.length >= 2) name2id.put(sp[0], sp[1]);
			}
		} catch (IOException e) {
			throw new FRuntimeException("i/o error: %s while reading %s", e.getMessage(), f.getAbsolutePath());
		}
	}

	/** without caching every request builds the gene anew */
	public synchronized void setCaching(boolean caching)
	{
		this.caching = caching;
		// Clearing the cache here means no gene built earlier is returned again.
		if (!caching) cache.clear();
	}

	public synchronized void clearCache()
	{
		cache.clear();
	}
}
