/*
 * Describes straight lines over a whole R plot and turns them into abline calls through its
 * configurator. Vertical and horizontal positions are kept as lists, while the sloped line needs
 * both intercept and slope.
 */
package lmu.utils.plotting;

import java.awt.Shape;
import java.util.Collection;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Rsession;
import lmu.utils.Tuple;

/**
 * Straight lines over the whole plot: vertical lines at v, horizontal lines at h and the line
 * y = intercept + slope * x (R's abline).
 */
public class Abline extends PlotElement implements LineObject {
	Vector<Double> v, h;
	Double intercept, slope;
	Line.STYLE style = Line.STYLE.CONTINUOUS;
	int width = 1;

	public Abline(String name, PlotConfiguration config, Vector<Double> v, Vector<Double> h, Double intercept, Double slope) {
		setName(name);
		setConfig(config);
		// null becomes an empty vector, so getCommand and the range methods can test the size
		// without a null check
		this.v = v == null ? new Vector<Double>() : v;
		this.h = h == null ? new Vector<Double>() : h;
		this.intercept = intercept;
		this.slope = slope;
	}

	public Abline(String name, PlotConfiguration config, Double v, Double h, Double intercept, Double slope) {
		// each single value is wrapped in a one-element vector, e.g. v = 3.0 gives one vertical
		// line at x = 3
		this(name, config, v == null ? null : ObjectGetter.toVector(v), h == null ? null : ObjectGetter.toVector(h), intercept, slope);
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

	/**
	 * lines carry no data items, so all three data getters return null
	 */
	@Override
	public Collection<Object> getDataAt(Shape selection) {
		return null;
	}

	@Override
	public Collection<Object> getData() {
		return null;
	}

	@Override
	public Collection<Tuple<Object>> getDataWithCoordinates() {
		return null;
	}

	public static class RAblineConfigurator extends RLineObjectConfigurator {

		public void checkPEtype(PlotElement pe) {
			// without this check a wrong element type would fail at the cast instead of with a
			// clear message
			if (!(pe instanceof Abline))
				ExceptionManager.throwRuntimeException("wrong configurator for " + pe.getClass() + " can only plot Abline");
		}

		@Override
		public String getCommand(PlotElement pe, boolean save) {
			checkPEtype(pe);
			Abline ab = (Abline) pe;
			// the same line options are appended to every abline call
			String options = getOptions(ab);
			StringBuilder sb = new StringBuilder();
			// one call per kind of line, so the result may hold zero to three commands, each
			// ending in ";\n"
			if (ab.v.size() > 0)
				sb.append("abline(v=" + Rsession.c(ab.v) + options + ");\n");
			if (ab.h.size() > 0)
				sb.append("abline(h=" + Rsession.c(ab.h) + options + ");\n");
			// a sloped line needs both values; with only one of them set it is not drawn
			if (ab.intercept != null && ab.slope != null)
				sb.append("abline(a=" + ab.intercept + ", b=" + ab.slope + options + ");\n");
			return sb.toString();
		}

		/** vertical lines need their positions in the x range; the other lines fit any range */
		@Override
		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean log) {
			checkPEtype(pe);
			// only the v positions count here, e.g. v = [2, 7] gives the min and max of those two
			// values
			return getMinAndMax(((Abline) pe).v, log);
		}

		@Override
		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean log) {
			checkPEtype(pe);
			return getMinAndMax(((Abline) pe).h, log);
		}
	}
}
