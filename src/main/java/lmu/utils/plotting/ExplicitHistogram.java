/*
 * Draws bars whose positions and heights are given directly, as R lines() of type "h", which draws
 * a vertical line from zero up to each y. The range methods keep the bars' base on the y axis.
 * create splits pairs into x and height vectors, and the second constructor uses data already
 * stored under unique names.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Rsession;

/**
 * A histogram of given bins: at each x a bar of the given height y.
 */
public class ExplicitHistogram extends CoordinatePlotElement implements LineObject {
	Line.STYLE style = Line.STYLE.CONTINUOUS;
	int width = 1;

	public ExplicitHistogram(String name, PlotConfiguration config, Vector data, Vector x, Vector y) {
		super(name, config, data, x, y);
	}

	public ExplicitHistogram(String name, PlotConfiguration config, String uniqueDataName, String uniqueXname, String uniqueYname, Color color,
			Line.STYLE style, Integer width) {
		super(name, config, uniqueDataName, uniqueXname, uniqueYname);
		setColor(color);
		// A null style or width keeps the field's default.
		this.style = setOptionalParameter(this.style, style);
		this.width = setOptionalParameter(this.width, width);
	}

	/** one bar per pair: (x, height) */
	public static ExplicitHistogram create(String name, PlotConfiguration config, Vector<Pair<Double, Double>> bins) {
		// No data objects are attached; only coordinates are stored.
		return new ExplicitHistogram(name, config, null, ObjectGetter.map(bins, p -> p.getFirst()), ObjectGetter.map(bins, p -> p.getSecond()));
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

	public static class RExplicitHistConfigurator extends RLineObjectConfigurator {

		public void checkPEtype(PlotElement pe) {
			if (!(pe instanceof ExplicitHistogram))
				ExceptionManager.throwRuntimeException("wrong configurator for " + pe.getClass() + " can only plot ExplicitHistogram");
		}

		/** bars are R's type "h" lines; the points style draws only the bar tops */
		@Override
		public String getCommand(PlotElement pe, boolean save) {
			checkPEtype(pe);
			ExplicitHistogram h = (ExplicitHistogram) pe;
			if (h.getX().size() == 0)
				return "";
			// lend=1 gives butt line ends, so bars end flat at their height rather than rounded.
			String options = getOptions(h) + ", type=\"" + (h.style == Line.STYLE.POINTS ? "p" : "h") + "\", lend=1";
			if (!save)
				return "lines(" + Rsession.c(h.getX()) + ", " + Rsession.c(h.getY()) + options + ")";
			String assignment = "";
			// Only the first saved command assigns the variables; later ones reuse the names.
			if (!h.saved) {
				assignment = h.getXname() + "<-" + Rsession.c(h.getX()) + ";\n" + h.getYname() + "<-" + Rsession.c(h.getY()) + ";\n";
				h.saved = true;
			}
			return assignment + "lines(" + h.getXname() + ", " + h.getYname() + options + ");";
		}

		@Override
		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean log) {
			checkPEtype(pe);
			return getMinAndMax(((ExplicitHistogram) pe).getX(), log);
		}

		/** bars start at 0 (at 1 on a log axis) */
		@Override
		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean log) {
			checkPEtype(pe);
			Pair<Double, Double> p = getMinAndMax(((ExplicitHistogram) pe).getY(), log);
			if (p == null)
				return null;
			// The lower end is pulled down to the bars' base. Heights 3..8 give (0, 8), a negative
			// minimum -2 stays (-2, 8), and on a log axis a smallest positive height of 0.5 gives
			// (0.5, 8).
			return new Pair<Double, Double>(log ? Math.min(1, p.getFirst()) : Math.min(0, p.getFirst()), p.getSecond());
		}
	}
}
