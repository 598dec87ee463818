/*
 * Checks that a DataPlot derived through a zoomed coordinate converter reduces the parent's dense
 * values column by column with the chosen aggregator.
 */
package lmu.utils.plotting;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Iterator;

import org.junit.jupiter.api.Test;

import lmu.utils.DataAggregator;
import lmu.utils.Pair;

class DataPlotTest {

	@Test
	void zoomedColumnAggregatesAllItsPoints() {
		// zoomed to half: two points per column, each column takes the larger
		DataPlot parent = new DataPlot((PlotYAxisImage) null, 10);
		parent.setDenseData(new double[] { 1, 5, 2, 8, 3, 3, 9, 1, 0, 4 });
		// Factor 0.5 maps the 10 parent points onto 5 columns; update is called before the zoomed
		// plot reads the converter.
		ZoomedCoordinateConverter zcc = new ZoomedCoordinateConverter(10, 0.5, null);
		zcc.update();
		DataPlot zoomed = new DataPlot(parent, zcc, DataAggregator.TYPE.MAX);
		// The point pairs (1,5), (2,8), (3,3), (9,1), (0,4) give the maxima 5, 8, 3, 9, 4.
		double[] expected = { 5, 8, 3, 9, 4 };
		Iterator<Pair<Integer, Double>> it = zoomed.getIterator();
		for (int i = 0; i < expected.length; i++)
			assertEquals(Pair.create(i, expected[i]), it.next());
	}
}
