package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class SpliceInfoExtractorTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File o = new File(dir, "splice.tsv");
		// This is the same call RcbData makes for A1.splice.tsv, so the targets used in other
		// tests match these lines.
		Job j = Job.run(SpliceInfoExtractor.class, "-bam", RcbData.dir() + "/A1.bam", "-org", "small", "-frstrand", "true", "-o", o.getPath());
		assertEquals(0, j.exit, j.out);
		String s = Files.readString(o.toPath());
		// split reads give the site and its support (fragments, reads); unspliced reads inside the intron retain it
		assertTrue(s.contains("chr1\t+\t1201\t1501\tGENIC\tANNOTATED\tAGAA\t0\t0\tENSG01\t\t3\t4\t0\t0\t5\t5\n"), s);
		// skipping exon 2 shifts the frame of ENSP011
		assertTrue(s.contains("chr1\t+\t1201\t2001\tGENIC\tANNOTATED\tAGAT\t0\t0\tENSG01\tENSP011:1\t1\t1\t"), s);
		// For the minus-strand site only the location and class are checked.
		assertTrue(s.contains("chr1\t-\t3151\t3401\tGENIC\tANNOTATED\t"), s);
		assertTrue(s.contains("chr1\t+\t4201\t4801\tINTERGENIC\tOTHER\tCAAC\t1900\t2500\tENSG01\t\t2\t3\t"), s);
	}
}
