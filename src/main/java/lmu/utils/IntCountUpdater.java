package lmu.utils;

import java.util.Arrays;

/**
 * Named counter of int values within [min,max]; values outside are counted as below or above.
 */
public class IntCountUpdater
{
	String name;
	int min;
	int[] counts;
	int below = 0;
	int above = 0;
	int total = 0;

	public IntCountUpdater(String name, int min, int max)
	{
		this.name = name;
		this.min = min;
		// max is inclusive: min 0 and max 9 give 10 counts.
		counts = new int[max-min+1];
	}

	public void update(int value, int inc)
	{
		total += inc;
		if(value < min)
			below += inc;
		else if(value-min >= counts.length)
			above += inc;
		else
			counts[value-min] += inc;
	}

	/** prints the n bins of the given width with the most counts, and the counts out of range */
	public void printBestN(int n, int binsize)
	{
		// This rounds up: 10 counts with binsize 3 give 4 bins, the last holding one value.
		int[] bins = new int[(counts.length+binsize-1)/binsize];
		for(int i=0;i<counts.length;i++)
			bins[i/binsize] += counts[i];
		Integer[] idx = new Integer[bins.length];
		for(int i=0;i<idx.length;i++)
			idx[i] = i;
		Arrays.sort(idx, (i1,i2) -> Integer.compare(bins[i2], bins[i1]));
		// Percentages are of all counts, including those below and above the range.
		double norm = 100.0/total;
		System.out.printf("%s (total: %d, <%d: %d, >%d: %d)\n", name, total, min, below, min+counts.length-1, above);
		for(int i=0;i<Math.min(n, idx.length);i++)
		{
			int start = min+idx[i]*binsize;
			// The end of the last bin is clipped to max.
			System.out.printf("\t%d-%d\t%d\t%2.2f%%\n", start, Math.min(start+binsize, min+counts.length)-1, bins[idx[i]], norm*bins[idx[i]]);
		}
	}
}
