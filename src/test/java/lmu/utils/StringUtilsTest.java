/*
 * Checks StringUtils' search configuration. The job must print it as XML. A config of one MINUS
 * item, written to an element and read back, must give equal flags and terms that still match
 * text.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Vector;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

import testutil.Job;

class StringUtilsTest {

	@Test
	void jobWritesSearchConfigXml() throws Exception {
		Job j = Job.run(StringUtils.class);
		assertEquals(0, j.exit, j.toString());
		assertTrue(j.out.startsWith("<searchconfig>"), j.out);
		assertTrue(j.out.contains("<item flag=\"add\">"), j.out);
		// A PREFIX term "D." with case sensitivity off.
		assertTrue(j.out.contains("<term type=\"PREFIX\" term=\"D.\" cs=\"false\" />"), j.out);
		assertTrue(j.out.contains("<term type=\"INFIX\" term=\"_vs_D.\" cs=\"false\" />"), j.out);
	}

	@Test
	void searchConfigReadsBack() {
		StringUtils.SearchTerm t = new StringUtils.SearchTerm("Dm", StringUtils.SearchType.PREFIX, false);
		Vector<HashSet<StringUtils.SearchTerm>> sets = ObjectGetter.toSingleVector(ObjectGetter.toSet(t));
		// One item flagged MINUS, holding one set with the single term t.
		Element e = StringUtils.getSearchConfigElement(ObjectGetter.toVector(Pair.create(StringUtils.EXTENDFLAG.MINUS, sets)));
		Vector<Pair<StringUtils.EXTENDFLAG, Vector<HashSet<StringUtils.SearchTerm>>>> back = StringUtils.readSearchConfigFromXML(e);
		assertEquals(StringUtils.EXTENDFLAG.MINUS, back.get(0).getFirst());
		StringUtils.SearchTerm t2 = back.get(0).getSecond().get(0).iterator().next();
		// The term read back must print its text, its type and its case flag as written.
		assertEquals("Dm (PREFIX casesens: false)", t2.toString());
		// the read terms search as the written ones: a prefix of the second word, any case
		assertEquals("[(3,7)]", "" + StringUtils.search_sequences("of dMel", back.get(0).getSecond()));
	}
}
