/*
 * Tests DAG reading and editing. The job converts OBO to XML, and XML back to identical XML. Tests
 * also cover ancestor and descendant walks with depth limits, and removing entries from a DAG
 * built by createByDefinition.
 */
package lmu.utils.dag;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.ObjectGetter;
import testutil.Job;

class DAGTest {
	static final File OBO = new File("src/test/resources/graphs/mini.obo");

	/**
	 * Gathers the names an iterator yields, so tests can compare sets without depending on order.
	 */
	static Set<String> names(java.util.Iterator<DAGEntry> it) {
		Set<String> s = new HashSet<>();
		it.forEachRemaining(de -> s.add(de.getName()));
		return s;
	}

	@Test
	void jobWritesOboAsXmlAndReadsItBack(@TempDir Path tmp) throws Exception {
		File x1 = tmp.resolve("a.xml").toFile(), x2 = tmp.resolve("b.xml").toFile();
		Job j = Job.run(DAG.class, "-obo", OBO.getPath(), "-toxml", x1.getPath());
		assertEquals(0, j.exit, j.toString());
		String xml = Files.readString(x1.toPath());
		// 11 terms, the typedef is left out
		assertEquals(11, xml.split("<de ").length - 1);
		assertTrue(xml.contains("<synonym>stress response</synonym>"), xml);
		// Reading the XML back and writing it again must give the same text.
		j = Job.run(DAG.class, "-fromxml", x1.getPath(), "-toxml", x2.getPath());
		assertEquals(0, j.exit, j.toString());
		assertEquals(xml, Files.readString(x2.toPath()));
	}

	@Test
	void ancestorsFollowIsAAndRelationshipButNotTheRoot() {
		DAG d = DAG.readFromObo("bp", "go", OBO, "biological_process");
		DAGEntry ox = d.getByName("response to oxidative stress");
		// Depth 1 gives only the two direct parents; -1 walks all ascendants up to
		// biological_process.
		assertEquals(Set.of("response to stress", "response to stimulus"), names(ox.getAscendetsIterator(1)));
		assertEquals(Set.of("response to stress", "response to stimulus", "biological_process"), names(ox.getAscendetsIterator(-1)));
		// descendants come after all of their parents
		assertEquals(ObjectGetter.toVector(new String[] { "response to stimulus", "response to stress", "response to oxidative stress" }),
				ObjectGetter.map(ObjectGetter.toVector(d.getByName("biological_process").getDescendatsIterator(-1)), DAGEntry::getName));
		assertTrue(DAGEntry.areLinearRelated(ox, d.getByTerm("GO:0008150")));
		// The order of arguments does not matter: here the ancestor comes first, while the
		// previous check passes the descendant first.
		assertTrue(DAGEntry.areLinearRelated(d.getByName("response to stimulus"), d.getByName("response to stress")));
	}

	@Test
	void removingAnEntryRemovesOnlyChildrenWithoutOtherParents() {
		DAG d = new DAG("t", "t");
		// Each name is followed by an array of its children, and null marks a leaf. D appears
		// under both B and C and becomes a single entry with two parents.
		d.createByDefinition(true, "A", new Object[] { "B", new Object[] { "D", null }, "C", new Object[] { "D", null } });
		DAGEntry dd = d.getByName("D");
		assertEquals(2, dd.getParents().size());
		// D survives because C is still its parent.
		d.removeDAGEntry(d.getByName("B"));
		assertSame(dd, d.getByName("D"));
		assertEquals(Set.of("C"), names(dd.getParents().iterator()));
		// C was D's last parent, so D goes with it.
		d.removeDAGEntry(d.getByName("C"));
		assertNull(d.getByName("D"));
		// Only A is left.
		assertEquals(1, d.getNumEntries());
	}
}
