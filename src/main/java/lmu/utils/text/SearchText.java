package lmu.utils.text;

/**
 * A cursor over a text for the tree searches: p is the current position, moving forward up to
 * length or, in reverse mode, backwards down to 0. With a char mapping set, inc() steps over a
 * whole run of unmapped chars (separators), so several separators in the text match the single
 * separator of a stored pattern.
 */
public class SearchText {
	String s;
	String searchtext;
	public int p;
	public int length;
	boolean reverse = false;
	char[] charmap = null;
	int match_start = 0;

	public SearchText(String s, int p) {
		this(s, p, false);
	}

	public SearchText(String s, int p, boolean reverse) {
		this.s = s;
		this.p = p;
		this.length = s.length();
		this.reverse = reverse;
	}

	public SearchText(String s, int p, int length, char[] charmap) {
		this.s = s;
		this.p = p;
		this.length = length;
		this.charmap = charmap;
	}

	/** searchtext: the original text (e.g. before lower casing), s the text searched */
	public SearchText(String searchtext, String s, int p, int length) {
		this.searchtext = searchtext;
		this.s = s;
		this.p = p;
		this.length = length;
	}

	public void setCharmap(char[] charmap) {
		this.charmap = charmap;
	}

	public void setSearchText(String searchtext) {
		this.searchtext = searchtext;
	}

	public int getMatchStart() {
		return match_start;
	}

	public boolean end() {
		// In reverse mode p counts down, so p = 0 is still inside and the end is only past 0.
		return reverse ? p < 0 : p >= length;
	}

	public char getChar() {
		return s.charAt(p);
	}

	public char getChar(int pos) {
		return s.charAt(pos);
	}

	public int remaining_length() {
		// In reverse, p + 1 chars remain at index p: e.g. 3 at p = 2.
		return reverse ? p + 1 : length - p;
	}

	boolean isSeparator() {
		// charmap is indexed by the char value, so it must cover every char in s; an entry of 0
		// marks a separator.
		return charmap != null && !end() && charmap[getChar()] == 0;
	}

	/** moves one char on (over a run of separators if a char mapping is set); returns the position before */
	public int inc() {
		int old = p;
		boolean sep = isSeparator();
		// Only a run that starts at a separator is skipped. In "a  b", from 'a' one step lands on
		// the first space, and the next inc() skips both spaces to 'b'.
		p += reverse ? -1 : 1;
		while (sep && isSeparator())
			p += reverse ? -1 : 1;
		return old;
	}
}
