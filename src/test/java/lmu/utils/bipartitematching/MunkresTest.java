/*
 * Checks that Munkres finds the row-to-column assignment with the largest summed score. It covers
 * the job's example and random runs, random matrices compared against a brute-force search, and
 * very small values. NaN marks pairs that may not be assigned; such pairs are never added.
 */
package lmu.utils.bipartitematching;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Random;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import lmu.utils.Pair;
import testutil.Job;

class MunkresTest {
	@Test
	void jobSolvesTheExampleAndRandomMatrices() throws Exception {
		Job j = Job.run(Munkres.class);
		assertEquals(0, j.exit);
		// rows 0 and 2 of {1,2,3},{-,-,-},{3,6,9}: 2 + 9
		assertTrue(j.out.contains("score: 11.000 result: [(2,2), (0,1)]"), j.out.substring(0, Math.min(2000, j.out.length())));
		// The job must reach its final count of 10000 random tests.
		assertTrue(j.out.contains("after: 10000 tests"));
	}

	// best sum over all assignments of rows to distinct columns (brute force)
	static double best(double[][] m, int row, HashSet<Integer> used) {
		// All rows are decided, so nothing more can be added.
		if (row == m.length)
			return 0;
		// A row may stay unassigned, so the best value starts as the value of skipping it.
		double b = best(m, row + 1, used);
		for (int c = 0; c < m[row].length; c++) {
			if (used.contains(c) || Double.isNaN(m[row][c]))
				continue;
			// Mark the column as used while deeper rows are searched, then free it so other
			// choices for this row can use it.
			used.add(c);
			b = Math.max(b, m[row][c] + best(m, row + 1, used));
			used.remove(c);
		}
		return b;
	}

	@Test
	void assignmentReachesTheMaximum() {
		// The fixed seed makes the 200 random cases the same on every run.
		Random r = new Random(7);
		for (int t = 0; t < 200; t++) {
			// Row and column counts are each 1 to 5, so matrices are often not square.
			int n1 = 1 + r.nextInt(5), n2 = 1 + r.nextInt(5);
			double[][] m = new double[n1][n2];
			Munkres mk = new Munkres();
			for (int i = 0; i < n1; i++)
				for (int k = 0; k < n2; k++) {
					// some pairs cannot be assigned
					m[i][k] = r.nextInt(4) == 0 ? Double.NaN : r.nextInt(10);
					if (!Double.isNaN(m[i][k]))
						mk.add(i, k, m[i][k]);
				}
			Vector<Pair<Integer, Integer>> a = new Vector<>();
			double score = mk.calculate(a);
			double sum = 0;
			HashSet<Integer> rows = new HashSet<>(), cols = new HashSet<>();
			for (Pair<Integer, Integer> p : a) {
				// add returns false for a repeat, so a row or a column used twice fails the test.
				assertTrue(rows.add(p.getFirst()) && cols.add(p.getSecond()), "" + a);
				assertFalse(Double.isNaN(m[p.getFirst()][p.getSecond()]), "" + a);
				sum += m[p.getFirst()][p.getSecond()];
			}
			// The returned score must equal the sum of the assigned entries.
			assertEquals(sum, score, 1e-9);
			assertEquals(best(m, 0, new HashSet<>()), score, 1e-9, java.util.Arrays.deepToString(m));
		}
	}

	@Test
	void smallFractionalValuesAreAssigned() {
		// The best pairs are (1,1) and (2,0): 6e-8 + 2e-8 = 8e-8. Alternatives score less, e.g.
		// (2,1) and (1,0) give 7e-8.
		double[][] m = { { 0, 4e-8 }, { 1e-8, 6e-8 }, { 2e-8, 6e-8 } };
		Munkres mk = new Munkres();
		for (int i = 0; i < m.length; i++)
			for (int k = 0; k < m[i].length; k++)
				mk.add(i, k, m[i][k]);
		Vector<Pair<Integer, Integer>> a = new Vector<>();
		// The tolerance 1e-20 is far below the values, so none of them may be rounded away.
		assertEquals(8e-8, mk.calculate(a), 1e-20);
		assertEquals(new HashSet<>(java.util.List.of(new Pair<>(1, 1), new Pair<>(2, 0))), new HashSet<>(a));
	}
}
