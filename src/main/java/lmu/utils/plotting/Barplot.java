/*
 * Builds bar charts whose values are kept as a 2D matrix, plus an optional raw data vector, in a
 * PlotConfiguration's data store, and turns them into an R command that sources a barplot script.
 * Constructors and static factories turn pair collections, count vectors, category vectors or
 * getter-mapped collections into that matrix with column and row names. They then call
 * setParameter to settle grouping, stacking, log scale, bar order and colors. The matrix is
 * reached only through the index the store returned, so getMatrix and setMatrix work on the stored
 * entry. RBarplotConfigurator reads the same fields to emit the R call, the axis ranges and the
 * legend entries; barOrder and the color list are rebuilt when grouping changes, so their lengths
 * follow the matrix shape.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Shape;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.CollectionIterator;
import lmu.utils.ColorManager;
import lmu.utils.ExceptionManager;
import lmu.utils.LogConfig;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Rplot;
import lmu.utils.Rsession;
import lmu.utils.StringUtils;
import lmu.utils.Tuple;

/**
 * Holds the chart settings that RBarplotConfigurator reads; the value matrix itself lives in the
 * configuration and is looked up by ind_matrix.
 */
public class Barplot extends PlotElement
{
	/**
	 * Index of the raw data vector in the configuration's data store; it is set only by factories
	 * that receive a data vector.
	 */
	int ind_data;
	/**
	 * Index of the value matrix in the configuration's data store; getMatrix and setMatrix both go
	 * through it.
	 */
	int ind_matrix;
	
	/**
	 * Names for the matrix's first index; in the count-based builders, entry i labels values[i].
	 */
	public Vector<String> colnames = new Vector<>();
	public Vector<String> rownames = new Vector<>();
	/**
	 * Optional bar labels sent to R as names=; hideXLabels fills it with blanks.
	 */
	public Vector<String> groupNames = null;
	
	/**
	 * True gives one bar per matrix row (barOrder length) and one color per entry of the first
	 * row; false swaps both and transposes the matrix in R.
	 */
	boolean groupByFirst = true;
	/**
	 * 1-based positions of the bars to draw, in drawing order; its length is the bar count used by
	 * the axis ranges.
	 */
	int[] barOrder = null;
	boolean besides = false;
	Integer density = null;
	boolean noAxes = false;
	private boolean logY = false;
	PlotConfiguration.LABEL_ROTATION rot = PlotConfiguration.LABEL_ROTATION.PARALLEL_TO_AXIS;
	/**
	 * Bar widths sent as barwidth; when empty, none is sent and the x range assumes width 1.
	 */
	Vector<Double> width = new Vector<Double>();
	
	public Barplot(
			String name, 
			PlotConfiguration config,
			Collection<Pair<Pair<String,String>,Object>> col2row2value)
	{
		this(name,config,col2row2value,null);
	}
			
	public Barplot(
			String name, 
			PlotConfiguration config,
			Collection<Pair<Pair<String,String>,Object>> col2row2value,
			Object defaultValue)
	{
		super.setName(name);
		super.setConfig(config);
		ind_matrix = this.config.addData(Rsession.convertTo2DArray(col2row2value,colnames,rownames,defaultValue),getMatrixName());
		// With all nulls this derives bar order and colors from the stored matrix, so it must come
		// after addData.
		setParameter(null,null,null,null,(Color[])null);
	}
	
	
	
	public Barplot(String name, PlotConfiguration config, Vector counts, Vector<String> names)
	{
		this(name,config,counts,names,true);
	}
	
	public Barplot(String name, PlotConfiguration config, Vector counts, Vector<String> names, boolean is_general)
	{
		super.setName(name);
		super.setConfig(config);
		
		// Each count becomes its own one-cell row, so entry i lines up with names[i]. Example:
		// counts [4, 7] give [[4], [7]] under the single row name counts.
		Object[][] matrix = new Object[counts.size()][1];
		for (int i =0; i!=counts.size(); i++)
			matrix[i][0] = counts.get(i);
		ind_matrix = this.config.addData(matrix,getMatrixName());
		colnames = names;
		rownames.add("counts");
		setParameter(null,null,null,null,(Color[])null);
	}
	
