/*
 * Yields every permutation of 0..n-1, starting from the identity; each next returns the current
 * order and then steps perm in place, setting it to null after the last one, so n=0 gives one
 * empty permutation.
 */
package lmu.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * all permutations of 0..n-1 in lexicographic order
 */
public class PermutationIterator implements Iterator<Vector<Integer>>
{
	int[] perm;

	public PermutationIterator(int n) {
		perm = new int[n];
		for (int i=0;i<n;i++)
			perm[i] = i;
	}

	@Override
	public boolean hasNext() {
		return perm!=null;
	}

	@Override
	public Vector<Integer> next() {
		if (perm==null)
			throw new NoSuchElementException();
		Vector<Integer> rv = ObjectGetter.toVector(perm);
		// step to the next permutation
		int i = perm.length-2;
		// Example: 0 2 1 gives i=0, j=2; the swap makes 1 2 0, and reversing the tail gives 1 0 2.
		while (i>=0 && perm[i]>perm[i+1])
			i--;
		if (i<0) {
			perm = null;
			return rv;
		}
		int j = perm.length-1;
		while (perm[j]<perm[i])
			j--;
		swap(i, j);
		for (int a=i+1, b=perm.length-1; a<b; a++, b--)
			swap(a, b);
		return rv;
	}

	void swap(int i, int j) {
		int t = perm[i];
		perm[i] = perm[j];
		perm[j] = t;
	}
}
