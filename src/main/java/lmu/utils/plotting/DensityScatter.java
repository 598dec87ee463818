/*
 * Bins the points on a hexagonal lattice in Java and draws every bin with one R polygon() call,
 * each hexagon shaded between near-white and the element's first colour by its count. Points are
 * moved to log10 on log axes, dropping non-positive ones, and scaled so that xbins lattice units
 * span both the x range and the y range. Each point then goes to its nearest hexagon centre,
 * counts are gathered in a map, and each bin becomes six corners followed by NA. The plot ranges
 * are plain min/max values, and the legend shows one filled square.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.Pair;

/**
 * A scatter plot of many points as hexagonal bins coloured by their number of points; xbins
 * hexagons span the x range.
 */
public class DensityScatter extends CoordinatePlotElement {
	/**
	 * The number of lattice units over the data's x range; the y range is divided by the same
	 * count.
	 */
	int xbins = 30;

	public DensityScatter(String name, PlotConfiguration config, Vector x, Vector y, Vector data) {
		super(name, config, data, x, y);
	}

	public DensityScatter(String name, PlotConfiguration config, Iterator data, Iterator x, Iterator y) {
		super(name, config, data, x, y);
	}

	public DensityScatter setXbins(int xbins) {
		this.xbins = xbins;
		return this;
	}

	public static class RDensityScatterConfigurator extends PlotElement.PlotElementRConfigurator {
		static final double S3 = Math.sqrt(3);

		public void checkPEtype(PlotElement pe) {
			if (!(pe instanceof DensityScatter))
				ExceptionManager.throwRuntimeException("wrong configurator for " + pe.getClass() + " can only plot DensityScatter");
		}

		/**
		 * The points are binned in Java on a hexagonal lattice (in log space on log axes); R draws the
		 * hexagons with one polygon() call, from light to the element's colour by count.
		 */
		@Override
		public String getCommand(PlotElement pe, boolean save) {
			checkPEtype(pe);
			DensityScatter ds = (DensityScatter) pe;
			boolean lx = ds.config.isLogX(), ly = ds.config.isLogY();
			Vector<Double> xs = new Vector<Double>(), ys = new Vector<Double>();
			for (int i = 0; i < ds.getX().size(); i++) {
				double x = ds.getX().get(i), y = ds.getY().get(i);
				// Such points have no logarithm and are skipped; xs and ys are appended together
				// and stay the same length.
				if ((lx && x <= 0) || (ly && y <= 0))
					continue;
				xs.add(lx ? Math.log10(x) : x);
				ys.add(ly ? Math.log10(y) : y);
			}
			Pair<Double, Double> rx = getMinAndMax(xs, false), ry = getMinAndMax(ys, false);
			// No finite point left means no R code.
			if (rx == null)
				return "";
			// lattice coordinates: the x range spans xbins units, y is scaled alike
			double sx = Math.max(rx.getSecond() - rx.getFirst(), 1e-10) / ds.xbins;
			double sy = Math.max(ry.getSecond() - ry.getFirst(), 1e-10) / ds.xbins;
			HashMap<Pair<Integer, Integer>, Integer> counts = new HashMap<Pair<Integer, Integer>, Integer>();
			for (int i = 0; i < xs.size(); i++) {
				double u = (xs.get(i) - rx.getFirst()) / sx, v = (ys.get(i) - ry.getFirst()) / sy;
				// nearest centre of the two rectangular lattices (i, j*sqrt3) and (i+.5, (j+.5)*sqrt3)
				int i1 = (int) Math.round(u), j1 = (int) Math.round(v / S3);
				int i2 = (int) Math.round(u - 0.5), j2 = (int) Math.round(v / S3 - 0.5);
				double d1 = sq(u - i1) + sq(v - j1 * S3), d2 = sq(u - i2 - 0.5) + sq(v - (j2 + 0.5) * S3);
				// Keys are doubled, (2i, 2j) for the first lattice and (2i+1, 2j+1) for the
				// second, so both share one map without clashing. Example: u=0.4, v=0.9 gives
				// d1≈0.85 and d2≈0.011, so the key is (1,1).
				Pair<Integer, Integer> k = d1 <= d2 ? Pair.create(2 * i1, 2 * j1) : Pair.create(2 * i2 + 1, 2 * j2 + 1);
				counts.put(k, counts.getOrDefault(k, 0) + 1);
			}
			int max = 0;
			for (int c : counts.values())
				max = Math.max(max, c);
			Color base = ds.color.firstElement();
			StringBuilder px = new StringBuilder(), py = new StringBuilder(), cols = new StringBuilder();
			for (Map.Entry<Pair<Integer, Integer>, Integer> e : counts.entrySet()) {
				// Halving the key gives the centre in lattice units: key (1,1) becomes (0.5,
				// 0.866).
				double cu = e.getKey().getFirst() * 0.5, cv = e.getKey().getSecond() * 0.5 * S3;
				for (int k = 0; k < 6; k++) {
					// Corners lie at 30°, 90° and so on, at radius 1/sqrt3. Neighbouring centres
					// are 1 unit apart, so these hexagons tile without gaps.
					double a = Math.PI / 6 + k * Math.PI / 3;
					double x = rx.getFirst() + (cu + Math.cos(a) / S3) * sx, y = ry.getFirst() + (cv + Math.sin(a) / S3) * sy;
					// Corners are turned back into data units, with 10^ on log axes; Locale.ROOT
					// keeps a dot as the decimal mark so the commas still separate R vector items.
					px.append(String.format(Locale.ROOT, "%.6g,", lx ? Math.pow(10, x) : x));
					py.append(String.format(Locale.ROOT, "%.6g,", ly ? Math.pow(10, y) : y));
				}
				// NA between hexagons makes one polygon() call draw separate polygons.
				px.append("NA,");
				py.append("NA,");
				// f runs from just above 0.15 up to 1 at the highest count. For base red 200 at
				// count 1 of 10, f is 0.235 and the red channel is 255 - 0.235*55 ≈ 242.
				double f = 0.15 + 0.85 * e.getValue() / max;
				Color c = new Color((int) (255 - f * (255 - base.getRed())), (int) (255 - f * (255 - base.getGreen())),
						(int) (255 - f * (255 - base.getBlue())));
				// The colours follow the same entry order as the polygons, one per hexagon.
				cols.append(cols.length() == 0 ? "" : ",").append(RCOLOR.getRname(c));
			}
			// substring drops the trailing comma.
			return String.format("polygon(c(%s), c(%s), col=c(%s), border=NA)", px.substring(0, px.length() - 1),
					py.substring(0, py.length() - 1), cols);
		}

		static double sq(double d) {
			return d * d;
		}

		@Override
		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean log) {
			checkPEtype(pe);
			return getMinAndMax(((DensityScatter) pe).getX(), log);
		}

		@Override
		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean log) {
			checkPEtype(pe);
			return getMinAndMax(((DensityScatter) pe).getY(), log);
		}

		@Override
		public void configureLegend(PlotElement pe, int index, HashMap<String, String[]> parameter2settings, int numbElements) {
			getSetting("col", "0", parameter2settings, numbElements)[index] = RCOLOR.getRname(pe.color.firstElement());
			// pch 15 draws the legend entry as a filled square in the element's colour.
			getSetting("pch", "-1", parameter2settings, numbElements)[index] = "15";
		}

		@Override
		public int numberOfLegendElements(PlotElement pe) {
			return 1;
		}
	}
}
