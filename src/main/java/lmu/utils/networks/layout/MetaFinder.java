package lmu.utils.networks.layout;

import java.util.ArrayList;
import java.util.HashSet;

import lmu.utils.networks.XmlNetwork;

import org.jdom.Element;

/**
 * Find cycles in an XmlNetwork by following paths from each node
 *
 */
public class MetaFinder {
	private ArrayList<HashSet<Element>> cycles = new ArrayList<HashSet<Element>>();
	private HashSet<Element> inCycles = new HashSet<Element>();
	
	
	/**
	 * Create a cycle finder
	 * @param net XmlNetwork representation
	 */
	public MetaFinder(XmlNetwork net) {
		// Unlike CycleFinder, every node is used as a start, so all cycles of three or more nodes
		// are found.
		for (Element node : net.getNodes()) {
			ArrayList<Element> temp = new ArrayList<Element>();
			temp.add(node);
			findCycles(net, temp, node, node.getAttributeValue("id"));
		}
		checkContainment();
	}
	
	/**
	 * The found cycles
	 * @return list of cycles (sets of nodes)
	 */
	public  ArrayList<HashSet<Element>> getCycles() {
		return cycles;
	}
	
	/**
	 * All nodes in cycles
	 */
	public  HashSet<Element> getInCycles() {
		return inCycles;
	}
	
	/**
	 * recursive method to find cycles
	 */
	private void findCycles(XmlNetwork net, ArrayList<Element> al, Element node, String id) {
		
		for (XmlNetwork.XMLEdge edge : net.getEdgesFromNode(node)) {
			Element toNode;
			if (node.getAttributeValue("id").equals(edge.getFrom().getAttributeValue("id"))) {
				toNode = edge.getTo();
			} else {
				toNode = edge.getFrom();
			}

			// An edge also listed as incoming to node is skipped, so paths only go on along edges
			// that leave the current node.
			if (!net.getEdgesToNode(node).contains(edge)) {

				// Paths of at least three nodes that come back to the start are stored as sets, so
				// each cycle is kept once whatever its start or rotation.
				if (id.equals(toNode.getAttributeValue("id")) && al.size()>2) {		
					HashSet<Element> a = new HashSet<Element>(al);
					if (!cycles.contains(a))
						cycles.add(a);
					
				} else {
					// No node is visited twice on one path, which ends the recursion; the number
					// of paths can still grow very fast.
					if (!al.contains(toNode)) {				
						ArrayList<Element> newAl = new ArrayList<Element>(al);
						newAl.add(toNode);
						findCycles(net, newAl, toNode, id);
					}
				}
			}
		}
	}

	/**
	 * This method erases cycles, contained in greater ones (in order to keep the cycles "minimal")
	 * and adds the participating nodes (members) in the cycles to the inCycles hashset
	 */
	private void checkContainment() {

		// Cycles that are strict subsets of larger ones are dropped from a copy, so iteration over
		// the lists stays valid.
		ArrayList<HashSet<Element>> h = new ArrayList<HashSet<Element>>(cycles);
		for (HashSet<Element> hs : cycles) {
			for (HashSet<Element> hs2 : cycles) {
				if (hs.size() < hs2.size()) {
					if (implicit(hs2, hs)) {
						h.remove(hs);
					}
				}
			}
		}
		cycles = new ArrayList<HashSet<Element>>(h);
		for (HashSet<Element> hs : cycles) {
			for (Element e : hs) {
				inCycles.add(e);
				System.out.print(e.getAttributeValue("id")+" ");
			}
			System.out.println();
		}

	}

	/**
	 * determines whether all elements of hs are contained in hs2
	 */
	private boolean implicit(HashSet<Element> hs2, HashSet<Element> hs) {
		for (Element e : hs) {
			if (!hs2.contains(e))
				return false;
		}
		return true;
	}
	
}
