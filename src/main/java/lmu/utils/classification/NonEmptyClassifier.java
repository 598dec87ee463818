/*
 * Sorts a datum into "empty" (index 0) or "nonempty" (index 1) by the Integer that size_obj yields
 * for the value read from it; a null value counts as empty.
 */
package lmu.utils.classification;

import java.util.Iterator;

import lmu.utils.ReflectedObject;

public class NonEmptyClassifier<A> extends ReflectionClassifier<A> {
	int EMPTY = 0;
	int NONEMPTY = 0;
	ReflectedObject size_obj = null;
	
	void init() {
		EMPTY = register("empty");
		NONEMPTY = register("nonempty");
		size_obj = new ReflectedObject("size()");		
	}
	
	public NonEmptyClassifier(String fieldname, String methodname) {
		super(fieldname, methodname);
		init();
	}
	
	public NonEmptyClassifier(ReflectedObject ref_obj) {
		super(ref_obj);
		init();
	}
	
	@Override
	public NonEmptyClassifier<A> cloneClassifier() {
		return new NonEmptyClassifier<A>(this.ref_obj);
	}
	
	@Override
	public Iterator<Integer> _classify(A a) {
		Object o = this.get(a);
		int nsize = 0;
		// Any nonzero size, negative ones included, is reported as nonempty.
		if (o!=null) nsize = (Integer)this.size_obj.get(o);
		
		return this.report(nsize == 0 ? EMPTY : NONEMPTY);
	}
		
}
