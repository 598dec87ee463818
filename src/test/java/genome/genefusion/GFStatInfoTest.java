/*
 * Builds one mapping statistics file with ReadMappingStatistics and copies it under the three
 * method names that GFStatInfo reads. It then checks the summary line and both plots for a sample
 * with two replicates.
 */
package genome.genefusion;

import static org.junit.jupiter.api.Assertions.*;

import genome.reads.ReadMappingStatistics;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GFStatInfoTest {
	@Test
	void job(@TempDir File t) throws Exception {
		File b = GFData.bam(GFData.res("reads/stat.sam"), new File(t, "stat.bam"), false);
		GFData.run(ReadMappingStatistics.class, "-n", "12", "-i", b.getPath(), "-o", t + "/x.statxml");
		// All three methods get identical statistics, so each of the alternative counts equals the
		// gf-pair count of 4.
		for (String n : new String[] {"gf", "star_raw", "ltbt2_raw"}) GFData.copy(new File(t, "x.statxml"), t, n + ".statxml");
		// Both replicates point to the same directory and group c, so each one reads the same
		// three statistics files.
		File s = GFData.write(new File(t, "s.tsv"), "sample\treplicate\tpath\tgroup\nS1\t1\t" + t + "\tc\nS1\t2\t" + t + "\tc\n");
		String out = GFData.run(GFStatInfo.class, "-prepsamples", s.getPath(), "-gfout", t + "/gf.png", "-mout", t + "/m.png").out;
		// pairs 1, 4, 7, 10 have no mismatch on either mate; every pair has a clip longer than 3
		assertTrue(out.contains("no mm gf-pairs: 4 genome alt: 4 ltbt: 4 non-clipped: 0 all alt: 4 (non-clip: 4)"), out);
		assertTrue(new File(t, "gf.png").length() > 0 && new File(t, "m.png").length() > 0);
	}
}
