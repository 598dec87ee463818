package lmu.utils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.jdom.Element;

/**
 * ordered set of blocks [x1,x2) (e.g. the exons of a transcript, the aligned blocks of a read),
 * kept sorted by start; x1/x2 of the vector itself span all blocks
 */
public class RegionVector extends Region1D<Object> {
	static final String XML_ATTRIB = "regions";

	Vector<Region1D> regions = new Vector<Region1D>();

	public RegionVector() {
	}

	public RegionVector(Object o) {
		object = o;
	}

	public RegionVector(int x1, int x2) {
		addRegion(x1, x2);
	}

	public RegionVector(Region1D r) {
		addRegion(r);
	}

	public RegionVector(Collection<Pair<Integer, Integer>> pairs) {
		for (Pair<Integer, Integer> p : pairs) addRegion(p.getFirst(), p.getSecond());
	}

	/** with copy set the blocks are copied, so later changes to them do not reach the given ones */
	public RegionVector(Collection<? extends Region1D> blocks, boolean copy) {
		// Without copy the given blocks are held, and later changes to them do not update x1/x2.
		for (Region1D r : blocks) addRegion(copy ? new Region1D(r.getX1(), r.getX2(), r.getObject()) : r);
	}

	public RegionVector(Element e) {
		this();
		parse(this, e.getAttributeValue(XML_ATTRIB));
	}

	/** reads the current element as written by writeXML */
	public RegionVector(XMLStreamReader xsr) {
		this();
		parse(this, xsr.getAttributeValue(null, XML_ATTRIB));
	}

	public void writeXML(XMLStreamWriter xsw, String elem) throws XMLStreamException {
		xsw.writeEmptyElement(elem);
		xsw.writeAttribute(XML_ATTRIB, getSimpleRepresentation());
	}

	public Element getXML(String elem) {
		Element e = new Element(elem);
		e.setAttribute(XML_ATTRIB, getSimpleRepresentation());
		return e;
	}

	public void serialize(DataOutput out) throws IOException {
		// Only the block bounds are written; the objects are lost.
		out.writeInt(regions.size());
		for (Region1D r : regions) {
			out.writeInt(r.x1);
			out.writeInt(r.x2);
		}
	}

	public static RegionVector deserialize(DataInput in, int available) throws IOException {
		RegionVector rv = new RegionVector();
		int n = in.readInt();
		for (int i = 0; i < n; i++) rv.addRegion(in.readInt(), in.readInt());
		return rv;
	}

	public void addRegion(int x1, int x2) {
		addRegion(new Region1D(x1, x2));
	}

	/** inserts the block at its place by start; blocks are not merged */
	public void addRegion(Region1D r) {
		int i = regions.size();
		while (i > 0 && regions.get(i - 1).x1 > r.x1) i--;
		regions.insertElementAt(r, i);
		if (regions.size() == 1) {
			x1 = r.x1;
			x2 = r.x2;
		} else {
			x1 = regions.get(0).x1;
			// Blocks are sorted by start, not end, so the span end is the largest end seen.
			x2 = Math.max(x2, r.x2);
		}
	}

	public void addRegions(Collection<? extends Region1D> rs) {
		for (Region1D r : rs) addRegion(r);
	}

	public Vector<Region1D> getRegions() {
		// The live list: changes to it skip the sorting and span upkeep of addRegion.
		return regions;
	}

	public int getNumRegions() {
		return regions.size();
	}

	public int size() {
		return regions.size();
	}

	public Region1D get(int i) {
		return regions.get(i);
	}

	public Region1D getRegion(int i) {
		return regions.get(i);
	}

	public Vector<Pair<Integer, Integer>> getRegionPairs() {
		Vector<Pair<Integer, Integer>> v = new Vector<Pair<Integer, Integer>>();
		for (Region1D r : regions) v.add(Pair.create(r.x1, r.x2));
		return v;
	}

	/** the covered positions as disjoint blocks, overlapping or touching blocks joined */
	Vector<Region1D> union() {
		Vector<Region1D> v = new Vector<Region1D>();
		Region1D last = null;
		for (Region1D r : regions) {
			// Relies on blocks sorted by start; touching blocks join too, so [0,5) and [5,8) give
			// [0,8).
			if (last != null && r.x1 <= last.x2) {
				last.x2 = Math.max(last.x2, r.x2);
				continue;
			}
			// A new block, so widening it leaves the stored blocks unchanged; objects are not
			// carried over.
			v.add(last = new Region1D(r.x1, r.x2));
		}
		return v;
	}

