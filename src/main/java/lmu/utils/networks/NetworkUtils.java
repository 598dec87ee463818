/*
 * Generic graph helpers over nodes of any type and edges that expose a source and a target.
 * Subnetwork holds a node set and an edge set that can be built from an XML network, trimmed,
 * grown by neighbour hulls, or turned into a distance matrix for the path filters at the bottom.
 * It is written back to XML through pluggable node and edge outputters. A shared node-to-id map
 * links the node elements to the from/to attributes of the edge elements, and collapseToSetNodes
 * rewrites that output. Value, colour, label and id getters let node elements carry data-driven
 * labels and colours.
 */
package lmu.utils.networks;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.DataTable;
import lmu.utils.ExceptionManager;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.XMLUtils;
import lmu.utils.networks.algorithms.DijkstraNode;

import org.jdom.Element;

public class NetworkUtils{

  public interface Edge<V> {
    public V getFrom();

    public V getTo();
  }

  public interface EdgeColorGetter<E extends Edge> {
    public Color getColor(E edge);
  }

  public interface NodeOutputter<V> {
    public Element output(V node);

    public Element output(V node, HashMap<V, String> node2id);
  }

  public static class NodeOutputterXml implements NodeOutputter<Element> {
    @Override
    public Element output(Element node) {
      return output(node, null);
    }

    @Override
    public Element output(Element from_node, HashMap<Element, String> node2id) {
      // The copy is detached so it can be placed under the new network element while the source
      // element stays in its own document.
      Element n = (Element) from_node.clone();
      n.detach();

      return n;
    }
  }

  public interface EdgeOutputter<E extends Edge> {
    public Element output(E edge);
  }

  public static class EdgeOutputterXml implements EdgeOutputter<XmlEdge> {
    @Override
    public Element output(XmlEdge edge) {
      Element e = (Element) edge.edge.clone();
      e.detach();
      return e;
    }
  }

  public static class XmlEdge implements Edge<Element> {
    Element edge;
    Element from;
    Element to;

    /**
     * The element must be named "edge"; its from and to attributes are resolved against the node
     * children of net whose id matches, and the first match is taken.
     */
    public XmlEdge(Element edge, Element net) {
      final Logger log = LogConfig.getLogger();

      if (!edge.getName().equals("edge")) {
        ExceptionManager.throwRuntimeException("edge element has to be of type edge");
      }

      this.edge = edge;
      log.info("edge: " + XMLUtils.prettyXML(edge));

      this.from = XMLUtils.getElementsByAttribFilter(net, "node", "id", edge.getAttributeValue("from")).get(
          0);
      this.to = XMLUtils.getElementsByAttribFilter(net, "node", "id", edge.getAttributeValue("to")).get(0);
      log.info("adding from: " + XMLUtils.prettyXML(this.from) + " and to: " + XMLUtils.prettyXML(this.to));
    }

    @Override
    public Element getFrom() {
      return from;
    }

    @Override
    public Element getTo() {
      return to;
    }
  }

  public static class XMLSubnetwork extends Subnetwork<Element, XmlEdge> {
    public XMLSubnetwork(Element net) {
      // Only nodes that are endpoints of some edge enter the subnetwork, since addEdge is the only
      // way nodes are added here.
      for (Element edge : XMLUtils.getChildren(net, "edge")) {
        this.addEdge(new XmlEdge(edge, net));
      }
    }
  }

  /**
   * Duplicates collapse in the set, so a node shared by several edges appears once.
   */
  public static <V, E extends Edge<V>> HashSet<V> getInducedNodes(Collection<E> edges) {
    HashSet<V> nodes = new HashSet<V>();
    for (E e : edges) {
      nodes.add(e.getFrom());
      nodes.add(e.getTo());
    }
    return nodes;
  }

  static public class Subnetwork<V, E extends Edge<V>> {
    public HashSet<V> nodes = new HashSet<V>();
    public HashSet<E> edges = new HashSet<E>();

