/*
 * Lays out the nodes of an XML network on a fixed pixel area, then writes the network back with x
 * and y attributes on nodes and cycle labels on edges. main runs the steps in a fixed order.
 * Cycles from CycleFinder are split into independent cycles and clusters, and each of these
 * becomes one meta vertex named idp<i> or dep<i>. The resulting predecessor map is split into rows
 * and each row is ordered by degree. Each cycle then gets ellipse coordinates around its own
 * centre, and set_position adds the offset of its grid cell. Instance fields carry the state
 * between these steps, so the calls must follow main's order.
 */
package lmu.utils.networks.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;
import lmu.utils.networks.XmlNetwork;
import lmu.utils.networks.XmlNetwork.XMLEdge;

import org.jdom.Element;

/**
 * TopologicalLayouter implements the topological algorithm.
 * This one is used to display hierarchized layouts of (metabolic) networks graphs.
 * Nodes of the network are sorted into independent and dependent cycles; dependent cycles sharing more than one node form clusters.
 * Independent cycles get displayed as an ellipse, clusters of dependent cycles as two concentric ellipses (common and uncommon nodes).
 * 
 * This version works on a network saved in an XML file and writes the resulting graph as XML.
 */
public class TopologicalLayouter {

	
	/**
	 * This is the main method that prepares the data for the algorithm.
	 * After the network and all cycles are identified the network layout is computed.
	 */
	private static long start;
	/**
	 * Each step reads fields filled by the one before it. pre_topo_processing must precede
	 * topo_sort, and cycles_positions must precede set_position, which parses the relative x and y
	 * it wrote.
	 */
	public static void main(String[] args) {

		// start is the reference time for every system_info prefix, so it is set before the first
		// log line.
		start = System.currentTimeMillis();
		System.out.println(system_info() + "Reading xml fine, saved in XmlNetwork");
		SimpleOptionParser cmd = new SimpleOptionParser("in", "out");
		cmd.setFile("in");
		cmd.setOutFile("out");
		// When parseParams returns false, main stops before any file is read or written.
		if (!OptionParser.parseParams(args, true, true, true,
				new OptionParser[] { cmd })) {
			return;
		}

		

		Element e = XMLUtils
				.getRootElement(cmd.getFile("in"));
		TopologicalLayouter tl = new TopologicalLayouter(
				new XmlNetwork(e));
		System.out.println(system_info() + "Getting cycles from directed graph");
		// CycleFinder supplies the cycles as node sets and the set of nodes lying in any cycle;
		// set_cycle_info stores both references directly.
		CycleFinder cf = new CycleFinder(tl.get_network(), tl.get_network().getNodes()); 
		tl.set_cycle_info(cf.getCycles(), cf.getInCycles());

		
		System.out.println(system_info() + "Creating topological order");
		
		ArrayList<Element> nonCycle = new ArrayList<Element>();
		
		tl.pre_topo_processing(nonCycle);

		// topo_sort yields unordered rows; line_order turns each row into a list ordered by
		// degree.
		ArrayList<ArrayList<String>> topo_order = tl.line_order(tl.topo_sort());
		
		// Keys are the meta ids idp<i> and dep<i>; each value holds the horizontal radius, then
		// the vertical radius, of the outermost ellipse.
		HashMap<String, ArrayList<Integer>> pos = tl.cycles_positions();
		
		tl.set_position(topo_order,pos);
		
		tl.edges_info();
		

		XMLUtils.writeXML(tl.get_network().output(), cmd.getOutFile("out"));
		System.out.println(system_info() + "Terminated");
		
	}
	
	
	
	/**
	 * size of the layout area in pixels
	 */
	private int window_width = 1920;
	private int window_hight = 1080;

	
	/**
	 * We use a XmlNetwork and the classical CycleFinder of lmu.utils.networks.layout to get the cycles of the graph
	 */
	XmlNetwork net = null;
	

