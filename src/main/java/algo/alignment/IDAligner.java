package algo.alignment;

/** alignment scoring identical characters (ignoring case) with match, all others with mismatch */
public class IDAligner extends Gotoh
{
	int match, mismatch;

	public IDAligner(int match, int mismatch)
	{
		// Gaps are fixed at open -10 and extend -1 unless setGaps changes them.
		super(-10, -1);
		this.match = match;
		this.mismatch = mismatch;
	}

	@Override
	protected int score(char a, char b)
	{
		return Character.toUpperCase(a) == Character.toUpperCase(b) ? match : mismatch;
	}
}
