package lmu.utils;

import java.util.Comparator;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * integer interval [x1,x2) (end exclusive) with an attached object; equality and order use the
 * bounds only
 */
public class Region1D<A> implements Comparable<Region1D> {
	int x1, x2;
	A object;

	public Region1D() {
	}

	public Region1D(int x1, int x2) {
		this(x1, x2, null);
	}

	public Region1D(int x1, int x2, A object) {
		this.x1 = x1;
		this.x2 = x2;
		this.object = object;
	}

	public Region1D(Pair<Integer, Integer> p) {
		this(p.getFirst(), p.getSecond(), null);
	}

	/** reads the bounds from the attributes of the current element, as written by writeXML */
	public Region1D(XMLStreamReader xsr) {
		// The object is not read and stays null; a missing attribute makes parseInt throw.
		this(Integer.parseInt(xsr.getAttributeValue(null, "x1")), Integer.parseInt(xsr.getAttributeValue(null, "x2")), null);
	}

	public void writeXML(XMLStreamWriter xsw, String elem) throws XMLStreamException {
		xsw.writeEmptyElement(elem);
		xsw.writeAttribute("x1", "" + x1);
		xsw.writeAttribute("x2", "" + x2);
	}

	public int getX1() {
		return x1;
	}

	public int getX2() {
		return x2;
	}

	public void setX2(int x2) {
		this.x2 = x2;
	}

	public void reset(int x1, int x2) {
		this.x1 = x1;
		this.x2 = x2;
	}

	public A getObject() {
		return object;
	}

	public void setObject(A object) {
		this.object = object;
	}

	public int getLength() {
		// Negative when x2 < x1.
		return x2 - x1;
	}

	public boolean contains(int x) {
		return x >= x1 && x < x2;
	}

	public Region1D<A> translate(int d) {
		// The new region shares the object.
		return new Region1D<A>(x1 + d, x2 + d, object);
	}

	/** length of the overlap of [s1,e1) and [s2,e2), 0 if they are disjoint */
	public static int getOverlap(int s1, int e1, int s2, int e2) {
		// [0,10) and [5,20) give 5; touching [0,5) and [5,8) give 0.
		return Math.max(0, Math.min(e1, e2) - Math.max(s1, s2));
	}

	/** number of positions of [start,end) covered by the blocks of rv */
	public static int getOverlap(RegionVector rv, int start, int end) {
		return rv.getCoveredOverlap(new Region1D(start, end));
	}

	public int getOverlap(int start, int end) {
		return getOverlap(x1, x2, start, end);
	}

	public int getOverlap(Region1D r) {
		return getOverlap(x1, x2, r.x1, r.x2);
	}

	public int getOverlap(RegionVector rv) {
		return rv.getCoveredOverlap(this);
	}

	/** gap between the intervals [l1,u1] and [l2,u2], 0 if they overlap */
	public static double getDistanceD(double l1, double u1, double l2, double u2) {
		// Closed bounds: [1,3] and [5,9] give 2, and touching ones give 0.
		if (u1 < l2) return l2 - u1;
		if (u2 < l1) return l1 - u2;
		return 0;
	}

	/**
	 * index of r in v (same object if identical, else equal by cmp or, without cmp, by bounds), -1
	 * if absent
	 */
	public static int getIndex(Region1D r, Comparator<Region1D> cmp, Vector<? extends Region1D> v, boolean identical) {
		for (int i = 0; i < v.size(); i++) {
			Region1D o = v.get(i);
			if (o == null) continue;
			// cmp gets r as its first argument.
			if (identical ? o == r : (cmp == null ? o.equals(r) : cmp.compare(r, o) == 0)) return i;
		}
		return -1;
	}

	public int compareTo(Region1D r) {
		if (x1 != r.x1) return x1 < r.x1 ? -1 : 1;
		return Integer.compare(x2, r.x2);
	}

	@Override
	public boolean equals(Object o) {
		// A RegionVector never equals a plain region, even with the same span, which matches
		// RegionVector.equals.
		if (!(o instanceof Region1D) || (o instanceof RegionVector)) return false;
		Region1D r = (Region1D) o;
		return r.x1 == x1 && r.x2 == x2;
	}

	@Override
	public int hashCode() {
		// Consistent with equals; the object takes no part.
		return 31 * x1 + x2;
	}

	@Override
	public String toString() {
		return x1 + "-" + x2;
	}
}
