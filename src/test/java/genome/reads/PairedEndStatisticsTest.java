package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class PairedEndStatisticsTest
{
	/** its main only reads the options (-i, -o); nothing is computed or written */
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File out = new File(dir, "out.txt");
		// -i takes the SAM directly, since nothing is read.
		Job j = Job.run(PairedEndStatistics.class, "-i", MappingStatisticsTest.SAM, "-o", out.getPath());
		assertEquals(0, j.exit, j.out);
		assertEquals("", j.out);
		// Nothing is written, so the output file must not exist.
		assertFalse(out.exists());
	}
}
