/*
 * Exercises the XML network class in two ways. Through its job, it reports nodes with and without
 * indegree and projects values from a file onto the nodes. Directly, it works on the mini network
 * with one undirected edge added. The direct test checks that an undirected edge is reachable from
 * both ends as a single edge object, and how projected values set node labels and colors.
 */
package lmu.utils.networks;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.XMLUtils;
import testutil.Job;

class XmlNetworkTest {
	static final String NET = "src/test/resources/graphs/net.xml";

	@Test
	void jobReportsIndegreesAndProjectsValues() throws Exception {
		Job j = Job.run(XmlNetwork.class, "-in", NET);
		assertEquals(0, j.exit, j.toString());
		// split yields one more piece than there are matches, so length minus 1 counts the
		// occurrences. The network has one source node and three nodes with incoming edges.
		assertEquals(1, j.out.split("node without indegree").length - 1, j.out);
		assertEquals(3, j.out.split("node with indegree").length - 1, j.out);
		j = Job.run(XmlNetwork.class, "-in", NET, "-project", "src/test/resources/graphs/proj");
		assertEquals(0, j.exit, j.toString());
		// the layout of the labelled nodes A and B is carried over
		assertTrue(j.out.contains("add layout for A") && j.out.contains("add layout for B") && !j.out.contains("add layout for C"), j.out);
	}

	@Test
	void projectionIsWrittenToOut(@TempDir File tmp) throws Exception {
		Job j = Job.run(XmlNetwork.class, "-in", NET, "-project", "src/test/resources/graphs/proj", "-out", tmp.getPath());
		assertEquals(0, j.exit, j.toString());
		// The projected network is read back from fc.tsv.xml inside the directory given by -out.
		XmlNetwork n = new XmlNetwork(XMLUtils.getRootElement(new File(tmp, "fc.tsv.xml")));
		assertEquals("A: -1.500", n.getNode("a").getAttributeValue("label"));
	}

	@Test
	void undirectedEdgesWorkBothWaysAndProjectionSetsLabelAndColor() {
		Element e = XMLUtils.getRootElement(new File(NET));
		Element u = new Element("edge");
		u.setAttribute("from", "d");
		u.setAttribute("to", "a");
		// dir false makes the added edge undirected. So d shows up among a's targets, and a among
		// d's sources, as the next assertions check.
		u.setAttribute("dir", "false");
		e.addContent(u);
		XmlNetwork net = new XmlNetwork(e);
		assertEquals(Set.of("b", "c", "d"), net.getTargetIds("a"));
		assertEquals(Set.of("b", "c", "a"), net.getSourceIds("d"));
		assertSame(net.getEdge("a", "d"), net.getEdge("d", "a"));
		// Five edges in all: the added d-a edge counts once, not once per direction.
		assertEquals(5, net.getEdges().size());
		HashMap<String, Double> v = new HashMap<>();
		v.put("a", 1.5);
		v.put("c", -0.2);
		net.projectData(v);
		// values are negated; a light color (ending A1) stays light
		assertEquals("A: -1.500", net.getNode("a").getAttributeValue("label"));
		assertEquals("C: 0.200", net.getNode("c").getAttributeValue("label"));
		assertEquals("EFEFA1", net.getNode("c").getAttributeValue("color"));
		assertEquals("FF0000", net.getNode("a").getAttributeValue("color"));
		// d got no value in the map, so it is set to grey. a's value flips to -1.5 and gives full
		// red.
		assertEquals("C0C0C0", net.getNode("d").getAttributeValue("color"));
		assertEquals("mini", XMLUtils.getChildren(net.output(), "title").get(0).getText());
	}
}