    /**
     * Nodes are recomputed from the kept edges, so a node whose edges were all dropped disappears
     * as well.
     */
    public void restrictToEdges(Collection<E> edges) {
      // restrict nodes to contained in edges...
      this.edges = ObjectGetter.toSet(ObjectGetter.filter(this.edges, e -> edges.contains(e)));
      nodes = NetworkUtils.getInducedNodes(this.edges);
    }

    static public <V, E extends Edge<V>> Subnetwork<V, E> restrictToEdges(Network<V, E> net, Collection<E> edges) {
      Subnetwork<V, E> sub = new Subnetwork<V, E>();
      // Nodes are derived from the given edges alone.
      sub.edges = ObjectGetter.toSet(edges);
      sub.nodes = NetworkUtils.getInducedNodes(edges);
      return sub;
    }

    /**
     * An edge survives only if both its endpoints are in the given set; nodes are intersected with
     * the set, so nodes outside the subnetwork are never added.
     */
    public void restrictToNodes(Collection<V> nodes) {
      // restrict edges to ones that only connect those nodes
      this.edges = ObjectGetter
          .toSet(ObjectGetter.filter(this.edges, e -> nodes.contains(e.getFrom()) && nodes.contains(e.getTo())));
      this.nodes = ObjectGetter.toSet(ObjectGetter.filter(this.nodes, v -> nodes.contains(v)));
    }

    static public <V, E extends Edge<V>> Subnetwork<V, E> restrictToNodes(Network<V, E> net, Collection<V> nodes) {
      Subnetwork<V, E> sub = new Subnetwork<V, E>();
      sub.nodes = ObjectGetter.toSet(nodes);
      // Edges come from the full network's projection onto the given nodes, not from an existing
      // subnetwork.
      sub.edges = ObjectGetter.toSet(net.getProjectedEdges(nodes));
      return sub;
    }

    public void addEdge(E edge) {
      this.edges.add(edge);
      this.nodes.add(edge.getFrom());
      this.nodes.add(edge.getTo());
    }

    public HashSet<E> getEdges() {
      return this.edges;
    }

    public HashSet<V> getNodes() {
      return this.nodes;
    }

    /**
     * Incoming and outgoing edges of every current node are added first, and their endpoints are
     * added to nodes only after the loop, so the node set is not changed while it is iterated.
     */
    public void extendByHull(Network<V, E> net) {
      for (V v : this.nodes) {
        // get all edges
        edges.addAll(net.getEdgesFromNode(v));
        edges.addAll(net.getEdgesToNode(v));

      }
      nodes.addAll(NetworkUtils.getInducedNodes(edges));
    }

    /**
     * Each pass adds one more ring of neighbours; with n = 2 the result holds every node within
     * two edges of the starting nodes, plus the edges that reach them.
     */
    public void extendByHull(Network<V, E> net, int n) {
      for (; n > 0; n--) {
        extendByHull(net);
      }
    }

    /**
     * An empty indexedNodes is filled from the subnetwork's nodes, and the caller reads that order
     * back to map matrix rows to nodes.
     */
    public double[][] getDistMatrix(Vector<V> indexedNodes, HashMap<E, Double> distances) {
      if (indexedNodes.size() == 0) {
        // if no nodes were indexed, index them now
        indexedNodes.addAll(this.nodes);
      }
      if (indexedNodes.size() != nodes.size()) {
        ExceptionManager.throwRuntimeException("the indexedNodes vector has to correspond to"
            + " all nodes in the subnetwork");
      }

      // set up weight matrix
      double dist[][] = new double[indexedNodes.size()][indexedNodes.size()];
      for (int i = 0; i < indexedNodes.size(); i++) {
        // Infinity marks "no edge", including the diagonal, unless a self-loop edge sets it.
        Arrays.fill(dist[i], Double.POSITIVE_INFINITY);
      }

      for (E e : this.edges) {
        // Only the from→to cell is set, so the matrix is directed. An edge missing from distances,
        // or any edge when distances is null, gets weight 1: edge a→b with no entry sets
        // dist[index(a)][index(b)] = 1.
        dist[indexedNodes.indexOf(e.getFrom())][indexedNodes.indexOf(e.getTo())] =
            distances == null || !distances.containsKey(e) ? 1 : distances.get(e);
      }

      return dist;
    }

