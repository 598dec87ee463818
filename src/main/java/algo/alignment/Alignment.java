package algo.alignment;

import java.util.Collections;
import java.util.Vector;

import javax.xml.stream.XMLStreamReader;

import lmu.utils.FRuntimeException;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.XMLUtils;

import org.jdom.Element;

/** an alignment of two sequences of lengths l1 and l2: the aligned position pairs (0-based) */
public class Alignment
{
	int l1, l2;
	public Vector<Pair<Integer, Integer>> alignment = null;

	public Alignment(int l1, int l2)
	{
		this.l1 = l1;
		this.l2 = l2;
	}

	public Alignment(int l1, int l2, Vector<Pair<Integer, Integer>> alignment)
	{
		this(l1, l2);
		this.alignment = alignment;
	}

	/** starts an empty alignment */
	public void initAlignment()
	{
		alignment = new Vector<Pair<Integer, Integer>>();
	}

	public void setLengths(int l1, int l2)
	{
		this.l1 = l1;
		this.l2 = l2;
	}

	/**
	 * Never null: a missing alignment reads as no pairs; otherwise the live vector is returned,
	 * not a copy.
	 */
	Vector<Pair<Integer, Integer>> pairs()
	{
		return alignment == null ? new Vector<Pair<Integer, Integer>>() : alignment;
	}

	/** the alignment of the second sequence to the first */
	public Alignment reverseAli()
	{
		Vector<Pair<Integer, Integer>> rv = new Vector<Pair<Integer, Integer>>();
		for (Pair<Integer, Integer> p : pairs())
			rv.add(Pair.create(p.getSecond(), p.getFirst()));
		// The swapped pairs are put into Pair's natural order before they are used as the new
		// alignment.
		Collections.sort(rv);
		// A null alignment stays null, so "no alignment" and "empty alignment" remain different.
		return new Alignment(l2, l1, alignment == null ? null : rv);
	}

	/** number of aligned pairs with identical residues */
	public int getNumId(String s1, String s2)
	{
		int n = 0;
		for (Pair<Integer, Integer> p : pairs())
			if (p.getFirst() < s1.length() && p.getSecond() < s2.length() && s1.charAt(p.getFirst()) == s2.charAt(p.getSecond()))
				n++;
		return n;
	}

	/**
	 * the aligned positions of the first (or second) sequence as regions [start,end); positions at
	 * most maxdist apart are joined
	 */
	public Vector<Region1D> toRegions(boolean first, int maxdist)
	{
		Vector<Integer> pos = new Vector<Integer>();
		for (Pair<Integer, Integer> p : pairs())
			pos.add(first ? p.getFirst() : p.getSecond());
		Collections.sort(pos);
		Vector<Region1D> rv = new Vector<Region1D>();
		for (int i = 0; i < pos.size();) {
			int j = i;
			// Gaps up to maxdist are joined; equal positions (difference 0) are always joined. For
			// example, positions 3,4,6,10 with maxdist 2 give [3,7) and [10,11).
			while (j + 1 < pos.size() && pos.get(j + 1) - pos.get(j) <= maxdist)
				j++;
			rv.add(new Region1D(pos.get(i), pos.get(j) + 1, null));
			i = j + 1;
		}
		return rv;
	}

	/**
	 * cuts the second sequence s2 to the part aligned to the first: the alignment with the second
	 * positions shifted accordingly and that part of s2
	 */
	public Pair<Alignment, String> cut_on_first(String s2)
	{
		int min = Integer.MAX_VALUE, max = -1;
		for (Pair<Integer, Integer> p : pairs()) {
			min = Math.min(min, p.getSecond());
			max = Math.max(max, p.getSecond());
		}
		// No pairs (or a null alignment): an empty alignment with second length 0 and an empty
		// string.
		if (max < 0)
			return Pair.create(new Alignment(l1, 0, new Vector<Pair<Integer, Integer>>()), "");
		Vector<Pair<Integer, Integer>> rv = new Vector<Pair<Integer, Integer>>();
		for (Pair<Integer, Integer> p : pairs())
			rv.add(Pair.create(p.getFirst(), p.getSecond() - min));
		// For example, second positions 5..9 become 0..4, and s2.substring(5,10) is returned; s2
		// must be at least max+1 long.
		return Pair.create(new Alignment(l1, max - min + 1, rv), s2.substring(min, max + 1));
	}

	/** xml element with the lengths and the pairs as diagonal runs "i:j:length" */
	public Element getXML(String name)
	{
		Element e = new Element(name);
		e.setAttribute("l1", "" + l1);
		e.setAttribute("l2", "" + l2);
		// A null alignment writes no "ali" attribute, and an empty one writes "". The parser maps
		// these back to null and empty.
		if (alignment == null)
			return e;
		StringBuilder sb = new StringBuilder();
		Vector<Pair<Integer, Integer>> v = alignment;
		// Runs follow the vector order. For example, (2,3),(3,4),(4,5),(7,7) gives "2:3:3,7:7:1";
		// unsorted pairs only produce more, shorter runs.
		for (int i = 0; i < v.size();) {
			int j = i;
			while (j + 1 < v.size() && v.get(j + 1).getFirst() == v.get(j).getFirst() + 1 && v.get(j + 1).getSecond() == v.get(j).getSecond() + 1)
				j++;
			sb.append(sb.length() == 0 ? "" : ",").append(v.get(i).getFirst()).append(':').append(v.get(i).getSecond()).append(':').append(j - i + 1);
			i = j + 1;
		}
		e.setAttribute("ali", sb.toString());
		return e;
	}