	public Barplot(
			String name,
			PlotConfiguration config,
			Object[][] values,
			Vector<String> colnames,
			Vector<String> rownames)
	{
		super.setName(name);
		super.setConfig(config);
		ind_matrix = this.config.addData(values,getMatrixName());
		this.rownames = rownames;
		this.colnames = colnames;
		setParameter(null,null,null,null,(Color[])null);
	}
			
	public Barplot(
			String name, 
			PlotConfiguration config,
			Collection<Pair<Pair<String,String>,Object>> col2row2value,
			Boolean groupByFirst,
			Boolean besides,
			int[] barOrder,
			Boolean logY,
			Color... colors
			)
	{
		this(name,config,col2row2value);
		setParameter(groupByFirst, besides, barOrder, logY, colors);
	}
	
	/**
	 * Cross-tabulates two parallel category vectors: position i counts once toward the pair
	 * (categ1[i], categ2[i]), and null or empty entries count as NA. Example: categ1 [a, a, null]
	 * with categ2 [x, x, y] gives a_AND_x 2 and NA_AND_y 1. categ2 must be at least as long as
	 * categ1.
	 */
	public static Barplot createFromCategories(String name, PlotConfiguration config, Vector data, Vector categ1, Vector categ2)
	{
		HashMap<String,Integer> counts = new HashMap<>();
		for (int i=0;i<categ1.size();i++)
		{
			Object o1 = categ1.get(i);
			if (o1 == null || o1.toString().equals(""))
			{
				o1 = "NA";
			}
			Object o2 = categ2.get(i);
			if (o2 == null || o2.toString().equals(""))
			{
				o2 = "NA";
			}
			// The pair is keyed as one string joined by _AND_ and is split apart again below.
			Integer count = counts.get(o1+"_AND_"+o2);
			if (count == null)
				count = 0;
			count++;
			counts.put(o1+"_AND_"+o2, count);
		}
		Collection<Pair<Pair<String,String>,Object>> barplotDf = new Vector<Pair<Pair<String,String>,Object>>();
		for (String comb : counts.keySet())
		{
			// heads[0] is the categ1 value and heads[1] the categ2 value; they become the first
			// and second key of the pair.
			String[] heads = comb.split("_AND_");
			barplotDf.add(new Pair<>(new Pair<String,String>(heads[0],heads[1]),counts.get(comb)));
		}
		Barplot bar = new Barplot(name, config, barplotDf);
		bar.setName(name);
		bar.setConfig(config);
		// The raw data vector is stored too, so getData and getDataWithCoordinates can return it.
		bar.ind_data = bar.config.addData(data,bar.getDataName());
		// A second matrix is added from the same pairs and ind_matrix now points to it;
		// setParameter then rebuilds bar order and colors from it.
		bar.ind_matrix = bar.config.addData(Rsession.convertTo2DArray(barplotDf,bar.colnames,bar.rownames),bar.getMatrixName());
		bar.setParameter(null,null,null,null,(Color[])null);
		return bar;
	}
	
	public static Barplot createFromCategories (
			String name, 
			PlotConfiguration config, 
			Vector data, 
			Vector categ1, 
			Vector categ2,
			Boolean groupByFirst,
			Boolean besides,
			int[] barOrder,
			Boolean logY,
			Color... colors
	)
	{
		Barplot bar = Barplot.createFromCategories(name, config, data, categ1, categ2);
		bar.setParameter(groupByFirst,besides,barOrder,logY,colors);
		return bar;
	}
	
	/**
	 * Counts each distinct value of one category vector; only null maps to NA here, so an empty
	 * string stays a category of its own. The counts go through createFromCategoryCounts, which
	 * gives one single-value bar per category and stores data.
	 */
	public static Barplot createFromCategories(String name, PlotConfiguration config, Vector data, Vector categ1)
	{
		HashMap<String,Integer> counts = new HashMap<>();
		for (int i=0;i<categ1.size();i++)
		{
			Object o1 = categ1.get(i);
			String key = o1==null ? "NA" : o1.toString();
			Integer count = counts.get(key);
			if (count == null)
				count = 0;
			count++;
			counts.put(key, count);
		}
		return createFromCategoryCounts(name,config,Pair.convert(counts),data);
	}
	