	public int getCoveredLength() {
		int l = 0;
		for (Region1D r : union()) l += r.getLength();
		return l;
	}

	/** number of positions of r covered by the blocks */
	public int getCoveredOverlap(Region1D r) {
		int l = 0;
		for (Region1D b : union()) {
			// Union blocks are sorted and disjoint, so no later block can reach into r.
			if (b.x1 >= r.x2) break;
			l += getOverlap(b.x1, b.x2, r.x1, r.x2);
		}
		return l;
	}

	public boolean containsInRegion(int p) {
		for (Region1D r : regions) {
			// Sorted by start, so no later block can hold p; blocks may overlap, so each earlier
			// one is checked.
			if (r.x1 > p) break;
			if (r.contains(p)) return true;
		}
		return false;
	}

	public boolean isRVOverlapping(RegionVector rv) {
		return intersect(rv).getNumRegions() > 0;
	}

	/** true if every position of rv is covered by this vector */
	public boolean containsRV(RegionVector rv) {
		return rv.substract(this).getNumRegions() == 0;
	}

	public boolean contains(RegionVector rv) {
		return containsRV(rv);
	}

	/** true if rv is a piece of this vector: within its span it has exactly the blocks of this */
	public boolean isSubVector(RegionVector rv) {
		Vector<Region1D> sub = rv.union();
		// An empty rv is never a sub vector.
		if (sub.size() == 0) return false;
		// With blocks [0,10),[20,30), rv [5,10),[20,25) is a sub vector and [5,25) is not.
		return sub.equals(cut(rv.x1, rv.x2).union());
	}

	/** positions covered by both vectors */
	public RegionVector intersect(RegionVector rv) {
		RegionVector res = new RegionVector();
		Vector<Region1D> a = union(), b = rv.union();
		int i = 0, j = 0;
		while (i < a.size() && j < b.size()) {
			Region1D r1 = a.get(i), r2 = b.get(j);
			int s = Math.max(r1.x1, r2.x1), e = Math.min(r1.x2, r2.x2);
			if (s < e) res.addRegion(s, e);
			// The block ending first cannot overlap anything further in the other list; the other
			// block still may.
			if (r1.x2 < r2.x2) i++;
			else j++;
		}
		return res;
	}

	/** positions covered by this vector but not by rv */
	public RegionVector substract(RegionVector rv) {
		RegionVector res = new RegionVector();
		Vector<Region1D> b = rv.union();
		int j = 0;
		for (Region1D r : union()) {
			int s = r.x1;
			while (j < b.size() && b.get(j).x2 <= s) j++;
			for (int k = j; k < b.size() && b.get(k).x1 < r.x2; k++) {
				if (b.get(k).x1 > s) res.addRegion(s, b.get(k).x1);
				// Each rv block inside the block cuts a gap; s moves past it.
				s = Math.max(s, b.get(k).x2);
			}
			if (s < r.x2) res.addRegion(s, r.x2);
		}
		return res;
	}

	/** the blocks clipped to [start,end) */
	public RegionVector cut(int start, int end) {
		RegionVector res = new RegionVector(object);
		for (Region1D r : regions) {
			int s = Math.max(r.x1, start), e = Math.min(r.x2, end);
			if (s < e) res.addRegion(new Region1D(s, e, r.object));
		}
		return res;
	}

	/**
	 * the part [start,end) of the spliced sequence of the blocks; with reverse the local
	 * positions count from the end of the last block
	 */
	public RegionVector cutLocal(int start, int end, boolean reverse) {
		// Turns positions counted from the end into forward ones: covered length 10 and [0,3) give
		// [7,10).
		if (reverse) {
			int l = getCoveredLength();
			int s = l - end;
			end = l - start;
			start = s;
		}
		RegionVector res = new RegionVector(object);
		int off = 0;
		for (Region1D r : union()) {
			// off is the spliced length before r: with blocks [100,105),[200,210),
			// cutLocal(3,8,false) gives [103,105) and [200,203).
			int s = Math.max(start, off), e = Math.min(end, off + r.getLength());
			if (s < e) res.addRegion(r.x1 + s - off, r.x1 + e - off);
			off += r.getLength();
		}
		return res;
	}

