/*
 * Builds R-rendered plots by creating elements such as lines, points, histograms, box plots and
 * bar plots against one shared Rplot.RPlotConfiguration, giving each element the next color from a
 * shared iterator. getImageData then renders the configuration through an Rsession: it runs extra
 * commands, plots, draws custom x tick labels, and optionally replays the buffered R commands into
 * script, PNG and EPS files. It then reads the plot file bytes and, by default, calls reset, which
 * replaces the configuration, session and Rplot, so the next elements start a new plot. When
 * save_data is set, most factory methods also record their numbers under the element name, and
 * writeData(File) dumps them as tab-separated text. Inner builders for box and bar plots write
 * into the enclosing creator's configuration, while HeatMapBuilder runs its own R session and
 * temporary PNG.
 */
package lmu.utils.plotting;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static lmu.utils.NumUtils.sort;
import static lmu.utils.ObjectGetter.apply;
import static lmu.utils.ObjectGetter.convert;
import static lmu.utils.ObjectGetter.filter_and_map;
import static lmu.utils.ObjectGetter.map;
import static lmu.utils.ObjectGetter.mapIndex;
import static lmu.utils.ObjectGetter.mapToSet;
import static lmu.utils.ObjectGetter.toSortedVector;
import static lmu.utils.ObjectGetter.toVector;
import static lmu.utils.Rsession.quote;
import static lmu.utils.Rsession.wescape;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import lmu.utils.BufferPrintWriter;
import lmu.utils.ColorManager;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Rplot;
import lmu.utils.Rsession;
import lmu.utils.StringUtils;
import lmu.utils.UPair;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;

public class PlotCreator {
	
	/**
	 * When true, the factory methods record plotted numbers in plot_element2data, and several plot
	 * types throw a RuntimeException instead of plotting.
	 */
	boolean save_data = false;
	/**
	 * Directory name for writeData, derived from the title by setTitle; writeData replaces it when
	 * it is null or has no letter.
	 */
	String title_save_data;
	File write_outdir;
	/**
	 * Keyed by element name, so a second element with the same name replaces the first entry; it
	 * is cleared after each writeData(File).
	 */
	HashMap<String,PlotData> plot_element2data = new HashMap<String,PlotData>();
	
	/**
	 * Both the session and the Rplot using it are replaced on every reset.
	 */
	Rsession rsession;
	Rplot.DEVICE device = Rplot.DEVICE.PNG;
	Rplot rp;
	public Rplot.RPlotConfiguration config = new Rplot.RPlotConfiguration();
	/**
	 * Sent to the session before rp.plot on every render; reset does not clear this list, so the
	 * commands repeat for later plots.
	 */
	Vector<String> additionalPlotCmds = null;
	/**
	 * Restarted on every reset, so each new plot takes its colors from the start of the same
	 * sequence.
	 */
	Iterator<Color> cit;
	/**
	 * Width, height and dpi reach config only when reset runs, so their setters take effect from
	 * the next plot on.
	 */
	int width = PlotConfiguration.DEFAULT_WIDTH;
	int height = PlotConfiguration.DEFAULT_HEIGHT;
	int dpi = PlotConfiguration.DEFAULT_DPI;
	
	/**
	 * Written as R's par(cex=...) before custom tick labels are drawn; reset sets it back to 1.
	 */
	double xtics_scale = 1.0;
	
	/**
	 * One-shot size overrides: the next reset uses them instead of width and height, then clears
	 * them.
	 */
	Integer auto_width = null;
	Integer auto_height = null;
	
	File debugFile = null;
	
	/**
	 * Custom bottom-axis ticks as (position, label) pairs; when set, getImageData keeps only the
	 * left axis in config and draws the bottom axis with R's axis().
	 */
	Vector<Pair<Double,String>> xtics = null;
	Boxplot boxp;
	
	/**
	 * Chooses R's las value: 2 gives vertical tick labels, 1 horizontal.
	 */
	boolean xtics_vertical = true;
	/**
	 * Pending extra output files from writeInMultipleFormats; a null device marks the plain
	 * command-script target. The next getImageData consumes the list and sets it back to null.
	 */
	Vector<Pair<File,Rplot.DEVICE>> multi_formats = null;
	
	public PlotCreator()
	{
		// Builds the first configuration, session and Rplot, so elements can be added right after
		// construction.
		reset();
	}
	public void setDpi(int dpi)
	{
		this.dpi = dpi;
	}
	public void setXticsScale(double scale)
	{
		this.xtics_scale = scale;
	}
	public void setXTics(Vector<Pair<Double,String>> xtics)
	{
		this.xtics = xtics;
	}
	public void addAdditionalPlotCmd(String cmd)
	{
		// Created lazily, so the list stays null until the first command is added.
		if(additionalPlotCmds == null) additionalPlotCmds = new Vector<String>();
		additionalPlotCmds.add(cmd);
	}
	public void setDevice(Rplot.DEVICE device) {
		this.device = device;
	}
	
	public void setSaveData(boolean save_data)
	{
		this.save_data = save_data;
	}
	
	public Rsession getSession()
	{
		return rsession;
	}
	
	public void destroy()
	{
		// Only rp's session is ended; reset creates a new session and Rplot if the creator is used
		// again.
		rp.session.destroy();
	}
	
	public void setWidth(int w)
	{
		this.width = w;
	}
	public void setHeight(int h)
	{
		this.height = h;
	}
	
	/**
	 * Discards the current configuration and every element built against it, and starts an empty
	 * plot using the current size and dpi.
	 */
	public void reset()
	{
		config = new Rplot.RPlotConfiguration();
		xtics = null;
		xtics_scale = 1;
		// The auto sizes are read here, before they are cleared below, so each override applies to
		// exactly one plot.
		config.setWidth(auto_width != null ?  auto_width : width);
		config.setHeight(auto_height != null ? auto_height : height);
		config.setDpi(dpi);

		this.auto_width = null;
		this.auto_height = null;

		// The previous Rplot is ended before a fresh session is created, so each creator keeps at
		// most one live Rplot.
		if(rp!=null) rp.destroy();
		// A static field, so this timeout applies to the Rsession class as a whole, not just to
		// this creator.
		Rsession.default_timeout = 200000;
		rsession= new Rsession();
		rp = new Rplot(config,device,rsession);
		config.setXlabel("");
		config.setYlabel("");
		cit = ColorManager.getColorIterator();
	}
	
	/**
	 * Each axis changes only when both of its bounds are non-null; a single null bound leaves that
	 * axis's current limits as they are.
	 */
	public void setLimits(Double x1, Double x2, Double y1, Double y2) {
		if(x1!=null && x2!=null)
		{
			config.setXlimits(Pair.create(x1, x2));
		}
		
		if(y1!=null && y2!=null)
		{
			config.setYlimits(Pair.create(y1, y2));
		}
	}
	
	public void setLabels(String x, String y, String legend_position)
	{
		config.setXlabel(x);
		config.setYlabel(y);
		// A null position leaves the legend configuration untouched.
		if(legend_position!=null) config.configureLegend(legend_position);
	}
	
	public void erase_legend_borders()
	{
		config.set_erase_box_around_legend(true);
	}
	
	public void setLog(boolean x, boolean y) {
		config.setLogX(x); config.setLogY(y);
	}
	/**
	 * The same arguments format the visible title and the save-data name. For example, ("fc > %d
	 * (n=%d)", 2, 10) gives the title "fc > 2 (n=10)" and the name "plotdata_fc__2_n10":
	 * whitespace becomes underscores and ( ) < > = % , are removed.
	 */
	public void setTitle(String title, Object... data )
	{
		config.setTitle(String.format(title,data));
		title_save_data = String.format("plotdata_"+title,data).replaceAll("\\s+", "_")
				.replaceAll("\\(", "").replaceAll("\\)", "")
				.replaceAll("\\>", "").replaceAll("\\<", "").replaceAll("\\=", "")
				.replaceAll("\\%","").replaceAll("\\,", "");
	}
	