	public TopologicalLayouter(XmlNetwork net) {

		this.net = net;

	}
	public XmlNetwork get_network() {
		
		return net;
		
	}

	
	/**
	 * information about the cycles
	 */
	private ArrayList<HashSet<Element>> cycles = new ArrayList<HashSet<Element>>();
	/**
	 * Membership in this set alone decides which network nodes count as lying outside every cycle.
	 */
	private HashSet<Element> inCycles = new HashSet<Element>();
	/**
	 * Groups of dependent cycles; list index k is the k in the meta id dep<k>.
	 */
	private ArrayList<ArrayList<HashSet<Element>>> clusters = new ArrayList<ArrayList<HashSet<Element>>>();
	/**
	 * One set per cluster holding all its nodes, appended by cluster_positions in cluster order,
	 * so index k again matches dep<k>.
	 */
	private ArrayList<HashSet<Element>> in_clusters = new ArrayList<HashSet<Element>>();
	/**
	 * Cycles that share no node with any other cycle; index i is the i in the meta id idp<i>.
	 */
	private ArrayList<HashSet<Element>> indep_cycles = new ArrayList<HashSet<Element>>();


	/**
	 * Must be called before pre_topo_processing, which reads both fields.
	 */
	public void set_cycle_info(ArrayList<HashSet<Element>> cycles, HashSet<Element> inCycles) {
		
		this.cycles = cycles;
		this.inCycles = inCycles;
		
	}

	
	/**
	 * 
	 * Prepocessing: what has to be done to get all cycles for the entire network.
	 * We get information about the cycles and we generate clusters from dependent cycles as meta nodes. 
	 * 
	 */
	public void pre_topo_processing(ArrayList<Element> nonCycle) {
		
		
		
		/*
		 * separate nodes in cycles and non-cycle nodes
		 */
		nonCycle = new ArrayList<Element>(); 
		for (Element node : net.getNodes()) {
			
			if (!inCycles.contains(node))
				nonCycle.add(node);
					
		}
		
		System.out.println("Nodes not in cycles: " + nonCycle.size() + ", nodes in cycles: " + inCycles.size());
		
		
		/*
		 * independent cycles?
		 */
		indep_cycles = new ArrayList<HashSet<Element>>();
		
		// A cycle is independent when none of its nodes occurs in any other cycle. With {a,b} and
		// {c,d} both are independent; with {a,b} and {b,e} neither is.
		for (HashSet<Element> cur_cycle : cycles) {
			
			boolean independent = true;
			for (Element node : cur_cycle) {
				
				for (HashSet<Element> next_cycle : cycles) {
					
					// Cycles are compared with equals, so a second cycle with exactly the same
					// nodes is skipped as if it were this one.
					if (cur_cycle.equals(next_cycle))
						continue;
					if (next_cycle.contains(node)) {
						
						independent = false;
						break;
						
					}
					
							
				}
				
				// One shared node is enough, so the outer node loop stops as well.
				if (!independent)
					break;
				
			}
			
			if (independent)
				indep_cycles.add(cur_cycle);
			
		}
		
		System.out.println("Independent cycles: " + indep_cycles.size() + ", sum of cycles: " + cycles.size());
		
		
		/*
		 * generate dependent clusters
		 */
		clusters = generate_clusters(indep_cycles);
		
		
		/*
		 * generate meta nodes with meta edges
		 */
		generate_meta_nodes(nonCycle, indep_cycles, clusters);
		
		
		
		
	}

	
	
	
	/**
	 * clusters for dependent cycles
	 */
	public ArrayList<ArrayList<HashSet<Element>>> generate_clusters(ArrayList<HashSet<Element>> indep_cycles) {
		
		// Greedy single pass: the first ungrouped dependent cycle seeds a cluster, and each later
		// ungrouped dependent cycle that shares at least two nodes with that seed joins it. For
		// A={1,2,3}, B={2,3,4}, C={3,4,5}, A seeds and B joins, but C shares only node 3 with A,
		// so it seeds its own cluster later. The parameter, not the field, decides which cycles
		// count as independent.
		ArrayList<ArrayList<HashSet<Element>>> clusters = new ArrayList<ArrayList<HashSet<Element>>>();
		
		ArrayList<HashSet<Element>> cluster = new ArrayList<HashSet<Element>>();
		
		// Records every cycle already placed, so no cycle lands in two clusters.
		ArrayList<HashSet<Element>> in_cluster = new ArrayList<HashSet<Element>>();
		
		for (HashSet<Element> cur_cycle : cycles) {
			
			if (in_cluster.contains(cur_cycle) || indep_cycles.contains(cur_cycle)) {
	
					continue;
				
			} else {
				
				cluster.add(cur_cycle);
				in_cluster.add(cur_cycle);
				
				for (HashSet<Element> next_cycle : cycles) {
					
					if (in_cluster.contains(next_cycle) || indep_cycles.contains(next_cycle)) {
						
						continue;
					} else {
					
					// Counts the nodes shared with the seed; a single shared node is not enough to
					// join.
					double sim = 0;
					
					for (Element node : cur_cycle) {
						
						if (next_cycle.contains(node))
							sim = sim + 1.0;
						
					}
					
					
					
					if (sim > 1) {
						
						cluster.add(next_cycle);
						in_cluster.add(next_cycle);
						
						
						
					}
					
					}
						
				}
				
				// A cycle that joins no earlier seed becomes a seed itself, so a cluster may hold
				// just one cycle.
				clusters.add(cluster);
				// A fresh list is needed because the filled one is now held by clusters.
				cluster = new ArrayList<HashSet<Element>>();
				
				
				
			}
			
			
		
		}
		
		
		System.out.println("Clusters of dependent cycles: " + clusters.size());
		return clusters;
		
	}
	
	
	
