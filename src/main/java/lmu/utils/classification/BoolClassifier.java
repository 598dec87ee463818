/*
 * Sorts each datum into one of two classes, "false" or "true", according to the Boolean value that
 * the inherited reflection accessor yields for it.
 */
package lmu.utils.classification;

import java.util.Iterator;

import lmu.utils.ReflectedObject;

public class BoolClassifier<A> extends ReflectionClassifier<A> {
	int FALSE = 0;
	int TRUE = 0;
	
	void init() {
		// Registered first, so false gets class index 0 and true gets index 1.
		FALSE = register("false");
		TRUE = register("true");		
	}
	
	public BoolClassifier(String fieldname, String methodname) {
		super(fieldname, methodname);
		init();
	}
	
	public BoolClassifier(ReflectedObject ref_obj) {
		super(ref_obj);
		init();
	}
	
	@Override
	public BoolClassifier<A> cloneClassifier() {
		return new BoolClassifier<A>(this.ref_obj);
	}
	
	@Override
	public Iterator<Integer> _classify(A a) {
		if ( (Boolean)this.get(a))
			return this.report(TRUE);
		return this.report(FALSE);
	}
		
}