    public Element outputSubnetwork() {
      HashMap<V, String> node2id = new HashMap<V, String>();
      return outputSubnetwork(node2id, null, null);
    }

    public Element outputSubnetwork(EdgeOutputter<E> edgeOut, NodeOutputter<V> nodeOut) {
      HashMap<V, String> node2id = new HashMap<V, String>();
      return outputSubnetwork(node2id, edgeOut, nodeOut);
    }

    /**
     * A node outputter may register its own ids in node2id; a node without an id gets the next
     * counter value "0", "1", …, and that id overwrites the element's id attribute. Edge from and
     * to attributes are then looked up in the same map, so all nodes are written before any edge.
     */
    public Element outputSubnetwork(HashMap<V, String> node2id, EdgeOutputter<E> edgeOut, NodeOutputter<V> nodeOut) {
      Element net = new Element("network");
      int i = 0;
      for (V v : this.nodes) {
        Element n;
        if (nodeOut != null) {
          n = nodeOut.output(v, node2id);
        } else {
          n = new Element("node");
        }
        String id = node2id.get(v);
        if (id == null) {
          // The counter only advances when a new id is assigned, so ids supplied by the outputter
          // do not consume counter values.
          id = i + "";
          node2id.put(v, id);
          i++;
        }
        n.setAttribute("id", id);
        net.addContent(n);
      }

      for (E e : this.edges) {
        Element edge;
        if (edgeOut != null) {
          edge = edgeOut.output(e);
        } else {
          edge = new Element("edge");
        }
        String idFrom = node2id.get(e.getFrom());
        String idTo = node2id.get(e.getTo());
        edge.setAttribute("from", idFrom);
        edge.setAttribute("to", idTo);
        net.addContent(edge);
      }

      return net;
    }

    public void outputSubnetwork(File xml) {
      Element net = this.outputSubnetwork();
      XMLUtils.writeXML(net, xml);
    }

  }

  static public interface Network<V, E extends Edge<V>> {

    public Collection<E> getEdges();

    public Collection<V> getNodes();

    public E getEdge(V from, V to);

    public Vector<E> getEdgesFromNode(V from);

    public Vector<E> getEdgesToNode(V to);

    public Collection<E> getProjectedEdges(Collection<V> nodes);

  }

  static public class DataNodeOutputter<V> implements NodeOutputter<V> {
    Logger log = LogConfig.getLogger();
    ValueGetter<V> val_get;
    ValueColorGetter col_get;
    IdGetter<V> id_get;
    public LabelGetter<V> label_get = null;

    public DataNodeOutputter(ValueGetter<V> value_get, ValueColorGetter col_get) {
      this.val_get = value_get;
      this.col_get = col_get;
    }

    public DataNodeOutputter(ValueGetter<V> value_get, ValueColorGetter col_get, LabelGetter<V> label_get,
        IdGetter<V> id_get) {
      this(value_get, col_get);
      this.id_get = id_get;
      this.label_get = label_get;
    }

    @Override
    public Element output(V v) {
      return output(v, null);
    }

