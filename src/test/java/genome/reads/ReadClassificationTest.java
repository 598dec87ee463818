package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class ReadClassificationTest
{
	/** a run directory: rnaseq_info.xml, fw.xml (11 reads; ninfo i: the first 8+i reads, with at most i Ns) and star_raw.xml of MappingStatistics */
	static File runDir(File dir) throws Exception
	{
		File run = new File(dir, "run1");
		run.mkdir();
		// Gives the org shown as small genome(1) in the output.
		assertEquals(0, Job.run(RNASeqBasicInfo.class, "-init", new File(run, "rnaseq_info.xml").getPath(), "-org", "small").exit);
		// star_raw.xml is the MappingStatistics xml for the 11 test reads.
		MappingStatisticsTest.xml(dir, new File(run, "star_raw.xml"));
		Files.copy(new File("src/test/resources/reads_b/fw.xml").toPath(), new File(run, "fw.xml").toPath());
		return run;
	}

	@Test
	void job(@TempDir File dir) throws Exception
	{
		Job j = Job.run(ReadClassification.class, "-i", runDir(dir).getPath());
		assertEquals(0, j.exit, j.out);
		// n: 10 of 11 reads with at most 2 Ns; star mapped: first 10, second 9 of 11; all reads on their gene's strand
		assertTrue(j.out.contains("id: run1 org: small genome(1) N.reads: 11 quality: (n: 90.91% lq: -1.00%)"), j.out);
		// 9 of 11 is 81.82%.
		assertTrue(j.out.contains("clipped genome mapping; (90.91%, 81.82%)") && j.out.contains("strand specificity: (true,true) sense: 81.82 % anti 0.00 %"), j.out);
	}
}