	public BufferedImage getImage()
	{
		// Renders with close=false and reset=true, so the creator is ready for a new plot
		// afterwards.
		return getImage(false);
	}
	public BufferedImage getImage(boolean close)
	{
		return getImage(close,true);
	}
	
	public byte[] getImageData()
	{
		return getImageData(false);
	}
	public byte[] getImageData(boolean close)
	{
		return getImageData(close,true);
	}
	
	public void setXticsVertical(boolean b)
	{
		this.xtics_vertical = b;
	}
	
	/**
	 * Returns one HTML div with a link per pending output file, relative to base, labeled with the
	 * device name or "script". It returns null when no formats are pending; because rendering
	 * clears them, call it before getImage or getImageData.
	 */
	public String getMultiLink(File base)
	{
		if(multi_formats == null) return null;
		
		BufferPrintWriter bpw = new BufferPrintWriter();
		bpw.println("<div>");
		for(Pair<File,Rplot.DEVICE> p : multi_formats)
		{
			bpw.printf("&nbsp; <a href='%s'>%s</a> ", 
				FileUtils.getRelativePath(base, p.getFirst()), 
				p.getSecond() == null ? "script" : p.getSecond()+""
			);
		}
		bpw.println("</div>");
		return bpw.getBuffer();
	}
	
	/**
	 * Requests three extra outputs for the next render only. For example, prefix "out/test01"
	 * yields out/test01.script, out/test01.png and out/test01.ps.
	 */
	public void writeInMultipleFormats(File prefix)
	{
		multi_formats = ObjectGetter.toVector(
			Pair.create(new File(prefix+".script"),(Rplot.DEVICE)null),
			Pair.create(new File(prefix+".png"),Rplot.DEVICE.PNG),
			Pair.create(new File(prefix+".ps"),Rplot.DEVICE.EPS)
		);
	}
	
	/**
	 * Renders the current configuration and returns the bytes of rp's plot file, then ends the
	 * session when close is set, or starts a new plot when only reset is set.
	 */
	public byte[] getImageData(boolean close, boolean reset)
	{
		Logger log = LogConfig.getLogger();
		log.debug("start");
		
		// With custom ticks, only a left axis is configured, so the bottom axis is left to the
		// axis() command below.
		if(this.xtics != null)
		{
			config.setAxes(null,new Axis(Axis.SIDE.LEFT));
		}
		
		log.debug("debugfile: %s",debugFile);
		if(debugFile!=null)
		{
			rp.savePlotCommandFile(debugFile);
		}
		
		// The command buffer must be switched on before rp.plot so the buffered plot commands can
		// be replayed into other devices below.
		if(multi_formats!=null)
			rp.setSaveCommandBuffer(true);
		
		log.debug("rp plot ");
		if(additionalPlotCmds != null)
		{
			for(String cmd : additionalPlotCmds)
			{
				rp.getSession().invokeCommand(cmd,true,true);
			}
		}
		
		rp.plot(false);
		log.debug("rp plot end");
		// Sent after plotting, so this cex applies to the axis() call that follows. For example, a
		// scale of 0.8 sends "par(cex=0.800);".
		rsession.invokeCommand(String.format("par(cex=%.3f);",xtics_scale),true,true);
		if(xtics!=null)
		{
			// Positions become a numeric vector and labels single-quoted R strings. For example,
			// ticks (1.0,"a") and (2.0,"b") with vertical labels produce
			// axis(at=c(1.0,2.0),labels=c('a','b'),side=1,las=2).
			String at = StringUtils.joinObjects(",", ObjectGetter.map(xtics,e-> e.getFirst()));
			String labels = StringUtils.joinObjects(",", ObjectGetter.map(xtics,e-> "'"+e.getSecond()+"'"));
			rsession.invokeCommand(String.format("par(cex=%.3f);",xtics_scale),true,true);
			int las = xtics_vertical ? 2 : 1; //2: vertical, 1: horizontal axis labels
			rsession.invokeCommand(String.format("axis(at=c(%s),labels=c(%s),side=1,las=%d)",at,labels,las),true,true);
			

			double margin_units = Rplot.RPlotConfiguration.getLabelWidthInMarginUnits(config, ObjectGetter.map(xtics,e-> e.getSecond()));
			// The margin is the label width times the scale times 4.5, at least 25. For example,
			// 10 units at scale 1 give 45, while 4 units give 18 and so 25.
			double width = Math.max(25, margin_units*xtics_scale*4.5);
			config.setBottomMargin(width);
		}
		
		if(debugFile!=null)
		{
			rp.savePlotCommandFile(debugFile);
		}
		
		// The buffered commands are replayed in a separate session. The script target receives
		// them as text lines; each device target receives its start commands, the commands, then
		// dev.off(). Clearing the list keeps the next render from writing these files again.
		if(multi_formats != null)
		{
			Rsession rs = new Rsession();
			Vector<String> _commands = rp.getCommandBuffer();
			for(Pair<File,Rplot.DEVICE> p : multi_formats)
			{
				if(p.getSecond() == null)
				{
					PrintWriter pw = FileUtils.getWriter(p.getFirst());
					ObjectGetter.apply(_commands, _l-> pw.println(_l));
					pw.close();
					continue;
				}
				
				for(String s : rp.getDeviceStartCommands(p.getSecond(), p.getFirst()))
				{
					rs.invokeCommand(s,false,false);
				}
				
				ObjectGetter.apply(_commands, _s -> rs.invokeCommand(_s));
				rs.invokeCommand("dev.off()",false);
			}
			multi_formats = null;
			rs.destroy();
		}
		
		
		// The bytes are read before close or reset, because either one replaces or ends rp, which
		// owns the plot file.
		byte[] data = FileUtils.getBinaryData(rp.getPlotFile());
		if(close) rp.destroy();
		
		// With both flags false, nothing is torn down, so more elements can be added to the same
		// plot and rendered again.
		if(close || reset)
			ObjectGetter.decide(close, () -> destroy(), () -> reset());
		
		return data;
	}
	
	public BufferedImage getImage(boolean close, boolean reset)
	{
		byte[] data = getImageData(close,reset);
		// Decodes the same bytes as getImageData into an image, with the same close and reset
		// handling.
		return ImageUtils.readImage(data);
	}
	
	public void writeImage(File out)
	{
		// Uses the default render, so the creator is reset after the file is written.
		FileUtils.writeBinaryToFile(getImageData(), out);
	}
	
	/**
	 * Plots element i at x = i. For example, a vector of three values gives points (0,v0), (1,v1)
	 * and (2,v2).
	 */
	public <C,A extends Number> Line vecline(String name, Vector<C> data, NumUtils.NumberGetter<C,A> ng)
	{
		return line(name, 
			mapIndex(data.size(), 
				_i -> Pair.create(_i,ng.get(data.get(_i)))
		), _p -> _p.getFirst(), _p -> _p.getSecond());
	}
			
	/**
	 * Pairs x and y by index, so y needs at least x.size() entries; saved data holds the same
	 * pairs as doubles.
	 */
	public <C,A extends Number,B extends Number> Line line(String name, Vector<A> x, Vector<B> y) {
		if(save_data)
		{
			XYData ld = new XYData();
			for(int i=0; i< x.size();i++) {
				ld.xydata.add(Pair.create(x.get(i).doubleValue(),y.get(i).doubleValue()));
				plot_element2data.put(name, ld);
			}
		}
		
		Line l=  Line.create(name, config, x, y);
		l.setColor(cit.next());
		return l;
	}
	