    @Override
    public Element output(V v, HashMap<V, String> node2id) {
      // The label defaults to the node's toString; a value, if present, adds a colour attribute
      // and a suffix rounded to three decimals, so 0.12345 gives round(123.45)/1000 = 0.123.
      log.info("outputting " + v + " got a labelgetter: " + this.label_get);
      String label = (this.label_get == null ? v.toString() : this.label_get.getLabel(v));
      Element node = new Element("node");
      Double value = this.val_get.getValue(v);
      if (value != null) {
        String xmlColor = NetworkUtils.getXMLcolor(this.col_get.getColor(value));
        if (xmlColor != null)
          node.setAttribute("color", xmlColor);
        label += ": " + Math.round(1000. * value) / 1000.;
      }
      // set label and id
      String id = (this.id_get == null ? v.toString() : this.id_get.getId(v));
      node.setAttribute("id", id);
      if (node2id != null)
        node2id.put(v, id);
      log.debug("setting node id to " + node.getAttributeValue("id"));
      node.setAttribute("label", label);

      return node;
    }

    public Color getColor(V v) {
      Double value = this.val_get.getValue(v);
      if (value == null)
        return null;
      return this.col_get.getColor(value);
    }

    public String updateLabel(V v, String label) {
      // Unlike output, the label here is rounded to two decimals: 2.345 becomes round(234.5)/100 =
      // 2.35.
      Double value = this.val_get.getValue(v);
      if (value != null) {
        label += ": " + Math.round(100. * value) / 100.;
      }
      return label;
    }

    public IdGetter<V> getIdGetter() {
      return this.id_get;
    }

  }

  public static String getXMLcolor(Color color) {
    // getRGB packs alpha, red, green and blue; for an opaque colour the hex string has eight
    // digits and dropping the first two removes the alpha byte, so opaque red ffff0000 becomes
    // ff0000.
    return Integer.toHexString(color.getRGB()).substring(2);
  }

  public interface ValueGetter<V> {
    public Double getValue(V v);
  }

  public interface ValueColorGetter {
    public Color getColor(double val);
  }

  public static class DataTableValueGetter implements ValueGetter<String> {
    HashMap<String, Double> node2value = new HashMap<String, Double>();
    Function<Object, String> idConverter;

    public DataTableValueGetter(DataTable data, String id_field, String value_field) {
      this(data, id_field, value_field, null);
    }

    public DataTableValueGetter(DataTable data, String id_field, String value_field,
        Function<Object, String> idConverter) {
      // Both columns are checked before any row is read, so an unknown header fails at
      // construction.
      if (data.header.getHeader(id_field) == null)
        ExceptionManager.throwRuntimeException("unknown id header " + id_field);
      if (data.header.getHeader(value_field) == null)
        ExceptionManager.throwRuntimeException("unknown value header " + value_field);

      Vector ids = data.getFieldVector(id_field, false);
      this.idConverter = idConverter;
      Vector values = data.getFieldVector(value_field, false);
      for (int i = 0; i < ids.size(); i++) {
        // Keys are the string form of the id cell and values are converted to Double, so later
        // lookups must use that same string form.
        node2value.put(ids.get(i).toString(), NumUtils.convertNumber(values.get(i), Double.class));
      }
    }

    @Override
    public Double getValue(String id) {
      System.out.println("getting value for " + id + " with" + (idConverter == null ? "out" : "") + " idConverter.");
      System.out.println("converter id is: " + (idConverter == null ? id : idConverter.apply(id)));

      // The converter, when present, is applied to the lookup key only; the stored keys are left
      // unchanged.
      return node2value.get(idConverter == null ? id : idConverter.apply(id));
    }

  }

  public interface IdGetter<V> {
    public String getId(V v);
  }

  public interface LabelGetter<V> {
    public String getLabel(V v);
  }

  public static class ValueRangeColorGetter implements ValueColorGetter {
    Vector<ColorRange> ranges = new Vector<ColorRange>();

    /**
     * Returns this so ranges can be chained.
     */
    public ValueRangeColorGetter addColorRange(Color c, double min, double max) {
      ranges.add(new ColorRange(c, min, max));
      return this;
    }

    public void addColorRanges(ColorRange... ranges) {
      // Replaces any ranges added earlier instead of appending to them.
      this.ranges = ObjectGetter.toVector(ranges);
    }

