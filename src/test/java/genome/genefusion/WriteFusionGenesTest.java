/*
 * Writes a FASTA of fused gene sequences from a pair list that contains one duplicate, then checks
 * both records.
 */
package genome.genefusion;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WriteFusionGenesTest {
	@Test
	void job(@TempDir File t) throws Exception {
		File i = GFData.write(new File(t, "i.tsv"), "ENSG01\tENSG02\nENSG01\tENSG02\nENSG03\tENSG01\n");
		GFData.run(WriteFusionGenes.class, "-org", "small", "-i", i.getPath(), "-o", t + "/o.fa");
		// Splitting on '>' leaves an empty first element, so three parts mean two records.
		String[] r = GFData.read(new File(t, "o.fa")).split(">");
		// a repeated pair is written once; the header gives both gene lengths
		assertEquals(3, r.length);
		assertEquals("ENSG01_ENSG02_1300_700", r[1].split("\n")[0]);
		// 2000 is 1300 plus 700, the two gene lengths in the header, counted after the line breaks
		// are removed.
		assertEquals(2000, r[1].substring(r[1].indexOf('\n')).replace("\n", "").length());
		assertEquals("ENSG03_ENSG01_900_1300", r[2].split("\n")[0]);
	}
}
