/*
 * Runs BedReader as a job on a BED file and a region table and checks that each row gains a column
 * with the name of its overlapping BED entry.
 */
package genome;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class BedReaderTest
{
	static final String R = "src/test/resources/genomecore/";

	@Test
	void addsTheOverlappingBedEntriesToEachRow(@TempDir File tmp) throws Exception
	{
		File o = new File(tmp, "ov.tsv");
		Job j = Job.run(BedReader.class, "-bed", R + "peaks.bed", "-table", R + "regions.tsv", "-o", o.getPath());
		assertEquals(0, j.exit, j.out);
		// the first entry after the track line counts too
		List<String> l = Files.readAllLines(o.toPath());
		assertEquals("1\t1100\t1150\tq1\tpeakA", l.get(1));
		// q2 overlaps no entry, so its row ends in an empty column after a tab.
		assertEquals("1\t2000\t2100\tq2\t", l.get(2));
		assertEquals("2\t650\t660\tq3\tpeakC", l.get(3));
	}
}
