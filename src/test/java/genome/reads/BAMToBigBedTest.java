/*
 * Converts the sample BAM into bed files of block starts and ends, split by the strand of the
 * first read, plus a chromosome size table.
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

class BAMToBigBedTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File bam = TestBams.bam("src/test/resources/reads_a/reads.sam", dir, "reads");
		File pos = new File(dir, "pos.bed"), neg = new File(dir, "neg.bed"), sizes = new File(dir, "chrom.sizes");
		Job j = Job.run(BAMToBigBed.class, "-bam", bam.getPath(), "-o", pos.getPath(), "-negout", neg.getPath(),
				"-chromsizesout", sizes.getPath(), "-nonorm");
		assertEquals(0, j.exit, j.out);
		// block starts +1 and ends -1, by the strand of the first read
		List<String> p = Files.readAllLines(pos.toPath()), n = Files.readAllLines(neg.toPath());
		assertEquals("chr1\t3421\t3422\t1.000", p.get(0));
		assertTrue(p.contains("chr1\t5051\t5052\t-1.000"), p.toString());
		assertTrue(n.contains("chr1\t1051\t1052\t2.000"), n.toString());
		// 2.000 at 1051 and -2.000 at 1201 in the negative file are two blocks that start and end
		// at the same places.
		assertTrue(n.contains("chr1\t1201\t1202\t-2.000"), n.toString());
		assertTrue(Files.readAllLines(sizes.toPath()).contains("chr2\t4000"));
	}
}
