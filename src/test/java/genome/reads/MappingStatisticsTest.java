package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.TestBams;
import testutil.Job;

class MappingStatisticsTest
{
	/**
	 * Also used by other tests, which rely on these 11 read ids.
	 */
	static final String SAM = "src/test/resources/reads_b/reads.sam";

	/** runs the job on the test reads (11 read ids) with -xml xml */
	static File xml(File dir, File xml) throws Exception
	{
		// -n 11 makes 11 the base of every percentage.
		Job j = Job.run(MappingStatistics.class, "-i", TestBams.bam(SAM, dir, "reads").getPath(), "-org", "small", "-n", "11", "-xml", xml.getPath());
		assertEquals(0, j.exit, j.out);
		return xml;
	}

	@Test
	void job(@TempDir File dir) throws Exception
	{
		File bam = TestBams.bam(SAM, dir, "reads");
		Job j = Job.run(MappingStatistics.class, "-i", bam.getPath(), "-org", "small", "-n", "11");
		assertEquals(0, j.exit, j.out);
		// first mates: all but 7 mapped, 1 and 2 spliced and 9 with a deletion; all on their gene's strand
		String first = j.out.substring(j.out.indexOf("first read"), j.out.indexOf("second classification"));
		for (String s : new String[] { "\tMAPPED: 10/11", "\tSPLIT: 3/11", "\tSTRANDSPECIFIC: 9/11", "\tSTRANDINVERSESPECIFIC: 0/11", "\tMULTIMAPPED: 1/11",
				"clip with length: 5 count: 1", "(chr1,1043,1045)", "mm: 2 1/10" })
			assertTrue(first.contains(s), s + " in\n" + first);
		// the reverse mate of 3 (28M2S) is clipped at its own 5' end
		assertTrue(j.out.contains("clip with length: 2 count: 1"), j.out);
	}

	@Test
	void withoutReadCount(@TempDir File dir) throws Exception
	{
		// without -n the percentages refer to the read ids seen
		Job j = Job.run(MappingStatistics.class, "-i", TestBams.bam(SAM, dir, "reads").getPath(), "-org", "small");
		assertEquals(0, j.exit, j.out);
		// 10 of 11 mapped is 90.91%.
		assertTrue(j.out.contains("\tMAPPED: 10/11 90.91%"), j.out);
	}
}
