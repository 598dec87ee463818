package lmu.utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Vector;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * Text file helpers: readers and writers (.gz and .bz2 by name), line and field iterators,
 * headered tables, column readers and directory helpers.
 */
public class FileUtils {

	/** splits a string at every occurrence of a literal separator (or of a regex); empty fields are kept */
	public static class StringSplitter {
		String sep;
		Pattern p;

		StringSplitter(String sep, boolean regex) {
			if(regex) p = Pattern.compile(sep);
			else this.sep = sep;
		}

		/** an empty string holds no records */
		public String[] split(String s) {
			// Without this an empty line would give one empty field.
			if(s.length() == 0) return new String[0];
			// Limit -1 keeps trailing empty fields.
			if(p != null) return p.split(s, -1);
			Vector<String> v = new Vector<String>();
			int start = 0, idx;
			// sep must be non-empty, since each step advances by its length. E.g. "a||b|" split at
			// "|" gives a, "", b, "".
			while((idx = s.indexOf(sep, start)) >= 0) {
				v.add(s.substring(start, idx));
				start = idx + sep.length();
			}
			v.add(s.substring(start));
			return v.toArray(new String[0]);
		}
	}

	/** a splitter on the literal separator, e.g. "|" or "." */
	public static StringSplitter getRecordSplitter(String sep) {
		return new StringSplitter(sep, false);
	}

	/**
	 * Steps through the non-empty records of a line. A one-char separator is literal, a longer one a
	 * regex (e.g. "\\s+").
	 */
	public static class RecordIterator extends StringSplitter {
		String[] records = null;
		int idx = -1;

		public RecordIterator(char sep) {
			super("" + sep, false);
		}

		public RecordIterator(String sep) {
			// A one-char string stays literal even if it is a regex metachar such as "."; longer
			// ones like "\\s+" are regexes.
			super(sep, sep.length() > 1);
		}

		/**
		 * null gives a line without records; the position restarts before the first record.
		 */
		public void setLine(String line) {
			records = line == null ? null : split(line);
			idx = -1;
		}

		public boolean next() {
			if(records == null) return false;
			// Empty records are skipped, so "a,,b" yields a and b only.
			while(++idx < records.length) {
				if(records[idx].length() > 0) return true;
			}
			return false;
		}

		public String getRecord() {
			// Valid only after next returned true.
			return records[idx];
		}

		public int getIntRecord() {
			return Integer.parseInt(getRecord());
		}

		/** all non-empty records of the line */
		public HashSet<String> getRecordSet() {
			HashSet<String> rv = new HashSet<String>();
			if(records == null) return rv;
			for(String r : records) {
				if(r.length() > 0) rv.add(r);
			}
			return rv;
		}
	}

	/** a record iterator splitting at any of the given chars */
	public static class MultiSplitRecordIterator extends RecordIterator {
		public MultiSplitRecordIterator(char... seps) {
			super(charClass(seps));
		}

		static String charClass(char... seps) {
			StringBuilder sb = new StringBuilder("[");
			// Each char is quoted so ']', '^' or '-' count literally inside the class, e.g. ','
			// and ';' give "[\Q,\E\Q;\E]". Even one char yields more than one char, so the regex
			// path is taken.
			for(char c : seps) sb.append(Pattern.quote("" + c));
			return sb.append("]").toString();
		}
	}

	/** typed access to the fields of a split line */
	public static class Converter {
		String[] sp;

		public Converter set(String[] sp) {
			this.sp = sp;
			return this;
		}

		public int size() {
			return sp == null ? 0 : sp.length;
		}

		public int length() {
			return size();
		}

		/** null for a field the line lacks */
		public String toString(int i) {
			// Only this getter tolerates a short line; toInt and toDbl throw on an index past the
			// end.
			return i < size() ? sp[i] : null;
		}

		public int toInt(int i) {
			return Integer.parseInt(sp[i].trim());
		}

		public double toDbl(int i) {
			return parseDbl(sp[i]);
		}
	}

