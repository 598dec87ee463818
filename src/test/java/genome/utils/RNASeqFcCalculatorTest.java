/*
 * Builds two indexed BAMs and runs RNASeqFcCalculator with the small GTF. It then checks the
 * space-separated output rows for two genes and the total row count.
 */
package genome.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class RNASeqFcCalculatorTest
{
	static final String R = "src/test/resources/genomecore/";

	@Test
	void comparesTheGeneReadsOfTwoSamples(@TempDir File tmp) throws Exception
	{
		File b1 = TestBams.bam(R + "s1.sam", tmp, "s1"), b2 = TestBams.bam(R + "s2.sam", tmp, "s2");
		File o = new File(tmp, "fc.txt");
		Job j = Job.run(RNASeqFcCalculator.class, "-gtf", "src/test/resources/genome/small.gtf", "-b1", b1.getPath(), "-b2", b2.getPath(), "-o", o.getPath());
		assertEquals(0, j.exit, j.out);
		// The raw read counts are the last two fields of each row, and the first ratio equals
		// their quotient: 3 / 1 = 3.000 and 1 / 2 = 0.500.
		List<String> l = Files.readAllLines(o.toPath());
		// ENSG01: 3 reads in s1, 1 in s2; ENSG02: 1 against 2
		assertTrue(l.contains("ENSG01 g1 0 g2 0 3.000 2.000 3 1"), l.toString());
		assertTrue(l.contains("ENSG02 g1 0 g2 0 0.500 0.667 1 2"), l.toString());
		// one g1-g2 comparison per gene (three genes), no sample compared with itself
		assertEquals(3, l.size(), l.toString());
	}
}
