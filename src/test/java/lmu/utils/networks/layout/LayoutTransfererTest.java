/*
 * Tests the job that moves node coordinates between networks through a tab-separated file of id, x
 * and y. With only -layouted, it writes the coordinates of nodes that have them. With -tolayout,
 * it sets them on another network and writes that network to -out. With both options plus
 * -useLabel, it matches nodes by label. The steps must run in this order because each one reads
 * the file or network the step before it wrote.
 */
package lmu.utils.networks.layout;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.XMLUtils;
import lmu.utils.networks.XmlNetwork;
import testutil.Job;

class LayoutTransfererTest {
	static final String NET = "src/test/resources/graphs/net.xml";

	@Test
	void jobExtractsAndAppliesALayout(@TempDir File tmp) throws Exception {
		File tsv = new File(tmp, "l.tsv"), out = new File(tmp, "o.xml"), out2 = new File(tmp, "o2.xml");
		// -layoutTsv is also declared as an input file, so it has to exist before it is written
		tsv.createNewFile();
		Job j = Job.run(LayoutTransferer.class, "-layouted", NET, "-layoutTsv", tsv.getPath());
		assertEquals(0, j.exit, j.toString());
		// Only a and b are written, as only they carry coordinates in the input network. A Set is
		// compared because line order is not fixed.
		assertEquals(java.util.Set.of("a\t10\t10", "b\t10\t60"), java.util.Set.copyOf(Files.readAllLines(tsv.toPath())));
		Files.writeString(tsv.toPath(), "c\t5\t7\n");
		j = Job.run(LayoutTransferer.class, "-tolayout", NET, "-layoutTsv", tsv.getPath(), "-out", out.getPath());
		assertEquals(0, j.exit, j.toString());
		XmlNetwork n = new XmlNetwork(XMLUtils.getRootElement(out));
		assertEquals("5", n.getNode("c").getAttributeValue("x"));
		// a keeps the x of 10 it already had, since the rewritten file names only c.
		assertEquals("10", n.getNode("a").getAttributeValue("x"));
		// d is neither in the file nor placed before, so it stays without an x attribute.
		assertNull(n.getNode("d").getAttributeValue("x"));
		// by label: the part of the label before ':' names the node
		j = Job.run(LayoutTransferer.class, "-layouted", out.getPath(), "-tolayout", NET, "-out", out2.getPath(), "-useLabel");
		assertEquals(0, j.exit, j.toString());
		assertEquals("7", new XmlNetwork(XMLUtils.getRootElement(out2)).getNode("c").getAttributeValue("y"));
	}
}
