/*
 * Runs Sample on a list file holding one BAM path and checks the row it writes for that BAM into
 * the sample table.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class SampleTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		// bams.txt is the input list, with one BAM path per line.
		File d = RcbData.dir(), bams = new File(dir, "bams.txt"), o = new File(dir, "samples.tsv");
		Files.writeString(bams.toPath(), d + "/A1.bam\n");
		Job j = Job.run(Sample.class, "-bams", bams.getPath(), "-org", "small", "-basedir", d.getPath(), "-o", o.getPath());
		// Index 0 of the output holds the header, so get(1) is the A1.bam row.
		assertEquals(0, j.exit, j.out);
		// detected: paired, strand specific with the first read on the gene's strand
		assertEquals("A1.bam\tA1.bam\t\tfalse\tfalse\ttrue\ttrue\ttrue\t", Files.readAllLines(o.toPath()).get(1));
	}
}
