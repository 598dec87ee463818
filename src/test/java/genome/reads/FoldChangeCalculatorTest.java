/*
 * Compares gene counts between the shared test BAM and a copy without fragments 2, 3 and 4, and
 * checks the fold change table per gene.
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

class FoldChangeCalculatorTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File a = TestBams.bam("src/test/resources/reads_a/reads.sam", dir, "a");
		File sam = new File(dir, "fewer.sam"), out = new File(dir, "fc.tsv");
		// the second sample lacks the fragments 2, 3 and 4
		Files.write(sam.toPath(), Files.readAllLines(new File("src/test/resources/reads_a/reads.sam").toPath()).stream()
				.filter(l -> !l.matches("[234]\t.*")).toList());
		File b = TestBams.bam(sam.getPath(), dir, "b");
		Job j = Job.run(FoldChangeCalculator.class, "-i", a.getPath(), "-i2", b.getPath(), "-org", "small", "-genes", "-minreads", "1", "-o", out.getPath());
		assertEquals(0, j.exit, j.out);
		List<String> l = Files.readAllLines(out.toPath());
		assertEquals("gene\tsymbol\tchr\tbiotype\tlfc\trawfc\trn1\trn2", l.get(0));
		// 8 against 2 paired reads within the exons: log2(9/3)
		assertTrue(l.get(1).startsWith("ENSG01\tN01\tchr1\tprotein_coding\t1.660\t1.585\t"), l.get(1));
		// ENSG02 gets a raw and log fold change of 0 because its count does not differ between the
		// samples.
		assertTrue(l.get(2).startsWith("ENSG02\tN02\tchr1\tprotein_coding\t0.000\t0.000\t"), l.get(2));
	}
}
