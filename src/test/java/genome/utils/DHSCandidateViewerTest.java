/*
 * Creates the small core database, builds an indexed BAM named after a cell line, and opens
 * DHSCandidateViewer through SwingJob. It then checks that the window of the first candidate pair
 * holds enough black pixels.
 */
package genome.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import extsource.SmallCoreDb;

class DHSCandidateViewerTest
{
	static final String R = "src/test/resources/genomecore/";

	@Test
	void plotsTheCandidateAndPartnerRegionsWithTheCellLineCoverage(@TempDir File tmp) throws Exception
	{
		String db = SmallCoreDb.create();
		// The BAM is written into tmp, which is passed as -bamdir.
		TestBams.bam(R + "s1.sam", tmp, "K562AlnRep1");
		LinkedHashMap<String, BufferedImage> w = SwingJob.run(DHSCandidateViewer.class, null, "-db", db, "-org", "small", "-i",
				R + "dhs_candidates.tsv", "-bamdir", tmp.getPath());
		// The window is looked up by its exact title, so any change in the title's wording or
		// spacing loses it; the failure message then lists the titles that were found.
		BufferedImage plot = w.get("1 1000-1100 vs 1 3400-3500 DISTANCE: 2300 cellines: [K562]");
		assertTrue(plot != null, w.keySet().toString());
		// the targets in black
		assertTrue(SwingJob.count(plot, 0x000000) > 500);
	}
}
