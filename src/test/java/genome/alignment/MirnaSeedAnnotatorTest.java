package genome.alignment;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

import testutil.Job;

class MirnaSeedAnnotatorTest
{
	static final String R = "src/test/resources/genomecore/";

	@Test
	void typesSeedHitsByTheirLocation() throws Exception
	{
		// The annotator writes its plot to this fixed path; deleting it first keeps an old file
		// from passing the length check.
		File png = new File("/tmp/tt2.png");
		png.delete();
		Job j = Job.run(MirnaSeedAnnotator.class, "-annot", R + "mm10_annot.tsv", "-hits", R + "mm10_hits_ali.tsv");
		assertEquals(0, j.exit, j.out);
		// T1 lies in the 5' UTR of G1 (two aligned organisms with <=1 mismatch), T2 in the lincRNA on '-', T3 in an intron of G3
		assertTrue(j.out.contains("UTR5: 1 :: [2, 2, 2, 2, 2]") && j.out.contains("LNCRNA: 0 :: [1,") && j.out.contains("INTRONIC: 2 :: [0,"), j.out);
		// T4 lies in G1's 3' UTR piece 2950-3100, which starts where the coding region 2900-2950 ends (ends are exclusive);
		// three aligned organisms with <=2 mismatches
		assertTrue(j.out.contains("UTR3: 2 :: [3, 3, 3, 3, 3]") && !j.out.contains("CODING"), j.out);
		assertTrue(png.length() > 0);
	}
}
