/*
 * Holds the settings of one plot (pixel size and dpi, margins, axis labels, limits and log scales,
 * title, legend, label rotation, frame) along with its plot elements and a PlotData store that
 * numbers each added data set and maps its name to that number. getOptions builds a table of named
 * options, each pairing a setter name with a reflective getter and a value type. serialize walks
 * this table to write the attributes of a "plotConfig" XML element, and configure reads them back,
 * converting each string and calling the setter by name. The addData, getData and name lookups
 * delegate to the PlotData instance.
 */
package lmu.utils.plotting;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.SimpleTypeConverter;
import lmu.utils.StringConverter;
import lmu.utils.StringUtils;
import lmu.utils.XMLUtils;
import lmu.utils.plotting.PlotElement.PlotOption;

import org.jdom.Element;

public class PlotConfiguration{
	/** these dimensions are used if no width or height is explicitly set*/
	public static int DEFAULT_WIDTH = 480, DEFAULT_HEIGHT = 480,DEFAULT_DPI=80;
	/**
	 * Kept in insertion order; removePlotElement drops only the first element equal to its
	 * argument.
	 */
	public Vector<PlotElement> elements = new Vector<PlotElement>();
	public PlotData data = new PlotData();
	protected double[] margins = {5,4,4,2};// bottom, left, top, right
	protected double labelsScale = 1;
	protected int rotateLabels = 1;
	protected double scale = 1;
	protected String xlabel = "x", ylabel = "y";
	protected boolean logX = false, logY = false;
	/**
	 * Null means no limit was set; getXstart/getXend (and the y versions) read straight from the
	 * pair, so callers must check for null first.
	 */
	protected Pair<Double, Double> xlimits = null,ylimits=null;
	protected String title = "";

	protected String legendpos = null;
	protected Collection<String> legendNames = null;
	protected String legendCommand=null;
	protected String legendTitle=null;
	protected boolean erase_box_around_legend=false;
	protected int width = DEFAULT_WIDTH, height = DEFAULT_HEIGHT, dpi=DEFAULT_DPI;
	protected Axis xAxis = new Axis(Axis.SIDE.BELOW), yAxis = new Axis(Axis.SIDE.LEFT);
	
	protected boolean frame = true;
	
	public enum LABEL_ROTATION{
		PARALLEL_TO_AXIS(0),HORIZONTAL(1),PERPENDICULAR_TO_AXIS(2),VERTICAL(3);
		int id;
		private LABEL_ROTATION(int id) {
			this.id=id;
		}
		public int getId() {
			return id;
		}
	}
	
	protected LABEL_ROTATION rot = LABEL_ROTATION.PARALLEL_TO_AXIS;
	
	public String getLabelOptionString(){
		return "";
	}
	

	public String getPlotOptionString(){
		return "";
	}
	
