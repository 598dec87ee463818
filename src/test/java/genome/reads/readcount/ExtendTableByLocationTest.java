/*
 * Adds chromosome, strand, start, end and biotype from the GTF to an id table and compares the
 * whole output. A second run with a region table in place of the GTF must report an id it lacks.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class ExtendTableByLocationTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		String R = CountExtractorTest.R;
		File o = new File(dir, "ext.tsv");
		Job j = Job.run(ExtendTableByLocation.class, "-i", R + "ids.tsv", "-gtf", CountExtractorTest.GTF, "-o", o.getPath());
		assertEquals(0, j.exit, j.out);
		// Rows keep the order and values of the input, ENSG01 then ENSG03, with the added columns
		// after them.
		assertEquals("id\tvalue\tchr\tstrand\tstart\tend\tbiotype\nENSG01\t1.5\tchr1\t+\t1001\t2301\tprotein_coding\nENSG03\t-0.5\tchr2\t+\t501\t1401\tprotein_coding\n",
				Files.readString(o.toPath()));
		// an id the regions do not know stops the job
		j = Job.run(ExtendTableByLocation.class, "-i", R + "ids.tsv", "-regions", R + "regions.tsv", "-o", o.getPath());
		// Only the message is checked, not the exit code.
		assertTrue(j.out.contains("no region found for ENSG01"), j.out);
	}
}
