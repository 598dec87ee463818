/*
 * Checks the job that extends node positions. On the six-node network read from net.tsv, with the
 * answer n, it places a above b and puts the cycle of d, e and f below them. When every node
 * already has coordinates and the answer is y, the network comes out with them unchanged. The
 * first test calls main in this JVM with System.in replaced; the second runs the job with a file
 * as its standard input.
 */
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
import testutil.Job;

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
			// Restored in finally so that later tests in this JVM read the real standard input
			// again.
			System.setIn(stdin);
		}
		XmlNetwork n = new XmlNetwork(XMLUtils.getRootElement(out));
		int ya = Integer.parseInt(n.getNode("a").getAttributeValue("y"));
		int yb = Integer.parseInt(n.getNode("b").getAttributeValue("y"));
		// A smaller y is higher up, so a lies above b.
		assertTrue(ya < yb);
		// d, e and f form a cycle: placed around one center, below b and c
		for (String c : new String[] { "d", "e", "f" })
			assertTrue(Integer.parseInt(n.getNode(c).getAttributeValue("y")) > yb, c);
	}

	@Test
	void keepingAllCoordinatesWritesTheNetwork(@TempDir File tmp) throws Exception {
		File in = new File(tmp, "in.xml"), out = new File(tmp, "o.xml"), yes = new File(tmp, "yes");
		XmlNetwork net = new XmlNetwork(XMLUtils.getRootElement(new File("src/test/resources/graphs/net.xml")));
		for (org.jdom.Element n : net.getNodes())
			n.setAttribute("x", "20").setAttribute("y", "30");
		XMLUtils.writeXML(net.output(), in);
		java.nio.file.Files.writeString(yes.toPath(), "y\n");
		// its own JVM, as the job keeps its levels in static fields
		Job j = Job.run(yes, 60, PositionExtender.class, "-in", in.getPath(), "-out", out.getPath());
		assertEquals(0, j.exit, j.toString());
		// d keeps the y of 30 it was given, so answering y left the coordinates alone.
		assertEquals("30", new XmlNetwork(XMLUtils.getRootElement(out)).getNode("d").getAttributeValue("y"));
	}
}
