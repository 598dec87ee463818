/*
 * Starts StaticMemoryTester in a child JVM with SetInfo as the class to run. It reads output line
 * by line until SetInfo's last line, then kills the process. It checks that the tester named the
 * class, invoked its main, and passed SetInfo's output through in order.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class StaticMemoryTesterTest {

	@Test
	void jobRunsMainOfNamedClass() throws Exception {
		// the tester keeps waiting for reload commands, so it is stopped once the main has run
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), StaticMemoryTester.class.getName(), SetInfo.class.getName())
				.redirectErrorStream(true).start();
		StringBuilder out = new StringBuilder();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			String l;
			// The 30-second limit is checked only between lines, because readLine blocks until a
			// line arrives.
			long end = System.currentTimeMillis() + 30000;
			while(System.currentTimeMillis() < end && (l = r.readLine()) != null) {
				out.append(l).append('\n');
				// " next unset: 9" is the last line SetInfo prints.
				if(l.equals(" next unset: 9"))
					break;
			}
		} finally {
			// destroy is needed because the tester does not exit by itself; waitFor gives it up to
			// 10 seconds to end.
			p.destroy();
			p.waitFor(10, TimeUnit.SECONDS);
		}
		assertTrue(out.toString().contains("will test class: lmu.utils.SetInfo"), out.toString());
		assertTrue(out.toString().contains("will inovoke main from class: lmu.utils.SetInfo\n next set: 0\n next set: 7\n"), out.toString());
		assertTrue(out.toString().endsWith(" next unset: 9\n"), out.toString());
	}
}
