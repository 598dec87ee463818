package genome.workflow.testing;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class PreTestTest
{
	@TempDir
	File dir;

	@Test
	void jobRetriesFailingJob() throws Exception
	{
		// one job whose executor fails at random (70 %), allowed 4 runs, polled up to 10 times a second apart
		Job j = Job.run(PreTest.class, "-dir", dir.getPath(), "-commands", "src/main/resources/workflow/commands.xml", "-testretries");
		assertEquals(0, j.exit, j.toString());
		// the first poll sees the job not yet run
		assertTrue(j.out.contains("iter: 1 status: PENDING"), j.out);
		// after the first run, 4 retries are still allowed
		assertTrue(j.out.contains("job retry state: id: 0 tags: {} num runs: 1 retries: 4"), j.out);
	}
}
