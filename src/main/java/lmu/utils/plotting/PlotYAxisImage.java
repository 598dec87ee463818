package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.ImageUtils;
import lmu.utils.Pair;

/**
 * The y axis of a data pane: maps values between min and max (on a log scale log(1+v)) to the rows
 * of a picture of the given height, draws curves of values and its own axis image.
 */
public class PlotYAxisImage {
	static final int WIDTH = 60;

	int height = 100;
	double min = 0, max = 1;
	boolean logscale = false;
	double logbase = 10;

	public PlotYAxisImage() {
	}

	public PlotYAxisImage(double min, double max, boolean logscale) {
		this.min = min;
		this.max = max;
		this.logscale = logscale;
	}

	double transform(double v) {
		// Values below 0 count as 0 on the log scale, so log(1+v) is never negative; with base 10,
		// v = 99 gives 2.
		return logscale ? Math.log(1 + Math.max(0, v)) / Math.log(logbase) : v;
	}

	double inverse(double t) {
		// Undoes transform for results of non-negative values, so getClicked returns values in the
		// same units as min and max.
		return logscale ? Math.pow(logbase, t) - 1 : t;
	}

	/** the picture row of a value, clipped to the picture */
	public int getY(double v) {
		double tmin = transform(min), tmax = transform(max);
		// Equal min and max would divide by zero, so every value then goes to the bottom row.
		double rel = tmax == tmin ? 0 : (transform(v) - tmin) / (tmax - tmin);
		rel = Math.max(0, Math.min(1, rel));
		// Row 0 holds max and row height-1 holds min; with height 100, rel 0.5 gives round(49.5) =
		// 50.
		return (int) Math.round((height - 1) * (1 - rel));
	}

	/** the value of a picture row */
	public double getClicked(int y) {
		double tmin = transform(min), tmax = transform(max);
		// Math.max(1, ...) keeps a height of 1 from dividing by zero; row 0 gives max and row
		// height-1 gives min.
		return inverse(tmin + (1 - y / (double) Math.max(1, height - 1)) * (tmax - tmin));
	}

	public boolean isLogScale() {
		return logscale;
	}

	public void setLogScale(boolean logscale) {
		this.logscale = logscale;
	}

	public void setLogbase(double logbase) {
		this.logbase = logbase;
	}

	public double getMinValue() {
		return min;
	}

	public void setMinValue(double min) {
		this.min = min;
	}

	public double getMaxValue() {
		return max;
	}

	public void setMaxValue(double max) {
		this.max = max;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public BufferedImage getImage() {
		return getImage(true);
	}

	/** the axis picture: a vertical line with five ticks, labelled with their values if labels */
	public BufferedImage getImage(boolean labels) {
		BufferedImage img = ImageUtils.getWhiteImage(WIDTH, height);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.black);
		g.drawLine(WIDTH - 1, 0, WIDTH - 1, height - 1);
		for (int i = 0; i <= 4; i++) {
			// Ticks sit at quarters from the bottom; height 100 gives rows 99, 74, 50, 25 and 0.
			int y = (int) Math.round((height - 1) * (1 - i / 4.0));
			g.drawLine(WIDTH - 6, y, WIDTH - 1, y);
			if (!labels)
				continue;
			String s = String.format("%.3g", getClicked(y));
			int w = g.getFontMetrics().stringWidth(s);
			// The baseline is clamped so the label is neither cut at the top (at least the ascent)
			// nor below the last row.
			int ty = Math.max(g.getFontMetrics().getAscent(), Math.min(height - 1, y + g.getFontMetrics().getAscent() / 2));
			g.drawString(s, Math.max(0, WIDTH - 8 - w), ty);
		}
		g.dispose();
		return img;
	}

	/** rows of the values of x positions from x_start (inclusive) to x_end (exclusive), the values given from x 0 on */
	public Vector<Integer> getDenseLineData(Iterator<Double> data, int x_start, int x_end) {
		Vector<Integer> rv = new Vector<Integer>();
		// Values before x_start are still read, so the iterator stays in step with x; x_end is
		// exclusive here.
		for (int x = 0; data.hasNext() && x < x_end; x++) {
			double v = data.next();
			if (x >= x_start)
				rv.add(getY(v));
		}
		return rv;
	}

	/** x positions and rows of the values at start, start+step ... that lie within x_start..x_end */
	public Pair<Vector<Integer>, Vector<Integer>> getLineData(int start, int step, Iterator<Double> data, int x_start, int x_end) {
		Vector<Integer> xs = new Vector<Integer>(), ys = new Vector<Integer>();
		// Unlike getDenseLineData, x_end is inclusive here.
		for (int x = start; data.hasNext() && x <= x_end; x += step) {
			double v = data.next();
			if (x < x_start)
				continue;
			xs.add(x);
			ys.add(getY(v));
		}
		return Pair.create(xs, ys);
	}

	/** the curve through the values at start, start+step ..., drawn between x_start and x_end */
	public void drawCurve(DGraphics g2, int start, int step, Iterator<Double> data, int x_start, int x_end) {
		Integer lx = null, ly = null;
		// Going one step past x_end draws the segment that crosses the right edge. Testing only
		// the end point against x_start also draws the segment entering from the left.
		for (int x = start; data.hasNext() && x <= x_end + step; x += step) {
			int y = getY(data.next());
			if (lx != null && x >= x_start)
				g2.drawLine(lx, ly, x, y);
			lx = x;
			ly = y;
		}
	}

	/** the curve through the points (x, value), sorted by x */
	public void drawCurve(DGraphics g2, Iterator<Pair<Integer, Double>> data, int x_start, int x_end) {
		Integer lx = null, ly = null;
		while (data.hasNext()) {
			Pair<Integer, Double> p = data.next();
			int y = getY(p.getSecond());
			// A segment is drawn if it reaches into x_start..x_end. Only the very first point,
			// when inside the range, gets a one-pixel line, so a single point still shows.
			if (lx != null && p.getFirst() >= x_start && lx <= x_end)
				g2.drawLine(lx, ly, p.getFirst(), y);
			else if (lx == null && p.getFirst() >= x_start && p.getFirst() <= x_end)
				g2.drawLine(p.getFirst(), y, p.getFirst(), y);
			lx = p.getFirst();
			ly = y;
		}
	}
}
