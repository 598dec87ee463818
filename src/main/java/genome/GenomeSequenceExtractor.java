package genome;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import lmu.utils.FRuntimeException;

/**
 * Reads genome sequence from a fasta file or a directory of fasta files (.fa, .fasta, optionally
 * .gz). Plain files are indexed (chromosome, file, length, offset, bases and bytes per line) and
 * read by random access; the index is kept in the lookup file if one is given. Gzipped or
 * irregularly wrapped sequences are held in memory. The first file (by name) naming a chromosome
 * wins.
 */
public class GenomeSequenceExtractor
{
	static class ChrIndex
	{
		File file;
		int length;
		long offset;
		int linebases, linewidth;
		String seq; // held in memory instead
	}

	HashMap<String, ChrIndex> chr2idx = new HashMap<String, ChrIndex>();
	HashMap<File, RandomAccessFile> open = new HashMap<File, RandomAccessFile>();

	public GenomeSequenceExtractor(File genome)
	{
		this(genome, null);
	}

	public GenomeSequenceExtractor(File genome, File lookup)
	{
		// Also accepts .fna. listFiles returns null for an unreadable directory, which is reported
		// like an empty one.
		File[] files = genome.isDirectory() ? genome.listFiles((d, n) -> n.matches(".*\\.(fa|fasta|fna)(\\.gz)?")) : new File[] { genome };
		if (files == null || files.length == 0)
			throw new FRuntimeException("no fasta files found in %s", genome.getAbsolutePath());
		// Sorting makes "first file naming a chromosome wins" deterministic.
		Arrays.sort(files);
		long newest = 0;
		for (File f : files)
			newest = Math.max(newest, f.lastModified());
		try {
			// Gzipped files are never in the lookup and are indexed again each time. Chromosomes
			// from the lookup are registered first, so a gzipped file only adds names not yet
			// present.
			if (lookup != null && lookup.exists() && lookup.lastModified() >= newest && readLookup(lookup)) {
				for (File f : files)
					if (f.getName().endsWith(".gz")) index(f);
				return;
			}
			// Discards whatever a rejected lookup had already added.
			chr2idx.clear();
			for (File f : files)
				index(f);
			if (lookup != null)
				writeLookup(lookup);
		} catch (IOException e) {
			throw new FRuntimeException("i/o error: %s while indexing genome %s", e.getMessage(), genome.getAbsolutePath());
		}
	}

	boolean readLookup(File lookup) throws IOException
	{
		try (BufferedReader br = new BufferedReader(new FileReader(lookup))) {
			String l;
			while (null != (l = br.readLine())) {
				String[] sp = l.split("\t");
				// A wrong column count or a missing file rejects the whole lookup; an empty lookup
				// is rejected too.
				if (sp.length != 6) return false;
				ChrIndex ci = new ChrIndex();
				ci.file = new File(sp[1]);
				if (!ci.file.exists()) return false;
				ci.length = Integer.parseInt(sp[2]);
				ci.offset = Long.parseLong(sp[3]);
				ci.linebases = Integer.parseInt(sp[4]);
				ci.linewidth = Integer.parseInt(sp[5]);
				chr2idx.putIfAbsent(sp[0], ci);
			}
		}
		return !chr2idx.isEmpty();
	}

	/** only when every sequence is indexed: those held in memory could not be read back */
	void writeLookup(File lookup)
	{
		// If any plain file's sequence is held in memory, no lookup is written, because that
		// sequence could not be rebuilt from it.
		if (chr2idx.values().stream().anyMatch(ci -> ci.seq != null && !ci.file.getName().endsWith(".gz"))) return;
		// getAbsoluteFile gives a bare file name a parent directory.
		lookup.getAbsoluteFile().getParentFile().mkdirs();
		try (PrintWriter pw = new PrintWriter(lookup)) {
			chr2idx.forEach((chr, ci) -> {
				if (ci.seq == null) pw.printf("%s\t%s\t%d\t%d\t%d\t%d\n", chr, ci.file.getAbsolutePath(), ci.length, ci.offset, ci.linebases, ci.linewidth);
			});
		} catch (IOException e) {
			throw new FRuntimeException("i/o error: %s while writing genome lookup %s", e.getMessage(), lookup.getAbsolutePath());
		}
	}

