/*
 * Runs SRASampleInfoExtract on a run table from the test resources and compares the first data row
 * of its output, after the header, as a whole.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class SRASampleInfoExtractTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File out = new File(dir, "out.tsv");
		Job j = Job.run(SRASampleInfoExtract.class, "-table", "src/test/resources/reads_b/sra_runs.tsv", "-o", out.getPath());
		assertEquals(0, j.exit, j.out);
		assertEquals("SRR1\tsrc/test/resources/reads_b/sra\tmouse liver\tliver rep1\t[(tissue,liver), (age,8w)]", Files.readAllLines(out.toPath()).get(1));
	}
}
