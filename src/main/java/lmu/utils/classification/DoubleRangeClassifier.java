/*
 * Puts a numeric value into every named range that contains it, or into "<empty>" when the value
 * is null or fits no range. Ranges are added with addRange and each is registered as a class; a
 * null bound leaves that side open.
 */
package lmu.utils.classification;

import java.util.Iterator;
import java.util.Vector;

import lmu.utils.Pair;
import lmu.utils.ReflectedObject;

public class DoubleRangeClassifier<A> extends ReflectionClassifier<A> {
	int EMPTY = 0;
	
	void init() {
		EMPTY = register("<empty>");
	}
	
	public DoubleRangeClassifier(String fieldname, String methodname) {
		super(fieldname, methodname);
		init();
	}
	
	public DoubleRangeClassifier(ReflectedObject ref_obj) {
		super(ref_obj);
		init();
	}
	
	@Override
	public DoubleRangeClassifier<A> cloneClassifier() {
		System.out.println("start cloning " + this.ref_obj.getInfo());
		
		// The copy registers "<empty>" and then the ranges in the same order, so its class indices
		// match this one's.
		DoubleRangeClassifier rv = new DoubleRangeClassifier(ref_obj);
		for (int i=0; i < this.range_names.size(); i++) {
			rv.addRange(range_names.get(i), ranges.get(i).getFirst(), ranges.get(i).getSecond());			
		}
		System.out.println("end cloning " + this.ref_obj.getInfo());
		return rv;
	}
	
	Vector<String> range_names = new Vector<String>();
	Vector<Pair<Double, Double>> ranges = new Vector<Pair<Double,Double>>();
	Vector<Integer> registered_indeces = new Vector<Integer>();
		
	public void addRange(Double from, Double to) {
		// A range from 0.5 with no upper bound is named "0.500 - ".
		String fn = from == null ? "" : String.format("%2.3f", from);
		String tn = to == null ? "" : String.format("%2.3f", to);
		this.addRange(String.format("%s - %s", fn, tn), from, to);
	}
	
	public void addRange(String name, Double from, Double to) {
		this.range_names.add(name);
		this.ranges.add(new Pair<Double,Double>(from,to));
		// Two ranges with the same name share one class index.
		int ri = this.register(name);
		this.registered_indeces.add(ri);
		
		System.out.println(" registered: " + name + " : " + ri);
		
		
	}
	
	
	
	@Override
	public Iterator<Integer> _classify(A a) {
		Double oc = (Double)this.get(a);
		if (oc==null) return this.report(this.EMPTY);
		
		Vector<Integer> rv = new Vector<Integer>();
		for (int i=0; i < this.ranges.size(); i++) {
			Pair<Double,Double> p = this.ranges.get(i);
				
			// Both bounds are inclusive: with ranges 0-1 and 1-2, the value 1.0 is reported in
			// both classes.
			if ( p.getFirst()!=null && oc < p.getFirst().doubleValue()) continue;
			if ( p.getSecond()!=null && oc > p.getSecond().doubleValue()) continue;
			rv.add(this.registered_indeces.get(i));
		}
		
		if (rv.size() == 0) 
			return this.report(this.EMPTY);
		
		return rv.iterator();
	}
		
}
