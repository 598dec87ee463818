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
}