	/** shared converter for single threaded callers */
	public static Converter converter = new Converter();

	static double parseDbl(String s) {
		s = s.trim();
		// "NA" only in this case, "nan" in any case; other text goes to Double.parseDouble after
		// trimming.
		if(s.equals("NA") || s.equalsIgnoreCase("nan")) return Double.NaN;
		return Double.parseDouble(s);
	}

	/**
	 * Reads a table by column names. Each added column (name, alias) is looked up by its alias;
	 * before init its position is the order of adding, init(headerline) places it by name.
	 */
	public static class HeaderedReader {
		String sep;
		StringSplitter splitter;
		String src = null;
		Vector<String> names = new Vector<String>();
		Vector<String> aliases = new Vector<String>();
		HashMap<String, Integer> alias2idx = new HashMap<String, Integer>();
		/** the current record */
		public Converter conv = new Converter();

		public HeaderedReader(String sep) {
			this.sep = sep;
			// Fields are split at sep literally, not as a regex.
			this.splitter = getRecordSplitter(sep);
		}

		/** the name of the data source, for messages */
		public void setSrc(String src) {
			this.src = src;
		}

		public HeaderedReader add(String name) {
			return add(name, name);
		}

		public HeaderedReader add(String... names) {
			for(String n : names) add(n, n);
			return this;
		}

		public HeaderedReader add(String name, String alias) {
			names.add(name);
			aliases.add(alias);
			// Before init the position is the order of adding, positional columns included; an
			// alias added again points to the later column.
			alias2idx.put(alias, names.size() - 1);
			return this;
		}

		/** adds under alias the first of the variant names that the header holds */
		public HeaderedReader addOneVariant(String alias, Vector<String> header, String... variants) {
			for(String v : variants) {
				// Names are compared exactly with the header entries; the first variant found
				// wins.
				if(header.contains(v)) return add(v, alias);
			}
			throw new FRuntimeException("none of %s found in header %s of %s", Arrays.toString(variants), header, src == null ? "table" : src);
		}

		/** a column taken by its position, with no header name */
		public HeaderedReader add(int idx, String alias) {
			// A null name makes init leave this column at idx.
			names.add(null);
			aliases.add(alias);
			alias2idx.put(alias, idx);
			return this;
		}

		public HeaderedReader init(String headerline) {
			return init(splitter.split(headerline));
		}

		/** places every named column by the header; a missing one throws */
		public HeaderedReader init(String[] header) {
			HashMap<String, Integer> h2idx = new HashMap<String, Integer>();
			// Filled from the end so that for a repeated header name its first position wins, e.g.
			// header a, b, a places a at 0.
			for(int i = header.length - 1; i >= 0; i--) h2idx.put(header[i], i);
			for(int i = 0; i < names.size(); i++) {
				if(names.get(i) == null) continue;
				Integer idx = h2idx.get(names.get(i));
				if(idx == null) throw new FRuntimeException("header %s not found in %s, got: %s", names.get(i), src == null ? "table" : src, Arrays.toString(header));
				// Replaces the adding-order position set in add.
				alias2idx.put(aliases.get(i), idx);
			}
			return this;
		}

		public HeaderedReader setRecord(String line) {
			return setRecord(splitter.split(line));
		}

		public HeaderedReader setRecord(String[] sp) {
			conv.set(sp);
			return this;
		}

		/** the field of the column, null if the line is too short */
		public String getString(String alias) {
			Integer idx = alias2idx.get(alias);
			// An unknown alias throws, while a known column the line lacks gives null.
			if(idx == null) throw new FRuntimeException("unknown column: %s in %s, known: %s", alias, src == null ? "table" : src, alias2idx.keySet());
			return idx < conv.sp.length ? conv.sp[idx] : null;
		}

		public int getInt(String alias) {
			// A missing field throws here; the variant with a default tolerates it.
			return Integer.parseInt(getString(alias).trim());
		}

