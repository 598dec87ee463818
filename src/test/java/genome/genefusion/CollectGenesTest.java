package genome.genefusion;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CollectGenesTest {
	@Test
	void job(@TempDir File t) throws Exception {
		File i = GFData.write(new File(t, "i.tsv"), "ENST011:12\tENST099\nENST031;ENST012:5\tENST021;ENST011\n");
		GFData.run(CollectGenes.class, "-org", "small", "-i", i.getPath(), "-o", t + "/o.txt");
		String[] g = GFData.read(new File(t, "o.txt")).split("\n");
		Arrays.sort(g);
		// each gene once, the unknown transcript dropped
		assertEquals("[ENSG01, ENSG02, ENSG03]", Arrays.toString(g));
	}
}