	/**
	 * meta nodes and meta edges for topological sort of the cycles
	 * this function builds lists of node ids for the meta nodes (e.g. idp0 = {id1, id2, id3})
	 * and a hash from each node to the nodes of its incoming edges (e.g. id1 --> id4, id3 --> id1, dep0 --> idp1)
	 */
	private HashSet<String> nodes = new HashSet<String>();
	/**
	 * Together with nodes, which lists every vertex of the meta graph, this map is the input of
	 * topo_sort and line_order.
	 */
	private HashMap<String, HashSet<String>> edges_to_node = new HashMap<String, HashSet<String>>();
	/**
	 * Adds to nodes and edges_to_node without clearing them, so a second call merges with the
	 * first result.
	 */
	public void generate_meta_nodes(ArrayList<Element> nonCycle, ArrayList<HashSet<Element>> indep_cycles,
			ArrayList<ArrayList<HashSet<Element>>> clusters) {
		
		
		// Maps each meta id to the ids of all the nodes it stands for.
		HashMap<String, HashSet<String>> metas = new HashMap<String, HashSet<String>>();
		
		
		
		for(Element node : nonCycle) {
			
			nodes.add(node.getAttributeValue("id"));
			
		}
		
		
		
		for(int index = 0; index < indep_cycles.size(); index++) {
			
			HashSet<String> elements = new HashSet<String>();
			for(Element e : indep_cycles.get(index)) {
				
				elements.add(e.getAttributeValue("id"));
				
			}
			metas.put("idp" + index, elements);
			nodes.add("idp" + index);
			
		}
			
		
		for(int index = 0; index < clusters.size(); index++) {
			
			HashSet<String> elements = new HashSet<String>();
			// A cluster's meta vertex covers the union of the nodes of all its cycles.
			for(HashSet<Element> hs : clusters.get(index)) {
				
				for (Element e : hs)
					elements.add(e.getAttributeValue("id"));
				
			}
			metas.put("dep" + index, elements);
			nodes.add("dep" + index);
			
		}
		
		
		
		// Each network node is mapped to its meta-graph vertex: non-cycle nodes keep their own id,
		// and cycle nodes take the meta id whose set holds their id.
		for(Element node : net.getNodes()) {
			
			String current_node = node.getAttributeValue("id");
			if(!nonCycle.contains(node)) {
				
				for(String meta : metas.keySet()) {
					
					if(metas.get(meta).contains(current_node))
						current_node = meta;
					
				}
				
				
			}
			
			// Creates the key even for vertices without predecessors; cycle nodes that share a
			// meta id all add to the same set.
			if(!edges_to_node.containsKey(current_node)) 
				edges_to_node.put(current_node, new HashSet<String>());
			
			for(XMLEdge edge : net.getEdgesToNode(node)) {
				
				// The other end of an edge into node; if the from side is node itself, the to side
				// is taken instead.
				Element partner = edge.getFrom();
				if(node.equals(partner))
					partner = edge.getTo();
				
				String partner_node = partner.getAttributeValue("id");
				
				if(!nonCycle.contains(partner_node)) {
					
					// A partner found in a meta set is renamed to that meta id, so an edge between
					// two cycles becomes an edge between their meta vertices.
					for(String meta : metas.keySet()) {
						
						if(metas.get(meta).contains(partner_node))
							partner_node = meta; 
						
					}
					
				}
				
				// Edges whose two ends fall into the same vertex, such as edges inside one cycle,
				// add no predecessor, so a meta vertex never waits on itself in topo_sort.
				if(!partner_node.equals(current_node)) {
				
					boolean contained = false;
					
					// If node also has an edge into partner, the two are linked both ways and the
					// pair adds no ordering constraint.
					for(XMLEdge ed : net.getEdgesToNode(partner)) {
						
						Element check = ed.getFrom();
						
						if(partner.equals(check))
							check = ed.getTo();
						
						if(check.equals(node))
							contained = true;
						
					}
					
					if(!contained)
						edges_to_node.get(current_node).add(partner_node);
					
				}
				
				
			}
			
			
			
		}
		
		
	}
	
	
	
	
	
