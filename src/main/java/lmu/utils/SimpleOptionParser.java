package lmu.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.function.Consumer;

/**
 * command line parser for options given by name: each option takes one value (-name value) and is
 * required unless it is optional, has a default or is a switch (-name without value). Types
 * (file, dir, int, ...) are checked when the value is read. Groups of sub parameter sets need at
 * least one complete set; their options are not required one by one. An option given several
 * times keeps all values, the last one counts.
 */
public class SimpleOptionParser extends OptionParser<SimpleOptionParser> {

	/**
	 * RETAIN_CLASS_REFERENCE is required for getCallerClass.
	 */
	static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

	String parsername;
	LinkedHashMap<String, Option> byname = new LinkedHashMap<String, Option>();
	/**
	 * An option's position here equals the index passed to registerOption, so parse can find it by
	 * index.
	 */
	Vector<Option> byindex = new Vector<Option>();
	HashSet<String> optional = new HashSet<String>();
	/**
	 * All values per option, in command-line order. A given switch gets an empty vector.
	 */
	HashMap<String, Vector<String>> given = new HashMap<String, Vector<String>>();
	HashMap<String, String[]> subsets = new HashMap<String, String[]>();
	Vector<String[][]> required_subsets = new Vector<String[][]>();

	public SimpleOptionParser(String... names) {
		// The parser is named after the class that calls this constructor.
		parsername = WALKER.getCallerClass().getSimpleName();
		addSimpleOptions(names);
	}

	public void addSimpleOptions(String... names) {
		for (String n : names) {
			// Duplicate names are skipped, so an option keeps its first index.
			if (byname.containsKey(n))
				continue;
			// byindex.size() is taken before the add, so it matches the option's position in
			// byindex.
			Option o = registerOption(byindex.size(), n, "", null, 1);
			byname.put(n, o);
			byindex.add(o);
		}
	}

	/**
	 * Unknown names are silently ignored.
	 */
	void mark(String type, Consumer<Option> f, String... names) {
		for (String n : names) {
			Option o = byname.get(n);
			// switches take no value to check
			if (o == null || o.nparams_needed == 0)
				continue;
			o.setType(type);
			if (f != null)
				f.accept(o);
		}
	}

	/** values must be existing files */
	public void setFile(String... names) {
		mark("file", o -> o.setFileParam(1), names);
	}

	/** values must be existing directories */
	public void setDir(String... names) {
		mark("dir", o -> o.setDirParam(1), names);
	}

	/** values must be writable file paths */
	public void setOutFile(String... names) {
		mark("outfile", o -> o.setOutFileParam(1), names);
	}

	public void setInt(String... names) {
		mark("int", o -> o.setIntParam(1), names);
	}

	public void setLong(String... names) {
		mark("long", o -> o.setLongParam(1), names);
	}

	public void setDouble(String... names) {
		mark("double", o -> o.setDoubleParam(1), names);
	}

	/** values are names (shown in the help) */
	public void setName(String... names) {
		mark("name", null, names);
	}

	/** options without a value, true when given */
	public void setSwitches(String... names) {
		for (String n : names) {
			// Unlike the type setters, unknown names are registered first.
			if (!byname.containsKey(n))
				addSimpleOptions(n);
			Option o = byname.get(n);
			o.setNParams(0);
			o.setType(null);
		}
	}

	public void setOptional(String... names) {
		for (String n : names) {
			if (!byname.containsKey(n))
				addSimpleOptions(n);
			Option o = byname.get(n);
			optional.add(n);
			o.setHelp("(optional)");
		}
	}

	public void setDefault(String name, String value) {
		Option o = byname.get(name);
		// An unknown name is ignored.
		if (o != null)
			o.setDefaultValue(value);
	}

	/** a named set of options that belong together */
	public void addSubParameterSet(String setname, String... names) {
		subsets.put(setname, names);
	}

