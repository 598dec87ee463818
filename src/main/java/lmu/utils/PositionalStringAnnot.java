package lmu.utils;

import java.io.PrintWriter;
import java.util.Vector;

/**
 * Text annotations placed at positions of a sequence, for printing below it. An annotation that
 * would touch an earlier one goes to the next free row.
 */
public class PositionalStringAnnot {
	int length = 0;
	Vector<StringBuilder> rows = new Vector<StringBuilder>();

	public void setLength(int length) {
		this.length = length;
	}

	public void setAnnot(int pos, int value) {
		setAnnot(pos, "" + value);
	}

	public void setAnnot(int pos, String s) {
		for(StringBuilder row : rows) {
			// One column either side must be blank too, so "ab" at 5 needs columns 4 to 7 free;
			// columns past the row end count as free.
			if(isFree(row, pos - 1, pos + s.length() + 1)) {
				put(row, pos, s);
				return;
			}
		}
		StringBuilder row = new StringBuilder();
		rows.add(row);
		put(row, pos, s);
	}

	static boolean isFree(StringBuilder row, int from, int to) {
		for(int i = Math.max(0, from); i < Math.min(to, row.length()); i++) {
			if(row.charAt(i) != ' ') return false;
		}
		return true;
	}

	static void put(StringBuilder row, int pos, String s) {
		while(row.length() < pos + s.length()) row.append(' ');
		row.replace(pos, pos + s.length(), s);
	}

	/** one line per row, each after the prefix and padded to the length */
	public void print(PrintWriter pw, String prefix) {
		for(StringBuilder row : rows) {
			StringBuilder sb = new StringBuilder(row);
			while(sb.length() < length) sb.append(' ');
			pw.print(prefix);
			pw.println(sb);
		}
	}
}
