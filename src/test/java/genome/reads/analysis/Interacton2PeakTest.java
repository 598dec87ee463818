/*
 * Runs Interacton2Peak on small peak, contact, chromatin-state, TAD and gene tables, then checks
 * its printed summary and the images it writes. The nested RegionImage main parses the same inputs
 * with the tool's own option parser, reads the infos and draws one region image. The second test
 * runs that main as a separate job and reads the printed size.
 */
package genome.reads.analysis;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;

class Interacton2PeakTest
{
	static final String R = AnalysisJobs.RES, I = R + "i2p/";
	static final String[] INPUTS = { "-peaks", I + "peaks.tsv", "-edges", I + "edges.tsv", "-chromhmm", R + "chromhmm.bed", "-ppedges", I + "ppedges.tsv", "-g2s",
			I + "g2s.tsv", "-intergenic_regions", I + "intergenic.tsv", "-intronic_regions", I + "intronic.tsv", "-fcpairs", I + "fcpairs.tsv", "-tads", R + "tads.tsv" };

	@Test
	void job(@TempDir File dir) throws Exception
	{
		// INPUTS is copied two entries longer, so the output folder can be appended without
		// changing the shared array.
		String[] a = java.util.Arrays.copyOf(INPUTS, INPUTS.length + 2);
		a[INPUTS.length] = "-od";
		a[INPUTS.length + 1] = dir.getPath();
		String out = AnalysisJobs.runUntil(new File(dir, "EBNA2_contacts.png"), Interacton2Peak.class, a);
		// 4 contacts of 3 genes; ENSG01 and ENSG02 reach the strong enhancer (chr1 4200-5000) with EBNA2 peaks
		assertTrue(out.contains("edges: 4 genes: 3 (all: 3) others: 4 OV: 2") && out.contains("EBNA2 chr: 1 l: 3700 got 2 genes with contats"), out);
		// One nonempty picture under GENEPICS is expected for each of the three genes.
		for (String g : new String[] { "ENSG01", "ENSG02", "ENSG03" })
			assertTrue(new File(dir, "GENEPICS/" + g + ".png").length() > 0, g);
		assertTrue(new File(dir, "other_overlaps.png").length() > 0 && new File(dir, "EBNA2_other_chrtypes.png").length() > 0);
	}

	@Test
	void regionImageWithContactsWithoutTFPeaks() throws Exception
	{
		String out = AnalysisJobs.run(RegionImage.class, INPUTS);
		assertTrue(out.contains("image 800x"), out);
	}

	/** the region image of chr1 1-6000 for EBNA2 with contacts that hold no TF peaks */
	public static class RegionImage
	{
		public static void main(String[] args)
		{
			SimpleOptionParser cmd = Interacton2Peak.getCMDParser();
			OptionParser.parseParams(args, true, false, true, cmd);
			Interacton2Peak.Infos infos = Interacton2Peak.readInfos(cmd);
			// Draws chr 1 from 1 to 6000 at 800x400; Contacts2Show is an inner class, so it has to
			// be created on infos with infos.new.
			BufferedImage bim = infos.getRegionImage("EBNA2", "1", 1, 6000, 800, 400, null, false, infos.new Contacts2Show());
			// Only the size is printed, so the test can match "image 800x" whatever the height.
			System.out.printf("image %dx%d\n", bim.getWidth(), bim.getHeight());
		}
	}
}
