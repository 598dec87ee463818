/*
 * Runs SetInfo's main and checks its listing of set and unset bit positions.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import testutil.Job;

class SetInfoTest {

	@Test
	void jobListsSetAndUnsetBits() throws Exception {
		Job j = Job.run(SetInfo.class);
		assertEquals(0, j.exit, j.toString());
		// Removing " next " leaves lines such as "set: 0".
		String out = j.out.replace(" next ", "");
		assertTrue(out.startsWith("set: 0\nset: 7\nunset: 1\n"), out);
		assertTrue(out.contains("unset: 6\nunset: 8\nunset: 9\n"), out);
		// Bit 7 is set, and 10 is never listed as unset.
		assertFalse(out.contains("unset: 7") || out.contains("unset: 10"), out);
	}

}
