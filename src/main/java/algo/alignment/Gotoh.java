package algo.alignment;

import java.util.Collections;
import java.util.Vector;

import lmu.utils.Pair;

/**
 * pairwise alignment with affine gap costs (Gotoh): a gap of length k scores open + (k-1)*ext.
 * Global (end gaps scored) or local.
 */
public abstract class Gotoh
{
	public enum AlignMode
	{
		GLOBAL, LOCAL
	}

	/**
	 * A quarter of the minimum, so that adding gap and match scores to "minus infinity" cannot
	 * wrap around to a large positive value.
	 */
	static final int NEG = Integer.MIN_VALUE / 4;
	static final int M = 0, X = 1, Y = 2, START = 3;

	int open, ext;
	AlignMode mode = AlignMode.GLOBAL;

	protected Gotoh(int open, int ext)
	{
		setGaps(open, ext);
	}

	/** the (negative) scores of opening and extending a gap */
	public void setGaps(int open, int ext)
	{
		this.open = open;
		this.ext = ext;
	}

	public void setMode(AlignMode mode)
	{
		this.mode = mode;
	}

	protected abstract int score(char a, char b);

	/** the best alignment of s1 and s2 */
	public Alignment align(String s1, String s2)
	{
		int n = s1.length(), m = s2.length(), w = m + 1;
		boolean local = mode == AlignMode.LOCAL;
		// M: ends with an aligned pair, X: with s1 against a gap, Y: with s2 against a gap;
		// tb holds per cell the state each of them came from (2 bits each)
		int[] pm = new int[w], px = new int[w], py = new int[w], cm = new int[w], cx = new int[w], cy = new int[w];
		// One byte per cell: bits 0-1 hold the predecessor of M, bits 2-3 that of X, bits 4-5 that
		// of Y. START (3) fits in two bits.
		byte[] tb = new byte[(n + 1) * w];
		pm[0] = local ? NEG : 0;
		px[0] = py[0] = NEG;
		for (int j = 1; j <= m; j++) {
			pm[j] = px[j] = NEG;
			// Globally, j leading characters of s2 against a gap score open+(j-1)*ext. For
			// example, with -10/-1 and j=3 this gives -12.
			py[j] = local ? NEG : open + (j - 1) * ext;
			tb[j] = (byte) ((j == 1 ? M : Y) << 4);
		}
		int best = 0, bi = 0, bj = 0;
		for (int i = 1; i <= n; i++) {
			cm[0] = cy[0] = NEG;
			cx[0] = local ? NEG : open + (i - 1) * ext;
			tb[i * w] = (byte) ((i == 1 ? M : X) << 2);
			char a = s1.charAt(i - 1);
			for (int j = 1; j <= m; j++) {
				int fm = M, d = pm[j - 1];
				if (px[j - 1] > d) { d = px[j - 1]; fm = X; }
				if (py[j - 1] > d) { d = py[j - 1]; fm = Y; }
				// Locally, a negative prefix is dropped and the alignment restarts here. START
				// marks where the traceback stops.
				if (local && d < 0) { d = 0; fm = START; }
				cm[j] = d + score(a, s2.charAt(j - 1));
				int fx = M, x = pm[j] + open;
				if (px[j] + ext > x) { x = px[j] + ext; fx = X; }
				if (py[j] + open > x) { x = py[j] + open; fx = Y; }
				cx[j] = x;
				int fy = M, y = cm[j - 1] + open;
				if (cy[j - 1] + ext > y) { y = cy[j - 1] + ext; fy = Y; }
				if (cx[j - 1] + open > y) { y = cx[j - 1] + open; fy = X; }
				cy[j] = y;
				tb[i * w + j] = (byte) (fm | fx << 2 | fy << 4);
				if (local && cm[j] > best) { best = cm[j]; bi = i; bj = j; }
			}
			// Only two rows are kept: the c* arrays become the previous row, and the old p* arrays
			// are reused.
			int[] t = pm; pm = cm; cm = t;
			t = px; px = cx; cx = t;
			t = py; py = cy; cy = t;
		}
		Vector<Pair<Integer, Integer>> pairs = new Vector<Pair<Integer, Integer>>();
		int i = n, j = m, st = M;
		if (local) {
			i = bi;
			j = bj;
		} else if (px[m] > pm[m] && px[m] >= py[m])
			st = X;
		else if (py[m] > pm[m])
			st = Y;
		// A local alignment with no positive score is empty.
		if (local && best <= 0)
			i = j = 0;
		while (i > 0 || j > 0) {
			int t = tb[i * w + j];
			if (st == M) {
				pairs.add(Pair.create(i - 1, j - 1));
				i--;
				j--;
				// Reaching START ends the local alignment after this pair.
				if ((st = t & 3) == START)
					break;
			} else if (st == X) {
				i--;
				st = (t >> 2) & 3;
			} else {
				j--;
				st = (t >> 4) & 3;
			}
		}
		// The traceback collects pairs from the end backwards.
		Collections.reverse(pairs);
		return new Alignment(n, m, pairs);
	}
}
