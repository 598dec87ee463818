package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.TestBams;
import testutil.Job;

class MutationStatisticsTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		Job j = Job.run(MutationStatistics.class, "-bam", TestBams.bam(MappingStatisticsTest.SAM, dir, "reads").getPath());
		assertEquals(0, j.exit, j.out);
		// reverse mate of read 3: reference G, read A (MD 3G24); the secondary hit of read 8 (22 mismatches) is skipped
		String fin = j.out.substring(j.out.indexOf("final"));
		// Two mutations in total; G->A is counted once.
		assertTrue(fin.contains("(total: 2)") && fin.contains("\tG->A\t1\t"), fin);
	}
}
