/*
 * Runs ProbFCCalculator with two threads on one gene count table, a condition map and a list of
 * condition pairs. It then reads the A.B.fcinfos table written for the pair (A,B) and checks one
 * gene that rises and one that stays unchanged.
 */
package genome.reads.readcount.foldchange;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class ProbFCCalculatorTest
{
	@Test
	void job(@TempDir File od) throws Exception
	{
		String r = "src/test/resources/foldchange_b/";
		Job j = Job.run(ProbFCCalculator.class, "-tsv", r + "ds/GENE.tsv", "-condmap", r + "condmap.tsv", "-condpairs", r + "condpairs.tsv",
				"-od", od.getPath(), "-nthreads", "2");
		assertEquals(0, j.exit, j.out);
		assertTrue(j.out.contains("(A,B) got 24/24 measurable genes"), j.out);
		HashMap<String, String[]> rows = new HashMap<>();
		// Rows are keyed by their first field, so the header row is stored under "id". That is how
		// column 1 can be checked by its name, fc, on the next line.
		for (String l : Files.readAllLines(new File(od, "A.B.fcinfos").toPath()))
			rows.put(l.split("\t")[0], l.split("\t"));
		assertEquals("fc", rows.get("id")[1]);
		// ENSG01 is 4 times higher in B: log2 fold change A vs B about -2, and significant
		assertEquals(-2., Double.parseDouble(rows.get("ENSG01")[1]), 0.3);
		assertTrue(Double.parseDouble(rows.get("ENSG01")[2]) < 0.01);
		// an unchanged gene is not
		assertTrue(Double.parseDouble(rows.get("G20")[2]) > 0.1);
	}
}
