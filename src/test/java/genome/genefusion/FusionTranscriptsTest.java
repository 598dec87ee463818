package genome.genefusion;

import static org.junit.jupiter.api.Assertions.*;

import config.ConfigManager;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** the job is a window; this runs what it shows for a selected row */
class FusionTranscriptsTest {
	@Test
	void images(@TempDir File t) throws Exception {
		// The job works on its own copy of the shared map and its side files.
		File m = GFData.copy(new File(GFData.sample(), "trprofile.map"), t, "p.map");
		FusionTranscripts ft = new FusionTranscripts(ConfigManager.getGenomicOrganism("small").getAnnot());
		// ENST011 has fragment starts of reads 1 and 11, ENST012 of read 1 only
		assertEquals("ENST011", ft.getBestTranscript(m, "ENSG01"));
		// Images are asked for by sample name, so the transcriptome must be added under S1 first.
		ft.addTranscriptome("S1", m);
		assertEquals(1, ft.getImages("S1", "ENSG01", "ENSG03").size());
	}
}