	/** at least one of the named sets (or single options) must be given completely */
	public void setRequiredSubParamSets(String... setnames) {
		String[][] sets = new String[setnames.length][];
		for (int i = 0; i < setnames.length; i++)
			sets[i] = subsets.containsKey(setnames[i]) ? subsets.get(setnames[i]) : new String[] { setnames[i] };
		required_subsets.add(sets);
	}

	/** at least one of the option sets must be given completely */
	public void setRequiredSubParamSets(String[]... sets) {
		required_subsets.add(sets);
	}

	boolean isComplete(String[] set) {
		for (String n : set)
			if (!isOptionSet(n))
				return false;
		return true;
	}

	public boolean isSubParamsetSet(String setname) {
		String[] set = subsets.get(setname);
		return set != null && isComplete(set);
	}

	/** true if the option was given */
	public boolean isSet(String name) {
		// A switch counts as given even without a value, because parse always creates its entry.
		return given.containsKey(name);
	}

	/** true if the option has a value (given or default), for a switch: if it was given */
	public boolean isOptionSet(String name) {
		Option o = byname.get(name);
		if (o != null && o.nparams_needed == 0)
			return isSet(name);
		// For options with a value, a default counts as set.
		return getValue(name) != null;
	}

	/** the (last) given value, else the default, else null */
	public String getValue(String name) {
		Vector<String> v = given.get(name);
		if (v != null && v.size() > 0)
			return v.lastElement();
		Option o = byname.get(name);
		return o == null ? null : o.default_value;
	}

	String need(String name) {
		String v = getValue(name);
		if (v == null)
			throw new FRuntimeException("option -%s is not set", name);
		return v;
	}

	public String getOptionalValue(String name, String def) {
		String v = getValue(name);
		return v == null ? def : v;
	}

	public File getFile(String name) {
		String v = getValue(name);
		return v == null ? null : new File(v);
	}

	public File getOutFile(String name) {
		return getFile(name);
	}

	public File getOptionalFile(String name) {
		return getFile(name);
	}

	public File getOptionalFile(String name, File def) {
		File f = getFile(name);
		return f == null ? def : f;
	}

	/** every value given for the option */
	public Vector<File> getFiles(String name) {
		Vector<File> rv = new Vector<File>();
		// Only the given values are returned. Otherwise the default becomes the only file, and
		// with neither the result is empty.
		Vector<String> v = given.get(name);
		if (v != null && v.size() > 0) {
			for (String s : v)
				rv.add(new File(s));
		} else if (getValue(name) != null) {
			rv.add(getFile(name));
		}
		return rv;
	}

	public int getInt(String name) {
		return Integer.parseInt(need(name));
	}

	public int getOptionalInt(String name, int def) {
		String v = getValue(name);
		return v == null ? def : Integer.parseInt(v);
	}

	public long getLong(String name) {
		return Long.parseLong(need(name));
	}

	public double getDouble(String name) {
		return Double.parseDouble(need(name));
	}

	public double getOptionalDouble(String name, double def) {
		String v = getValue(name);
		return v == null ? def : Double.parseDouble(v);
	}

	/** null if the option has no value (callers check for it) */
	public PrintWriter getWriter(String name) {
		String v = getValue(name);
		if (v == null)
			return null;
		File f = new File(v);
		try {
			// FileWriter overwrites an existing file.
			return new PrintWriter(new BufferedWriter(new FileWriter(f)));
		} catch (IOException e) {
			throw new FRuntimeException("i/o error: %s while opening %s for option -%s", e, e.getMessage(), f.getAbsolutePath(), name);
		}
	}

	/** the writer, or null if the option has no value */
	public PrintWriter getOptionalWriter(String name) {
		return getValue(name) == null ? null : getWriter(name);
	}

	/** the writer, or one on def if the option has no value */
	public PrintWriter getOptionalWriter(String name, PrintStream def) {
		// Closing this writer also closes def. It flushes on println.
		return getValue(name) == null ? new PrintWriter(def, true) : getWriter(name);
	}

