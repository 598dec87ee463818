/*
 * Runs ExtractGeneFasta for organism small and checks the gene map and the gene sequences, joined
 * into one FASTA record chrI.
 */
package genome.genefusion;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtractGeneFastaTest {
	@Test
	void job(@TempDir File t) throws Exception {
		GFData.run(ExtractGeneFasta.class, "-org", "small", "-o", t + "/g.fa", "-map", t + "/g.map");
		// genes follow each other with 1000 N between them
		assertEquals("0\tENSG01\t1300\n2300\tENSG02\t700\n4000\tENSG03\t900\n", GFData.read(new File(t, "g.map")));
		// Offsets 0, 2300 and 4000 with lengths 1300, 700 and 900 end at 4900; the total of 5900
		// means a run of 1000 N also follows the last gene.
		String s = GFData.read(new File(t, "g.fa")).replace(">chrI\n", "").replace("\n", "");
		assertEquals(5900, s.length());
		// Index 1300 is the first base after ENSG01.
		assertEquals('N', s.charAt(1300));
	}
}
