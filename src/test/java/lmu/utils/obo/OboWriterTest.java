package lmu.utils.obo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Writes a small XML ontology as OBO into a StringWriter so the text can be checked directly. The
 * root element must become a term, the def attribute mapped to TAG_DEF in the substitution table
 * must appear as a quoted def line, and the nesting of concepts must become is_a.
 */
class OboWriterTest {

	@Test
	void xmlRootWithMappedAttributesIsKept(@TempDir File tmp) throws Exception {
		File xml = new File(tmp, "onto.xml");
		Files.writeString(xml.toPath(), "<ontology name=\"Onto\" def=\"the whole ontology\">"
				+ "<concept name=\"Cell\" def=\"a cell\"><concept name=\"Neuron\"/></concept></ontology>");
		File subst = new File(tmp, "subst.tsv");
		// The substitution table is a header row followed by one mapping from the XML attribute
		// def.
		Files.writeString(subst.toPath(), "xml\tobo\ndef\tTAG_DEF\n");
		StringWriter sw = new StringWriter();
		OboWriter.write(new BufferedWriter(sw), xml.getPath(), subst, "name", "onto");
		String obo = sw.toString();
		assertTrue(obo.contains("id: Onto\nname: Onto\ndef: \"the whole ontology\""), obo);
		assertTrue(obo.contains("id: Cell\nname: Cell\ndef: \"a cell\""), obo);
		assertTrue(obo.contains("id: Neuron\nname: Neuron\nis_a: Cell"), obo);
	}
}