	/**
	 * Collects the inputs of a one-value-per-element chart; the setters chain, and compile builds
	 * the plot by mapping each element to a name and a number with the two getters.
	 */
	public static class BarPlotBuilder<A,B extends Number>
	{
		String name;
		PlotConfiguration config;
		Collection<A> a;
		ObjectGetter.MapGetter<A,String> namegetter;
		ObjectGetter.MapGetter<A,B> valuegetter;
		boolean groupbyfirst = true;
		Vector<Color> colors;
		Vector data;
		
		public BarPlotBuilder(String name, PlotConfiguration config, Collection<A> a,
				ObjectGetter.MapGetter<A,String> namegetter, ObjectGetter.MapGetter<A,B> valuegetter)
		{
			super();
			this.name = name;
			this.config = config;
			this.a = a;
			this.namegetter = namegetter;
			this.valuegetter = valuegetter;
		}
		
		public BarPlotBuilder<A,B> setGroupByFirst(boolean b)
		{
			this.groupbyfirst = b;
			return this;
		}
		
		public BarPlotBuilder<A,B> setColors(Vector<Color> colors)
		{
			this.colors = colors;
			return this;
		}
		
		public BarPlotBuilder<A,B> setData(Vector data)
		{
			this.data = data;
			return this;
		}
		
		public Barplot compile()
		{
			// One pair per element of a, in the order ObjectGetter.map returns them; each pair
			// becomes a bar named by its string, with its number as the only cell of its row.
			Vector<Pair<String, B>> counts = ObjectGetter.map(a, e->Pair.create(namegetter.get(e), valuegetter.get(e)));
			Object[][] values = new Object[counts.size()][1];
			Vector<String> colnames = new Vector<>();
			Vector<String> rownames = new Vector<>();
			// A single blank row name, since each bar holds one value.
			rownames.add("");
			int i = 0;
			for (Pair<String,B> p : counts)
			{
				String head = p.getFirst();
				colnames.add(head);
				values[i][0] = p.getSecond();
				i++;
			}
			
			Barplot bar = new Barplot(name,config, values, colnames, rownames);
			bar.setName(name);
			bar.setConfig(config);
			if (data != null) {
				bar.ind_data = bar.config.addData(data,bar.getDataName());
			}
			// ind_matrix moves to this second copy of values, which is added after the
			// constructor's own copy.
			bar.ind_matrix = bar.config.addData(values,bar.getMatrixName());
			// A null color vector passes a null array, so setParameter falls back to initColors.
			bar.setParameter(groupbyfirst,null,null,null,colors == null ? (Color[])null : colors.toArray(new Color[0]));
			return bar;
		}
	}
	
	public void setNoAxes(boolean noAxes)
	{
		this.noAxes = noAxes;
	}

	
	public static <A,B extends Number> BarPlotBuilder<A,B> createBuilder(
				String name, 
				PlotConfiguration config,
				Collection<A> a,
				ObjectGetter.MapGetter<A,String> namegetter,
				ObjectGetter.MapGetter<A,B> valuegetter
			)
	{
		
		return new BarPlotBuilder<>(name, config, a, namegetter, valuegetter);
	}
	
	public static <A,B extends Number> Barplot createFromCategoryCounts(
				String name, 
				PlotConfiguration config,
				Collection<A> a,
				ObjectGetter.MapGetter<A,String> namegetter,
				ObjectGetter.MapGetter<A,B> valuegetter
			)
	{
		return createFromCategoryCounts(name, config, a, namegetter, valuegetter,true);
	}
	
	public static <A,B extends Number> Barplot createFromCategoryCounts(
			String name, 
			PlotConfiguration config,
			Collection<A> a,
			ObjectGetter.MapGetter<A,String> namegetter,
			ObjectGetter.MapGetter<A,B> valuegetter,
			boolean groupByFirst
		)
	{
		// Maps each element to a (name, value) pair and hands off to the Vector-based overload
		// with no data vector.
		return createFromCategoryCounts(name, config, ObjectGetter.map(a, e->Pair.create(namegetter.get(e), valuegetter.get(e))), groupByFirst);
	}
	
