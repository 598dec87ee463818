/*
 * Starts Rsession with -i in a child JVM that uses the current java binary and classpath. It
 * writes two R commands to the child's stdin and checks the printed answers and the exit code.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RsessionTest {

	@Test
	void jobRunsCommandsFromStdinInR() throws Exception {
		// as: printf 'dim(df)\nsum(1:10)\n' | java ... lmu.utils.Rsession -i
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), Rsession.class.getName(), "-i").redirectErrorStream(true).start();
		p.getOutputStream().write("dim(df)\nsum(1:10)\n".getBytes(StandardCharsets.UTF_8));
		// Closing stdin marks the end of input, so the interactive session can finish.
		p.getOutputStream().close();
		// readAllBytes blocks until the child closes its output, so waitFor afterwards mainly
		// checks the exit.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), out);
		assertTrue(out.contains("start of interactive mode"), out);
		// the sample data frame has 10 rows and 20 columns
		assertTrue(out.contains("[1] 10 20"), out);
		// sum(1:10) = 55.
		assertTrue(out.contains("[1] 55"), out);
	}
}