	/**
	 * the topological sort of the nodes returns rows of nodes; each row holds the nodes whose incoming nodes all lie in earlier rows
	 */
	public ArrayList<HashSet<String>> topo_sort() {

		// Each pass tests predecessors against used_nodes as it stood before the pass, so a vertex
		// lands in the row after the last of its predecessors; for a→b, b→c and a→c the rows are
		// {a}, {b}, {c}.
		ArrayList<HashSet<String>> topo_order = new ArrayList<HashSet<String>>();
		
		HashSet<String> used_nodes = new HashSet<String>();
		
		// Ends only when every node has been placed in some row. If the meta graph still has a
		// cycle and a pass adds nothing, one remaining node is placed so the loop goes on.
		while(used_nodes.size() != nodes.size()) {
			
			HashSet<String> row = new HashSet<String>();
			for(String current_node : nodes) {
				
				
				if(used_nodes.contains(current_node))
					continue;
				
				// A vertex that never became a key has no recorded predecessors and joins the
				// current row.
				if(edges_to_node.get(current_node) == null) {
					
					row.add(current_node);
					continue;
					
				}
					
				// containsAll of an empty set is true, so vertices without predecessors fill the
				// first row.
				if(used_nodes.containsAll(edges_to_node.get(current_node))) {
					
					row.add(current_node);
				}
					
				
			}
			
			if(row.isEmpty()) {
				// Which remaining vertex is chosen depends on HashSet iteration order.
				for(String current_node : nodes) {
					if(!used_nodes.contains(current_node)) {
						row.add(current_node);
						break;
					}
				}
			}
			
			// Marked as used only after the whole pass, so vertices of the same row never unlock
			// each other.
			used_nodes.addAll(row);
			topo_order.add(row);
			
		}
		
		
		System.out.println("Final topological sort:");
		
		for(HashSet<String> hs : topo_order) {
			
			for(String s : hs) {
				
				// Meta ids are told apart from real node ids only by their prefix; real nodes are
				// printed by their label attribute.
				if(s.startsWith("idp") || s.startsWith("dep"))
					System.out.print(s + " ");
				else
					System.out.print(net.id2node.get(s).getAttributeValue("label") + " ");
				
			}
			
			System.out.println();
			
		}
		
		
		return topo_order;
		
	}
	
	
	
