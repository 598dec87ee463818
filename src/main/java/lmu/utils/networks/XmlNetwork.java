package lmu.utils.networks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;
import lmu.utils.networks.layout.LayoutTransferer;

import org.jdom.Element;

/**
 * provides a network utils like facility for xml networks
 */
public class XmlNetwork implements NetworkUtils.Network<Element,XmlNetwork.XMLEdge> {

	/**
	 * class to hold information of a edge in the xml network
	 */
	public static class XMLEdge implements NetworkUtils.Edge<Element>{
		Element from, to, edge;
		boolean directed;
		
		public XMLEdge(Element from, Element to, Element edge, boolean directed) {
			this.from = from;
			this.to = to;
			this.edge=edge;
			this.directed=directed;
		}
		
		@Override
		public Element getFrom() {
			return from;
		}
		@Override
		public Element getTo() {
			return to;
		}
		
		public Element getEdge() {
			return edge;
		}
		
		public boolean isDirected() {
			return directed;
		}
		
		@Override
		public String toString() {
			return XMLUtils.prettyXML(edge);
		}
	}
	
	/**
	 * mapping from node id to node element
	 */
	public HashMap<String, Element> id2node = new HashMap<String, Element>();
	/**
	 * mapping from source node to target node id and edge
	 */
	HashMap<String,HashMap<String, XMLEdge>> from2to2edge= new HashMap<String, HashMap<String, XMLEdge>>();
	/**
	 * mapping from target node to source node id and edge
	 */
	HashMap<String,HashMap<String, XMLEdge>> to2from2edge= new HashMap<String, HashMap<String, XMLEdge>>();
	/**
	 * all edges
	 */
	HashSet<XMLEdge> edges = new HashSet<XMLEdge>(); 
	/**
	 * all non edge/node elements
	 */
	Vector<Element> otherElements = new Vector<Element>();
	
	/**
	 * creates a new xml network, based on the given element 
	 * xmlnetwork = <network>
	 * 
	 * @param net anything with <node> and <edge> children
	 */
	public XmlNetwork(Element net) {
		// add nodes
		for (Element n  : XMLUtils.getChildren(net, "node")){
			String id = XMLUtils.getAttrib(n, "id", "", true);
			this.id2node.put(id, n);
		}
		// add edges
		for (Element e : XMLUtils.getChildren(net, "edge")){
			String from = XMLUtils.getAttrib(e, "from", "", true);
			String to = XMLUtils.getAttrib(e, "to", "", true);
			boolean dir = XMLUtils.getBooleanAttrib(e, "dir", false);
			
			// Endpoints are looked up by id; an edge naming an id with no <node> child gets a null
			// endpoint, and nodes must be loaded first so known ids resolve.
			XMLEdge edge = new XMLEdge(this.id2node.get(from), this.id2node.get(to), e, dir);
			
			// add edge
			addEdge2Hashmap(from, to, this.from2to2edge, edge);
			// The reverse map is keyed by target, so getSourceIds(to) returns from.
			addEdge2Hashmap( to, from, this.to2from2edge, edge);
			// there is a backward edge
			if (!dir){
				// An undirected edge is stored in both directions of both maps, so getEdge(to,
				// from) and getTargetIds(to) also find it; the same XMLEdge object is shared by
				// all four entries.
				addEdge2Hashmap(from, to, this.to2from2edge, edge);
				addEdge2Hashmap(to, from, this.from2to2edge, edge);
			}
			
			// Edges is a set, so each undirected edge is counted once here even though it sits
			// twice in each map.
			this.edges.add(edge);
		}
		
		// Every child that is neither a node nor an edge is kept so output() can write it back.
		for (Element e : XMLUtils.getChildren(net)){
			if (e.getName().equals("node")) continue;
			if (e.getName().equals("edge")) continue;
			otherElements.add(e);
		}
	}
	
	/**
	 * adds an edge to the given hashmaps
	 * @param from
	 * @param to
	 * @param hm
	 * @param edge
	 */
	private void addEdge2Hashmap(String from, String to, HashMap<String,HashMap<String, XMLEdge>> hm, XMLEdge edge) {
		HashMap<String, XMLEdge> to2edge = hm.get(from);
		if (to2edge == null){
			to2edge=new HashMap<String, XMLEdge>();
			hm.put(from, to2edge);
		}
		// A second edge between the same ordered pair of ids replaces the first in the map, while
		// the earlier edge stays in edges.
		to2edge.put(to,edge);
	}
	
	/**
	 * gets the node which is represented by the node with {@code id}
	 * @param id
	 * @return
	 */
	public Element getNode(String id){
		return this.id2node.get(id);
	}
	
