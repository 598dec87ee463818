/*
 * A line that connects points in their stored order, drawn with R lines(). The style chooses
 * between a line and bare points, and RLineConfigurator maps each style to an R line type. With
 * save, the coordinates are assigned once to R variables named by getXname and getYname, the saved
 * flag preventing a second assignment; otherwise they are written inline as c(...) vectors. Plot
 * ranges are the min/max of finite coordinates.
 */
package lmu.utils.plotting;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Rsession;

/**
 * A line through the given points, in the given order.
 */
public class Line extends CoordinatePlotElement implements LineObject {
	/**
	 * These styles are shared by all LineObject elements.
	 */
	public enum STYLE {
		CONTINUOUS, DASHED, POINTS
	}

	STYLE style = STYLE.CONTINUOUS;
	int width = 1;

	public Line(String name, PlotConfiguration config, Vector data, Vector x, Vector y) {
		super(name, config, data, x, y);
	}

	public static <A extends Number, B extends Number> Line create(String name, PlotConfiguration config, Vector<A> x, Vector<B> y) {
		return new Line(name, config, null, x, y);
	}

	public static <C, A extends Number, B extends Number> Line create(String name, PlotConfiguration config, Collection<C> data,
			NumUtils.NumberGetter<C, A> ng1, NumUtils.NumberGetter<C, B> ng2) {
		// The data objects are kept as data; each getter result is unboxed with doubleValue, so a
		// null result throws.
		return new Line(name, config, ObjectGetter.toVector(data), ObjectGetter.map(data, o -> ng1.get(o).doubleValue()),
				ObjectGetter.map(data, o -> ng2.get(o).doubleValue()));
	}

	@Override
	public STYLE getStyle() {
		return style;
	}

	@Override
	public LineObject setStyle(STYLE style) {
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

	public static class RLineConfigurator extends RLineObjectConfigurator {
		/** R's lty of each style; points are drawn without a line */
		public static HashMap<STYLE, Integer> style2lty = new HashMap<STYLE, Integer>();

		static {
			style2lty.put(STYLE.CONTINUOUS, 1);
			style2lty.put(STYLE.DASHED, 2);
			// In R, lty 0 is a blank line, so the points style draws no line.
			style2lty.put(STYLE.POINTS, 0);
		}

		public void checkPEtype(PlotElement pe) {
			if (!(pe instanceof Line))
				ExceptionManager.throwRuntimeException("wrong configurator for " + pe.getClass() + " can only plot Line");
		}

		@Override
		public String getCommand(PlotElement pe, boolean save) {
			checkPEtype(pe);
			Line line = (Line) pe;
			if (line.getX().size() == 0)
				return "";
			// The points style uses R type "p"; every other style uses "l".
			String options = getOptions(line) + ", type=\"" + (line.style == STYLE.POINTS ? "p" : "l") + "\"";
			if (!save)
				return "lines(" + Rsession.c(line.getX()) + ", " + Rsession.c(line.getY()) + options + ")";
			String assignment = "";
			// Only the first saved command assigns the variables; later ones reuse the names.
			if (!line.saved) {
				assignment = line.getXname() + "<-" + Rsession.c(line.getX()) + ";\n" + line.getYname() + "<-" + Rsession.c(line.getY()) + ";\n";
				line.saved = true;
			}
			return assignment + "lines(" + line.getXname() + ", " + line.getYname() + options + ");";
		}

		@Override
		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean log) {
			checkPEtype(pe);
			return getMinAndMax(((Line) pe).getX(), log);
		}

		@Override
		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean log) {
			checkPEtype(pe);
			// Null if no y value is finite, or positive on a log axis.
			return getMinAndMax(((Line) pe).getY(), log);
		}
	}
}