	/**
	 * position of p in the spliced sequence of the blocks (the end of a block maps behind its last
	 * base), null if p lies in none; with reverse counted from the end (length-1-forward position)
	 */
	public Integer toLocalPosition(int p, boolean reverse) {
		int off = 0;
		Integer pos = null;
		Vector<Region1D> u = union();
		for (Region1D r : u) {
			// Ends are included, so with blocks [100,105),[200,210) both 105 and 200 map to 5.
			if (p >= r.x1 && p <= r.x2) {
				pos = off + p - r.x1;
				break;
			}
			off += r.getLength();
		}
		if (pos == null || !reverse) return pos;
		int l = 0;
		for (Region1D r : u) l += r.getLength();
		return l - 1 - pos;
	}

	/** the gaps between the blocks (e.g. the introns of a transcript) */
	public RegionVector getInverseRegionVector() {
		RegionVector res = new RegionVector();
		Vector<Region1D> u = union();
		// Gaps come from union, so overlapping or touching blocks leave none between them.
		for (int i = 1; i < u.size(); i++) res.addRegion(u.get(i - 1).x2, u.get(i).x1);
		return res;
	}

	@Override
	public RegionVector translate(int d) {
		RegionVector res = new RegionVector(object);
		for (Region1D r : regions) res.addRegion(new Region1D(r.x1 + d, r.x2 + d, r.object));
		return res;
	}

	public static RegionVector translate(RegionVector rv, int d) {
		return rv.translate(d);
	}

	/** the union of the vectors (null entries are skipped) */
	public static RegionVector merge(Collection<? extends RegionVector> rvs) {
		RegionVector all = new RegionVector();
		for (RegionVector rv : rvs)
			if (rv != null) all.regions.addAll(rv.regions);
		Collections.sort(all.regions);
		RegionVector res = new RegionVector();
		for (Region1D r : all.union()) res.addRegion(r);
		return res;
	}

	public static RegionVector merge(RegionVector... rvs) {
		Vector<RegionVector> v = new Vector<RegionVector>();
		Collections.addAll(v, rvs);
		return merge(v);
	}

	/** blocks as x1-x2 joined by | */
	public String getSimpleRepresentation() {
		StringBuilder sb = new StringBuilder();
		for (Region1D r : regions) {
			if (sb.length() > 0) sb.append('|');
			sb.append(r.x1).append('-').append(r.x2);
		}
		return sb.toString();
	}

	public static RegionVector parseSimpleRepresentation(String s) {
		return parse(new RegionVector(), s);
	}

	static RegionVector parse(RegionVector rv, String s) {
		if (s == null) return rv;
		for (String b : s.trim().split("\\|")) {
			if (b.length() == 0) continue;
			// Searches from index 1 so a minus sign of x1 is not taken as the separator: "-5-10"
			// gives -5 and 10.
			int i = b.indexOf('-', 1);
			rv.addRegion(Integer.parseInt(b.substring(0, i).trim()), Integer.parseInt(b.substring(i + 1).trim()));
		}
		return rv;
	}

	@Override
	public int compareTo(Region1D r) {
		// Against a plain region only spans are compared; otherwise block by block, a shorter
		// prefix first.
		if (!(r instanceof RegionVector)) return super.compareTo(r);
		Vector<Region1D> o = ((RegionVector) r).regions;
		for (int i = 0; i < regions.size() && i < o.size(); i++) {
			int c = regions.get(i).compareTo(o.get(i));
			if (c != 0) return c;
		}
		return Integer.compare(regions.size(), o.size());
	}

	@Override
	public boolean equals(Object o) {
		// Blocks are compared in order and the objects not at all, so [0,5),[5,10) differs from
		// [0,10).
		return (o instanceof RegionVector) && regions.equals(((RegionVector) o).regions);
	}

	@Override
	public int hashCode() {
		return regions.hashCode();
	}

	@Override
	public String toString() {
		return getSimpleRepresentation();
	}
}