	public <A extends Number,B extends Number> Line hist(String name, Map<A,B> data) {
		// Keys are sorted by numeric value, so the line follows increasing x, whatever the map's
		// own order.
		Vector<A> keys = toSortedVector(data.keySet(), (a1,a2) -> Double.compare(a1.doubleValue(),a2.doubleValue()), true);
		Line l=  line(name, keys, _k -> _k, _k -> data.get(_k));
		l.setColor(cit.next());
		return l;
	}
	/**
	 * Plots the running sum of the map's values over its keys, with the sort direction flipped
	 * when reverse is set. For example, {1:2, 2:1, 3:5} gives y values 2, 3 and 8 at x = 1, 2 and
	 * 3.
	 */
	public <A extends Number,B extends Number> Line cumhist(String name, Map<A,B> data, boolean reverse) {
		if(this.save_data) throw new RuntimeException("save data is not yet implemented for plot type!");
		
		Vector<A> keys = toSortedVector(data.keySet(), (a1,a2) -> Double.compare(a1.doubleValue(),a2.doubleValue()), !reverse);
		Vector<Double> values= map(keys, k->data.get(k).doubleValue());
		double sum=0;
		for(int i=0; i < values.size(); i++) values.set(i, sum+=values.get(i));
		Line l=  line(name, IteratorUtils.rangev(keys), _k -> keys.get(_k).doubleValue(), _k -> values.get(_k) );
		l.setColor(cit.next());
		return l;
	}
	
	/**
	 * The values are sorted and converted to doubles before the binned histogram is built.
	 */
	public <A extends Number> BinnedHistogram hist(String name, Collection<A> data) {
		BinnedHistogram h =  check_legend(name, 
			new BinnedHistogram(
				name,config,null,
				map(sort(toVector(data), d -> d.doubleValue(), false), d -> d.doubleValue() )
		));
		h.setColor(cit.next());
		return h;
	}
	
	/**
	 * A null name removes the element from the legend; an empty string still gets a legend entry.
	 */
	protected <A extends PlotElement> A check_legend(String name, A pe)
	{
		if(name!=null) return pe;
		config.ignoreInLegend(pe);
		return pe;
	}
	
	/**
	 * Most line-based plots end here; the data is read once for saving and again by Line.create.
	 */
	public <C,A extends Number,B extends Number> Line line(String name, Collection<C> data, NumUtils.NumberGetter<C,A> ng1, NumUtils.NumberGetter<C,B> ng2) {
		if(save_data)
		{
			XYData ld = new XYData();
			apply(data, _e -> ld.xydata.add(
					Pair.create(ng1.get(_e).doubleValue(),ng2.get(_e).doubleValue())
			));
			
			plot_element2data.put(name,ld);
		}
		
		Line l=  check_legend(name,Line.create(name, config, data, ng1, ng2));
		l.setColor(cit.next());
		return l;
	}
	
	public <A extends Number> Line idxline(String name,Vector<A> data)
	{
		return idxline(name, data, d-> d);
	}
	
	
	/**
	 * Uses each element's index as x. With save_data, the YData stored first is replaced by the
	 * XYData that line() stores under the same name, so written output has the index as x.
	 */
	public <C,A extends Number> Line idxline(String name,Vector<C> data, NumUtils.NumberGetter<C,A> ng)
	{
		if(save_data)
		{
			YData yd = new YData();
			apply(data, _e -> yd.ydata.add(ng.get(_e).doubleValue()));
			plot_element2data.put(name, yd);
		}
		
		return line(name,
			mapIndex(data.size(), _idx -> Pair.create(_idx,ng.get(data.get(_idx)))),
			_p -> _p.getFirst(), _p -> _p.getSecond()
		);
	}
	
	
	public <C,A extends Number,B extends Number> ExplicitHistogram expl_histogram(String name, Collection<C> data, NumUtils.NumberGetter<C,A> ng1, NumUtils.NumberGetter<C,A> ng2)
	{
		return expl_histogram(name, data, ng1, ng2, null);
	}
	
	/**
	 * Each element gives one bar at x from ng1 with height from ng2. With a label getter, the
	 * bottom axis is replaced by those labels at the bar positions, and the bottom margin is label
	 * width times 1.05, capped at 25. For example, 10 units give 10.5, while 30 units give 25.
	 */
	public <C,A extends Number,B extends Number> ExplicitHistogram expl_histogram(String name, Collection<C> data, NumUtils.NumberGetter<C,A> ng1, NumUtils.NumberGetter<C,A> ng2, ObjectGetter.MapGetter<C,String> label_getter)
	{
		if(save_data) throw new RuntimeException("save data is not yet implemented for plot type!");
		Vector<C> cdata = toVector(data);
		Vector<Pair<Double,Double>> fpks = map(cdata, d-> Pair.create(ng1.get(d).doubleValue(),ng2.get(d).doubleValue()));
		ExplicitHistogram h= ExplicitHistogram.create(name, config, fpks);
		h.setColor(cit.next());
		
		if(label_getter!=null)
		{
			Vector<Double> x = map(fpks,d->d.getFirst());
			Vector<String> labels = map(cdata,c-> label_getter.get(c));
			
			config.setAxes(new Axis(
					Axis.SIDE.BELOW,x,labels,
					true,null,null,null,Color.red,Color.blue,PlotConfiguration.LABEL_ROTATION.PERPENDICULAR_TO_AXIS 
			), new Axis(Axis.SIDE.LEFT));

			double width = min(25,Rplot.RPlotConfiguration.getLabelWidthInMarginUnits(config, labels)*1.05);
			config.setBottomMargin(width);
		}
		
		return h;
	}
	
	public <C,A extends Number,B extends Number> Points points(String name, Collection<C> data, NumUtils.NumberGetter<C,A> ng1, NumUtils.NumberGetter<C,B> ng2) {
		if(save_data)
		{
			XYData ld = new XYData();
			apply(data, _e -> ld.xydata.add(Pair.create(ng1.get(_e).doubleValue(),ng2.get(_e).doubleValue())));
			plot_element2data.put(name, ld);
		}
		Points p = Points.create(name, config, data, ng1, ng2);
		p.setColor(cit.next());
		return p;
	}
	
	
	
	/**
	 * The errors pair is handed unchanged to Points.setErrors after the points are built from x
	 * and y.
	 */
	public <C,A extends Number,B extends Number> Points pointsWithError(String name, Collection<B> x, Collection<B> y, UPair<Vector<Double>> errors) {
		Points p = points(name,x,y);
		p.setErrors(errors);
		return p;
	}
	
	
	/**
	 * x and y are parallel collections converted to doubles; a null name keeps the points out of
	 * the legend.
	 */
	public <C,A extends Number,B extends Number> Points points(String name, Collection<B> x, Collection<B> y) {
		if(save_data)
		{
			throw new RuntimeException("save data is not yet implemented for plot type!");
		}
		Points p = check_legend(name, new Points(name,config,map(x,d-> d.doubleValue()), map(y,d-> d.doubleValue()), null));
		p.setColor(cit.next());
		return p;
	}
	
	public <A extends Number> Points points(String name,Collection<UPair<A>> data)
	{
		return points(name,data,_d -> _d.getFirst(), _d -> _d.getSecond());
	}
	
	
	/**
	 * A bin count of zero or less means one bin per value. For example, 500 values with nbins 0
	 * give 500 bins.
	 */
	public <A extends Number> Line cumhist(String name, Collection<A> data, int nbins)
	{
		return cumhist(name, data, nbins > 0 ? nbins :  data.size(), false,false);
	}
	
	public <C,A extends Number> Line cumhist(String name, Collection<C> data, NumUtils.NumberGetter<C,A> ng, int nbins)
	{
		return cumhist(name, data, ng, nbins,false,false);
	}
	
