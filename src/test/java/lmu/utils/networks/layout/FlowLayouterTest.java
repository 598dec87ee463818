/*
 * Checks the layouter that sets each node's column by its distance from the network's sources. The
 * job must exit normally. On the mini network, a lands in the first column, b and c one step on,
 * and d two steps on, with x = 20 + 100 per step.
 */
package lmu.utils.networks.layout;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

import lmu.utils.XMLUtils;
import lmu.utils.networks.XmlNetwork;
import testutil.Job;

class FlowLayouterTest {
	@Test
	void jobRuns() throws Exception {
		Job j = Job.run(FlowLayouter.class, "-row", "30", "-col", "100", "-in", "src/test/resources/graphs/net.xml", "-ignore", "x");
		assertEquals(0, j.exit, j.toString());
	}

	@Test
	void columnsFollowTheDistanceFromTheSources() {
		Element e = XMLUtils.getRootElement(new File("src/test/resources/graphs/net.xml"));
		FlowLayouter f = new FlowLayouter(100, 30);
		f.layout(e);
		XmlNetwork n = new XmlNetwork(e);
		assertEquals("20", n.getNode("a").getAttributeValue("x"));
		assertEquals("120", n.getNode("b").getAttributeValue("x"));
		assertEquals("120", n.getNode("c").getAttributeValue("x"));
		assertEquals("220", n.getNode("d").getAttributeValue("x"));
		// d is alone in its column, so it takes the first row's y of 15.
		assertEquals("15", n.getNode("d").getAttributeValue("y"));
	}
}