    @Override
    public Color getColor(double value) {
      // Ranges are checked in insertion order and the first match wins, so with [0,1] red then
      // [1,2] blue, the value 1 is red.
      for (ColorRange range : this.ranges) {
        if (range.inRange(value))
          return range.col;
      }
      // A value outside every range falls back to white.
      return Color.white;
    }

    public class ColorRange {
      double min;
      double max;

      Color col;

      public ColorRange(Color color, double min, double max) {
        this.col = color;
        this.min = min;
        this.max = max;
      }

      public boolean inRange(double value) {
        // Both bounds are inclusive.
        return value >= min && value <= max;
      }
    }

  }

  static public <V, E extends Edge<V>> Element collapseToSetNodes(Subnetwork<V, E> network, EdgeOutputter<E> edgeOut,
      NodeOutputter<V> nodeOut, Pair<String, Set<V>>... metanodes) {
    HashMap<V, String> node2id = new HashMap<V, String>();
    // The plain network is written first, and node2id is filled in the process; id2node inverts it
    // so node elements can be mapped back to nodes by their id attribute.
    Element net = network.outputSubnetwork(node2id, edgeOut, nodeOut);
    // iterate all metanodes from input
    HashMap<String, V> id2node = new HashMap<>();
    for (V v : node2id.keySet())
      id2node.put(node2id.get(v), v);

    // Metanode ids start one past the node count, so with 5 nodes holding ids 0–4 the first
    // metanode is "6" and the next "7".
    int id = node2id.size() + 1;
    for (Pair<String, Set<V>> metanode : metanodes) {
      String name = metanode.getFirst();
      Set<V> elements = metanode.getSecond();
      // remove all elements in this metanode from the network
      LinkedList<Element> to_delete = new LinkedList<Element>();
      // Matching elements are collected first and removed afterwards so the child list is not
      // changed while it is iterated.
      for (Object o : net.getChildren("node")) {
        Element n = (Element) o;
        if (elements.contains(id2node.get(n.getAttributeValue("id"))))
          to_delete.add(n);
      }
      for (Element child : to_delete)
        net.removeContent(child);

      // add the metanode
      Element meta = new Element("node");
      meta.setAttribute("id", id + "");
      meta.setAttribute("label", name);
      net.addContent(meta);

      to_delete.clear();
      for (Object o : net.getChildren("edge")) {
        Element e = (Element) o;
        // if this edge is contained in the metanode -> remove
        if (elements.contains(id2node.get(e.getAttributeValue("to")))
            && elements.contains(id2node.get(e.getAttributeValue("from"))))
          to_delete.add(e);
        else {
          // otherwise: redirect
          if (elements.contains(id2node.get(e.getAttributeValue("to"))))
            e.setAttribute("to", id + "");
          if (elements.contains(id2node.get(e.getAttributeValue("from"))))
            e.setAttribute("from", id + "");
        }
      }
      for (Element child : to_delete)
        net.removeContent(child);

      id++;
    }

    return net;
  }

  static public HashSet<String> getNodeNamesSet(String in) {
    // If the argument names an existing file the set is read from it; otherwise it is taken as a
    // comma list, so "a,b" gives {a, b}.
    File nodePath = new File(in);
    HashSet<String> nodeNames;
    if (nodePath.exists())
      nodeNames = FileUtils.readSet(nodePath);
    else
      nodeNames = ObjectGetter.toSet(in.split(","));
    return nodeNames;
  }