	public <C,A extends Number> Line cumhist(String name, Collection<C> data, NumUtils.NumberGetter<C,A> ng, int nbins,boolean reverse)
	{
		return cumhist(name, data, ng, nbins,reverse,false);
	}
	public <C,A extends Number> Line cumhist(String name, Collection<C> data, NumUtils.NumberGetter<C,A> ng,int nbins,boolean reverse,boolean percent)
	{
		return cumhist(name, map(data, c->ng.get(c)), nbins, reverse, percent);
	}
	
	/**
	 * Returns (x, y) pairs from NumUtils.getHistogramInfo, cumulative or not, optionally reversed
	 * and as percentages.
	 */
	public static <A extends Number> Vector<Pair<Double,Double>> getHistogramInfo(Collection<A> data, int nbins, boolean cumulative, boolean reverse, boolean percent)
	{	
		return NumUtils.getHistogramInfo(data, nbins, cumulative, reverse, percent);
	}
	
	
	public <A extends Number> Line cumhist(String name, Collection<A> data,boolean percent)
	{
		// Uses one bin per value, capped at 1000 bins.
		return cumhist(name,data, min(1000,data.size()), false, percent);
	}
	
	public <A extends Number> Line cumhist(String name, Collection<A> data,  int nbins,boolean reverse,boolean percent)
	{
		// Empty data yields null: no element is created and no color is taken.
		if(data.size() == 0) return null;
		Vector<Pair<Double,Double>> hist = getHistogramInfo(data, nbins, true, reverse, percent);
		if(save_data)
		{
			XYData ld = new XYData();
			ld.xydata = hist;
			plot_element2data.put(name, ld);
		}
		return line(name,hist,_p -> _p.getFirst(), _p -> _p.getSecond());
	}
	
	
	public <A extends Number> CumulativeHistogram cumhist(String name, Collection<A> data)
	{
		return cumhist(name, data, d-> d);
	}
	
	
	/**
	 * Unlike the binned cumhist variants, this passes raw values to a CumulativeHistogram element,
	 * with percentages switched off.
	 */
	public <C,A extends Number> CumulativeHistogram cumhist(String name, Collection<C> data,NumUtils.NumberGetter<C,A> ng)
	{
		CumulativeHistogram ch = check_legend(name,new CumulativeHistogram(name,config,null,map(data, x-> ng.get(x))));
		if(save_data) {
			YData yd = new YData();
			apply(data, _e -> yd.ydata.add(ng.get(_e).doubleValue()));
			plot_element2data.put(name, yd);
		}
		ch.setPercentage(false);
		ch.setColor(cit.next());
		return ch;
	}
	
	/**
	 * Saves the raw values first, so empty input still records an entry; the line() call then
	 * replaces that entry with the histogram's (x, y) pairs.
	 */
	public <A extends Number>  Line hist(String name,Collection<A> data, int nbins,boolean reverse,boolean percent)
	{
		if(save_data)
		{
			YData yd = new YData();
			apply(data, _e -> yd.ydata.add(_e.doubleValue()));
			plot_element2data.put(name, yd);
		}
		
		if(data.size() == 0) return null;
		Vector<Pair<Double,Double>> hist = getHistogramInfo(data, nbins, false, reverse, percent);
		return line(name,hist,p -> p.getFirst(), p -> p.getSecond());
	}
	
	

	public <C,A extends Number> BinnedHistogram hist(String name, Collection<C> data,NumUtils.NumberGetter<C,A> ng, NumUtils.NumberGetter<C,A> x_getter)
	{
		if(save_data) 
		{
			throw new RuntimeException("save data is not yet implemented for plot type!");
		}
		
		BinnedHistogram ch = check_legend(name, new BinnedHistogram(name,config,null,map(data, x-> ng.get(x))));
		
		ch.setColor(cit.next());
		return ch;
	}
	
	
	/**
	 * Builds a CumulativeHistogram with setLessThen(true) and returns nothing; the element stays
	 * in config and is drawn at the next render.
	 */
	public <C,A extends Number> void rev_cumhist(String name, Collection<C> data,NumUtils.NumberGetter<C,A> ng)
	{
		if(save_data) throw new RuntimeException("save data is not yet implemented for plot type!");

		CumulativeHistogram ch = check_legend(name,new CumulativeHistogram(name,config,null,map(data, x-> ng.get(x))));
		ch.setLessThen(true);
		
		ch.setColor(cit.next());
	}
	
	public <A extends Number,B extends Number,C> Points scatter(String name,Collection<C> data, NumUtils.NumberGetter<C,A> ng1, NumUtils.NumberGetter<C,B> ng2)
	{
		return scatter(name, data, null, ng1, ng2);
	}
	
	public Abline abline(String n, Double v, Double h, Double intercept, Double slope)
	{
		// With save_data on, this line is only reported on standard error; it is never recorded.
		if(save_data) System.err.println("ABLINE WILL NOT BE SAVED");
		Abline ab = new Abline(n, config, v, h,intercept, slope);
		ab.setColor(cit.next());
		return ab;
	}
	
	/**
	 * A non-null abline adds an unnamed line through the origin with that value as slope, so 1.0
	 * draws y = x; that line gets no color from cit.
	 */
	public <A extends Number,B extends Number,C> Points scatter(String name,Collection<C> data, Double abline, NumUtils.NumberGetter<C,A> ng1, NumUtils.NumberGetter<C,B> ng2)
	{
		if(save_data)
		{
			XYData ld = new XYData();
			apply(data, _e -> ld.xydata.add(Pair.create(ng1.get(_e).doubleValue(),ng2.get(_e).doubleValue())));
			plot_element2data.put(name, ld);
		}
		
		if(abline!=null)
		{
			new Abline("", config, (Vector<Double>)null, (Vector<Double>)null, 0.0, abline);
		}
		Points p=  Points.create(name, config, data, ng1, ng2);
		p.setColor(cit.next());
		return p;	
	}
	
	public <A extends Number,B extends Number,C> DensityScatter2 dens_scatter2(String name, Collection<C> data, NumUtils.NumberGetter<C,A> ng1, NumUtils.NumberGetter<C,B> ng2)
	{
		return dens_scatter2(name, map(data, x-> ng1.get(x)),map(data, x-> ng2.get(x)));
	}
	
	public <A extends Number,B extends Number,C> ContourPlot contourPlot(String name, Collection<C> data, NumUtils.NumberGetter<C,A> ng1, NumUtils.NumberGetter<C,B> ng2)
	{
		return contourPlot(name, map(data, x-> ng1.get(x)),map(data, x-> ng2.get(x)));
	}
	
	
	public <A extends Number,B extends Number> ContourPlot contourPlot(String name, Vector<A> v1, Vector<B> v2)
	{
		// Unlike most factories, the contour and density-scatter-2 elements are given no color
		// from cit.
		return new ContourPlot(name, config, v1,v2,null);
	}
	
	public <A extends Number,B extends Number> DensityScatter2 dens_scatter2(String name, Vector<A> v1, Vector<B> v2)
	{
		return new DensityScatter2(name, config, v1,v2,null);
	}
	
	
	public <A extends Number,B extends Number,C> DensityScatter dens_scatter(String name, Collection<C> data, NumUtils.NumberGetter<C,A> ng1, NumUtils.NumberGetter<C,B> ng2)
	{
		return dens_scatter(name, data, null, ng1, ng2);
	}
	