	public static Alignment parseAliFromXML(Element e)
	{
		Alignment a = new Alignment(XMLUtils.getIntAttrib(e, "l1", null), XMLUtils.getIntAttrib(e, "l2", null));
		String s = e.getAttributeValue("ali");
		// Without "ali" the alignment stays null, which mirrors getXML.
		if (s == null)
			return a;
		a.initAlignment();
		for (String run : s.isEmpty() ? new String[0] : s.split(",")) {
			String[] sp = run.split(":");
			// Each run "i:j:n" expands to the n pairs (i+k, j+k). A malformed run throws from
			// parseInt or the array access.
			int i = Integer.parseInt(sp[0]), j = Integer.parseInt(sp[1]), n = Integer.parseInt(sp[2]);
			for (int k = 0; k < n; k++)
				a.alignment.add(Pair.create(i + k, j + k));
		}
		return a;
	}

	/** reads the element at the current start tag */
	public static Alignment parseAliFromXML(XMLStreamReader xsr)
	{
		try {
			return parseAliFromXML(XMLUtils.readElemFromStream(xsr));
		} catch (Exception e) {
			// Any failure, including parse errors of the element, is rethrown wrapped with its
			// message.
			throw new FRuntimeException("xml error: %s while reading an alignment", e, e.getMessage());
		}
	}

	public String getFormattedBy(int width, String name1, String s1, String name2, String s2)
	{
		Vector<Pair<String, String>> in1 = new Vector<Pair<String, String>>(), in2 = new Vector<Pair<String, String>>();
		in1.add(Pair.create(name1, s1));
		in2.add(Pair.create(name2, s2));
		return getFormattedBy(width, in1, in2);
	}

	/**
	 * the alignment in blocks of width columns: the rows of in1 (name, text in coordinates of the
	 * first sequence), a match line ('|' for identical characters in the last row of in1 and the
	 * first of in2), then the rows of in2 (coordinates of the second sequence); gaps are '-'
	 */
	public String getFormattedBy(int width, Vector<Pair<String, String>> in1, Vector<Pair<String, String>> in2)
	{
		// columns (position in 1, position in 2), -1 for a gap
		Vector<int[]> cols = new Vector<int[]>();
		int p1 = 0, p2 = 0;
		for (Pair<Integer, Integer> p : pairs()) {
			// Pairs are assumed increasing in both positions. Skipped positions become gap columns
			// before the pair, and the max below keeps p1 and p2 from moving backwards.
			for (; p1 < p.getFirst(); p1++)
				cols.add(new int[] { p1, -1 });
			for (; p2 < p.getSecond(); p2++)
				cols.add(new int[] { -1, p2 });
			cols.add(new int[] { p.getFirst(), p.getSecond() });
			p1 = Math.max(p1, p.getFirst() + 1);
			p2 = Math.max(p2, p.getSecond() + 1);
		}
		// Positions after the last pair, up to the lengths l1 and l2, are added as gap columns.
		for (; p1 < l1; p1++)
			cols.add(new int[] { p1, -1 });
		for (; p2 < l2; p2++)
			cols.add(new int[] { -1, p2 });
		int nl = 0;
		for (Pair<String, String> p : in1)
			nl = Math.max(nl, String.valueOf(p.getFirst()).length());
		for (Pair<String, String> p : in2)
			nl = Math.max(nl, String.valueOf(p.getFirst()).length());
		// The name column is as wide as the longest name, and at least 1, because a width of 0 is
		// not a valid format.
		String fmt = "%-" + Math.max(1, nl) + "s ";
		// The match line compares only these two rows; a missing row is null, which at() shows as
		// all gaps.
		String m1 = in1.size() == 0 ? null : in1.lastElement().getSecond(), m2 = in2.size() == 0 ? null : in2.firstElement().getSecond();
		StringBuilder sb = new StringBuilder();
		for (int start = 0; start < cols.size(); start += width) {
			int end = Math.min(cols.size(), start + width);
			for (Pair<String, String> p : in1)
				sb.append(String.format(fmt, p.getFirst())).append(row(cols, start, end, 0, p.getSecond())).append('\n');
			sb.append(String.format(fmt, ""));
			for (int c = start; c < end; c++) {
				char a = at(m1, cols.get(c)[0]), b = at(m2, cols.get(c)[1]);
				// Two gaps, or '-' characters in the text, never count as a match.
				sb.append(a != '-' && a == b ? '|' : ' ');
			}
			sb.append('\n');
			for (Pair<String, String> p : in2)
				sb.append(String.format(fmt, p.getFirst())).append(row(cols, start, end, 1, p.getSecond())).append('\n');
			sb.append('\n');
		}
		return sb.toString();
	}

	static char at(String s, int pos)
	{
		// A null text, a gap column (-1) or a position past the end of the text all print '-'.
		return s == null || pos < 0 || pos >= s.length() ? '-' : s.charAt(pos);
	}

	static String row(Vector<int[]> cols, int start, int end, int idx, String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int c = start; c < end; c++)
			sb.append(at(s, cols.get(c)[idx]));
		return sb.toString();
	}
}
