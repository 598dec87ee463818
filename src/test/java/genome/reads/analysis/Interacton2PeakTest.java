package genome.reads.analysis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Interacton2PeakTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		String R = AnalysisJobs.RES, I = R + "i2p/";
		// -od is the temporary dir, so every picture checked below is written there and removed
		// after the test.
		String out = AnalysisJobs.runUntil(new File(dir, "EBNA2_contacts.png"), Interacton2Peak.class, "-peaks", I + "peaks.tsv", "-edges", I + "edges.tsv",
				"-chromhmm", R + "chromhmm.bed", "-ppedges", I + "ppedges.tsv", "-g2s", I + "g2s.tsv", "-intergenic_regions", I + "intergenic.tsv",
				"-intronic_regions", I + "intronic.tsv", "-fcpairs", I + "fcpairs.tsv", "-tads", R + "tads.tsv", "-od", dir.getPath());
		// 4 contacts of 3 genes; ENSG01 and ENSG02 reach the strong enhancer (chr1 4200-5000) with EBNA2 peaks
		assertTrue(out.contains("edges: 4 genes: 3 (all: 3) others: 4 OV: 2") && out.contains("EBNA2 chr: 1 l: 3700 got 2 genes with contats"), out);
		// There is one picture per contacted gene.
		for (String g : new String[] { "ENSG01", "ENSG02", "ENSG03" })
			assertTrue(new File(dir, "GENEPICS/" + g + ".png").length() > 0, g);
		assertTrue(new File(dir, "other_overlaps.png").length() > 0 && new File(dir, "EBNA2_other_chrtypes.png").length() > 0);
	}
}
