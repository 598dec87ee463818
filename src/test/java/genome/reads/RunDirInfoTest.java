/*
 * Lists a run directory built by ReadClassificationTest's helper in a paths file, runs RunDirInfo
 * on it and checks selected columns of the summary table.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class RunDirInfoTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File paths = new File(dir, "paths.txt"), out = new File(dir, "summary.tsv");
		Files.writeString(paths.toPath(), ReadClassificationTest.runDir(dir) + "\n");
		Job j = Job.run(RunDirInfo.class, "-pathes", paths.getPath(), "-o", out.getPath());
		assertEquals(0, j.exit, j.out);
		// Row 0 is the header, so get(1) is the first run; the columns are picked by index, so any
		// change in column order breaks these checks.
		String[] row = Files.readAllLines(out.toPath()).get(1).split("\t");
		assertEquals("run1|small genome|1|11", row[0] + "|" + row[1] + "|" + row[2] + "|" + row[5]);
		// no transcriptome (ltbt2) statistics: -1; star mapped first and second mates
		assertEquals("-1.00|90.91|81.82", row[7] + "|" + row[9] + "|" + row[10]);
		assertTrue(row[13].startsWith("(true,true)"), row[13]);
	}
}
