/*
 * Finds which stored region vectors overlap or contain a query made of intervals. add splits a
 * vector into its regions and stores each in an Overlap2DDetector as an RVRegion that remembers
 * the vector and its data, always with the fixed second-dimension span y. Queries look up each
 * query interval in the detector and report the (vector, data) pairs behind the hits.
 */
package lmu.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Vector;

/**
 * class to finde overlapping regionvectors efficiently 
 */
public class RegionVectorChecker<A> {
	Overlap2DDetector od = new Overlap2DDetector();

	public static interface CoExtractor<B>{
		public int get(B b); 
	}
	
	/**
	 * Links one stored region back to its vector and the caller's data, which together form the
	 * reported pair.
	 */
	static class RVRegion<A> {
		Region1D region; 
		Pair<RegionVector, A> info; 
		public RVRegion(Region1D r, RegionVector p, A data) {
			this.region =r;
			this.info = Pair.create(p, data);
		}
		public String toString() {
			return ""+region;
		}
	}

	public RegionVectorChecker() {
	}
	public RegionVectorChecker(RegionVector rv, A a) {
		this();
		add(rv, a);
	}
	boolean sorted = false; 
	Vector<RVRegion<A>> regions = new Vector<RVRegion<A>>(); 
	

	/**
	 * Fixed second-dimension span given to every box and query, so overlap is decided by the
	 * interval alone.
	 */
	static Pair<Double,Double> y = Pair.create(0.,1.); 
	
	public void add(RegionVector rv, A a) {
		final RegionVector frv =rv; 
		ObjectGetter.apply(rv.getRegions(), 
			r-> od.add(Pair.create((double)r.getX1(),(double)r.getX2()), y, 
				new RVRegion(r, frv, a))); 
		
		sorted =false; 
	}
	
	
	void compile() {
		if(sorted) return; 
		Collections.sort(regions, (r1,r2)->r1.region.getX1()-r2.region.getX1());
	}
	
	/**
	 * Without contained, returns the union of pairs whose regions overlap any query interval. With
	 * contained, keeps for each query interval only stored regions covering it fully and
	 * intersects the per-interval results, so a pair survives only if every query interval lies
	 * inside one of its regions; an empty query then yields null. Example from main: [15,19] lies
	 * inside a's [10,20] but not b's [17,24], since 17 > 15, so b drops out.
	 */
	public <B> HashSet<Pair<RegionVector, A>> getOverlapping(Collection<B> query, CoExtractor<B> start_extractor, CoExtractor<B> end_extractor, boolean contained) {
		HashSet<Pair<RegionVector, A>> hits = new HashSet<Pair<RegionVector,A>>(); 
		HashSet<Pair<RegionVector, A>> filtered = null; 
		
		for(B b : query) {
			int start = start_extractor.get(b); 
			int end   = end_extractor.get(b); 

			Collection<RVRegion<A>> h = od.getOverlaps(start, end, y.getFirst(), y.getSecond(),null);
			
			if(! contained) {
				 hits.addAll(ObjectGetter.map(h, r2-> r2.info));
				 continue;
			}
			
			if(contained) {
   
				h = ObjectGetter.filter(h,r2->  (r2.region.getX1()<=start) && (r2.region.getX2()>=end));
 
			}
			HashSet<Pair<RegionVector, A>> ns = ObjectGetter.mapToSet(h, r2-> r2.info); 
			if(filtered==null) filtered =ns; 
			else {
				filtered = (HashSet<Pair<RegionVector, A>>) SetInfo.intersect(filtered, ns);
			}
			
		}
		return contained? filtered : hits; 
	

	}
	
	public boolean isIn(int pos) {
		// Point query: true when any stored region is reported at pos.
		Collection<RVRegion<A>> h = od.getOverlaps(pos, pos, y.getFirst(), y.getSecond(),null);
		return (h!=null && h.size()>0);
	}
	
	public  HashSet<Pair<RegionVector, A>> getOverlapping(RegionVector rv, boolean contained) {
		return getOverlapping(rv.getRegions(), r1->r1.getX1(), r2-> r2.getX2(), contained);
	}

	
	/**
	 * Demonstrates merge and both query modes on two small vectors labelled a and b.
	 */
	public static void main(String args []) {
		RegionVectorChecker<String> rvc = new RegionVectorChecker<String>();
		RegionVector rv  = new RegionVector(ObjectGetter.toVector(Pair.create(10,20), Pair.create(30,40), Pair.create(50,60)));
		RegionVector rv2 = new RegionVector(ObjectGetter.toVector(Pair.create(17,24), Pair.create(35,47), Pair.create(48,78)));
		RegionVector rv3 = new RegionVector(ObjectGetter.toVector(Pair.create(4,53)));
		System.out.println("mergeD: "+RegionVector.merge(rv, rv2, rv3));
		rvc.add(rv, "a");
		rvc.add(rv2, "b");
		
		RegionVector test = new RegionVector(ObjectGetter.toVector(Pair.create(15,19), Pair.create(37,40)));
		RegionVector test2 = new RegionVector(ObjectGetter.toVector(Pair.create(18,20), Pair.create(35,40)));
		
		System.out.println("overlappings: "+rvc.getOverlapping(test, false)); 
		System.out.println("containing: "+rvc.getOverlapping(test, true));

		System.out.println("test2  : "+test2);
		System.out.println("overlappings: "+rvc.getOverlapping(test2, false)); 
		System.out.println("containing: "+rvc.getOverlapping(test2, true));
	}
}