	public static <B extends Number> Barplot createFromCategoryCounts(String name, PlotConfiguration config, Vector<Pair<String,B>> counts)
	{
		return createFromCategoryCounts(name,config,counts,null, true);
	}
	
	public static <B extends Number> Barplot createFromCategoryCounts(String name, PlotConfiguration config, Vector<Pair<String,B>> counts, boolean groupByFirst)
	{
		return createFromCategoryCounts(name,config,counts,null,groupByFirst);
	}
	
	public static <B extends Number> Barplot createFromCategoryCounts(String name, PlotConfiguration config, Vector<Pair<String,B>> counts, Vector data)
	{
			return createFromCategoryCounts(name, config, counts, data, true);
	}
	
	/**
	 * n pairs give an n-by-1 matrix, colnames from the pair names and one blank row name. Example:
	 * [(a,3),(b,5)] gives [[3],[5]] with colnames [a, b]; when grouping by first, barOrder becomes
	 * [1, 2] and a single color is picked.
	 */
	public static <B extends Number> Barplot createFromCategoryCounts(String name, PlotConfiguration config, Vector<Pair<String,B>> counts, Vector data, boolean groupByFirst)
	{
		Object[][] values = new Object[counts.size()][1];
		Vector<String> colnames = new Vector<>();
		Vector<String> rownames = new Vector<>();
		rownames.add("");
		int i = 0;
		for (Pair<String,B> p : counts)
		{
			String head = p.getFirst();
			colnames.add(head);
			values[i][0] = p.getSecond();
			i++;
		}
			
		Barplot bar = new Barplot(name,config, values, colnames, rownames);
		bar.setName(name);
		bar.setConfig(config);
		// ind_data is set only when a data vector is given.
		if (data != null) {
			bar.ind_data = bar.config.addData(data,bar.getDataName());
		}
		bar.ind_matrix = bar.config.addData(values,bar.getMatrixName());
		bar.setParameter(groupByFirst,null,null,null,(Color[])null);
		return bar;
	}
	
	public static Barplot createFromCategories(
			String name, 
			PlotConfiguration config, 
			Vector data, 
			Vector categ1,
			Boolean groupByFirst,
			Boolean besides,
			int[] barOrder,
			Boolean logY,
			Color... colors
	)
	{
		Barplot bar = Barplot.createFromCategories(name, config, data, categ1);
		bar.setParameter(groupByFirst,besides,barOrder,logY,colors);
		return bar;
	}
	
	/**
	 * groupByFirst is settled first because initBarOrder and initColors both size their result
	 * from it. A null barOrder, or a null or empty color array, rebuilds the default; a given one
	 * replaces the current value, and the barOrder array is stored by reference.
	 */
	public void setParameter(Boolean groupByFirst, Boolean besides, int[] barOrder,Boolean logY, Color... colors)
	{
		this.groupByFirst = setOptionalParameter(this.groupByFirst, groupByFirst);
		this.besides = setOptionalParameter(this.besides, besides);
		
		setLogY(setOptionalParameter(this.isLogY(),logY));
		config.setAxes(null,null);
		if (barOrder == null)
		{
			initBarOrder();
		}
		else
			this.barOrder = barOrder;
		
		if (colors == null || colors.length == 0)
		{
			initColors();
		}
		else
		{
			// The existing color vector is cleared and refilled in place.
			this.color.clear();
			for (Color c : colors)
				this.color.add(c);
		}
		
	}
	
	/**
	 * Dumps the matrix, one first-index entry per line, plus the bar settings; it reads m[0], so
	 * the matrix needs at least one entry.
	 */
	public String outputInfos()
	{
		
		StringBuffer bf = new StringBuffer();
		Object[][] m = getMatrix();
		bf.append("barplot infos:\ndata dimensions: ["+m.length+"]["+m[0].length+"]\n");
		for (Object[] col : m)
		{
			bf.append(StringUtils.join(" ",col)+"\n");
		}
		
		bf.append("barOrder: "+this.getBarOrderString()+"\n");
		bf.append("besides: "+this.besides+"\n");
		bf.append("groupByFirst: "+groupByFirst+"\n");
		return bf.toString();
	}

