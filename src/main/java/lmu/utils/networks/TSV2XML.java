/*
 * Converts a tab-separated edge list into a network XML element and writes it to a file. Each
 * line's first two fields are an edge's endpoints; after all edges, one node element is added for
 * each distinct endpoint name. The command-line entry parses an input file, an output file and an
 * undirected switch.
 */
package lmu.utils.networks;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

import lmu.utils.FileUtils;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class TSV2XML {

  static public Element readTsv(File tsv, boolean directed) {
    HashSet<String> nodes = new HashSet<String>();
    Element net = new Element("network");

    Iterator<String[]> it = FileUtils.getFieldSetIterator(tsv, "\t");
    while (it.hasNext()) {
      String sp[] = it.next();
      String from = sp[0];
      // Columns after the second are ignored.
      String to = sp[1];
      nodes.add(from);
      nodes.add(to);

      Element edge = new Element("edge");
      edge.setAttribute("from", from);
      edge.setAttribute("to", to);
      // The same direction flag, written as "true" or "false", is stamped on every edge.
      edge.setAttribute("dir", directed + "");
      net.addContent(edge);
    }

    // Node elements follow all edge elements and take their ids from the raw names, in hash set
    // order.
    for (String node : nodes) {
      Element n = new Element("node");
      n.setAttribute("id", node);
      net.addContent(n);
    }

    return net;
  }

  public static void main(String[] args) {

    SimpleOptionParser cmd = new SimpleOptionParser("tsv", "xml", "undirected");
    cmd.setFile("tsv");
    cmd.setSwitches("undirected");
    cmd.setOutFile("xml");
    // Parsing failure ends the run without writing anything.
    if (!OptionParser.parseParams(args, true, true, true, cmd))
      return;

    // Edges are directed unless the undirected switch is set.
    Element net = readTsv(cmd.getFile("tsv"), !cmd.isSet("undirected"));

    XMLUtils.writeXML(net, cmd.getOutFile("xml"));
  }

}
