package lmu.utils.dag;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;

import org.jdom.Element;

/**
 * A node of a DAG (e.g. an ontology term): id, term, name, description, synonyms, xrefs, free
 * attributes and its links. In db lookup mode the links are read from the dag table.
 */
public class DAGEntry implements Serializable {
	public int id;
	public DAG dag;
	public boolean is_root = false;
	String name;
	String term;
	public String description;
	public Vector<String> alt_names = new Vector<String>();
	public Vector<String> xrefs = new Vector<String>();
	public HashMap<String, Object> attribs = new HashMap<String, Object>();
	public HashSet<Object> labels = new HashSet<Object>();
	public Object userObject;
	HashSet<DAGEntry> parents = new LinkedHashSet<DAGEntry>();
	HashSet<DAGEntry> children = new LinkedHashSet<DAGEntry>();

	public DAGEntry() {
	}

	/**
	 * reads an entry as written by toXML; the ids of parents and children go to ps and chs if given
	 */
	public DAGEntry(Element e, Vector<Integer> ps, Vector<Integer> chs) {
		// id is required, and a missing one throws NumberFormatException.
		id = Integer.parseInt(e.getAttributeValue("id"));
		name = e.getAttributeValue("name");
		term = e.getAttributeValue("term");
		is_root = "true".equals(e.getAttributeValue("root"));
		description = e.getChildText("description");
		for (Object o : e.getChildren("synonym"))
			alt_names.add(((Element) o).getText());
		for (Object o : e.getChildren("xref"))
			xrefs.add(((Element) o).getText());
		for (Object o : e.getChildren("attrib")) {
			Element a = (Element) o;
			// A value attribute gives a string, otherwise the v children give a Vector of strings.
			// toXML writes any collection that way, so values come back as strings and an empty
			// collection as an empty vector.
			if (a.getAttribute("value") != null) {
				attribs.put(a.getAttributeValue("name"), a.getAttributeValue("value"));
				continue;
			}
			Vector<String> v = new Vector<String>();
			for (Object vo : a.getChildren("v"))
				v.add(((Element) vo).getText());
			attribs.put(a.getAttributeValue("name"), v);
		}
		readIds(e.getChildText("parents"), ps);
		readIds(e.getChildText("children"), chs);
	}

	static void readIds(String s, Vector<Integer> target) {
		if (target == null || s == null)
			return;
		// Empty parts are skipped, so the empty text of an entry without links gives no ids, and
		// "3,,5" gives 3 and 5.
		for (String id : s.split(",")) {
			if (id.trim().length() > 0)
				target.add(Integer.parseInt(id.trim()));
		}
	}

	public Element toXML() {
		return toXML(getParentIndeces(), getChildrenIndeces());
	}

	public Element toXML(Collection<Integer> parent_ids, Collection<Integer> children_ids) {
		Element e = new Element("de");
		e.setAttribute("id", "" + id);
		if (name != null)
			e.setAttribute("name", name);
		if (term != null)
			e.setAttribute("term", term);
		if (is_root)
			e.setAttribute("root", "true");
		if (description != null)
			e.addContent(new Element("description").setText(description));
		// Parents and children are always written, even when empty.
		e.addContent(new Element("parents").setText(join(parent_ids)));
		e.addContent(new Element("children").setText(join(children_ids)));
		for (String s : alt_names)
			e.addContent(new Element("synonym").setText(s));
		for (String s : xrefs)
			e.addContent(new Element("xref").setText(s));
		for (Map.Entry<String, Object> a : attribs.entrySet()) {
			Element ae = new Element("attrib");
			ae.setAttribute("name", a.getKey());
			if (a.getValue() instanceof Collection) {
				for (Object v : (Collection<?>) a.getValue())
					ae.addContent(new Element("v").setText("" + v));
			} else {
				ae.setAttribute("value", "" + a.getValue());
			}
			e.addContent(ae);
		}
		return e;
	}

	static String join(Collection<Integer> c) {
		StringBuilder sb = new StringBuilder();
		for (Integer i : c)
			sb.append(sb.length() == 0 ? "" : ",").append(i);
		return sb.toString();
	}