	public Barplot setDensity(Integer dens) 
	{
		this.density  = dens;
		return this;
	}
	
	public Integer getDensity() {
		return density;
	}
	
	public void setGroupNames(Vector<String> names)
	{
		this.groupNames = names;
	}
	
	/**
	 * Needs barOrder to be set; it yields one blank name per drawn bar, and these go out as
	 * names=.
	 */
	public void hideXLabels()
	{
		Vector<String> names = new Vector<>();
		for (int i = 0; i!=barOrder.length;i++)
		{
			names.add("");
		}
		setGroupNames(names);
	}
	
	/**
	 * Only for perpendicular labels: the bottom margin becomes the widest label's width plus 5
	 * percent, capped at 25 margin units. Labels come from colnames when grouping by first, else
	 * from rownames. Example: a width of 20 gives 21, while 30 gives 31.5 and is capped to 25.
	 */
	public Barplot autoAdjustBottomMargin(PlotConfiguration conf)
	{
		if (rot == PlotConfiguration.LABEL_ROTATION.PERPENDICULAR_TO_AXIS)
		{
			double width = Math.min(25, Rplot.RPlotConfiguration.getLabelWidthInMarginUnits(
						conf, groupByFirst ? colnames : rownames
					)*1.05);
			conf.setBottomMargin(width);
		}
		return this;
	}
	
	/**
	 * Replaces any previous widths with this single value.
	 */
	public void setWidth(double width)
	{
		this.width.clear();
		this.width.add(width);
	}
	
	public void setWidth(Vector<Double> width)
	{
		this.width.clear();
		this.width.addAll(width);
	}
	
	public Vector<Double> getWidth()
	{
		return width;
	}
	
	public Barplot setLabelRotation(PlotConfiguration.LABEL_ROTATION rot)
	{
		this.rot = rot;
		return this;
	}
	
	public PlotConfiguration.LABEL_ROTATION getLabelRotation()
	{
		return rot;
	}
	
	/**
	 * Exposes three editable settings, each naming its setter and its getter for reflective
	 * access; bar order travels as text through setBarOrder(String) and getBarOrderString.
	 */
	public HashMap<String,PlotOption> getOptions()
	{
		HashMap<String,PlotOption> options = new HashMap<String,PlotOption>();
		options.put("group by first",new PlotOption("group by first", "setGroupByFirst", new ReflectedObject(null,"isGroupByFirst"),Boolean.class));
		options.put("besides",new PlotOption("besides", "setBesides", new ReflectedObject(null,"isBesides"),Boolean.class));
		options.put("bar order",new PlotOption("bar order", "setBarOrder", new ReflectedObject(null,"getBarOrderString"),String.class));
		
		return options;
	}

	// bar order holds 1-based (R) column indices
	private void initBarOrder()
	{
		// Identity order 1..n, where n is the first matrix dimension when grouping by first, else
		// the length of the first row. Example: a 3-by-2 matrix gives [1, 2, 3] or [1, 2].
		if (groupByFirst)
		{
			this.barOrder = new int[getMatrix().length];
			for (int i=0;i<barOrder.length;i++)
				barOrder[i]=(i+1);
		}
		else
		{
			this.barOrder= new int[getMatrix()[0].length];
			for (int i=0;i<barOrder.length;i++)
				barOrder[i]=(i+1);
		}
		
		
	}
	
	private void initColors()
	{
		// A fresh vector replaces the old one; its colors are taken in turn from ColorManager's
		// iterator, one per entry of the first row when grouping by first, else one per row.
		color = new Vector<>();
		Iterator<Color> it = ColorManager.getColorIterator();
		int colorNumber = !groupByFirst ? getMatrix().length : getMatrix()[0].length; 
		for (int i=0;i<colorNumber;i++)
		{
			color.add(it.next());
		}
	}
	
