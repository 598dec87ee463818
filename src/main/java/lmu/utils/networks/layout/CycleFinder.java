package lmu.utils.networks.layout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import lmu.utils.networks.XmlNetwork;

import org.jdom.Element;

/**
 * Find cycles in an XmlNetwork by following paths from each start node
 *
 */
public class CycleFinder {
	private ArrayList<HashSet<Element>> cycles = new ArrayList<HashSet<Element>>();
	private HashSet<Element> inCycles = new HashSet<Element>();
	
	
	/**
	 * Create a cycle finder
	 * @param net XmlNetwork representation
	 * @param noMeta noMetaFound yet
	 */
	public CycleFinder(XmlNetwork net, Collection<Element> noMeta) {
		// Searches start only from the given nodes, so cycles that include none of them are not
		// found.
		for (Element node : noMeta) {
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

			// An edge that is also listed as incoming to node is skipped, so a path only goes on
			// along edges that leave the current node.
			if (!net.getEdgesToNode(node).contains(edge)) {

				// Only paths of at least three nodes count as cycles, so back-and-forth pairs are
				// never reported. The set form removes duplicates of one cycle found from another
				// start or in another rotation.
				if (id.equals(toNode.getAttributeValue("id")) && al.size()>2) {		
					HashSet<Element> a = new HashSet<Element>(al);
					if (!cycles.contains(a))
						cycles.add(a);
					
				} else {
					// A node already on the path is never visited again, so the search ends even
					// in dense graphs; its cost is still exponential in path count.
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

		// Removals go to a copy so that the lists being iterated stay unchanged.
		ArrayList<HashSet<Element>> h = new ArrayList<HashSet<Element>>(cycles);
		for (HashSet<Element> hs : cycles) {
			for (HashSet<Element> hs2 : cycles) {
				// Only strictly larger sets can hide a cycle, so equal sets never remove each
				// other.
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
			}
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
