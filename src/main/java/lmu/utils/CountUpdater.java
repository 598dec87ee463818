package lmu.utils;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import org.jdom.Element;

/**
 * Named counter of string labels, reported most frequent first.
 */
public class CountUpdater
{
	String name;
	HashMap<String,Integer> counts = new HashMap<String,Integer>();
	int total = 0;

	public CountUpdater()
	{
		this("counts");
	}

	public CountUpdater(String name)
	{
		this.name = name;
	}

	public void update(String key, int inc)
	{
		// A negative inc lowers the count.
		MapBuilder.update(counts, key, inc);
		// total sums the increments, not the number of distinct labels.
		total += inc;
	}

	public void updateMulti(int inc, Collection<String> keys)
	{
		for(String k : keys)
			update(k, inc);
	}

	public int getCount(String key, int def)
	{
		Integer c = counts.get(key);
		return c == null ? def : c;
	}

	public HashMap<String,Integer> getCounts()
	{
		// This is the live map. Changing it does not change total.
		return counts;
	}

	/** the sum of all increments */
	public int getTotalCount()
	{
		return total;
	}

	/** (count,label), largest count first */
	public Vector<Pair<Integer,String>> getSortedCounts()
	{
		return Pair.convert_reverse_sorted(counts, false);
	}

	Vector<Pair<Integer,String>> getBest(int n)
	{
		Vector<Pair<Integer,String>> v = getSortedCounts();
		// n < 0, or n at least the number of labels, gives all of them.
		return n < 0 || n >= v.size() ? v : new Vector<Pair<Integer,String>>(v.subList(0, n));
	}

	/** the n most frequent labels (n<0: all) as xml, as SummaryReader reads it */
	public Element getBestN(int n)
	{
		Element e = new Element("count_infos");
		e.setAttribute("name", name);
		e.setAttribute("total", ""+total);
		int rank = 0;
		for(Pair<Integer,String> p : getBest(n))
		{
			Element c = new Element("category");
			// Ranks start at 0.
			c.setAttribute("rank", ""+(rank++));
			c.setAttribute("name", p.getSecond());
			c.setAttribute("count", ""+p.getFirst());
			// Locale.ROOT keeps the decimal point the same whatever the default locale.
			c.setAttribute("percent", String.format(java.util.Locale.ROOT, "%2.2f", 100.0*p.getFirst()/total));
			e.addContent(c);
		}
		return e;
	}

	public void printBestN(int n)
	{
		PrintWriter pw = new PrintWriter(System.out);
		printBestN(pw, n);
		pw.flush();
	}

	/** the n most frequent labels (n<0: all) with count and percentage of the total */
	public void printBestN(PrintWriter pw, int n)
	{
		pw.printf("%s (total: %d)\n", name, total);
		for(Pair<Integer,String> p : getBest(n))
			pw.printf("\t%s\t%d\t%2.2f%%\n", p.getSecond(), p.getFirst(), 100.0*p.getFirst()/total);
	}
}