	/**
	 * Parses a comma-separated list with optional spaces around the commas, e.g. "3, 1,2" gives
	 * [3, 1, 2]; a non-integer entry makes parseInt throw NumberFormatException.
	 */
	public void setBarOrder(String order)
	{
		String[] ordered = order.split(" *, *");
		barOrder = new int[ordered.length];
		for (int i=0;i!=ordered.length;i++)
		{
			barOrder[i] = Integer.parseInt(ordered[i]);
		}
	}
	
	
	/**
	 * Produces the text form that setBarOrder(String) reads back.
	 */
	public String getBarOrderString()
	{
		return StringUtils.join(", ", barOrder);
	}

	public boolean isGroupByFirst() {
		return groupByFirst;
	}

	/**
	 * A non-null value also resets barOrder and colors to the defaults for the new shape, dropping
	 * custom ones; null leaves everything unchanged.
	 */
	public Barplot setGroupByFirst(Boolean groupByFirst) {
		if (groupByFirst != null)
		{
			this.groupByFirst = groupByFirst;
			initBarOrder();
			initColors();
		}
		return this;
	}

	public int[] getBarOrder() {
		return barOrder;
	}

	public void setBarOrder(int[] barOrder) {
		this.barOrder = barOrder;
	}

	public boolean isBesides() {
		return besides;
	}



	/**
	 * A non-null value also resets barOrder to the identity order.
	 */
	public Barplot setBesides(Boolean besides) {
		if (besides != null)
		{
			this.besides = besides;
			initBarOrder();
		}
		return this;
	}
	
	public Vector<Color> getColors() {
		return color;
	}

	public void setColors(Vector<Color> colors) {
		this.color = colors;
	}
	
	public void setColors(Color... colors) {
		this.color = new Vector<>();
		for (Color c : colors)
			this.color.add(c);
	}


	/**
	 * Serves both as the data store key and as the R variable the matrix is assigned to.
	 */
	public String getMatrixName()
	{
		return unique_name+".matrix";
	}
	
	public String getDataName()
	{
		return unique_name+".data";
	}

	public Object[][] getMatrix() {
		return (Object[][])config.getData(ind_matrix);
	}
	
	public void setMatrix(Object[][] matrix) {
		config.setData(matrix,ind_matrix);
	}


	public Vector getData()
	{
		return (Vector)config.getData(ind_data);
	}

	/**
	 * One tuple per matrix row: slot 0 holds the data item at the same index, or the string null
	 * when getData returns null, and the rest hold that row's values. Tuple size comes from the
	 * first row, and a data vector must be at least as long as the matrix.
	 */
	public Collection<Tuple<Object>> getDataWithCoordinates()
	{
		Vector<Tuple<Object>> tuples = new Vector<>();
		Vector<Object> data =getData();
		Object[][] x = getMatrix();
		for (int i=0;i<x.length;i++)
		{
			Object obj = data==null ? "null" : data.get(i);
			Tuple<Object> t= new Tuple<>(x[0].length+1);
			t.set(0, obj);
			for (int j =0;j<x[i].length;j++)
			{
				t.set(j+1, x[i][j]);
			}
			tuples.add(t);
		}
		return tuples;
	}
	
	public void setData(Vector data)
	{
		config.setData(data, ind_data);
	}

	public Collection<Object> getDataAt(Shape selection)
	{
		ExceptionManager.throwRuntimeException("not yet implemented");
		return null;
	}



	public boolean isLogY() {
		return logY;
	}



	public Barplot setLogY(boolean logY) {
		this.logY = logY;
		return this;
	}

	/**
	 * Turns a Barplot into R code and reports its axis ranges and legend entries to the
	 * surrounding plot; each method first rejects elements that are not a Barplot.
	 */
	public static class RBarplotConfigurator extends PlotElementRConfigurator
	{

