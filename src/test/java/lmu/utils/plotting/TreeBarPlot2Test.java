package lmu.utils.plotting;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.DataTable;
import lmu.utils.ImageUtils;
import lmu.utils.Pair;
import lmu.utils.dag.DAG;
import lmu.utils.dag.DAGEntry;

class TreeBarPlot2Test {
	static final String TABLE = "src/test/resources/plots/tree.tsv";

	@Test
	void jobWritesBarsOverTree(@TempDir File tmp) throws Exception {
		// its main ends by showing the picture in a window: run in this JVM, then close it
		File png = new File(tmp, "tree.png");
		try {
			TreeBarPlot2.main(new String[] { "-table", TABLE, "-o", png.getPath() });
		} catch (HeadlessException e) {
		}
		for (Window w : Window.getWindows())
			w.dispose();
		BufferedImage im = ImageUtils.readImage(png);
		assertEquals(600, im.getWidth());
		assertEquals(600, im.getHeight());
	}

	@Test
	void innerNodesSumTheirLeaves() {
		DataTable dt = DataTable.readFile(new File(TABLE));
		DAG d = DAG.buildDAGByNamePathes("tmp", "tmp", dt, "path", "|");
		TreeBarPlot2<DAGEntry> tbp = TreeBarPlot2.initPlot(d, true, dt, "path", "sum");
		// pre-order: root, A, A1, A2, B, B1, B2, B3
		assertEquals(8, tbp.order.size());
		double root = 0, b = 0;
		for (Pair<Pair<String, String>, Object> p : tbp.bp_matrix) {
			if (!p.getFirst().getFirst().equals("reads"))
				continue;
			double v = ((Number) p.getSecond()).doubleValue();
			root += p.getFirst().getSecond().equals("0") ? v : 0;
			b += p.getFirst().getSecond().equals("4") ? v : 0;
		}
		assertEquals(27, root, 1e-9);
		assertEquals(12, b, 1e-9);
	}

	@Test
	void branchLengthsFollowTheLabels() {
		DataTable dt = DataTable.readFile(new File(TABLE));
		DAG d = DAG.buildDAGByNamePathes("tmp", "tmp", dt, "path", "|");
		String nw = TreeBarPlot2.initPlot(d, false).newick;
		// an inner node's length sits at its label, and lengths grow with the depth
		assertTrue(nw.contains("(A:2,(A1:4,A2:4))"), nw);
		assertTrue(nw.contains("(B:2,(B1:4,B2:4,B3:4))"), nw);
	}
}
