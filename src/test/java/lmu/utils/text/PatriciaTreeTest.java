package lmu.utils.text;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import testutil.Job;

class PatriciaTreeTest {
	@Test
	void jobReadsSynonymsAndSearchesTexts() throws Exception {
		Job j = Job.run(PatriciaTree.class, "-syn", "src/test/resources/graphs/syns.txt", "-i", "src/test/resources/graphs/texts.tsv");
		assertEquals(0, j.exit, j.toString());
		// 2 records with 4 synonyms, all distinct.
		assertTrue(j.out.contains("added 2 records, 4 syns (4 distinct)"), j.out);
		assertTrue(j.out.contains("took:"), j.out);
	}

	@Test
	void overlappingSynonymsGiveTheLongestWholeWordMatch() {
		PatriciaTree t = new PatriciaTree();
		for (String s : new String[] { "tumor protein p53", "p53", "new york", "york" })
			t.add(s, s);
		Vector<String> hits = new Vector<>();
		for (PatriciaTree.HitInfo h : t.find("Tumor  protein p53 and p53x in New York"))
			hits.add(h.start + ":" + h.entry);
		// Matching ignores case and repeated blanks. p53x is no whole word, and york inside new
		// york is not reported on its own.
		assertEquals(List.of("0:tumor protein p53", "31:new york"), hits);
		// Lookup folds the double blank as well.
		assertNotNull(t.get("new  york"));
		// A prefix of an entry is not an entry itself.
		assertNull(t.get("new"));
		assertTrue(t.contains("york"));
	}
}
