/*
 * Represents a set of x/y points with a marker style, a size and optional vertical error bars, and
 * produces the R commands that draw them. Constructors hand data and coordinates to
 * CoordinatePlotElement, and the variants that take color, style and size pass them on through
 * setParameter. The nested RPointConfigurator maps each STYLE to an R pch code and builds a
 * points() call, either referring to named R variables or inlining the vectors, plus an arrows()
 * call when errors are set. It also reports axis ranges from the coordinates and fills one legend
 * slot with color, pch and size. The static create helpers turn collections of numeric pairs, or
 * of objects plus two number getters, into Points with no attached data objects.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.FRuntimeException;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Rsession;
import lmu.utils.UPair;

public class Points extends CoordinatePlotElement {
	public static enum STYLE {
		CIRCLE, BOX, TRIANGLE, CROSS, X, FILLEDCIRCLE, FILLEDBOX, FILLEDTRIANGLE
	}

	;
	/**
	 * Defaults are an open circle at size 1.0 when no style or size is given.
	 */
	STYLE style = Points.STYLE.CIRCLE;
	double size = 1.0;
	/**
	 * First vector holds means and second holds standard deviations, as getCommand uses them; null
	 * means no error bars are drawn.
	 */
	UPair<Vector<Double>> errors = null;

	public Points(String name, PlotConfiguration config, Vector x, Vector y, Vector data) {
		super(name, config, data, x, y);
	}

	public Points(String name, PlotConfiguration config, Vector x, Vector y, Vector data, Color color, STYLE style, Double size) {
		this(name, config, x, y, data);
		setParameter(color, style, size);
	}

	public Points(String name, PlotConfiguration config, Iterator data, Iterator x, Iterator y) {
		super(name, config, data, x, y);
	}

	public Points(String name, PlotConfiguration config, Iterator data, Iterator x, Iterator y, Color color, STYLE style, Double size) {
		this(name, config, data, x, y);
		setParameter(color, style, size);
	}

	public Points(String name, PlotConfiguration config, Collection data, ReflectedObject x, ReflectedObject y) {
		super(name, config, data, x, y);
	}

	public Points(String name, PlotConfiguration config, Collection data, ReflectedObject x, ReflectedObject y, Color color, STYLE style,
			Double size) {
		this(name, config, data, x, y);
		setParameter(color, style, size);
	}

	public Points(String name, PlotConfiguration config, String dataUniqueName, String xUniqueName, String yUniqueName) {
		super(name, config, dataUniqueName, xUniqueName, yUniqueName);
	}

	public Points(String name, PlotConfiguration config, String dataUniqueName, String xUniqueName, String yUniqueName, Color color,
			STYLE style, Double size) {
		this(name, config, dataUniqueName, xUniqueName, yUniqueName);
		setParameter(color, style, size);
	}

	public void setErrors(UPair<Vector<Double>> errors) {
		// Accepts the pair only when the means vector has one entry per point, for example 5
		// points with 4 means throws and leaves errors unchanged.
		if (errors.getFirst().size() == getX().size())
			this.errors = errors;
		else
			throw new FRuntimeException("Number of mean-SD pairs (%d) has to be equal to the number of points (%d)!", errors.getFirst().size(),
					getX().size());

	}

	public UPair<Vector<Double>> getErrors() {
		return this.errors;
	}

	/**
	 * Style and size go through setOptionalParameter, which receives both the current and the new
	 * value.
	 */
	public void setParameter(Color color, STYLE style, Double size) {
		setColor(color);
		this.style = setOptionalParameter(this.style, style);
		this.size = setOptionalParameter(this.size, size);
	}

	public HashMap<String, PlotOption> getOptions() {
		HashMap<String, PlotOption> options = new HashMap<String, PlotOption>();
		options.putAll(super.getOptions());
		// Superclass options are copied first, so these "style" and "size" entries replace any of
		// the same name; each names its setter and a reflected getter so the value can be read and
		// written by name.
		options.put("style", new PlotOption("style", "setStyle", new ReflectedObject(null, "getStyle"), style.getClass()));
		options.put("size", new PlotOption("size", "setSize", new ReflectedObject(null, "getSize"), Double.class));
		return options;
	}

	public STYLE getStyle() {
		return style;
	}

	public Points setStyle(STYLE style) {
		this.style = style;
		return this;
	}

	public double getSize() {
		return size;
	}

	/**
	 * A null size leaves the current size unchanged.
	 */
	public void setSize(Double size) {
		if (size != null)
			this.size = size;
	}

	public static class RPointConfigurator extends PlotElementRConfigurator {
		/**
		 * Every STYLE constant has an entry here, so lookups in getCommand and configureLegend
		 * always find a pch value for R.
		 */
		public static HashMap<STYLE, String> style2pch = new HashMap<STYLE, String>();

		static {
			style2pch.put(STYLE.CIRCLE, "1");
			style2pch.put(STYLE.BOX, "0");
			style2pch.put(STYLE.TRIANGLE, "2");
			style2pch.put(STYLE.CROSS, "3");
			style2pch.put(STYLE.X, "4");
			style2pch.put(STYLE.FILLEDCIRCLE, "16");
			style2pch.put(STYLE.FILLEDBOX, "15");
			style2pch.put(STYLE.FILLEDTRIANGLE, "17");
		}

		public RPointConfigurator() {
		}

		public void checkPEtype(PlotElement pe) {
			if (!(pe instanceof Points))
				ExceptionManager.throwRuntimeException("wrong configurator for " + pe.getClass() + " can only plot Points");
		}

		public String getCommand(PlotElement pe, boolean save) {
			checkPEtype(pe);
			Points points = (Points) pe;
			// For example, style CROSS and size 1.5 give ", col=<color>, pch=3, cex=1.5".
			String options = ", col=" + points.getColorString() + ", pch=" + style2pch.get(points.style) + ", cex=" + points.size;
			// An element with no points yields an empty command.
			if (points.getX().size() == 0)
				return "";
			// With save set, the command refers to named R variables, and assigns them only when
			// the element is not yet saved.
			if (save) {
				String assignment = "";
				if (!points.saved)
					assignment = points.getXname() + "<-" + Rsession.c(points.getX()) + ";\n" + points.getYname() + "<-"
							+ Rsession.c(points.getY()) + ";";
				// Means and SDs are written to the fixed R names means and sds, which the arrows
				// call below reads.
				if (points.errors != null)
					assignment += "means <- " + Rsession.c(points.errors.getFirst())
							+ ";\nsds <- " + Rsession.c(points.errors.getSecond())
							+ ";\n";
				String tmp = assignment + "points(" + points.getXname() + ", " + points.getYname() + options + ");\n";
				if (points.errors != null)
					tmp += "arrows(" + points.getXname()
							+ ", means-sds, "
							+ points.getXname() + ", means+sds, length=0.05, angle=90, code=3)";
				return tmp;
			} else {
				// Without save, every vector is inlined as a literal, so no R variables are
				// created.
				String tmp = "points(" + Rsession.c(points.getX()) + ", " + Rsession.c(points.getY()) + options + ")";
				if (points.errors != null) 
					tmp += "\narrows(" + Rsession.c(points.getX()) + ", "
							+ Rsession.c(points.errors.getFirst())
							+ " - " + Rsession.c(points.errors.getSecond()) + ", "
							+ Rsession.c(points.getX()) + ", "
							+ Rsession.c(points.errors.getFirst())
							+ " + " + Rsession.c(points.errors.getSecond()) + ", length=0.05, angle=90, code=3)";
				return tmp;
			}
		}

		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean log) {
			checkPEtype(pe);
			Points points = (Points) pe;
			// The x range comes from getMinAndMax over the x values, with the log flag passed
			// through.
			return getMinAndMax(points.getX(), log);
		}

		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean log) {
			checkPEtype(pe);
			Points points = (Points) pe;
			return getMinAndMax(points.getY(), log);
		}

		public void configureLegend(PlotElement pe, int index, HashMap<String, String[]> parameter2settings, int numbElements) {
			checkPEtype(pe);
			Points point = (Points) pe;
			// Each legend parameter has one array with a slot per legend element, filled with the
			// given default; this element writes only its own index, and its color is taken from
			// the first entry of color.
			String[] colorSetting = getSetting("col", "0", parameter2settings, numbElements);
			colorSetting[index] = RCOLOR.getRname(point.color.firstElement());
			String[] pchSetting = getSetting("pch", "-1", parameter2settings, numbElements);
			pchSetting[index] = style2pch.get(point.style);
			String[] sizeSetting = getSetting("pt.cex", "1", parameter2settings, numbElements);
			// The point size goes to pt.cex so the legend symbol matches the plotted size.
			sizeSetting[index] = point.size + "";
		}

		public int numberOfLegendElements(PlotElement pe) {
			// Each Points element contributes exactly one legend entry.
			return 1;
		}
	}

	public static <A extends Number,B extends Number> Points create(String name, PlotConfiguration cfg, Collection<Pair<A, B>> c) {
		// First components become x and second components become y, and null is passed for the
		// data objects.
		return new Points(name, cfg, ObjectGetter.map(c, u -> u.getFirst().doubleValue()), ObjectGetter.map(c, u -> u.getSecond().doubleValue()), null);
	}
	
	public static <A extends Number,B extends Number, C> Points create(String name, PlotConfiguration cfg, Collection<C> c, NumUtils.NumberGetter<C,A> ng1, NumUtils.NumberGetter<C,B> ng2) {
		// The first getter supplies x and the second supplies y for each element of c.
		return new Points(name, cfg, ObjectGetter.map(c, o -> ng1.get(o).doubleValue()), ObjectGetter.map(c, o -> ng2.get(o).doubleValue()), null);
	}
	
	public static <A extends Number> Points createU(String name, PlotConfiguration cfg, Collection<UPair<A>> c) {
		// Same as create for pairs, but both components share one number type.
		return new Points(name, cfg, ObjectGetter.map(c, u -> u.getFirst().doubleValue()), ObjectGetter.map(c, u -> u.getSecond().doubleValue()), null);
	}

}
