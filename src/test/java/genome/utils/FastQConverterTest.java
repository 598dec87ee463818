/*
 * Converts a pair of FASTQ files with FastQConverter. It checks that a read and its mate get the
 * same short numeric name in both outputs, and that the mapping file links that name to the
 * original header.
 */
package genome.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class FastQConverterTest
{
	static final String R = "src/test/resources/genomecore/";

	@Test
	void numbersMatesAlike(@TempDir File tmp) throws Exception
	{
		File o1 = new File(tmp, "1.fq"), o2 = new File(tmp, "2.fq"), m = new File(tmp, "map.tsv");
		Job j = Job.run(FastQConverter.class, "-1", R + "reads_1.fq", "-2", R + "reads_2.fq", "-o1", o1.getPath(),
				"-o2", o2.getPath(), "-mapping", m.getPath());
		assertEquals(0, j.exit, j.out);
		// subList(8, 12) picks the third four-line record of the first output; for the second
		// output only that record's name and sequence are checked.
		assertEquals(List.of("@3", "TTTTAAAACC", "+", "IIIIIIIIII"), Files.readAllLines(o1.toPath()).subList(8, 12));
		assertEquals(List.of("@3", "GGTTTTAAAA"), Files.readAllLines(o2.toPath()).subList(8, 10));
		assertEquals("3\t@r3 1:N:0", Files.readAllLines(m.toPath()).get(2));
	}
}
