/*
 * Reads and writes XML through two models, jdom element trees and StAX streams, and bridges them.
 * readElemFromStream and writeElem2Stream copy one element between a stream and a tree.
 * Stream2ElemWriter buffers streamed output as text and parses it back into an element, and
 * getReader(Element) serializes a tree so stream code can read it. The typed attribute getters
 * pass through checked, which applies the missing-value policy, and convert, which trims, parses
 * and falls back to a default. resolveAll rewrites a cloned tree in three passes: it collects
 * variables, substitutes them while gathering base paths, then resolves relative path attributes.
 */
package lmu.utils;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.function.Function;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Helpers for jdom elements and StAX streams: reading and writing xml files, typed attribute
 * getters, path resolution and encoded contents.
 */
public class XMLUtils {
	/**
	 * Shared by all stream readers created here; since the field is public, changing its
	 * properties affects every later getReader call.
	 */
	public static XMLInputFactory infactory = XMLInputFactory.newInstance();
	static XMLOutputFactory outfactory = XMLOutputFactory.newInstance();

	/**
	 * getConvertedIterator calls this with the reader on each matching start tag; how far the
	 * implementation advances the reader decides where the next scan starts.
	 */
	public interface StreamConverter<A> {
		public A convert(XMLStreamReader xsr) throws XMLStreamException;
	}

	/** collects what is written to its stream writer as an element */
	public static class Stream2ElemWriter {
		/**
		 * Receives everything written through xsw; getElem parses this text, so by then the writes
		 * must form exactly one complete root element.
		 */
		StringWriter sw = new StringWriter();
		XMLStreamWriter xsw;

		/** with fragment the writer gets no xml declaration */
		public Stream2ElemWriter(boolean fragment) {
			xsw = XMLUtils.getWriter(sw);
			try {
				if (!fragment)
					xsw.writeStartDocument();
			} catch (XMLStreamException xse) {
				throw new FRuntimeException("xml error: %s while starting element buffer", xse, xse.getMessage());
			}
		}

		public XMLStreamWriter getWriter() {
			return xsw;
		}

		public Element getElem() {
			try {
				// The stream writer may hold output back, so flushing first gets the whole element
				// into the string before it is parsed.
				xsw.flush();
			} catch (XMLStreamException xse) {
				throw new FRuntimeException("xml error: %s while flushing element buffer", xse, xse.getMessage());
			}
			return makeElement(sw.toString());
		}
	}

	public static Element getRootElement(File f) {
		try {
			return new SAXBuilder().build(FileUtils.getReader(f)).getRootElement();
		} catch (JDOMException je) {
			throw new FRuntimeException("xml error: %s while reading %s", je, je.getMessage(), f);
		} catch (IOException ie) {
			throw new FRuntimeException("i/o error: %s while reading %s", ie, ie.getMessage(), f);
		}
	}

	public static Element getResolvedRootElement(File f) {
		return resolveAll(getRootElement(f));
	}

	public static Element makeElement(String xml) {
		try {
			// detach removes the root from its Document so the caller can add it to another tree;
			// jdom rejects adding an element that still has a parent.
			return (Element) new SAXBuilder().build(new StringReader(xml)).getRootElement().detach();
		} catch (JDOMException je) {
			throw new FRuntimeException("xml error: %s while parsing %s", je, je.getMessage(), xml);
		} catch (IOException ie) {
			throw new FRuntimeException("i/o error: %s while parsing %s", ie, ie.getMessage(), xml);
		}
	}

	public static String prettyXML(Element e) {
		return new XMLOutputter(Format.getPrettyFormat()).outputString(e);
	}

	public static void writeXML(Element e, PrintWriter pw) {
		try {
			new XMLOutputter(Format.getPrettyFormat()).output(e, pw);
			// Flushes but leaves pw open because the caller owns it; the File overload closes it
			// itself.
			pw.flush();
		} catch (IOException ie) {
			throw new FRuntimeException("i/o error: %s while writing xml", ie, ie.getMessage());
		}
	}

	public static void writeXML(Element e, File f) {
		PrintWriter pw = FileUtils.getWriter(f);
		writeXML(e, pw);
		pw.close();
	}

	/**
	 * Copies a raw jdom iterator into a typed list; every item must be an Element, otherwise the
	 * cast throws ClassCastException.
	 */
	static LinkedList<Element> getElements(Iterator it) {
		LinkedList<Element> rv = new LinkedList<Element>();
		while (it.hasNext())
			rv.add((Element) it.next());
		return rv;
	}

