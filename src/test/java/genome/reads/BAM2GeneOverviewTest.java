/*
 * Runs BAM2GeneOverview on the small sample BAM, then checks the gene table header, the rows for
 * ENSG01 and ENSG02, and the bit set index written beside the XML output.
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

class BAM2GeneOverviewTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File bam = TestBams.bam("src/test/resources/reads_a/reads.sam", dir, "reads");
		File go = new File(dir, "go.tsv"), igo = new File(dir, "igo.tsv");
		Job j = Job.run(BAM2GeneOverview.class, "-i", bam.getPath(), "-org", "small", "-go", go.getPath(), "-igo", igo.getPath(),
				"-xml", new File(dir, "go.xml").getPath());
		// j.out is the failure message, so a nonzero exit shows what the job printed.
		assertEquals(0, j.exit, j.out);
		List<String> l = Files.readAllLines(go.toPath());
		assertEquals("name\tbiotype\tchr\tstrand\tstart\tend\tsymbol\ttr_reads\ttr_strand_pair\ttr_inverse_strand_pair\ttr_strand_pair_fr\ttr_inverse_strand_pair_fr", l.get(0));
		// reads fitting the transcripts: 4 pairs and a single mate, not the intronic pair; the library
		// is reverse stranded; fragments 1 and 4 count once as fragments
		assertEquals("ENSG01\tprotein_coding\tchr1\t+\t1001\t2300\tN01\t5\t0\t4\t0\t3", l.get(1));
		// ENSG02 is on the minus strand, and its one fragment still falls in the inverse strand
		// column because the library is reverse stranded.
		assertEquals("ENSG02\tprotein_coding\tchr1\t-\t3001\t3700\tN02\t1\t0\t1\t0\t1", l.get(2));
		assertTrue(new File(dir, "go.xml.bs_index").exists());
	}
}
