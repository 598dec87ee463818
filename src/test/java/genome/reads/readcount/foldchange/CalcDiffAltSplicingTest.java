package genome.reads.readcount.foldchange;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class CalcDiffAltSplicingTest
{
	@Test
	void job(@TempDir File od) throws Exception
	{
		String r = "src/test/resources/foldchange_b/";
		File o = new File(od, "das.tsv");
		Job j = Job.run(CalcDiffAltSplicing.class, "-condmap", r + "condmap.tsv", "-filelist", r + "spcounts.list", "-o", o.getPath(), "-nthreads",
				"2");
		assertEquals(0, j.exit, j.out);
		assertTrue(j.out.contains("ENSG01 (A,B) got 1 pairs to check"), j.out);
		List<String> l = Files.readAllLines(o.toPath());
		// One header line plus one line for the single tested pair.
		assertEquals(2, l.size(), l.toString());
		// in B the middle exon (only in ENST011) loses reads and the skipping junction (only in
		// ENST012) gains: the strongest pair is the two exclusive parts, log2 4 - log2 1/3 apart
		String[] sp = l.get(1).split("\t");
		assertEquals("A B ENSG01 ENST011 ENST012 true T1EX T2EX", String.join(" ", List.of(sp).subList(0, 8)));
		assertTrue(Double.parseDouble(sp[9]) < 1e-4, sp[9]);
		// log2 4 - log2(1/3) = 2 + 1.58, about 3.58, so 3.6 within 0.5.
		assertEquals(3.6, Double.parseDouble(sp[10]), 0.5);
		// The .numtests file holds the number of tested pairs, 1 here.
		assertEquals("1", Files.readString(new File(od, "das.tsv.numtests").toPath()).trim());
	}
}