	/** the child elements, none for a null element */
	public static LinkedList<Element> getChildren(Element e) {
		return e == null ? new LinkedList<Element>() : getElements(e.getChildren().iterator());
	}

	public static LinkedList<Element> getChildren(Element e, String name) {
		return e == null ? new LinkedList<Element>() : getElements(e.getChildren(name).iterator());
	}

	public static LinkedList<Element> getDescendantsByName(Element e, String name) {
		// Unlike getChildren, this does not check for null, and e itself is not among the
		// descendants returned in document order.
		return getElements(e.getDescendants(new ElementFilter(name)));
	}

	/**
	 * A set, so an element matched by several names appears once, but document order is lost.
	 */
	public static HashSet<Element> getDescentantsByName(Element e, String... names) {
		HashSet<Element> rv = new HashSet<Element>();
		for (String n : names)
			rv.addAll(getDescendantsByName(e, n));
		return rv;
	}

	/** the descendants named name whose attribute attrib has the given value */
	public static LinkedList<Element> getElementsByAttribFilter(Element root, String name, String attrib, String value) {
		LinkedList<Element> rv = getDescendantsByName(root, name);
		// A null value keeps only elements lacking the attribute; otherwise only exact matches
		// stay, e.g. value "x" drops both an attribute "y" and a missing one.
		rv.removeIf(_e -> value == null ? _e.getAttributeValue(attrib) != null : !value.equals(_e.getAttributeValue(attrib)));
		return rv;
	}

	/** the text of the element at the path: its first part is searched among all descendants, the others are children */
	public static String getTextValueByPath(Element e, String... path) {
		// path needs at least one part; the loop stops at the first missing child, so a broken
		// path gives null rather than an exception.
		Element c = ObjectGetter.first(getDescendantsByName(e, path[0]));
		for (int i = 1; i < path.length && c != null; i++)
			c = c.getChild(path[i]);
		return c == null ? null : c.getTextTrim();
	}

	/** the value of the first of the attributes set, else def */
	public static String getAlternativeAttrib(Element e, String def, String... names) {
		// Names are tried in the given order; an empty attribute value counts as set, only a
		// missing one falls through.
		for (String n : names) {
			String v = e.getAttributeValue(n);
			if (v != null)
				return v;
		}
		return def;
	}

	/**
	 * Shared policy of both getAttrib overloads: a present value wins, and a missing one either
	 * throws naming the attribute and element, or yields def.
	 */
	static String checked(String v, String name, String def, boolean error_if_not_set, Object where) {
		if (v != null)
			return v;
		if (error_if_not_set)
			throw new FRuntimeException("attribute %s not set in %s", name, where);
		return def;
	}

	public static String getAttrib(Element e, String name, String def, boolean error_if_not_set) {
		return checked(e.getAttributeValue(name), name, def, error_if_not_set, e.getName());
	}

	public static String getAttrib(XMLStreamReader xsr, String name, String def, boolean error_if_not_set) {
		return checked(xsr.getAttributeValue(null, name), name, def, error_if_not_set, xsr.getLocalName());
	}

	/**
	 * The value is trimmed first, so " 12 " reads as 12; only NumberFormatException is reported,
	 * and Boolean::parseBoolean never throws, so any text but true (any case) reads as false.
	 */
	static <A> A convert(String v, A def, Function<String, A> conv, String name) {
		if (v == null)
			return def;
		try {
			return conv.apply(v.trim());
		} catch (NumberFormatException ne) {
			throw new FRuntimeException("invalid value of attribute %s: %s", name, v);
		}
	}

	public static Integer getIntAttrib(Element e, String name) {
		return getIntAttrib(e, name, null, true);
	}

	public static Integer getIntAttrib(Element e, String name, Integer def) {
		return getIntAttrib(e, name, def, false);
	}

	public static Integer getIntAttrib(Element e, String name, Integer def, boolean error_if_not_set) {
		// def is applied by convert because it is not a String; getAttrib returns null for a
		// missing attribute unless error_if_not_set makes it throw.
		return convert(getAttrib(e, name, null, error_if_not_set), def, Integer::parseInt, name);
	}

	public static Integer getIntAttrib(XMLStreamReader xsr, String name) {
		// A missing attribute throws inside getAttrib, so convert's null default is never returned
		// here.
		return convert(getAttrib(xsr, name, null, true), null, Integer::parseInt, name);
	}