	/**
	 * adds a new Node with {@code id} represented by {@code node}
	 * @param node the node xml element
	 * @param id the node id
	 */
	public void addNode(Element node, String id){
		id2node.put(id, node);
	}
	
	/**
	 * adds a new edge between the node with {@code from} to the node with {@code to}
	 * which is represented by {@code edge}
	 * @param edge the edge xml element
	 * @param from the source node id
	 * @param to the target node id
	 * @param directed flag if the edge is directed
	 */
	public void addEdge(Element edge, String from, String to, boolean directed){
		// Unlike the constructor, this only adds the from-to direction to the maps, whatever
		// directed says.
		XMLEdge e = new XMLEdge(id2node.get(from), id2node.get(to), edge, directed);
		
		this.edges.add(e);
		ObjectGetter.update(from2to2edge, from, to, e);
		ObjectGetter.update(to2from2edge, to, from, e);
	}
	
	@Override
	public Collection<XMLEdge> getEdges() {
		return edges;
	}

	@Override
	public Collection<Element> getNodes() {
		return id2node.values();
	}
	
	public Collection<String> getNodeIds(){
		return id2node.keySet();
	}
	
	/**
	 * does not remove any edges (no operation)
	 * @param from the element whose out bound edges would be affected
	 */
	public void deleteEdgesFromElement(Element from){
	}

	/**
	 * gets the edge from the node with id {@code from} to the node with id {@code to}
	 * @param from
	 * @param to
	 * @return the edge representation
	 */
	public XMLEdge getEdge(String from, String to) {
		if (!this.from2to2edge.containsKey(from)) return null;
		return this.from2to2edge.get(from).get(to);
	}
	
	@Override
	public XMLEdge getEdge(Element from, Element to) {
		// Looks up by the elements' id attributes, so elements not taken from this network still
		// match if their ids match.
		if (!this.from2to2edge.containsKey( from.getAttributeValue("id")))return null;
		return this.from2to2edge.get( from.getAttributeValue("id")).get(to.getAttributeValue("id"));
	}
	
	
	public Set<String> getTargetIds(String v) {
		if (!this.from2to2edge.containsKey(v)) return new HashSet<String>();
		// Returns the map's live key set when the node has outgoing edges, but a fresh empty set
		// otherwise.
		return this.from2to2edge.get(v).keySet();
	}
	
	/**
	 * gets the source ids of the given node
	 * @param v
	 * @return
	 */
	public Set<String> getSourceIds(String v){
		if (!this.to2from2edge.containsKey(v)) return new HashSet<String>();
		return this.to2from2edge.get(v).keySet();
	}


	@Override
	public Vector<XMLEdge> getEdgesFromNode(Element v) {
		String id = XMLUtils.getAttrib(v, "id", null, true);
		if (!this.from2to2edge.containsKey(id)) return new Vector<>();
		return ObjectGetter.toVector(this.from2to2edge.get(id).values());
	}
	
	public Vector<XMLEdge> getEdgesFromNode(String v) {
		if (!this.from2to2edge.containsKey(v)) return new Vector<>();
		return ObjectGetter.toVector(this.from2to2edge.get(v).values());
	}


	@Override
	public Vector<XMLEdge> getEdgesToNode(Element v) {
		String id = XMLUtils.getAttrib(v, "id", null, true);
		if (!this.to2from2edge.containsKey(id)) return new Vector<>();
		return ObjectGetter.toVector(this.to2from2edge.get(id).values());
	}
	
	public Vector<XMLEdge> getEdgesToNode(String v) {
		if (!this.to2from2edge.containsKey(v)) return new Vector<>();
		return ObjectGetter.toVector(this.to2from2edge.get(v).values());
	}
	
	/**
	 * gets all edges which connect nodes of the given set
	 * @param nodes the node set
	 * @return all edges between the given nodes
	 */
	@Override
	public Collection<XMLEdge> getProjectedEdges(Collection<Element> nodes){
		HashSet<XMLEdge> edges = new HashSet<>();
		// Ids are collected first so each target can be checked against the set in constant time.
		HashSet<String> nodeIds = ObjectGetter.toSet(ObjectGetter.map(nodes, e -> XMLUtils.getAttrib(e, "id", "", true)));

		for (Element from : nodes){
			String id = XMLUtils.getAttrib(from, "id", "", true);
			if (!this.from2to2edge.containsKey(id)) continue;
			for (String to : this.from2to2edge.get(id).keySet()){
				if (!nodeIds.contains(to)) continue;
				// An undirected edge reached from both endpoints is added once because the result
				// is a set.
				edges.add(this.from2to2edge.get(id).get(to));
			}
		}
		return edges;
	}
	
