package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class RplotTest {
	@Test
	void jobDrawsBarsOverTreeAndHistograms(@TempDir File tmp) throws Exception {
		// 500 points: the binned histogram's R command is longer than R's console line
		Job j = Job.run(Rplot.class, "-outPrefix", tmp + "/t", "-combined", "-hist", "-numbPoints", "500");
		assertEquals(0, j.exit, j.toString());
		for (String n : new String[] { "tree", "histAll", "histBinned", "histExplicit", "histCum" })
			assertEquals(480, ImageUtils.readImage(new File(tmp, "t" + n + ".png")).getWidth(), n);
	}
}
