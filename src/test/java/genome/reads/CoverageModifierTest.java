/*
 * Runs CoverageModifier on a table that lists one BAM under two sample names. Checks the exported
 * per-gene fragment counts and the stat table, and checks a second run without the optional
 * exports.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.TestBams;
import testutil.Job;

class CoverageModifierTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File a = TestBams.bam("src/test/resources/reads_a/reads.sam", dir, "a");
		File table = new File(dir, "bams.tsv"), stat = new File(dir, "stat"), reads = new File(dir, "reads.tsv");
		// Both sample names point to the same BAM, so columns A and B must hold the same count for
		// every gene.
		Files.writeString(table.toPath(), "A\t" + a + "\nB\t" + a + "\n");
		Job j = Job.run(CoverageModifier.class, "-bamtable", table.getPath(), "-gtf", "src/test/resources/genome/small.gtf", "-percent_diff", "0.5",
				"-n", "2", "-stattable", stat.getPath(), "-exportreads", reads.getPath(), "-readdetails", new File(dir, "details").getPath());
		assertEquals(0, j.exit, j.out);
		// one row per gene that transcriptomic fragments hit
		List<String> l = Files.readAllLines(reads.toPath());
		assertEquals("gene_id\tA\tB", l.get(0));
		// The rows run ENSG01, ENSG02, ENSG03; intronic and intergenic fragments add no row.
		assertEquals(List.of("ENSG01", "ENSG02", "ENSG03"), l.subList(1, l.size()).stream().map(s -> s.split("\t")[0]).toList());
		// ENSG01: fragment 1 with its duplicate 4, and the spliced fragments 2 and 3, in each sample
		assertEquals("ENSG01\t4\t4", l.get(1));
		// The stat table is only checked for being non-empty; its contents are not tested here.
		assertTrue(stat.length() > 0);
	}

	/**
	 * Checks that leaving out the read exports still gives exit code 0 and writes a non-empty stat
	 * table.
	 */
	@Test
	void withoutOptionalOutputs(@TempDir File dir) throws Exception
	{
		// -exportreads and -readdetails are optional
		File a = TestBams.bam("src/test/resources/reads_a/reads.sam", dir, "a");
		File table = new File(dir, "bams.tsv"), stat = new File(dir, "stat");
		Files.writeString(table.toPath(), "A\t" + a + "\nB\t" + a + "\n");
		Job j = Job.run(CoverageModifier.class, "-bamtable", table.getPath(), "-gtf", "src/test/resources/genome/small.gtf", "-percent_diff", "0.5",
				"-n", "2", "-stattable", stat.getPath());
		assertEquals(0, j.exit, j.out);
		// Only the stat table is checked here, because no export files were asked for.
		assertTrue(stat.length() > 0);
	}
}
