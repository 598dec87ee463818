package genome;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;

import genome.utils.SwingJob;

class GenomicPeptideVisualizationTest
{
	static final String R = "src/test/resources/genomecore/";

	@Test
	void showsTheGenesAndPlotsThePeptidesOfTheSelectedOne() throws Exception
	{
		LinkedHashMap<String, BufferedImage> w = SwingJob.run(GenomicPeptideVisualization.class, "show peptides", "-gpeptome",
				R + "small.gpeptome.tsv", "-gtf", "src/test/resources/genome/small.gtf", "-peptides",
				R + "peptides.txt", "-showallpeps");
		assertEquals(2, w.size(), w.keySet().toString());
		// the peptide track of ENSG01 is drawn in green
		BufferedImage plot = w.values().stream().filter(b -> SwingJob.count(b, 0x00ff00) > 0).findFirst().orElse(null);
		// Requiring over 100 pure green pixels keeps a few stray pixels from passing as a drawn
		// peptide track.
		assertTrue(plot != null && SwingJob.count(plot, 0x00ff00) > 100);
	}
}
