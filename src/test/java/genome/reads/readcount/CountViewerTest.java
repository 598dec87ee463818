package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.SwingJob;

class CountViewerTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		CountExtractorTest.bams(dir);
		File cfg = new File(dir, "view.xml");
		// The view config names its BAMs relative to base="bam"; it is pointed at the copies
		// written to the temp dir.
		Files.writeString(cfg.toPath(), Files.readString(new File(CountExtractorTest.R + "view.xml").toPath()).replace("base=\"bam\"", "base=\"" + dir + "/bam\""));
		// System.in is global. It is restored in finally so that a failure here leaves no empty
		// stream behind for later tests.
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream(new byte[0])); // no further queries
		LinkedHashMap<String, BufferedImage> w;
		try {
			w = SwingJob.run(CountViewer.class, null, "-org", "small", "-cfg", cfg.getPath(), "-query", "N01");
		} finally {
			System.setIn(in);
		}
		assertEquals(1, w.size(), w.keySet().toString());
		// the transcripts of N01 with their counted fragments, drawn in blue for the + strand
		assertTrue(SwingJob.count(w.values().iterator().next(), 0x0000ff) > 1000);
	}
}
