package lmu.utils.networks.layout;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.XMLUtils;
import lmu.utils.networks.TSV2XML;
import lmu.utils.networks.XmlNetwork;
import testutil.Job;

class PositionEditorTest {
	@Test
	void jobPlacesNodesInLevels(@TempDir File tmp) throws Exception {
		File out = new File(tmp, "o.xml");
		Job j = Job.run(PositionEditor.class, "-in", "src/test/resources/graphs/net.xml", "-out", out.getPath());
		assertEquals(0, j.exit, j.toString());
		XmlNetwork n = new XmlNetwork(XMLUtils.getRootElement(out));
		// three levels over a height of 800 from 100; the one node of a level sits at x 1000
		assertEquals("100", n.getNode("a").getAttributeValue("y"));
		// y = 100 + level * 800 / 3, cut to an integer: 100, 366, 632.
		assertEquals("366", n.getNode("b").getAttributeValue("y"));
		assertEquals("632", n.getNode("d").getAttributeValue("y"));
		assertEquals("1000", n.getNode("d").getAttributeValue("x"));
	}

	@Test
	void cycleIsPlaced(@TempDir File tmp) throws Exception {
		File in = new File(tmp, "in.xml"), out = new File(tmp, "o.xml");
		// Turns the tsv network, which has a cycle, into the XML input the job reads.
		XMLUtils.writeXML(TSV2XML.readTsv(new File("src/test/resources/graphs/net.tsv"), true), in);
		Job j = Job.run(null, 60, PositionEditor.class, "-in", in.getPath(), "-out", out.getPath());
		assertEquals(0, j.exit, j.toString());
		// d, e and f form a cycle; each gets a level of its own
		XmlNetwork n = new XmlNetwork(XMLUtils.getRootElement(out));
		for (String c : new String[] { "d", "e", "f" })
			assertNotNull(n.getNode(c).getAttributeValue("y"), c);
	}
}