	/** the lines of the file given by the option, split at the regex sep */
	public Iterator<String[]> getFieldSetIterator(String name, String sep) {
		return FileUtils.getFieldSetIterator(new File(need(name)), sep);
	}

	public Vector<Integer> getIntVect(String name, String sep) {
		Vector<Integer> rv = new Vector<Integer>();
		// sep is a regex and each piece is trimmed, so "1, 2,3" with "," gives [1, 2, 3]. An empty
		// piece throws NumberFormatException.
		for (String s : need(name).split(sep))
			rv.add(Integer.parseInt(s.trim()));
		return rv;
	}

	public HashSet<String> getOptionalSet(String name, String sep, HashSet<String> def) {
		String v = getValue(name);
		// Unlike getIntVect, the pieces are not trimmed.
		return v == null ? def : new HashSet<String>(Arrays.asList(v.split(sep)));
	}

	/** the value read as key=value pairs separated by sep; empty if the option has no value */
	public HashMap<String, String> getKeyValueMap(String name, String sep) {
		HashMap<String, String> rv = new HashMap<String, String>();
		String v = getValue(name);
		if (v == null)
			return rv;
		for (String kv : v.split(sep)) {
			// The split is at the first '=', so "a=b=c" maps a to "b=c".
			int p = kv.indexOf('=');
			if (p < 0)
				throw new FRuntimeException("option -%s: expected key=value, got: %s", name, kv);
			rv.put(kv.substring(0, p).trim(), kv.substring(p + 1).trim());
		}
		return rv;
	}

	/** throws unless all keys (or, with any set, at least one) have a value in params */
	public static void checkKeys(Map<String, String> params, boolean any, String... keys) {
		// A null params counts as no key found. With no keys, "any" always throws and "all" always
		// passes.
		int found = 0;
		for (String k : keys)
			if (params != null && params.get(k) != null)
				found++;
		if (any ? found == 0 : found < keys.length)
			throw new FRuntimeException("%s of the keys %s must be set, got: %s", any ? "one" : "all", Arrays.toString(keys), params);
	}

	@Override
	protected boolean parse(int option_index, String[] args, int i, StringBuffer error) {
		Option o = byindex.get(option_index);
		// The entry is created even for a switch, which isSet relies on.
		Vector<String> v = given.computeIfAbsent(o.option_name, k -> new Vector<String>());
		if (o.nparams_needed > 0)
			v.add(args[i + 1]);
		return true;
	}

	@Override
	public boolean isInited(StringBuffer errorstr) {
		// Options named in any required group are not checked one by one.
		HashSet<String> ingroup = new HashSet<String>();
		for (String[][] sets : required_subsets)
			for (String[] set : sets)
				ingroup.addAll(Arrays.asList(set));
		Vector<String> missing = new Vector<String>();
		for (Option o : byindex) {
			String n = o.option_name;
			// Switches, optional options and options with a default are never reported as missing.
			if (o.nparams_needed > 0 && !optional.contains(n) && !ingroup.contains(n) && getValue(n) == null)
				missing.add(o.switch_name);
		}
		// Each call of setRequiredSubParamSets adds one group, and each group needs at least one
		// complete set.
		for (String[][] sets : required_subsets) {
			boolean ok = false;
			for (String[] set : sets)
				ok |= isComplete(set);
			if (!ok) {
				Vector<String> alt = new Vector<String>();
				for (String[] set : sets)
					alt.add("(-" + String.join(" -", set) + ")");
				missing.add("one of: " + String.join(" or ", alt));
			}
		}
		if (errorstr != null && missing.size() > 0) {
			// The message is appended after any earlier text, separated by a space.
			if (errorstr.length() > 0)
				errorstr.append(' ');
			errorstr.append(String.join(" ", missing));
		}
		return missing.size() == 0;
	}

	@Override
	public SimpleOptionParser getObject() {
		return this;
	}

	@Override
	protected String getName() {
		return parsername;
	}
}