	/**
	 * Nodes in each row of the topological order are sorted by degree (descending).
	 * Output is the list of rows with sorted nodes
	 */
	private ArrayList<ArrayList<String>> line_order(ArrayList<HashSet<String>> topo) {
		
		// Each vertex is weighted by its predecessor count plus its successor count; for example,
		// 2 predecessors and 3 successors give 5. sortByValue then puts the heavier vertices
		// first.
		ArrayList<ArrayList<String>> topo_sort = new ArrayList<ArrayList<String>>();
		
		HashMap<String, HashSet<String>> edges_from_node = get_edges_from_node();
		
		for(HashSet<String> row : topo) {
			
			HashMap<String, Integer> nodes_to_node = new HashMap<String, Integer>();
			
			for(String cur_node : row) {
				
				// A vertex with no entry starts at 0 instead of failing on a null set.
				if(!edges_to_node.containsKey(cur_node))
					nodes_to_node.put(cur_node, 0);
				else
					nodes_to_node.put(cur_node, edges_to_node.get(cur_node).size());
				
				if(edges_from_node.containsKey(cur_node))
					nodes_to_node.put(cur_node, edges_from_node.get(cur_node).size()+nodes_to_node.get(cur_node));
			}
			
			// The LinkedHashMap's keySet keeps the sorted order; ties keep HashMap iteration order
			// because the sort is stable.
			topo_sort.add(new ArrayList<String>(sortByValue(nodes_to_node).keySet()));
			
		}



		return topo_sort;
		
	}
	
	
	/**
	 * create a hashmap which gets all outgoing nodes
	 */
	private HashMap<String, HashSet<String>> get_edges_from_node() {
		
		// Inverts edges_to_node: when p is listed under v, v is added under p, so the result gives
		// successors. Vertices without successors get no key.
		HashMap<String, HashSet<String>> edges_from_node = new HashMap<String, HashSet<String>>();
		for(String cur_node : edges_to_node.keySet()) {
			
			for(String to_node : edges_to_node.get(cur_node)) {
				
				if(!edges_from_node.containsKey(to_node))
					edges_from_node.put(to_node, new HashSet<String>());
				
				edges_from_node.get(to_node).add(cur_node);
				
			}
			
		}
		return edges_from_node;
		
	}
	
	
	/**
	 *  positions for all clusters and independent cycles
	 */
	private HashMap<String, ArrayList<Integer>> cycles_positions(){
		
		// Writes the relative x and y of every cycle node; set_position later parses and shifts
		// these values, so this must run first.
		HashMap<String, ArrayList<Integer>> pos = new HashMap<String, ArrayList<Integer>>();
		
		for(int index = 0; index < indep_cycles.size(); index++) {
			
			pos.put("idp" + index, indep_positions(indep_cycles.get(index)));
			
		}
		
		for(int index = 0; index < clusters.size(); index++) {
			
			pos.put("dep" + index, cluster_positions(clusters.get(index), index));
			
		}
		
		return pos;
		
	}
	
	
	/**
	 * positions of independent cycles
	 */
	private ArrayList<Integer> indep_positions(HashSet<Element> cyc) {
		
		// Integer division grows the radii in steps per ten nodes: 7 nodes give 50 and 100, and 25
		// nodes give 150 and 300.
		int radius_1 = cyc.size() / 10 * 50 + 50;
		int radius_2 = cyc.size() / 10 * 100 + 100;
		// Nodes are spread evenly around (0,0) on an ellipse twice as wide as tall, starting at
		// i=1, so the last node sits at angle 2π; their order follows HashSet iteration.
		double winkel = (2 * Math.PI) / cyc.size();
		int i = 0;
		for (Element node : cyc) {

			i++;
			node.setAttribute("y", (int) (Math.cos(i * winkel) * radius_1) + "");
			node.setAttribute("x", (int) (Math.sin(i * winkel) * radius_2) + "");

		}  
		
		ArrayList<Integer> positions = new ArrayList<Integer>();
		// Horizontal radius first, matching set_position's get(0) for width and get(1) for height.
		positions.add(radius_2);
		positions.add(radius_1);
		return positions;
		
	}
	
	
	/**
	 *  positions of dependent cyclies in each cluster
	 */
	private ArrayList<Integer> cluster_positions(ArrayList<HashSet<Element>> cluster, int cluster_number) {
		
		

		// Common nodes are the nodes of the first cycle that occur in every other cycle of the
		// cluster; for {1,2,3} and {2,3,4}, common is {2,3} and uncommon is {1,4}.
		HashSet<Element> common_nodes = new HashSet<Element>();
		
		for (Element node : cluster.get(0)) {
			
			boolean common = true;
			for (int index = 1; index < cluster.size(); index++) {

				if (!cluster.get(index).contains(node)) {

					common = false;
					break;

				}

			}

			if (common) {

				common_nodes.add(node);

			}

		}
		
		
		
		HashSet<Element> uncommon_nodes = new HashSet<Element>();
		
		for(HashSet<Element> hs : cluster) {
			
			for(Element node : hs) {
				
				if(!common_nodes.contains(node))
					uncommon_nodes.add(node);
				
			}
			
			
		}
		
		System.out.println("Cluster " + (cluster_number+1));   
		System.out.println("Common nodes: " + common_nodes.size() + ", Uncommon nodes: " + uncommon_nodes.size());

		                                                                                       
		int radius_1 = common_nodes.size() / 10 * 50 + 50;
		int radius_2 = common_nodes.size() / 10 * 100 + 100;
		double winkel = (2 * Math.PI) / common_nodes.size();
		int i = 0;
		for (Element node : common_nodes) {

			i++;
			node.setAttribute("y", (int) (Math.cos(i * winkel) * radius_1) + "");
			node.setAttribute("x", (int) (Math.sin(i * winkel) * radius_2) + "");

		}
		
		
		
		
		
		// The outer ellipse is 50 pixels taller and 100 pixels wider in radius than the inner one
		// and is still sized by the common count; its angle step divides the circle among the
		// uncommon nodes.
		radius_1 = common_nodes.size() / 10 * 50 + 100;
		radius_2 = common_nodes.size() / 10 * 100 + 200;
		winkel = (2 * Math.PI) / uncommon_nodes.size();
		i = 0;
		for (Element node : uncommon_nodes) {

			i++;
			node.setAttribute("y", (int) (Math.cos(i * winkel) * radius_1) + "");
			node.setAttribute("x", (int) (Math.sin(i * winkel) * radius_2) + "");

		}
		
		
		HashSet<Element> all = new HashSet<Element>();
		all.addAll(common_nodes);
		all.addAll(uncommon_nodes);
		
		// Lands at index cluster_number because cycles_positions calls this in cluster order.
		in_clusters.add(all);
		
		
		ArrayList<Integer> positions = new ArrayList<Integer>();
		// The outer radii are returned so that the cell fits the whole cluster.
		positions.add(radius_2);
		positions.add(radius_1);
		
		
		return positions;
		
	}
	
	
	/**
	 * set the positions of all elements on the screen
	 */
	private void set_position(ArrayList<ArrayList<String>> topo_order, HashMap<String, ArrayList<Integer>> pos) {
		
		// Sizes are counted in units: a row is as tall as its largest vertical radius divided by
		// 50 (at least 1), and a vertex is as wide as its horizontal radius divided by 100 (at
		// least 1).
		ArrayList<Integer> row_heights = new ArrayList<Integer>();
		
		int sum_height = 0;
		
		for(ArrayList<String> row : topo_order) {
			
			int height = 50;
			
			for(String node : row) {
				
				if(node.startsWith("idp") || node.startsWith("dep")) {
					
					if(pos.get(node).get(1) > height) {
						
						height = pos.get(node).get(1);
						
					}
					
				}
				
			}
			
			row_heights.add((height/50));
			sum_height = sum_height + (height/50);
			
		}
		
		// The height is split into sum+1 units, half a unit on each side as margin. With row
		// heights 1 and 3, a unit is 1080/5 = 216, and the row centres are 108+0.5*216 = 216 and
		// 108+2.5*216 = 648.
		int space_hight = window_hight / (sum_height + 1);
		
		int h_skip = 0;
		for(int h_index = 0; h_index < topo_order.size(); h_index++) {
			
			ArrayList<Integer> node_widths = new ArrayList<Integer>();
			
			int sum_widths = 0;
			int w_skip = 0;
			for(String node : topo_order.get(h_index)) {
				
				int width = 100;
				
				if(node.startsWith("idp") || node.startsWith("dep")) {
					
					if(pos.get(node).get(0) > width) {
						
						width = pos.get(node).get(0);
						
					}
					
				}
				

				node_widths.add((width/100));
				sum_widths = sum_widths + (width/100);
				
			}
			
			
			int w_index = 0;
			// Example: a plain node (1 unit) and an ellipse of horizontal radius 300 (3 units)
			// give 1920/5 = 384 per unit, with centres at 192+0.5*384 = 384 and 192+2.5*384 =
			// 1152.
			int space_width = window_width / (sum_widths + 1);
			
			
			for(String node : topo_order.get(h_index)) {
				
				if(node.startsWith("idp")) {
					
					// The number after the three-letter prefix indexes indep_cycles; each member's
					// relative coordinates are shifted to the cell centre.
					for(Element cyc_node : indep_cycles.get(Integer.parseInt(node.substring(3)))) {
						
						cyc_node.setAttribute("y", 
								(Integer.parseInt(cyc_node.getAttributeValue("y")) + space_hight / 2
										+ (int) ((h_skip + row_heights.get(h_index) / 2.0) * space_hight)) + "");
						cyc_node.setAttribute("x", 
								(Integer.parseInt(cyc_node.getAttributeValue("x")) + space_width / 2
								+ (int) ((w_skip + node_widths.get(w_index) / 2.0) * space_width)) + "");
						
					}
					
					
				} else if(node.startsWith("dep")) {
					
					// Cluster members come from in_clusters, which holds both the common and the
					// uncommon nodes of cluster k.
					for(Element cyc_node : in_clusters.get(Integer.parseInt(node.substring(3)))) {
						
						cyc_node.setAttribute("y", 
								(Integer.parseInt(cyc_node.getAttributeValue("y")) + space_hight / 2
										+ (int) ((h_skip + row_heights.get(h_index) / 2.0) * space_hight)) + "");
						cyc_node.setAttribute("x", 
								(Integer.parseInt(cyc_node.getAttributeValue("x")) + space_width / 2
								+ (int) ((w_skip + node_widths.get(w_index) / 2.0) * space_width)) + "");
						
					}
					
					
				} else {
					
					// Plain nodes have no relative offset and are placed at the cell centre
					// itself.
					net.id2node.get(node).setAttribute("y", 
							(space_hight / 2 + (int) ((h_skip + row_heights.get(h_index) / 2.0) * space_hight)) + "");
					net.id2node.get(node).setAttribute("x", 
							(space_width / 2 + (int) ((w_skip + node_widths.get(w_index) / 2.0) * space_width))  + "");
					
				}
				
				// w_skip and h_skip count the units already used in this row and by earlier rows.
				w_skip = w_skip + node_widths.get(w_index);
				w_index++;
				
			}
			
			h_skip = h_skip + row_heights.get(h_index);
			
		}
		
		
	}
	
	
	
	
	