		@Override
		public String getCommand(PlotElement pe,boolean save) 
		{
			// Path of the R script that defines the barplot function called below, taken from the
			// Rplot configuration.
			File barplotScript = Rplot.getConfigParam("barplot");
			checkPlotElement(pe);
			Barplot bar = (Barplot)pe;
			String command = "source(\"" + Rsession.wescape(barplotScript.getAbsolutePath()) + "\");\n";
			
			
			String assignment = "";
			String var = bar.getMatrixName();
			
			// The matrix is written to R only while saved is false, so repeated commands reuse the
			// existing R variable.
			if (!bar.saved)
			{
				assignment = Rsession.getAssignDataFrameCommand(var, bar.getMatrix(), bar.colnames.toArray(new String[bar.colnames.size()]), bar.rownames.toArray(new String[bar.rownames.size()]));
				bar.saved = true;
			}
			
			// The plotted expression is the stored table as a matrix, transposed when not grouping
			// by first, with the barOrder indices inside the column brackets, e.g.
			// t(as.matrix(<name>.matrix))[, ...].
			var = "as.matrix("+var+")";
			if (!bar.groupByFirst) 
				var = "t("+var+")";
			var += "[,"+Rsession.c(CollectionIterator.getIterator(bar.barOrder))+"]";
			
			command += assignment+"barplot("+var+", ";
			
			String colorAssignment = pe.getCollapsedColorString();
			
			String groupNames = "";
			if (bar.groupNames != null)
				groupNames = ", names= " + Rsession.cString(bar.groupNames);
			
			String width = "";
			// Widths are sent only when set.
			if (bar.width.size() > 0)
				width = ", barwidth=" + Rsession.c(bar.width);
			
			if (bar.isLogY())
				command += "log=T, ";
			if (bar.getDensity() != null)
				command += " density="+bar.density + ", ";
			// The y limits use the same range logic as the surrounding plot, with the bar's own
			// log flag.
			Pair<Double,Double> ylim= getYplotRange(bar, bar.isLogY());
			// The remaining settings go as named arguments to the sourced barplot function, with
			// booleans converted through Rsession.getRbool.
			command += "col="+colorAssignment.toString()+", beside=" + Rsession.getRbool(bar.besides) + ", noAxes="+Rsession.getRbool(bar.noAxes)+groupNames+width+", las="+bar.getLabelRotation().getId()+",ylim=c("+ylim.getFirst()+","+ylim.getSecond()+"), add=T);\n";
			
			// When not saving, an rm call is appended and saved is cleared, so the next command
			// writes the matrix again.
			if (!save)
			{
				command += "rm(bar_"+bar.hashCode()+")\n";
				bar.saved = false;
			}
			LogConfig.getLogger().debug("plot command: "+command);
			return command;
		}


		public void checkPlotElement(PlotElement pe)
		{
			if (!(pe instanceof Barplot))
			{
				ExceptionManager.throwRuntimeException("wrong configurator for "+pe.getClass()+" can only plot Barplot");
			}
		}
		
		

		@Override
		public Pair<Double, Double> getXplotRange(PlotElement pe,boolean log)
		{
			checkPlotElement(pe);
			Barplot bar = (Barplot)pe;
			Pair<Double, Double> xlim;
			if (bar.besides)
			{
				// R puts the bars of a group side by side (widths recycled over them) and one mean
				// bar width before each group. Example: 3 groups of 2 bars, no width set: end 9.5.
				int nbars = bar.barOrder.length;
				// Bars per group are the first-row length when grouping by first, else the row
				// count; widths are recycled over them by index modulo. Example: widths [1, 2]
				// over 3 bars sum to 4.
				int perGroup = bar.groupByFirst ? bar.getMatrix()[0].length : bar.getMatrix().length;
				double sumBars = 0;
				for (int i = 0; i < perGroup; i++)
					sumBars += bar.getWidth().size() == 0 ? 1 : bar.getWidth().get(i % bar.getWidth().size());
				double end = (sumBars+sumBars/perGroup)*nbars+0.5;
				xlim = new Pair<Double,Double>(0.5,end);
			}
			else
			{
				// Stacked bars take 1.2 units each, starting from 0.2. Example: 5 bars end at 6.0.
				double end = (bar.barOrder.length*1.2);
				xlim = new Pair<Double,Double>(0.2,end);
			}
			return xlim;
		}

