/*
 * Draws one or more boxes from numeric columns through an R boxplot() call. Each constructor
 * registers the source objects and the per-box columns ("df") in the PlotConfiguration's shared
 * data store and keeps only their indices, so getDf and getData read back from config. boxOrder
 * holds 1-based indices into those columns that both select and order the boxes, and it is used
 * for drawing, x positions and selection lookup alike. RBoxplotConfigurator assigns the columns to
 * an R list once per save cycle, then emits the boxplot call with names, colors, optional
 * positions, axis and label settings.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Shape;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.CollectionIterator;
import lmu.utils.ExceptionManager;
import lmu.utils.NumUtils;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Rplot;
import lmu.utils.Rsession;
import lmu.utils.StringUtils;
import lmu.utils.Tuple;

public class Boxplot extends PlotElement {

	/**
	 * Index of the source objects in config's data store.
	 */
	int ind_data;
	/**
	 * Index of the list of per-box double columns in config's data store.
	 */
	int ind_df;
	Vector<String> colnames;
	Vector<String> rownames = null;
	Vector<Color> colors = new Vector<Color>();
	/**
	 * Optional x coordinate per box; null places boxes at 1, 2, ... in drawing order.
	 */
	Vector<Double> x_positions = null;
	/**
	 * 1-based column indices as R expects; e.g. {3, 1} draws only the third and first column, in
	 * that order.
	 */
	int[] boxOrder;
	/**
	 * The inverse of the first-element flag: true makes R draw onto the existing plot.
	 */
	boolean add = true;
	boolean axes = true;
	/**
	 * Its id is passed to R as las.
	 */
	PlotConfiguration.LABEL_ROTATION rot = PlotConfiguration.LABEL_ROTATION.PARALLEL_TO_AXIS;

	public Boxplot(String name, PlotConfiguration config, Vector data, Vector<String> colnames, Vector... columnData) {
		setName(name);
		super.setConfig(config);
		// Only this constructor form clears the configuration's x axis.
		config.xAxis = null;
		ind_data = config.addData(data, getDataName());
		this.colnames = colnames;
		Collection<Vector<Double>> df = new Vector<Vector<Double>>();
		for (Vector column : columnData)
			df.add(NumUtils.toDoubles(column));
		ind_df = config.addData(df, getDfName());
		// Must follow registering df, since it reads the column count back from config.
		initBoxOrder();
		// Default single white fill.
		colors.add(Color.white);
	}

	public Boxplot(String name, PlotConfiguration config, Vector data, Vector<String> colnames, Vector<Color> colors, int[] boxOrder,
			Boolean firstElement, Vector<Double> xpositions, Vector... columnData) {
		this(name, config, data, colnames, columnData);
		setParameter(colors, boxOrder, firstElement, xpositions);
	}

	public Boxplot(String name, PlotConfiguration config, Vector data, Vector<String> colnames, ReflectedObject... getters) {
		setName(name);
		super.setConfig(config);
		ind_data = config.addData(data, getDataName());
		this.colnames = colnames;
		Collection<Vector<Double>> df = new Vector<Vector<Double>>();
		for (ReflectedObject getter : getters)
			df.add(getCoordinates(data.iterator(), getter));
		ind_df = config.addData(df, getDfName());
		initBoxOrder();
		colors.add(Color.white);
	}

	public Boxplot(String name, PlotConfiguration config, Vector data, Vector<String> colnames, Vector<Color> colors, int[] boxOrder,
			Boolean firstElement, Vector<Double> xpositions, ReflectedObject... getters) {
		this(name, config, data, colnames, getters);
		setParameter(colors, boxOrder, firstElement, xpositions);
	}

	public Boxplot(String name, PlotConfiguration config, Iterator data, Collection<String> colnames, ReflectedObject... getters) {
		setName(name);
		super.setConfig(config);
		// The iterator is stored first and columns are then read back from the stored data via
		// getData, as an iterator can be walked only once.
		ind_data = setData(data, config, getDataName());
		this.colnames = colnames == null ? null : new Vector<String>(colnames);
		Collection<Vector<Double>> df = new Vector<Vector<Double>>();
		for (ReflectedObject getter : getters)
			df.add(getCoordinates(getData().iterator(), getter));
		ind_df = config.addData(df, getDfName());
		initBoxOrder();
		colors.add(Color.white);
	}

	public Boxplot(String name, PlotConfiguration config, Iterator data, Collection<String> colnames, Vector<Color> colors, int[] boxOrder,
			Boolean firstElement, Vector<Double> xpositions, ReflectedObject... getters) {
		this(name, config, data, colnames, getters);
		setParameter(colors, boxOrder, firstElement, xpositions);
	}

	public Boxplot(String name, PlotConfiguration config, Object[] data, Collection<String> colnames, ReflectedObject... getters) {
		this(name, config, new CollectionIterator(data), colnames, getters);
	}

	public Boxplot(String name, PlotConfiguration config, Object[] data, Collection<String> colnames, Vector<Color> colors, int[] boxOrder,
			Boolean firstElement, Vector<Double> xpositions, ReflectedObject... getters) {
		this(name, config, data, colnames, getters);
		setParameter(colors, boxOrder, firstElement, xpositions);
	}

	public Boxplot(String name, PlotConfiguration config, Vector data, Vector<Vector> listOfLists, Vector<String> colnames) {
		setName(name);
		super.setConfig(config);
		ind_data = config.addData(data, getDataName());
		this.colnames = colnames;
		Collection<Vector<Double>> listOfListsDouble = new Vector<Vector<Double>>();
		for (Vector l : listOfLists)
			listOfListsDouble.add(NumUtils.toDoubles(l));
		ind_df = config.addData(listOfListsDouble, getDfName());
		initBoxOrder();
		colors.add(Color.white);
	}

	public Boxplot(String name, PlotConfiguration config, Vector data, Vector<Vector> listOfLists, Vector<String> colnames,
			Vector<Color> colors, int[] boxOrder, Boolean firstElement, Vector<Double> xpositions) {
		this(name, config, data, listOfLists, colnames);
		setParameter(colors, boxOrder, firstElement, xpositions);
	}

	public Boxplot(String name, PlotConfiguration config, Collection<Pair<Vector, Vector<ReflectedObject>>> dataAndGetters,
			Vector<String> colnames) {
		setName(name);
		super.setConfig(config);
		this.colnames = colnames;
		Iterator<Pair<Vector, Vector<ReflectedObject>>> it = dataAndGetters.iterator();
		Vector data = new Vector();
		Collection<Vector<Double>> df = new Vector<Vector<Double>>();
		while (it.hasNext()) {
			Pair<Vector, Vector<ReflectedObject>> p = it.next();
			// data becomes a vector of vectors, one per pair, while each getter of a pair adds its
			// own column; getDataAt uses this shape when the counts match.
			data.add(p.getFirst());
			Vector<ReflectedObject> getters = p.getSecond();
			for (ReflectedObject getter : getters) {
				df.add(getCoordinates(p.getFirst().iterator(), getter));
			}
		}
		ind_data = config.addData(data, getDataName());
		ind_df = config.addData(df, getDfName());
		initBoxOrder();
		colors.add(Color.white);
	}

	public Boxplot(String name, PlotConfiguration config, Collection<Pair<Vector, Vector<ReflectedObject>>> dataAndGetters,
			Vector<String> colnames, Vector<Color> colors, int[] boxOrder, Boolean firstElement, Vector<Double> xpositions) {
		this(name, config, dataAndGetters, colnames);
		setParameter(colors, boxOrder, firstElement, xpositions);
	}

	public void setAxes(boolean use_axes) {
		axes = use_axes;
	}

	public void setParameter(Vector<Color> colors, int[] boxOrder, Boolean firstElement, Vector<Double> xpositions) {
		this.colors.add(Color.white);
		this.colors = (Vector) setOptionalParameter(this.colors, colors);
		// firstElement is flipped into add; null keeps the current value.
		this.add = setOptionalParameter(this.add, (firstElement == null) ? null : !firstElement);
		// Replaced even with null, which returns the boxes to the default positions.
		x_positions = xpositions;
		// A null order rebuilds the default 1..n over all columns.
		if (boxOrder == null)
			initBoxOrder();
		else
			this.boxOrder = boxOrder;
	}

	public Boxplot setColnames(Vector<String> names) {
		colnames = names;
		return this;
	}

	public void setXpos(Vector<Double> xpos) {
		x_positions = xpos;
	}

	/**
	 * automatically adjust the size of the margin using heuristics
	 */
	public void autoAdjustBottomMargin(PlotConfiguration conf) {
		autoAdjustBottomMargin(conf, 1.05);
	}
	
	public void autoAdjustBottomMargin(PlotConfiguration conf, double factor) {
		// Only perpendicular labels get a computed margin; other rotations leave conf untouched.
		if (rot != PlotConfiguration.LABEL_ROTATION.PERPENDICULAR_TO_AXIS)
			return;
		// Label width scaled by factor and capped at 25 margin units, e.g. a width of 10 with the
		// default 1.05 gives a margin of 10.5.
		double width = Math.min(25, Rplot.RPlotConfiguration.getLabelWidthInMarginUnits(conf, colnames) * factor);
		conf.setBottomMargin(width);
	}

	@Override
	public HashMap<String, PlotOption> getOptions() {
		HashMap<String, PlotOption> options = new HashMap<String, PlotOption>();
		options.put("box order", new PlotOption("box order", "setBoxOrder", new ReflectedObject(null, "getBoxOrderString"), String.class));
		options.put("first element", new PlotOption("first element", "setFirstElement", new ReflectedObject(null, "isFirstElement"),
				Boolean.class));
		return options;
	}

	public void setBoxOrder(String order) {
		// Splits on commas with any surrounding spaces, so "3, 1,2" becomes {3, 1, 2}; a part that
		// is not an integer throws NumberFormatException.
		String[] ordered = order.split(" *, *");
		boxOrder = new int[ordered.length];
		for (int i = 0; i < ordered.length; i++)
			boxOrder[i] = Integer.parseInt(ordered[i]);
	}

	public void setLabelRotation(PlotConfiguration.LABEL_ROTATION rot) {
		this.rot = rot;
	}

	public String getDataName() {
		// Key of the source objects in config's data store.
		return unique_name + ".data";
	}

	public String getDfName() {
		// Key of the columns in config and also the name of the R list variable the configurator
		// assigns and removes.
		return unique_name + ".df";
	}

	private void initBoxOrder() {
		// Default order is 1..n over every column, e.g. {1, 2, 3} for three columns.
		boxOrder = new int[getDf().size()];
		for (int i = 0; i < boxOrder.length; i++)
			boxOrder[i] = i + 1;
	}

	public Vector<Color> getColors() {
		return colors;
	}

	public void setColors(Vector<Color> colors) {
		this.colors = colors;
	}

	public void setColors(Color... colors) {
		this.colors = new Vector<Color>();
		for (Color c : colors)
			this.colors.add(c);

	}

	public int[] getBoxOrder() {
		return boxOrder;
	}

	public String getBoxOrderString() {
		// Joined with ", ", the form setBoxOrder(String) parses back.
		return StringUtils.join(", ", boxOrder);
	}

	public void setBoxOrder(int[] boxOrder) {
		this.boxOrder = boxOrder;
	}

	public boolean isFirstElement() {
		// Derived from add, so there is no separate stored flag.
		return !add;
	}

	public void setFirstElement(Boolean firstElement) {
		if (firstElement != null)
			add = !firstElement;
	}

	public Vector<Vector<Double>> getDf() {
		return (Vector) config.getData(ind_df);
	}

	public void setDf(Vector<Vector<Double>> df) {
		config.setData(df, ind_df);
	}

	@Override
	public Vector getData() {
		return (Vector) config.getData(ind_data);
	}

	@Override
	public Collection<Tuple<Object>> getDataWithCoordinates() {
		Vector<Tuple<Object>> tuples = new Vector<Tuple<Object>>();
		Vector<Object> data = getData();
		Vector<Vector<Double>> df = getDf();
		// rows is the longest column length; e.g. columns of 3 and 5 values give 5 tuples, with
		// the first column's values missing from the last two.
		int rows = 0;
		for (Vector<Double> box : df)
			rows = Math.max(rows, box.size());
		for (int i = 0; i < rows; i++) {
			// One tuple per object: the object, then its value in each box (null where a box is
			// shorter than the longest).
			Object obj = data == null ? "null" : data.get(i);
			Tuple t = new Tuple(df.size() + 1);
			t.set(0, obj);
			for (int c = 0; c < df.size(); c++)
				if (i < df.get(c).size())
					t.set(c + 1, df.get(c).get(i));
			tuples.add(t);
		}
		return tuples;
	}

	public void setData(Vector data) {
		config.setData(data, ind_data);
	}

	@Override
	public Collection<Object> getDataAt(Shape selection) {
		Vector<Vector<Double>> df = getDf();
		Vector data = getData();
		Vector result = new Vector<Object>();
		System.out.println("df has " + df.size() + " columns");
		// Boxes are hit-tested at x = 1, 2, ... in boxOrder sequence, and each 1-based index c is
		// shifted by one to read its column.
		int x = 1;
		for (int c : boxOrder) {
			System.out.println("getting index " + c);
			for (int i = 0; i < df.get(c - 1).size(); i++) {
				Double yValue = df.get(c - 1).get(i);
				if (yValue != null && selection.contains(x, yValue.doubleValue())) {
					System.out.println(data == null ? "null" : data.get(c - 1).getClass().getName());
					// without data as in getDataWithCoordinates; one data vector per box: pick the element
					// of this box, otherwise index the flat data
					if (data == null)
						result.add("null");
					else if (data.get(c - 1) instanceof Vector && data.size() == df.size()
							&& ((Vector) data.get(c - 1)).size() == df.get(c - 1).size())
						result.add(((Vector) data.get(c - 1)).get(i));
					else
						result.add(data.get(i));
				}
			}
			x++;
		}
		return result;

	}

	public static Vector<String> make_unique(Vector<String> names) {
		// Appends each name's position, e.g. ["a", "a", "b"] becomes ["a0", "a1", "b2"], so R list
		// names stay distinct even when labels repeat.
		Vector<String> u_names = new Vector<String>();
		int i = 0;
		for (String n : names) {
			u_names.add(n + i);
			i++;
		}
		return u_names;
	}

	public static class RBoxplotConfigurator extends PlotElement.PlotElementRConfigurator {

		public void checkPlotElement(PlotElement pe) {
			if (!(pe instanceof Boxplot))
				ExceptionManager.throwRuntimeException("wrong configurator for " + pe.getClass() + " can only plot Boxplot");
		}

		@Override
		public String getCommand(PlotElement pe, boolean save) {
			checkPlotElement(pe);
			Boxplot box = (Boxplot) pe;
			String var = box.getDfName();
			String command = "";
			String assignment = "";
			// The column list is assigned to its R variable once; saved suppresses the assignment
			// in later commands until it is cleared below.
			if (!box.saved) {
				assignment = Rsession.getAssignListOfListCommand(var, box.getDf(), Boxplot.make_unique(box.colnames));
				box.saved = true;
			}

			// Subsetting the list with the order vector selects and orders the boxes, and the same
			// vector indexes names and positions, so all three stay aligned.
			var += "[" + Rsession.c(CollectionIterator.getIterator(box.boxOrder)) + "]";
			String order = Rsession.c(CollectionIterator.getIterator(box.boxOrder));
			command = assignment + "boxplot(" + var + ", names=" + Rsession.cString(box.colnames) + "[" + order + "], ";
			command += "col=c(";
			StringBuffer colorAssignment = new StringBuffer();
			// Colors are joined in stored order; R recycles them when there are fewer colors than
			// boxes.
			for (Color c : box.colors) {
				if (colorAssignment.length() > 0)
					colorAssignment.append(", ");
				colorAssignment.append(RCOLOR.getRname(c));
			}
			command += colorAssignment.toString() + ")";

			if (box.x_positions != null) {
				// Positions may be given per column, then reordered like the names, or per drawn
				// box, then used as given; e.g. with 3 columns and order {3, 1}, 3 positions are
				// indexed by the order while 2 positions are used directly. Any other count fails.
				if (box.x_positions.size() != box.colnames.size() && box.x_positions.size() != box.boxOrder.length)
					ExceptionManager.throwRuntimeException("number of given positions of boxes does not correspond to the number of boxes");
				if (box.x_positions.size() == box.colnames.size())
					command += ", at=" + Rsession.c(box.x_positions) + "[" + order + "]";
				else
					command += ", at=" + Rsession.c(box.x_positions);
			}

			command += ", add=" + Rsession.getRbool(box.add) + ", las=" + box.rot.id + ", axes=" + Rsession.getRbool(box.axes) + ");\n";

			// Without saving, the R variable is removed right after drawing and saved is reset, so
			// the next command assigns it again.
			if (!save) {
				command += "rm(" + box.getDfName() + ");\n";
				box.saved = false;
			}
			return command;
		}

		@Override
		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean log) {
			checkPlotElement(pe);
			Boxplot box = (Boxplot) pe;
			// Default boxes sit at 1..n with n the column count, so half a box is padded on each
			// side, e.g. 3 columns give 0.5 to 3.5.
			if (box.x_positions == null)
				return new Pair<Double, Double>(0.5, box.getDf().size() + 0.5);
			// With positions, half a unit is added beyond the smallest and largest position.
			return Pair.create(NumUtils.min(box.x_positions) - 0.5, 0.5 + NumUtils.max(box.x_positions));
		}

		@Override
		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean log) {
			checkPlotElement(pe);
			Boxplot box = (Boxplot) pe;
			return getMinAndMaxDataFrame(box.getDf());
		}

		@Override
		public void configureLegend(PlotElement pe, final int index, HashMap<String, String[]> parameter2settings, int numbElements) {
			checkPlotElement(pe);
			Boxplot box = (Boxplot) pe;
			String[] colorSetting = getSetting("col", "0", parameter2settings, numbElements);
			String[] bgColSettings = getSetting("pt.bg", "0", parameter2settings, numbElements);
			String[] pchSettings = getSetting("pch", "-1", parameter2settings, numbElements);
			// Fills consecutive slots from index, one per color, matching numberOfLegendElements;
			// each is a square symbol (pch 22) filled with that color.
			for (int i = 0; i < box.colors.size(); i++) {
				colorSetting[index + i] = "1";
				bgColSettings[index + i] = RCOLOR.getRname(box.colors.get(i));
				pchSettings[index + i] = "22";
			}
		}

		@Override
		public int numberOfLegendElements(PlotElement pe) {
			checkPlotElement(pe);
			Boxplot box = (Boxplot) pe;
			return box.colors.size();
		}

		@Override
		public void addLegendName(PlotElement pe, Collection<String> legendNames) {
			checkPlotElement(pe);
			legendNames.add(pe.getName());

		}

	}

}
