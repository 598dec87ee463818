/*
 * Draws a bar chart stacked above a tree in one R figure. A static initPlot walks a tree from its
 * root with getNewick, which writes the tree as a Newick string and records each visited node in
 * visit order. addBar evaluates a value getter on every recorded node and stores the results with
 * a colour. plot drives R through an Rsession, with the bars in the upper panel and the tree in
 * the lower, then saves the file. getPlottedImage renders to a temporary PNG and reads it back.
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
import lmu.utils.DataHeader;
import lmu.utils.DataTable;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.NumUtils;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Rplot;
import lmu.utils.Rsession;
import lmu.utils.SimpleOptionParser;
import lmu.utils.dag.DAG;
import lmu.utils.dag.DAGEntry;

public class TreeBarPlot2<A>{

	public static interface LabelGetter<A>{
		public String getLabel(A node);
	}
	public static interface ValueGetter<A,B extends Number>{
		public B get(A node);
	}
	
	/** config params **/
	
	String legendpos = "topright";	//null -> no legend
	
	/** THE MATRIX: **/
	String newick = null;
	int width = 600;
	int height = 600;
	/**
	 * Nodes in the order getNewick visits them; the position of a node here becomes its column key
	 * in bp_matrix.
	 */
	Vector<A> order = new Vector<A>();		//the elements
	Vector<String> barnames = new  Vector<String>();
	Vector<Color> colors = new Vector<Color>();
	/**
	 * Shared by all addBar calls without a colour, so each such bar takes the next colour of one
	 * sequence.
	 */
	Iterator<Color> it = ColorManager.getColorIterator();
	/**
	 * Keyed by (bar name, node index as a string) with that node's value; each addBar appends
	 * order.size() entries.
	 */
	Vector<Pair<Pair<String,String>,Object>> bp_matrix = new Vector<Pair<Pair<String,String>,Object>>();
	
	public static TreeBarPlot2<DAGEntry> initPlot(DAG d, boolean nodepth){
		return initPlot(d.getRoot(), (DAGEntry de) -> de.getChildren(), 
				(DAGEntry de) -> de.getName(), nodepth);
	}
	
	/**
	 * Every table column except pathfield becomes a bar, whose per-node value comes from
	 * DAG.getTableData with the aggregate named by aggr_func (main passes "sum" by default).
	 */
	public static TreeBarPlot2<DAGEntry> initPlot(DAG d, boolean nodepth, DataTable dt, String pathfield, String aggr_func){
		TreeBarPlot2<DAGEntry> tbp = initPlot(d.getRoot(), (DAGEntry de) -> de.getChildren(), 
				(DAGEntry de) -> de.getName(), nodepth);
		NumUtils.AGGREGATE f = NumUtils.AGGREGATE.get(aggr_func);
		for ( DataHeader dh : dt.header.headers ){
			if ( dh.getName().equals(pathfield) ) continue;
			tbp.addBar(dh.getName(),  (DAGEntry de) -> {return (Number)DAG.getTableData(de, dt, dh.getName(), f);});
		}
		return tbp;
	}
	
	public static<A> TreeBarPlot2<A> initPlot(A root, IteratorUtils.ChildGetter<A> chg, LabelGetter<A> lg, boolean nodepth){
		Vector<A> order = new Vector<A>();
		// the root starts at 1: doubling a depth of 0 would give every branch length 0
		String newick = getNewick(true,root,lg,order,1,chg,nodepth);
		return new TreeBarPlot2<A>(order,newick);
	}

	
	/**
	 * Pre-order recursion: a node is added to order before its children, so order.get(0) is the
	 * root. Depth doubles per level (1, 2, 4, ...) and is written as the branch length unless
	 * nodepth is set. Example: root a with leaves b and c and nodepth false gives
	 * "(a,(b:2,c:2));", and an inner node x at depth 2 with one leaf y gives "(x:2,(y:4))".
	 */
	public static<A> String getNewick(boolean is_root, A node, LabelGetter<A> info_getter, Vector<A> order, int depth ,IteratorUtils.ChildGetter<A> chg, boolean nodepth){
		order.add(node);
		System.out.println("getNewick on  " + node);
		String info = info_getter.getLabel(node);
		// Spaces become underscores so the label reads as one unquoted Newick name; a null label
		// gives an empty name.
		info = info == null ? "" : info.replaceAll(" ", "_");
		
		Collection<A> children = chg.getChildren(node);
		// A root without children still needs the parentheses and the closing semicolon to form a
		// complete tree.
		if ( children == null || children.size() == 0 ){
			if ( nodepth ) {
				if ( is_root ) return "(" + info + ");";
				System.out.printf("leaf newick: %s", info);
				return info;
			}else{
				if ( is_root ) return "(" + info + ":" + depth + ");";
				System.out.printf("leaf newick: %s", info);
				return info + ":" + depth;
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append('(' + info);
		// The label takes its branch length as a leaf does, before the comma that
		// separates it from the group of its children
		if (!is_root && !nodepth){
			sb.append(':');
			sb.append("" + depth);
		}
		sb.append(",(");
		boolean first = true;
		for ( A tn : children ){
			if ( first ){ first = false;}
			else{sb.append(',');}
			sb.append(getNewick(false,tn,info_getter, order, 2*depth, chg, nodepth));
		}
		sb.append("))");
		if ( is_root )	sb.append(';');
		return sb.toString();
	}	
	
	public TreeBarPlot2(Vector<A> nodes, String tree_in_newick_fmt){
		order = nodes;
		newick = tree_in_newick_fmt;
	}
	
	public <B extends Number> void addBar(String barname, ValueGetter<A,B> getter){
		addBar(barname,getter,(Color)null);
	}
	
	public <B extends Number> void addBar(String barname, ValueGetter<A,B> getter, String color_name){	
		addBar(barname,getter,ColorManager.getColor(color_name));
	}
	public <B extends Number> void addBar(String barname, ValueGetter<A,B> getter, Color col){
		if ( col == null ) col = it.next();
		barnames.add(barname);
		// The getter runs now, once per node, and its result is stored, so later changes to the
		// nodes do not reach the plot.
		for ( int i =0; i <  order.size(); i++){
			String on = "" + i;
			bp_matrix.add(Pair.create(Pair.create(barname,on), getter.get(order.get(i))));
		}
		colors.add(col);
		
	}
	
	boolean logy = false;
	double treelabelscale = 1.0; //see configuration for R command.
	
	public void setLogY(boolean b){
		logy = b;
	}
	
	public void setTreeLabelScale(double d){
		treelabelscale = d;
	}
	
	public void setLegedPos(String pos){
		legendpos = pos;
	}
	File debugFile=null;
	public void setDebugFile(File f){
		debugFile = f;
	}
	
	void plot(Rsession session, String device, File outf){
		// Only a session created here is destroyed at the end; a session passed in by the caller
		// stays open.
		boolean destroy_session = session == null;
		if ( session == null ) session = new Rsession();
		Rplot.RPlotConfiguration confBars = new Rplot.RPlotConfiguration();
		confBars.setWidth(width);
		confBars.setHeight(height);
		confBars.setScale(treelabelscale);
		confBars.setLogY(logy);
		System.out.printf("got colors: %s\n",colors);
		Barplot bars = new Barplot("barplot",confBars,bp_matrix,false,true,null,null,colors.toArray(new Color[0]));
		bars.hideXLabels();
		confBars.setAxes(null,null);
		confBars.setXlabel("");
		confBars.setYlabel("");
		
		confBars.setMargins(0,4,4,2);
		
		if ( legendpos != null ){
			confBars.configureLegend(legendpos);
		}
		Rplot plot = new Rplot(confBars,session);
		
		// Splits the device into two rows: the bar chart drawn next fills the top one and the tree
		// the bottom one.
		plot.session.invokeCommand("par(mfrow=c(2,1))", true, true);
		plot.plot(false);
		plot.session.invokeCommand("axis(2)", true, true);
		// A top margin of 0 places the tree directly under the bars.
		plot.session.invokeCommand("par(mar=c(2,4,0,2))", true, true);
		
		Rplot.RPlotConfiguration confTree = new Rplot.RPlotConfiguration();
		Tree tree = new Tree("tree",confTree,newick);
		Tree.RTreeConfigurator treeConf = new Tree.RTreeConfigurator();
		plot.session.invokeCommand(treeConf.getCommand(tree,true), true, true);
		if (debugFile!=null){
			plot.savePlotCommandFile(debugFile);
		}
		plot.savePlotTo(outf);
		if ( destroy_session) plot.session.destroy();
	}
	
	public void setSize(int width, int height){
		this.width = width;
		this.height  = height;
	}
	
	public void plot(File outf){
		plot(null,outf);
	}

	public void plot(Rsession session, File outf){
		// The text after the last dot of the file name, e.g. "png" for "out.png", is passed on as
		// the device.
		String[] sp = outf.getName().split("\\.");
		plot(session, sp[sp.length-1] , outf);
	}
	
	public BufferedImage getPlottedImage(){
		return getPlottedImage(null);
	}
	
	public BufferedImage getPlottedImage(Rsession session){
		File f = null;
		try{	
			// The ".png" suffix is what plot(session, File) reads as the device name; the file is
			// deleted once read.
			f = File.createTempFile("XXX", ".png");
		}catch ( IOException ie ){
			throw new RuntimeException("i/o error: " + ie.getMessage() + " at creating tmpfile", ie);
		}
		plot(session,f);
		BufferedImage im = ImageUtils.readImage(f);
		f.delete();
		return im;
	}
	
	public static void main(String[] args){
		// Only table is required; the rest fall back to the defaults below: path field "path",
		// separator "|", aggregate "sum".
		SimpleOptionParser cmd = new SimpleOptionParser("table", "pathfield", "pathsep", "aggr","rdebug", "o");
		cmd.setOptional("pathfield", "pathsep","aggr","rdebug","o");
		if ( ! OptionParser.parseParams(args, true, false, true, cmd) ) return;
		
		DataTable dt = DataTable.readFile(cmd.getFile("table"));
		String pf = cmd.getOptionalValue("pathfield", "path");
		
		String aggr = cmd.getOptionalValue("aggr", "sum");
		
		DAG d = DAG.buildDAGByNamePathes("tmp", "tmp", dt, pf, cmd.getOptionalValue("pathsep", "|"));
		d.getRoot().setName("all");
		TreeBarPlot2<DAGEntry> tbp = TreeBarPlot2.initPlot(d,true,dt,pf,aggr );
		if ( cmd.isOptionSet("rdebug") ) {
			tbp.setDebugFile(cmd.getFile("rdebug"));
		}
		if ( cmd.isOptionSet("o")){
			// Each getPlottedImage call renders again, so with o set the figure is drawn twice.
			ImageUtils.saveImage(tbp.getPlottedImage(),cmd.getFile("o"));
		}
		ImageUtils.showImage("tree", tbp.getPlottedImage());
	}
	
}
