/*
 * Runs CountViewer on the readcount BAMs through SwingJob and checks the windows it opens by
 * counting pure blue pixels. The shared run helper prepares the BAMs and writes a view config that
 * points at them. It also prepends -cfg and swaps System.in for the given text during the run,
 * restoring it afterwards.
 */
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
		// The empty stdin gives no queries after N01, so one window is expected.
		LinkedHashMap<String, BufferedImage> w = run(dir, "", "-org", "small", "-query", "N01"); // no further queries
		assertEquals(1, w.size(), w.keySet().toString());
		// the transcripts of N01 with their counted fragments, drawn in blue for the + strand
		assertTrue(SwingJob.count(w.values().iterator().next(), 0x0000ff) > 1000);
	}

	@Test
	void gtfWithoutOrgQueriesFromStdin(@TempDir File dir) throws Exception
	{
		// Without -org, the query N01 is read from stdin.
		LinkedHashMap<String, BufferedImage> w = run(dir, "N01\n", "-gtf", CountExtractorTest.GTF);
		assertEquals(1, w.size(), w.keySet().toString());
		assertTrue(SwingJob.count(w.values().iterator().next(), 0x0000ff) > 1000);
	}

	/** the viewer on the BAMs of readcount_a with the view config there, stdin as given */
	static LinkedHashMap<String, BufferedImage> run(File dir, String stdin, String... args) throws Exception
	{
		CountExtractorTest.bams(dir);
		File cfg = new File(dir, "view.xml");
		// The config's base attribute is rewritten from the relative "bam" to the temp folder's
		// bam directory, where the BAMs were just written.
		Files.writeString(cfg.toPath(), Files.readString(new File(CountExtractorTest.R + "view.xml").toPath()).replace("base=\"bam\"", "base=\"" + dir + "/bam\""));
		String[] a = new String[args.length + 2];
		a[0] = "-cfg";
		a[1] = cfg.getPath();
		System.arraycopy(args, 0, a, 2, args.length);
		InputStream in = System.in;
		// Stdin is replaced before the run and restored in finally, so a failing run does not
		// leave later tests reading this text.
		System.setIn(new ByteArrayInputStream(stdin.getBytes()));
		try {
			return SwingJob.run(CountViewer.class, null, a);
		} finally {
			System.setIn(in);
		}
	}
}