	boolean inDb() {
		return dag != null && dag.isInDbLookupMode();
	}

	boolean isDAGRoot() {
		return dag != null && dag.root == this;
	}

	public String getName() {
		return name;
	}

	public void setName(String n) {
		String old = name;
		name = n;
		// The dag gets both the old and the new name, but not for the dag root.
		if (dag != null && !isDAGRoot())
			dag.addNameReference(old, n, this);
	}

	public String getTerm() {
		return term;
	}

	public void setTerm(String t) {
		String old = term;
		term = t;
		if (dag != null && !isDAGRoot())
			dag.addTermReference(old, t, this);
	}

	public Object getObject() {
		return userObject;
	}

	/** sets the user object, the dag finds the entry by it (getByObject) */
	public void setObject(Object o) {
		if (dag != null) {
			// The old mapping is removed only if it still points here, so another entry holding
			// the same object keeps its mapping.
			if (userObject != null && dag.object2entry.get(userObject) == this)
				dag.object2entry.remove(userObject);
			if (o != null)
				dag.object2entry.put(o, this);
		}
		userObject = o;
	}

	/** ids of the parents; the root (negative id) is not listed */
	public Vector<Integer> getParentIndeces() {
		return getIndeces(true);
	}

	public Vector<Integer> getChildrenIndeces() {
		return getIndeces(false);
	}

	Vector<Integer> getIndeces(boolean up) {
		if (inDb())
			return dag.getLinks(id, up);
		Vector<Integer> v = new Vector<Integer>();
		for (DAGEntry de : up ? parents : children) {
			// The root has a negative id and is left out.
			if (de.id >= 0)
				v.add(de.id);
		}
		return v;
	}

	public HashSet<DAGEntry> getParents() {
		return getLinked(true);
	}

	public HashSet<DAGEntry> getChildren() {
		return getLinked(false);
	}

	HashSet<DAGEntry> getLinked(boolean up) {
		LinkedHashSet<DAGEntry> rv = new LinkedHashSet<DAGEntry>();
		if (!inDb()) {
			rv.addAll(up ? parents : children);
			return rv;
		}
		for (int idx : getIndeces(up))
			rv.add(dag.getByIdx(idx));
		return rv;
	}

	/** links child below this entry; in db lookup mode both rows are rewritten */
	public void addChild(DAGEntry child) {
		// A child of the dag root is flagged is_root.
		if (isDAGRoot())
			child.is_root = true;
		if (inDb()) {
			// Both rows are rewritten so that parent and child list each other.
			dag.updateDAGEntryInDB(this, null, child.id, true);
			dag.updateDAGEntryInDB(child, id, null, true);
			return;
		}
		// Both sides are updated so that parents and children stay mirrored.
		children.add(child);
		child.parents.add(this);
	}

	public void removeChild(DAGEntry child) {
		if (isDAGRoot())
			child.is_root = false;
		if (inDb()) {
			dag.updateDAGEntryInDB(this, null, child.id, false);
			dag.updateDAGEntryInDB(child, id, null, false);
			return;
		}
		children.remove(child);
		child.parents.remove(this);
	}

	/** copies description, synonyms, xrefs and attributes to target */
	public void cloneInfos(DAGEntry target) {
		// Name, term, id and links are not copied. The vectors and map are new, but their elements
		// are shared, for example a Vector value of an attribute.
		target.description = description;
		target.alt_names = new Vector<String>(alt_names);
		target.xrefs = new Vector<String>(xrefs);
		target.attribs = new HashMap<String, Object>(attribs);
	}

