/*
 * Writes one line per GTF transcript: the chromosome with its strand, the exon intervals joined by
 * |, the transcript id and the name given with -name.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class GTF2GediTrackTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File out = new File(dir, "t.tsv");
		Job j = Job.run(GTF2GediTrack.class, "-gtf", "src/test/resources/genome/small.gtf", "-o", out.getPath(), "-name", "small");
		assertEquals(0, j.exit, j.out);
		List<String> l = Files.readAllLines(out.toPath());
		// One line per transcript, four in all.
		assertEquals(4, l.size());
		assertTrue(l.contains("1+:1001-1201|1501-1601|2001-2301\tENST011\tsmall"), l.toString());
		assertTrue(l.contains("1-:3001-3151|3401-3701\tENST021\tsmall"), l.toString());
	}
}
