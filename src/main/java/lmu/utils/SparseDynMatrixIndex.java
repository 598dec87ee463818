/*
 * Stores a sparse set of integer points (x, y) as one list of y values per x row and answers
 * dominance queries over them. addMatch appends to a row and marks the index unsorted, and the
 * iterators call sort() before their ordered walks and binary searches. For a query point,
 * PrefIterator returns the points below and left of it that no other such point dominates.
 * getPrefixSetBF computes the same set by repeated pairwise elimination, and test() compares the
 * two.
 */
package lmu.utils;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class SparseDynMatrixIndex
{
	/**
	 * Row x holds the y values added for x. They stay in insertion order until sort() runs, and a
	 * row may hold duplicates because add does no check.
	 */
	AutoResizeVector<Vector<Integer>> x_matchings = new AutoResizeVector<Vector<Integer>>(); 
	
	/**
	 * Walks every stored pair row by row and skips null and empty rows. It keeps `it` either null
	 * (exhausted) or holding an unread element, so hasNext needs no look-ahead. next() hands out
	 * the same Pair object on every call, so a caller that keeps pairs must clone them.
	 */
	class DynIterator implements Iterator<Pair<Integer,Integer> >
	{
		int idx = 0;
		Iterator<Integer> it;
		Pair<Integer,Integer> p = new Pair<Integer,Integer>();
		
		public DynIterator()
		{
			calcNextIt();
		}
		
		@Override
		public void remove() {}

		@Override
		public boolean hasNext() 
		{
			return it !=null && it.hasNext();
		}

		@Override
		public Pair<Integer, Integer> next() 
		{
			if (it==null) return null;
			
			int y = it.next();
			p.set(idx, y);
			
			// Moving to the next row as soon as this one is used up keeps `it` valid for hasNext.
			// For rows [null, [4], [], [1,7]] the calls yield (1,4), (3,1) and (3,7), and then
			// hasNext is false.
			if (!it.hasNext())
			{	
				idx++;
				calcNextIt();
			}
			return p;
		}
		
		void calcNextIt()
		{
			it = null;
			while (idx<x_matchings.size() && (x_matchings.get(idx)==null || x_matchings.get(idx).size()==0))
			{
				idx++;
			}
			if (idx>=x_matchings.size()) return;
			it = x_matchings.get(idx).iterator();
		}	
	}
	
	public Iterator<Pair<Integer,Integer>> getDynMatrixIterator()
	{
		// Sorting first makes the pairs come out with ascending y within each row.
		sort();
		return new DynIterator();
	}
	
	void add(AutoResizeVector<Vector<Integer>> v, int pos, int value)
	{
		Vector<Integer> vv = v.get(pos);
		if (vv==null) v.set(pos, vv = new Vector<Integer>());
		vv.add(value);
	}
	
	boolean _sorted = false;
	/**
	 * Does nothing while _sorted is set; any addMatch clears the flag, so rows are sorted at most
	 * once per batch of additions.
	 */
	void sort()
	{
		if (_sorted) return;
		for (Vector<Integer> vv:x_matchings)
		{
			if (vv==null) continue;
			Collections.sort(vv);
		}
		_sorted= true;
	}
		
	public void addMatch(int i, int j)
	{
		_sorted=false;
		add(x_matchings,i,j);
	}
	
	public void addMatch(Pair<Integer,Integer> p)
	{
		_sorted = false;
		add(x_matchings,p.getFirst(),p.getSecond());		
	}
	
	/**
	 * Scans rows from the query x down to 0. On each row it takes the largest allowed y that is
	 * still above stop_y, the y of the last hit. Each hit raises stop_y, so later results have
	 * smaller x and larger y and are never dominated by earlier ones. n holds the pending result,
	 * and a negative y in it marks the end.
	 */
	class PrefIterator implements Iterator<Pair<Integer,Integer> >
	{
		int stop_y = -1;
		int target_y = 0;
		int target_x = 0;
		int startx = -1;
		

		Pair<Integer,Integer> n = new Pair<Integer,Integer>(0,0);
		boolean verbose = false;
		
		PrefIterator(int x, int y, boolean verbose)
		{
			// get_y binary-searches rows, so they are sorted before the first calcNext.
			sort();
			startx = x;
			this.verbose = verbose; 
			target_x = x;
			target_y = y;
			if (verbose) System.out.printf("start at: x: %d y: %d\n",x,y);
			calcNext();
		}
		
		@Override
		public void remove() 
		{
			throw new UnsupportedOperationException("remove not supported on PrefIterator");			
		}

		@Override
		public Pair<Integer, Integer> next()
		{
			// Returns a copy because calcNext overwrites n right after.
			Pair<Integer,Integer> rv = n.clone();
			calcNext();
			return rv;
		}

		@Override
		public boolean hasNext()
		{
			return n.getSecond()>=0;
		}
		
		/**
		 * Returns the largest y in row x that is at most target_y and greater than min_y, or -1.
		 * For row [2,5,9] and target 6, middle index 1 holds 5 < 6, so low moves to 2 and the loop
		 * ends. v[2]=9 exceeds 6, so index 1 gives 5, provided min_y is below 5. For target 1,
		 * high drops to 0, v[0]=2 is above 1, and -1 is returned.
		 */
		int get_y(int x, int target_y, int min_y)
		{
			Vector<Integer> v = x_matchings.get(x);
			if (v==null || v.size()==0) return -1;
			
			int low_y = 0;
			int high_y = v.size()-1;
			
			// binary search
			while (low_y!=high_y)
			{
				int middle = (int)(0.5*(low_y+high_y));
				int test = v.get(middle);
				if (test==target_y) 
				{
					high_y=low_y=middle;
					break;
				}
				if (test < target_y)
					low_y = Math.min(high_y,middle+1);
				else 
					high_y = Math.max(low_y,middle-1);					
			};
			
			// The search can stop on the entry just above target_y, so stepping back one index
			// gives the last entry not above it.
			int y_index = v.get(low_y)>target_y ? low_y-1 : low_y; 
			
			if (y_index>=0 && v.get(y_index) > min_y)
			{
				return v.get(y_index);
			}
			return -1;
		}
		
		void calcNext()
		{
			int ny = -1;
			while (target_x >=0)
			{
				// On the query's own row the bound is target_y-1, which excludes the query point
				// and everything right of it. On lower rows y may equal target_y.
				ny = get_y(target_x,target_x==startx ? target_y-1 : target_y,stop_y);
				if (verbose) System.out.printf("test: x: %d (y: %d-%d) res: %d\n", target_x, target_x==startx ? target_y-1 : target_y,stop_y,ny);
				if (0 <= ny) break;
				target_x--;
			}
			
			// A hit raises the floor: a lower row's point counts only with a larger y, since
			// otherwise this hit dominates it.
			if (ny>=0) stop_y = ny;
			
			if (verbose) System.out.printf("got new child: %d,%d\n", target_x,ny);
			// With no hit in any remaining row, ny is -1 here, and hasNext becomes false.
			n.set(target_x, ny);
			
			target_x--;
		}
		
	}
	
	public Iterator<Pair<Integer,Integer> > getPrefixes(int x, int y)
	{
		return new PrefIterator(x,y,false);
	}
	
	public Iterator<Pair<Integer,Integer> > getPrefixes(int x, int y, boolean verbose)
	{
		return new PrefIterator(x,y,verbose);
	}
	
	/**
	 * Removes from h each pair whose coordinates are both at most p's, but keeps an entry equal to
	 * p, and reports whether anything was removed. Removal goes through the iterator so the set
	 * can change mid-walk.
	 */
	public boolean removeChildren(HashSet<Pair<Integer,Integer>> h, Pair<Integer,Integer> p)
	{
		Iterator<Pair<Integer,Integer>> it = h.iterator();
		boolean removed=false;
		while (it.hasNext())
		{
			Pair<Integer,Integer> t = it.next();
			if (t.getFirst().intValue()==p.getFirst().intValue() && t.getSecond().intValue()==p.getSecond().intValue()) continue; // same node
			if (t.getFirst()<=p.getFirst() && t.getSecond()<=p.getSecond()) 
			{
				// t is real prefix of p -> remove it
				it.remove();
				removed = true;
			}
		}
		return removed;
	}

	static class Cell
	{
		char c =' ';
		public void setQuery() {c='0';}
		public void setUsed() {c='x';}
		public void setChild() {c='*';}
	}
	
	/**
	 * Draws a maxx by maxy text grid with x as rows and y as columns. Marks are applied as used
	 * 'x', then child '*', then query '0', and later marks overwrite earlier ones. Every pair must
	 * lie inside the grid, or the array access throws.
	 */
	public static String getMatrix(int maxx, int maxy, HashSet<Pair<Integer,Integer>> used, int qx, int qy, HashSet<Pair<Integer,Integer>> children)
	{
		Cell [][] m = new Cell[maxx][maxy];
		StringBuffer rb = new StringBuffer();
		rb.append('+');
		for (int j=0;j<maxy;j++) rb.append("---+");
		for (int i=0;i<maxx;i++) for (int j=0; j<maxy;j++) m[i][j]=new Cell();
		for (Pair<Integer,Integer> p:used) m[p.getFirst()][p.getSecond()].setUsed();		
		for (Pair<Integer,Integer> p:children) m[p.getFirst()][p.getSecond()].setChild();
		m[qx][qy].setQuery();
		rb.append('\n');
		String rowsep = rb.toString();
		
		StringBuffer sb = new StringBuffer();
		sb.append(rowsep);
		for (int i=0;i<maxx;i++)
		{
			StringBuffer rcb = new StringBuffer();
			rcb.append('|');
			for (int j=0; j<maxy;j++)
			{
				rcb.append(String.format(" %c |",m[i][j].c));
			}
			rcb.append('\n');
			sb.append(rcb.toString());
			sb.append(rowsep);
		}
		
		return sb.toString();
	}
	
	/**
	 * Gathers every point in rows 0..tx with y at most ty, except the query itself, then drops the
	 * dominated ones.
	 */
	public HashSet<Pair<Integer,Integer>> getPrefixSetBF(int tx, int ty)
	{
		HashSet<Pair<Integer,Integer>> potchildren = new HashSet<Pair<Integer,Integer>>();
		HashSet<Pair<Integer,Integer>> all = new HashSet<Pair<Integer,Integer>>();
		HashSet<Pair<Integer,Integer>> children = new HashSet<Pair<Integer,Integer>>();
		
		for (int x=0;x<=tx;x++)
		{
			Vector<Integer> v = x_matchings.get(x);
			if (v==null) continue;
			for (int y:v)
			{
				Pair<Integer,Integer> p = new Pair<Integer,Integer>(x,y);
				if (x==tx && y==ty) continue;
				
				if (x<=tx && y<=ty) 
					children.add(p);
				all.add(p);
			}
		}
		
		Vector<Pair<Integer,Integer>> v = new Vector<Pair<Integer,Integer>>();
		v.addAll(children);
		
		boolean removed = true;

		int iter=0;
		// Passes repeat until one removes nothing. The snapshot v still holds pairs already
		// removed from children, which is harmless: anything they dominate is also dominated by
		// whatever removed them.
		while (removed)
		{
			iter++;
			removed = false;
			for (Pair<Integer,Integer> p:v)
			{
				if (!removeChildren(children,p)) continue;
				removed = true;
			}
		}
		
		return children;
		
	}
	
	public HashSet<Pair<Integer,Integer>> getPrefixSet(int x, int y, boolean verbose)
	{
		HashSet<Pair<Integer,Integer>> hs = new HashSet<Pair<Integer,Integer>>();
		
		Iterator<Pair<Integer,Integer> > it = getPrefixes(x,y,verbose);
		while (it.hasNext())
		{
			Pair<Integer,Integer> p =it.next();
			hs.add(p);
		}
		return hs;
	}
	
	
	
	
	/**
	 * Measures time only. ps sums the sort time and every getPrefixSet call in milliseconds, and
	 * the average result size is printed.
	 */
	static void ptest(int maxx, int maxy, int npoints)
	{
		SparseDynMatrixIndex sdmi = new SparseDynMatrixIndex();
		
		HashSet<Pair<Integer,Integer>> hs = new HashSet<Pair<Integer,Integer>>();
		
		while (hs.size()<npoints)
		{
			int x = (int)(Math.random()*maxx);
			int y = (int)(Math.random()*maxy);			
			hs.add(new Pair<Integer,Integer>(x,y));
		}
		
		for (Pair<Integer,Integer> p:hs) sdmi.addMatch(p.getFirst(),p.getSecond());
		long t1 = new Date().getTime();
		sdmi.sort();
		long t2 = new Date().getTime();
			
		long ps=t2-t1;
		
		
		double childpropos =0;
		for (Pair<Integer,Integer> p:hs)
		{
			t1 = new Date().getTime();
			HashSet<Pair<Integer,Integer>> cset = sdmi.getPrefixSet(p.getFirst(), p.getSecond(),false);
			t2 = new Date().getTime();
			ps+=t2-t1;
		
			childpropos+=cset.size();
		}
 
		System.out.printf("iterator: %2.2f sec child/pos: %2.2f\n",
				ps/1000., childpropos/(double)hs.size());
	}
	
	/**
	 * On a mismatch, reruns the iterator verbosely and prints both grids. It then checks that the
	 * full iterator yields exactly the points in the order Collections.sort gives them.
	 */
	static void test(int maxx, int maxy, int npoints)
	{
		SparseDynMatrixIndex sdmi = new SparseDynMatrixIndex();
		
		HashSet<Pair<Integer,Integer>> hs = new HashSet<Pair<Integer,Integer>>();
		
		while (hs.size()<npoints)
		{
			int x = (int)(Math.random()*maxx);
			int y = (int)(Math.random()*maxy);			
			hs.add(new Pair<Integer,Integer>(x,y));
		}
		
		for (Pair<Integer,Integer> p:hs) sdmi.addMatch(p.getFirst(),p.getSecond());
		long t1 = new Date().getTime();
		sdmi.sort();
		long t2 = new Date().getTime();
			
		long ps=t2-t1;
		long bf = 0;
		
		for (Pair<Integer,Integer> p:hs)
		{
			t1 = new Date().getTime();
			HashSet<Pair<Integer,Integer>> bfset = sdmi.getPrefixSetBF(p.getFirst(), p.getSecond());
			t2 = new Date().getTime();
			bf+=t2-t1;

			t1 = new Date().getTime();
			HashSet<Pair<Integer,Integer>> cset = sdmi.getPrefixSet(p.getFirst(), p.getSecond(),false);
			t2 = new Date().getTime();
			ps+=t2-t1;
			 
			SetInfo si = new SetInfo<Pair<Integer,Integer>>(bfset, cset);
			if (si.getNumOnlyInSet1()!=0 || si.getNumOnlyInSet2()!=0)
			{
				cset = sdmi.getPrefixSet(p.getFirst(), p.getSecond(),true);
			
				System.out.println("\n\n\n=========================================================\n");
				System.out.printf("query: %s children: %s\n",p,bfset);
				System.out.println(getMatrix(maxx, maxy, hs,p.getFirst(), p.getSecond(),bfset));
				System.out.printf("p query: %s children: %s\n",p,cset);
				System.out.println(getMatrix(maxx, maxy, hs,p.getFirst(), p.getSecond(),cset));
			}
		}
		System.out.printf("bf: %2.2f sec iterator: %2.2f sec\n",
				bf/1000., ps/1000.);
		
		
		{
			Iterator<Pair<Integer,Integer>> it = sdmi.getDynMatrixIterator();
			Vector<Pair<Integer,Integer>> v = new Vector<Pair<Integer,Integer>>();
			v.addAll(hs);
			Collections.sort(v);
			
			Vector<Pair<Integer,Integer>> tv = new Vector<Pair<Integer,Integer>>();
			while (it.hasNext()) 
			{
				tv.add(it.next().clone()); // add new p object! -> watch p.set()!
			}
			
			// Sizes can match only because hs holds distinct points, so no row holds a duplicate
			// y.
			if (tv.size()!=v.size())
			{
				System.out.println(v);
				System.out.println(tv);
				throw new RuntimeException("ERROR at tv!=v");
			}
			
			for (int i=0;i<v.size();i++) 
			{
				if (!v.get(i).equals(tv.get(i)))
				{
					System.out.println(v);
					System.out.println(tv);
					throw new RuntimeException("expected "+v.get(i)+" == "+ tv.get(i));
				}
				
			}
		}
		
	}
	
	public static void main(String [] args)
	{
		
		for (int i=0;i<1000;i++)
		test(100, 100, 2000);
	}

}
