/*
 * Uses the string form of the value read from a datum as its class, registering new strings as
 * they appear; a null value goes to "<empty>".
 */
package lmu.utils.classification;

import java.util.Iterator;

import lmu.utils.ReflectedObject;
import lmu.utils.SingleIterator;

public class ToStringClassifier<A> extends ReflectionClassifier<A> {
	int EMPTY = 0;
	
	void init() {
		EMPTY = register("<empty>");
	}
	
	public ToStringClassifier(String fieldname, String methodname) {
		super(fieldname, methodname);
		init();
	}
	
	public ToStringClassifier(ReflectedObject ref_obj) {
		super(ref_obj);
		init();
	}
	
	@Override
	public ToStringClassifier<A> cloneClassifier() {
		return new ToStringClassifier<A>(this.ref_obj);
	}
	
	@Override
	public Iterator<Integer> _classify(A a) {
		Object oc = this.get(a);
		if (oc==null) return this.report(this.EMPTY);
		
		// A value whose string form is "<empty>" lands in the same class as null.
		return new SingleIterator<Integer>(this.register("" + oc));
	}
		
}