	/** 
	 * mark every edge inside a cycle with the "cycle" attribute naming the cycles it belongs to
	 */
	
	private void edges_info() {
		
		// An edge is labelled when both ends lie in the same cycle. Labels accumulate
		// comma-separated, so an edge in cycles 2 and 3 of cluster 1 gets dep1.2,dep1.3. Each edge
		// is reached from both its ends, and check_containment keeps a label from being added
		// twice.
		for(int index = 0; index < indep_cycles.size(); index++) {
			
			for(Element cur_node : indep_cycles.get(index)) {
				
				for(XMLEdge edge : net.getEdgesToNode(cur_node)) {
					
					Element from_node = edge.getFrom();
					if(cur_node.equals(from_node))
						from_node = edge.getTo();
					
					if(indep_cycles.get(index).contains(from_node)) {
						
						if(edge.getEdge().getAttributeValue("cycle") != null && check_containment(edge.getEdge().getAttributeValue("cycle"), "idp" + index)) {
							
							edge.getEdge().setAttribute("cycle", edge.getEdge().getAttributeValue("cycle") + "," + "idp" + index);
							
						} else if(edge.getEdge().getAttributeValue("cycle") == null){
							
							edge.getEdge().setAttribute("cycle", "idp" + index);
							
						}
						
					}
					
				}
				
				for(XMLEdge edge : net.getEdgesFromNode(cur_node)) {
					
					Element to_node = edge.getTo();
					if(cur_node.equals(to_node))
						to_node = edge.getFrom();
					
					if(indep_cycles.get(index).contains(to_node)) {
						
						if(edge.getEdge().getAttributeValue("cycle") != null && check_containment(edge.getEdge().getAttributeValue("cycle"), "idp" + index)) {
							
							edge.getEdge().setAttribute("cycle", edge.getEdge().getAttributeValue("cycle") + "," + "idp" + index);
							
						} else if(edge.getEdge().getAttributeValue("cycle") == null){
							
							edge.getEdge().setAttribute("cycle", "idp" + index);
							
						}
						
					}
					
				}
				
				
				
			}
			
			
		}
		
		
		for(int index = 0; index < clusters.size(); index++) {
			
			for(int index_2 = 0; index_2 < clusters.get(index).size(); index_2++) {
				
				for(Element cur_node : clusters.get(index).get(index_2)) {
					
					for(XMLEdge edge : net.getEdgesToNode(cur_node)) {
						
						Element from_node = edge.getFrom();
						if(cur_node.equals(from_node))
							from_node = edge.getTo();
						
						if(clusters.get(index).get(index_2).contains(from_node)) {
							
							// Cluster labels name the cluster and the cycle index within it, so
							// dep1.2 is cycle 2 of cluster 1.
							if(edge.getEdge().getAttributeValue("cycle") != null && check_containment(edge.getEdge().getAttributeValue("cycle"), "dep" + index + "." + index_2)) {
								
								edge.getEdge().setAttribute("cycle", edge.getEdge().getAttributeValue("cycle") + "," + "dep" + index + "." + index_2);
								
							} else if(edge.getEdge().getAttributeValue("cycle") == null){
								
								edge.getEdge().setAttribute("cycle", "dep" + index + "." + index_2);
								
							}
							
						}
						
					}
					
					for(XMLEdge edge : net.getEdgesFromNode(cur_node)) {
						
						Element to_node = edge.getTo();
						if(cur_node.equals(to_node))
							to_node = edge.getFrom();
						
						if(clusters.get(index).get(index_2).contains(to_node)) {
							
							if(edge.getEdge().getAttributeValue("cycle") != null && check_containment(edge.getEdge().getAttributeValue("cycle"), "dep" + index + "." + index_2)) {
								
								edge.getEdge().setAttribute("cycle", edge.getEdge().getAttributeValue("cycle") + "," + "dep" + index + "." + index_2);
								
							} else if(edge.getEdge().getAttributeValue("cycle") == null){
								
								edge.getEdge().setAttribute("cycle", "dep" + index + "." + index_2);
							
							}
							
						}
						
					}
					
					
					
				}
				
				
			}
			
		}
		
	
	}
	
	
	
