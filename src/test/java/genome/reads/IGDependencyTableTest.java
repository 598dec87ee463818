/*
 * For each region in igregions.tsv, lists the GTF genes near it as one line: the region, a tab and
 * the comma-joined gene ids. A region with no such gene gets no line.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class IGDependencyTableTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File out = new File(dir, "dep.tsv");
		Job j = Job.run(IGDependencyTable.class, "-regions", "src/test/resources/reads_a/igregions.tsv", "-gtf", "src/test/resources/genome/small.gtf", "-o", out.getPath());
		assertEquals(0, j.exit, j.out);
		// genes within 500 of each region; IG2 has none and is left out
		assertEquals(List.of("IG1\tENSG01,ENSG02", "IG3\tENSG02"), Files.readAllLines(out.toPath()));
	}
}