		/** the int of the column, def if it is missing or no number */
		public int getInt(String alias, int def) {
			String s = getString(alias);
			if(s == null) return def;
			try {
				return Integer.parseInt(s.trim());
			} catch(NumberFormatException e) {
				return def;
			}
		}

		public double getDbl(String alias) {
			return parseDbl(getString(alias));
		}

		public File getFile(String alias) {
			return new File(getString(alias));
		}

		public boolean getBool(String alias) {
			String s = getString(alias).trim();
			// "1" and, in any case, "true" or "yes" are true; any other text is false, and a
			// missing field throws.
			return s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes");
		}

		/** alias -> field of the current record */
		public HashMap<String, String> getMap() {
			HashMap<String, String> rv = new HashMap<String, String>();
			// Aliases whose field the line lacks map to null.
			for(String a : alias2idx.keySet()) rv.put(a, getString(a));
			return rv;
		}

		/**
		 * The copy has its own converter, so a later setRecord on this reader leaves it unchanged;
		 * the column maps are shared, so add or init on either affects both.
		 */
		HeaderedReader copy() {
			HeaderedReader hr = new HeaderedReader(sep);
			hr.src = src;
			hr.names = names;
			hr.aliases = aliases;
			hr.alias2idx = alias2idx;
			hr.conv.set(conv.sp);
			return hr;
		}
	}

	public static HeaderedReader getHeaderedReader(String sep) {
		return new HeaderedReader(sep);
	}

	public static HeaderedReader getHeaderedReader(String sep, File f) {
		HeaderedReader hr = new HeaderedReader(sep);
		hr.setSrc(f.getAbsolutePath());
		return hr;
	}

	/** the first line initialises hr, each further line is converted with the reader set to it */
	public static <A> Iterator<A> convertHeadered(Iterator<String> lines, HeaderedReader hr, Function<HeaderedReader, A> conv) {
		// The header line is consumed here; for an empty input init is never called and positions
		// stay in adding order.
		if(lines.hasNext()) hr.init(lines.next());
		return new Iterator<A>() {
			public boolean hasNext() {
				return lines.hasNext();
			}

			public A next() {
				// The same reader is reset for every line, so a kept reference sees later lines.
				return conv.apply(hr.setRecord(lines.next()));
			}
		};
	}

	public static Iterator<HeaderedReader> getHrIterator(File f, HeaderedReader hr) {
		return getHrIterator(f, hr, false);
	}

	/**
	 * The first line of f is the header. With copy each record gets its own reader (for callers
	 * that keep or peek records), else hr is reused.
	 */
	public static Iterator<HeaderedReader> getHrIterator(File f, HeaderedReader hr, boolean copy) {
		// A source set by the caller is kept.
		if(hr.src == null) hr.setSrc(f.getAbsolutePath());
		return convertHeadered(getLineIterator(f), hr, _hr -> copy ? _hr.copy() : _hr);
	}

