/*
 * Checks the layouter that places nodes in numbered columns. It runs once through its job, which
 * reads the columns from a text file, and once directly with a map from node id to column. With
 * column spacing 100 and row spacing 30, the expected values put column k at x = 20 + 100·(k−1)
 * and row r at y = 15 + 30·(r−1). For example, column 2, row 2 gives 120,45.
 */
package lmu.utils.networks.layout;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.XMLUtils;
import lmu.utils.networks.XmlNetwork;
import testutil.Job;

class ColumnLayouterTest {
	/**
	 * Joins a node's x and y attributes as "x,y" so that one string comparison checks both.
	 */
	static String xy(XmlNetwork n, String id) {
		return n.getNode(id).getAttributeValue("x") + "," + n.getNode(id).getAttributeValue("y");
	}

	@Test
	void jobPlacesEachLineOfTheColsFileInAColumn(@TempDir File tmp) throws Exception {
		File out = new File(tmp, "o.xml");
		Job j = Job.run(ColumnLayouter.class, "-row", "30", "-col", "100", "-in", "src/test/resources/graphs/net.xml", "-cols",
				"src/test/resources/graphs/cols.txt", "-out", out.getPath());
		assertEquals(0, j.exit, j.toString());
		XmlNetwork n = new XmlNetwork(XMLUtils.getRootElement(out));
		assertEquals("20,15", xy(n, "a"));
		assertEquals("120,45", xy(n, "c"));
		assertEquals("220,15", xy(n, "d"));
	}

	@Test
	void columnNumbersStartAtOneAndStackDownwards() {
		XmlNetwork n = new XmlNetwork(XMLUtils.getRootElement(new File("src/test/resources/graphs/net.xml")));
		HashMap<String, Integer> cols = new HashMap<>();
		cols.put("a", 3);
		cols.put("b", 3);
		new ColumnLayouter(100, 30).layout(n, cols);
		// Both nodes in column 3 get x 220 and stack at y 15 and 45. The results are compared as a
		// Set because the test does not fix which node goes on top.
		assertEquals(java.util.Set.of("220,15", "220,45"), java.util.Set.of(xy(n, "a"), xy(n, "b")));
		cols.put("zz", 1);
		// A column entry for an id that the network lacks makes layout throw.
		assertThrows(RuntimeException.class, () -> new ColumnLayouter(100, 30).layout(n, cols));
	}
}
