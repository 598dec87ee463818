package lmu.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.jdom.Element;

public class StringUtils {
	/**
	 * finds the longest string of c that sp ends with and returns sp without it together with that suffix
	 * @param sp
	 * @param c candidate suffixes
	 * @return null if no suffix matches
	 */
	public static UPair<String> getMatchingSuffix(String sp, Collection<String> c){
		return getMatchingSuffix(sp, 0, c);
	}
	public static UPair<String> getMatchingSuffix(String sp, int backoffset, Collection<String> c){
		int longest = -1;
		String hit = null;
		for (String s: c) {
			// Strict > keeps the first of equally long suffixes in iteration order; an empty
			// string in c always matches with length 0.
			if (sp.endsWith(s) && s.length() > longest) {
				longest = s.length();
				hit = s;
			}
		}
		// backoffset removes that many extra chars before the suffix; with a longest match of 2
		// and backoffset 1, "abcd" ending in "cd" gives "a".
		return longest < 0?null:UPair.createU(sp.substring(0, sp.length() - longest - backoffset), hit);
	}
	public static Vector<String> getStringRange(UPair<Integer> up){
		return ObjectGetter.mapIndex(up.getFirst(), up.getSecond()+1, _i->""+_i);
	}
	
	/**
	 * returns the substring of s upto the first occurence of ch (after it if prefix is false)
	 * returns s if it is not contained
	 * @param s
	 * @param ch
	 * @param prefix
	 * @return
	 */
	public static String chomp(String s, char ch, boolean prefix){
		int hit = s.indexOf(ch);
		if (hit < 0)return s;
		return prefix?s.substring(0, hit):s.substring(hit + 1);
	}
	
	
	/**
	 * creates a stringbuffer prefilled with n blanks
	 * @param n
	 * @return
	 */
	public static StringBuffer initBuffer(int n) {
		StringBuffer sb = new StringBuffer();
		ObjectGetter.apply(IteratorUtils.getIntIterator(0, n), idx->sb.append(' '));
		return sb;
	}
	public static String multiply(String s, int n){
		StringBuffer sb = new StringBuffer();
		ObjectGetter.apply(IteratorUtils.getIntIterator(0, n), idx->sb.append(s));
		return sb.toString();
	}
	/**
	 * counts if step is =1 the length of the common prefix, if = -1 the suffix common to s1, s2
	 * @param s1
	 * @param s2
	 * @param start1
	 * @param start2
	 * @param step
	 * @return
	 */
	public static int cp(String s1, String s2, int start1, int start2, int step){
		int cp_l = 0;
		int L1 = s1.length();
		int L2 = s2.length();
		// Stops at the first mismatch or when either index leaves its string; step -1 walks
		// backward from the given starts.
		for (int i = start1, j = start2; i >= 0 && j >= 0 && i < L1 && j < L2 && s1.charAt(i) == s2.charAt(j); i += step, j += step, cp_l++);
		return cp_l;
	}


	public static Vector<String> slice(String[] sp, int start){
		return slice(sp, start, sp.length);
	}

	public static Vector<String> slice(String[] sp, int start, int end){
		// A negative end counts from the back, e.g. end -1 on 5 elements means 4.
		if (end < 0){
			end = sp.length + end;
		}
		return ObjectGetter.map(IteratorUtils.getIntIterator(start, end), idx->sp[idx]);
	}

	public static String lcp(String s1, String s2){
		return s1.substring(0, cp(s1, s2, 0,0,1));
	}
	
	public static String lcs(String s1, String s2){
		// With an empty s1 the start is -1 and the loop body never runs, so the result is "".
		return s1.substring(s1.length()-cp(s1, s2, s1.length()-1,s2.length()-1,-1));
	}
	

