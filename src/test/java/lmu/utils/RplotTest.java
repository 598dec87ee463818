/*
 * Tests Rplot. The job must write five PNG files, each 480 pixels wide, for the tree and the
 * histograms. A direct plot with log axes checks that data-to-image coordinate conversion maps
 * back within 2 units. The same plot checks that rectangle selection returns only data points.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.plotting.Abline;
import lmu.utils.plotting.Points;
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

	@Test
	void logAxesMapBackAndSelectionSkipsLines() {
		Rplot.RPlotConfiguration c = new Rplot.RPlotConfiguration();
		Vector<Double> v = ObjectGetter.toVector(1d, 10d, 100d, 1000d);
		// Points and Abline are built only for their effect on c: the selection below finds the
		// four points added here.
		new Points("p", c, v, v, ObjectGetter.toVector("a", "b", "c", "d"));
		new Abline("line", c, 10d, null, null, null);
		c.setLogX(true);
		c.setLogY(true);
		Rplot plot = new Rplot(c);
		try {
			plot.plot(true);
			plot.getBufferedImage();
			// getImageX then getX must give back 100 on the log axis, within a tolerance of 2.
			assertEquals(100, c.getX(c.getImageX(100)), 2);
			assertEquals(100, c.getY(c.getImageY(100)), 2);
			// the line has no data to select
			assertEquals(4, c.getDataInRectangle(Pair.create(0d, 0d), Pair.create(480d, 480d)).size());
		} finally {
			// destroy sits in finally so it is called even when an assertion fails.
			plot.destroy();
		}
	}
}
