/*
 * eb turns a count table resource, with a condition map, into exprs, f_data and p_data files in
 * dir/table. The test checks these files, then merges the counts and trcounts directories and
 * reads the result back with EBSetup.read. DoubleDiffCalculatorTest uses eb for its inputs as
 * well.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class EBSetupTest
{
	static File eb(File dir, String table) throws Exception
	{
		File od = new File(dir, table);
		String R = CountExtractorTest.R;
		// A non-zero exit fails the calling test at once.
		assertEquals(0, Job.run(EBSetup.class, "-infile", R + table + ".tsv", "-gene_id", "gene", "-condmap", R + "condmap.tsv", "-od", od.getPath()).exit);
		return od;
	}

	@Test
	void job(@TempDir File dir) throws Exception
	{
		File od = eb(dir, "counts");
		// Row 2 of exprs.txt matches row 2 of f_data.txt, ENSG03, with counts for A1 A2 B1 B2 of
		// 4, 5, 8 and 9.
		assertEquals("4\t5\t8\t9", Files.readAllLines(new File(od, "exprs.txt").toPath()).get(2));
		assertEquals("ENSG03", Files.readAllLines(new File(od, "f_data.txt").toPath()).get(2));
		// Each sample maps to a condition index from 0: the A samples get 0 and the B samples 1.
		assertEquals("A1\t0\nA2\t0\nB1\t1\nB2\t1\n", Files.readString(new File(od, "p_data.txt").toPath()));
		// merging: the genes of both, each input directory becomes one condition (the last one for shared samples)
		File list = new File(dir, "merge.txt"), m = new File(dir, "merged");
		Files.writeString(list.toPath(), od + "\n" + eb(dir, "trcounts") + "\n");
		assertEquals(0, Job.run(EBSetup.class, "-merge", list.getPath(), "-od", m.getPath()).exit);
		EBSetup e = EBSetup.read(m);
		assertEquals(7, e.genes.size());
		// ENSG01 in A1 is 13, the same count that ExperimentalInfoTest uses.
		assertEquals(13.0, e.getCount("ENSG01", "A1"));
		// A1 ends in condition 1, the index of trcounts, the second directory listed.
		assertEquals(1, e.sample2cond.get("A1"));
	}
}
