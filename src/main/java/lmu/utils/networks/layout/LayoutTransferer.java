package lmu.utils.networks.layout;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

import lmu.utils.FileUtils;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;

import org.jdom.Element;

/**
 * Transfer layout of a network onto another based on the id attributes of the nodes
 */
public class LayoutTransferer {
	HashMap<String, Pair<Integer, Integer>> node2coords;

	boolean useLabel = false;
	
	/**
	 * Save the layout of a given network
	 * @param layouted XML representation of the network (see {@link XmlNetwork})
	 * @param useLabel use name/label part before the : as id
	 */
	public LayoutTransferer(Element layouted, boolean useLabel) {
		node2coords = new HashMap<String, Pair<Integer,Integer>>();
		this.useLabel=useLabel;
		for(Element node:XMLUtils.getChildren(layouted, "node")) {
			// In label mode the key is the label up to the first ':', so nodes whose labels share
			// that part share one key, and the last of them wins.
			String id = useLabel ?
					XMLUtils.getAttrib(node, "label", null, true).split(":")[0]:
					XMLUtils.getAttrib(node, "id", null, true);
			// Nodes without an x attribute are skipped; a node with x must also have an integer y.
			if(node.getAttributeValue("x")!=null) {
				int x = XMLUtils.getIntAttrib(node, "x");
				int y = XMLUtils.getIntAttrib(node, "y");
				node2coords.put(id, Pair.create(x, y));
			}
		}
	}
	
	/**
	 * create a layout transferer with layout read from a file
	 * @param tsv file created by {@link #saveLayout(File)}
	 */
	public LayoutTransferer(File tsv) {
		// Reads lines of id, x and y separated by tabs, as written by saveLayout; a line with
		// fewer than three fields or a non-integer coordinate throws. Keys are taken as written,
		// so the same useLabel setting must be used when layout is applied.
		node2coords = new HashMap<String, Pair<Integer,Integer>>();
		Iterator<String[]> it;
		it = FileUtils.getFieldSetIterator(tsv, "\t");
		while(it.hasNext()) {
			String[] sp = it.next();
			int x = Integer.parseInt(sp[1]);
			int y = Integer.parseInt(sp[2]);
			String id = sp[0];
			node2coords.put(id, Pair.create(x, y));
		}
	}

	/**
	 * create a layout transferer with layout read from a layouted network
	 * @param layouted XML representation of the layouted network (see {@link XmlNetwork})
	 */
	public LayoutTransferer(Element layouted) {
		this(layouted, false);
	}
	
	/**
	 * write the stored layout to a file
	 * @param tsv file to save to
	 */
	public void saveLayout(File tsv) {
		// Lines come out in HashMap order, not document order.
		PrintWriter pw = FileUtils.getWriter(tsv);
		for(String id:node2coords.keySet()) {
			Pair<Integer, Integer> coords = node2coords.get(id);
			pw.printf("%s\t%d\t%d\n", id, coords.first, coords.second);
		}
		pw.close();
	}
	
	/**
	 * Layout a graph
	 * @param e XML representation of the network to layout (see {@link XmlNetwork})
	 */
	public void layout(Element e) {
		for(Element node:XMLUtils.getChildren(e, "node")) {
			// Must build keys the same way as the constructor, or no node will match.
			String id = useLabel ?
					XMLUtils.getAttrib(node, "label", null, true).split(":")[0]:
					XMLUtils.getAttrib(node, "id", null, true);
			System.out.println(id);
			// Nodes not found in the stored layout keep whatever coordinates they already have.
			if(node2coords.containsKey(id)) {
				System.out.println("add layout for "+id);
				Pair<Integer, Integer> coords = node2coords.get(id);
				node.setAttribute("x", coords.first+"");
				node.setAttribute("y", coords.second+"");
			}
		}
	}
	
	/**
	 * save layout to a file
	 * @param network XML representation of the network (see {@link XmlNetwork})
	 * @param tsv file to save to
	 */
	public static void extractLayout(Element network, File tsv) {
		LayoutTransferer trans = new LayoutTransferer(network);
		trans.saveLayout(tsv);
	}
	
	/**
	 * apply a layout from a layouted network to another network
	 * @param layouted XML representation of the layouted network (see {@link XmlNetwork})
	 * @param toLayout XML representation of the network to be layouted (see {@link XmlNetwork})
	 */
	public static void transferLayout(Element layouted, Element toLayout) {
		LayoutTransferer trans = new LayoutTransferer(layouted);
		trans.layout(toLayout);
	}
	
	/**
	 * apply a layout from a layouted network to another network
	 * @param layouted XML file representation of the layouted network (see {@link XmlNetwork})
	 * @param toLayout XML representation of the network to be layouted (see {@link XmlNetwork})
	 */
	public static void transferLayout(File layouted, Element toLayout) {
		transferLayout(XMLUtils.getRootElement(layouted), toLayout);
	}
	
	public static void main(String[] args)  {
		SimpleOptionParser cmd=new SimpleOptionParser("layouted", "layoutTsv", "tolayout", "out", "useLabel");
		cmd.setOptional("layoutTsv", "tolayout", "out", "layouted");
		cmd.setSwitches("useLabel");
		cmd.setFile("layouted", "tolayout", "layoutTsv");
		cmd.setOutFile("layoutTsv", "out");
		
		if(!OptionParser.parseParams(args, true, true, true, cmd))
			return;
		// apply tsv layout
		if(cmd.isOptionSet("tolayout") && cmd.isOptionSet("out") && cmd.isOptionSet("layoutTsv")) {
			Element toLayout = XMLUtils.getRootElement(cmd.getFile("tolayout"));
			LayoutTransferer trans = new LayoutTransferer(cmd.getFile("layoutTsv"));
			trans.useLabel = cmd.isSet("useLabel");
			trans.layout(toLayout);
			XMLUtils.writeXML(toLayout, cmd.getOutFile("out"));
		} else {
			// The layouted file is read in both remaining cases, so it must be given whenever the
			// tsv is not being applied.
			Element layouted = XMLUtils.getRootElement(cmd.getFile("layouted"));
			if(cmd.isOptionSet("layoutTsv")) {
				extractLayout(layouted, cmd.getOutFile("layoutTsv"));
			} else if(cmd.isOptionSet("tolayout") && cmd.isOptionSet("out") && cmd.isOptionSet("layouted")) {
				Element toLayout = XMLUtils.getRootElement(cmd.getFile("tolayout"));
				LayoutTransferer trans = new LayoutTransferer(layouted, cmd.isSet("useLabel"));
				trans.layout(toLayout);
				XMLUtils.writeXML(toLayout, cmd.getOutFile("out"));
			}
		}
	}

}