	public <A extends Number,B extends Number,C> DensityScatter dens_scatter(String name, Collection<C> data, Double abline, NumUtils.NumberGetter<C,A> ng1, NumUtils.NumberGetter<C,B> ng2)
	{
		if(save_data) throw new RuntimeException("save data is not yet implemented for plot type!");
		
		// A Points element from the same data is created against config in addition to the density
		// layer.
		Points.create(name, config, data, ng1, ng2);
		
		
		DensityScatter ds = new DensityScatter(name, config, map(data, x-> ng1.get(x)),map(data, x-> ng2.get(x)),null);
		ds.setColor(cit.next());
		return ds;
		
	}
	
	
	/**
	 * Builds a labeled axis with a continuous black line at the given positions, replacing
	 * whatever axis config holds for that side.
	 */
	public void setAxis(Axis.SIDE side, Vector<Double> at, Vector<String> labels, PlotConfiguration.LABEL_ROTATION rotation)                                                       
	{                                                                   
		config.setAxis(new Axis(side,at,labels,true,Line.STYLE.CONTINUOUS,
				1.0,1.0,Color.black,Color.black,rotation
		));
		
	}                                                                   
																		
	public void setAxis(Axis.SIDE side)                                      
	{                                                                   
		config.setAxis(new Axis(side));                                 
		
	}                                                                   
	
	
	/**
	 * Sets the plot width to 40 pixels per category, at least 300, then resets, which drops
	 * earlier elements, title and labels. For example, 10 categories give 400 pixels. Set the
	 * title and labels after this call, and expect one color per category.
	 */
	public <A,B extends Number> Barplot simple_barplot(String name, Collection<A> a, ObjectGetter.MapGetter<A, String> namegetter, ObjectGetter.MapGetter<A, B> valuegetter)        
	{                                                                   
		if(save_data) throw new RuntimeException("save data is not yet implemented for plot type!");
		
		this.auto_width = Math.max(300,a.size()*40);
		reset();
		config.setXlabel("");
		
		Barplot bp = Barplot.createFromCategoryCounts(name, config, a, namegetter, valuegetter);
		bp.setLabelRotation(
			PlotConfiguration.LABEL_ROTATION.PERPENDICULAR_TO_AXIS
		);

		bp.setColors(map(a,_d -> cit.next()).toArray(new Color[0]));
		bp.autoAdjustBottomMargin(config);
		
		return bp;
		
	}
	
     
	
	
	/**
	 * The datatype argument only fixes the builder's number type; its value is not used.
	 */
	public <A extends Number> BarPlotBuilder<A> barplot(String name, A datatype)
	{
		if(save_data) throw new RuntimeException("save data is not yet implemented for plot type!");
		return new BarPlotBuilder<A>(name);
	}
	
	public BoxPlotBuilder buildBoxPlot()
	{
		if(save_data) throw new RuntimeException("save data is not yet implemented for plot type!");
		return new BoxPlotBuilder();
	}
	
	
	
    public static <A extends Number> HeatMapBuilder<A> getHeatMapBuilderMultiPlot(A a) {
        // Both factories ignore their argument and give a builder with no PlotCreator, so
        // multi-format output stays off unless setPlotCreator is called.
        return new HeatMapBuilder<A>(null);
    }
	
    public static <A extends Number> HeatMapBuilder<A> getHeatMapBuilder(A a)
    {
    	return new HeatMapBuilder<A>(null);
    }
	
	public void setDebugFile(File f)
	{
		debugFile= f;
		// Also switches the session to a command file, which the debug file is saved from at
		// render time.
		rsession.setUseCommandFile(true);
	}
	
