/*
 * Checks MAFReader two ways: as a job that adds, for each miRNA hit in the mm10 table, counts of
 * the other organisms aligning its seed, and through MAFReader.MAFIterator, which must stop after
 * the last alignment block even when blank and comment lines follow.
 */
package genome.alignment;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class MAFReaderTest
{
	static final String R = "src/test/resources/genomecore/";

	@Test
	void countsOrganismsAligningEachSeed(@TempDir File tmp) throws Exception
	{
		File o = new File(tmp, "hits.tsv");
		Job j = Job.run(MAFReader.class, "-maflist", R + "maflist.txt", "-checkmirnahits", R + "mm10_hits.tsv",
				"-o", o.getPath());
		assertEquals(0, j.exit, j.out);
		List<String> l = Files.readAllLines(o.toPath());
		// T1: hg19 identical, rn5 (minus strand, gap after the seed) with one mismatch; T3 has no alignment
		assertEquals("T1\tmiR-1\t1\t+\t1005-1012\t0.01\t-20.5\t1\t2\t2\t0\thg19:chr1:+:0:5005;rn5:chr2:-:1:305", l.get(1));
		// A hit without alignment gets zero counts, -1 and an empty organism list.
		assertEquals("T3\tmiR-3\t1\t+\t4000-4007\t0.5\t-10.0\t0\t0\t0\t-1\t", l.get(3));
	}

	@Test
	void blankAndCommentLinesAfterTheLastBlockEndTheFile(@TempDir File tmp) throws Exception
	{
		File maf = new File(tmp, "chr1.maf");
		// Two blank lines and a comment line are appended to a copy of the chr1 MAF, which holds
		// two blocks.
		Files.writeString(maf.toPath(), Files.readString(new File(R + "chr1.maf").toPath()) + "\n\n# end\n");
		MAFReader.MAFIterator it = new MAFReader.MAFIterator(maf);
		int n = 0;
		while (it.hasNext()) {
			it.next();
			n++;
		}
		// The trailing lines add no block.
		assertEquals(2, n);
	}
}
