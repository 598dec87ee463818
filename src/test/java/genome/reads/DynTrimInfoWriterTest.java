/*
 * Trims paired FASTQ files with DynTrimInfoWriter and checks the trimmed mates, the junk file and
 * the XML report. The second test leaves out -minrwlength and -reportout and still expects the
 * same first reverse mate.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class DynTrimInfoWriterTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		String d = dir.getPath() + "/";
		// The forward and reverse minimum lengths are both 10, and each output goes to its own
		// file in the temp directory.
		Job j = Job.run(DynTrimInfoWriter.class, "-fastq1", "src/test/resources/reads_a/r1.fq", "-fastq2", "src/test/resources/reads_a/r2.fq",
				"-minfwlength", "10", "-minrwlength", "10", "-fo1", d + "t1.fq", "-fo2", d + "t2.fq", "-junkout", d + "junk", "-reportout", d + "rep.xml");
		assertEquals(0, j.exit, j.out);
		// the 10 bases window with fewest low qualities; p3 has too many Ns
		assertEquals("@0\nACGTACGTAC\n+\nIIIIIIIIII\n@1\nGGCCCCAAAA\n+\nIIIIIIIIII\n", Files.readString(new File(d + "t1.fq").toPath()));
		// Written records are renamed with a running number, so the first kept reverse mate is @0
		// whatever its input name was.
		assertTrue(Files.readString(new File(d + "t2.fq").toPath()).startsWith("@0\nTTGGGGCCCC\n"));
		assertTrue(Files.readString(new File(d + "junk").toPath()).contains("@p3\t"));
		String rep = Files.readString(new File(d + "rep.xml").toPath());
		// Three input pairs, two written to t1 and t2, and one (p3) sent to the junk file, which
		// gives the counts 3, 2 and 1.
		assertTrue(rep.contains("num_reads=\"3\" accepted_reads=\"2\" junc_reads=\"1\""), rep);
	}

	@Test
	void withoutReverseMinLength(@TempDir File dir) throws Exception
	{
		// the reverse minimum length defaults to the forward one
		String d = dir.getPath() + "/";
		Job j = Job.run(DynTrimInfoWriter.class, "-fastq1", "src/test/resources/reads_a/r1.fq", "-fastq2", "src/test/resources/reads_a/r2.fq",
				"-minfwlength", "10", "-fo1", d + "t1.fq", "-fo2", d + "t2.fq", "-junkout", d + "junk");
		assertEquals(0, j.exit, j.out);
		assertTrue(Files.readString(new File(d + "t2.fq").toPath()).startsWith("@0\nTTGGGGCCCC\n"));
	}
}