	/**
	 * Returns true when new_value is not yet an entry of the comma-separated existing_value;
	 * existing idp0,dep1.2 with new dep1.2 gives false. Entries are compared whole, so dep1.2 does
	 * not match dep1.20.
	 */
	private boolean check_containment(String existing_value, String new_value) {
		
		if(!existing_value.contains(",")) {
			
			if(existing_value.equals(new_value))
				return false;
			
		} else {
			
			String[] split = existing_value.split(",");
			for(String val : split)
				if(val.equals(new_value))
					return false;
		}
		
		return true;
	}
	
	
	/**
	 * log prefix with elapsed time and used memory
	 */
	public static String system_info() {

		String out = "[";

		// Whole seconds, a dot, then the leftover milliseconds; 12345 ms gives 12.345s.
		out = out + ((System.currentTimeMillis() - start) / 1000) + "."
				+ ((System.currentTimeMillis() - start) % 1000) + "s";
		// Used heap (total minus free) in gigabytes, truncated to three decimals.
		out = out
				+ "|"
				+ (((int) (((double) (Runtime.getRuntime().totalMemory() - Runtime
						.getRuntime().freeMemory())) / 1024 / 1024 / 1024 * 1000)) / ((double) 1000))
				+ "GB]";

		return out;

	}
	
	
	
	/**
	 * tool method sort hashes by value (descending)
	 */
	public <K, V extends Comparable<? super V>> Map<K, V> sortByValue(
			Map<K, V> map) {
		// Copies the entries into a list, so the input map is left unchanged; Collections.sort is
		// stable, so equal values keep the input map's order.
		List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>(
				map.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
			public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
				// Comparing o2 with o1 reverses the natural order, giving the largest value first.
				return (o2.getValue()).compareTo(o1.getValue());
			}
		});

		// A LinkedHashMap keeps the sorted order on iteration, which line_order relies on.
		Map<K, V> result = new LinkedHashMap<K, V>();
		for (Map.Entry<K, V> entry : list) {
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}

	
}