	/**
	 * gets the xml network representation for the current network
	 * @return
	 */
	public Element output(){
		Element net = new Element("network");
		
		for (Element node : this.getNodes()){
			// Nodes and edges are cloned so the network keeps its own elements; a clone has no
			// parent, so detach only makes that explicit.
			Element nodeCopy = (Element)node.clone();
			nodeCopy.detach();
			net.addContent(nodeCopy);
		}
		
		for (XMLEdge e : this.getEdges()){
			Element edgeCopy = (Element)e.edge.clone();
			edgeCopy.detach();
			net.addContent(edgeCopy);
		}
		
		for (Element o : otherElements){
			// Other elements are moved, not copied: each output() call detaches them from the
			// previous result.
			o.detach();
			net.addContent(o);
		}
		
		return net;
	}
	
	/**
	 * project the given values (node id to value)
	 * on the network, i.e., change label and color
	 * @param values
	 */
	public void projectData(HashMap<String,Double> values){
		String lightRG_other = "A8";
		String lightRG_self = "EF";
		String lightRG_end="A1";
		for (Element node : this.getNodes()){
			String id = node.getAttributeValue("id");
			
			System.out.println(values.get(id));
			Double value = values.get(id);
			// The sign is flipped before it is written into the label and used to pick a color;
			// for example 0.8 becomes -0.8 and is colored as below -0.5.
			if (value!=null) value=-1.0*value;
			
			// update value
			String label = node.getAttributeValue("label");
			// Replaces the first number, "Infinity" or "NA" in the label, so the label must
			// already hold one of them to be updated.
			Pattern fc = Pattern.compile("-?(\\d+\\.\\d+)|(Infinity)|(NA)" );
			Matcher m = fc.matcher(label);
			
			label = m.replaceFirst(value!=null?String.format("%2.3f", value):"NA");
			node.setAttribute("label", label);

			// update color if necessary
			String color = node.getAttributeValue("color");

			Double penalty = XMLUtils.getDoubleAttrib(node, "penalty", null);
			// Without a penalty attribute, the existing color decides the light scheme; a color
			// ending in lightRG_end stays light, so the choice holds across repeated calls.
			boolean light = penalty==null?color.endsWith(lightRG_end):penalty>0;
			if (light){
				// light color depending on value
				if (value==null) color = lightRG_end+lightRG_end+lightRG_end;
				else if (value>0.5) color =lightRG_other+lightRG_self+ lightRG_end;
				else if (value<-0.5) color =lightRG_self+lightRG_other+ lightRG_end;
				else color =lightRG_self+lightRG_self+ lightRG_end;
			}
			else{
				// Infinite values are already caught by the comparisons with 0.5; the explicit
				// checks give the same result.
				if (value==null) color="C0C0C0";
				else if (value>0.5 || value ==Double.POSITIVE_INFINITY) color="00FF00";
				else if (value<-0.5 || value == Double.NEGATIVE_INFINITY) color="FF0000";
				else color ="FFFF00";
			}
			node.setAttribute("color", color);
		}
	}
	
	/**
	 * Creates a xml network.
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("in", "project", "out","title");
		cmd.setFile("in");
		cmd.setOptional("project","out","title");
		cmd.setDir("project");
		
		if (!OptionParser.parseParams(args, true, true, true, cmd)) return ;
		
		XmlNetwork net = new XmlNetwork(XMLUtils.getRootElement(cmd.getFile("in")));
		
		if (cmd.isOptionSet("project")){
			LayoutTransferer layout = new LayoutTransferer(XMLUtils.getRootElement(cmd.getFile("in")), true);
			// With -out, each laid-out network is written into this directory.
			File out = cmd.getOptionalFile("out");
			if (out!=null) out.mkdirs();
			for (File f : cmd.getFile("project").listFiles()){
				// Each file is read as a tab-separated map from column 0 to column 3 parsed as a
				// double; projectData changes the same network each time, so files build on the
				// earlier labels and colors.
				net.projectData(FileUtils.readMap(f, "\t", 0, 3, s->s, s->Double.parseDouble(s)));
				
				Element e = net.output();
				layout.layout(e);
				if (out!=null) try (PrintWriter pw = new PrintWriter(new File(out, f.getName() + ".xml"))) {
					pw.print(XMLUtils.prettyXML(e));
				} catch (FileNotFoundException ex) {
					throw new RuntimeException(ex);
				}
			}
		} else {
			for (Element node : net.getNodes()){
				// Reports only whether each node has an incoming edge; undirected edges count in
				// both directions.
				if (net.getEdgesToNode(node).size() < 1 ) System.out.println("node without indegree");
				else System.out.println("node with indegree");
			}
		}
	}
}