	/**
	 * A new map is built on each call, keyed by display name; serialize and configure both depend
	 * on these keys, turning spaces into underscores for the XML attribute names, so "left margin"
	 * becomes "left_margin". The getter ReflectedObject is built without a value and is applied to
	 * this configuration when serialize runs.
	 */
	public HashMap<String, PlotOption> getOptions() {
		HashMap<String,PlotOption> options = new HashMap<String,PlotElement.PlotOption>();
		options.put("left margin", new PlotOption("left","setLeftMargin",new ReflectedObject(null,"getLeftMargin"),double.class));
		options.put("right margin", new PlotOption("right","setRightMargin",new ReflectedObject(null,"getRightMargin"),Double.class));
		options.put("bottom margin", new PlotOption("bottom","setBottomMargin",new ReflectedObject(null,"getBottomMargin"),Double.class));
		options.put("top margin", new PlotOption("top","setTopMargin",new ReflectedObject(null,"getTopMargin"),Double.class));
		options.put("x label", new PlotOption("x label","setXlabel",new ReflectedObject(null,"getXlabel"),String.class));
		options.put("y label", new PlotOption("y label","setYlabel",new ReflectedObject(null,"getYlabel"),String.class));
		options.put("x log", new PlotOption("x log","setLogX",new ReflectedObject(null,"isLogX"),Boolean.class));
		options.put("y log", new PlotOption("y log","setLogY",new ReflectedObject(null,"isLogY"),Boolean.class));
		options.put("x start", new PlotOption("x start","setXstart",new ReflectedObject(null,"getXstart"),Double.class));
		options.put("y start", new PlotOption("y start","setYstart",new ReflectedObject(null,"getYstart"),Double.class));
		options.put("x end", new PlotOption("x end","setXEnd",new ReflectedObject(null,"getXend"),Double.class));
		options.put("y end", new PlotOption("y end","setYend",new ReflectedObject(null,"getYend"),Double.class));
		options.put("title", new PlotOption("title","setTitle",new ReflectedObject(null,"getTitle"),String.class));
		options.put("legend position", new PlotOption("position","setLegendpos",new ReflectedObject(null,"getLegendpos"),String.class));
		options.put("legend title", new PlotOption("title","setLegendTitle",new ReflectedObject(null,"getLegendTitle"),String.class));
		
		
		return options;
	}
	
	
	public Element serialize(){
		Element e = new Element("plotConfig");
		HashMap<String, PlotOption>options = getOptions();
		for (String key: options.keySet()){
			PlotOption opt = options.get(key);
			// Limit getters are skipped while the pair is null; the null then becomes the text
			// "null", which configure ignores, so an unset limit stays unset after a round trip.
			Object value = isUnsetLimit(key) ? null : opt.getGetter().get(this);
			key = key.replace(" ", "_");
			e.setAttribute(key,value+"");
		}
		return e;
	}
	
	/**
	 * True only for the four limit keys, and only when the matching x or y pair is null.
	 */
	private boolean isUnsetLimit(String key){
		if (key.equals("x start") || key.equals("x end"))
			return xlimits==null;
		if (key.equals("y start") || key.equals("y end"))
			return ylimits==null;
		return false;
	}
	
	/**
	 * Accepts either the plotConfig element itself or a parent holding one as a child; with
	 * neither, nothing changes. Absent or "null" attributes are skipped, so their current values
	 * remain. Map order is unspecified, but the limit setters give the same result either way:
	 * x_start=2 and x_end=5 give (2,10) then (2,5), or (0,5) then (2,5).
	 */
	public void configure(Element e){
		Element serialized=null;
		if (e.getName().equals("plotConfig"))
			serialized = e;
		else{
			serialized = e.getChild("plotConfig");
			if (serialized==null)
				return;
		}
		HashMap<String, PlotOption>options = getOptions();
		for (String key: options.keySet()){
			String attribName = key.replace(" ", "_");
			String value = XMLUtils.getAttrib(serialized, attribName,null,false);
			if (value==null || value.equals("null"))
				continue;
			PlotOption opt = options.get(key);
			// The converter is picked by the option's declared class, and the converted value
			// becomes the argument for the named setter, which is applied to this configuration.
			StringConverter convert = SimpleTypeConverter.getConverter(opt.clazz, true);
			ReflectedObject ro = new ReflectedObject(opt.setter, convert.convert(value));
			ro.get(this);
		}
	}
	
	public PlotConfiguration() {}
	
	/**
	 * Uses the given PlotData as it is, so configurations built from the same instance share names
	 * and indices.
	 */
	public PlotConfiguration(PlotData data) {
		this.data=data;
	}
	
	
	
	
	public boolean isNameUnique(String uniqueName){
		return data.isNameUnique(uniqueName);
	}
	
	/** returns the index for the added data
	 * @param na_data can be null if there aren't any NAs*/
	public int addData(Object data, Object na_data, String uniqueName){
		 // Indices are issued by PlotData starting at 1.
		 return this.data.addData(data, na_data, uniqueName);
	}
	