	/**
	 * gets the part that has changed between the strings, imagining one could change something in the middle of the string
	 * @param old
	 * @param newstr
	 * @return
	 */
	public static Pair<Integer, Integer> getEditedPart(String old, String newstr){
		String prefix = StringUtils.lcp(old, newstr);
		// old is a prefix of newstr: the edit is the appended tail, e.g. "ab"->"abc" gives (2,3).
		if (prefix.length() == old.length()) return new Pair<Integer, Integer>(old.length(), newstr.length());
		String suffix = StringUtils.lcs(old, newstr);
		// old is a suffix of newstr: text was prepended, e.g. "bc"->"abc" gives (0,1).
		if (suffix.length() == old.length()) return new Pair<Integer, Integer>(0, newstr.length() - old.length());
		int slen = Math.min(suffix.length(), Math.min(old.length(), newstr.length()) - prefix.length());
		// Prefix and suffix together cover newstr, so only a deletion happened and the edited
		// range is empty at the prefix end.
		if (prefix.length() + slen == newstr.length()) return new Pair<Integer, Integer>(prefix.length(), prefix.length());
		else return new Pair<Integer, Integer>(prefix.length(), newstr.length() - slen);
	}

	

	public static HashSet<Character> buildChrSet(String s){
		return buildChrSet(s.toCharArray());
	}

	/**
	 * creates a set from chars
	 * @param chrs
	 * @return
	 */
	public static HashSet<Character> buildChrSet(char... chrs){
		HashSet<Character> hs = new HashSet<Character>();
		for (char ch : chrs) hs.add(ch);
		return hs;
	}

	public static HashSet<String> buildSet(String... strings){
		HashSet<String> hs = new HashSet<String>();
		for (String s : strings) hs.add(s);
		return hs;
	}

	/**
	 * joins all string[]'s to one string[]
	 * @param arrays
	 * @return
	 */
	public static String[] concatArrays(String[]... arrays){
		int nalength = 0;
		for (String[] s: arrays){
			nalength += s.length;}
		String[] rv = new String[nalength];
		int idx = 0;
		for (String[] s: arrays){
			for (int i = 0; i < s.length; i++){
				rv[idx++] = s[i];
			}
		}
		return rv;
	}

	public static String[] concatArrays(String[] s, String... toextend){
		int alength = s == null?0:s.length;
		String[] rv = new String[alength+toextend.length];
		if (s != null){
			for (int i = 0; i < s.length; i++){
				rv[i] = s[i];}
		}
		int i = alength;
		for (int j = 0; j < toextend.length; j++){
			rv[i] = toextend[j];
			i++;
		}
		return rv;
	}
	
	public static String cutPrefix(String target, String prefix){
		return cutPrefix(target, prefix, true);
	}

	public static String cutPrefix(String target, String prefix, boolean inclusive){
		return trim(target, prefix, true, inclusive);
	}

	public static String cutSuffix(String target, String suffix){
		return cutSuffix(target, suffix, true);
	}
	
	public static String cutSuffix(String target, String suffix, boolean inclusive){
		return trim(target, suffix, false, inclusive);
	}
	
	public static String trim(String target, String substr, boolean prefix, boolean inclusive){
		// Cuts at the first occurrence of substr, not a leading/trailing match; unchanged target
		// if substr is absent.
		int idx = target.indexOf(substr);
		if (idx < 0)return target;
		if (prefix)
			return target.substring(inclusive?idx+substr.length():idx);
		// inclusive leaves substr out, e.g. ("a.b.c", ".") gives "a"; otherwise "a.".
		return target.substring(0, inclusive?idx:idx+substr.length());
	}

	public static Vector<String> toVector(String... sc){
		Vector<String> rv = new Vector<String>();
		for (String s: sc)
			rv.add(s);
		return rv;
	}

	public static String[] convert(String... sc){
		return sc;
	}

	public static String[] convert2(String s1, String s2){
		return convert(s1, s2);
	}

	public static String[] convert3(String s1, String s2, String s3){
		return convert(s1,s2,s3);
	}

	public static String[] convert4(String s1, String s2, String s3, String s4){
		return convert(s1,s2,s3,s4);
	}

	public static String[] convert(Collection<String> s) {
		String[] rv = new String[s.size()];
		int idx = 0;
		for (String st: s)
			rv[idx++] = st;
		return rv;
	}
	
	public static String join(String joiner, String[] v, int start){
		return join(joiner, new CollectionIterator(v, start));
	}
	
