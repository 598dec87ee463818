package genome.reads.readcount.norm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class MergeCombinedTablesTest
{
	@Test
	void job(@TempDir File tmp) throws Exception
	{
		File o = new File(tmp, "merged.tsv");
		String r = "src/test/resources/foldchange_b/";
		// the run's output is the failure message, so a failing run shows its own log
		Job j = Job.run(MergeCombinedTables.class, "-ref", r + "ref.tsv", "-extend", r + "extend.tsv", "-o", o.getPath());
		assertEquals(0, j.exit, j.out);
		List<String> l = Files.readAllLines(o.toPath());
		// shared columns keep the ref values; rows only in extend (G4) are dropped; rows missing
		// there get the default of their column's suffix, none for "note"
		assertEquals("id\tname\tcount\tB.log2fc\tB.worst_fdr\tnote", l.get(0));
		// G1 keeps its ref values and gains the B columns of extend
		assertTrue(l.contains("G1\ta\t5\t1.5\t0.01\tx"), l.toString());
		// G3 has no row in extend: 0.0 for log2fc, 1.0 for worst_fdr, empty note
		assertTrue(l.contains("G3\tc\t1\t0.0\t1.0\t"), l.toString());
		// the header and three rows; G4 adds none
		assertEquals(4, l.size());
	}
}
