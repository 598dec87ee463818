/*
 * Starts GediViewer in a child JVM because it opens windows and does not exit by itself. The test
 * then checks the reference sequences it reports for the small genome. It is skipped without a
 * display and is limited to 60 seconds.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.TestBams;

public class GediViewerTest
{
	/** starts main in its own JVM (windows stay open), writes input and reads its output up to the line starting with until, then ends it */
	public static String runUntil(Class<?> main, String input, String until, String... args) throws Exception
	{
		// Without DISPLAY the failed assumption marks the test as skipped, not failed.
		Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		// Uses the same java binary and classpath as the running JVM, so the child can load the
		// classes under test.
		List<String> cmd = new java.util.ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(List.of(args));
		// Standard error is merged into the output, so the until line is found whichever stream
		// prints it.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getOutputStream().write(input.getBytes());
		// Closing stdin tells the child that no more input will come.
		p.getOutputStream().close();
		StringBuilder sb = new StringBuilder();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			for (String l; (l = r.readLine()) != null;) {
				sb.append(l).append('\n');
				// Reading stops at the first line with the prefix; if that line never comes,
				// readLine blocks until the child ends.
				if (l.startsWith(until))
					break;
			}
		}
		// Ends the child, which would otherwise keep its windows open.
		p.destroy();
		return sb.toString();
	}

	/**
	 * SEPARATE_THREAD runs the test body in its own thread, so the timeout can fail it even while
	 * it is blocked reading the child's output.
	 */
	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void job(@TempDir File dir) throws Exception
	{
		File bam = TestBams.bam("src/test/resources/reads_a/reads.sam", dir, "reads"), view = new File(dir, "view.tsv"), table = new File(dir, "t.tsv");
		Files.writeString(view.toPath(), "reads\tA\t" + bam + "\t#3060c0\tInverted\n");
		Files.writeString(table.toPath(), "gene\tchr\tstart\tend\nENSG01\tchr1\t1000\t2300\n");
		String out = runUntil(GediViewer.class, "", "ref sequences", "-oml", "src/test/resources/genome/small.fa", "-bamview", view.getPath(), "-i", table.getPath(), "-org", "small");
		assertTrue(out.contains("ref sequences: [chr1, chr2]"), out);
	}
}
