/*
 * Runs NoncodingAnnotations in link-table mode on the lncat directory and a vectors table, and
 * checks that one row follows the header line, linking query Q1 to annotation L1.
 */
package genome;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class NoncodingAnnotationsTest
{
	/**
	 * Directory of the shared test inputs.
	 */
	static final String R = "src/test/resources/genomecore/";

	@Test
	void linksQueriesToSameStrandAnnotations(@TempDir File tmp) throws Exception
	{
		File o = new File(tmp, "links.tsv");
		Job j = Job.run(NoncodingAnnotations.class, "-lncat", R + "lncat", "-vectors", R + "vectors.tsv",
				"-linktable", "-o", o.getPath());
		assertEquals(0, j.exit, j.out);
		List<String> l = Files.readAllLines(o.toPath());
		// only Q1 overlaps (L2 lies on the other strand of Q3); its best isoform pair shares 100+30 bases
		assertEquals(2, l.size());
		String[] sp = l.get(1).split("\t");
		// Columns 1, 2, 3, 5 and 8 are compared; column 8 holds the shared base count of the best
		// isoform pair.
		assertEquals("Q1 lncA L1 530 130", String.join(" ", sp[1], sp[2], sp[3], sp[5], sp[8]));
	}
}
