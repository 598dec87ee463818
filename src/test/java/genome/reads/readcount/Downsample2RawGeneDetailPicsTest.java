/*
 * Runs Downsample2RawGeneDetailPics on one thread, using the chr1 downsampled GENE table with
 * samples, gene infos, a symbol list and the GTF. It checks the index entry for N01 and two of the
 * images written.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class Downsample2RawGeneDetailPicsTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		String R = CountExtractorTest.R;
		Job j = Job.run(Downsample2RawGeneDetailPics.class, "-tsv", R + "ds_chr1/GENE.tsv", "-samples", R + "samples.tsv", "-od", dir.getPath(),
				"-infos", R + "ginfos.tsv", "-symbollist", R + "symbols.txt", "-gtf", CountExtractorTest.GTF, "-nthreads", "1");
		assertEquals(0, j.exit, j.out);
		// mean reads of the replicates of A
		String s = CountExtractorTest.read(dir, "index.html");
		// The entry joins symbol, description, average count, then gene id with chromosome,
		// strand, biotype and span 1001-2301.
		assertTrue(s.contains("<li>N01 (gene one) avg count: 14.0 ENSG01:N01(chr1+ protein_coding 1001-2301)</li>"), s);
		// A non-empty file is taken as proof that each image was drawn.
		assertTrue(new File(dir, "A1_counts.png").length() > 0);
		assertTrue(new File(dir, "N01_raw_counts.png").length() > 0);
	}
}
