/*
 * Tests a layout that orders nodes topologically and handles cycles apart. On the net.tsv network,
 * the job reports three nodes outside cycles and one cycle of three nodes, and places a above b
 * and c above e. A second network, with two cycles joined at a single node, must also be laid out.
 * The cycle finder is checked directly: a loop of two nodes is not counted as a cycle, while
 * three-node loops are.
 */
package lmu.utils.networks.layout;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.XMLUtils;
import lmu.utils.networks.TSV2XML;
import lmu.utils.networks.XmlNetwork;
import testutil.Job;

class TopologicalLayouterTest {
	@Test
	void jobOrdersNodesTopologicallyAndFindsTheCycle(@TempDir File tmp) throws Exception {
		File in = new File(tmp, "in.xml"), out = new File(tmp, "o.xml");
		XMLUtils.writeXML(TSV2XML.readTsv(new File("src/test/resources/graphs/net.tsv"), true), in);
		Job j = Job.run(TopologicalLayouter.class, "-in", in.getPath(), "-out", out.getPath());
		assertEquals(0, j.exit, j.toString());
		assertTrue(j.out.contains("Nodes not in cycles: 3, nodes in cycles: 3"), j.out);
		assertTrue(j.out.contains("Independent cycles: 1"), j.out);
		XmlNetwork n = new XmlNetwork(XMLUtils.getRootElement(out));
		int ya = Integer.parseInt(n.getNode("a").getAttributeValue("y"));
		assertTrue(ya < Integer.parseInt(n.getNode("b").getAttributeValue("y")));
		// c lies above e, a node in the cycle, in the vertical order.
		assertTrue(Integer.parseInt(n.getNode("c").getAttributeValue("y")) < Integer.parseInt(n.getNode("e").getAttributeValue("y")));
	}

	@Test
	void cyclesSharingOneNodeAreLaidOut(@TempDir File tmp) throws Exception {
		File tsv = new File(tmp, "two.tsv"), in = new File(tmp, "in.xml"), out = new File(tmp, "o.xml");
		// a-b-c and c-d-e share only c
		java.nio.file.Files.writeString(tsv.toPath(), "a\tb\nb\tc\nc\ta\nc\td\nd\te\ne\tc\n");
		XMLUtils.writeXML(TSV2XML.readTsv(tsv, true), in);
		Job j = Job.run(null, 60, TopologicalLayouter.class, "-in", in.getPath(), "-out", out.getPath());
		assertEquals(0, j.exit, j.toString());
		// e belongs only to the second cycle, so its getting a y shows that both cycles were
		// placed.
		assertNotNull(new XmlNetwork(XMLUtils.getRootElement(out)).getNode("e").getAttributeValue("y"));
	}

	@Test
	void cyclesNeedAtLeastThreeNodes() {
		XmlNetwork n = new XmlNetwork(XMLUtils.getRootElement(new File("src/test/resources/graphs/net.xml")));
		n.addNode(new org.jdom.Element("node").setAttribute("id", "e"), "e");
		n.addEdge(new org.jdom.Element("edge"), "d", "e", true);
		n.addEdge(new org.jdom.Element("edge"), "e", "d", true);
		// d and e point at each other, forming a loop of only two nodes, which is not reported as
		// a cycle.
		assertEquals(0, new CycleFinder(n, n.getNodes()).getCycles().size());
		n.addEdge(new org.jdom.Element("edge"), "d", "a", true);
		// a-b-d and a-c-d
		assertEquals(2, new CycleFinder(n, n.getNodes()).getCycles().size());
	}
}
