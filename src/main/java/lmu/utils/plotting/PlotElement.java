package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Shape;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Tuple;

/**
 * One drawable part of a plot (points, lines, bars ...). It keeps its data in the shared store of
 * its PlotConfiguration and registers itself there; an R configurator writes its R code.
 */
public abstract class PlotElement {
	/**
	 * Counter shared by all elements. It is changed only under the class lock.
	 */
	static int created = 0;

	String name;
	/** the element's name as R variable prefix, unique in the process */
	String unique_name;
	PlotConfiguration config;
	Vector<Color> color = new Vector<Color>();
	/** set once the element's data are assigned to R variables */
	boolean saved = false;
	boolean showInLegend = true;

	public PlotElement() {
		color.add(Color.black);
	}

	public void setName(String name) {
		this.name = name;
		synchronized (PlotElement.class) {
			created++;
			// Every call counts up, even a rename. Characters outside letters, digits, _ and . are
			// removed: the third name "my plot-1" gives "pe3_myplot1".
			unique_name = "pe" + created + (name == null ? "" : "_" + name.replaceAll("[^A-Za-z0-9_.]", ""));
		}
	}

	public String getName() {
		return name;
	}

	public void setConfig(PlotConfiguration config) {
		this.config = config;
		// The element is registered with a configuration only once.
		if (!config.elements.contains(this))
			config.addPlotElement(this);
	}

	public boolean showInLegend() {
		return showInLegend;
	}

	/** null keeps the current colour */
	public void setColor(Color c) {
		if (c == null)
			return;
		// A new vector is used rather than clearing, since the current one may be a caller's
		// vector stored by setColor(Vector).
		color = new Vector<Color>();
		color.add(c);
	}

	public void setColor(Vector<Color> colors) {
		// The vector is stored as given, not copied.
		if (colors != null)
			color = colors;
	}

	public Vector<Color> getColor() {
		return color;
	}

	/** a single R colour, or a c(...) of all colours if there are several */
	public String getColorString() {
		if (color.size() == 1)
			return PlotElementRConfigurator.RCOLOR.getRname(color.get(0));
		return getCollapsedColorString();
	}

	public String getCollapsedColorString() {
		StringBuilder sb = new StringBuilder("c(");
		for (int i = 0; i < color.size(); i++)
			sb.append(i == 0 ? "" : ", ").append(PlotElementRConfigurator.RCOLOR.getRname(color.get(i)));
		return sb.append(")").toString();
	}

	/** returns the new value, or the current one if the new one is null */
	protected static <T> T setOptionalParameter(T current, T value) {
		return value == null ? current : value;
	}

	public HashMap<String, PlotOption> getOptions() {
		HashMap<String, PlotOption> options = new HashMap<String, PlotOption>();
		options.put("name", new PlotOption("name", "setName", new ReflectedObject(null, "getName"), String.class));
		return options;
	}

	/** the values the getter gives for the objects, as doubles (null where it gives no number) */
	public static Vector<Double> getCoordinates(Iterator data, ReflectedObject ro) {
		Vector<Double> rv = new Vector<Double>();
		while (data.hasNext())
			rv.add(NumUtils.convertNumber(ro.get(data.next()), Double.class));
		return rv;
	}

	protected int setData(Iterator data, PlotConfiguration config, String uniqueName) {
		return config.addData(data, uniqueName);
	}

	/** the data objects whose plotted coordinates lie in the selection (plot coordinates) */
	public abstract Collection<Object> getDataAt(Shape selection);

	public abstract Collection<Object> getData();

	public abstract Collection<Tuple<Object>> getDataWithCoordinates();

	/** an option of the element: its setter and getter are called by name */
	public static class PlotOption {
		String name;
		String setter;
		ReflectedObject getter;
		Class clazz;

		public PlotOption(String name, String setter, ReflectedObject getter, Class clazz) {
			this.name = name;
			this.setter = setter;
			this.getter = getter;
			this.clazz = clazz;
		}

		public ReflectedObject getGetter() {
			return getter;
		}
	}

	/** writes the R code of one kind of element */
	public static abstract class PlotElementRConfigurator {

		public abstract String getCommand(PlotElement pe, boolean save);

		/** the x range the element needs, or null if it does not constrain the x axis */
		public abstract Pair<Double, Double> getXplotRange(PlotElement pe, boolean log);

		public abstract Pair<Double, Double> getYplotRange(PlotElement pe, boolean log);

		/** fills the slots index.. of the legend parameter arrays */
		public abstract void configureLegend(PlotElement pe, int index, HashMap<String, String[]> parameter2settings, int numbElements);

		public abstract int numberOfLegendElements(PlotElement pe);

