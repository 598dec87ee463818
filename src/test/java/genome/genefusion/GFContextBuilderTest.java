/*
 * Checks the bit sets that GFContextBuilder writes for the shared sample: which transcriptome
 * pairs are in the set "all", and which are in each cumulative mismatch level.
 */
package genome.genefusion;

import static org.junit.jupiter.api.Assertions.*;

import lmu.utils.BitSetXML;

import org.junit.jupiter.api.Test;

class GFContextBuilderTest {
	@Test
	void job() throws Exception {
		BitSetXML x = new BitSetXML(GFData.context());
		// transcriptome pairs 1, 2, 10, 11 with mismatches (fw/rw) 0/1, 1/0, 2/3, 3/2: levels are cumulative
		assertEquals("{1, 2, 10, 11}", "" + x.getBitSet("transcriptome", "all"));
		assertEquals("{}", "" + x.getBitSet("transcriptome", "mm", "0"));
		assertEquals("{1, 2}", "" + x.getBitSet("transcriptome", "mm", "2"));
		assertEquals("{1, 2, 10, 11}", "" + x.getBitSet("transcriptome", "mm", "3"));
		// 12 is the -n 12 that GFData.context gives to GFContextBuilder, yet only four bits are
		// set.
		assertEquals(12, x.getN());
	}
}
