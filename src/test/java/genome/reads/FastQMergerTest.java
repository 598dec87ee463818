/*
 * Checks FastQMerger, which takes the output path first and then the input files, and checks
 * FastQReader and its FastQIndex on a small hand-written file.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class FastQMergerTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File out = new File(dir, "m.fq");
		Job j = Job.run(FastQMerger.class, out.getPath(), "src/test/resources/reads_a/r1.fq", "src/test/resources/reads_a/r2.fq");
		assertEquals(0, j.exit, j.out);
		String m = Files.readString(out.toPath());
		// reads renamed by one running number over both files
		assertTrue(m.startsWith("@0\nACGTACGTACGT\n+\nIIIIIIIIII##\n@1\n"), m);
		assertTrue(m.contains("@5\nCCCCAAAAGGGG\n"), m);
		// Six four-line records from the two files give 24 lines, numbered @0 to @5.
		assertEquals(24, m.split("\n").length);
	}

	@Test
	void readerAndIndex(@TempDir File dir) throws Exception
	{
		// four-line records, a blank line between them
		File fq = new File(dir, "x.fq");
		Files.writeString(fq.toPath(), "@a 1\nACGTNC\n+\nIIII#I\n\n@b\nGG\n+\nII\n");
		FastQReader r = new FastQReader(fq);
		FastQRecord a = r.next();
		assertEquals("ACGTNC", a.readseq.toString());
		assertEquals("IIII#I", a.qualstring.toString());
		assertEquals("@a", a.getFirstHeaderPart());
		// Base 4 is N, so its combined quality is 0 even though its quality character is '#'. The
		// 'I' at base 5 gives 73 - 33 = 40.
		assertEquals(0, a.getCombinedQual(4)); // N
		assertEquals(40, a.getCombinedQual(5));
		// Only base 4 is marked with the given character; every other position is a blank.
		assertEquals("    * ", a.getQualInfo(20, '*'));
		assertEquals("GG", r.next().readseq.toString());
		assertNull(r.next());
		// The index numbers records from 0, so the second record is number 1, and a number past
		// the end gives null.
		FastQReader.FastQIndex idx = new FastQReader.FastQIndex(fq, false);
		assertEquals(2, idx.size());
		assertEquals("@b", idx.read(1).header.toString());
		assertNull(idx.read(2));
	}
}