	/**
	 * Writes one tab-separated file named after the element, with whitespace turned into
	 * underscores, inside saveloc/title_save_data. The header is "x" plus the x label and "y" plus
	 * the y label; for example, labels "time" and "count" give "xtime\tycount", followed by one
	 * "%f\t%f" row per pair.
	 */
	void writeData(String name, File saveloc, XYData ld)
	{
		
		String xlabel = config.xlabel;
		String ylabel = config.ylabel;
		
		File titlefile = new File(saveloc,title_save_data );
		titlefile.mkdir();
		
		PrintWriter pw = FileUtils.getWriter(new File(titlefile,name.replaceAll("\\s+","_")));
		pw.printf("x%s\ty%s\n",xlabel,ylabel);
		apply(ld.xydata, _e-> pw.printf("%f\t%f\n",_e.getFirst(),_e.getSecond()));
		pw.close();
	}
	
	
	/**
	 * Single-column variant: a "y" header, then one value per line at six decimals.
	 */
	void writeData(String name, File saveloc, YData yd)
	{
		String ylabel = config.ylabel;
		
		File titlefile = new File(saveloc,title_save_data );
		titlefile.mkdir();
		
		PrintWriter pw = FileUtils.getWriter(new File(titlefile,name.replaceAll("\\s+","_")));
		pw.printf("y\n");
		apply(yd.ydata, _e-> pw.printf("%f\n",_e));
		pw.close();
	}
	
	
	/**
	 * Does nothing unless save_data is set. saveloc must be an existing directory here, since its
	 * listing is iterated.
	 */
	public void writeData(File saveloc)
	{
		if(!save_data) return;
		this.write_outdir = saveloc;
		
		// A title without any letter, or one generated here earlier, is replaced by "unnamed_plot_<n>", where n counts the
		// existing entries in saveloc whose name contains "unnamed_plot". For example, with two
		// such entries the title becomes unnamed_plot_2.
		if(title_save_data == null || !title_save_data.matches(".*[a-zA-Z]+.*") || title_save_data.startsWith("unnamed_plot_"))
		{
			int nr_unnamed_files= 0;
			for(String loc : saveloc.list())
			{
				if(loc.contains("unnamed_plot")) nr_unnamed_files++;
			}
			title_save_data=  String.format("unnamed_plot_%d",nr_unnamed_files);
		}
		
		
		// The counter counts every entry, named or not, so an unnamed third entry in map order is
		// written as unnamedxy_3.
		int elem_counter = 0;
		
		for(Map.Entry<String,PlotData> e : plot_element2data.entrySet())
		{
			elem_counter++;
			String name = (e.getKey() == null || e.getKey().length() == 0) ? String.format("unnamedxy_%d",elem_counter) :  e.getKey();
			// The plottype tag chosen by the subclass constructor picks the cast and the file
			// layout.
			switch(e.getValue().plottype)
			{
			case XYTYPE: writeData(name,saveloc,(XYData) e.getValue()); break;
			case YTYPE: writeData(name,saveloc,(YData) e.getValue()); break;
			default:
			}
			
		}

		// Cleared so a later call does not write the same elements again.
		plot_element2data.clear();
	}
	
	
	

/**
 * Demo that draws a sequence of plots into plotTestDir, requesting multi-format output before each
 * render, and then shows the collected images.
 */
public static void alexExamples()
{
	
	File outdir = new File("plotTestDir");
	
	
	outdir.mkdirs();
	
	PlotCreator pc = new PlotCreator();
	Vector<BufferedImage> examples = new Vector<BufferedImage>();
	 
    BoxPlotBuilder bpp = pc.buildBoxPlot();
    
    Iterator<Color> it = ColorManager.getColorIterator();
    Vector<Color> cols = mapIndex(3, _i-> it.next());
    
    for(int i=0; i<5; i++) {
    	for(int j=0; j<3; j++) {
    		Double shift = Math.random();
    		// Each box summarizes 1000 shifted uniform samples. Only the first group adds legend
    		// names, and only the middle box of each group of three shows its label on the x axis.
    		bpp.addBox("i:"+i, i==0 ? "j:"+j : null ,NumUtils.getNumInfo(mapIndex(1000,_i -> shift+Math.random())).quantiles,cols.get(j),j==1);
    	}
    }
    pc.setLabels("", "fc",null);
    
    int plotidx = 0;
    // Formats must be requested before the render that consumes them, here bpp.plot.
    pc.writeInMultipleFormats(new File(outdir,String.format("test%02d", ++plotidx)));
    examples.add(bpp.plot("top"));
    
    BarPlotBuilder bpb = pc.barplot("", 0);
    for(int i=0;i<10; i++)
    {
    	for(int j=0;j<3; j++)
    	{
			// Column names are the j values and row names the i values, each value a random
			// integer below 20.
			bpb.add(""+j, ""+i, (int)(Math.random()*20));
    	}

    }
    
    bpb.setStacked(true);
    bpb.compile("topright");
    
    
	pc.writeInMultipleFormats(new File(outdir,String.format("test%02d",++plotidx)));
	examples.add(pc.getImage());
	ImageUtils.showImage("what", ImageUtils.concat(examples));
    
    
    
    double alpha = 10.0;
    double beta = 24.0;
    BetaDistribution bd = new BetaDistribution(alpha,beta);
    Vector<Double> d = mapIndex(100000, _i-> bd.sample());
    // 120 bins, shown as percentages.
    pc.hist(String.format("%2.2f vs %2.2f",alpha,beta), d,120,false,true);

    BetaDistribution bd2 = new BetaDistribution(1.0,2.4);
    d = mapIndex(100000, _i-> bd2.sample());
    pc.hist("1.0 vs 2.4", d,120,false,true);
    
    pc.setLabels("a", "b", "topright");
    pc.writeInMultipleFormats(new File(outdir,String.format("test%02d",++plotidx)));
    examples.add(pc.getImage());
    
    
    
    
    Vector<Pair<String,Double>> data = ObjectGetter.mapIndex(10,
    		_i -> Pair.create("c"+(_i+1),Math.random()*100.0)
    );
    // simple_barplot resets the creator, so the title and labels are set after it.
    pc.simple_barplot("", data,_d-> _d.getFirst(), _d-> _d.getSecond());
    pc.setTitle("simple barplot");
    pc.setLabels("","some percentage",null);
    
    pc.writeInMultipleFormats(new File(outdir,String.format("test%02d",++plotidx)));
    examples.add(pc.getImage());

    
    HeatMapBuilder<Double> hmp = getHeatMapBuilderMultiPlot(0.0);
    /**
     * samples from two normal distributions; the heatmap shows
     * the absolute differences between the samples
     */
    NormalDistribution nd1 = new NormalDistribution(100,20);
    NormalDistribution nd2 = new NormalDistribution(50,10);
    
    java.util.Vector<Pair<String, Double>> values = ObjectGetter.mapIndex(5,_i -> Pair.create("nd1."+_i,nd1.sample()));
    
    values.addAll(
    		ObjectGetter.mapIndex(5,_i -> Pair.create("nd2."+_i,nd2.sample()))    
    );

    // Zero on the diagonal, then each pair from getPairs gets its absolute difference, stored in
    // both orientations.
    ObjectGetter.apply(values,_p -> hmp.addValue(_p.getFirst(), _p.getFirst(), 0.0));
    ObjectGetter.apply(ObjectGetter.getPairs(values,true),_p -> 
    	hmp.addValue(_p.getFirst().getFirst(), _p.getSecond().getFirst(), abs(_p.getFirst().getSecond()-_p.getSecond().getSecond()),true)
    );
    
    pc.writeInMultipleFormats(new File(outdir,String.format("test%02d",++plotidx)));
    examples.add(hmp.getImage());
    
    
    Vector<Double> nddist = ObjectGetter.mapIndex(10000,_d -> nd1.sample() );
    // One bin per sample, once forward and once reversed.
    pc.cumhist("cumhist",nddist,nddist.size(),false,false);
    pc.cumhist("rev-cumhist",nddist,nddist.size(),true,false);
    pc.setTitle("cumhists absolute");
    pc.setLabels("normal distrib value","freq","right");
    pc.writeInMultipleFormats(new File(outdir,String.format("test%02d",++plotidx)));
    examples.add(pc.getImage());

    pc.cumhist("relative cumhist",nddist,nddist.size(),false,true);
    pc.cumhist("rev-cumhist",nddist,nddist.size(),true,true);
    
    pc.setTitle("cumhists relative");
    pc.setLabels("normal distrib value","freq","right");
    pc.writeInMultipleFormats(new File(outdir,String.format("test%02d",++plotidx)));
    examples.add(pc.getImage());

    Vector<Double> nddist2 = ObjectGetter.mapIndex(10000,_d -> nd2.sample() );

    // The indices serve as data, and the getters look up the two samples; 1.0 adds the y = x line.
    pc.scatter("",IteratorUtils.rangev(nddist.size()), 1.0, _i -> nddist.get(_i), _i -> nddist2.get(_i));
    pc.setTitle("scatter plot");
    pc.setLabels("normal 100,20", "normal 50, 10",null);
    pc.writeInMultipleFormats(new File(outdir,String.format("test%02d",++plotidx)));
    examples.add(pc.getImage());
    
    pc.dens_scatter("",IteratorUtils.rangev(nddist.size()), _i -> nddist.get(_i), _i -> nddist2.get(_i));
    pc.setTitle("density scatter plot");
    pc.setLabels("normal 100,20", "normal 50, 10",null);
    pc.writeInMultipleFormats(new File(outdir,String.format("test%02d",++plotidx)));
    examples.add(pc.getImage());
    
    
    
	double start=  40;
	double step = 10;
    // Twelve bins of width 10 from 40; bin i covers [40+10i, 50+10i] and holds the probability
    // mass of that range. For example, bin 0 covers [40, 50].
    Vector<UPair<Double>> peaks = ObjectGetter.mapIndex(12, 
    		_i -> UPair.createU(start+_i*step, nd1.cumulativeProbability(start+_i*step, start+(_i+1)*step))
    );
    
    Vector<UPair<Double>> peaks2 = ObjectGetter.mapIndex(12,
		_i -> UPair.createU(start+_i*step,nd2.cumulativeProbability(start+_i*step, start+(_i+1)*step))    
    );
    
    // Bars are shifted 5 to the bin middle; a label reads the unshifted start, so a start of 60
    // gives "step: 2".
    pc.expl_histogram("nd1",peaks, _p -> _p.getFirst()+5,_p -> _p.getSecond(), 
    	_p -> String.format("step: %.0f", ((_p.getFirst()-start)/step))
     );
    pc.expl_histogram("nd2",peaks2, _p -> _p.getFirst(), _p -> _p.getSecond());
    pc.setLabels("", "cum prob in "+step+" ranges", "top");
    pc.writeInMultipleFormats(new File(outdir,String.format("test%02d",++plotidx)));
    examples.add(pc.getImage());
    
    
    ImageUtils.showImage("test plots", ImageUtils.vconcat(examples));
    
}

	
	public static void main(String args[])
	{
		alexExamples();
	}
	
	static class TestM<K,V,C extends Collection> extends HashMap<K,C>
	{
		
		@Override
		public C put(K k, C c)
		{
			return super.put(k, c);
		}
		public C putElem(K k, V v)
		{
			
			return null;
		}
	}

	/**
	 * Collects (row, column) values, builds a matrix, and draws it with gplots heatmap.2 in its
	 * own R session into a temporary PNG that is read back as an image.
	 */
	public static class HeatMapBuilder<A extends Number>
	{
		Logger log = LogConfig.getLogger();
		
		
		PlotCreator pc;
		
		int width = 1200;
		int height= 1200;
		/**
		 * Number of colors requested from R's heat.colors palette.
		 */
		int num_colors = 60;
		/**
		 * Value written into matrix cells that have no added value.
		 */
		double missing_value = 0;
		boolean no_cluster = false;
		
		public boolean cluster_col = true;
		public boolean cluster_row = true;
		
		String title =null;
		
		/**
		 * Keyed by (row, column); adding the same cell again replaces its value.
		 */
		HashMap<UPair<String>, A> values = new HashMap<UPair<String>, A>();
		
		Vector<String> rownames = null;
		Vector<String> colnames =null;
		
		Vector<Integer> rowcolors = null;
		Vector<Integer> colcolors = null;
		
