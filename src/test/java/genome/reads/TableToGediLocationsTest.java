/*
 * Runs TableToGediLocations twice, once on a region table with a type prefix and once on a BED
 * file with -bed. Each time the whole output file is compared, one location with its id and type
 * per line.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class TableToGediLocationsTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File out = new File(dir, "loc.txt");
		Job j = Job.run(TableToGediLocations.class, "-i", "src/test/resources/reads_b/regions.tsv", "-o", out.getPath(), "-typeprefix", "t_");
		assertEquals(0, j.exit, j.out);
		// The prefix t_ is put before each type, here exon and intron.
		assertEquals(List.of("chr1+:1001-1201|2001-2301\tENST012\tt_exon", "chr2-:501-1401\tR2\tt_intron"), Files.readAllLines(out.toPath()));
		// BED rows give both strands; the 9th column is the id unless it is a list
		j = Job.run(TableToGediLocations.class, "-i", "src/test/resources/reads_b/peaks.bed", "-o", out.getPath(), "-bed");
		assertEquals(0, j.exit, j.out);
		assertEquals(List.of("chr1+:1000-1200\tid1+\tpk1", "chr1-:1000-1200\tid1-\tpk1", "chr2+:10-20\tpk2+\tpk2", "chr2-:10-20\tpk2-\tpk2"), Files.readAllLines(out.toPath()));
	}
}
