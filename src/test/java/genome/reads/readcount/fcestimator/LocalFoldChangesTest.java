package genome.reads.readcount.fcestimator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.reads.CoverageModifier;
import testutil.Job;

public class LocalFoldChangesTest
{
	/** one gene record as FCComparator -localfoldchanges writes it */
	static void write(DataOutputStream o, String gene, double[] cov, int[] s1, int[] s2, int[] u1, int[] u2) throws Exception
	{
		CoverageModifier.Coverage.writeString(-1, o, gene);
		o.writeInt(cov.length);
		for (double d : cov)
			o.writeDouble(d);
		for (int[] a : new int[][] { s1, s2, u1, u2 }) {
			// s2 gets no length of its own: it is read with s1's length, so both arrays must be
			// the same size.
			if (a != s2)
				o.writeInt(a.length);
			for (int i : a)
				o.writeInt(i);
		}
	}

	/** ENSG01: 3 fragments in both samples, 1 only in the first; ENSG03: nothing shared */
	static File lfc(File dir, String name) throws Exception
	{
		File f = new File(dir, name);
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(f))) {
			// Shared counts pair up by index: (4, 1), (1, 2) and (2, 2) give log2 fold changes 2,
			// -1 and 0.
			write(o, "ENSG01", new double[] { 1, -1 }, new int[] { 4, 1, 2 }, new int[] { 1, 2, 2 }, new int[] { 1 }, new int[0]);
			// No coverage and no shared pairs, only unique fragments on both sides.
			write(o, "ENSG03", new double[0], new int[0], new int[0], new int[] { 2 }, new int[] { 5, 1 });
		}
		return f;
	}

	@Test
	void job(@TempDir File dir) throws Exception
	{
		Job j = Job.run(LocalFoldChanges.class, lfc(dir, "a.lfc.out").getPath());
		// 4 : 3 is 3 shared fragments plus 1 unique fragment in sample 1 against 3 shared in
		// sample 2; reads 8 = 4 + 1 + 2 + 1 and 5 = 1 + 2 + 2.
		assertEquals(0, j.exit, j.toString());
		// fragments 4 : 3 (log2 0.415), reads 8 : 5 (log2 0.678); ENSG03 has no shared fragment, so no fold changes are printed
		assertTrue(j.out.matches("(?s).*ENSG01\n0\\.41503749927884\\d*\n0\\.6780719051126\\d*\nENSG03\nend of file reached\n2\n.*"), j.out);
	}

	@Test
	void localFoldChangeRules(@TempDir File dir) throws Exception
	{
		Vector<LocalFoldChanges> v = LocalFoldChanges.readAll(new RandomAccessFile(lfc(dir, "a.lfc.out"), "r"));
		LocalFoldChanges g = v.get(0);
		// per shared fragment log2(s1/s2), sorted: -1, 0, 2; the median is the middle one
		assertArrayEquals(new double[] { -1, 0, 2 }, g.fragment_based_foldchanges);
		assertEquals(0.0, g.getMedianLocalFoldChange());
		// The width is the range of the fold changes: 2 - (-1) = 3.
		assertEquals(3.0, g.getWidth());
		// 3 shared fragments out of 4, the fourth being sample 1's unique one.
		assertEquals(0.75, g.percentShared());
		// sample 1 over sample 2: shared 7 : 5, total 8 : 5; no unique fragment in sample 2: no unique fold change
		assertEquals(Math.log(7 / 5.) / Math.log(2), g.getReadBasedFoldChanges().get0(), 1e-12);
		assertNull(g.getReadBasedFoldChanges().get1());
		// counts 1..7 have a bin each, 0 means absent from a sample (unique)
		int[][] m = g.getBinnedCountMatrix();
		assertEquals(9, m.length);
		// Rows are the sample 1 count and columns the sample 2 count: (4, 1) is a shared pair, (1,
		// 0) the unique fragment.
		assertEquals(1, m[4][1]);
		assertEquals(1, m[1][0]);
		// 4 count pairs, blocks of 2: fold changes of blocks without reads on one side are left out
		assertTrue(g.subsampleFoldchanges(2).size() <= 2);
		// A block larger than all 4 pairs yields a single fold change.
		assertEquals(1, g.subsampleFoldchanges(10).size());
		assertNull(v.get(1).getMedianLocalFoldChange());
		// Reads 2 against 5 + 1 = 6.
		assertEquals(Math.log(2 / 6.) / Math.log(2), v.get(1).getReadBasedFoldChange(), 1e-12);
	}

	@Test
	void geneWithoutSharedFragments(@TempDir File dir) throws Exception
	{
		// ENSG03: unique fragments only, 1 in sample 1 (count 2), 2 in sample 2 (counts 5 and 1)
		LocalFoldChanges g = LocalFoldChanges.readAll(new RandomAccessFile(lfc(dir, "a.lfc.out"), "r")).get(1);
		// Fragments 1 : 2, so log2(1 / 2) = -1.
		assertEquals(-1.0, g.getFragmentFoldChange(), 1e-12);
		int[][] m = g.getBinnedCountMatrix();
		assertEquals(9, m.length);
		assertEquals(1, m[2][0]);
		// Sample 2's unique counts sit in row 0.
		assertEquals(1, m[0][5]);
		assertEquals(1, m[0][1]);
	}
}
