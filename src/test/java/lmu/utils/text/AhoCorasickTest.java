package lmu.utils.text;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import testutil.Job;

class AhoCorasickTest {
	@Test
	void jobFindsTheAddedPatternsAtLineStarts() throws Exception {
		Job j = Job.run(AhoCorasick.class, "-add", "src/test/resources/graphs/patterns.txt", "src/test/resources/graphs/queries.txt");
		assertEquals(0, j.exit, j.toString());
		assertTrue(j.out.contains("FOUND:new york city"), j.out);
		assertTrue(j.out.contains("NOT FOUND:>the city<"), j.out);
		assertTrue(j.out.contains("FOUND:his"), j.out);
	}

	static Vector<String> hits(AhoCorasick<String> ac, String text) {
		Vector<String> v = new Vector<>();
		// Each hit records the matched text, its start and the first user object of its pattern.
		ac.find(text, 0, (t, start, len, users) -> v.add(t.substring(start, start + len) + "@" + start + "=" + users.next()));
		return v;
	}

	@Test
	void overlappingPatternsGiveTheLongestWholeWordMatch() {
		// Pattern and user object are the same string, so each hit names the pattern that matched.
		AhoCorasick<String> ac = new AhoCorasick<>();
		for (String p : new String[] { "new", "new york", "york city", "his" })
			ac.add(p, p);
		// the longest match wins and the scan goes on after it, so york city is not reported
		assertEquals(java.util.List.of("New-York@0=new york", "his@15=his"), hits(ac, "New-York city, his"));
		// new york inside "new yorker" is no whole word: back to new
		assertEquals(java.util.List.of("new@4=new"), hits(ac, "the new yorker"));
		// matches only start at word starts
		assertEquals(java.util.List.of(), hits(ac, "this renew"));
	}
}
