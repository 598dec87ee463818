package lmu.utils.text;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import lmu.utils.Pair;
import lmu.utils.tuple.Tuple3;

import testutil.Job;

/**
 * Checks PatriciaTree. The job test loads synonyms and searches texts through main. find() reports
 * the longest whole-word match, ignoring case and repeated spaces. Within-match handling lets a
 * shorter entry join the result of a longer one. Keys with more than one entry are reported whole
 * as ambiguities.
 */
class PatriciaTreeTest {
	@Test
	void jobReadsSynonymsAndSearchesTexts() throws Exception {
		Job j = Job.run(PatriciaTree.class, "-syn", "src/test/resources/graphs/syns.txt", "-i", "src/test/resources/graphs/texts.tsv");
		assertEquals(0, j.exit, j.toString());
		assertTrue(j.out.contains("added 2 records, 4 syns (4 distinct)"), j.out);
		assertTrue(j.out.contains("took:"), j.out);
	}

	@Test
	void overlappingSynonymsGiveTheLongestWholeWordMatch() {
		PatriciaTree t = new PatriciaTree();
		for (String s : new String[] { "tumor protein p53", "p53", "new york", "york" })
			t.add(s, s);
		Vector<String> hits = new Vector<>();
		// "p53" inside "p53x" is not a whole word and is skipped, and "York" is covered by the
		// longer "New York". Counting characters, "New" starts at index 31, after the double
		// space.
		for (PatriciaTree.HitInfo h : t.find("Tumor  protein p53 and p53x in New York"))
			hits.add(h.start + ":" + h.entry);
		assertEquals(List.of("0:tumor protein p53", "31:new york"), hits);
		// get() matches the key despite the double space, but "new" alone is only a prefix of a
		// key and returns null.
		assertNotNull(t.get("new  york"));
		assertNull(t.get("new"));
		assertTrue(t.contains("york"));
	}

	@Test
	void withinMatchesMergeShorterEntryOnlyIntoTheHit() {
		PatriciaTree t = new PatriciaTree();
		t.setWithinMatchHandling(true);
		t.add("p53", "A");
		t.add("p53 gene", "B");
		// With within-match handling on, looking up "p53 gene" also returns the entry of the
		// contained "p53"; with it off, only B is returned.
		assertEquals(Set.of("A", "B"), t.lookUp("p53 gene"));
		t.setWithinMatchHandling(false);
		assertEquals(Set.of("B"), t.lookUp("p53 gene"));

		PatriciaTree w = new PatriciaTree();
		w.setWithinMatchHandling(true);
		// Added with the extra false argument, A is reported by find() as a hit of its own on
		// "p53", before the hit of B on "p53 gene".
		w.add("p53", "A", false);
		w.add("p53 gene", "B");
		Vector<String> hits = new Vector<>();
		for (PatriciaTree.HitInfo h : w.find("the p53 gene"))
			hits.add(h.getMatchedText() + ":" + h.entry);
		assertEquals(List.of("p53:A", "p53 gene:B"), hits);
	}

	@Test
	void keysAndAmbiguousEntriesAreReportedWhole() {
		PatriciaTree t = new PatriciaTree();
		for (String s : new String[] { "ab", "abcd", "abcde", "abcf" })
			for (int i = 0; i < (s.equals("abcd") ? 1 : 2); i++)
				t.add(s, s + i);
		Set<String> keys = new TreeSet<>();
		for (Tuple3<Integer, String, Set> a : t.getSortedAmbigs())
			keys.add(a.getSecond());
		assertEquals(Set.of("ab", "abcde", "abcf"), keys);
		keys.clear();
		for (Tuple3<Integer, String, String> a : t.getTransformedSortedAmbigs(h -> new Pair<Integer, String>(h.size(), "")))
			keys.add(a.getSecond());
		assertEquals(Set.of("ab", "abcde", "abcf"), keys);
		// getKeys() lists every key, including abcd with its single entry.
		assertEquals(Set.of("ab", "abcd", "abcde", "abcf"), new TreeSet<>(t.getKeys()));
	}
}
