package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class CountMergerTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File o = new File(dir, "merged.tsv");
		Job j = Job.run(CountMerger.class, "-files", CountExtractorTest.R + "genetables.txt", "-o", o.getPath());
		assertEquals(0, j.exit, j.out);
		List<String> l = Files.readAllLines(o.toPath());
		// one header, the genes of both tables, one TOTAL row summed under the same columns as the header
		assertEquals(5, l.size());
		// split with -1 keeps trailing empty fields, so a TOTAL row with blank last cells still
		// has as many fields as the header.
		String[] h = l.get(0).split("\t"), t = l.get(4).split("\t", -1);
		assertEquals(h.length, t.length);
		assertEquals("A1.reads", h[11]);
		assertEquals("21", t[11]);
		assertEquals("25", t[h.length - 1]);
		// The descriptive columns stay blank in the TOTAL row, for example the symbol at index 1.
		assertEquals("", t[1]);
	}
}
