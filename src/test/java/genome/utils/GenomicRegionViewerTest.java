/*
 * Opens GenomicRegionViewer for organism "small" with an event list, the BAM configuration from
 * GeneViewerTest and a primer table. It checks that the region's window shows blue and gray
 * pixels.
 */
package genome.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenomicRegionViewerTest
{
	static final String R = "src/test/resources/genomecore/";

	@Test
	void plotsTheSelectedRegionWithItsPrimers(@TempDir File tmp) throws Exception
	{
		LinkedHashMap<String, BufferedImage> w = SwingJob.run(GenomicRegionViewer.class, null, "-orgxml", "src/main/resources/config/organisms.xml", "-org", "small",
				"-i", R + "events.tsv", "-bamcfg", GeneViewerTest.bamcfg(tmp).getPath(), "-primers",
				R + "primers.tsv");
		// The window title carries the event's region; if no window has this title, the test fails
		// and lists the titles that were found.
		BufferedImage plot = w.get("genomic info for chr1 1201-1501");
		assertTrue(plot != null, w.keySet().toString());
		// the coding transcript in blue, the forward primer in gray
		assertTrue(SwingJob.count(plot, 0x0000ff) > 500 && SwingJob.count(plot, 0x808080) > 50);
	}
}