	public static Integer getIntAttrib(XMLStreamReader xsr, String name, Integer def) {
		return convert(getAttrib(xsr, name, null, false), def, Integer::parseInt, name);
	}

	public static Long getLongAttrib(Element e, String name, Long def) {
		return convert(getAttrib(e, name, null, false), def, Long::parseLong, name);
	}

	public static Long getLongAttrib(XMLStreamReader xsr, String name) {
		return convert(getAttrib(xsr, name, null, true), null, Long::parseLong, name);
	}

	public static Double getDoubleAttrib(Element e, String name, Double def) {
		return convert(getAttrib(e, name, null, false), def, Double::parseDouble, name);
	}

	public static Double getDoubleAttrib(XMLStreamReader xsr, String name) {
		return convert(getAttrib(xsr, name, null, true), null, Double::parseDouble, name);
	}

	public static Double getDoubleAttrib(XMLStreamReader xsr, String name, Double def) {
		return convert(getAttrib(xsr, name, null, false), def, Double::parseDouble, name);
	}

	public static Boolean getBooleanAttrib(Element e, String name, Boolean def) {
		return convert(getAttrib(e, name, null, false), def, Boolean::parseBoolean, name);
	}

	public static Boolean getBooleanAttrib(XMLStreamReader xsr, String name, Boolean def) {
		return convert(getAttrib(xsr, name, null, false), def, Boolean::parseBoolean, name);
	}

	public static Boolean getOptionalBooleanAttrib(Element e, String name) {
		return getBooleanAttrib(e, name, null);
	}

	/** the file of the path attribute */
	public static File readPath(Element e) {
		// Throws if the attribute is missing; a relative path is used as written unless resolveAll
		// has made it absolute.
		return new File(getAttrib(e, "path", null, true));
	}

	/**
	 * a copy with the variables of the vardef elements (name, value) replaced in all attributes
	 * (${name}) and each path attribute with a relative attribute resolved against the basepath
	 * element (name, path, itself maybe relative) of that name
	 */
	public static Element resolveAll(Element root) {
		// Works on a deep clone so the caller's tree stays unchanged; the root is added to the
		// list because getDescendants does not include it.
		Element r = (Element) root.clone();
		LinkedList<Element> all = getElements(r.getDescendants(new ElementFilter()));
		all.addFirst(r);
		HashMap<String, String> vars = new HashMap<String, String>();
		// Variables are collected over the whole tree first, so a vardef applies to attributes
		// anywhere; a later vardef of the same name overwrites an earlier one.
		for (Element v : all)
			if (v.getName().equals("vardef"))
				vars.put(getAttrib(v, "name", null, true), getAttrib(v, "value", "", false));
		HashMap<String, Element> bases = new HashMap<String, Element>();
		for (Element e : all) {
			for (Object o : e.getAttributes()) {
				Attribute a = (Attribute) o;
				String s = a.getValue();
				// Each variable is substituted once in map iteration order, so a value containing
				// another ${...} may stay unexpanded. Example: dir=/data turns "${dir}/in.txt"
				// into "/data/in.txt".
				for (String n : vars.keySet())
					s = s.replace("${" + n + "}", vars.get(n));
				a.setValue(s);
			}
			// Base paths are registered after their own attributes were substituted, so their name
			// and path may use variables; a repeated name keeps the last element.
			if (e.getName().equals("basepath"))
				bases.put(getAttrib(e, "name", null, true), e);
		}
		// Cache shared by all resolveBase calls so each base path is computed once.
		HashMap<String, File> resolved = new HashMap<String, File>();
		for (Element e : all) {
			String rel = e.getAttributeValue("relative");
			String path = e.getAttributeValue("path");
			if (rel == null || path == null || new File(path).isAbsolute())
				continue;
			// A fresh visited set per attribute limits the cycle check to one chain. Example:
			// relative="proj", path "in.txt", basepath proj at /data/p gives /data/p/in.txt.
			e.setAttribute("path", new File(resolveBase(rel, bases, resolved, new HashSet<String>()), path).getAbsolutePath());
		}
		return r;
	}

