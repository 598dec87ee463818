package lmu.utils.plotting;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import lmu.utils.Pair;
import lmu.utils.Rplot;

/**
 * Checks the y range the configurator chooses for a cumulative histogram of the values 1..4, once
 * for a log axis and once for a linear one.
 */
class CumulativeHistogramTest {

	@Test
	void percentageOnLogAxisStartsAtSmallestFraction() {
		Vector<Double> x = new Vector<>();
		for (int i = 1; i <= 4; i++)
			x.add((double) i);
		CumulativeHistogram h = new CumulativeHistogram("c", new Rplot.RPlotConfiguration(), null, x);
		CumulativeHistogram.RcumHistConfigurator conf = new CumulativeHistogram.RcumHistConfigurator();
		// 4 values: the fractions are 0.25 .. 1, a log axis cannot start at 0
		assertEquals(0.25, conf.getYplotRange(h, true).getFirst(), 1e-9);
		// On a linear axis the range starts at 0 and ends at 1.1, above the largest fraction 1.
		Pair<Double, Double> lin = conf.getYplotRange(h, false);
		assertEquals(0, lin.getFirst(), 1e-9);
		assertEquals(1.1, lin.getSecond(), 1e-9);
	}
}