	public int addData(Object data,  String uniqueName){
		 return this.data.addData(data, uniqueName);
	}
	
	public int addData(Collection data, ReflectedObject ro, String uniqueName){
		return addData(PlotElement.getCoordinates(data.iterator(), ro), uniqueName);
	}
	
	public void setFrame(boolean frame) {
		this.frame=frame;
	}
	public boolean getFrame() {
		return frame;
	}
	/**
	 * Drains the iterator into a Vector so the stored data is a Vector, the form
	 * getIndexInCollection expects.
	 */
	public int addData(Iterator data, String uniqueName){
		Vector values = new Vector();
		while (data.hasNext())
			values.add(data.next());
		return addData(values, uniqueName);
	}
	

	
	public void setData(Object data, int ind){
		this.data.setData(data, ind);
	}
		
	public Object getData(int ind){
		return data.getData(ind);
	}

	public Object getData(String variable){
		return data.getData(variable);
	}
	
	public int getDataIndex(String variable){
		// The name is sanitized before lookup here, while getData(String) passes it unchanged, so
		// "a b" is found here as "ab" but not through getData.
		return data.getDataIndex(PlotData.convertR_id(variable));
	}
	
	
	/** resize the plot by the given factor, which is multiplied with the current plot height/width */
	public void resize(double factor){
		// Results are truncated toward zero: factor 1.5 on width 481 gives 721.5, stored as 721.
		width = (int) (factor * width);
		height = (int) (factor * height);
	}
	
	
	public void resize(int w, int h){
		width = w;
		height =h;
	}
	public void addPlotElement(PlotElement pe){
		elements.add(pe);
	}
	
	public void removePlotElement(PlotElement pe){
		elements.remove(pe);
	}
	
	public void setLegend(String legendCommand){
		this.legendCommand= legendCommand;
	}
	
	
	/**
	 * Sets only the position; legend names and title keep their current values.
	 */
	public void configureLegend(String legendpos){
		this.legendpos=legendpos;
	}
	
	public void configureLegend(String legendpos,Collection<String> legendLabels, String title){
		configureLegend(legendpos);
		this.legendNames=legendLabels;
		this.legendTitle = title;
	}
	
	
	public void set_erase_box_around_legend(boolean erase){
		this.erase_box_around_legend=erase;
	}
	
	public void setAxes(Axis x, Axis y){
		this.xAxis = x; this.yAxis=y;
	}
	
	public void setAxis(Axis xOrY){
		// Sides BELOW and ABOVE replace the x axis; every other side replaces the y axis.
		if(xOrY.side == Axis.SIDE.BELOW || xOrY.side==Axis.SIDE.ABOVE)
			this.xAxis = xOrY; 
		else
			this.yAxis=xOrY;
	}
	
	
	public LABEL_ROTATION getLabelRotation() {
		return rot;
	}
	
	public void setLabelRotation (LABEL_ROTATION rot){
		this.rot=rot;
	}
	
	public void setLabelScale(double scaleFactor){
		this.labelsScale = scaleFactor;
	}
	
	public double getLabelScale(){
		return labelsScale;
	}
	
	public void setScale(double scaleFactor){
		this.scale = scaleFactor;
	}
	
	public double getScale(){
		return scale;
	}
	
	public void setMargins(double bottom, double left, double top, double right){
		this.margins[0]=bottom;
		this.margins[1]=left;
		this.margins[2]=top;
		this.margins[3]=right;
	}
	

	public void setBottomMargin(double bottom){
		margins[0]=bottom;
	}
	

	public void setLeftMargin(double left){
		margins[1]=left;
	}
	
	public void setTopMargin(double top){
		margins[2]=top;
	}
	
	public void setRightMargin(double right){
		margins[3]=right;
	}
	
	public double getBottomMargin(){
		return margins[0];
	}
	

	public double getLeftMargin(){
		return margins[1];
	}
	