	/**
	 * Resolves along the relative chain recursively and caches each result; an unknown name throws
	 * listing the known ones, and a name met twice on the chain, e.g. a relative to b and b
	 * relative to a, throws as cyclic.
	 */
	static File resolveBase(String name, HashMap<String, Element> bases, HashMap<String, File> resolved, HashSet<String> visited) {
		File f = resolved.get(name);
		if (f != null)
			return f;
		Element b = bases.get(name);
		if (b == null)
			throw new FRuntimeException("unknown basepath: %s known: %s", name, bases.keySet());
		if (!visited.add(name))
			throw new FRuntimeException("cyclic basepath definition of %s", name);
		String path = getAttrib(b, "path", null, true);
		String rel = b.getAttributeValue("relative");
		// The result is not made absolute here; only the final path attribute in resolveAll is.
		f = rel == null || new File(path).isAbsolute() ? new File(path) : new File(resolveBase(rel, bases, resolved, visited), path);
		resolved.put(name, f);
		return f;
	}

	public static XMLStreamReader getReader(Reader r) {
		try {
			return infactory.createXMLStreamReader(r);
		} catch (XMLStreamException xse) {
			throw new FRuntimeException("xml error: %s while opening xml reader", xse, xse.getMessage());
		}
	}

	/** a reader on the element, positioned at its start */
	public static XMLStreamReader getReader(Element e) throws XMLStreamException {
		// The default XMLOutputter writes raw format, so no indentation is added to text content.
		XMLStreamReader xsr = getReader(new StringReader(new XMLOutputter().outputString(e)));
		// Skips the start-document event so the reader stands on the start tag, as
		// readElemFromStream requires.
		xsr.nextTag();
		return xsr;
	}

	public static XMLStreamWriter getWriter(Writer w) {
		try {
			return outfactory.createXMLStreamWriter(w);
		} catch (XMLStreamException xse) {
			throw new FRuntimeException("xml error: %s while opening xml writer", xse, xse.getMessage());
		}
	}

	public static XMLStreamWriter getWriter(File f) {
		return getWriter(FileUtils.getWriter(f));
	}

	/** reads the element the reader is at (with its content); the reader ends at its end tag */
	public static Element readElemFromStream(XMLStreamReader xsr) throws XMLStreamException {
		Element root = null;
		LinkedList<Element> stack = new LinkedList<Element>();
		// The current event is handled first, so the reader must already stand on the element's
		// START_ELEMENT.
		int event = xsr.getEventType();
		while (true) {
			if (event == XMLStreamReader.START_ELEMENT) {
				// Only local names are kept; namespace prefixes and URIs of elements and
				// attributes are dropped.
				Element e = new Element(xsr.getLocalName());
				for (int i = 0; i < xsr.getAttributeCount(); i++)
					e.setAttribute(xsr.getAttributeLocalName(i), xsr.getAttributeValue(i));
				if (root == null)
					root = e;
				else
					stack.getLast().addContent(e);
				// The stack holds the open elements; its last entry receives content until its end
				// tag.
				stack.add(e);
			} else if (event == XMLStreamReader.END_ELEMENT) {
				stack.removeLast();
				// The stack empties exactly at the root's end tag, so nested end tags only pop;
				// the reader is left on that END_ELEMENT.
				if (stack.isEmpty())
					return root;
			} else if (event == XMLStreamReader.CDATA) {
				stack.getLast().addContent(new CDATA(xsr.getText()));
			} else if (event == XMLStreamReader.CHARACTERS || event == XMLStreamReader.SPACE) {
				// Comments and processing instructions match no branch and are skipped.
				stack.getLast().addContent(new Text(xsr.getText()));
			}
			event = xsr.next();
		}
	}

	/** writes the element (with its content) to the stream */
	public static void writeElem2Stream(XMLStreamWriter xsw, Element e) throws XMLStreamException {
		xsw.writeStartElement(e.getName());
		for (Object o : e.getAttributes())
			xsw.writeAttribute(((Attribute) o).getName(), ((Attribute) o).getValue());
		for (Object o : e.getContent()) {
			// CDATA is tested before Text because CDATA extends Text in jdom; other content such
			// as comments is not written.
			if (o instanceof Element)
				writeElem2Stream(xsw, (Element) o);
			else if (o instanceof CDATA)
				xsw.writeCData(((CDATA) o).getText());
			else if (o instanceof Text)
				xsw.writeCharacters(((Text) o).getText());
		}
		xsw.writeEndElement();
	}

