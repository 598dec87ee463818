/*
 * Draws the values held by the Histogram base as a kernel density curve through R, and estimates
 * in Java the axis ranges that curve needs. getCommand emits an R density() call and a lines()
 * call that scales y by 1, or by the number of values when frequency is set. Both range methods
 * use getBandwidth to widen the data range by three bandwidths, and getYplotRange sums gaussian
 * kernels on 512 points to find the peak. With save, the values are assigned to an R variable
 * once, tracked by the element's saved flag, and later commands reuse that name.
 */
package lmu.utils.plotting;

import java.util.Arrays;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.Pair;
import lmu.utils.Rsession;

/**
 * The values' kernel density estimate (R's density(), gaussian kernel) drawn as a line; with
 * frequency the density is multiplied by the number of values.
 */
public class DensityHistogram extends Histogram implements LineObject {
	Line.STYLE style = Line.STYLE.CONTINUOUS;
	int width = 1;
	boolean frequency = false;

	public DensityHistogram(String name, PlotConfiguration config, String uniqueDataName, String uniqueXname) {
		super(name, config, uniqueDataName, uniqueXname);
	}

	/**
	 * A null argument keeps the current setting; returns this for chaining.
	 */
	public DensityHistogram setFrequency(Boolean frequency) {
		if (frequency != null)
			this.frequency = frequency;
		return this;
	}

	@Override
	public Line.STYLE getStyle() {
		return style;
	}

	@Override
	public LineObject setStyle(Line.STYLE style) {
		this.style = style;
		return this;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public LineObject setWidth(int width) {
		this.width = width;
		return this;
	}

	/** R's default bandwidth bw.nrd0: 0.9 * min(sd, IQR/1.34) * n^-0.2 */
	double getBandwidth() {
		// The sorted copy is needed because quantile interpolates by position in a sorted array.
		double[] x = getX().stream().mapToDouble(d -> d).sorted().toArray();
		int n = x.length;
		double mean = Arrays.stream(x).average().orElse(0);
		// Sample standard deviation (divides by n-1); Math.max keeps a single value from dividing
		// by zero, which gives sd 0.
		double sd = Math.sqrt(Arrays.stream(x).map(d -> (d - mean) * (d - mean)).sum() / Math.max(1, n - 1));
		double iqr = (quantile(x, 0.75) - quantile(x, 0.25)) / 1.34;
		double lo = Math.min(sd, iqr);
		// The negated test also catches NaN. Fallback order is sd, then the scaled IQR, then
		// |x[0]|, then 1; for the values 5, 5, 5 both sd and IQR are 0, so lo is 5.
		if (!(lo > 0))
			lo = sd > 0 ? sd : iqr > 0 ? iqr : Math.abs(x[0]) > 0 ? Math.abs(x[0]) : 1;
		// Example: n=32 gives n^-0.2 = 0.5, so lo=2 yields 0.9 * 2 * 0.5 = 0.9.
		return 0.9 * lo * Math.pow(n, -0.2);
	}

	static double quantile(double[] sorted, double q) {
		// Linear interpolation between neighbours: for {1,2,3,4} and q=0.25, h=0.75, l=0, and the
		// result is 1 + 0.75*(2-1) = 1.75; the Math.min index clamp covers q=1.
		double h = (sorted.length - 1) * q;
		int l = (int) Math.floor(h);
		return sorted[l] + (h - l) * (sorted[Math.min(l + 1, sorted.length - 1)] - sorted[l]);
	}

	public static class RDensityHistogramConfigurator extends RLineObjectConfigurator {

		public void checkPEtype(PlotElement pe) {
			if (!(pe instanceof DensityHistogram))
				ExceptionManager.throwRuntimeException("wrong configurator for " + pe.getClass() + " can only plot DensityHistogram");
		}

		@Override
		public String getCommand(PlotElement pe, boolean save) {
			checkPEtype(pe);
			DensityHistogram h = (DensityHistogram) pe;
			// No R code for fewer than two values; both range methods skip that case the same way.
			if (h.getX().size() < 2)
				return "";
			String x = Rsession.c(h.getX()), assignment = "";
			if (save) {
				// The assignment is written only on the first saved command; later ones use the
				// variable name alone.
				if (!h.saved)
					assignment = h.getXname() + "<-" + x + ";\n";
				h.saved = true;
				x = h.getXname();
			}
			String d = h.unique_name + ".density";
			// The density is stored as <unique_name>.density; with frequency and 50 values the
			// curve is drawn as $y*50, otherwise as $y*1.
			return String.format("%s%s<-density(%s);\nlines(%s$x, %s$y*%s%s)", assignment, d, x, d, d, h.frequency ? "" + h.getX().size() : "1",
					getOptions(h));
		}

		/** the data range widened by three bandwidths, as density() does */
		@Override
		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean log) {
			checkPEtype(pe);
			DensityHistogram h = (DensityHistogram) pe;
			Pair<Double, Double> p = getMinAndMax(h.getX(), log);
			// A null range (no usable value) or fewer than two values is returned unwidened.
			if (p == null || h.getX().size() < 2)
				return p;
			double bw = h.getBandwidth();
			// The lower end is not widened on a log axis, where subtracting could reach zero or
			// below; for example, min 0, max 10 and bw 0.5 give (-1.5, 11.5).
			return new Pair<Double, Double>(log ? p.getFirst() : p.getFirst() - 3 * bw, p.getSecond() + 3 * bw);
		}

		/** from 0 to the maximum of the density, evaluated on 512 points */
		@Override
		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean log) {
			checkPEtype(pe);
			DensityHistogram h = (DensityHistogram) pe;
			Vector<Double> x = h.getX();
			if (x.size() < 2)
				return null;
			double bw = h.getBandwidth();
			Pair<Double, Double> p = getMinAndMax(x, false);
			double from = p.getFirst() - 3 * bw, to = p.getSecond() + 3 * bw, max = 0;
			for (int i = 0; i < 512; i++) {
				// i/511 places the 512 points from 'from' to 'to', with both ends included.
				double at = from + (to - from) * i / 511.0, sum = 0;
				for (double v : x)
					sum += Math.exp(-0.5 * (at - v) * (at - v) / (bw * bw));
				// The kernel sum is normalised by n*bw*sqrt(2π), which gives the density at that
				// point; only the largest value is kept.
				max = Math.max(max, sum / (x.size() * bw * Math.sqrt(2 * Math.PI)));
			}
			if (h.frequency)
				max *= x.size();
			// A log axis cannot start at 0, so its lower end is set to a thousandth of the peak.
			return new Pair<Double, Double>(log ? max * 1e-3 : 0.0, max);
		}
	}
}