		@Override
		public Pair<Double, Double> getYplotRange(PlotElement pe,boolean log) 
		{
			checkPlotElement(pe);
			Barplot bar = (Barplot)pe;
			if (bar.besides)
			{

				// The top comes from getMax over the matrix, limited by barOrder; a linear axis
				// starts at 0. On a log axis the start is 1 when getMin gives at least 1, else
				// half of it, e.g. 0.2 gives 0.1.
				double end =  (bar.groupByFirst ? getMax(bar.getMatrix(),null,bar.barOrder): getMax(bar.getMatrix(),bar.barOrder,null));
				if (!log && !bar.isLogY())
					return new Pair<Double,Double>(0.0,end);
				double start = (bar.groupByFirst ? getMin(bar.getMatrix(),null,bar.barOrder,true): getMin(bar.getMatrix(),bar.barOrder,null,true));
				if (start >= 1)
					return new Pair<>(1.0,end);
				return new Pair<>(start*0.5,end);

			}
			else
			{
				// Each drawn bar's total comes from getColSums or getRowSums; max is the largest
				// total and min the smallest positive one. Only the log argument picks the axis
				// type here, and if no total is positive, min stays infinite, so a log axis starts
				// at 1.
				double[] sums = bar.groupByFirst ? getColSums(bar.getMatrix(),bar.barOrder): getRowSums(bar.getMatrix(),bar.barOrder);
				double max = Double.NEGATIVE_INFINITY;
				double min = Double.POSITIVE_INFINITY;
				for (double s : sums)
				{
					if (s>max)
						max = s;
					if (s>0 && s<min)
						min = s;
				}
				if (!log)
					return new Pair<Double,Double>(0.0,max);
				else if (min > 1)
					return new Pair<>(1.0,max);
				// With a log axis and a smallest positive sum of at most 1, the range starts at half
				// that sum. Example: min 0.5, max 10.5 gives a start of 0.25.
				return new Pair<>(min*0.5,max);
			}
		}

		@Override
		public void configureLegend(
				PlotElement pe,
				int index,
				HashMap<String, String[]> parameter2settings,
				int numbElements) 
		{
			checkPlotElement(pe);
			Barplot bar = (Barplot) pe;
			// Fetches the per-entry col, pt.bg and pch arrays, with the given defaults, that all
			// legend elements share; this bar writes its own slots from index on.
			String[] colorSetting = getSetting("col","0", parameter2settings,numbElements);
			String[] bgColSettings = getSetting("pt.bg","0", parameter2settings,numbElements);
			String[] pchSettings = getSetting("pch","-1", parameter2settings,numbElements);
			// One legend entry per bar color: col 1 with symbol pch 22, filled with the color's R
			// name.
			for (int i =0; i<numberOfLegendElements(bar); i++)
			{
				colorSetting[index+i]="1";
				bgColSettings[index+i]=RCOLOR.getRname(bar.color.get(i));
				pchSettings[index+i]="22";
			}

		}

		@Override
		public int numberOfLegendElements(PlotElement pe)
		{
			checkPlotElement(pe);
			Barplot bar = (Barplot) pe;
			return bar.color.size();
		}

		@Override
		public void addLegendName(PlotElement pe,Collection<String> legendNames) 
		{
			checkPlotElement(pe);
			Barplot bar = (Barplot) pe;
			// Legend names come from rownames when grouping by first, else from colnames; in the
			// count-built matrices this matches the dimension the colors were counted over.
			if (!bar.groupByFirst)
			{
				for (int ind = 0; ind < bar.colnames.size(); ind ++)
					legendNames.add(bar.colnames.get(ind));
			}
			else
			{
				for (int ind=0;ind<bar.rownames.size();ind++)
				{
					legendNames.add(bar.rownames.get(ind));
				}
			}
			

		}
		/**
		 * Builds a plot from a null pair collection and chains setBesides and setGroupByFirst on
		 * it.
		 */
		public static void main(String[] args) 
		{
			Rplot.RPlotConfiguration config = new Rplot.RPlotConfiguration();
			Collection<Pair<Pair<String,String>,Object>> col2row2value = null;
			
			new Barplot("barplot",config,col2row2value).setBesides(true).setGroupByFirst(false);

		}
	}
	
}
