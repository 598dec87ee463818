/*
 * Sets up two ChimeraScan replicate directories of sample S1 and runs EncodeTest with their
 * predictions and FusionCatcher's. It checks that each replicate gets a chimeras.isbedpe with one
 * row after the header.
 */
package genome.genefusion;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncodeTestTest {
	@Test
	void job(@TempDir File t) throws Exception {
		String s = "sample\treplicate\tpath\tgroup\n", p = "sample\tmethod\treplicate\tpath\n";
		for (int r = 1; r <= 2; r++) {
			new File(t, "r" + r).mkdirs();
			Files.copy(GFData.res("cs/chimeras.bedpe").toPath(), new File(t, "r" + r + "/chimeras.bedpe").toPath());
			// Every sample row points at the temporary directory, with group c.
			s += "S1\t" + r + "\t" + t + "\tc\n";
			// ChimeraScan is read from the replicate's own directory, FusionCatcher from the
			// shared resource.
			p += "S1\tchimerascan\t" + r + "\t" + t + "/r" + r + "\nS1\tfusioncatcher\t" + r + "\t" + GFData.RES + "fc\n";
		}
		GFData.human(EncodeTest.class, "-samples", GFData.write(new File(t, "s.tsv"), s).getPath(), "-predictions",
				GFData.write(new File(t, "p.tsv"), p).getPath(), "-ogtf", GFData.gtf(t).getPath());
		// ENSG01-ENSG03 is called by both methods in both replicates
		for (int r = 1; r <= 2; r++) {
			String[] l = GFData.read(new File(t, "r" + r + "/chimeras.isbedpe")).split("\n");
			assertEquals(2, l.length);
			// Column 7 of the row holds the label CL1.
			assertEquals("CL1", l[1].split("\t")[6]);
		}
	}
}