	public static String join(String joiner, String[] v, int start, int end){
		return join(joiner, new CollectionIterator(v, start, end));
	}
	public static String joinObjects(String joiner, Collection v) {
		return joinObjects(joiner, v, (String)null);
	}
	public static String joinObjects(String joiner, Collection v, String fmt) {
		Vector<String> converted = new Vector<String>();
		for (Object o: v) {
			converted.add(fmt == null?""+o:String.format(fmt, o));
		}
		return join(joiner, converted);
	}
	public static <A> String joinObjects(String joiner, Collection<A> v, ObjectGetter.MapGetter<A,String> fmt) {
		return join(joiner, ObjectGetter.map(v, fmt));
	}
	public static String join(String joiner, Object... v) {
		Vector<String> converted = new Vector<String>();
		for (Object o: v) {
			converted.add(""+o);
		}
		return join(joiner, converted);
	}
	public static String join(String joiner, String... v){
		return join(joiner, new CollectionIterator(v));
	}

	public static String join(String joiner, Collection<String> v){
		return join(joiner, new CollectionIterator(v));
	}

	public static String join(String joiner, Iterator sit){
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		while (sit.hasNext()){
			if (!first)
				sb.append(joiner);
			first = false;
			sb.append(""+sit.next());
		}
		return sb.toString();
	}

	public static String join(String s, Vector<Integer> v) {
		if (v == null) return "";
		return join(s, new CollectionIterator(v));
	}

	public static String join(String s, int[] v) {
		if (v == null) return "";
		return join(s, CollectionIterator.getIterator(v));
	}

	public static String join(String s, double[] v) {
		if (v == null) return "";
		return join(s, CollectionIterator.getIterator(v));
	}
	/**
	 * split into vector<int>
	 * @param s string to split
	 * @param p pattern
	 * @return splitted vector
	 */
	public static Vector<Integer> convert_int_vector(String s, String p){
		return ObjectGetter.toVector(convert_int(s,p));
	}
	public static Vector<Integer> convert_int_vector(String s, Pattern p){
		return ObjectGetter.toVector(convert_int(s,p));
	}
	public static int[] convert_int(String s, Pattern p){
		return convert_int(p.split(s));
	}
	/**
	 * split into int[]
	 * @param s string to split
	 * @param regex regex
	 * @return splitted int[]
	 */
	public static int[] convert_int(String s, String regex){
		return convert_int(s.split(regex));
	}

	public static int[] convert_int(String[] sp){
		// String.split of "" yields one empty element; that case maps to an empty array instead of
		// a parse error.
		if (sp.length == 1 && sp[0].length() == 0)
			return new int[0];
		int[] rv = new int[sp.length];
		for (int i = 0; i < sp.length; i++){
			rv[i] = Integer.parseInt(sp[i]);}
		return rv;
	}

	public static float[] convert_float(String[] sp){
		if (sp.length == 1 && sp[0].length() == 0)
			return new float[0];		float[] rv = new float[sp.length];
			for (int i = 0; i < sp.length; i++){
				rv[i] = Float.parseFloat(sp[i]);}
			return rv;
	}

	public static double[] convert_double(String[] sp){
		if (sp.length == 1 && sp[0].length() == 0)
			return new double[0];		double[] rv = new double[sp.length];
			for (int i = 0; i < sp.length; i++){
				rv[i] = Double.parseDouble(sp[i]);}
			return rv;
	}

	/**
	 * Unlike its neighbours it has no special case for a single empty element, so that input
	 * throws NumberFormatException.
	 */
	public static long[] convert_long(String[] sp){
		long[] rv = new long[sp.length];
		for (int i = 0; i < sp.length; i++){
			rv[i] = Long.parseLong(sp[i]);}
		return rv;
	}