	public double getTopMargin(){
		return margins[2];
	}
	
	public double getRightMargin(){
		return margins[3];
	}

	
	public void setXlabel(String label){
		this.xlabel = label;
	}
	
	public String getXlabel() {
		return xlabel;
	}
	
	public void setYlabel(String label){
		this.ylabel=label;
	}
	
	public String getYlabel() {
		return ylabel;
	}
	
	public boolean isLogX(){
		return logX;
	}
	
	public void setLogX(boolean logX){
		this.logX=logX;
	}
	
	public boolean isLogY(){
		return logY;
	}
	
	public void setLogY(boolean logY){
		this.logY=logY;
	}
	
	public Pair<Double, Double> getXlimits(){
		return xlimits;
	}
	
	public void setXlimits(Pair<Double, Double> xlimits){
		this.xlimits = xlimits;
	}
	
	/**
	 * With no limits yet, the end defaults to 10, so setXstart(3) gives (3.0, 10.0); an existing
	 * pair is changed in place, which also affects a pair passed to setXlimits.
	 */
	public void setXstart(double xstart){
		if (xlimits==null)
			xlimits = Pair.create(xstart,10.);
		xlimits.first=xstart;
	}
	
	/**
	 * With no limits yet, the start defaults to 0, so setXEnd(7) gives (0.0, 7.0).
	 */
	public void setXEnd(double xend){
		if (xlimits==null)
			xlimits = Pair.create(0.,xend);
		xlimits.second=xend;
	}
	
	public double getXstart(){
		return xlimits.first;
	}
	public double getXend(){
		return xlimits.second;
	}
	
	
	public Pair<Double, Double> getYlimits(){
		return ylimits;
	}
	
	/**
	 * Same defaults as setXstart, applied to the y limits.
	 */
	public void setYstart(double ystart){
		if (ylimits==null)
			ylimits = Pair.create(ystart,10.);
		ylimits.first=ystart;
	}
	
	public void setYend(double yend){
		if (ylimits==null)
			ylimits = Pair.create(0.,yend);
		ylimits.second=yend;
	}
	
	public double getYstart(){
		return ylimits.first;
	}
	public double getYend(){
		return ylimits.second;
	}
	
	
	public void setYlimits(Pair<Double, Double> ylimits){
		this.ylimits = ylimits;
	}
	
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	
	public String getLegendpos() {
		return legendpos;
	}
	Logger log = LogConfig.getLogger();
	/**
	 * An empty string clears the position to null; the argument itself must not be null, because
	 * equals is called on it.
	 */
	public void setLegendpos(String legendpos) {
		if (legendpos.equals(""))
			this.legendpos=null;
		else
			this.legendpos = legendpos;
	}
	
	/**
	 * Returns the internal array itself, so writes made by the caller change this configuration's
	 * margins.
	 */
	public double[] getMargins() {
		return margins;
	}

	public Collection<String> getLegendNames() {
		return legendNames;
	}
	
	public String getLegendNamesJoined() {
		return StringUtils.join(",  ", legendNames);
	}
	
	/**
	 * Copies the names into a new Vector that replaces any earlier collection; the Collection
	 * overload below keeps the caller's collection instead.
	 */
	public void setLegendNames(String...names) {
		this.legendNames = new Vector<String>();
		for (String n: names)
			legendNames.add(n);
	}
	
	public void setLegendNames(Collection<String> legendNames) {
		this.legendNames = legendNames;
	}
	
	public String getLegendTitle() {
		return legendTitle;
	}

	public void setLegendTitle(String legendTitle) {
		this.legendTitle = legendTitle;
	}
	
	
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getDpi() {
		return dpi;
	}

