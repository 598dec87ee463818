package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.TestBams;
import testutil.Job;

class SubGeneRegionConsistenceCheckerTest
{
	/** samples s1 (condition A) and s2 (B) with the same reads; in eb/ ENSG01 is the one gene expressed above 500 */
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File base = new File(dir, "base"), od = new File(dir, "od");
		for (String s : new String[] { "s1", "s2" }) {
			// Each sample gets its own directory under base with a BAM named contextmap; both hold
			// the same reads.
			new File(base, s).mkdirs();
			TestBams.bam(MappingStatisticsTest.SAM, new File(base, s), "contextmap");
		}
		od.mkdir();
		Job j = Job.run(SubGeneRegionConsistenceChecker.class, "-gtf", "src/test/resources/genome/small.gtf", "-base", base.getPath(), "-sample2cond",
				"src/test/resources/reads_b/sample2cond.tsv", "-diffdir", "src/test/resources/reads_b/eb", "-od", od.getPath());
		assertEquals(0, j.exit, j.out);
		// The 6 fragments of ENSG01, each counted once.
		assertTrue(j.out.contains("got 6 uniq reads"), j.out);
		// each of the 6 fragments in ENSG01 is seen once in each sample: twice in all
		assertEquals("num-pcrdup\tfreq\tperc_so_far\n2\t6\t100.00%\n", Files.readString(new File(od, "all.pcrinfos").toPath()));
		assertTrue(new File(od, "merged.png").exists() && new File(od, "tr_true_fr_true_shuffle_false.png").exists());
	}
}
