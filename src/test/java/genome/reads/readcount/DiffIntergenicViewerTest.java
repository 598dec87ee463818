/*
 * Builds the sample BAMs, rewrites an experiment XML so that its "." values name the temp dir, and
 * lists it in an experiments file. It then opens DiffIntergenicViewer through SwingJob and checks
 * the windows captured.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.SwingJob;

class DiffIntergenicViewerTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		CountExtractorTest.bams(dir);
		File exp = new File(dir, "exp.xml"), list = new File(dir, "experiments.txt");
		// Each value="." becomes the absolute temp dir, where bams(dir) wrote the bam folder.
		Files.writeString(exp.toPath(), Files.readString(new File(CountExtractorTest.R + "ig/exp.xml").toPath()).replace("value=\".\"", "value=\"" + dir + "\""));
		// The experiments file lists one path per line; here there is only one.
		Files.writeString(list.toPath(), exp + "\n");
		// the table of differential regions, and for its first row the read coverage and the counts per condition
		LinkedHashMap<String, BufferedImage> w = SwingJob.run(DiffIntergenicViewer.class, "details for ig", "-experiments", list.getPath(), "-org", "small", "-exp", "ig");
		// Exactly three images are expected, and one of them is keyed IG1; the key set is the
		// failure message.
		assertEquals(3, w.size(), w.keySet().toString());
		assertTrue(w.containsKey("IG1"), w.keySet().toString());
	}
}
