/*
 * Runs CombineDownSampleFiles with a lead GENE table and a list of tables to add, then checks the
 * combined output for a gene row and for one recomputed TOTAL row.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class CombineDownSampleFilesTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		String R = CountExtractorTest.R;
		File o = new File(dir, "combined.tsv");
		Job j = Job.run(CombineDownSampleFiles.class, "-lead", R + "ds_chr1/GENE.tsv", "-toadd", R + "toadd.txt", "-o", o.getPath());
		assertEquals(0, j.exit, j.out);
		String s = Files.readString(o.toPath());
		// The leading newline anchors ENSG03 at the start of a row.
		assertTrue(s.contains("\nENSG03\tN03\t"), s);
		// the TOTAL rows of the inputs are dropped and the count columns summed anew
		assertTrue(s.contains("\nTOTAL\t\t\t\t\t\t\t\t\t\t\t21.0\t21.0\t21.0\t25.0\t"), s);
		// split gives one more piece than there are matches, so length - 1 counts the TOTAL rows;
		// exactly one must remain.
		assertEquals(1, s.split("TOTAL").length - 1);
	}
}