	/** the converted elements of the given name in the file, read one after the other */
	public static <A> Iterator<A> getConvertedIterator(File f, String name, StreamConverter<A> conv) {
		// One reader serves the whole iteration and is closed only when hasNext finds no further
		// match.
		XMLStreamReader xsr = getReader(FileUtils.getReader(f));
		return new Iterator<A>() {
			// True while the reader stands on a matching start tag not yet handed to the
			// converter, so repeated hasNext calls skip nothing.
			boolean at_next = false;

			public boolean hasNext() {
				try {
					while (!at_next && xsr.hasNext()) {
						// Matches by local name at any depth, so nested elements of the same name
						// are found too unless the converter consumes them.
						at_next = xsr.next() == XMLStreamReader.START_ELEMENT && xsr.getLocalName().equals(name);
					}
					if (!at_next)
						xsr.close();
					return at_next;
				} catch (XMLStreamException xse) {
					throw new FRuntimeException("xml error: %s while reading %s from %s", xse, xse.getMessage(), name, f);
				}
			}

			public A next() {
				if (!hasNext())
					throw new NoSuchElementException();
				// Cleared before converting so the next hasNext scans on from wherever the
				// converter left the reader.
				at_next = false;
				try {
					return conv.convert(xsr);
				} catch (XMLStreamException xse) {
					throw new FRuntimeException("xml error: %s while reading %s from %s", xse, xse.getMessage(), name, f);
				}
			}
		};
	}

	/**
	 * o and everything it references must be Serializable; otherwise the NotSerializableException,
	 * an IOException, is rethrown.
	 */
	static String encode(Object o) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(o);
			oos.close();
			return Base64.getEncoder().encodeToString(bos.toByteArray());
		} catch (IOException ie) {
			throw new FRuntimeException("i/o error: %s while serializing %s", ie, ie.getMessage(), o);
		}
	}

	static <A> A decode(String s) {
		try {
			// The MIME decoder ignores line breaks and other non-base64 characters, so wrapped or
			// indented text inside the CDATA still decodes.
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(s.trim())));
			// Set before readObject; the pattern admits classes in packages below java and lmu and
			// rejects all others.
			ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.**;lmu.**;!*"));
			// Unchecked cast: a wrong type shows up as ClassCastException where the caller assigns
			// the result.
			return (A) ois.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new FRuntimeException("error: %s while deserializing an encoded object", e, e.getMessage());
		}
	}

	/** writes the serialized object (base64) as cdata */
	public static void writeEncodedCData(XMLStreamWriter xsw, Object o) throws XMLStreamException {
		xsw.writeCData(encode(o));
	}

	/** reads the object of writeEncodedCData from the element the reader is at */
	public static <A> A readEncodedCData(XMLStreamReader xsr) throws XMLStreamException {
		// getElementText needs the reader at START_ELEMENT with text-only content and leaves it on
		// the END_ELEMENT.
		return decode(xsr.getElementText());
	}

	public static BitSet decodeBitSet(String s) {
		return decode(s);
	}

	/** sets the attribute to the url encoded value (keeps e.g. line breaks), nothing for null */
	public static void encodeAttrib(Element e, String name, String value) {
		// URL encoding turns spaces into + and line breaks into %0A, which XML attribute
		// normalization would otherwise alter; decodeAttrib reverses it.
		if (value != null)
			e.setAttribute(name, URLEncoder.encode(value, StandardCharsets.UTF_8));
	}

	public static String decodeAttrib(Element e, String name) {
		String v = e.getAttributeValue(name);
		return v == null ? null : URLDecoder.decode(v, StandardCharsets.UTF_8);
	}

	/** the color attribute (see ColorManager.getColor) */
	public static Color getColor(Element e, Color def, boolean error_if_not_set) {
		String c = getAttrib(e, "color", null, error_if_not_set);
		return c == null ? def : ColorManager.getColor(c);
	}

	public static void writeColorAttrib(Element e, Color c) {
		// Red, green, blue and alpha as decimals, e.g. opaque red gives 255,0,0,255.
		e.setAttribute("color", String.format("%d,%d,%d,%d", c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha()));
	}

	public static CDATA writeDoubleArray(double[] d) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < d.length; i++)
			sb.append(i == 0 ? "" : ",").append(d[i]);
		return new CDATA(sb.toString());
	}

	public static double[] toDoubleArray(CDATA data) {
		String s = data.getText().trim();
		// Blank text gives an empty array; splitting it would yield one empty string that
		// parseDouble rejects.
		if (s.length() == 0)
			return new double[0];
		// Whitespace around commas is allowed, e.g. "1.0 , 2.5" gives {1.0, 2.5}.
		String[] sp = s.split("\\s*,\\s*");
		double[] rv = new double[sp.length];
		for (int i = 0; i < sp.length; i++)
			rv[i] = Double.parseDouble(sp[i]);
		return rv;
	}
}
