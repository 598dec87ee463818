package lmu.utils.networks.layout;

import java.util.HashSet;
import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;
import lmu.utils.networks.XmlNetwork;

import org.jdom.Element;

/**
 * Arranges the nodes by distance from a source/start
 *
 */
public class FlowLayouter {
	int colWidth;
	int colOffset=20;
	int rowOffset=15;
	int rowSpace;
	HashSet<String> ignoreIds = new HashSet<String>();

	/**
	 * Create a layouter
	 * @param colWidth column distance in pixel
	 * @param rowSpace row distance in pixel
	 */
	public FlowLayouter(int colWidth, int rowSpace) {
		this.colWidth=colWidth;
		this.rowSpace=rowSpace;
	}

	
	/**
	 * Layout a graph by distance from start nodes
	 * @param network XML representation of the network (see {@link XmlNetwork})
	 */
	public void layout(Element network) {
		XmlNetwork net = new XmlNetwork(network);
		HashSet<String> s = new HashSet<String>();
		// Start nodes are the ones with no incoming edges; a network where every node has a
		// predecessor gets no layout at all.
		for(String n:net.getNodeIds()) {
			if(ignoreIds.contains(n)) continue;
			Vector<XmlNetwork.XMLEdge> e = net.getEdgesToNode(n);
			if(e==null || e.size()==0)
				s.add(n);
		}
		HashSet<String> layouted = new HashSet<String>();
		int curX=colOffset;
		while(!s.isEmpty()) {
			HashSet<String> nextColumn = new HashSet<String>();
			int curY=rowOffset;
			// HashSet order decides the vertical order inside a column, so it may change between
			// runs.
			for(String n:s) {
				if(ignoreIds.contains(n)) continue;
				
				Element node = net.id2node.get(n);
				node.setAttribute("x", curX+"");
				node.setAttribute("y", curY+"");
				// Targets go to the next column unless already placed. Targets placed in this same
				// column later in the loop can still be added and are then placed again one column
				// further right.
				nextColumn.addAll(SetInfo.minus(net.getTargetIds(n), layouted));
				curY+=rowSpace;
				layouted.add(n);
			}
			curX+=colWidth;
			s=nextColumn;
		}
	}
	
	public static void main(String[] args)  {
		SimpleOptionParser cmd=new SimpleOptionParser("row", "col", "in","ignore");
		cmd.setFile("in");
		cmd.setInt("row", "col");
		cmd.setOptional("ignore");

		if(!OptionParser.parseParams(args, true, true, true, cmd))
			return;
		FlowLayouter layout = new FlowLayouter(cmd.getInt("col"), cmd.getInt("row"));
		// Node ids to skip are read from a comma-separated option.
		layout.ignoreIds.addAll(ObjectGetter.toVector(cmd.getValue("ignore").split(",")));
		Element net = XMLUtils.getRootElement(cmd.getFile("in"));
		// The layout is only set in memory; this command writes no output file.
		layout.layout(net);
	}
}
