/*
 * Runs FastQFilter on single FASTQ files and checks which records are kept. Reads whose quality
 * string length differs from their sequence length are dropped, and the rest are written with
 * names renumbered from @0. The second test builds its own input to show that a short quality
 * drops only that read and is reported in the output.
 */
package genome.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class FastQFilterTest
{
	static final String R = "src/test/resources/genomecore/";

	@Test
	void dropsReadsWithAQualityOfAnotherLength(@TempDir File tmp) throws Exception
	{
		File o = new File(tmp, "f.fq");
		Job j = Job.run(FastQFilter.class, "-1", R + "reads_1.fq", "-o", o.getPath());
		assertEquals(0, j.exit, j.out);
		assertEquals(List.of("@0", "ACGTACGTAC", "+", "IIIIIIIIII", "@1", "TTTTAAAACC", "+", "IIIIIIIIII"), Files.readAllLines(o.toPath()));
	}

	/** a quality shorter than the sequence drops that read alone, the next record is read as it is */
	@Test
	void dropsReadsWithAShortQuality(@TempDir File tmp) throws Exception
	{
		File in = new File(tmp, "in.fq"), o = new File(tmp, "f.fq");
		// Record b has 5 bases but 3 quality characters, so it is dropped. The records after it
		// are read normally, and c and d become @1 and @2.
		Files.writeString(in.toPath(), "@a/1\nACGTA\n+\nIIIII\n@b/1\nCCCCC\n+\nIII\n@c/1\nGGGGG\n+\nIIIII\n@d/1\nTTTTT\n+\nIIIII\n");
		Job j = Job.run(FastQFilter.class, "-1", in.getPath(), "-o", o.getPath());
		assertEquals(0, j.exit, j.out);
		assertEquals(List.of("@0", "ACGTA", "+", "IIIII", "@1", "GGGGG", "+", "IIIII", "@2", "TTTTT", "+", "IIIII"), Files.readAllLines(o.toPath()));
		assertTrue(j.out.contains("@b/1 read length: 5 differ from qual lenght: 3"), j.out);
	}
}
