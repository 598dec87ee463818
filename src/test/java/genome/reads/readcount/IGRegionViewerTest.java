package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import genome.utils.SwingJob;

class IGRegionViewerTest
{
	@Test
	void job() throws Exception
	{
		LinkedHashMap<String, BufferedImage> w = SwingJob.run(IGRegionViewer.class, "show ig", "-org", "small", "-cfg", RcbData.local("view.xml"), "-igtable", RcbData.R + "igview.tsv");
		// the table and the region chr1:4100-4900 with the intergenic reads of A1, A2, B1 (+ strand, blue)
		assertEquals(2, w.size(), w.keySet().toString());
		// A LinkedHashMap keeps the order the windows opened in, so index 1 is the region window
		// after the table.
		BufferedImage r = new Vector<>(w.values()).get(1);
		assertEquals(800, r.getWidth());
		// 0x0000ff is pure blue, the plus-strand colour. More than 100 such pixels means reads
		// were drawn.
		assertTrue(SwingJob.count(r, 0x0000ff) > 100);
	}
}
