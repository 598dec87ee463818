/*
 * Exercises FastQReader on a gzip-compressed file, and FastQReader.FastQIndex with its side file
 * of offsets. Records are pulled with next, and the last one can be read again with current. A
 * record can be written out trimmed, or written through the index under a chosen number.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FastQReaderTest
{
	/**
	 * Two records with a stray "noise" line between them. The second record's quality line starts
	 * with @ and must not be taken as a header.
	 */
	static final String FQ = "@a x\nACGTA\n+\nII#II\nnoise\n@b\nGGCC\n+a\n@III\n";

	/** a record is four lines (a quality line may start with @); lines before a header are skipped */
	@Test
	void records(@TempDir File dir) throws Exception
	{
		File gz = new File(dir, "r.fq.gz");
		try (GZIPOutputStream o = new GZIPOutputStream(new FileOutputStream(gz))) {
			o.write(FQ.getBytes());
		}
		FastQReader r = new FastQReader(gz);
		FastQRecord a = r.next("@");
		assertEquals("@a x|ACGTA|II#II|a", a.header + "|" + a.readseq + "|" + a.qualstring + "|" + a.getFirstHeaderPart().substring(1));
		// '#' is ASCII 35, and 35 minus the offset 33 gives quality 2.
		assertEquals(2, a.getQuality()[2]);
		// The one stray "noise" line before the second header is counted in num_skipped_lines.
		assertEquals("GGCC|@III|1", r.next("@").readseq + "|" + r.current().qualstring + "|" + r.num_skipped_lines);
		assertNull(r.next());
		StringWriter sw = new StringWriter();
		// With 1 and -1, ACGTA loses its first and last base, giving CGT with qualities I#I, and
		// the header becomes the given name 7.
		a.writeTrimmed(new PrintWriter(sw), "7", 1, -1);
		assertEquals("@7\nCGT\n+\nI#I\n", sw.toString());
	}

	/** records by number through the offsets in r.fq.idx; a written record is appended and indexed */
	@Test
	void index(@TempDir File dir) throws Exception
	{
		File fq = new File(dir, "r.fq");
		Files.writeString(fq.toPath(), "@0\nAAAA\n+\nIIII\n@1\nCCCC\n+\nIIII\n");
		FastQReader.FastQIndex ix = (FastQReader.FastQIndex) FastQReader.getIndexer(fq, true);
		assertEquals("CCCC|AAAA|2", ix.read(1).readseq + "|" + ix.read(0).readseq + "|" + ix.size());
		assertNull(ix.read(2));
		ix.write(ix.read(0), 3);
		// Writing as number 3 makes the index hold four 8-byte entries for numbers 0 to 3, and
		// slot 2 stays empty, so a fresh index returns null for read(2).
		assertEquals(4 * 8, new File(dir, "r.fq.idx").length());
		FastQReader.FastQIndex ix2 = new FastQReader.FastQIndex(fq, false);
		assertEquals("AAAA|4", ix2.read(3).readseq + "|" + ix2.size());
		assertNull(ix2.read(2));
	}
}
