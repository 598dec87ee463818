/*
 * Turns a FastQC table into an HTML report. index.html links each sample by its number, here s1 to
 * 0.html. That page holds the module sections, a basic statistics table and numbered plot images.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class FastQCReaderTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		Job j = Job.run(FastQCReader.class, "-i", "src/test/resources/reads_a/fastqc.tsv", "-o", dir.getPath());
		assertEquals(0, j.exit, j.out);
		assertTrue(Files.readString(new File(dir, "index.html").toPath()).contains("<a href='0.html'>s1</a>"));
		String page = Files.readString(new File(dir, "0.html").toPath());
		assertTrue(page.contains("<h2>Kmer Content</h2>"));
		assertTrue(page.contains("<tr> <td>Total Sequences</td> <td>4</td></tr>"), page);
		assertTrue(page.contains("<img width=350 src='img0000.png'/>"), page);
	}
}
