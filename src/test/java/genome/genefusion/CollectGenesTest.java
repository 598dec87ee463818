/*
 * Runs CollectGenes for organism small on a transcript list and checks that the output holds the
 * genes of the listed transcripts.
 */
package genome.genefusion;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CollectGenesTest {
	@Test
	void job(@TempDir File t) throws Exception {
		GFData.run(CollectGenes.class, "-org", "small", "-i", GFData.RES + "readme/trlist.tsv", "-o", t + "/o.txt");
		String[] g = GFData.read(new File(t, "o.txt")).split("\n");
		// Output order is not checked, so the lines are sorted first.
		Arrays.sort(g);
		// each gene once, the unknown transcript dropped
		assertEquals("[ENSG01, ENSG02, ENSG03]", Arrays.toString(g));
	}
}
