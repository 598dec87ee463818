/*
 * Disjoint sets over 0..n-1 with union by size and path halving. rootSet holds the current roots,
 * so its size is the number of clusters. Example: with n=4, connect(0,1) finds equal sizes, makes
 * 0 the root, sets sizes[0] to 2 and leaves rootSet {0,2,3}.
 */
package lmu.utils;

import java.util.HashMap;
import java.util.HashSet;

public class UnionFind
{
	int[] roots;
	int[] sizes;
	HashSet<Integer> rootSet = new HashSet<Integer>();
	public UnionFind(int n)
	{
		roots = new int[n];
		sizes = new int[n];
		for(int i=0;i<n;i++)
		{
			roots[i] = i;
			sizes[i] = 1;
			rootSet.add(i);
		}
	}
	
	public int root(int x)
	{
		int r = roots[x];
		// path halving while walking up to the root
		while(r != roots[r])
		{
			roots[r] = roots[roots[r]];
			r = roots[r];
		}
		return r;
	}
	
	/**
	 * Sizes are kept up to date only at roots, so pass an index returned by root.
	 */
	public int getClusterSize(int rootIdx)
	{
		return sizes[rootIdx];
	}
	
	public int getNumRoots()
	{
		return rootSet.size();
	}

	/**
	 * Returns the live set, which later connect calls change.
	 */
	public HashSet<Integer> getRootSet()
	{
		return rootSet;
	}
	
	public HashMap<Integer,HashSet<Integer>> getClusters()
	{
		HashMap<Integer,HashSet<Integer>> rv = new HashMap<Integer,HashSet<Integer>>();
		for(int i=0;i<roots.length;i++)
			MapBuilder.update(rv, root(i), i);
		return rv;
	}
	
	public Integer connect(int i, int j)
	{
		int r1 = root(i);
		int r2 = root(j);
		// Already joined: null tells the caller nothing merged.
		if(r1 == r2)
			return null;
		
		int s1 = sizes[r1];
		int s2 = sizes[r2];
		

		// On equal sizes the root of i stays the root.
		int biggerRoot  = s1 >= s2 ? r1 : r2;
		int smallerRoot = (biggerRoot == r1) ? r2 : r1;
		roots[smallerRoot] = biggerRoot;
		sizes[biggerRoot] += sizes[smallerRoot];
		rootSet.remove(smallerRoot);
		return biggerRoot;
	}
}