	/**
	 * repeat string s times times
	 * @param s string to repeat
	 * @param times times to repeat
	 * @return repeated string
	 */
	public static String repeat(String s, int times){
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < times; i++){
			sb.append(s);}
		return sb.toString();
	}

	/**
	 * repeat char s times times
	 * @param s char to repeat
	 * @param times times to repeat
	 * @return repeated char
	 */
	public static String repeat(char s, int times){
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < times; i++){
			sb.append(s);}
		return sb.toString();
	}

	/**
	 * generates a random string of given length out of lower case chars, goes through string buffer+append
	 * @param length
	 * @return
	 */
	public static String generateRandomString(int length) {
		char[] chars = new char['z'-'a' + 1];
		for (char i = 'a'; i <= 'z'; i++)
			chars[i-'a'] = i;
		return generateRandomString(length, chars);
	}

	public static String generateRandomString(int length, char[] chars) {
		StringBuffer rndm = new StringBuffer();
		for (int i = 0; i < length; i++) {
			// Math.random() is below 1, so the index stays within chars; an empty chars array
			// throws on the first pick.
			rndm.append(chars[(int) (Math.random()*chars.length)]);
		}
		return rndm.toString();
	}

	/**
	 * returns s reversed
	 * @param s
	 * @return
	 */
	public static String reverse(String s) {
		StringBuffer sb = new StringBuffer();
		sb.append(s);
		return sb.reverse().toString();
	}

	/**
	 * reads string from gzipped data
	 * @param data compressed or full data
	 * @param gzipped is compressed?
	 * @return decompressed
	 */
	public static String readString(byte[] data, boolean gzipped) {
		return readString(data, 0, data.length, gzipped);
	}

	public static String readString(byte[] data, int offset, int length, boolean gzipped) {
		InputStream is = new ByteArrayInputStream(data, offset, length);
		try {
			if (gzipped) {
				is = new GZIPInputStream(is);
			}
			StringBuffer sb = new StringBuffer();
			// Reads with the platform default charset.
			BufferedReader bfr = new BufferedReader(new InputStreamReader(is));
			int c = -1;
			while (-1 != (c = bfr.read())) {
				sb.append((char)c);
			}
			return sb.toString();
		}
		catch (IOException ie) {
			throw new FRuntimeException("i/o error: %s while reading from data zipped: %s", ie, ie.getMessage(), gzipped);
		}
	}

	/**
	 * removes all non digit/letter chars from s
	 * @param s
	 * @return
	 */
	public static String removeNonAlphaNumeric(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (Character.isDigit(ch) || Character.isLetter(ch)) {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	public static Vector<String> splitNonAlphaNumeric(String s) {
		Vector<String> rv = new Vector<String>();
		int start = 0, end = 0;
		for (int i = 0; i <= s.length(); i++) {
			// The '*' sentinel past the end forces the final token to be flushed.
			char ch = i<s.length()?s.charAt(i):'*';
			if (!(i < s.length() && (Character.isDigit(ch) || Character.isLetter(ch)))) {
				if (i != start) {
					rv.add(s.substring(start, i));
				}
				// Next token starts after the separator; consecutive separators give i == start
				// and add nothing.
				start = i+1;
			}
		}
		return rv;
	}

	public static String trimNonAlphaNumeric(String s) {
		int start = 0;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (Character.isDigit(ch) || Character.isLetter(ch)) {
				break;
			}
			start = i+1;
		}
		int end = s.length();
		for (int i = end; i > 0; i--) {
			char ch = s.charAt(i-1);
			if (Character.isDigit(ch) || Character.isLetter(ch)) {
				break;
			}
			end = i-1;
		}
		// An all-separator string gives start == length and end == 0; start then exceeds end and
		// an empty string is returned.
		return start >= end ? "" : s.substring(start, end);
	}

	/**
	 * 	returns the index of the first occurence of s in sp, -1 if not contained. Null-safe for s.
	 * @param sp
	 * @param s
	 * @return
	 */
	public static int getIndex(String[] sp, String s) {
		if (s == null) return -1;
		for (int i = 0; i < sp.length; i++) {
			if (sp[i] != null && sp[i].equals(s)) return i;
		}
		return -1;
	}

	public static <A extends Number> String joinDoubleCollection(String joiner, Collection<A> data, final String fmt) {
		return join(joiner, formatDoubleCollection(data, fmt));
	}

	public static <A extends Number> Vector<String> formatDoubleCollection(Collection<A> data, final String fmt) {
		return ObjectGetter.map(data, _d->String.format(fmt, _d.doubleValue()));
	}

	/**
	 * simpler name for formatDoubleCollection
	 * @see StringUtils.formatDoubleCollection
	 */
	public static <A extends Number> Vector<String> fmt(Collection<A> data, final String fmt) {
		return formatDoubleCollection(data, fmt);
	}

	public static <A> String join(String joiner, Collection<A> c, final StringFormatter<A> sf) {
		return StringUtils.joinObjects(joiner, ObjectGetter.map(c, a->sf.getStr(a)));
	}

	public static interface StringFormatter<A> {
		public String getStr(A obj);
	}

	public static String getSorted(String s) {
		Vector<Character> v = ObjectGetter.toVector(s.toCharArray());
		Collections.sort(v);
		StringBuffer sb = new StringBuffer();
		ObjectGetter.apply(v, c->sb.append(c));
		return sb.toString();
	}

	public static enum SearchType {
		PREFIX, SUFFIX, INFIX, EXACT;
		SearchType(){
			// Each constant registers itself by its name in EnumGetter so get() can look it up
			// from XML text.
			EnumGetter.add(""+this, this);
		}
		public static SearchType get(String s) {
			return (SearchType) EnumGetter.get(s);
		}
	}

	public static class SearchTerm{
		public SearchType st = SearchType.EXACT;
		boolean case_sensitive = true;
		String term;
		public SearchTerm(String term, SearchType st, boolean case_sens){
			this.term = term;
			this.st = st;
			this.case_sensitive = case_sens;
		}

		public Element toElem(){
			Element e = new Element("term");
			e.setAttribute("type", ""+st);
			e.setAttribute("term", ""+term);
			e.setAttribute("cs", ""+case_sensitive);
			return e;
		}
		public static SearchTerm fromXML(Element e){
			String term = XMLUtils.getAttrib(e, "term", null, true);
			// The stored type is the constant name as written by toElem.
			SearchType type = SearchType.get(XMLUtils.getAttrib(e, "type", null, true));
			boolean cs = XMLUtils.getBooleanAttrib(e, "cs", true);
			return new SearchTerm(term, type, cs);
		}
		public String toString(){
			return String.format("%s (%s casesens: %s)", term, st, case_sensitive);
		}
	}

	public static Element searchToXML(Vector<HashSet<SearchTerm>> search) {
		Element e = new Element("search");
		for (int i = 0; i < search.size(); i++){
			Element se = new Element("set");
			e.addContent(se);
			for (SearchTerm st: search.get(i)){
				se.addContent(st.toElem());
			}
		}
		return e;
	}

	public static Vector<HashSet<SearchTerm>> xmlToSearch(Element e) {
		Vector<HashSet<SearchTerm>> rv = new Vector<HashSet<SearchTerm>>();
		for (Element se: XMLUtils.getChildren(e, "set")){
			// Each set element becomes one position in the sequence; its terms are the
			// alternatives for that position.
			rv.add(ObjectGetter.mapToSet(XMLUtils.getChildren(se,"term"), _e->SearchTerm.fromXML(_e)));
		}
		return rv;
	}
	public static Vector<Region1D<String>> split(String txt, ObjectGetter.Filterer<Character> c){
		// Finds the first accepted char; lastoffset stays -1 if none is accepted, so no region is
		// ever emitted.
		int lastoffset = -1;
		for (int i = 0; i < txt.length(); i++) {
			if (c.filter(txt.charAt(i))) {
				lastoffset = i;
				break;
			}
		}
		Vector<Region1D<String>> rv = new Vector<Region1D<String>>();
		// Runs one past the end so a region reaching the end of txt is still closed and added.
		for (int i = 0; i <= txt.length(); i++) {
			boolean stop = i >= txt.length() || !c.filter(txt.charAt(i));
			// A stop right after another stop gives i == lastoffset, so empty regions are never
			// added.
			if (stop && lastoffset >= 0 && i-lastoffset > 0) {
				rv.add(new Region1D<String>(lastoffset, i, txt.substring(lastoffset, i)));
			}
			if (stop) lastoffset = i+1;
			if (i >= txt.length()) break;
		}
		return rv;
	}

	static boolean check(SearchType st, String txt, String query){
		switch(st){
		case PREFIX:
			return txt.startsWith(query);
		case SUFFIX:
			return txt.endsWith(query);
		case INFIX:
			return txt.contains(query);
		case EXACT:
			return txt.equals(query);
		}
		// Only reached if st is null-free but unmatched; every current constant returns above.
		return false;
	}

	public static Vector<Region1D<String>> toRegions(String txt, Vector<UPair<Integer>> regions) {
		return ObjectGetter.map(regions, _r->new Region1D<String>(_r.getFirst(), _r.getSecond(), txt.substring(_r.getFirst(), _r.getSecond())));
	}

	public static class SearchQuery {
		public Vector<HashSet<SearchTerm>> terms = new Vector<HashSet<SearchTerm>>();
	}

	public static Vector<UPair<Integer>> search_sequences(String txt, SearchQuery ipvec){
		return search_sequences(txt, ipvec.terms);
	}
	public static Vector<UPair<Integer>> search_sequences(String txt, Vector<HashSet<SearchTerm>> ipvec){
		return search_sequences(split(txt, _c->Character.isLetterOrDigit(_c)), ipvec);
	}

	public static Vector<UPair<Integer>> search_sequences(Vector<Region1D<String>> splitted, SearchQuery ipvec){
		return search_sequences(splitted, ipvec.terms);
	}

	/**
	 * searches for the sequence in each of the parts and returns the indices of the parts with the start/end of their hits
	 * @param parts
	 * @param ipvec
	 * @return null if no part contains the sequence
	 */
	public static Vector<Pair<Integer, Vector<UPair<Integer>>>> search_multi_sequences(Vector<String> parts, SearchQuery ipvec){
		return search_multi_sequences(parts, ipvec.terms);
	}

	/**
	 * searches for the sequence in each of the parts and returns the indices of the parts with the start/end of their hits
	 * @param parts
	 * @param ipvec
	 * @return null if no part contains the sequence
	 */
	public static Vector<Pair<Integer, Vector<UPair<Integer>>>> search_multi_sequences(Vector<String> parts, Vector<HashSet<SearchTerm>> ipvec){
		Vector<Pair<Integer, Vector<UPair<Integer>>>> rv = new Vector<Pair<Integer, Vector<UPair<Integer>>>>();
		for (int sidx = 0; sidx < parts.size(); sidx++) {
			Vector<UPair<Integer>> sentence_hits = search_sequences(parts.get(sidx), ipvec);
			if (sentence_hits != null)
				rv.add(Pair.create(sidx, sentence_hits));
}
		// Callers get null instead of an empty vector when no part matched.
		return rv.size() == 0?null:rv;
	}

	/**
	 * searches for a sequence in a split text and returns a vector of start/end
	 * @param splitted
	 * @param ipvec
	 * @return
	 */
	public static Vector<UPair<Integer>> search_sequences(Vector<Region1D<String>> splitted, Vector<HashSet<SearchTerm>> ipvec){
		@SuppressWarnings("unused")
		Vector<UPair<Integer>> rv = new Vector<UPair<Integer>>();
		// Lowercased copies are built once up front so case-insensitive terms don't lowercase each
		// region per comparison.
		Vector<String> lc = ObjectGetter.map(splitted, _r->_r.getObject().toLowerCase());
		// Slides a window of ipvec.size() consecutive regions; with more sets than regions the
		// loop never runs and null is returned. Only the first matching window is reported.
		for (int i = 0; i <= splitted.size() - ipvec.size(); i++) {
			boolean got_hit = true;
			for (int j = 0; j < ipvec.size(); j++) {
				boolean found = false;
				for (SearchTerm st: ipvec.get(j)) {
					// Within a set any one term suffices (OR); across sets every position must
					// match (AND). Case-insensitive terms compare the lowercased region text
					// against the lowercased term.
					if (found = check(st.st, st.case_sensitive?splitted.get(i+j).getObject():lc.get(i+j), st.case_sensitive?st.term:st.term.toLowerCase()))
						break;
				}
				if (!found) {
					got_hit = false;
					break;
				}
			}
			if (got_hit) {
				// Returns the start/end offsets of each region in the hit, e.g. "ab cd" with two
				// sets matching gives (0,2),(3,5).
				return ObjectGetter.map(IteratorUtils.getIntIterator(i, i + ipvec.size()), _i->UPair.createU(splitted.get(_i).getX1(), splitted.get(_i).getX2()));
			}
		}
		// null rather than an empty vector means no hit; search_multi_sequences relies on this to
		// skip parts.
		return null;
	}

	static Element serializeSearch(Vector<HashSet<SearchTerm>> search) {
		return null;
	}

	static Vector<HashSet<SearchTerm>> deserializeSearch(Element e) {
		return null;
	}

	/**
	 * returns s from pos on if pos is positive, otherwise s without its last -pos chars
	 * @param s
	 * @param pos
	 * @return
	 */
	public static String substring(String s, int pos) {
		// pos 0 takes the second branch and returns all of s; negative pos, e.g. -2 on "abcd",
		// gives "ab".
		return pos > 0?s.substring(pos):s.substring(0, s.length() + pos);
	}
	public static String substring(String s, Region1D r) {
		return s.substring(r.getX1(), r.getX2());
	}
	public static String substring(String s, UPair<Integer> p) {
		return s.substring(p.getFirst(), p.getSecond());
	}



	public static enum EXTENDFLAG {
		ADD("add"),
		INTERSECT("intersect"),
		MINUS("minus");
		String name;
		EXTENDFLAG(String s) {
			name = s;
			// Registers by the lowercase name, which is also what getSearchConfigElement writes.
			EnumGetter.add(name, this);
		}
		public static EXTENDFLAG get(String s) {
			return (EXTENDFLAG) EnumGetter.get(s);
		}
	}

	/**
	 * reads item elements (flag add|intersect|minus) each holding a search element of sets of terms
	 */
	public static Vector<Pair<EXTENDFLAG, Vector<HashSet<SearchTerm>>>> readSearchConfigFromXML(File f) {
		return readSearchConfigFromXML(XMLUtils.getRootElement(f));
	}
	public static Vector<Pair<EXTENDFLAG, Vector<HashSet<SearchTerm>>>> readSearchConfigFromXML(Element searchE) {
		Vector<Pair<EXTENDFLAG, Vector<HashSet<SearchTerm>>>> search = new Vector<Pair<EXTENDFLAG,Vector<HashSet<SearchTerm>>>>();
		for (Element e: XMLUtils.getChildren(searchE, "item")) {
			EXTENDFLAG flag = EXTENDFLAG.get(XMLUtils.getAttrib(e, "flag", null, true));
			// Expects a search child under each item; its sets are read by xmlToSearch.
			search.add(Pair.create(flag, xmlToSearch(e.getChild("search"))));
		}
		return search;
	}

	public static Element getSearchConfigElement(Vector<Pair<EXTENDFLAG, Vector<HashSet<SearchTerm>>>> search){
		Element r = new Element("searchconfig");
		for (Pair<EXTENDFLAG, Vector<HashSet<SearchTerm>>> item: search) {
			Element it = new Element("item");
			// Writes the lowercase name so readSearchConfigFromXML can map it back.
			it.setAttribute("flag", ""+item.getFirst().name);
			it.addContent(searchToXML(item.getSecond()));
			r.addContent(it);
		}
		return r;
	}

	public static void main(String[] args) {
		System.out.printf("%s\n", XMLUtils.prettyXML(getSearchConfigElement(
				ObjectGetter.toVector(
				Pair.create(EXTENDFLAG.ADD, ObjectGetter.toSingleVector(
						ObjectGetter.toSet(new SearchTerm("D.", SearchType.PREFIX, false),new SearchTerm("_vs_D.", SearchType.INFIX, false))
						))))));
	}
}
