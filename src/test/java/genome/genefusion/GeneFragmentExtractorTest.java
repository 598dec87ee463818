package genome.genefusion;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeneFragmentExtractorTest {
	@Test
	void job(@TempDir File t) throws Exception {
		File b = GFData.bam(GFData.res("reads/genome.sam"), new File(t, "g.bam"), true);
		GFData.run(GeneFragmentExtractor.class, "-org", "small", "-bam", b.getPath(), "-o", t + "/f.tsv");
		String f = GFData.read(new File(t, "f.tsv"));
		// pairs 1 and 2 lie in ENSG01 and ENSG03; the pairs with a mate on the other chromosome do not count
		assertTrue(f.contains("ENSG01\tprotein_coding\tchr1\t+\t1001\t2300\t1300\t2\n"), f);
		// The length is end - start + 1: 1400 - 501 + 1 = 900.
		assertTrue(f.contains("ENSG03\tprotein_coding\tchr2\t+\t501\t1400\t900\t2\n"), f);
	}
}
