/*
 * Runs DataTableCmd's main to append a second table to a first. Matching headers give one header
 * line followed by the rows of both tables. Differing headers make it exit nonzero and name the
 * columns found only in the second file.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class DataTableCmdTest {
	static final String T1 = "src/test/resources/foundation/table.tsv", T2 = "src/test/resources/foundation/table2.tsv";

	@Test
	void jobConcatenatesTables(@TempDir Path tmp) throws Exception {
		File o = tmp.resolve("merged.tsv").toFile();
		Job j = Job.run(DataTableCmd.class, "-t", T1, "-t2", T2, "-o", o.getPath());
		assertEquals(0, j.exit, j.toString());
		List<String> lines = Files.readAllLines(o.toPath());
		assertEquals("gene\tcount\tfc\tnote", lines.get(0));
		// One header line, the three rows of table.tsv and the two rows of table2.tsv: 1 + 3 + 2 =
		// 6.
		assertEquals(6, lines.size());
		assertEquals("ENSG05\t9\t-1.0\tdown", lines.get(5));
	}

	@Test
	void jobRejectsOtherHeaders(@TempDir Path tmp) throws Exception {
		File other = tmp.resolve("other.tsv").toFile();
		Files.writeString(other.toPath(), "gene\tcount\tx\nA\t1\t2\n");
		Job j = Job.run(DataTableCmd.class, "-t", T1, "-t2", other.getPath(), "-o", tmp.resolve("m.tsv").toString());
		assertNotEquals(0, j.exit);
		assertTrue(j.out.contains("headers of the data tables are not the same"), j.out);
		// The difference is reported under the second file's name: x is in other.tsv and not in
		// table.tsv.
		assertTrue(j.out.contains("only in other.tsv: [x]"), j.out);
	}
}
