/*
 * Runs DetectFusionSplits for organism small on paired FASTQ reads, with the fusion candidates and
 * a copy of the shared sample's transcript profile. It checks that exactly one read pair is
 * examined.
 */
package genome.genefusion;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DetectFusionSplitsTest {
	@Test
	void job(@TempDir File t) throws Exception {
		File m = GFData.copy(new File(GFData.sample(), "trprofile.map"), t, "p.map");
		String out = GFData.run(DetectFusionSplits.class, "-org", "small", "-fw", GFData.RES + "reads/r1.fq", "-rw", GFData.RES + "reads/r2.fq",
				"-gf", GFData.sample() + "/cands.tsv", "-trmap", m.getPath()).out;
		// read 6, mapped one-sided on ENST031, is the one pair to look at
		assertTrue(out.contains("read all: 1\nreads: 1"), out);
	}
}
