package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLInputFactory;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class XmlIndexerTest {
	static final String XML = "src/test/resources/foundation/genes.xml", IDX = "src/test/resources/foundation/genes.idx";

	@Test
	void jobExtractsElementByKey() throws Exception {
		// the index file gives the offsets of each key, so only that element is read
		Job j = Job.run(XmlIndexer.class, "-xml", XML, "-index", IDX, "-key", "ENSG02");
		assertEquals(0, j.exit, j.toString());
		// carriage returns are removed, so the check holds with either line ending
		assertEquals("<gene id=\"ENSG02\">\n  <name>G2</name>\n  <chr>chr1</chr>\n</gene>", j.out.trim().replace("\r", ""));
	}

	@Test
	void indexGivesElementOffsets() {
		// the offsets are the start of an element's tag and the end of its closing tag, as a StAX
		// reader reports them when its location is the start of the event (the JDK's own reports the end)
		Assumptions.assumeFalse(XMLInputFactory.newInstance().getClass().getName().startsWith("com.sun."),
				"needs a StAX reader that locates events at their start");
		Vector<Pair<String, Pair<Long, Long>>> v = XmlIndexer.getKeyPositionsByAttrib(new File(XML), "gene", "id");
		// the elements follow each other: each ends one before the next starts, 55 apart
		assertEquals("[(ENSG01,(47,102)), (ENSG02,(103,158)), (ENSG03,(159,214))]", v.toString());
		v = XmlIndexer.getKeyPositionsBySubElem(new File(XML), "gene", "name");
		// keyed by the name sub-element, so the key of the third gene is G3
		assertEquals("G3", v.get(2).getFirst());
	}

	@Test
	void extractsElementFromGzippedXml(@TempDir Path tmp) throws Exception {
		File gz = tmp.resolve("genes.xml.gz").toFile();
		// try-with-resources closes the gzip stream, which writes its trailer before the file is
		// read
		try (OutputStream os = new GZIPOutputStream(new FileOutputStream(gz))) {
			Files.copy(Path.of(XML), os);
		}
		// offsets of ENSG02 in the uncompressed content, as in genes.idx
		assertEquals("G2", XmlIndexer.extractElement(gz, 103, 158).getChildText("name"));
	}
}
