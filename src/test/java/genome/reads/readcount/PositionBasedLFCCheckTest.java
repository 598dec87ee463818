package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;

import genome.utils.SwingJob;

class PositionBasedLFCCheckTest
{
	@Test
	void job() throws Exception
	{
		LinkedHashMap<String, BufferedImage> w = SwingJob.run(PositionBasedLFCCheck.class, "show read data", "-gtf", RcbData.R + "genes.gtf", "-cfg", RcbData.local("view.xml"),
				"-condpair", "A,B", "-table", RcbData.R + "genes.tsv");
		// read starts of A1 and of A2 against B1 in N01, one scatter plot below the other
		BufferedImage b = w.get("N01:ENSG01");
		assertNotNull(b, w.keySet().toString());
		// Two plots stacked vertically make the image nearly twice as tall as it is wide.
		assertTrue(b.getHeight() > 1.8 * b.getWidth());
	}
}
