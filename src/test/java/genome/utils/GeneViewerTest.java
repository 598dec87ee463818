/*
 * Opens GeneViewer on the small GTF with a gene list and a BAM configuration, then checks the
 * window of ENSG01 for blue and red pixels. bamcfg builds two indexed BAMs and an XML file that
 * puts each one in its own group; GenomicRegionViewerTest reuses it.
 */
package genome.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeneViewerTest
{
	static final String R = "src/test/resources/genomecore/";

	@Test
	void plotsTheSelectedGeneWithItsNeighboursAndCoverage(@TempDir File tmp) throws Exception
	{
		File cfg = bamcfg(tmp);
		LinkedHashMap<String, BufferedImage> w = SwingJob.run(GeneViewer.class, null, "-gtf", "src/test/resources/genome/small.gtf", "-i",
				R + "genes.tsv", "-bamcfg", cfg.getPath());
		BufferedImage plot = w.get("genomic info gene: ENSG01 ( chr1 1001-2301)");
		assertTrue(plot != null, w.keySet().toString());
		// ENSG01 (+) in blue, ENSG02 (-) in red
		assertTrue(SwingJob.count(plot, 0x0000ff) > 500 && SwingJob.count(plot, 0xff0000) > 500);
	}

	static File bamcfg(File tmp) throws Exception
	{
		TestBams.bam(R + "s1.sam", tmp, "s1");
		TestBams.bam(R + "s2.sam", tmp, "s2");
		File cfg = new File(tmp, "bams.xml");
		// Both paths point into tmp, where TestBams has just written s1.bam and s2.bam together
		// with their .bai index files.
		Files.writeString(cfg.toPath(), String.format("<bams><group name=\"g1\"><bam path=\"%s/s1.bam\" name=\"s1\"/></group>"
				+ "<group name=\"g2\"><bam path=\"%s/s2.bam\" name=\"s2\"/></group></bams>", tmp, tmp));
		return cfg;
	}
}
