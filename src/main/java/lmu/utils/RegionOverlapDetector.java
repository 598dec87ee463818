/*
 * Indexes objects by integer start and end by storing each as a box in an Overlap2DDetector whose
 * second dimension is always the fixed span DIM2, so only start and end decide overlap.
 * Coordinates come from getters passed per call, from getters stored by setGetters, which must
 * precede add(A), or from explicit values.
 */
package lmu.utils;

import java.util.Collection;
import java.util.Iterator;

/**
 * class to detect overlapping regions efficiently 
 */
public class RegionOverlapDetector<A> {
	/**
	 * One past the largest end added, used as the query end when getOverlapping gets null.
	 * Example: adding ends 20 and 8 leaves 21.
	 */
	int maxpos  =-1; 
	Overlap2DDetector od = new Overlap2DDetector();
	static Pair<Double,Double> DIM2 = Pair.create(0.,1.); 
	
	public RegionOverlapDetector() {}
	
	public RegionOverlapDetector(Collection<A> c, CoordGetter<A> start_getter, CoordGetter<A> end_getter) {
		maxpos = NumUtils.max(c, g-> end_getter.get(g)).intValue()+1;
		
		ObjectGetter.apply(c, g->
		od.add(Pair.create((double)start_getter.get(g), (double)end_getter.get(g)), DIM2, g));
		
	}
	
	
	
	CoordGetter<A> _start_getter; 
	CoordGetter<A> _end_getter; 
	
	public void setGetters(CoordGetter<A> start_getter, CoordGetter<A> end_getter) {
	    _start_getter=start_getter;
	    _end_getter = end_getter;
	}
	public void add(A g) {
	    add(g, _start_getter, _end_getter);
	}
	
	public void add(A g, CoordGetter<A> start_getter, CoordGetter<A> end_getter) {
		add(g, start_getter.get(g),end_getter.get(g));
	}
	
	public void add(A g, int start, int end) {
		maxpos = Math.max(maxpos, end+1);
		od.add(Pair.create((double)start, (double)end), DIM2, g);
	}
	
	public Iterator<A>getOverlapping(Integer start, Integer end) {
		// A null start becomes 0 and a null end becomes maxpos, so getOverlapping(null, null)
		// spans everything added.
		return ObjectGetter.getTransformedIterator(
		od.getOverlaps(
				(start==null)?0. : (double) start, 
				(end==null)? maxpos : (double)end, 
				DIM2.getFirst(), 
				DIM2.getSecond(),
				null).iterator(), o->o);
	}
	
	
	public int getMaxpos() {
		return maxpos;
	}
	public static interface CoordGetter<A> {
		public int get(A g); 
	}
	
}
