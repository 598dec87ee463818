/*
 * Runs the job that turns a tab-separated edge list into network XML in undirected mode. It checks
 * that each input line gives one edge element, that each node is listed once however many edges
 * touch it, and that edges carry dir false.
 */
package lmu.utils.networks;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.XMLUtils;
import testutil.Job;

class TSV2XMLTest {
	@Test
	void jobWritesOneEdgePerLineAndEachNodeOnce(@TempDir File tmp) throws Exception {
		File out = new File(tmp, "net.xml");
		Job j = Job.run(TSV2XML.class, "-tsv", "src/test/resources/graphs/net.tsv", "-xml", out.getPath(), "-undirected");
		assertEquals(0, j.exit, j.toString());
		Element net = XMLUtils.getRootElement(out);
		assertEquals(7, XMLUtils.getChildren(net, "edge").size());
		assertEquals(6, XMLUtils.getChildren(net, "node").size());
		assertEquals("false", XMLUtils.getChildren(net, "edge").get(0).getAttributeValue("dir"));
	}
}
