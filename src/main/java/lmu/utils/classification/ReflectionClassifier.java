/*
 * Base for classifiers that read one value from each datum through a ReflectedObject and sort the
 * datum by that value; subclasses call get for the value and report to return a single class
 * index.
 */
package lmu.utils.classification;

import java.util.Iterator;

import lmu.utils.ReflectedObject;
import lmu.utils.SingleIterator;

public abstract class ReflectionClassifier<A> extends DataClassifier<A> {
	String fieldname;
	String methodname;
	
	ReflectedObject ref_obj = null;
	
	protected ReflectionClassifier(String fieldname) {
		this(fieldname, null);
	}
	
	protected ReflectionClassifier(String fieldname, String methodname) {
		ref_obj = new ReflectedObject(fieldname, methodname);
	}
	
	
	protected ReflectionClassifier(ReflectedObject ref_obj) {
		this.ref_obj = ref_obj;		
	}
	
	protected Iterator<Integer> report(int i) {
		return new SingleIterator<Integer>(i);
	}

	
	protected Object get(A a) {
		return this.ref_obj.get(a);
	}
	

}
