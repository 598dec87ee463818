package lmu.utils.networks.layout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;
import lmu.utils.networks.XmlNetwork;

import org.jdom.Element;

/**
 * Layout a set of columns, where every column gets a node id set and its order
 * 
 * code duplication with FlowLayouter
 * @see FlowLayouter
 *
 */
public class ColumnLayouter {
	int colWidth;
	int colOffset=20;
	int rowOffset=15;
	int rowSpace;

	/**
	 * Create a layouter for fixed column and row widths
	 * @param colWidth column width in pixel
	 * @param rowSpace row width in pixel
	 */
	public ColumnLayouter(int colWidth, int rowSpace) {
		this.colWidth=colWidth;
		this.rowSpace=rowSpace;
	}

	/**
	 * set offset for columns in pixel; default=20
	 */
	public void setColOffset(int colOffset) {
		this.colOffset = colOffset;
	}

	/**
	 * set offset for rows in pixel; default=15
	 */
	public void setRowOffset(int rowOffset) {
		this.rowOffset = rowOffset;
	}

	/**
	 * get offset for rows in pixel; default=15
	 */
	public int getRowOffset() {
		return rowOffset;
	}

	/**
	 * get offset for column in pixel; default=20
	 */
	public int getColOffset() {
		return colOffset;
	}
	
	/**
	 * Position all nodes found in columns in the network
	 * @param net Network to layout
	 * @param columns sets of nodes to sort into columns (column to columnID starting at 0)
	 */
	public void layout(XmlNetwork net, Vector<Vector<String>> columns) {
		// In this list form, the first vector is the leftmost column and list order is top to
		// bottom order: with offsets 20 and 15 and rowSpace 30, the third node of the second
		// column gets x=20+colWidth and y=75.
		int x=colOffset;
		for(Vector<String> column:columns) {
			int y=rowOffset;
			for(String node:column) {
				// Every id in columns must exist in the network; an unknown id makes n null and
				// the next line throws.
				Element n = net.id2node.get(node);
				n.setAttribute("x", x+"");
				n.setAttribute("y", y+"");
				y+=rowSpace;
			}
			x+=colWidth;
		}
	}
	/**
	 * Position all nodes found in columns in the network
	 * @param network XML representation of the network (see {@link XmlNetwork}
	 * @param columns sets of nodes to sort into columns (column to columnID starting at 0)
	 */
	public void layout(Element network, Vector<Vector<String>> columns) {
		XmlNetwork net = new XmlNetwork(network);
		layout(net, columns);
	}

	/**
	 * Position all nodes found in columns in the network
	 * @param network XML representation of the network (see {@link XmlNetwork}
	 * @param id2col map node id to column
	 */
	public void layout(Element network, HashMap<String, Integer> id2col) {
		XmlNetwork net = new XmlNetwork(network);
		layout(net, id2col);
	}

	/**
	 * Position all nodes found in columns in the network
	 * @param net Network to layout
	 * @param id2col map node id to column
	 */	
	public void layout(XmlNetwork net, HashMap<String, Integer> id2col) {
		Vector<Integer> ypos = new Vector<Integer>();
		for(String id:id2col.keySet()) {
			int col = id2col.get(id);
			// Column numbers in id2col start at 1: column 1 sits at colOffset and column 3 at
			// colOffset+2*colWidth (20+2*100=220 for width 100). A column of 0 gives an x left of
			// colOffset and makes getYpos fail on index -1.
			int x = colOffset+(col-1)*colWidth;
			int y = getYpos(ypos, col-1);
			// Coordinates are computed before the lookup, so an unknown id fails here with the
			// list of known ids instead of a NullPointerException.
			Element n = net.id2node.get(id);
			if(n==null)
				ExceptionManager.throwRuntimeException("trying to layout unknown node: "+id+" known are "+net.id2node.keySet());
			n.setAttribute("x", x+"");
			n.setAttribute("y", y+"");
		}
	}

	/**
	 * Keeps the next free y for each column, 0-based. The vector grows with rowOffset entries up
	 * to col, so columns may arrive in any order; each call hands out the current y and moves that
	 * column down by rowSpace.
	 */
	private int getYpos(Vector<Integer> ypos, int col) {
		System.out.println(col+" size: "+ypos.size());
		if(col>=ypos.size()) {
			// Filling every gap up to col lets a first node in column 5 work before columns 0 to 4
			// have been seen.
			while(ypos.size()<=col)
				ypos.add(rowOffset);
		}
		System.out.println("corrected "+col+" size: "+ypos.size());
		int y = ypos.get(col);
		ypos.set(col, y+rowSpace);
		return y;
	}

	public static void main(String[] args)  {
		SimpleOptionParser cmd=new SimpleOptionParser("row", "col", "in", "cols", "out");
		cmd.setFile("in");
		cmd.setOutFile("out");
		cmd.setInt("row", "col");

		if(!OptionParser.parseParams(args, true, true, true, cmd))
			return;
		ColumnLayouter layout = new ColumnLayouter(cmd.getInt("col"), cmd.getInt("row"));
		// Each line of the cols file is one column, and its comma-separated fields are the node
		// ids from top to bottom.
		Iterator<String[]> it = FileUtils.getFieldSetIterator(cmd.getFile("cols"), ",");
		Vector<Vector<String>> columns = new Vector<Vector<String>>();
		while(it.hasNext())
			columns.add(ObjectGetter.toVector(it.next()));
		Element net = XMLUtils.getRootElement(cmd.getFile("in"));
		layout.layout(net, columns);
		XMLUtils.writeXML(net, cmd.getOutFile("out"));
	}
}
