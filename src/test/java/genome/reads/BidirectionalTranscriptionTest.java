/*
 * Runs BidirectionalTranscription on replicate bigWig directories, first over one bed region and
 * then over the whole genome in chunks, and checks the row found around the strand switch at 3000.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class BidirectionalTranscriptionTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		// plus strand signal starts at 3000 on chromosome 1, minus strand signal ends there
		File out = new File(dir, "o.tsv");
		Job j = Job.run(BidirectionalTranscription.class, "-replicatedirs", "src/test/resources/reads_a/bwreps.txt", "-o", out.getPath(),
				"-regions", "src/test/resources/reads_a/bidi.bed");
		assertEquals(0, j.exit, j.out);
		List<String> l = Files.readAllLines(out.toPath());
		assertEquals(2, l.size());
		String[] h = l.get(0).split("\t"), v = l.get(1).split("\t");
		// The header and the row must have the same width, so each value can be found by its
		// column name.
		assertEquals(h.length, v.length);
		assertEquals(List.of("1", "2451", "3451", "prom1"), List.of(v).subList(0, 4));
		// The plus-strand signal after the switch and the minus-strand signal before it both have
		// a minimum of 200.
		assertEquals("200.000", v[List.of(h).indexOf("post_plus_min")]);
		assertEquals("200.000", v[List.of(h).indexOf("pre_minus_min")]);
		assertEquals("-3.841", v[List.of(h).indexOf("plus_fc_min")]);
		// without regions: the whole genome in chunks
		j = Job.run(BidirectionalTranscription.class, "-replicatedirs", "src/test/resources/reads_a/bwreps.txt", "-o", out.getPath());
		assertEquals(0, j.exit, j.out);
		// Without -regions the name column is null, yet the first chunk found has the same bounds
		// as the bed region.
		assertTrue(Files.readAllLines(out.toPath()).get(1).startsWith("1\t2451\t3451\tnull\t"));
	}
}
