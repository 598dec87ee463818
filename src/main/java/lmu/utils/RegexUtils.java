package lmu.utils;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** helpers for reading matched groups */
public class RegexUtils {

	/** compiles the pattern built by String.format(fmt, parts) */
	public static Pattern compile(String fmt, String... parts) {
		// parts are inserted unescaped, so regex characters in them act as syntax.
		return Pattern.compile(String.format(fmt, (Object[]) parts));
	}

	public static String getString(Matcher m, int group) {
		return m.group(group);
	}

	public static int getInt(Matcher m, int group) {
		// A group that took no part in the match is null and makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(m.group(group));
	}

	public static int getInt(Matcher m, String group) {
		return Integer.parseInt(m.group(group));
	}

	public static double getDouble(Matcher m, String group) {
		return Double.parseDouble(m.group(group));
	}

	/** groups 1 to groupCount of the last match, group 1 at index 0 */
	public static String[] getGroups(Matcher m) {
		// Group 0, the whole match, is left out.
		String[] rv = new String[m.groupCount()];
		for (int i = 0; i < rv.length; i++)
			rv[i] = m.group(i + 1);
		return rv;
	}

	/** the groups of every match of p in s */
	public static Vector<String[]> findAll(Pattern p, String s) {
		Vector<String[]> rv = new Vector<String[]>();
		Matcher m = p.matcher(s);
		while (m.find())
			rv.add(getGroups(m));
		return rv;
	}
}