	/** breadth first walk from start (not included), each node once, up to maxdepth levels (-1: all) */
	static <T> Vector<T> walk(T start, Function<T, Collection<T>> next, Function<T, Boolean> skip, int maxdepth) {
		Vector<T> rv = new Vector<T>();
		HashSet<T> seen = new HashSet<T>();
		LinkedList<T> level = new LinkedList<T>();
		level.add(start);
		seen.add(start);
		// maxdepth 0 gives nothing and 1 gives the direct neighbours, and the loop also ends when
		// a level adds no new node.
		for (int depth = 0; !level.isEmpty() && (maxdepth < 0 || depth < maxdepth); depth++) {
			LinkedList<T> nextlevel = new LinkedList<T>();
			for (T t : level) {
				for (T n : next.apply(t)) {
					// Skipped nodes are neither returned nor expanded, so the walk never passes
					// through the root.
					if (skip.apply(n) || !seen.add(n))
						continue;
					rv.add(n);
					nextlevel.add(n);
				}
			}
			level = nextlevel;
		}
		return rv;
	}

	/** orders nodes so that each comes after all of its parents among them */
	static <T> Vector<T> topoSort(Vector<T> nodes, Function<T, Collection<T>> parents) {
		HashSet<T> in = new HashSet<T>(nodes);
		HashMap<T, Integer> indeg = new HashMap<T, Integer>();
		HashMap<T, Vector<T>> kids = new HashMap<T, Vector<T>>();
		LinkedList<T> q = new LinkedList<T>();
		for (T n : nodes) {
			int d = 0;
			// Parents outside nodes are ignored, so d counts only those inside.
			for (T p : parents.apply(n)) {
				if (!in.contains(p))
					continue;
				d++;
				kids.computeIfAbsent(p, k -> new Vector<T>()).add(n);
			}
			indeg.put(n, d);
			if (d == 0)
				q.add(n);
		}
		// For example, walk yields [c, b] when c is a child of both start and b, and the sort
		// gives [b, c].
		Vector<T> rv = new Vector<T>();
		while (!q.isEmpty()) {
			T n = q.poll();
			rv.add(n);
			for (T k : kids.getOrDefault(n, new Vector<T>())) {
				if (indeg.merge(k, -1, Integer::sum) == 0)
					q.add(k);
			}
		}
		// nodes on a cycle keep their order at the end
		for (T n : nodes) {
			if (indeg.get(n) > 0)
				rv.add(n);
		}
		return rv;
	}

	Vector<Integer> walkIds(boolean up, int maxdepth) {
		if (inDb())
			return walk(id, i -> dag.getLinks(i, up), i -> i < 0, maxdepth);
		Vector<Integer> rv = new Vector<Integer>();
		for (DAGEntry de : walk(this, e -> up ? e.parents : e.children, e -> e.id < 0, maxdepth))
			rv.add(de.id);
		return rv;
	}

	/** ids of all ascendants up to maxdepth levels (-1: all), the root not included */
	public Iterator<Integer> getAscendetsIndexIterator(int maxdepth) {
		return walkIds(true, maxdepth).iterator();
	}

	public Iterator<DAGEntry> getAscendetsIterator(int maxdepth) {
		if (inDb())
			return toEntries(walkIds(true, maxdepth)).iterator();
		return walk(this, e -> e.parents, e -> e.id < 0, maxdepth).iterator();
	}

	/** all descendants up to maxdepth levels (-1: all), each once and after all of its parents among them */
	public Iterator<DAGEntry> getDescendatsIterator(int maxdepth) {
		if (inDb())
			return toEntries(topoSort(walkIds(false, maxdepth), i -> dag.getLinks(i, true))).iterator();
		return topoSort(walk(this, e -> e.children, e -> e.id < 0, maxdepth), e -> e.parents).iterator();
	}

	Vector<DAGEntry> toEntries(Vector<Integer> ids) {
		Vector<DAGEntry> rv = new Vector<DAGEntry>();
		for (int i : ids)
			rv.add(dag.getByIdx(i));
		return rv;
	}

	/** true if one entry is the other or one of its ascendants */
	public static boolean areLinearRelated(DAGEntry e1, DAGEntry e2) {
		// Entries of the same dag with the same id count as one.
		if (e1 == e2 || (e1.dag == e2.dag && e1.id == e2.id))
			return true;
		// Both directions are checked at unlimited depth.
		return e1.walkIds(true, -1).contains(e2.id) || e2.walkIds(true, -1).contains(e1.id);
	}

	@Override
	public String toString() {
		return String.format("%s [%s] (%d)", name, term, id);
	}
}