	public void setDpi(int dpi) {
		this.dpi = dpi;
	}
	
	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
	
	
	/** saves, which data is saved by which variable name*/
	public static class PlotData {
		/**
		 * var2ind maps sanitized names to indices, ind2data and ind2NAdata map indices to the data
		 * and its NA data, and loaded flags indices already marked by setLoaded.
		 */
		HashMap<String, Integer> var2ind = new HashMap<String, Integer>();
		HashMap<Integer, Object> ind2data = new HashMap<Integer, Object>();
		HashMap<Integer, Object> ind2NAdata = new HashMap<Integer, Object>();
		HashMap<Integer, Boolean>loaded = new HashMap<Integer, Boolean>();
		/**
		 * Last index issued; it is incremented before use, so the first index is 1.
		 */
		int max_ind = 0;

		/**
		 * Holds the same sanitized names as the keys of var2ind and is used only for the
		 * uniqueness check.
		 */
		HashSet<String> uniqueNames = new HashSet<String>();
		public boolean isNameUnique(String uniqueName){
			return !uniqueNames.contains(convertR_id(uniqueName));
		}
		
		/**
		 * A name that is already stored is pointed at the new index, while the old data stays
		 * under its old index: adding "ab" twice returns 1 and then 2, and getData("ab") then
		 * returns the second set.
		 */
		public int addData(Object data, Object na_data, String uniqueName){
			uniqueName = convertR_id(uniqueName);
			max_ind++;
			this.var2ind.put(uniqueName, max_ind);
			uniqueNames.add(uniqueName);
			this.ind2data.put(max_ind, data);
			this.ind2NAdata.put(max_ind, na_data);
			return max_ind;
		}
		
		public  int addData(Object data,  String uniqueName){
			return addData(data, null, uniqueName);
		}

		
		/** converts a variable name so that it isn't conflicting with R characters (this is just a slightly safety hack...)*/
		public static String convertR_id(String name){
			// Strips every character other than letters, digits, '_', '.' and '$', then prefixes X
			// when the result starts with a dot: "my var-1" becomes "myvar1" and ".x" becomes
			// "X.x".
			name = name.replaceAll("[^A-Za-z0-9_.$]", "");
			if (name.startsWith("."))
				name = "X" + name;
			return name;
		}
		
		
		public  int addData(Collection data, ReflectedObject ro, String uniqueName){
			return addData(PlotElement.getCoordinates(data.iterator(), ro), uniqueName);
		}
		
		public int addData(Iterator data, String uniqueName){
			Vector values = new Vector();
			while (data.hasNext())
				values.add(data.next());
			return addData(values, uniqueName);
		}
		

		
		/** assuming that data itself is a collections of Objects (which means it was added using one of the other addData variants!*/
		public int getIndexInCollection(String uniqueName, Object o){
			Vector data = (Vector) getData(uniqueName);
			return data.indexOf(o); 
		}

		
		public void setData(Object data, int ind){
			this.ind2data.put(ind, data);
		}
			
		public Object getData(int ind){
			return ind2data.get(ind);
		}

		public Object getData(String variable){
			// An unknown name makes the inner lookup null, which finds no entry, so the result is
			// null.
			return ind2data.get(var2ind.get(variable));
		}
		
		public boolean isLoaded(String variable){
			// The name must be registered, since unboxing a missing index throws
			// NullPointerException; setLoaded(String) has the same requirement.
			return isLoaded(var2ind.get(variable));
		}
		
		public boolean isLoaded(int ind){
			// An index never marked counts as not loaded.
			Boolean l=loaded.get(ind);
			return (l!=null && l);
		}
		
		public void setLoaded(String variable){
			setLoaded(var2ind.get(variable));
		}
		
		public void setLoaded(int ind){
			loaded.put(ind, true);
		}
		
		public int getDataIndex(String variable){
			// A missing name is reported through ExceptionManager, with all registered names in
			// the message.
			if (!var2ind.containsKey(variable))
				ExceptionManager.throwRuntimeException("there is no data saved with unique name "+variable + "! Saved are: "+var2ind.keySet());
			return(var2ind.get(variable)); 
		}
	}
}
