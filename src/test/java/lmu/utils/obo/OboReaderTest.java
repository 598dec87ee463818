/*
 * Tests the reader of OBO ontology files on a small resource file. It covers the reader job, the
 * sub-part job's refusal, reading a single stanza from a string, and the tree with its ancestor
 * and lowest-common-ancestor queries. It also covers writing a sub tree. tree() walks every
 * element under each root that readTree returns and indexes it by name, so the later tests look
 * terms up by name.
 */
package lmu.utils.obo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class OboReaderTest {
	static final File OBO = new File("src/test/resources/graphs/mini.obo");

	@Test
	void jobReadsTheTree(@TempDir File tmp) throws Exception {
		Job j = Job.run(OboReader.class, "-obo", OBO.getPath(), "-o", new File(tmp, "o.txt").getPath());
		assertEquals(0, j.exit, j.toString());
		assertTrue(j.out.contains("got 4 roots"), j.out);
		assertTrue(j.out.contains("read from molecular_function"), j.out);
	}

	@Test
	void writeOboSubPartRefusesToCutTheDag(@TempDir File tmp) throws Exception {
		// its sub dag extraction always throws, so nothing is written
		Job j = Job.run(WriteOboSubPart.class, "-inObo", OBO.getPath(), "-outdir", tmp.getPath(), "-newRoot", "binding");
		assertNotEquals(0, j.exit);
		assertTrue(j.out.contains("considered to be harmfull"), j.out);
		// The temp directory stays empty, so the job failed before writing any file.
		assertEquals(0, tmp.list().length);
	}

	@Test
	void aSingleStanzaIsRead() {
		// The header before the blank line is not returned as an element. The single [Term] stanza
		// is, and after it hasNext is false.
		OboReader r = new OboReader(new java.io.StringReader("format-version: 1.2\n\n[Term]\nid: GO:0000001\nname: one\n"));
		assertTrue(r.hasNext());
		assertEquals("GO:0000001", r.next().getTerm());
		assertFalse(r.hasNext());
	}

	static HashMap<String, OboElement> tree() {
		HashMap<String, OboElement> byName = new HashMap<>();
		for (OboElement root : new OboReader(OBO).readTree())
			for (OboElement e : OboReader.getTreeElems(root))
				byName.put(e.getName(), e);
		return byName;
	}

	@Test
	void treeLinksIsAAndRelationshipsAndFindsCommonAncestors() {
		HashMap<String, OboElement> t = tree();
		OboElement ox = t.get("response to oxidative stress");
		assertEquals(2, ox.parents.size());
		// Ancestry is one-way: the broader term is an ancestor of the narrower one, not the
		// reverse.
		assertTrue(t.get("response to stimulus").isAncestorOf(ox));
		assertFalse(ox.isAncestorOf(t.get("response to stimulus")));
		assertEquals("\"A change in state as a result of a disturbance.\" [GOC:mah]", t.get("response to stress").getEntries(OboField.DEF).get(0));
		// lca gives the lowest shared ancestor, or the element itself when one is an ancestor of
		// the other. It gives null when the two share none, as with terms under different roots.
		assertSame(t.get("binding"), OboReader.lca(t.get("amide binding"), t.get("protein binding")));
		assertSame(t.get("response to stimulus"), OboReader.lca(ox, t.get("response to stimulus")));
		assertNull(OboReader.lca(ox, t.get("binding")));
		// part_of is a typedef stanza, and getElement finds it all the same.
		assertEquals(OboElementType.TYPEDEF, new OboReader(OBO).getElement("part_of").getType());
	}

	@Test
	void subTreeExtractionKeepsTheAscendantStanzas() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		OboReader.extractSubTree(OBO, pw, tree().get("amide binding"));
		pw.close();
		Vector<String> ids = new Vector<>();
		for (String l : sw.toString().split("\n"))
			if (l.startsWith("id: "))
				ids.add(l.substring(4));
		// Only the stanzas from the root down to the chosen term are written, in this order, and
		// no other term's stanza.
		assertEquals(java.util.List.of("GO:0003674", "GO:0005488", "GO:0033218"), ids);
	}
}
