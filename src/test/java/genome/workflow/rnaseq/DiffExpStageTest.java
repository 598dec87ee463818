/*
 * Runs DiffExpStage's main on the test reads and sample table with the star mapper. It checks that
 * each condition pair gets gene and transcriptome counts as reads, fragments and downsampled
 * counts, and that the downsampled values and sample phenotypes are written. It also checks that a
 * condition with only one replicate yields no pair and no output.
 */
package genome.workflow.rnaseq;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class DiffExpStageTest
{
	static final String WF = "src/test/resources/workflow/";
	@TempDir
	File od;

	/**
	 * Only the sample table varies between the tests; the read and downsampling directories are
	 * the fixed test resources.
	 */
	Job export(String sampletable) throws Exception
	{
		return Job.run(DiffExpStage.class, "-od", od.getPath(), "-indir", WF + "reads", "-dsdir", WF + "ds", "-sampletable", sampletable, "-mapper",
				"star");
	}

	@Test
	void jobWritesCountsPerSetting() throws Exception
	{
		Job j = export(WF + "samples.tsv");
		assertEquals(0, j.exit, j.toString());
		assertTrue(j.out.contains("got 1 condpairs"), j.out);
		// gene and transcriptome counts, each as reads, fragments and downsampled counts
		for (String ct : new String[] { "GENE", "TRANSCRIPTOME" })
			for (String ds : new String[] { "READ", "FRAGMENT", "DS" })
				assertTrue(new File(od, "star/A_VS_B/" + ct + "/" + ds + "/exprs.txt").exists(), ct + "/" + ds);
		// f_data, exprs and p_data are row-aligned: the line index of a gene in f_data selects its
		// line in exprs.
		File d = new File(od, "star/A_VS_B/GENE/DS");
		List<String> genes = Files.readAllLines(new File(d, "f_data.txt").toPath());
		List<String> exprs = Files.readAllLines(new File(d, "exprs.txt").toPath());
		// ENSG01: 4, 4 reads in A; 8, 8 in B, downsampled to the 10 reads of the A samples
		assertEquals("4\t4\t6\t6", exprs.get(genes.indexOf("ENSG01\tENSG01")));
		// Each sample gets its condition index, 0 for A and 1 for B, in the order of the count
		// columns.
		assertEquals(List.of("A.rep1\t0", "A.rep2\t0", "B.rep1\t1", "B.rep2\t1"), Files.readAllLines(new File(d, "p_data.txt").toPath()));
	}

	@Test
	void pairNeedsTwoReplicatesEach() throws Exception
	{
		File table = new File(od, "samples.tsv");
		// Condition B has a single replicate, so no pair forms, yet the run still exits 0.
		Files.writeString(table.toPath(), "sample\tcondition\na1\tA\na2\tA\nb1\tB\n");
		Job j = export(table.getPath());
		assertEquals(0, j.exit, j.toString());
		assertTrue(j.out.contains("got 0 condpairs"), j.out);
		// With no pair, not even the mapper directory is created.
		assertFalse(new File(od, "star").exists());
	}
}
