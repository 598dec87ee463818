/*
 * Runs JobExecutorFactory's main in a child JVM, with the stubbed Slurm commands first on PATH, on
 * the Slurm executor config. It checks that the run exits 0 and reports nothing missing, and that
 * the job overview written under WORKING/SLURM begins with the cluster line followed by a JOBID
 * header row.
 */
package genome.workflow.executor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.workflow.Stubbed;

class JobExecutorFactoryTest
{
	@TempDir
	File pmdir;

	@Test
	void jobReadsQueueOfSlurm() throws Exception
	{
		// The spool lies under the test's temporary directory, so the stub queue starts empty in
		// each run.
		Stubbed r = Stubbed.run(new File(pmdir, "spool"), Map.of(), JobExecutorFactory.class, "-xml", "src/main/resources/workflow/executors/slurm.xml",
				"-pmdir", pmdir.getPath(), "-shortname", "t");
		assertEquals(0, r.exit, r.toString());
		assertTrue(r.out.contains("missing: 0"), r.out);
		List<String> overview = Files.readAllLines(new File(pmdir, "WORKING/SLURM/slurm.joboverview").toPath());
		assertEquals("CLUSTER: local", overview.get(0));
		assertTrue(overview.get(1).trim().startsWith("JOBID"), overview.get(1));
	}
}
