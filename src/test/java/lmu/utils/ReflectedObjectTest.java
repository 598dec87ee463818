/*
 * Runs ReflectedObject's main as a separate job and checks that it exits cleanly and prints
 * exactly ten lines, from hello::0 to hello::9.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import testutil.Job;

class ReflectedObjectTest {

	@Test
	void jobChainsStaticAndDynamicCalls() throws Exception {
		Job j = Job.run(ReflectedObject.class);
		assertEquals(0, j.exit, j.toString());
		// trim drops the final newline, so split yields only the printed lines.
		String[] lines = j.out.trim().split("\n");
		assertEquals(10, lines.length);
		assertEquals("hello::0", lines[0]);
		assertEquals("hello::9", lines[9]);
	}
}
