/*
 * Lays out the nodes of an XML network file by setting their x and y attributes, then writes the
 * network to the output file. main reads the network, asks on standard input whether existing
 * coordinates stay, and fills the shared static state: placed nodes, cycle sets from CycleFinder
 * and, when coordinates are kept, their bounding box. calculateY then sorts the remaining nodes
 * into levels by their placed predecessors. setXY turns each level into a row, or into a circle if
 * it holds a cycle node, steering both around the bounding box.
 */
package lmu.utils.networks.layout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Scanner;

import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;
import lmu.utils.networks.XmlNetwork;

import org.jdom.Element;

public class PositionExtender {

	/**
	 * Levels built by calculateY, in order; setXY turns the index of a level into its y band.
	 */
	private static ArrayList<ArrayList<Element>> position = new ArrayList<>();
	/**
	 * Nodes that already have coordinates or a level; calculateY stops once this holds as many
	 * nodes as the network.
	 */
	private static HashSet<Element> used = new HashSet<>();
	/**
	 * Cycle node sets from CycleFinder; calculateY removes each set once it is put on a level.
	 */
	private static ArrayList<HashSet<Element>> cycles = new ArrayList<>();
	private static HashSet<Element> inCycles = new HashSet<>();
	
	/**
	 * Bounding box of kept coordinates. With nothing recorded, the extreme start values leave left
	 * above right and top below bottom, so every overlap test in setXY is false and nothing is
	 * shifted.
	 */
	private static double top=Integer.MAX_VALUE, bottom=Integer.MIN_VALUE, left=Integer.MAX_VALUE,right=Integer.MIN_VALUE;
	public static void main(String[] args){
		SimpleOptionParser cmd = new SimpleOptionParser("in","out");
		cmd.setFile("in");
		cmd.setOutFile("out");
		if (!OptionParser.parseParams(args, true, true, true, cmd)){
			return;
		}
		Element e = XMLUtils.getRootElement(cmd.getFile("in"));
		XmlNetwork net = new XmlNetwork(e);
		Scanner reader = new Scanner(System.in);
		System.out.println("Do you want to keep existing koordinates? y / n");
		String choice = "";
		// Reads tokens until one is exactly "y" or "n"; any other token is skipped.
		while (!choice.equals("y") && !choice.equals("n")){
			choice = reader.next();
		}
		CycleFinder finder = null;
		if (choice.equals("y")){
			finder = new CycleFinder(net, net.getNodes());
		} else {
			Collection<Element> notInMeta = new ArrayList<>();
			for (Element node: net.getNodes()){
				// Nodes with a meta attribute are pinned at (10,10) and marked used, so they never
				// get a level and are left out of the cycle search.
				if (node.getAttributeValue("meta")==null){
					notInMeta.add(node);
				} else {
					used.add(node);
					node.setAttribute("x", "10");
					node.setAttribute("y", "10");
					System.out.println(node.getAttributeValue("label"));
				}
			}
			finder = new CycleFinder(net, notInMeta);
		}
			cycles = finder.getCycles();
			inCycles = finder.getInCycles();
		
		if (choice.equals("y")){
			//Wenn choice=y, dann setze sie für used
			for (Element node: net.getNodes()){
				// Only nodes with both coordinates keep them and widen the box; the rest are laid
				// out like new nodes.
				if (node.getAttributeValue("y") != null && node.getAttributeValue("x") !=null){
					if (Double.parseDouble(node.getAttributeValue("y")) < top){
						top = Double.parseDouble(node.getAttributeValue("y"));
					}
					if (Double.parseDouble(node.getAttributeValue("y")) > bottom){
						bottom = Double.parseDouble(node.getAttributeValue("y"));
					}
					if (Double.parseDouble(node.getAttributeValue("x")) <left){
						left = Double.parseDouble(node.getAttributeValue("x"));
					}
					if (Double.parseDouble(node.getAttributeValue("x")) >right){
						right = Double.parseDouble(node.getAttributeValue("x"));
					}
					used.add(node);
				}
			}
		}
		// calculateY needs used and the cycles filled, and setXY reads the levels it builds, so
		// this order must hold.
		calculateY(net);
		setXY(net);
		XMLUtils.writeXML(net.output(), cmd.getOutFile("out"));
	}
	
