/*
 * Checks that the R barplot configurator gives stacked bars on a log axis a y range that starts
 * above zero and ends at the tallest stack.
 */
package lmu.utils.plotting;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import lmu.utils.Pair;
import lmu.utils.Rplot;

class BarplotTest {

	@Test
	void stackedBarsOnLogAxisStartAboveZero() {
		// stacked bars of heights 0.5 and 10.5: a log axis cannot start at or below 0
		Vector<Pair<Pair<String, String>, Object>> m = new Vector<>();
		m.add(Pair.create(Pair.create("g1", "r1"), 0.2));
		m.add(Pair.create(Pair.create("g1", "r2"), 0.3));
		m.add(Pair.create(Pair.create("g2", "r1"), 5.0));
		m.add(Pair.create(Pair.create("g2", "r2"), 5.5));
		Barplot bp = new Barplot("b", new Rplot.RPlotConfiguration(), m, true, false, null, true);
		Pair<Double, Double> y = new Barplot.RBarplotConfigurator().getYplotRange(bp, true);
		assertTrue(y.getFirst() > 0 && y.getFirst() <= 0.5, "lower limit " + y.getFirst());
		// Group g2 stacks 5.0 + 5.5 = 10.5, the tallest bar, so this is the upper limit; g1 stacks
		// 0.2 + 0.3 = 0.5, which caps the lower limit.
		assertEquals(10.5, y.getSecond(), 1e-9);
	}
}
