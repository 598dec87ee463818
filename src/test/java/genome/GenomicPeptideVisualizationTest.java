/*
 * Runs the peptide viewer through SwingJob with a small genome-peptide table and the small GTF,
 * then checks the captured window images by counting pure green pixels. The first test passes a
 * plain peptide list. The second passes MS/MS and intensity tables twice, the second time with an
 * intensity table in which ENSG01's peptides have no values.
 */
package genome;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;

import genome.utils.SwingJob;

class GenomicPeptideVisualizationTest
{
	/**
	 * Shared prefix of the test resource paths; the GTF comes from the sibling genome folder
	 * instead.
	 */
	static final String R = "src/test/resources/genomecore/";

	@Test
	void showsTheGenesAndPlotsThePeptidesOfTheSelectedOne() throws Exception
	{
		LinkedHashMap<String, BufferedImage> w = SwingJob.run(GenomicPeptideVisualization.class, "show peptides", "-gpeptome",
				R + "small.gpeptome.tsv", "-gtf", "src/test/resources/genome/small.gtf", "-peptides",
				R + "peptides.txt", "-showallpeps");
		// Two captured images are expected, and the key set is the failure message.
		assertEquals(2, w.size(), w.keySet().toString());
		// the peptide track of ENSG01 is drawn in green
		BufferedImage plot = w.values().stream().filter(b -> SwingJob.count(b, 0x00ff00) > 0).findFirst().orElse(null);
		// More than 100 green pixels are required, so a few stray green pixels cannot pass as a
		// drawn track.
		assertTrue(plot != null && SwingJob.count(plot, 0x00ff00) > 100);
	}

	@Test
	void plotsIntensitiesWhenAnMsmsPeptideHasNone() throws Exception
	{
		// MKSPSL of ENSG01 is in msms.txt but not in pep2int.tsv
		LinkedHashMap<String, BufferedImage> w = SwingJob.run(GenomicPeptideVisualization.class, "show peptides", "-gpeptome",
				R + "small.gpeptome.tsv", "-gtf", "src/test/resources/genome/small.gtf", "-msms", R + "msms.txt", "-pep2int",
				R + "pep2int.tsv", "-showallpeps");
		// Only checks that a window keyed "test" appears, so the run completes even with a peptide
		// that lacks intensities.
		assertTrue(w.containsKey("test"), w.keySet().toString());
		// none of ENSG01's peptides has intensities: they are drawn plain (green)
		w = SwingJob.run(GenomicPeptideVisualization.class, "show peptides", "-gpeptome", R + "small.gpeptome.tsv", "-gtf",
				"src/test/resources/genome/small.gtf", "-msms", R + "msms.txt", "-pep2int", R + "pep2int_ensg02.tsv", "-showallpeps");
		// Any of the captured images may hold the green track, so every one of them is checked.
		assertTrue(w.values().stream().anyMatch(b -> SwingJob.count(b, 0x00ff00) > 100), w.keySet().toString());
	}
}