	private static void setXY(XmlNetwork net) {
		boolean useCircle = false;
		int up = 0;
		// Each level gets an 800-unit share of height divided by the level count; for example, 4
		// levels give bands of 200 and a radius of 100. With zero levels there is nothing to place.
		if (position.isEmpty()){
			return;
		}
		int radius = 800/position.size()/2;
		for (int i=0;i<position.size()+up;i++){
			useCircle = false;
			// A level is drawn as a circle when any of its nodes lies in a cycle.
			for (Element node: position.get(i-up)){
				if (inCycles.contains(node)){
					useCircle = true;
				}
			}
			//Zeichne einen Kreis
			if (useCircle){
				int x = 400;
				int foc = i*(800/position.size())+200;
				//Verschiebe den Kreis, bis er die vorhandenen Koordinaten nicht mehr überlappt
				while(!(x+radius<left) && !(x-radius>right) && !(foc+radius<top) && !(foc-radius>bottom)){
					if (!(x+radius<left) && !(x-radius>right)){						
						x+=100;
					} else {
						if (!(foc+radius<top) && !(foc-radius>bottom)){							
							i++;
							up++;
							foc = i*up*(800/position.size())+200;
						}
					}
				}
				makeCircle(position.get(i-up), foc, (800/position.size())/2, x);
			} else { //Zeichne eine Linie
				int counter = 0;
				for (Element node: position.get(i-up)){
					// Slots lie 1500/(size+1) apart from 100, and slots strictly inside the box
					// are skipped; with 3 nodes and a box from 50 to 500, slots 100 and 475 are
					// skipped, so nodes go to 850, 1225 and 1600.
					while (1500/(position.get(i-up).size()+1)*counter+100 < right && 1500/(position.get(i-up).size()+1)*counter+100 > left){
						counter++;
					}
					node.setAttribute("x", 1500/(position.get(i-up).size()+1)*counter+100+"");
					// Same bands as circles: 4 levels give y 200, 400, 600 and 800.
					node.setAttribute("y", i*(800/position.size())+200+"");
					counter++;
				}
			}
		}
	}
	/**
	 * Spreads the nodes evenly round a circle centred at (x, focus), node i at angle i times
	 * 2π/size; the first node lands at (x, focus+radius), as does a lone node, whose angle is a
	 * full turn.
	 */
	private static void makeCircle(ArrayList<Element> line, int focus, int radius, int x) {
		double winkel = (Math.PI*2/line.size());
		int more=100;
		for (int i=0;i<line.size();i++){
			if (i<line.size()/2){
				
				line.get(i).setAttribute("y", (int)(Math.cos(i*winkel)*radius)+focus+"");
				line.get(i).setAttribute("x", (int)(Math.sin(i*winkel)*radius)+x+"");
			} else {
				line.get(i).setAttribute("y", (int)(Math.cos(i*winkel)*radius)+focus+"");
				line.get(i).setAttribute("x", (int)(Math.sin(i*winkel)*radius)+x+"");
			}
		}
		
	}

	private static void calculateY(XmlNetwork net) {
		HashSet<Element> possible = new HashSet<>();
		ArrayList<Element> level = new ArrayList<>();
		// Jetzt berechne y pos
		ArrayList<HashSet<Element>> toDelete = new ArrayList<>();
		// Levels are built until every node is placed; if a pass adds no node, the first unplaced
		// node is placed alone on that level so the loop goes on.
		while (used.size()<net.getNodes().size()){
			level=new ArrayList<>();
			for (HashSet<Element> metas: cycles){
				//Läuft durch alle Mengen
				boolean completeAdd = true;
				for (Element node: metas){
					//Überprüft ob alle Abhängigkeiten!
					for(XmlNetwork.XMLEdge edge: net.getEdgesToNode(node)){
						// An incoming edge blocks the set when its source is unplaced, it is not
						// also an outgoing edge of the node, and it does not run inside the set,
						// so edges within the cycle are ignored.
						if (!used.contains(edge.getFrom()) && !net.getEdgesFromNode(node).contains(edge)){
							if (!metas.contains(edge.getFrom()) || !metas.contains(edge.getTo())){
								completeAdd = false;
							}
						}
					}
					if (!completeAdd){
						break;
					}
				}
				if (completeAdd){
					for (Element node: metas){
						// Members already placed, such as by the fallback, are not added again.
						if (!used.contains(node)){
							level.add(node);
						}
					}
					toDelete.add(metas);
				}
			}
			cycles.removeAll(toDelete);
			for (Element node: net.getNodes()){
				possible = new HashSet<>();
				boolean allExist=true;
				// Läuft durch alle Elemente
				if (!used.contains(node) && !inCycles.contains(node)){
					if (net.getEdgesToNode(node).size()<1){
						//Wenn Element keine in kanten hat
						possible.add(node);
					} else {
						
						for (XmlNetwork.XMLEdge edge: net.getEdgesToNode(node)){
							if (net.getEdgesFromNode(node).contains(edge)){
								possible.add(node);
							}else{
								if (used.contains(edge.getFrom())){
									possible.add(node);
								}else{
									allExist = false;
									break;
								}
							}
							
						}
					}
					if (!allExist){//Wenn ein Vorgänger noch nicht platziert ist
						possible = new HashSet<>();
					}
				}else{
					possible = new HashSet<>();
				}
				level.addAll(possible);	
			}
			if (level.isEmpty()){
				for (Element node: net.getNodes()){
					if (!used.contains(node)){
						level.add(node);
						break;
					}
				}
			}
			position.add(level);
			// Marking the level placed only here is what pushes successors to later levels.
			used.addAll(level);
		}
	}
}