		double cell_row_size = 1.0;
		double cell_col_size= 1.0;
		
		/**
		 * First entry is for columns, second for rows, as in setLabels and setDendogram.
		 */
		UPair<Boolean> showlabels = UPair.createU(true,true);
		UPair<Boolean> showdendogram = UPair.createU(true,true);
		
		/**
		 * The argument is ignored, so pc remains null until setPlotCreator is called.
		 */
		public HeatMapBuilder(PlotCreator pc)
		{
		}
		
		public HeatMapBuilder()
		{
		}
		
		public void setPlotCreator(PlotCreator pc)
		{
			this.pc = pc;
		}
		
		public void setLabels(boolean col, boolean row)
		{
			showlabels = UPair.createU(col, row);
		}
		
		public void setDendogram(boolean col, boolean row)
		{
			showdendogram = UPair.createU(col, row);
		}
		
		public void setCluster(boolean b)
		{
			// Turning clustering off appends dendrogram='none' with Rowv and Colv FALSE to the
			// heatmap call.
			no_cluster = !b;
		}
		
		public void setTickSize(double row, double col)
		{
			this.cell_row_size = row; this.cell_col_size = col;
		}
		
		public void setSize(int width,int height)
		{
			this.width = width;
			this.height = height;
		}
		
		public void setTitle(String fmt,Object... data)
		{
			this.title = String.format(fmt,data);
		}
		
		
		public void setRownames(Vector<String> v)
		{
			this.rownames = v;
		}
		
		public void setColnames(Vector<String> v)
		{
			this.colnames = v;
		}
		
		public void setRowColors(Vector<Integer> v)
		{
			this.rowcolors = v;
		}
		
		public void setColColors(Vector<Integer> v)
		{
			this.colcolors = v;
		}
		
		
		/**
		 * A symmetric add also stores the mirrored cell; with row equal to col, both writes hit
		 * the same key.
		 */
		public void addValue(String row, String col, A value, boolean simmetric)
		{
			values.put(UPair.createU(row, col), value);
			if(!simmetric) return;
			
			values.put(UPair.createU(col, row), value);
		}
		
		public void addValue(String row, String col, A value)
		{
			addValue(row, col, value, false);
		}
		
		/**
		 * Loads gplots, defines the palette, builds the heatmap.2 argument list from the flags,
		 * then calls it on the R data frame named data, so that frame must already be assigned.
		 */
		void writeCommands(Object[][] matrix, Rsession session, boolean savecommandfile)
		{
			session.invokeCommand("library(\"gplots\")",true,true);
			session.invokeCommand(String.format("color.palette=heat.colors(%d); ",
				num_colors
			),true,true);
			
			StringBuffer params = new StringBuffer();
			
			if(!cluster_col) params.append(", Colv=NA");
			if(!cluster_row) params.append(", Rowv=NA");
			
			if(!showlabels.getFirst()) params.append(", labCol=F");
			if(!showlabels.getSecond()) params.append(", labRow=F");
			
			if(!showdendogram.getFirst()) params.append(", Colv=F");
			if(!showdendogram.getSecond()) params.append(", Rowv=F");
			
			params.append(", trace=\"none\"");
			params.append(", margins=c(25,25)");
			// Both sizes are formatted with three decimals, for example 1.0 becomes 1.000.
			params.append(String.format(", cexCol=%2.3f,cexRow=%2.3f", cell_row_size,cell_col_size));
			
			if(title!=null) params.append(", key.title=\""+title+"\"");
			
			params.append(", col=color.palette");
			if(rowcolors!=null) params.append(String.format(",colRow=c(%s)",StringUtils.joinObjects(",", rowcolors)));
			if(colcolors!=null) params.append(String.format(",colCol=c(%s)",StringUtils.joinObjects(",", colcolors)));
			if(no_cluster) params.append(", dendrogram = 'none', Rowv = FALSE, Colv = FALSE  ");
			

			session.invokeCommand("heatmap.2(as.matrix(data),"+params.toString()+")", true,true);
			session.executeCommandFile(1200000);
		}
		
		public BufferedImage getImage()
		{
			return getImage(null);
		}
		
		/**
		 * Renders into a temporary PNG, writes any requested multi-format files first, optionally
		 * saves the R command file to saveR, then reads the image and deletes the temporary file.
		 */
		public BufferedImage getImage(File saveR)
		{
			File tmpfile = null;
			try {
				tmpfile = File.createTempFile("heatmap", ".png");
			} catch (IOException ie) {
				throw new FRuntimeException("error: %s at creating tmpfile for heatmap",ie,ie.getMessage());
			}
			tmpfile.deleteOnExit();

			// Without explicit names, rows and columns are the sorted distinct first and second
			// keys. They are stored in the fields, so later calls reuse them even after new values
			// are added.
			this.rownames = rownames != null ? rownames : toSortedVector(mapToSet(values.keySet(), _p -> _p.getFirst()),true);
			this.colnames = colnames != null ? colnames : toSortedVector(mapToSet(values.keySet(), _p -> _p.getSecond()),true);
			
			// The matrix is indexed [column][row]; for example, rows {a, b} and columns {x, y, z}
			// give a 3-by-2 array whose missing cells hold missing_value.
			Object[][] matrix = new Object[colnames.size()][rownames.size()];
			for(int i=0; i < rownames.size(); i++)
			{
				for(int j=0; j < colnames.size(); j++)
				{
					A value = values.get(UPair.createU(rownames.get(i), colnames.get(j))); 
					matrix[j][i] = value == null ? missing_value : value.doubleValue();
				}
			}

			Rsession session = new Rsession();
			try
			{
				/** warnings from the heatmap commands are ignored */
				session.setWarnHandler(s-> {
				});
				
				log.debug("heatmap: pc: %s mult formats: %s width: %d height: %d\n",
					pc, pc == null ? null : pc.multi_formats,width,height
				);
				
				PrintWriter script_pw = null;
				// Each pending format reassigns the data frame; the script target only opens its
				// writer, while PNG and EPS targets open a device, draw, and close it.
				if(pc != null && pc.multi_formats!=null)
				{
					for(Pair<File,Rplot.DEVICE> p : pc.multi_formats)
					{
						session.assignDataFrame("data", matrix, colnames.toArray(new String[0]), rownames.toArray(new String[0]));
						if(p.getSecond() == null)
						{
							script_pw = FileUtils.getWriter(p.getFirst());
							continue;
						}
						switch(p.getSecond())
						{
							case PNG:         session.invokeCommand(String.format("png(%s, width=%d,height=%d)", 
									quote(wescape(p.getFirst().getAbsolutePath())),width,height
									),true,true); break;
							case EPS: session.invokeCommand(String.format("setEPS();postscript(%s)",
									quote(wescape(p.getFirst().getAbsolutePath())),width,height
									),true,true); break;
						}
						
						writeCommands(matrix,session,false);
						session.invokeCommand("dev.off()",true,true);
					}
				}
				session.setUseCommandFile(true);
				
				// With a script target, the main render's commands are buffered and copied into
				// the script file below.
				if(script_pw!=null) session.activateCommandBuffer(true);
				
				session.assignDataFrame("data", matrix, colnames.toArray(new String[0]), rownames.toArray(new String[0]));
				log.debug("write png format");
				session.invokeCommand(String.format("png(%s, width=%d,height=%d)",
					quote(wescape(tmpfile.getAbsolutePath())),width,height),true,true
				);
				writeCommands(matrix,session,saveR != null);
				if(saveR!=null) session.saveCommandFile(saveR);
				
				if(script_pw!=null)
				{
					for(String l : session.getCommandBuffer()) script_pw.println(l);
					session.activateCommandBuffer(false);
					script_pw.close();
				}
				session.invokeCommand("dev.off()",true,true);
			}
			catch(Exception e)
			{
				session.destroy();
				throw new FRuntimeException("error: %s at creating heatmap",e,e.getMessage());
			}
			session.destroy();
			
			try{Thread.sleep(1500);}catch(InterruptedException e){}
			
			BufferedImage bim =ImageUtils.readImage(tmpfile);
			tmpfile.delete();
			
			return bim;
		}
	}//heatmap
	
	
	/**
	 * Inner class, so its boxes, margins and tick labels go into the enclosing creator's config
	 * and xtics; rendering goes through that creator's getImage.
	 */
	public class BoxPlotBuilder
	{
		Vector<String> labels = new Vector<String>();
		Vector<Vector<Double>> qv  = new Vector<Vector<Double>>();
		Vector<Color> colors = new Vector<Color>();
		Vector<String> legends = new Vector<>();
		boolean label_rotated = true;
		/**
		 * Its own color sequence, separate from the creator's, with the first color skipped by the
		 * constructor.
		 */
		Iterator<Color> cit= ColorManager.getColorIterator();
		
