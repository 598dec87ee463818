package genome.reads.readcount.foldchange;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class FoldChangeCalculatorTest
{
	static final String R = "src/test/resources/foldchange_b/";

	@Test
	void job(@TempDir File od) throws Exception
	{
		File o = new File(od, "fc.tsv");
		Job j = Job.run(FoldChangeCalculator.class, "-org", "small", "-conditions", R + "conditions.tsv", "-tsv", R + "ds/GENE.tsv", "-o",
				o.getPath(), "-od", od.getPath());
		assertEquals(0, j.exit, j.out);
		// only the genes of organism small are mapped
		assertTrue(j.out.contains("FINISHED processing 3 objects 21 missing"), j.out);
		List<String> l = Files.readAllLines(o.toPath());
		assertTrue(l.get(0).startsWith("geneid\tsymbol\tdiffreg_pval\tadj_pval\tsignif\tnodiffsignif\tmeanfc\tpval\tadjpval"), l.get(0));
		// ENSG01: 10 (A1) vs 78 (B1) against libraries 2308 vs 4785: log2(11/79) + 1.052
		String[] g1 = l.stream().filter(s -> s.startsWith("ENSG01\t")).findFirst().get().split("\t");
		assertEquals("yes", g1[4]);
		assertEquals(Math.log(11. / 79) / Math.log(2) + Math.log(4785. / 2308) / Math.log(2), Double.parseDouble(g1[6]), 1e-3);
		assertTrue(Double.parseDouble(g1[8]) < 1e-3, g1[8]);
		// the table of the condition pair names its columns by pair and replicates
		String h = Files.readAllLines(new File(od, "A.B.tsv").toPath()).get(0);
		assertTrue(h.contains("\tA.B.meanfc\t") && h.endsWith("\tA.A1_vs_B.B1.fc_upper"), h);
	}
}
