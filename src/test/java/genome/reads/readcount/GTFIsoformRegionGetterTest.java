/*
 * Writes the region table of the isoforms in the small GTF, with source "test", and checks the row
 * for ENST011.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class GTFIsoformRegionGetterTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File o = new File(dir, "regions.tsv");
		Job j = Job.run(GTFIsoformRegionGetter.class, "-gtf", "src/test/resources/genome/small.gtf", "-src", "test", "-o", o.getPath());
		// So a GTF exon ending at 1200 shows as 1001-1201; the empty column lies between the
		// transcript and protein ids.
		assertEquals(0, j.exit, j.out);
		// GTF ends are inclusive, the region vectors' ends exclusive
		assertTrue(Files.readString(o.toPath()).contains("ENST011\t\tENSP011\t1001-1201|1501-1601|2001-2301\t1600-1601|2001-2018\n"), Files.readString(o.toPath()));
	}
}