		public BoxPlotBuilder()
		{
			cit.next(); //skip the first color
		}

		public <A extends Number>  BoxPlotBuilder addBox(String name, Vector<A> quantiles)
		{
			return addBox(name, quantiles, cit.next());
		}
		

		public <A extends Number>  BoxPlotBuilder addBox(String name, Vector<A> quantiles, Color c)
		{
			return addBox(name,null,quantiles,c,true);
		}
		
		/**
		 * A null legend_name adds no legend entry, so legends need not line up with boxes; hiding
		 * a label stores null, which keeps later labels at their positions.
		 */
		public <A extends Number>  BoxPlotBuilder addBox(String name, String legend_name, Vector<A> quantiles, Color c, boolean show_in_xtics)
		{
			if(legend_name!=null) legends.add(legend_name);
			labels.add(show_in_xtics ? name : null);
			qv.add(convert(quantiles));
			colors.add(c);

			return this;
		}
		
		public void setLabelRotated(boolean b)
		{
			this.label_rotated = b;
		}


		public Boxplot getPlot()
		{
			return getPlot(null);
		}

		public Boxplot getPlot(String legendpos)
		{
			// Boxes get empty labels; the visible labels are drawn as custom x ticks through the
			// enclosing creator.
			Boxplot box = new Boxplot("", config, null,
					map(labels,_l -> ""),
					qv.toArray(new Vector[0])
			);
			
			
			box.setColors(colors);
			box.setAxes(false);
			
			if(label_rotated)
			{
			}
			
			if(labels.size() > 0)
			{
				int longest_label= NumUtils.max(filter_and_map(labels, _l -> _l != null, _l -> _l.length()));
				// Labels longer than 8 characters widen the margin by 0.1 per extra character. For
				// example, an 18-character label gives a multiplier of 1.05 + 1.0 = 2.05.
				double factor = max(longest_label-8,0) / 10.0; 
			    box.autoAdjustBottomMargin(config,1.05+factor);
				
				Vector<Pair<Double,String>> xtics = new Vector<Pair<Double,String>>();
				for(int i=0; i< labels.size();i++)
				{
					if(labels.get(i) == null || labels.get(i).length() == 0) continue;
					// Box i is labeled at x = i+1, so the first box's label sits at 1.0; null or
					// empty labels get no tick.
					xtics.add(Pair.create(1.0+i,labels.get(i)));
				}
				
				PlotCreator.this.rsession.invokeCommand(String.format("par(cex=%.3f);",PlotCreator.this.xtics_scale),true,true);
				PlotCreator.this.setXTics(xtics);
				PlotCreator.this.setXticsVertical(label_rotated);
			}
			
			if(legendpos!=null && legends.size() > 0)
			{
				config.configureLegend(legendpos,legends,"");
			}
			return box;
		}
		
		public void writePlotFile(File f)
		{
			PlotCreator.this.boxp = getPlot();
			PlotCreator.this.writeImage(f);
		}
		
		public BufferedImage plot()
		{
			return plot((String)null);
		}
		
		public BufferedImage plot(String legendpos)
		{
			return plot(getPlot(legendpos));
		}
		
		public BufferedImage plot(Boxplot boxp)
		{
			// Renders through the enclosing creator's getImage, which resets it afterwards.
			return PlotCreator.this.getImage();
		}
	}
	

	/**
	 * Collects (column, row, value) entries and, on compile, builds one Barplot against the
	 * enclosing creator's config.
	 */
	public class BarPlotBuilder<A extends Number>
	{
		Logger log = LogConfig.getLogger();
		
		/**
		 * A plain list, so repeated (column, row) entries are kept side by side.
		 */
		public Vector<Pair<Pair<String,String>,Object>> col2row2value = new Vector<Pair<Pair<String,String>,Object>>();
		boolean besides = true;
		String name;
		A defaultValue = null; 
		
		public BarPlotBuilder(String n)
		{
			name=n;
		}
		
		public BarPlotBuilder add(String column, String row, A value)
		{
			col2row2value.add(Pair.create(Pair.create(column,row),value));
			return this;
		}

		public < B> BarPlotBuilder addSimple(
			Vector<B> data,
			ObjectGetter.MapGetter<B,String> colgetter,
			ObjectGetter.MapGetter<B,A> vgetter
		)
		{
			// Every entry gets the empty row name, so all values fall into one row.
			apply(data, d->add(colgetter.get(d),"",vgetter.get(d)));
			return this;
		}

		public void setDefaultValue(A defval)
		{
			this.defaultValue = defval;
		}
		
		public void setStacked(boolean b)
		{
			// Stacked bars mean besides is false.
			besides  = !b;
		}
		
		public Barplot compile()
		{

			return compile("bottomleft");
		}
		
		public Barplot compile(String legendpos)
		{
			return compile(legendpos, null);
		}
		
		public Barplot compile(String legendpos, Vector<Pair<String,Color>> rowname2col)
		{
			log.info("will do barplot: %s\n",col2row2value);
			Barplot bp = new Barplot(name,config,col2row2value,defaultValue);
			bp.setBesides(besides);

			bp.setLabelRotation(
			PlotConfiguration.LABEL_ROTATION.PERPENDICULAR_TO_AXIS
		);

			if(legendpos!=null) config.configureLegend(legendpos);
			config.setXlabel("");

			HashSet<String> rownames =        mapToSet(col2row2value, c-> c.getFirst().getSecond());
			// One color from cit per distinct row name, unless explicit colors are given; those
			// are used in list order, and their names are not matched to rows.
			Vector<Color> colvec = rowname2col == null ? map(rownames,_e -> cit.next()) : map(rowname2col,_e-> _e.getSecond()); 

			bp.setColor(colvec);
			bp.autoAdjustBottomMargin(config);
			
			return bp;
		}
	}
	
	
	/**
	 * Single-column saved data, tagged YTYPE so writeData writes one column.
	 */
	static class YData extends PlotData
	{
		Vector<Double> ydata = new Vector<Double>();
		
		public YData()
		{
			this.plottype = PLOTTYPE.YTYPE;
		}
	}
	
	
	/**
	 * Paired saved data, tagged XYTYPE so writeData writes two columns.
	 */
	static class XYData extends PlotData
	{
		Vector<Pair<Double,Double>> xydata = new Vector<Pair<Double,Double>>();
		
		public XYData()
		{
			this.plottype = PLOTTYPE.XYTYPE;
		}
	}

	
	enum PLOTTYPE                                                                 
	{                                                                   
		XYTYPE,YTYPE                                                          
		              
	}                                                                   
	                                                                    
	/**
	 * Base for saved data; each subclass sets plottype in its constructor, and writeData switches
	 * on it.
	 */
	static class PlotData                                                                 
	{                                                                   
		PLOTTYPE plottype;
	}                                                                   
	
}
