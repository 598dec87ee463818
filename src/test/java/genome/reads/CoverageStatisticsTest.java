/*
 * Runs CoverageStatistics twice on one BAM built from the shared test SAM and listed as sample A
 * in a two-column table, always against the small GTF. The first run writes a per-sample read
 * summary. The second writes a per-gene info table with, for each sample, a max coverage, five Q
 * columns and a read count.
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

class CoverageStatisticsTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File a = TestBams.bam("src/test/resources/reads_a/reads.sam", dir, "a");
		File table = new File(dir, "bams.tsv"), stat = new File(dir, "stat"), summary = new File(dir, "summary"), info = new File(dir, "info");
		// Each table row is a sample name, a tab and a BAM path; the name A then prefixes that
		// sample's columns in the info header.
		Files.writeString(table.toPath(), "A\t" + a + "\n");
		String gtf = "src/test/resources/genome/small.gtf";
		Job j = Job.run(CoverageStatistics.class, "-bamtable", table.getPath(), "-gtf", gtf, "-stattable", stat.getPath(), "-summary", summary.getPath());
		assertEquals(0, j.exit, j.out);
		// Of the 10 reads, 3 lie outside the annotation, which leaves 7 valid reads.
		assertEquals(List.of("A", "TOTAL_READS: 10", "NON_TRANSCRIPTOMIC: 3", "MULTI_GENE: null", "VALID_READS: 7"), Files.readAllLines(summary.toPath()));
		j = Job.run(CoverageStatistics.class, "-bamtable", table.getPath(), "-gtf", gtf, "-stattable", stat.getPath(), "-info", info.getPath());
		assertEquals(0, j.exit, j.out);
		List<String> l = Files.readAllLines(info.toPath());
		assertEquals("gene_id\tstart\tlength\tAmax_coverage\tA_Q1\tA_Q2\tA_Q3\tA_Q4\tA_Q5\tA_num_reads\tmean_max_coverage", l.get(0));
		assertTrue(l.get(1).startsWith("ENSG01\t0\t600\t3\t"), l.get(1));
	}
}
