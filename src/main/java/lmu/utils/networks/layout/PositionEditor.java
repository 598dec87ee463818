package lmu.utils.networks.layout;

import java.util.ArrayList;
import java.util.HashSet;

import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;
import lmu.utils.networks.XmlNetwork;

import org.jdom.Element;

public class PositionEditor {

	/**
	 * These fields are static and never cleared, so the steps only work for one network per run.
	 */
	private static ArrayList<ArrayList<Element>> position = new ArrayList<ArrayList<Element>>();
	private static HashSet<Element> used = new HashSet<Element>();

	/**
	 * Arranges the nodes of a network in levels and writes the positioned network
	 */
	public static void main(String[] args) {

		SimpleOptionParser cmd=new SimpleOptionParser("in", "out");
		cmd.setFile("in");
		cmd.setOutFile("out");

		if(!OptionParser.parseParams(args, true, true, true, cmd))
			return;

		Element e = XMLUtils.getRootElement(cmd.getFile("in"));

		XmlNetwork net = new XmlNetwork(e);

		// Order matters: calculateY fills position, which the other three steps read.
		calculateY(net);
		setY(net);
		calculateX(net);
		setX(net);	

		XMLUtils.writeXML(net.output(), cmd.getOutFile("out"));
	}	

	private static void calculateX(XmlNetwork net) {
		// Each level after the first is rebuilt from the targets of the level above, in order.
		// Nodes in a level with no edge from the level above are dropped and get no x.
		for(int i = 0; i < position.size() - 1; i++){
			ArrayList<Element> orderedNodes = new ArrayList<Element>();
			for(Element node : position.get(i)){
				for(XmlNetwork.XMLEdge fromEdges : net.getEdgesFromNode(node))
					if(position.get(i+1).contains(fromEdges.getTo()) && !orderedNodes.contains(fromEdges.getTo()))
						orderedNodes.add(fromEdges.getTo());
			}
			position.set(i+1, orderedNodes);
		}
	}

	private static void setX(XmlNetwork net) {
		for(int i = 0; i < position.size(); i++){
			int counter = 1;
			for(Element node : position.get(i)){
				// Spreads n nodes over a width of 1000 with integer steps: with 3 nodes, x is 333,
				// 666 and 999.
				node.setAttribute("x", 1000 / position.get(i).size() * counter + "");
				counter++;
			}
		}
	}

	private static void setY(XmlNetwork net) {
		System.out.println(position.size());
		for(int i = 0; i < position.size(); i++){
			for(Element node : position.get(i)){
				// Spreads the levels over a height of 800 starting at 100: with 4 levels, y is
				// 100, 300, 500 and 700.
				node.setAttribute("y", i * (800 / position.size()) + 100 +"");
			}
		}
	}

	private static void calculateY(XmlNetwork net) {
		HashSet<Element> possible = new HashSet<Element>();
		// Each pass places every node whose incoming edges all come from placed nodes. If one pass
		// places nothing, for example in a cycle this check does not free, the first unplaced node
		// is placed alone on that level so the loop goes on.
		while(used.size() < net.getNodes().size()){
			ArrayList<Element> level = new ArrayList<Element>();
			// a node whose predecessors are not all placed yet is skipped for this level
			l1: for(Element node : net.getNodes()){
				possible = new HashSet<Element>();
				if(!used.contains(node)){
					if(net.getEdgesToNode(node).size() < 1)
						possible.add(node);
					else{
						for(XmlNetwork.XMLEdge edge : net.getEdgesToNode(node)){
							// An edge that is both incoming and outgoing for node lets node go on
							// the same level as its other end, as long as that node's other
							// predecessors are placed.
							if(net.getEdgesFromNode(node).contains(edge)){
								for(XmlNetwork.XMLEdge tempEdges : net.getEdgesToNode(edge.getFrom())){
									if(!used.contains(tempEdges.getFrom()) && !tempEdges.getFrom().equals(node))
										continue l1;
									possible.add(node);
									possible.add(edge.getFrom());
								}
							}else{
								if(used.contains(edge.getFrom()))
									possible.add(node);
								else
									continue l1;
							}
						}
					}
				}
				level.addAll(possible);
			}
			if(level.isEmpty())
				for(Element node : net.getNodes())
					if(!used.contains(node)){
						level.add(node);
						break;
					}
			position.add(level);
			used.addAll(level);
		}



	}

	public static ArrayList<Element> checkForCycles(ArrayList<Element> cyc) {

		return cyc;
	}

}
