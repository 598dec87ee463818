package lmu.utils.plotting;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Rplot;

class PlotCreatorTest {
	@TempDir
	File tmp;

	/** pixels mostly of the colour channel at the shift (16 red, 0 blue) */
	static int count(BufferedImage im, int shift) {
		int n = 0;
		for (int x = 0; x < im.getWidth(); x++)
			for (int y = 0; y < im.getHeight(); y++) {
				// A pixel counts when the chosen channel is above 150 and the other two sum below
				// 150. White, grey and black pixels therefore never count.
				int rgb = im.getRGB(x, y), c = (rgb >> shift) & 255;
				n += c > 150 && ((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255) - c < 150 ? 1 : 0;
			}
		return n;
	}

	@Test
	void histogramOfManyValuesIsDrawn() {
		// PlotCreator's demo main takes a minute and ends in a window: the same calls on small data.
		// The binned histogram's y range is computed in R from one command of over 4 KB.
		PlotCreator pc = new PlotCreator();
		// For 2000 values, (i % 100) / 100 gives 0.00..0.99, each 20 times.
		pc.hist("h", ObjectGetter.mapIndex(2000, i -> (i % 100) / 100.0)).setColor(Color.red);
		File png = new File(tmp, "hist.png");
		// The image is read back only after destroy, so it must be on disk once writeImage
		// returns.
		pc.writeImage(png);
		pc.destroy();
		BufferedImage im = ImageUtils.readImage(png);
		// The width check shows a PNG was written and could be read back.
		assertEquals(480, im.getWidth());
		// 100 bins of about 20 values: red bars over most of the plot (none where they start at the
		// smallest count)
		assertTrue(count(im, 16) > 20000, "red bars");
	}

	@Test
	void contourPlotWithLegendPositionButNoEntries() throws Exception {
		// as ContourPlot's main: two contour sets, a legend position, no element in the legend
		Vector<Double> x = FileUtils.readDoubleCol(new File("src/test/resources/plots/contour.tsv"), "\t", 0);
		Vector<Double> y = FileUtils.readDoubleCol(new File("src/test/resources/plots/contour.tsv"), "\t", 1);
		PlotCreator pc = new PlotCreator();
		pc.contourPlot("a", x, y).setColor(Color.blue);
		pc.contourPlot("b", y, x).setColor(Color.red);
		pc.setLabels("x", "y", "bottomright");
		BufferedImage im = pc.getImage(true);
		// Both contour sets must show: blue (shift 0) and red (shift 16), each above 1000 pixels.
		assertTrue(count(im, 0) > 1000 && count(im, 16) > 1000);
	}

	@Test
	void sideBySideBarsGetRoomForEveryBar() {
		Vector<Pair<Pair<String, String>, Object>> m = new Vector<>();
		for (String g : new String[] { "g1", "g2", "g3" })
			for (String r : new String[] { "r1", "r2" })
				m.add(Pair.create(Pair.create(g, r), 1));
		Barplot.RBarplotConfigurator c = new Barplot.RBarplotConfigurator();
		// 3 groups of 2 bars: R puts them at 1..3, 4..6, 7..9
		Barplot bp = new Barplot("b", new Rplot.RPlotConfiguration(), m, true, true, null, null);
		// Bars sit at 1..9, with half a unit added on each side.
		assertEquals(Pair.create(0.5, 9.5), c.getXplotRange(bp, false));
		// grouped the other way: 2 groups of 3 bars
		bp.setGroupByFirst(false);
		assertEquals(Pair.create(0.5, 8.5), c.getXplotRange(bp, false));
		bp.setGroupByFirst(true);
		bp.setWidth(0.5);
		assertEquals(Pair.create(0.5, 5.0), c.getXplotRange(bp, false));
		// stacked: one bar per group
		bp.setBesides(false);
		// Stacked bars: 3 bars of width 1, each with R's default space of 0.2, give 3 * 1.2.
		assertEquals(3 * 1.2, c.getXplotRange(bp, false).getSecond(), 1e-9);
	}

	@Test
	void untitledDataOfEachPlotGetsItsOwnFolder() {
		PlotCreator pc = new PlotCreator();
		pc.setSaveData(true);
		for (int i = 0; i < 2; i++) {
			// The y values differ per pass, so the two plots hold different data.
			pc.line("l", new Vector<Integer>(java.util.List.of(1, 2)), new Vector<Integer>(java.util.List.of(i, i)));
			// Data is written after each plot. Each untitled plot must get its own numbered
			// folder, or the second write would replace the first.
			pc.writeData(tmp);
		}
		pc.destroy();
		assertTrue(new File(tmp, "unnamed_plot_0/l").isFile() && new File(tmp, "unnamed_plot_1/l").isFile());
	}
}