	public static <A> Iterator<A> getConvertedHrIterator(File f, HeaderedReader hr, boolean copy, Function<HeaderedReader, A> conv) {
		Iterator<HeaderedReader> it = getHrIterator(f, hr, copy);
		return new Iterator<A>() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public A next() {
				return conv.apply(it.next());
			}
		};
	}

	/** header line and printf format (both ending in a newline) from name, format pairs */
	public static Pair<String, String> getHeaderAndFormat(String sep, String... name_fmt) {
		StringBuilder h = new StringBuilder(), fmt = new StringBuilder();
		// Pairs of name and format; an unpaired last name is ignored. E.g. "\t", "id", "%d", "x",
		// "%.2f" give "id\tx\n" and "%d\t%.2f\n".
		for(int i = 0; i + 1 < name_fmt.length; i += 2) {
			if(i > 0) {
				h.append(sep);
				fmt.append(sep);
			}
			h.append(name_fmt[i]);
			fmt.append(name_fmt[i + 1]);
		}
		return new Pair<String, String>(h.append("\n").toString(), fmt.append("\n").toString());
	}

	/** writes the header line and returns the record format */
	public static String writeHeader(PrintWriter pw, String sep, String... name_fmt) {
		Pair<String, String> p = getHeaderAndFormat(sep, name_fmt);
		pw.print(p.getFirst());
		return p.getSecond();
	}

	/* readers and writers */

	static InputStream getInputStream(File f) throws IOException {
		InputStream is = new FileInputStream(f);
		// Chosen by file name, case-sensitively; the gzip header is read here, so a .gz file that
		// is not gzip fails on opening.
		if(f.getName().endsWith(".gz")) return new GZIPInputStream(is, 65536);
		if(f.getName().endsWith(".bz2")) return new BZip2CompressorInputStream(new java.io.BufferedInputStream(is));
		return is;
	}

	/** a reader of f, unpacking .gz and .bz2 files */
	public static BufferedReader getReader(File f) {
		try {
			// Always read as UTF-8.
			return new BufferedReader(new InputStreamReader(getInputStream(f), StandardCharsets.UTF_8), 65536);
		} catch(IOException e) {
			throw new FRuntimeException("i/o error: %s while opening %s", e.getMessage(), f.getAbsolutePath());
		}
	}

	public static PrintWriter getWriter(String path) {
		return getWriter(new File(path));
	}

	public static PrintWriter getWriter(File f) {
		// Only a .gz name is compressed; any other name, .bz2 included, is written plain.
		return getWriter(f, false, f.getName().endsWith(".gz"));
	}

	/** a writer of the file named by String.format(fmt, args) in dir */
	public static PrintWriter getWriter(File dir, String fmt, Object... args) {
		// Without args fmt is used as is, so a '%' in a plain name is kept.
		return getWriter(new File(dir, args.length == 0 ? fmt : String.format(fmt, args)));
	}

	/** missing parent directories are created */
	public static PrintWriter getWriter(File f, boolean append, boolean gzip) {
		try {
			File d = f.getAbsoluteFile().getParentFile();
			if(d != null && !d.exists()) d.mkdirs();
			OutputStream os = new FileOutputStream(f, append);
			os = gzip ? new GZIPOutputStream(os, 65536) : new BufferedOutputStream(os, 65536);
			// PrintWriter reports no write errors by exception and does not autoflush; only close
			// writes everything, and for gzip the trailer.
			return new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
		} catch(IOException e) {
			throw new FRuntimeException("i/o error: %s while opening %s for writing", e.getMessage(), f.getAbsolutePath());
		}
	}

	public static void writeString(String s, File f) {
		PrintWriter pw = getWriter(f);
		pw.print(s);
		// Closing flushes the buffer and, for .gz, finishes the stream.
		pw.close();
	}

	/* lines */

	static class LineIterator implements Iterator<String> {
		BufferedReader bfr;
		String next;
		File f;

		LineIterator(File f) {
			this.f = f;
			bfr = getReader(f);
			// Reads one line ahead: next holds the line next() returns, and the reader is closed
			// once it is null.
			advance();
		}

		void advance() {
			try {
				next = bfr.readLine();
				if(next == null) bfr.close();
			} catch(IOException e) {
				throw new FRuntimeException("i/o error: %s while reading %s", e.getMessage(), f.getAbsolutePath());
			}
		}

		public boolean hasNext() {
			return next != null;
		}

		public String next() {
			if(next == null) throw new NoSuchElementException();
			String rv = next;
			advance();
			return rv;
		}
	}

	public static Iterator<String> getLineIterator(File f) {
		return new LineIterator(f);
	}

	/** blocks of n lines, e.g. fastq records; an incomplete last block throws */
	public static Iterator<String[]> getNLineIterator(File f, int n) {
		// hasNext only checks for the first line of a block, so a short last block throws from
		// next.
		Iterator<String> it = getLineIterator(f);
		return new Iterator<String[]>() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public String[] next() {
				String[] rv = new String[n];
				for(int i = 0; i < n; i++) {
					if(!it.hasNext()) throw new FRuntimeException("incomplete block of %d lines at the end of %s", n, f.getAbsolutePath());
					rv[i] = it.next();
				}
				return rv;
			}
		};
	}

	public static Vector<String> getLines(File f) {
		return getLines(f, 0, -1, false);
	}

	public static Vector<String> getLines(File f, boolean skip_empty) {
		return getLines(f, 0, -1, skip_empty);
	}

	/** n lines (all for n < 0) after the first skip lines */
	public static Vector<String> getLines(File f, int skip, int n, boolean skip_empty) {
		Vector<String> v = new Vector<String>();
		try(BufferedReader bfr = getReader(f)) {
			String line;
			int ln = 0;
			// The count is checked before reading, so no line past the n-th kept one is read.
			while((n < 0 || v.size() < n) && null != (line = bfr.readLine())) {
				if(ln++ < skip) continue;
				if(skip_empty && line.trim().length() == 0) continue;
				v.add(line);
			}
		} catch(IOException e) {
			throw new FRuntimeException("i/o error: %s while reading %s", e.getMessage(), f.getAbsolutePath());
		}
		return v;
	}

	public static Vector<String> readNLines(File f, int n) {
		return getLines(f, 0, n, false);
	}

	public static StringBuffer getContentBuffer(File f) {
		return getContentBuffer(getReader(f));
	}

	public static StringBuffer getContentBuffer(Reader r) {
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[8192];
		try {
			int n;
			while((n = r.read(buf)) > 0) sb.append(buf, 0, n);
			r.close();
		} catch(IOException e) {
			throw new FRuntimeException("i/o error: %s while reading content", e.getMessage());
		}
		return sb;
	}

	/** the first line split by tab */
	public static Vector<String> getHeaders(File f) {
		return getHeaders(f, "\t");
	}

	public static Vector<String> getHeaders(File f, String sep) {
		Vector<String> l = readNLines(f, 1);
		Vector<String> v = new Vector<String>();
		// An empty file gives an empty vector; sep is literal here, unlike in the field set
		// readers.
		if(l.size() > 0) Collections.addAll(v, getRecordSplitter(sep).split(l.get(0)));
		return v;
	}

	/* field sets: sep is a regex, comments a string of chars that start a comment line (or null) */

	public static String buildComments(char... signs) {
		return new String(signs);
	}

	static boolean isComment(String line, String comments) {
		// Only the first char counts: an indented "#" line or an empty line is never a comment.
		return comments != null && line.length() > 0 && comments.indexOf(line.charAt(0)) >= 0;
	}

	/** the fields of each line of a file, split at sep */
	public static class FileFieldSetIterator implements Iterator<String[]> {
		LineIterator it;
		Pattern p;

		public FileFieldSetIterator(File f, String sep) {
			it = new LineIterator(f);
			// sep is a regex here, so "|" has to be given as "\\|".
			p = Pattern.compile(sep);
		}

		public boolean hasNext() {
			return it.hasNext();
		}

		public String[] next() {
			// Limit -1 keeps trailing empty fields; an empty line gives one empty field.
			return p.split(it.next(), -1);
		}

		public void close() {
			try {
				it.bfr.close();
			} catch(IOException e) {
				throw new FRuntimeException("i/o error: %s while closing %s", e.getMessage(), it.f.getAbsolutePath());
			}
		}
	}

	public static Iterator<String[]> getFieldSetIterator(File f, String sep) {
		return getFieldSetIterator(f, null, sep);
	}

	public static Iterator<String[]> getFieldSetIterator(File f, String comments, String sep) {
		Pattern p = Pattern.compile(sep);
		LineIterator it = new LineIterator(f);
		return new Iterator<String[]>() {
			{
				// Leading comment lines are skipped before the first hasNext, so hasNext means a
				// data line remains.
				skip();
			}

			void skip() {
				while(it.hasNext() && isComment(it.next, comments)) it.next();
			}

			public boolean hasNext() {
				return it.hasNext();
			}

			public String[] next() {
				String[] rv = p.split(it.next(), -1);
				skip();
				return rv;
			}
		};
	}

	public static Iterable<String[]> getFieldSetsIterable(File f, String sep) {
		// Every iterator() call opens the file again.
		return () -> getFieldSetIterator(f, sep);
	}

	public static Vector<String[]> getFieldSets(File f, String sep) {
		Vector<String[]> v = new Vector<String[]>();
		getFieldSetIterator(f, sep).forEachRemaining(v::add);
		return v;
	}

	/* columns */

	public static Vector<String[]> readCols(File f, String sep, int... cols) {
		return readCols(false, f, null, sep, cols);
	}

	public static Vector<String[]> readCols(File f, String comments, String sep, int... cols) {
		return readCols(false, f, comments, sep, cols);
	}

	/** the given columns of every line; a missing field is null */
	public static Vector<String[]> readCols(boolean skip_header, File f, String comments, String sep, int... cols) {
		Vector<String[]> v = new Vector<String[]>();
		Iterator<String[]> it = getFieldSetIterator(f, comments, sep);
		// skip_header drops the first line that is not a comment.
		if(skip_header && it.hasNext()) it.next();
		while(it.hasNext()) {
			String[] sp = it.next();
			String[] r = new String[cols.length];
			// A column beyond the line is null; a negative column index throws.
			for(int i = 0; i < cols.length; i++) r[i] = cols[i] < sp.length ? sp[cols[i]] : null;
			v.add(r);
		}
		return v;
	}

	public static Vector<String> readCol(File f, String sep, int col) {
		Vector<String> v = new Vector<String>();
		for(String[] sp : readCols(f, sep, col)) v.add(sp[0]);
		return v;
	}

	public static Vector<Double> readDoubleCol(File f, String sep, int col) {
		Vector<Double> v = new Vector<Double>();
		for(String s : readCol(f, sep, col)) v.add(parseDbl(s));
		return v;
	}

	/** the converter of a type name: int, long, double, float, boolean or string */
	static Function<String, Object> getTypeConverter(String type) {
		// Lowercased, so "Int" works; an unknown name throws when the converter is made, before
		// any line is read.
		switch(type.toLowerCase()) {
			case "int":
			case "integer":
				return s -> Integer.parseInt(s.trim());
			case "long":
				return s -> Long.parseLong(s.trim());
			case "double":
				return s -> parseDbl(s);
			case "float":
				return s -> Float.parseFloat(s.trim());
			// Anything other than "true", in any case, is false.
			case "boolean":
				return s -> Boolean.parseBoolean(s.trim());
			case "string":
				return s -> s;
		}
		throw new FRuntimeException("unknown type: %s", type);
	}

	static Function<String, Object> toConverter(Object o) {
		if(o instanceof String) return getTypeConverter((String)o);
		// Any object other than a String must be a StringConverter, or the cast throws.
		StringConverter sc = (StringConverter)o;
		return s -> sc.convert(s);
	}

	/** columns converted by type: pairs of column index and type name or StringConverter */
	public static Vector<Object[]> readConvertedCols(File f, String sep, Object... col_conv) {
		// An unpaired last element is ignored. E.g. 0, "int", 2, "string" read column 0 as Integer
		// and column 2 as String; each index has to be an Integer.
		int n = col_conv.length / 2;
		int[] cols = new int[n];
		Vector<Function<String, Object>> conv = new Vector<Function<String, Object>>();
		for(int i = 0; i < n; i++) {
			cols[i] = (Integer)col_conv[2 * i];
			conv.add(toConverter(col_conv[2 * i + 1]));
		}
		Vector<Object[]> v = new Vector<Object[]>();
		for(String[] sp : readCols(f, sep, cols)) {
			Object[] o = new Object[n];
			// A missing field stays null and is not converted.
			for(int i = 0; i < n; i++) o[i] = sp[i] == null ? null : conv.get(i).apply(sp[i]);
			v.add(o);
		}
		return v;
	}

	/* maps and sets */

	public static HashMap<String, String> readMap(File f, String sep, int k, int v) {
		return readMap(f, sep, k, v, s -> s, s -> s);
	}

	public static <K, V> HashMap<K, V> readMap(File f, String sep, int k, int v, String ktype, String vtype) {
		return readMap(f, sep, k, v, ktype, vtype, false);
	}

	@SuppressWarnings("unchecked")
	public static <K, V> HashMap<K, V> readMap(File f, String sep, int k, int v, String ktype, String vtype, boolean has_title) {
		Function<String, Object> kc = getTypeConverter(ktype), vc = getTypeConverter(vtype);
		// The casts are unchecked: K and V must match the type names, e.g. Integer for "int", or
		// the mismatch shows only where the entries are used.
		return readMap(f, sep, k, v, s -> (K)kc.apply(s), s -> (V)vc.apply(s), has_title);
	}

	public static <K, V> HashMap<K, V> readMap(File f, String sep, int k, int v, Function<String, K> kc, Function<String, V> vc) {
		return readMap(f, sep, k, v, kc, vc, false);
	}

	/** key column to value column; empty lines are skipped and a later key replaces an earlier one */
	static <K, V> HashMap<K, V> readMap(File f, String sep, int k, int v, Function<String, K> kc, Function<String, V> vc, boolean has_title) {
		HashMap<K, V> rv = new HashMap<K, V>();
		for(String[] sp : readCols(has_title, f, null, sep, k, v)) {
			// Skips lines without the key column and empty lines, which split into one empty
			// field; a key without a value column throws below.
			if(sp[0] == null || (sp[0].length() == 0 && sp[1] == null)) continue;
			if(sp[1] == null) throw new FRuntimeException("missing column %d in %s for key %s", v, f.getAbsolutePath(), sp[0]);
			// A repeated key keeps its last value, e.g. "a\t1" then "a\t2" give a -> 2.
			rv.put(kc.apply(sp[0]), vc.apply(sp[1]));
		}
		return rv;
	}

	/** key column to all its values in file order */
	public static HashMap<String, Vector<String>> readMultiMap(File f, String sep, int k, int v) {
		HashMap<String, Vector<String>> rv = new HashMap<String, Vector<String>>();
		for(String[] sp : readCols(f, sep, k, v)) {
			// Lines without the value column are dropped; duplicate values are kept here and
			// merged in readMultiMapSet.
			if(sp[1] == null) continue;
			rv.computeIfAbsent(sp[0], _k -> new Vector<String>()).add(sp[1]);
		}
		return rv;
	}

	public static HashMap<String, HashSet<String>> readMultiMapSet(File f, String sep, int k, int v) {
		HashMap<String, HashSet<String>> rv = new HashMap<String, HashSet<String>>();
		for(String[] sp : readCols(f, sep, k, v)) {
			if(sp[1] == null) continue;
			rv.computeIfAbsent(sp[0], _k -> new HashSet<String>()).add(sp[1]);
		}
		return rv;
	}

	/** the lines of f */
	public static HashSet<String> readSet(File f) {
		// Whole lines, untrimmed; an empty line adds the empty string.
		return new HashSet<String>(getLines(f));
	}

	@SuppressWarnings("unchecked")
	public static <A> HashSet<A> readSet(File f, String sep, int col, StringConverter sc) {
		HashSet<A> rv = new HashSet<A>();
		for(String s : readCol(f, sep, col)) {
			// Fields the line lacks are left out.
			if(s != null) rv.add((A)sc.convert(s));
		}
		return rv;
	}

	/** key=value lines, as java.util.Properties reads them */
	public static HashMap<String, String> readProperties(File f) {
		Properties p = new Properties();
		try(Reader r = getReader(f)) {
			// Properties applies its own syntax: # and ! comments, escapes and continuation lines;
			// a repeated key keeps its last value.
			p.load(r);
		} catch(IOException e) {
			throw new FRuntimeException("i/o error: %s while reading properties from %s", e.getMessage(), f.getAbsolutePath());
		}
		HashMap<String, String> rv = new HashMap<String, String>();
		for(String k : p.stringPropertyNames()) rv.put(k, p.getProperty(k));
		return rv;
	}

	/* paths and files */

	/** one path per non-empty line */
	public static Vector<File> readPaths(File f) {
		return readPaths(null, f);
	}

	/** one path per non-empty line, relative paths resolved against base */
	public static Vector<File> readPaths(File base, File f) {
		Vector<File> v = new Vector<File>();
		for(String l : getLines(f, true)) {
			File p = new File(l.trim());
			// Lines are trimmed; an absolute path or a null base leaves the path as read.
			v.add(base == null || p.isAbsolute() ? p : new File(base, l.trim()));
		}
		return v;
	}

	public static Iterator<File> getFilePathIterator(File f) {
		return readPaths(f).iterator();
	}

	/** the files in dir whose name matches the regex, sorted by name */
	public static File[] getFiles(File dir, String regex) {
		return getFiles(dir, Pattern.compile(regex));
	}

	public static File[] getFiles(File dir, Pattern p) {
		File[] fs = dir.listFiles((d, n) -> p.matcher(n).matches());
		// listFiles gives null when dir is no directory or cannot be read; matches() needs the
		// whole name to match.
		if(fs == null) return new File[0];
		Arrays.sort(fs);
		return fs;
	}

	/** path of f relative to base, e.g. "sub/x.txt" */
	public static String getRelativePath(File base, File f) {
		// Both sides are made absolute and normalised; a file outside base gives ".." parts.
		return base.getAbsoluteFile().toPath().normalize().relativize(f.getAbsoluteFile().toPath().normalize()).toString();
	}

	/**
	 * path levels from..to of f joined by the separator; a negative to takes the last -to levels,
	 * ending from levels before the file name
	 */
	public static String getPartialPath(File f, int from, int to) {
		Vector<String> parts = new Vector<String>();
		// Collects names from the file upwards; the root's empty name ends the loop. E.g.
		// /a/b/c/d.txt gives a, b, c, d.txt.
		for(File p = f.getAbsoluteFile(); p != null && p.getName().length() > 0; p = p.getParentFile()) parts.add(0, p.getName());
		int end = to < 0 ? parts.size() - from : Math.min(to, parts.size());
		// E.g. from 1, to 3 gives "b/c"; from 1, to -2 gives end 3, start 1, "b/c"; from 0, to -2
		// gives "c/d.txt".
		int start = to < 0 ? Math.max(0, end + to) : from;
		return String.join(File.separator, parts.subList(start, Math.max(start, end)));
	}

	public static File createTmpFile(File dir, String prefix, String suffix) {
		try {
			// File.createTempFile needs a prefix of at least three chars and does not delete the
			// file later.
			return File.createTempFile(prefix, suffix, dir);
		} catch(IOException e) {
			throw new FRuntimeException("i/o error: %s while creating temporary file %s*%s", e.getMessage(), prefix, suffix);
		}
	}

	public static void copy(File from, File to) {
		binCopy(from, to);
	}

	public static void binCopy(File from, File to) {
		try {
			// An existing target is replaced; the target's directory must exist.
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch(IOException e) {
			throw new FRuntimeException("i/o error: %s while copying %s to %s", e.getMessage(), from.getAbsolutePath(), to.getAbsolutePath());
		}
	}

	public static byte[] getBinaryData(File f) {
		try {
			// The whole file is held in memory.
			return Files.readAllBytes(f.toPath());
		} catch(IOException e) {
			throw new FRuntimeException("i/o error: %s while reading %s", e.getMessage(), f.getAbsolutePath());
		}
	}

	public static void writeBinaryToFile(byte[] data, File f) {
		try {
			// Creates the file or truncates an existing one.
			Files.write(f.toPath(), data);
		} catch(IOException e) {
			throw new FRuntimeException("i/o error: %s while writing %s", e.getMessage(), f.getAbsolutePath());
		}
	}
}