	/** scans a fasta file; per sequence notes offset and line layout, or keeps the sequence itself */
	void index(File f) throws IOException
	{
		boolean gz = f.getName().endsWith(".gz");
		try (InputStream in = gz ? new GZIPInputStream(new FileInputStream(f), 1 << 16) : new FileInputStream(f)) {
			Scan sc = new Scan();
			GTFAnnotation.readLines(in, (l, fp, next) -> {
				if (l.startsWith(">")) {
					finish(sc);
					// The chromosome name is the first word of the header.
					sc.chr = l.substring(1).trim().split("\\s+")[0];
					sc.ci = new ChrIndex();
					sc.ci.file = f;
					// The sequence starts at the byte after the header line.
					sc.ci.offset = next;
					sc.seq = gz ? new StringBuilder() : null;
					sc.shortseen = false;
					return;
				}
				ChrIndex ci = sc.ci;
				if (ci == null) return;
				// n counts chars without '\r'; w counts bytes including the line end.
				int n = l.length(), w = (int) (next - fp);
				// every line but the last must hold the same number of bases and bytes
				if (sc.seq == null) {
					// The first non-empty line sets the layout, e.g. 60 bases with "\n" gives
					// linebases 60, linewidth 61. An empty line before it, a non-empty line after
					// a short one, a longer line, or a full line with a wider line end all make
					// the sequence irregular.
					if (ci.linebases == 0 && n > 0) {
						ci.linebases = n;
						ci.linewidth = w;
					} else if (ci.linebases == 0 || sc.shortseen && n > 0 || n > ci.linebases || n == ci.linebases && w > ci.linewidth)
						sc.seq = readBack(f, ci.offset, fp - ci.offset);
					else if (n < ci.linebases || w < ci.linewidth)
						sc.shortseen = true;
				}
				if (sc.seq != null) sc.seq.append(l);
				ci.length += n;
			});
			finish(sc);
		}
	}

	static class Scan
	{
		String chr;
		ChrIndex ci;
		StringBuilder seq;
		boolean shortseen;
	}

	// the bases of a plain file between offset and offset+len, for a sequence found irregular
	static StringBuilder readBack(File f, long offset, long len) throws IOException
	{
		// Each byte becomes one char, as in getGenomeSeq.
		byte[] buf = new byte[(int) len];
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			raf.seek(offset);
			raf.readFully(buf);
		}
		StringBuilder sb = new StringBuilder();
		for (byte c : buf)
			if (c != '\n' && c != '\r') sb.append((char) c);
		return sb;
	}

	void finish(Scan sc)
	{
		// Text before the first header has no chr; a later sequence with an existing name is
		// dropped.
		if (sc.chr == null || chr2idx.containsKey(sc.chr)) return;
		if (sc.seq != null) sc.ci.seq = sc.seq.toString();
		chr2idx.put(sc.chr, sc.ci);
	}

	public boolean gotChr(String chr)
	{
		return chr2idx.containsKey(chr);
	}

	/** bases start..end-1 (1-based, end exclusive) in upper case, clipped to the chromosome */
	public String getGenomeSeq(String chr, int start, int end)
	{
		ChrIndex ci = chr2idx.get(chr);
		if (ci == null) throw new FRuntimeException("unknown chromosome: %s", chr);
		// start 1 and end 11 give s=0, e=10, i.e. 10 bases. Values past either end are clipped,
		// and an empty result is returned when nothing is left.
		int s = Math.max(0, start - 1), e = Math.min(ci.length, end - 1);
		if (e <= s) return "";
		if (ci.seq != null) return ci.seq.substring(s, e).toUpperCase();
		// to is one byte past the last base, and the line breaks in between are removed below.
		long from = pos(ci, s), to = pos(ci, e - 1) + 1;
		byte[] buf = new byte[(int) (to - from)];
		try {
			// One RandomAccessFile per file is shared and stays open, so seek and read must happen
			// together under the lock.
			synchronized (this) {
				RandomAccessFile raf = open.get(ci.file);
				if (raf == null) open.put(ci.file, raf = new RandomAccessFile(ci.file, "r"));
				raf.seek(from);
				raf.readFully(buf);
			}
		} catch (IOException ex) {
			throw new FRuntimeException("i/o error: %s while reading %s:%d-%d from %s", ex.getMessage(), chr, start, end, ci.file.getAbsolutePath());
		}
		StringBuilder sb = new StringBuilder(e - s);
		for (byte c : buf)
			if (c != '\n' && c != '\r') sb.append((char) c);
		return sb.toString().toUpperCase();
	}

	/** as getGenomeSeq(chr,start,end), reverse complemented on the minus strand */
	public String getGenomeSeq(String chr, int start, int end, boolean strand)
	{
		String s = getGenomeSeq(chr, start, end);
		return strand ? s : GenomicUtils.reverse_complement(s);
	}

	static long pos(ChrIndex ci, int i)
	{
		// With linebases 60 and linewidth 61, i=125 lies at offset + 2*61 + 5 = offset + 127.
		return ci.offset + (long) (i / ci.linebases) * ci.linewidth + i % ci.linebases;
	}
}
