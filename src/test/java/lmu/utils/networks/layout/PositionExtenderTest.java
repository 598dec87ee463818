package lmu.utils.networks.layout;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.XMLUtils;
import lmu.utils.networks.TSV2XML;
import lmu.utils.networks.XmlNetwork;

class PositionExtenderTest {
	@Test
	void jobDrawsTheCycleAsACircleBelowItsPredecessors(@TempDir File tmp) throws Exception {
		File in = new File(tmp, "in.xml"), out = new File(tmp, "o.xml");
		XMLUtils.writeXML(TSV2XML.readTsv(new File("src/test/resources/graphs/net.tsv"), true), in);
		// the job asks on standard input whether to keep existing coordinates
		InputStream stdin = System.in;
		System.setIn(new ByteArrayInputStream("n\n".getBytes()));
		try {
			PositionExtender.main(new String[] { "-in", in.getPath(), "-out", out.getPath() });
		} finally {
			System.setIn(stdin);
		}
		XmlNetwork n = new XmlNetwork(XMLUtils.getRootElement(out));
		int ya = Integer.parseInt(n.getNode("a").getAttributeValue("y"));
		int yb = Integer.parseInt(n.getNode("b").getAttributeValue("y"));
		assertTrue(ya < yb);
		// d, e and f form a cycle: placed around one center, below b and c
		for (String c : new String[] { "d", "e", "f" })
			assertTrue(Integer.parseInt(n.getNode(c).getAttributeValue("y")) > yb, c);
	}
}
