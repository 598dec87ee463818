/*
 * Reads lines of bracketed (label,number) lists and records the largest number for each label. It
 * then creates one region source per label and merges the points of each line into one node of the
 * region graph. Blank lines and '#' lines are skipped, and lines that do not fully match are
 * reported and ignored.
 */
package lmu.utils.partialorder;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.RegexUtils;

public class PORangeTest {

	static Pattern pointP = Pattern.compile("\\(([^,]+),(\\d+)\\)");
	/**
	 * A full line looks like [(x,3), (y,5)]; a label may be any characters but a comma.
	 */
	static Pattern matchP = Pattern.compile(String.format("\\[%s(, %s)*?\\]", pointP.pattern(), pointP.pattern()));

	public static void main(String args[]) {
		System.out.println(matchP.pattern());
		Iterator<String> it = FileUtils.getLineIterator(new File(args[0]));
		Vector<Vector<Pair<String, Integer>>> matches = new Vector<>();
		HashMap<String, Integer> s2max = new HashMap<>();
		while (it.hasNext()) {
			String l = it.next();
			if (l.length() == 0 || l.charAt(0) == '#')
				continue;
			System.out.println("l: " + l);
			Matcher m = matchP.matcher(l);
			if (!m.matches()) {
				System.out.println("unexpected line:  " + l);
				continue;
			}
			Vector<Pair<String, Integer>> v = new Vector<>();
			Matcher m2 = pointP.matcher(l);
			// Each search resumes at the end of the previous point.
			for (int start = 0; m2.find(start); start = m2.end()) {
				Pair<String, Integer> mp = Pair.create(RegexUtils.getString(m2, 1), RegexUtils.getInt(m2, 2));
				Integer old = s2max.get(mp.getFirst());
				// Missing labels start at 0; e.g. (x,3) then (x,7) leaves x at 7.
				old = Math.max(old == null ? 0 : old, mp.getSecond());
				s2max.put(mp.getFirst(), old);
				v.add(mp);
			}
			matches.add(v);
			System.out.println("l: " + l + " => " + v);
		}
		PartialOrderRegionGraph<String> porg = new PartialOrderRegionGraph<>();
		for(Map.Entry<String, Integer> e : s2max.entrySet()) {
			porg.addRegionSource(e.getKey(), e.getValue()+10);
		}
		for(Vector<Pair<String, Integer>> v : matches) {
			for(Pair<String, Integer> p : v)
				porg.graph.addMergable(p);
			for(int i=1; i < v.size(); i++) {
				// Merge results are not checked, so a rejected merge leaves that pair apart.
				porg.graph.merge(v.get(i-1), v.get(i));
			}
		}
		System.out.println(ObjectGetter.toVector(porg.graph.iterator()));
	}
}
