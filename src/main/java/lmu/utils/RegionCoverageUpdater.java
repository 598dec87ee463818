package lmu.utils;

/**
 * counts the coverage of the positions start..end (both included) by half-open pieces [s,e)
 */
public class RegionCoverageUpdater {
	int start, end;
	int[] diff;

	public RegionCoverageUpdater(int start, int end) {
		this.start = start;
		this.end = end;
		// Difference array; the slot after end takes diff[e] for pieces reaching past end.
		diff = new int[end - start + 2];
	}

	/** adds one to every position of [s,e) inside the region */
	public void update(int s, int e) {
		s = Math.max(s, start) - start;
		e = Math.min(e, end + 1) - start;
		if (s >= e) return;
		diff[s]++;
		diff[e]--;
	}

	/** the coverage per position, index 0 being start */
	public int[] compile() {
		int[] cov = new int[end - start + 1];
		int c = 0;
		// Prefix sums: start 10, end 14 and update(11,13) give 0,1,1,0,0.
		for (int i = 0; i < cov.length; i++) cov[i] = c += diff[i];
		return cov;
	}
}
