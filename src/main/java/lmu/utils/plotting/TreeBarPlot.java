/*
 * Collects per-leaf values for one or more named bar series and renders, through R, a grouped
 * barplot above a plot of the leaves' tree, saved to an image file. Each addBar asks a ValueGetter
 * for every node name, appends the results to one flat matrix and records one color for the
 * series. plot then builds a Barplot from that matrix, splits the R device into two rows, draws
 * the bars, then the tree, and writes the image. Series must be added before plotting; size, log
 * scale, label scale and legend position are read only when plot runs.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.ColorManager;
import lmu.utils.ImageUtils;
import lmu.utils.Pair;
import lmu.utils.Rplot;
import lmu.utils.Rsession;

/**
 * for a given tree structure with some leaves this class
 * can plot one or more barplot data sets for the leaves and 
 * show them next to each other with the corresponding tree plot
 * below. 
 */
public class TreeBarPlot {

	String legendpos = "topright";
	String newick = null;
	int width = 600, height = 600;
	Collection<String> node_names;
	Vector<String> barnames = new Vector<String>();
	Vector<Color> colors = new Vector<Color>();
	/**
	 * One iterator per instance; each series added without a color takes the next one, so default
	 * colors follow the order of addBar calls.
	 */
	Iterator<Color> it = ColorManager.getColorIterator();

	/**
	 * Entries keyed by (series name, node name) with the getter's value; two series over three
	 * nodes give six entries, the first three for the first series.
	 */
	Vector<Pair<Pair<String, String>, Object>> bp_matrix = new Vector<Pair<Pair<String,String>,Object>>(); 


	public TreeBarPlot(Collection<String> node_names, String tree_in_newick_fmt) {
		this.node_names = node_names;
		this.newick = tree_in_newick_fmt;
	}
	
	public void addBar(String name, ValueGetter getter) {
		addBar(name, getter, (Color)null);
	}
	
	public void addBar(String name, ValueGetter getter, String color_name) {
		addBar(name, getter, ColorManager.getColor(color_name));
	}

	public void addBar(String name, ValueGetter getter, Color col) {
		if (col==null)
			col = it.next();
		
		barnames.add(name);
		// Every series gets one entry per node in the collection's iteration order, so all series
		// cover the same nodes.
		for (String node : node_names) {
			bp_matrix.add(new Pair<Pair<String,String>, Object>(
					new Pair<String, String>(name, node), getter.get(node)));	
		}
		colors.add(col);
	}
	
	boolean logy = false;

	double treelabelscale = 1;
	public void setLogY(boolean b) {
		logy = b;
	}

	public void setTreeLabelScale(double d) {
		treelabelscale = d;
	}
	
	public void setLegedPos(String pos ){
		legendpos = pos;
	}
	
	File debugFile = null;
	public void setDebugFile(File f) {
		debugFile = f;
	}
	
	void plot(Rsession session, String device, File outf) {
		// A session is created only when none is given, and only that one is destroyed at the end;
		// a caller's session stays open.
		boolean destroy_session = session==null;
		if (session==null)
			session = new Rsession();

		// create configurations
		Rplot.RPlotConfiguration confBars = new Rplot.RPlotConfiguration();
		confBars.setWidth(width);
		confBars.setHeight(height);
		confBars.setScale(treelabelscale);
		
		// create bars
		confBars.setLogY(logy);
		Barplot bars = new Barplot("barplot", confBars , bp_matrix, false, true, null, null, colors.toArray(new Color[0]));
		bars.hideXLabels();
		confBars.setAxes(null,null);
		confBars.setXlabel("");
		confBars.setYlabel("");
		confBars.setMargins(0d, 4d, 4d, 2d);
	
		if (legendpos!=null)
			confBars.configureLegend(legendpos);
		
		Rplot plot = new Rplot(confBars, session);
		// Two rows in one column: the barplot drawn next fills the top panel and the tree the
		// bottom one.
		plot.session.invokeCommand("par(mfrow=c(2,1))", true,true);
		plot.plot(false);
		// Axes were disabled in the bar configuration, so the y axis of the barplot is added here
		// explicitly.
		plot.session.invokeCommand("axis(2)",true,true);
		
		// create tree
		plot.session.invokeCommand("par(mar=c(2,4,0,2))", true,true);
		Rplot.RPlotConfiguration confTree = new Rplot.RPlotConfiguration();
		Tree tree = new Tree("tree", confTree, newick);
		Tree.RTreeConfigurator treeConf = new Tree.RTreeConfigurator();
		plot.session.invokeCommand(treeConf.getCommand(tree,  true), true, true);

		if (debugFile!=null) {
			plot.savePlotCommandFile(debugFile);
		}
		plot.endDevice(); // call before saving!
		ImageUtils.saveImage(plot.getBufferedImage(), outf);
		if (destroy_session)
			plot.session.destroy();
	}

	public void setSize(int width, int height) {
		this.width = width; this.height = height;
	}

	public void plot(File outf) {
		plot(null, outf);
	}

	public void plot(Rsession session, File outf) {
		// The device string is the text after the last dot of the file name, e.g. "out.png" gives
		// "png"; a name without a dot yields the whole name.
		String [] sp = outf.getName().split("\\.");
		plot(session, sp[sp.length-1], outf); 
	}

	public BufferedImage getPlottedImage() {
		return getPlottedImage(null);
	}
	
	public BufferedImage getPlottedImage(Rsession session) {
		File f = null;
		try {
			// The ".png" suffix makes the device name "png"; the file is read back into memory and
			// deleted afterwards.
			f = File.createTempFile("XXX", ".png");			
		} catch (IOException ie) {
			throw new RuntimeException("i/o error: " + ie.getMessage()+ " at creating tmpfile", ie);
		}
		plot(session, f);
		BufferedImage im = ImageUtils.readImage(f);
		f.delete();
		return im;
	}

	public static interface ValueGetter {
		/**
		 * should return value for given node. In most cases this is just
		 * a Number.
		 */
		public Object get(String node);
	}
}