  public static <V, E extends Edge<V>> Subnetwork<V, E> restrictToCompositePaths(Set<V> nodes1, Set<V> nodes2,
      Subnetwork<V, E> sub, int maxLength1, int maxLength2, boolean to1, boolean to2){
    // setup distance matrix and predecessor matrix
    Vector<V> nodes = new Vector<V>();
    nodes.addAll(sub.nodes);
    // No weights are passed, so every edge starts at weight 1 in the matrix.
    double[][] dist = sub.getDistMatrix(nodes, null);
    int[][] prev = new int[nodes.size()][nodes.size()];

    // index sinks and sources
    Vector<Integer> toNodes = new Vector<Integer>();
    for (V v : nodes2)
      toNodes.add(nodes.indexOf(v));

    Vector<Integer> fromNodes = new Vector<Integer>();
    for (V v : nodes1)
      fromNodes.add(nodes.indexOf(v));

    // optimize
    for (V v : nodes1) {
      DijkstraNode<V> dij = new DijkstraNode<V>(v, dist, nodes.indexOf(v));
      // Optimization is always run with true here, unlike restrictToPaths, which passes its
      // directed flag.
      dij.optimize(toNodes, dist, prev, true);
    }

    // nodes to keep: both sets plus nodes on connecting paths
    HashSet<V> contained = new HashSet<V>();
    contained.addAll(nodes1);
    contained.addAll(nodes2);

    // i tracks the position of n in nodes, which is also its row and column in dist.
    int i = -1;
    for (V n : nodes) {
      // skip directly
      i++;
      // Members of either set are already kept and need no check.
      if (nodes1.contains(n) || nodes2.contains(n))
        continue;

      // does a path from nodes1 to nodes2 exist?

     boolean pathToSource = false;
      for (int s : fromNodes) 
        if ((to1 && dist[i][s]<=maxLength1) ||( !to1 && dist[s][i]<=maxLength1)){
          pathToSource = true;
          break;
        }
      
      boolean pathToSink = false;
      for (int s : toNodes)
        if ((to2 && dist[i][s]<=maxLength2) ||( !to2 && dist[s][i]<=maxLength2)) { 
          pathToSink = true;
          break;
        }

      // A node is kept only if it passes both tests.
      if (pathToSink && pathToSource)
        contained.add(n);
    }

    // restrict
    sub.restrictToNodes(contained);
    return sub;
  }
  
  public static <V, E extends Edge<V>> Subnetwork<V, E> restrictToPaths(Set<V> sources, Set<V> sinks,
      Subnetwork<V, E> sub, boolean directed) {
    // setup distance matrix and predecessor matrix
    Vector<V> nodes = new Vector<V>();
    nodes.addAll(sub.nodes);
    double[][] dist = sub.getDistMatrix(nodes, null);
    // prev is filled by the optimizer calls and not read afterwards in this method.
    int[][] prev = new int[nodes.size()][nodes.size()];

    // index sinks and sources
    Vector<Integer> toNodes = new Vector<Integer>();
    for (V v : sinks)
      toNodes.add(nodes.indexOf(v));

    Vector<Integer> fromNodes = new Vector<Integer>();
    for (V v : sources)
      fromNodes.add(nodes.indexOf(v));

    // optimize
    for (V v : sources) {
      DijkstraNode<V> dij = new DijkstraNode<V>(v, dist, nodes.indexOf(v));
      dij.optimize(toNodes, dist, prev, directed);
    }

    // nodes to keep: both sets plus nodes on connecting paths
    HashSet<V> contained = new HashSet<V>();
    // Sources and sinks are always kept, whether or not they are connected.
    contained.addAll(sources);
    contained.addAll(sinks);

    int i = -1;
    for (V n : nodes) {
      // skip directly
      i++;
      if (sources.contains(n) || sinks.contains(n))
        continue;

      // does a path from source to sink exist?
      boolean pathToSource = false;
      for (int s : fromNodes)
        if (Double.isFinite(dist[s][i])) {
          pathToSource = true;
          break;
        }
      boolean pathToSink = false;
      for (int s : toNodes)
        if (Double.isFinite(dist[i][s])) {
          pathToSink = true;
          break;
        }

      if (pathToSink && pathToSource)
        contained.add(n);
    }

    // restrict
    sub.restrictToNodes(contained);
    return sub;
  }

}