		public void addLegendName(PlotElement pe, Collection<String> legendNames) {
			// One name per legend element. A null name becomes empty.
			for (int i = 0; i < numberOfLegendElements(pe); i++)
				legendNames.add(pe.getName() == null ? "" : pe.getName());
		}

		/** the array of a legend parameter, created with the default in every slot if not there yet */
		public static String[] getSetting(String parameter, String def, HashMap<String, String[]> parameter2settings, int numbElements) {
			String[] setting = parameter2settings.get(parameter);
			if (setting == null) {
				// Created with all numbElements slots and stored, so later elements fill their own
				// slots of the same array.
				setting = new String[numbElements];
				for (int i = 0; i < numbElements; i++)
					setting[i] = def;
				parameter2settings.put(parameter, setting);
			}
			return setting;
		}

		/** min and max of the finite values (only the positive ones on a log axis), null if none */
		public static Pair<Double, Double> getMinAndMax(Vector<Double> values, boolean log) {
			Double min = null, max = null;
			for (Double d : values) {
				// Null, NaN and infinite values are skipped; on a log axis values of 0 or less are
				// skipped too.
				if (d == null || !Double.isFinite(d) || (log && d <= 0))
					continue;
				if (min == null || d < min)
					min = d;
				if (max == null || d > max)
					max = d;
			}
			return min == null ? null : new Pair<Double, Double>(min, max);
		}

		public static Pair<Double, Double> getMinAndMaxDataFrame(Vector<Vector<Double>> df) {
			// Columns without finite values are ignored. The result is null if no column has any.
			Pair<Double, Double> rv = null;
			for (Vector<Double> column : df) {
				Pair<Double, Double> p = getMinAndMax(column, false);
				if (p == null)
					continue;
				if (rv == null)
					rv = p;
				else
					rv = new Pair<Double, Double>(Math.min(rv.getFirst(), p.getFirst()), Math.max(rv.getSecond(), p.getSecond()));
			}
			return rv;
		}

		static double value(Object o) {
			Double d = NumUtils.convertNumber(o, Double.class);
			// Non-numbers become NaN, which getMinAndMax skips.
			return d == null ? Double.NaN : d;
		}

		/**
		 * The matrix is indexed [column][row]; rows and cols are one-based R indices, null for all.
		 */
		static Vector<Double> getValues(Object[][] matrix, int[] rows, int[] cols) {
			Vector<Double> rv = new Vector<Double>();
			int ncol = matrix.length;
			for (int ci = 0; ci < (cols == null ? ncol : cols.length); ci++) {
				// One-based R index to zero-based.
				int c = cols == null ? ci : cols[ci] - 1;
				// Columns may differ in length.
				int nrow = matrix[c].length;
				for (int ri = 0; ri < (rows == null ? nrow : rows.length); ri++)
					rv.add(value(matrix[c][rows == null ? ri : rows[ri] - 1]));
			}
			return rv;
		}

		public static double getMax(Object[][] matrix, int[] rows, int[] cols) {
			Pair<Double, Double> p = getMinAndMax(getValues(matrix, rows, cols), false);
			// 0 when no value is finite.
			return p == null ? 0 : p.getSecond();
		}

		/** with log only positive values count */
		public static double getMin(Object[][] matrix, int[] rows, int[] cols, boolean log) {
			Pair<Double, Double> p = getMinAndMax(getValues(matrix, rows, cols), log);
			return p == null ? 0 : p.getFirst();
		}

		/** the sum of each selected column (one-based) over all rows */
		public static double[] getColSums(Object[][] matrix, int[] cols) {
			double[] sums = new double[cols.length];
			for (int i = 0; i < cols.length; i++)
				for (Object o : matrix[cols[i] - 1])
					sums[i] += Double.isNaN(value(o)) ? 0 : value(o);
			return sums;
		}

		/** the sum of each selected row (one-based) over all columns */
		public static double[] getRowSums(Object[][] matrix, int[] rows) {
			double[] sums = new double[rows.length];
			for (int i = 0; i < rows.length; i++)
				for (Object[] column : matrix)
					sums[i] += Double.isNaN(value(column[rows[i] - 1])) ? 0 : value(column[rows[i] - 1]);
			return sums;
		}

		/** R colours */
		public static class RCOLOR {
			/** the colour as a quoted R colour: #RRGGBB, or #RRGGBBAA if transparent */
			public static String getRname(Color c) {
				// Example: Color(255, 0, 0) gives "#FF0000", and with alpha 128 "#FF000080". The
				// quotes let the result go straight into R code.
				String hex = String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
				if (c.getAlpha() < 255)
					hex += String.format("%02X", c.getAlpha());
				return "\"" + hex + "\"";
			}
		}
	}
}
