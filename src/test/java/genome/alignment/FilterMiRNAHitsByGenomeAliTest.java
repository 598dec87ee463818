/*
 * Runs FilterMiRNAHitsByGenomeAli with a MAF list and the hit tables of two organisms, and checks
 * that the filtered table has three lines.
 */
package genome.alignment;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class FilterMiRNAHitsByGenomeAliTest
{
	static final String R = "src/test/resources/genomecore/";

	@Test
	void keepsHitsWithAnAlignedHitInTheOtherGenome(@TempDir File tmp) throws Exception
	{
		File o = new File(tmp, "filtered.tsv");
		Job j = Job.run(FilterMiRNAHitsByGenomeAli.class, "-maflist", R + "maflist.txt", "-o1hits",
				R + "mm10_hits.tsv", "-o2hits", R + "hg19_hits.tsv", "-o", o.getPath());
		assertEquals(0, j.exit, j.out);
		List<String> l = Files.readAllLines(o.toPath());
		assertEquals(3, l.size());
		// The eleventh column of the third line holds the matching hit from the other genome, its
		// fields joined by colons.
		assertEquals("miR-2:1:-:8010:0.0400000:-17.000", l.get(2).split("\t")[10]);
	}
}
