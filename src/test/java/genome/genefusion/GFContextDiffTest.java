/*
 * Runs GFContextDiff on one context file copied under four mapper names, with the sample's fusion
 * BAM as input, then checks the count line, the combined context file and the Venn image.
 */
package genome.genefusion;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.imageio.ImageIO;

import lmu.utils.BitSetXML;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GFContextDiffTest {
	@Test
	void job(@TempDir File t) throws Exception {
		// The four copies give every mapper the same context, so the combined file keeps the N of
		// 12 that they all share.
		for (String m : new String[] {"gsnap", "star_raw", "tophat2", "contextmap"}) GFData.copy(GFData.context(), t, m + ".bam.ctxml");
		String out = GFData.run(GFContextDiff.class, "-cd", t.getPath(), "-i", GFData.sample() + "/gf.bam", "-o", t + "/venn.png").out;
		// the fusion pairs 3, 4, 7, 9 of the ChimeraScan-like BAM
		assertTrue(out.contains("CS=4"), out);
		assertEquals(12, new BitSetXML(new File(t, "combined.ctxml")).getN());
		// No width option is passed, so the 1200 comes from the job itself.
		assertEquals(1200, ImageIO.read(new File(t, "venn.png")).getWidth());
	}
}
