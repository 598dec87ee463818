/*
 * Writes an event table for one chr1 splice event, runs SpliceEventAnnotator against the small
 * GTF, and checks both the printed site annotation and the PNG drawn for the event. The test is
 * skipped when no display is set.
 */
package genome;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class SpliceEventAnnotatorTest
{
	@Test
	void annotatesSitesAndDrawsTheEvent(@TempDir File tmp) throws Exception
	{
		Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run -a)");
		File ev = new File(tmp, "events.tsv");
		// The idx column holds a path prefix, and the image is expected at that prefix plus .png,
		// here tmp/ev1.png.
		Files.writeString(ev.toPath(), "idx\tchr\tstart\tend\n" + tmp + "/ev1\tchr1\t1201\t2001\n");
		Job j = Job.run(SpliceEventAnnotator.class, "-gtf", "src/test/resources/genome/small.gtf", "-annot", ev.getPath());
		assertEquals(0, j.exit, j.out);
		// 1201 is the donor after exon 1001-1200, 2001 the acceptor of exon 2001-2300
		assertTrue(j.out.contains("gene ENSG01(+) protein_coding 1001-2300 known: true"), j.out);
		// one gene line per site (donor and acceptor), not one per transcript
		assertEquals(2, j.out.split("gene ENSG01\\(\\+\\)", -1).length - 1, j.out);
		BufferedImage bim = ImageIO.read(new File(tmp, "ev1.png"));
		// A width over 500 only checks that a real image was drawn.
		assertTrue(bim.getWidth() > 500, "width " + bim.getWidth());
	}
}
